/*
 * Encrypts a string with an RSA public key and returns the ciphertext as Base64, or "" if anything
 * throws. The string's UTF-8 bytes are cut into chunks that each fit one PKCS#1 v1.5 block. Each
 * chunk is encrypted on its own, and the results are joined in order.
 */
package com.transsion.codetabletranslator;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import athena.core.internal.util.AthenaUtils;

public class RsaEncryptor {

    public static String encrypt(String data, RSAPublicKey pub) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            return Base64Util.encode(processBlocks(cipher, Cipher.ENCRYPT_MODE, data.getBytes("UTF-8") ,pub.getModulus().bitLength()));
        } catch (Exception e) {
            AthenaUtils.logger.log(Log.getStackTraceString(e));
        }
        return "";
    }

    /**
     * keySize is the modulus length in bits, and each doFinal call handles one block with the same
     * initialised cipher.
     */
    private static byte[] processBlocks(Cipher cipher, int mode, byte[] data, int keySize) throws IOException {
        int blockSize;

        // PKCS#1 padding takes 11 bytes of each block when encrypting
        if (mode == Cipher.DECRYPT_MODE) {
            blockSize = keySize / 8;
        } else {
            // For a 2048-bit key, this is 256 - 11 = 245 input bytes per block, and each block
            // yields 256 output bytes.
            blockSize = keySize / 8 - 11;
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int offset = 0;

        try {
            while (data.length > offset) {
                byte[] result;
                // For a 500-byte input with a 2048-bit key, the chunks are 245, 245 and 10 bytes,
                // giving 768 bytes of ciphertext.
                if (data.length - offset > blockSize) {
                    result = cipher.doFinal(data, offset, blockSize);
                } else {
                    result = cipher.doFinal(data, offset, data.length - offset);
                }
                bout.write(result, 0, result.length);
                // Offset advances by a full block even after a shorter final chunk; it then passes
                // data.length and ends the loop.
                offset = offset + blockSize;
            }
        } catch (Exception e) {
            AthenaUtils.logger.log(Log.getStackTraceString(e));
        }

        byte[] endoutput = bout.toByteArray();
        bout.close();

        return endoutput;
    }
}
