/*
 * Turns each <time> of the inventory into one item holding that time's text.
 */
package com.prividex;

/**
 * Reads the map times inventory: <inventory><time>yyyy-MM-ddTHH:mm:ss</time>...</inventory>,
 * one item per <time>, in document order.
 */
public class XmlTimesHandler extends XmlFeedHandler {

	public XmlTimesHandler() {
		super("time");
	}

	@Override
	void set(RSSItem item, String name, String value) {
		item.setTime(value);
	}
}
