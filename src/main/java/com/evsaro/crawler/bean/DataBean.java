/*
 * Mutable name–value pair with a no-argument constructor; both fields start null and nothing here
 * checks them, so a row may carry null names or values.
 */
package com.evsaro.crawler.bean;

/**
 * One named value of a crawled data row.
 */
public class DataBean {
    private String name;
    private String value;

    public DataBean() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
