/*
 * Declares the operations on stored HTTP interface rows: a name check, save, delete and list, a
 * URL lookup, request settings by id, and creating a request from plain fields.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_HttpInterTable;

import java.util.List;

/**
 * HTTP interfaces (request settings of deploy targets).
 */
public interface HttpInterApi {

    boolean isNameTaken(Long interfaceId, String interfaceName);

    Long save(Crawler_HttpInterTable model);

    boolean delete(Long key);

    List<Crawler_HttpInterTable> findAll();

    String resolveUrl(Long interfaceId);

    HttpRequestInfo findById(Long id);

    Long createRequest(String name, String charset, String url, String method);
}
