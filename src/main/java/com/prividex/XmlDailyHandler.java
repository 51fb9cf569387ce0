package com.prividex;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the daily forecast feed:
 * <forecast><day><name/><high/><low/><icon/></day>...</forecast>, one item per <day>.
 */
public class XmlDailyHandler extends DefaultHandler {
	private RSSFeed _feed = new RSSFeed();
	private RSSItem _item = null;
	private StringBuilder _text = new StringBuilder();

	public XmlDailyHandler() {
	}

	/** The parsed feed, or null when no <day> element was read. */
	public RSSFeed getFeed() {
		return _feed.getItemCount() > 0 ? _feed : null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = localName.length() > 0 ? localName : qName;
		_text.setLength(0);
		if (name.equals("day")) {
			_item = new RSSItem();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		_text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (_item == null) return;
		String name = localName.length() > 0 ? localName : qName;
		String value = _text.toString().trim();
		if (name.equals("name")) {
			_item.setDay(value);
		} else if (name.equals("high")) {
			_item.setMax(value);
		} else if (name.equals("low")) {
			_item.setMin(value);
		} else if (name.equals("icon")) {
			_item.setIcon(value);
		} else if (name.equals("day")) {
			_feed.addItem(_item);
			_item = null;
		}
	}
}
