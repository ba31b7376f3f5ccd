/*
 * Kinds of client; LOGS tags the lines written by CallbackSender.
 */
package app.crawler;

public enum ClientType {
    SLC, PC, LOGS
}
