package com.transsion.codetabletranslator;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import athena.core.internal.util.AthenaUtils;

public class RsaEncryptor {

    /**
     * Returns the Base64 of the concatenated RSA blocks, or "" if the cipher can't be created or
     * initialised.
     */
    public static String encrypt(String data, RSAPublicKey pub) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            return Base64Util.encode(processBlocks(cipher, Cipher.ENCRYPT_MODE, data.getBytes("UTF-8") ,pub.getModulus().bitLength()));
        } catch (Exception e1) {
            AthenaUtils.logger.log(Log.getStackTraceString(e1));
        }
        return "";
    }

    private static byte[] processBlocks(Cipher cipher, int mode, byte[] datas, int keySize) throws IOException {
        int blockSize;

        // PKCS#1 padding takes 11 bytes of each block when encrypting
        if (mode == Cipher.DECRYPT_MODE) {
            blockSize = keySize / 8;
        } else {
            // A 2048-bit key gives 256-byte blocks, which leaves 245 bytes of plaintext per block
            // when encrypting.
            blockSize = keySize / 8 - 11;
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int j = 0;

        try {
            while (datas.length > j) {
                byte[] result;
                if (datas.length - j > blockSize) {
                    // Each doFinal resets the cipher, so the same instance can encrypt the next
                    // block.
                    result = cipher.doFinal(datas, j, blockSize);
                } else {
                    result = cipher.doFinal(datas, j, datas.length - j);
                }
                bout.write(result, 0, result.length);
                j = j + blockSize;
            }
        } catch (Exception e1) {
            // A failure in one block is only logged, and the bytes already written are still
            // returned.
            AthenaUtils.logger.log(Log.getStackTraceString(e1));
        }

        byte[] endoutput = bout.toByteArray();
        bout.close();

        return endoutput;
    }
}
