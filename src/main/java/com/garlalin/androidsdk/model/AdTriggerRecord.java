/*
 * Mutable holder for one ad_trigger row: AdTriggerDao.insert reads its getters to build the row,
 * and findByAdIndexId fills a new instance through its setters. No value is checked, so null URLs
 * or rvt reach the database as they are.
 */
package com.garlalin.androidsdk.model;

public final class AdTriggerRecord {
    /**
     * Matched against the ad_index_id column when AdTriggerDao finds or deletes a row.
     */
    private long adIndexId;
    private int adId;
    private String impressionUrl;
    private String clickUrl;
    private String rvt;
    /**
     * AdTriggerDao neither writes nor reads retryCount, priority or active, so a record it loads
     * holds 0, 0 and false for them.
     */
    private int retryCount;
    private int priority;
    private boolean active;

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public void setAdIndexId(long adIndexId) {
        this.adIndexId = adIndexId;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRvt(String rvt) {
        this.rvt = rvt;
    }

    public boolean isActive() {
        return active;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public int getPriority() {
        return priority;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getRvt() {
        return rvt;
    }

    public long getAdIndexId() {
        return adIndexId;
    }
}
