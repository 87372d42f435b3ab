package com.transsion.athena.config.data.model;

import com.transsion.codetabletranslator.Base64Util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    /**
     * Decrypts Base64 content with AES/ECB/PKCS5Padding under the key's UTF-8 bytes.
     *
     * @return the UTF-8 text, or null when it can't be decrypted
     */
    public static String decrypt(String key, String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes must be 16, 24 or 32 long, otherwise init throws and null is
            // returned.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64Util.decode(content)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure ends here as null: bad Base64, a wrong key or padding, or a null
            // argument.
            return null;
        }
    }
}
