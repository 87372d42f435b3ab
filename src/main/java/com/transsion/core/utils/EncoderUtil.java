package com.transsion.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class EncoderUtil {

    /**
     * The value's one-way MD5 digest in lowercase hex, or "" when it can't be computed.
     */
    public static String EncoderByAlgorithm(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0 to 255, so -1 prints "ff". %02x pads 10 to "0a", and 16 bytes
                // give 32 characters.
                builder.append(String.format("%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
