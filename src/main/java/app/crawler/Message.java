/*
 * A message with final fields for a type, a version string and a string parameter map, built only
 * through the nested Builder. builder() gives a fresh builder, each setter returns it for
 * chaining, and build() passes its current fields to a new Message.
 */
package app.crawler;

import java.io.Serializable;
import java.util.Map;

/**
 * A queued message: a type and its string parameters.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MessageType type;
    private final String version;
    private final Map<String, String> params;

    private Message(Builder builder) {
        this.type = builder.type;
        this.version = builder.version;
        // The map is taken by reference, so later changes to the caller's map show in the message.
        this.params = builder.params;
    }

    public static Builder builder() {
        return new Builder();
    }

    public MessageType getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static class Builder {
        private MessageType type;
        private String version;
        private Map<String, String> params;

        public Builder type(MessageType type) {
            this.type = type;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        /**
         * Can be called again after more setters; each call gives a separate Message holding the
         * builder's state at that moment.
         */
        public Message build() {
            return new Message(this);
        }
    }
}
