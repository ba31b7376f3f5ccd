package app.crawler;

/**
 * Base of the service classes.
 */
public class BaseService {
}
