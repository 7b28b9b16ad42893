package com.fenvitra.tipsupport.security;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An {@link Obfuscator} that uses AES to encrypt data.
 */
public class AESObfuscator implements Obfuscator {
    private static final String UTF8 = "UTF-8";
    /**
     * Names a password-based AES key derivation offered by the Bouncy Castle provider; if no
     * installed provider offers it, getInstance throws a GeneralSecurityException, which the
     * constructor rethrows as a RuntimeException.
     */
    private static final String KEYGEN_ALGORITHM = "PBEWITHSHAAND256BITAES-CBC-BC";
    /**
     * Both ciphers use this one IV, so a value can only be decrypted with the same IV that
     * encrypted it; changing it makes previously stored values unreadable.
     */
    private static final byte[] IV =
            new byte[] { 16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74 };
    /**
     * Prepended to the plaintext before encryption and checked after decryption, so changing it
     * makes every stored value fail validation.
     */
    private static final String header = "com.fenvitra.security.AESObfuscator-1|";

    private Cipher mEncryptor;
    private Cipher mDecryptor;

    /**
     * @param salt
     *            application-specific value
     * @param applicationId
     *            identifier for this App
     * @param deviceId
     *            device identifier
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
            // The password is the plain concatenation, so "app" plus "dev" gives "appdev",
            // stretched with 1024 iterations into a 256-bit key; decryption needs the same salt
            // and both identifiers.
            KeySpec keySpec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            SecretKey tmp = factory.generateSecret(keySpec);
            // Re-wrapping the derived bytes as an "AES" key lets the plain AES/CBC cipher accept
            // them.
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
            mEncryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mEncryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
            mDecryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mDecryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String obfuscate(String original) {
        if (original == null) return null;

        try {
            // The UTF-8 bytes of header plus original are encrypted, and PKCS5 padding rounds the
            // ciphertext up to a whole number of 16-byte blocks.
            return Base64.encode(mEncryptor.doFinal((header + original).getBytes(UTF8)));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String unobfuscate(String obfuscated) throws ValidationException {
        if (obfuscated == null) return null;

        try {
            // Under a different key, decryption usually fails the padding check; when the padding
            // happens to pass, the header check below rejects the result.
            String result = new String(mDecryptor.doFinal(Base64.decode(obfuscated)), UTF8);
            if (result.indexOf(header) != 0) {
                throw new ValidationException("Header not found (invalid data or key):" + obfuscated);
            } else {
                // Strips the header, so header + "42" yields "42".
                return result.substring(header.length(), result.length());
            }
        } catch (Base64DecoderException e) {
            // Bad Base64, a wrong block length and bad padding all become ValidationException
            // carrying the input, so callers can treat them as invalid stored data rather than as
            // a fatal error.
            throw new ValidationException(e.getMessage() + ":" + obfuscated);
        } catch (IllegalBlockSizeException e) {
            throw new ValidationException(e.getMessage() + ":" + obfuscated);
        } catch (BadPaddingException e) {
            throw new ValidationException(e.getMessage() + ":" + obfuscated);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }
}
