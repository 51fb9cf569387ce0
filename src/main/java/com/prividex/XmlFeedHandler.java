/*
 * Parses a weather feed with SAX. Text is buffered per element, and each element that ends inside
 * an item passes its trimmed text to the subclass's set, keyed by the element name. When the item
 * element itself ends, the item joins the shared RSSFeed that getFeed returns.
 */
package com.prividex;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * What the three weather feed handlers share: one RSSItem per item element, filled from the text of the
 * elements read inside it (and of the item element itself), added to the feed when the item element ends.
 */
abstract class XmlFeedHandler extends DefaultHandler {
	private final String _itemTag;
	private RSSFeed _feed = new RSSFeed();
	private RSSItem _item = null;
	private StringBuilder _text = new StringBuilder();

	XmlFeedHandler(String itemTag) {
		_itemTag = itemTag;
	}

	/** Sets the item's field that element name holds. */
	abstract void set(RSSItem item, String name, String value);

	/** The parsed feed, or null when no item was read. */
	public RSSFeed getFeed() {
		return _feed.getItemCount() > 0 ? _feed : null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Cleared at each start tag, so one element's text never carries into the next.
		_text.setLength(0);
		if (name(localName, qName).equals(_itemTag)) {
			_item = new RSSItem();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		_text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Elements outside any item, such as the root, are skipped.
		if (_item == null) return;
		String name = name(localName, qName);
		set(_item, name, _text.toString().trim());
		if (name.equals(_itemTag)) {
			_feed.addItem(_item);
			_item = null;
		}
	}

	private static String name(String localName, String qName) {
		// Parsers that are not namespace aware may leave localName empty, so qName is used then.
		return localName.length() > 0 ? localName : qName;
	}
}
