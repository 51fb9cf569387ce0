package com.prividex;

import org.xml.sax.Attributes;

/**
 * Reads the map times inventory: <inventory><time>yyyy-MM-ddTHH:mm:ss</time>...</inventory>,
 * one item per <time>, in document order.
 */
public class XmlTimesHandler extends XmlFeedHandler {

	public XmlTimesHandler() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		_text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = name(localName, qName);
		if (name.equals("time")) {
			RSSItem item = new RSSItem();
			item.setTime(_text.toString().trim());
			_feed.addItem(item);
		}
	}
}
