/*
 * Plain mutable holder with no logic of its own: a regex, the content it applies to, a result
 * string and a firstOnly flag, which stay null or false until set.
 */
package com.evsaro.crawler.bean;

/**
 * A value to extract from crawled content with a regular expression.
 */
public class CrawlItem {
    private String regex;
    private String content;
    private String result;
    /**
     * Primitive, so it defaults to false rather than null.
     */
    private boolean firstOnly;

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isFirstOnly() {
        return firstOnly;
    }

    public void setFirstOnly(boolean firstOnly) {
        this.firstOnly = firstOnly;
    }
}
