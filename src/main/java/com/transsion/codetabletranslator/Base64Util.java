/*
 * Wraps the basic java.util.Base64 codec. decode throws IllegalArgumentException on input outside
 * the standard alphabet.
 */
package com.transsion.codetabletranslator;

import java.util.Base64;

/**
 * Standard Base64 without line breaks.
 */
public class Base64Util {

    public static byte[] decode(String data) {
        return Base64.getDecoder().decode(data);
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
