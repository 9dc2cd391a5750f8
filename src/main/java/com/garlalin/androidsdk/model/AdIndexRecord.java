/*
 * Plain mutable holder for one stored ad's fields, read and written one at a time through getters
 * and setters with no checks, so strings stay null, numbers zero and flags false until set.
 * Because several setters write the same field, the last call among setType and setAdType, or
 * among setDtc and setTimestamp, decides the value.
 */
package com.garlalin.androidsdk.model;

/**
 * Holds one ad_index row. The ad type is one value under two names (type and adType), and so is
 * the time the ad was stored (timestamp and dtc).
 */
public final class AdIndexRecord {
	private long id;
	private int adId;
	private String type;
	private String keyword;
	private String alias;
	private String cookie;
	private boolean shown;
	private boolean tracked;
	private long dtc;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getAdId() {
		return adId;
	}

	public void setAdId(int adId) {
		this.adId = adId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAdType() {
		return type;
	}

	public void setAdType(String adType) {
		this.type = adType;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public boolean isShown() {
		return shown;
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	public boolean isTracked() {
		return tracked;
	}

	public void setTracked(boolean tracked) {
		this.tracked = tracked;
	}

	public long getDtc() {
		return dtc;
	}

	public void setDtc(long dtc) {
		this.dtc = dtc;
	}

	/**
	 * Writes dtc; there is no getTimestamp, so a value set here is read back through getDtc.
	 */
	public void setTimestamp(long timestamp) {
		this.dtc = timestamp;
	}
}
