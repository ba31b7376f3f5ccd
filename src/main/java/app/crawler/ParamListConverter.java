/*
 * Turns [name, value] arrays into HTTP form pairs for a POST body.
 */
package app.crawler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Turns [name, value] pairs into POST body parts.
 */
public final class ParamListConverter {

    private ParamListConverter() {
    }

    public static List<NameValuePair> convert(List<String[]> pairs) {
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        for (String[] pair : pairs) {
            // Null arrays, empty arrays and null names are skipped.
            if (pair == null || pair.length == 0 || pair[0] == null) {
                continue;
            }
            // A lone name gives an empty value; for example, {"a"} becomes a="".
            result.add(new BasicNameValuePair(pair[0], pair.length > 1 ? pair[1] : ""));
        }
        return result;
    }
}
