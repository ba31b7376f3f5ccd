/*
 * Interface with no methods, implemented by Component16Impl.
 */
package app.crawler;

public interface Component16 {
}
