package app.crawler;

/**
 * Base of the steps of a processing chain.
 */
public abstract class ProcessorBase {
}
