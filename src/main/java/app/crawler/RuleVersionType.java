package app.crawler;

/**
 * Rule versions a message is meant for.
 */
public enum RuleVersionType {
    DEFAULT
}
