/*
 * Decrypts Base64 ciphertext with an RSA public key that is given as Base64 X.509 bytes. It uses
 * PKCS#1 padding, works block by block and joins the plain parts in order.
 */
package app.crawler;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Decrypts Base64 data that was encrypted with an RSA private key.
 */
public final class Base64Util {
    private Base64Util() {
    }

    public static byte[] decodeWithKey(String publicKeyB64, String dataB64) throws Exception {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] data = Base64.getDecoder().decode(dataB64);
        // The block size is the modulus length in bytes, rounded up. A 2048-bit key gives (2048 +
        // 7) / 8 = 256, so 512 bytes of data decrypt as two blocks.
        int blockSize = (key.getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
