package com.fenvitra.tipsupport.security;

/**
 * Base64 text for the bytes AESObfuscator encrypts, handed on to android.util.Base64.
 */
public class Base64 {

    /** One line of standard Base64, with padding and no line breaks. */
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
