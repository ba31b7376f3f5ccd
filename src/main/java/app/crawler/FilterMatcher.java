/*
 * Condition rules are read line by line: blank rules accept every field map, blank lines are
 * skipped, and each other line must name a field that is present and whose value contains a match
 * for the line's regex.
 */
package app.crawler;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Matches crawled fields against condition rules: one "field=regex" per line, all must be found.
 */
public final class FilterMatcher {

    private FilterMatcher() {
    }

    public static boolean matches(String rules, Map<String, String> fields) {
        if (StringUtils.isBlank(rules)) {
            return true;
        }
        // Splits on LF or CRLF, so rules written on either platform give the same lines.
        for (String line : rules.split("\r?\n")) {
            if (StringUtils.isBlank(line)) {
                continue;
            }
            // Splits at the first '=' only, so the regex may itself contain '='; the name is
            // trimmed but the regex is not, so spaces after '=' become part of the pattern.
            int index = line.indexOf('=');
            String name = (index < 0 ? line : line.substring(0, index)).trim();
            // A line without '=' gets an empty regex, which matches any value, so "title" alone
            // only requires the title field to be present.
            String regex = index < 0 ? "" : line.substring(index + 1);
            String value = fields.get(name);
            // Patterns are compiled on every call; an invalid regex throws PatternSyntaxException
            // instead of returning false.
            if (value == null || !Pattern.compile(regex).matcher(value).find()) {
                return false;
            }
        }
        return true;
    }
}
