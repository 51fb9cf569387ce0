/*
 * Holds the values of one feed item as plain strings, with no parsing or checks. Each feed handler
 * fills only its own group of fields through the setters. An item read from one feed therefore
 * leaves the other feeds' fields at their start values, and the screens read every value back
 * through the getters.
 */
package com.prividex;

/**
 * One entry of a weather feed. The current conditions, daily and map times handlers each fill
 * the fields of their own feed.
 */
public class RSSItem {
	// current conditions
	private String _city = null;
	/**
	 * Unset fields stay null, so a getter for another feed's field returns null rather than an
	 * empty string.
	 */
	private String _stateabbr = null;
	private String _curtemp = null;
	private String _icon = null;
	private String _skycondition = null;
	private String _dateabbr = null;
	private String _curtime = null;
	// daily forecast
	private String _day = null;
	private String _max = "";	// logged as a message, so never null
	private String _min = null;
	// map times
	private String _time = null;

	public void setCity(String city) {
		_city = city;
	}

	public void setStateAbbr(String stateabbr) {
		_stateabbr = stateabbr;
	}

	public void setCurTemp(String curtemp) {
		_curtemp = curtemp;
	}

	public void setIcon(String icon) {
		_icon = icon;
	}

	public void setSkyCondition(String skycondition) {
		_skycondition = skycondition;
	}

	public void setDateAbbr(String dateabbr) {
		_dateabbr = dateabbr;
	}

	public void setCurTime(String curtime) {
		_curtime = curtime;
	}

	public void setDay(String day) {
		_day = day;
	}

	public void setMax(String max) {
		_max = max;
	}

	public void setMin(String min) {
		_min = min;
	}

	public void setTime(String time) {
		_time = time;
	}

	public String getCity() {
		return _city;
	}

	public String getStateAbbr() {
		return _stateabbr;
	}

	public String getCurTemp() {
		return _curtemp;
	}

	/** A numeric code in the current conditions feed, a condition name in the daily feed. */
	public String getIcon() {
		return _icon;
	}

	public String getSkyCondition() {
		return _skycondition;
	}

	public String getDateAbbr() {
		return _dateabbr;
	}

	public String getCurTime() {
		return _curtime;
	}

	public String getDay() {
		return _day;
	}

	public String getMax() {
		return _max;
	}

	public String getMin() {
		return _min;
	}

	public String getTime() {
		// The text of one <time> element as read, trimmed but not parsed.
		return _time;
	}
}
