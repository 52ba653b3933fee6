/*
 * Builds an in-memory list of campaigns from a JSON reply, creating one Campaign for each element
 * of its "campaigns" array. parseCampaigns walks three nested levels: the campaigns, their trigger
 * conditions, and each condition's event conditions. It fills Trigger and TriggerCondition objects
 * along the way. Required keys throw JSONException out of the whole parse. The optional parts
 * (delay, eventConditions, widget colour) fall back to defaults, so a missing optional piece does
 * not drop a campaign.
 */
package com.dorberio.knowhow.sdk.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Campaign {

    private String campaignId;
    private String campaignToken;
    private Trigger trigger;
    private String backgroundColor;

    /**
     * The parse succeeds or fails as a whole. A missing "campaigns" array throws JSONException,
     * and so does a missing id, token, trigger, conditions list or event in any element; no
     * partial list is returned in that case. An empty array yields an empty list.
     */
    static List<Campaign> parseCampaigns(JSONObject responseJson) throws JSONException {
        final List<Campaign> campaigns = new ArrayList<>();
        JSONArray campaignsJson = responseJson.getJSONArray("campaigns");
        for (int i = 0; i < campaignsJson.length(); i++) {
            JSONObject campaignJson = campaignsJson.getJSONObject(i);
            Campaign campaign = new Campaign();
            campaign.campaignId = campaignJson.getString("id");
            campaign.campaignToken = campaignJson.getString("token");
            JSONObject triggerJson = campaignJson.getJSONObject("trigger");
            Trigger trigger = new Trigger();
            JSONArray conditionsJson = triggerJson.getJSONArray("conditions");
            List<TriggerCondition> triggerConditions = new ArrayList<>();
            for (int j = 0; j < conditionsJson.length(); j++) {
                JSONObject conditionJson = conditionsJson.getJSONObject(j);
                TriggerCondition triggerCondition = new TriggerCondition();
                triggerCondition.setEvent(conditionJson.getString("event"));
                // The delay is stored as the raw string and only parsed by
                // TriggerCondition.getDelaySeconds. A malformed value therefore does not fail
                // here; it surfaces only when the delay is read.
                if (conditionJson.has("delay")) {
                    String delay = conditionJson.getString("delay");
                    triggerCondition.setDelay(delay);
                }
                List<EventCondition> eventConditions = new ArrayList<>();
                // If the array is missing, or one of its elements lacks "code", the exception is
                // logged rather than aborting the parse. The condition then keeps whatever was
                // collected before the failure, which is an empty list when the array is missing.
                try {
                    JSONArray eventConditionsJson = conditionJson.getJSONArray("eventConditions");
                    for (int k = 0; k < eventConditionsJson.length(); k++) {
                        EventCondition eventCondition = new EventCondition();
                        eventCondition.setEventCode(eventConditionsJson.getJSONObject(k).getString("code"));
                        eventConditions.add(eventCondition);
                    }
                } catch (JSONException ignore) {
                    Log.w("DORBERIO_SDK_LOG", "[SDK CAMPAIGNS]:NO eventConditions,ignore it");
                }
                triggerCondition.setEventConditions(eventConditions);
                triggerConditions.add(triggerCondition);
            }
            trigger.setConditions(triggerConditions);
            campaign.trigger = trigger;
            String backgroundColor;
            // A missing level anywhere in widget.colorScheme.background falls back to "#FFFFFF".
            try {
                backgroundColor = campaignJson.getJSONObject("widget").getJSONObject("colorScheme").getString("background");
            } catch (JSONException e) {
                backgroundColor = "#FFFFFF";
            }
            campaign.backgroundColor = backgroundColor;
            campaigns.add(campaign);
        }
        return campaigns;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getCampaignToken() {
        return campaignToken;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }
}
