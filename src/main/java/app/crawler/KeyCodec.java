/*
 * Joins strings with a newline between them and splits them back; split undoes join only when no
 * key itself holds a newline.
 */
package app.crawler;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins a list of cache keys into one string and splits it back.
 */
public final class KeyCodec {

    private static final String SEPARATOR = "\n";

    private KeyCodec() {
    }

    public static String join(List<String> keys) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(keys.get(i));
        }
        return sb.toString();
    }

    public static List<String> split(String joined) {
        List<String> keys = new ArrayList<String>();
        // An empty input gives an empty list, while joining a single empty key also yields "", so
        // that one case does not come back as it went in.
        if (joined.isEmpty()) {
            return keys;
        }
        int start = 0;
        int pos;
        while ((pos = joined.indexOf(SEPARATOR, start)) >= 0) {
            keys.add(joined.substring(start, pos));
            start = pos + SEPARATOR.length();
        }
        // The text after the last separator is always added, so "a\nb" gives ["a", "b"] and "a\n"
        // gives ["a", ""].
        keys.add(joined.substring(start));
        return keys;
    }
}
