/*
 * Encrypts and decrypts strings with AES, the Base64 text being what is passed around; both
 * directions get their cipher from cipher.
 */
package kd.bos.eye.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with a key of 16, 24 or 32 UTF-8 bytes; cipher text in Base64.
 */
public class Encrypt {
    public static String encryptAes(String content, String key) throws GeneralSecurityException {
        // PKCS5 padding rounds up to whole 16-byte blocks: 5 bytes of UTF-8 give 16 bytes of
        // cipher text and 24 Base64 characters, while 16 bytes give 32.
        byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String decryptAes(String content, String key) throws GeneralSecurityException {
        byte[] bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(content));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 byte count, not its character count, must be 16, 24 or 32, otherwise
        // init throws.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
