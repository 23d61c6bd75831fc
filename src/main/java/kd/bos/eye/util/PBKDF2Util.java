/*
 * Creates and checks password hashes; createDbPassword and verify share hash, so both use the same
 * iteration count and key length.
 */
package kd.bos.eye.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password hashes of t_monitor_user: PBKDF2 (HMAC-SHA256) with a random salt, stored as
 * base64(salt):base64(hash).
 */
public class PBKDF2Util {
    private static final int ITERATIONS = 10000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String createDbPassword(String password) {
        // A fresh 16-byte salt per call gives equal passwords different stored strings: 24 Base64
        // characters, a colon and 44 more for the 32-byte hash, 69 in all.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(salt) + ":" + encoder.encodeToString(hash(password, salt));
    }

    public static boolean verify(String password, String dbPassword) {
        // Base64 never contains a colon, so the first colon separates salt from hash.
        int split = dbPassword.indexOf(':');
        if (split < 0) {
            return false;
        }
        Base64.Decoder decoder = Base64.getDecoder();
        // Malformed Base64 makes decode throw IllegalArgumentException instead of returning false.
        byte[] expected = decoder.decode(dbPassword.substring(split + 1));
        return MessageDigest.isEqual(expected, hash(password, decoder.decode(dbPassword.substring(0, split))));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            // 256 bits makes a 32-byte hash, the length stored after the colon.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
