/*
 * Interface with no methods; Component11Impl is its implementation shown here.
 */
package app.crawler;

public interface Component11 {
}
