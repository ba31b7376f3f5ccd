package app.crawler;

import java.util.List;
import java.util.Map;

/**
 * One step of a processing chain.
 */
@SuppressWarnings("rawtypes")
public interface Processor {

    void process(Object item, List items, List allItems, Map extras, ChainHandler handler);
}
