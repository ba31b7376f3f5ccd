package app.crawler;

/**
 * Status of a deploy record.
 */
public enum DeployStatus {
    ACTIVE
}
