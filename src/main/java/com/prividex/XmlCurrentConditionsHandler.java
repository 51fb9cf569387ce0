package com.prividex;

import org.xml.sax.Attributes;

/**
 * Reads the current conditions feed:
 * <current><city/><state/><temp/><icon/><sky/><date/><time/></current>, one item per <current>.
 */
public class XmlCurrentConditionsHandler extends XmlFeedHandler {
	private RSSItem _item = null;

	public XmlCurrentConditionsHandler() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = name(localName, qName);
		_text.setLength(0);
		if (name.equals("current")) {
			_item = new RSSItem();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (_item == null) return;
		String name = name(localName, qName);
		String value = _text.toString().trim();
		if (name.equals("city")) {
			_item.setCity(value);
		} else if (name.equals("state")) {
			_item.setStateAbbr(value);
		} else if (name.equals("temp")) {
			_item.setCurTemp(value);
		} else if (name.equals("icon")) {
			_item.setIcon(value);
		} else if (name.equals("sky")) {
			_item.setSkyCondition(value);
		} else if (name.equals("date")) {
			_item.setDateAbbr(value);
		} else if (name.equals("time")) {
			_item.setCurTime(value);
		} else if (name.equals("current")) {
			_feed.addItem(_item);
			_item = null;
		}
	}
}
