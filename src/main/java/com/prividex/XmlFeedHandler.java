package com.prividex;

import org.xml.sax.helpers.DefaultHandler;

/**
 * What the three weather feed handlers share: the feed they fill and the text of the element being read.
 */
abstract class XmlFeedHandler extends DefaultHandler {
	RSSFeed _feed = new RSSFeed();
	StringBuilder _text = new StringBuilder();

	/** The parsed feed, or null when no item was read. */
	public RSSFeed getFeed() {
		return _feed.getItemCount() > 0 ? _feed : null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		_text.append(ch, start, length);
	}

	static String name(String localName, String qName) {
		return localName.length() > 0 ? localName : qName;
	}
}
