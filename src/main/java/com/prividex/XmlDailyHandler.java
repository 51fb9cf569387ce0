package com.prividex;

import org.xml.sax.Attributes;

/**
 * Reads the daily forecast feed:
 * <forecast><day><name/><high/><low/><icon/></day>...</forecast>, one item per <day>.
 */
public class XmlDailyHandler extends XmlFeedHandler {
	private RSSItem _item = null;

	public XmlDailyHandler() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = name(localName, qName);
		_text.setLength(0);
		if (name.equals("day")) {
			_item = new RSSItem();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (_item == null) return;
		String name = name(localName, qName);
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
