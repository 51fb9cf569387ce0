package com.prividex;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the current conditions feed:
 * <current><city/><state/><temp/><icon/><sky/><date/><time/></current>, one item per <current>.
 */
public class XmlCurrentConditionsHandler extends DefaultHandler {
	private RSSFeed _feed = new RSSFeed();
	private RSSItem _item = null;
	private StringBuilder _text = new StringBuilder();

	public XmlCurrentConditionsHandler() {
	}

	/** The parsed feed, or null when no <current> element was read. */
	public RSSFeed getFeed() {
		return _feed.getItemCount() > 0 ? _feed : null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = localName.length() > 0 ? localName : qName;
		_text.setLength(0);
		if (name.equals("current")) {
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
