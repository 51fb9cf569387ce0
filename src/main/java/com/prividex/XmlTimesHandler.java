package com.prividex;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the map times inventory: <inventory><time>yyyy-MM-ddTHH:mm:ss</time>...</inventory>,
 * one item per <time>, in document order.
 */
public class XmlTimesHandler extends DefaultHandler {
	private RSSFeed _feed = new RSSFeed();
	private StringBuilder _text = new StringBuilder();

	public XmlTimesHandler() {
	}

	/** The parsed feed, or null when no <time> element was read. */
	public RSSFeed getFeed() {
		return _feed.getItemCount() > 0 ? _feed : null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		_text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		_text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("time")) {
			RSSItem item = new RSSItem();
			item.setTime(_text.toString().trim());
			_feed.addItem(item);
		}
	}
}
