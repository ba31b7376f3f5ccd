package app.crawler;

import org.apache.http.message.BasicNameValuePair;

/**
 * One name/value part of a POST body.
 */
public class PostMessage extends BasicNameValuePair {

    public PostMessage(String name, String value) {
        super(name, value);
    }
}
