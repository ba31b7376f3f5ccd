package app.crawler;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns [name, value] pairs into POST body parts.
 */
public final class ParamListConverter {

    private ParamListConverter() {
    }

    public static List<PostMessage> convert(List<String[]> pairs) {
        List<PostMessage> result = new ArrayList<PostMessage>();
        for (String[] pair : pairs) {
            if (pair == null || pair.length == 0 || pair[0] == null) {
                continue;
            }
            result.add(new PostMessage(pair[0], pair.length > 1 ? pair[1] : ""));
        }
        return result;
    }
}
