/*
 * For each regex match in a text, takes capture group 1 as a file reference and resolves it
 * against a page URL. It downloads the file, saves it through the context's storage under a target
 * folder and rewrites the match to the stored name. A failed file is logged and its match left as
 * it was, so the other references still go through.
 */
package app.crawler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Saves the files a field value refers to and points the references at the stored copies.
 */
public class ParamProcessor {

    private static final int TIMEOUT_MILLIS = 30000;

    private AppContext context;

    public ParamProcessor(AppContext context, Long pluginId) {
        this.context = context;
    }

    /**
     * For each match of regex in value, group 1 is a file reference: it is downloaded (relative to url),
     * stored under targetDir and replaced by the stored name.
     */
    public String process(String value, String regex, String url, String targetDir, String attrName,
        Long pluginId) {
        // Null value or empty regex returns the input unchanged. The regex needs at least one
        // capture group, since group(1) is read outside the try.
        if (value == null || StringUtils.isEmpty(regex)) {
            return value;
        }
        Matcher matcher = Pattern.compile(regex).matcher(value);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String replacement = matcher.group();
            String reference = matcher.group(1);
            if (StringUtils.isNotBlank(reference)) {
                try {
                    URL fileUrl = new URL(new URL(url), reference.trim());
                    String fileName = FilenameUtils.getName(fileUrl.getPath());
                    // A URL path that ends in '/' has no file name, so the current time in
                    // milliseconds is used instead.
                    if (fileName.length() == 0) {
                        fileName = String.valueOf(System.currentTimeMillis());
                    }
                    String storedName = StringUtils.isBlank(targetDir) ? fileName : targetDir + "/" + fileName;
                    context.getStorage().saveFile(storedName, download(fileUrl));
                    // Replaces only the reference inside the match and keeps the markup around it,
                    // so src="a.png" with folder img becomes src="img/a.png".
                    replacement = replacement.replace(reference, storedName);
                } catch (Exception e) {
                    ErrorLog.logError("File not saved: " + reference, e);
                }
            }
            // quoteReplacement keeps '$' and '\' literal instead of letting them be read as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Connect and read timeouts are 30 s each, so a stalled server fails this one file rather than
     * hanging the pass.
     */
    private static byte[] download(URL fileUrl) throws Exception {
        URLConnection connection = fileUrl.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        InputStream in = connection.getInputStream();
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }
}
