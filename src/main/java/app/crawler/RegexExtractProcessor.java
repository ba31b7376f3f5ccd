/*
 * Pipeline step that runs an item's regex over its content and stores the joined matches as the
 * item's result. It always passes the item on to the next handler, and an empty regex or empty
 * content passes it on unchanged.
 */
package app.crawler;

import com.evsaro.crawler.bean.CrawlItem;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则表达拾取处理器
 * 
 *
 */
public final class RegexExtractProcessor extends ProcessorBase implements
		Processor {

	public final void processWithRegex(final CrawlItem item,
			final List<CrawlItem> items, final List<List<CrawlItem>> allItems,
			final Map<String, String> extras,
			final ChainHandler<CrawlItem> handler) {
		if (item.getRegex() == null || "".equals(item.getRegex().trim())) { // 空，跳过
			handler.proceed(item, items, allItems, extras);
			return;
		}

		if (item.getContent() == null || "".equals(item.getContent())) {
			handler.proceed(item, items, allItems, extras);
			return;
		}

		String regex = item.getRegex();
		if (regex != null && !"".equals(regex)) { // 正则表达式匹配
			Pattern pt = Pattern
					.compile(
							regex,
							Pattern.DOTALL);
			Matcher mc = pt.matcher(item.getContent());
			String result = "";
			// DOTALL lets "." span line breaks, and matches are joined with CRLF. When the pattern
			// has any capture group, only group 1 is kept, so a(\d) on "a1 a2" gives 1 and 2 on
			// separate lines. No match stores an empty result, and firstOnly stops after the first
			// match.
			while (mc.find()) {
				if (!"".equals(result)) {
					result += "\r\n";
				}
				if (mc.groupCount() > 0) { // only use first group's
					result += mc.group(1);
				} else {
					result += mc.group();
				}
				if(item.isFirstOnly()) 
					break;
			}

			item.setResult(result);
		}

		handler.proceed(item, items, allItems, extras);
		return;
	}

	/**
	 * Prints each non-empty line of CRLF-separated text; here that is "test" twice.
	 */
	public static void splitLinesDemo(String[] args) { // TEST正则分割行
		String regex = "([^\r\n]+)"; // 按换行分割
		Pattern pt = Pattern.compile(regex, Pattern.DOTALL);
		Matcher mc = pt.matcher("test\r\ntest");
		while (mc.find()) {
			String result = mc.group(1);
			System.out.println(result);
		}
	}

	/**
	 * Raw-typed entry point that casts its arguments and delegates to processWithRegex.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void process(Object item, List items, List allLinks,
			Map extras, ChainHandler handler) {
		processWithRegex((CrawlItem)item, (List<CrawlItem>)items, (List<List<CrawlItem>>)allLinks, (Map<String, String>)extras, handler);
	}
}
