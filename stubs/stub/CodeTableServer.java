package stub;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the code-table server. POST /OSCode/queryByVersion with {"version","password"}:
 * the password is the client's AES key, RSA-encrypted with this server's public key. When the
 * client's version differs from this server's, the reply carries the table zipped as one entry,
 * Base64-encoded, then AES/ECB/PKCS5-encrypted with that key and Base64-encoded again.
 */
public class CodeTableServer extends HttpsStub {
    private final KeyPair keyPair;
    private final String table;
    private final String version;

    /**
     * @param table   a JSON array of objects mapping keys to values
     * @param version the table's version
     */
    public CodeTableServer(String table, String version) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        this.keyPair = generator.generateKeyPair();
        this.table = table;
        this.version = version;
    }

    /**
     * @return the public key as Base64 X.509
     */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    @Override
    protected String answer(String path, String body) throws Exception {
        if (!"/OSCode/queryByVersion".equals(path)) {
            throw new IllegalArgumentException("no such path " + path);
        }
        JSONObject request = new JSONObject(body);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(request.getString("password")));
        if (version.equals(request.getString("version"))) {
            return new JSONObject().put("message", "no new version").toString();
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("codetable.json"));
            zip.write(table.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        byte[] encrypted = aes.doFinal(Base64.getEncoder().encode(zipped.toByteArray()));
        return new JSONObject().put("message", "success").put("version", version)
                .put("data", Base64.getEncoder().encodeToString(encrypted)).toString();
    }
}
