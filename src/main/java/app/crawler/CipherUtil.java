/*
 * Wraps raw bytes as AES keys and decrypts Base64 text with AES in ECB mode with PKCS5 padding,
 * returning UTF-8 text.
 */
package app.crawler;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES keys and decryption of Base64 texts.
 */
public final class CipherUtil {
    private CipherUtil() {
    }

    /**
     * The raw key must be 16, 24 or 32 bytes for the cipher to accept it at init.
     */
    public static SecretKey buildKey(byte[] raw) {
        return new SecretKeySpec(raw, "AES");
    }

    public static String decrypt(byte[] base64Text, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The MIME decoder skips line breaks in the Base64 input.
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64Text)), StandardCharsets.UTF_8);
    }
}
