/*
 * Holds four string status codes, valued "1" through "4".
 */
package app.crawler;

public interface CrawlStatusCodes {
	public static final String STATUS_CODE_1 = "1";

	public static final String STATUS_CODE_2 = "2";

	public static final String STATUS_CODE_3 = "3";

	public static final String STATUS_CODE_4 = "4";
}
