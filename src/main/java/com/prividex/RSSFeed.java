/*
 * Holds one parsed feed, a title, date, description and item list, and also fetches feeds. Each
 * get*Feed method passes the URL and a new handler of its own type to getFeed, which downloads the
 * document and runs it through a SAX parser with that handler, then returns what the handler's
 * getFeed gives, or null if getFeed returned null. Errors while connecting or parsing are only
 * logged there, so a caller can get back a partly filled or empty feed rather than null.
 */
package com.prividex;

import com.galrevex.common.DebugLog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Responsible for fetching and returning the RSS feed
 * using a SAX ParserFactory
 * 
 */
public class RSSFeed {
	// RSSFeed variables
	private String _title = null;
	private String _pubdate = null;
	private String _description = null;
	/**
	 * Counted apart from the list and kept equal to it by addItem and clearItems; items added
	 * through the list from getAllItems are not counted.
	 */
	private int _itemcount = 0;
	private List<RSSItem> _itemlist = new Vector<RSSItem>(0);

	int addItem(RSSItem item) {
		_itemlist.add(item);
		_itemcount++;
		// Returns the new count, e.g. 3 after the third add.
		return _itemcount;
	}

	public RSSItem getItem(int location) {
		return _itemlist.get(location);
	}

	List getAllItems() {
		return _itemlist;
	}

	void clearItems(){
		_itemlist.clear();
		_itemcount = 0;
	}

	public int getItemCount() {
		return _itemcount;
	}

	void setTitle(String title) {
		_title = title;
	}

	void setPubDate(String pubdate) {
		_pubdate = pubdate;
	}

	void setDescription(String description) {
		_description = description;
	}

	String getTitle() {
		return _title;
	}

	String getPubDate() {
		return _pubdate;
	}

	String getDescription() {
		return _description;
	}

	/**
	 * Create a new RSSFeed from given RSSFeed URL and XmlDailyHandler Class
	 */
	public RSSFeed getDailyFeed(String urlToRssFeed) {
		DebugLog.d("rssUrl - " + urlToRssFeed);
		XmlDailyHandler handlerD = (XmlDailyHandler)getFeed(urlToRssFeed, new XmlDailyHandler());
		return handlerD == null ? null : handlerD.getFeed();
	}

	/**
	 * Create a new RSSFeed from given RSSFeed URL and XmlCurrentConditionsHandler Class
	 */
	public RSSFeed getCurrentConditionsFeed(String urlToRssFeed) {
		DebugLog.d("rssUrl - " + urlToRssFeed);
		XmlCurrentConditionsHandler handlerC = (XmlCurrentConditionsHandler)getFeed(urlToRssFeed, new XmlCurrentConditionsHandler());
		return handlerC == null ? null : handlerC.getFeed();
	}

	/**
	 * Create a new RSSFeed from given RSSFeed URL and XmlTimesHandler Class
	 */
	public RSSFeed getMapTimesFeed(String urlToRssFeed) {
		DebugLog.d("rssUrl - " + urlToRssFeed);
		XmlTimesHandler handlerT = (XmlTimesHandler)getFeed(urlToRssFeed, new XmlTimesHandler());
		return handlerT == null ? null : handlerT.getFeed();
	}

	private DefaultHandler getFeed(String urlToRssFeed, DefaultHandler theHandler) 
	{
		try {
			// setup the url
			URL url = new URL(urlToRssFeed);

			DebugLog.d("URL - " + url);

			// open the connection
			HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();

			// Read and connect each give up after 5000 ms.
			urlCon.setReadTimeout(5 * 1000); // milleseconds
			urlCon.setConnectTimeout(5 * 1000); // milleseconds
			urlCon.addRequestProperty("Referer", "http://referer.example/");

			SAXParserFactory factory = SAXParserFactory.newInstance();

			DebugLog.d("fact - " + factory);
			
			// parse
			SAXParser parser = factory.newSAXParser();

			XMLReader xmlreader = parser.getXMLReader();

			xmlreader.setContentHandler(theHandler);
			// Never resolve external entities from the remote document
			xmlreader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					// Hands the parser an empty stream for every external entity, so none is
					// fetched.
					return new InputSource(new StringReader(""));
				}
			});
			InputStream is = null;

			DebugLog.d("xmlreader - " + xmlreader);

			try
			{
				// Failures from here through parse are logged and the handler is still returned,
				// holding whatever it had parsed.
				urlCon.connect();
				is = new BufferedInputStream(urlCon.getInputStream());
				InputSource istr = new InputSource(is);
				DebugLog.d("is - " + istr);
				xmlreader.parse(istr);
			}
			catch(Exception e)
			{
				DebugLog.e("XML Data error", e);
			}
			finally
			{
				// If close throws, the outer catch sets the handler to null even when parsing
				// worked.
				if(is != null) is.close();
				urlCon.disconnect();
			}

		} catch (Exception ee) {
			DebugLog.e("RSS Error -", ee);
			// Null tells the get*Feed caller that setup or cleanup failed, and they then return
			// null.
			theHandler=null;
		}
		return theHandler;
	}
};// End of RSS Class
