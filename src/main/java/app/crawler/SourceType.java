package app.crawler;

/**
 * Kind of deploy target that needs its own plugin configuration.
 */
public enum SourceType {
    Database
}
