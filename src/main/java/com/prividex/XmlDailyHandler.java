/*
 * Maps the child elements of each <day> to the item's day, high, low and icon fields.
 */
package com.prividex;

/**
 * Reads the daily forecast feed:
 * <forecast><day><name/><high/><low/><icon/></day>...</forecast>, one item per <day>.
 */
public class XmlDailyHandler extends XmlFeedHandler {

	public XmlDailyHandler() {
		super("day");
	}

	@Override
	void set(RSSItem item, String name, String value) {
		// Unmatched names, such as day itself, are ignored.
		if (name.equals("name")) {
			item.setDay(value);
		} else if (name.equals("high")) {
			item.setMax(value);
		} else if (name.equals("low")) {
			item.setMin(value);
		} else if (name.equals("icon")) {
			item.setIcon(value);
		}
	}
}
