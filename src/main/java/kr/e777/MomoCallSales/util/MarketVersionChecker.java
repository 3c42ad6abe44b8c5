/*
 * Fetches and parses the store's public details page for a package with Jsoup, and reduces it to
 * one trimmed text.
 */
package kr.e777.MomoCallSales.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.IOException;

/**
 * Reads the version that the app store's details page shows for a package.
 */
public class MarketVersionChecker {

	/**
	 * @return the text of the page's element marked itemprop="softwareVersion", or "" when there
	 * is no page, no network or no such element. Blocks: call it off the main thread.
	 */
	public String getMarketVersion(String packageName) {
		try {
			Element version = Jsoup.connect("https://play.google.com/store/apps/details?id=" + packageName)
					.get().selectFirst("[itemprop=softwareVersion]");
			return version != null ? version.text().trim() : "";
		} catch (IOException e) {
			// Jsoup also reports HTTP error statuses as IOException, so those land here too.
			e.printStackTrace();
			return "";
		}
	}
}
