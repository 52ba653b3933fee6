/*
 * Value holder that pairs a campaign id with a delay in seconds, plus a form URL that is set after
 * construction.
 */
package com.dorberio.knowhow.sdk.api;

class EventCampaign {
    private final String campaignId;
    /**
     * The id and delay are fixed at construction; only formUrl can change later.
     */
    private final long delaySeconds;
    private String formUrl;

    EventCampaign(String campaignId, long delaySeconds) {
        this.campaignId = campaignId;
        this.delaySeconds = delaySeconds;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public long getDelaySeconds() {
        return delaySeconds;
    }

    public String getFormUrl() {
        return formUrl;
    }

    public void setFormUrl(String formUrl) {
        this.formUrl = formUrl;
    }

    @Override
    public String toString() {
        // formUrl is left out, so two instances that differ only in their form URL print the same.
        return "EventCampaign{" +
                "id='" + campaignId + '\'' +
                ", delaySeconds=" + delaySeconds +
                '}';
    }
}
