/*
 * Static helpers. parse turns parameter text into an ordered map from names to value arrays,
 * joinUrl joins a base and a path with one slash, and resolveUrl resolves a relative reference
 * against a URL.
 */
package app.crawler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Parses name=value parameter text and joins URLs.
 */
public final class ParamParser {

    private ParamParser() {
    }

    /**
     * Parses "a=1&amp;b=2" or one name=value pair per line; a repeated name gives several values.
     */
    public static Map<String, String[]> parse(String text) {
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        if (StringUtils.isBlank(text)) {
            return result;
        }
        // Any newline switches to one pair per line, and '&' is then kept inside values:
        // "a=1&b=2\nc=3" gives a -> "1&b=2" and c -> "3".
        String[] items = text.indexOf('\n') >= 0 ? text.split("\r?\n") : text.split("&");
        for (String item : items) {
            int index = item.indexOf('=');
            // Names are trimmed but values are not; an item without '=' gets the empty value, and
            // an item with an empty name is skipped.
            String name = (index < 0 ? item : item.substring(0, index)).trim();
            if (name.length() == 0) {
                continue;
            }
            String value = index < 0 ? "" : item.substring(index + 1);
            String[] values = result.get(name);
            if (values == null) {
                result.put(name, new String[] { value });
            } else {
                // Grows the array by one for each repeat, in order of appearance, so "a=1&a=2"
                // gives a -> ["1", "2"].
                String[] more = new String[values.length + 1];
                System.arraycopy(values, 0, more, 0, values.length);
                more[values.length] = value;
                result.put(name, more);
            }
        }
        return result;
    }

    public static String joinUrl(String base, String path) {
        return StringUtils.stripEnd(base, "/") + "/" + StringUtils.stripStart(path, "/");
    }

    public static String resolveUrl(URL base, String relative) throws MalformedURLException {
        return new URL(base, relative).toString();
    }
}
