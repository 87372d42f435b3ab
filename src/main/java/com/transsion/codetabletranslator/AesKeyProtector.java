/*
 * Keeps a short symmetric key at rest by wrapping it with an RSA key pair held in the Android
 * keystore under one alias, and stores the wrapped Base64 text in private preferences. The
 * constructor opens the keystore and creates the pair once, recording that in a preference flag.
 * encryptAesKey wraps and saves a key, and decryptAesKey reads it back and unwraps it. Both
 * methods lock on the instance, so on one instance a save and a read never interleave. Both report
 * failure by logging and returning false or an empty string rather than throwing.
 */
package com.transsion.codetabletranslator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import athena.core.internal.util.AthenaUtils;

public class AesKeyProtector {
    private Context context;
    /**
     * Stays null if getInstance throws in the constructor; the wrap and unwrap calls then fail
     * inside their try blocks and return their failure values.
     */
    private KeyStore keyStore = null;

    public AesKeyProtector(Context context) {
        this.context = context;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) is required before any entry can be read; the Android keystore takes no
            // input stream or password.
            keyStore.load(null);

            // The preference flag, not a keystore lookup, decides whether the pair is made, so a
            // pair is created only when the flag reads false.
            boolean hasRsaKey =
                    this.context.getSharedPreferences("codeTableTranslator", Context.MODE_PRIVATE)
                            .getBoolean("hasGenRsaKey", false);
            if(!hasRsaKey) {
                createRsaKey();
            }
        } catch (Exception e) {
            AthenaUtils.logger.error(Log.getStackTraceString(e));
        }
    }

    /**
     * Generates the RSA pair under the alias that both wrap methods use. API 23 and up take the
     * KeyGenParameterSpec path with PKCS#1 padding; older devices take the legacy spec with a
     * self-signed certificate valid for 30 years from now. The flag is written only after
     * generation returns, so a throwing generator leaves it false and the next constructor tries
     * again.
     */
    private void createRsaKey() throws Exception {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyPairGenerator keyGen =
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            keyGen.initialize(new KeyGenParameterSpec.Builder("KEYSTORE_AES_CODE_TABLE",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            keyGen.generateKeyPair();
        } else {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias("KEYSTORE_AES_CODE_TABLE")
                    .setSubject(new X500Principal("CN=KEYSTORE_AES_CODE_TABLE"))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);
            generator.generateKeyPair();
        }

        SharedPreferences.Editor editor =
            this.context.getSharedPreferences("codeTableTranslator", Context.MODE_PRIVATE).edit();
        editor.putBoolean("hasGenRsaKey", true);
        editor.apply();
    }

    /**
     * Base64-decodes the given text, wraps the bytes with the public key from the alias's
     * certificate using RSA PKCS#1, and stores the Base64 result under encryptedAesKey, replacing
     * any earlier value. For a 16-character hex key every character is in the Base64 alphabet, so
     * decoding gives 12 bytes, which decryptAesKey re-encodes to the same 16 characters.
     */
    public boolean encryptAesKey(String aesKey){
        try {
            synchronized (this) {
                byte[] aesKeyBuff = Base64.decode(aesKey, Base64.DEFAULT);
                PublicKey publicKey =
                        keyStore.getCertificate("KEYSTORE_AES_CODE_TABLE").getPublicKey();
                Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] encryptBuff = inputCipher.doFinal(aesKeyBuff);
                String encryptString = Base64.encodeToString(encryptBuff, Base64.DEFAULT);

                SharedPreferences.Editor editor =
                        this.context.getSharedPreferences("codeTableTranslator", Context.MODE_PRIVATE).edit();
                editor.putString("encryptedAesKey", encryptString);
                // apply writes to disk asynchronously, so true means the value is in memory and
                // queued, not that it has been written.
                editor.apply();
            }
            return true;
        } catch (Exception e) {
            AthenaUtils.logger.error(Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Returns the unwrapped key as Base64 text, or an empty string when any step throws.
     * Base64.DEFAULT appends a line break, so a 16-character key comes back as 17 characters and
     * callers take the first 16.
     */
    public String decryptAesKey() {
        try {
            synchronized (this) {
                String encryptedAesKey = this.context.getSharedPreferences("codeTableTranslator", Context.MODE_PRIVATE)
                        .getString("encryptedAesKey", "");
                PrivateKey privateKey = (PrivateKey) keyStore.getKey("KEYSTORE_AES_CODE_TABLE", null);
                Cipher outputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                outputCipher.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] encryptBytes = Base64.decode(encryptedAesKey, Base64.DEFAULT);
                byte[] decryptBuff = outputCipher.doFinal(encryptBytes);
                return Base64.encodeToString(decryptBuff, Base64.DEFAULT);
            }
        } catch (Exception e) {
            AthenaUtils.logger.error(Log.getStackTraceString(e));
        }

        return "";
    }
}
