package app.crawler;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 signatures of texts.
 */
public final class SignatureUtil {
    private SignatureUtil() {
    }

    /**
     * The MD5 digest of the UTF-8 text as 32 lowercase hex digits; null counts as "".
     */
    public static String sign(String data) {
        return DigestUtils.md5Hex((data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
    }
}
