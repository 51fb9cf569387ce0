/*
 * A plain holder with getters and setters; both fields are null until set, and nothing is checked
 * or formatted.
 */
package com.prividex;

/**
 * One saved city: the "City, ST" text and its zip code.
 */
public class CityInfo {
	private String cityState;
	private String zip;

	public void setCityState(String cityState) {
		this.cityState = cityState;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCityState() {
		return cityState;
	}

	public String getZip() {
		return zip;
	}
}
