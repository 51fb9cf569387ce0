/*
 * Maps each element name inside <current> to the matching RSSItem setter, so one item holds a
 * city's current conditions.
 */
package com.prividex;

/**
 * Reads the current conditions feed:
 * <current><city/><state/><temp/><icon/><sky/><date/><time/></current>, one item per <current>.
 */
public class XmlCurrentConditionsHandler extends XmlFeedHandler {

	public XmlCurrentConditionsHandler() {
		super("current");
	}

	@Override
	void set(RSSItem item, String name, String value) {
		// Also called for </current> itself; names with no branch, like current, change nothing.
		if (name.equals("city")) {
			item.setCity(value);
		} else if (name.equals("state")) {
			item.setStateAbbr(value);
		} else if (name.equals("temp")) {
			item.setCurTemp(value);
		} else if (name.equals("icon")) {
			item.setIcon(value);
		} else if (name.equals("sky")) {
			item.setSkyCondition(value);
		} else if (name.equals("date")) {
			item.setDateAbbr(value);
		} else if (name.equals("time")) {
			item.setCurTime(value);
		}
	}
}
