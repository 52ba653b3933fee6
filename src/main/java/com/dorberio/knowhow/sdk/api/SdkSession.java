/*
 * Keeps the SDK's per-process state in one object: app and client ids, token, package name, SDK
 * version, the current customer, the campaign list with a token-to-id index, the campaigns update
 * stamp, an SdkStatus enable/disable record and a check-open timeout. setCampaigns must run before
 * getCampaignToken, because it is the only place the token index is built. The customer field is
 * volatile and read and written under the object lock, while the other fields are plain and
 * unsynchronized.
 */
package com.dorberio.knowhow.sdk.api;

import android.util.Log;

import com.dorberio.knowhow.sdk.model.Customer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SdkSession {
   private boolean initialized = false;

   //make sure every body can see the latest version
   private volatile Customer customer;

   /*app id here*/
   private String appId;

   /*user token*/
   private String token;

   /*the unique client id*/
   private String clientId;

   /**
    * Starts as an empty list, so findCampaignColor returns the white fallback before any campaigns
    * are set.
    */
   private List<Campaign> campaigns = new ArrayList<>();


   private String pkgName;


   /**
    * Stays null until setCampaigns runs, so a getCampaignToken call before that throws a
    * NullPointerException.
    */
   private Map<String, String> tokenMap;

   /**
    * This field is final and is only ever changed in place, so any reference obtained from
    * getSdkStatus sees later changes such as resetSdkStatus.
    */
   private final SdkStatus sdkStatus = new SdkStatus();
   private String sdkVersion;

   private String campaignsUpdatedAt;

   /**
    * Default of 2000, which only setCheckOpenTimeout can replace.
    */
   private long checkOpenTimeout = 2000;

   String getAppId() {
      return appId;
   }

   void setAppId(String appId) {
      this.appId = appId;
   }

   String getToken() {
      return token;
   }

   synchronized void setToken(String token) {
      try {
         this.token = token;
      } catch (Exception e) {
         Log.w("FEEDBACK_SDK_LOG", "Failed in synchronized set token:" + e.getLocalizedMessage());
      }
   }

   String getClientId() {
      return clientId;
   }

   void setClientId(String clientId) {
      this.clientId = clientId;
   }

   boolean isInitialized() {
      return initialized;
   }

   void markInitialized() {
      this.initialized = true;
   }

   synchronized Customer getCustomer() {
      try {
         return this.customer;
      } catch (Exception e) {
         Log.w("FEEDBACK_SDK_LOG", "Failed in synchronized get customer:" + e.getLocalizedMessage());
         return null;
      }
   }

   synchronized void setCustomer(Customer customer) {
      try {
         this.customer = customer;
      } catch (Exception e) {
         Log.w("FEEDBACK_SDK_LOG", "Failed in synchronized set customer:" + e.getLocalizedMessage());
      }
   }

   List<Campaign> getCampaigns() {
      return campaigns;
   }

   /**
    * Returns "#FFFFFF" when no campaign has this id, including when the list is empty. campaignId
    * must not be null, since equals is called on it.
    */
   String findCampaignColor(String campaignId) {
      for (Campaign campaign : campaigns) {
         if (campaignId.equals(campaign.getCampaignId())) {
            return campaign.getBackgroundColor();
         }
      }

      return "#FFFFFF";
   }

   void setCampaigns(List<Campaign> campaigns) {
      // The caller's list is kept by reference. Later edits to it show up in getCampaigns but not
      // in tokenMap, which is built only here.
      this.campaigns = campaigns;
      //initialize a new map according to campaigns
      tokenMap = new HashMap<>(campaigns.size());
      for (Campaign campaign : campaigns) {
         tokenMap.put(campaign.getCampaignToken(), campaign.getCampaignId());
      }
   }

   String getCampaignsUpdatedAt() {

      // A stamp that was never set reads as an empty string rather than null.
      return this.campaignsUpdatedAt == null ? "" : campaignsUpdatedAt;
   }

   String getPkgName() {
      return pkgName;
   }

   void setPkgName(String pkgName) {
      this.pkgName = pkgName;
   }

   String getCampaignToken(String token) {
      // Returns null for a token that no campaign carries.
      return tokenMap.get(token);
   }

   void setSdkEnabled(boolean status) {
      sdkStatus.setEnabled(status);
   }

   void setNextEnabledTime(long nextEnabledTime) {
      sdkStatus.setNextEnabledTimestamp(nextEnabledTime);
   }

   void setDisabledReason(String disabledReason) {
      sdkStatus.setDisabledReason(disabledReason);
   }

   /**
    * Restores the same values SdkStatus starts with: enabled, timestamp 0 and no reason.
    */
   void resetSdkStatus() {
      sdkStatus.setEnabled(true);
      sdkStatus.setNextEnabledTimestamp(0);
      sdkStatus.setDisabledReason(null);
   }

   String getSdkVersion() {
      return sdkVersion;
   }

   void setSdkVersion(String version) {
      this.sdkVersion = version;
   }

   SdkStatus getSdkStatus() {
      return sdkStatus;
   }

   void setCampaignsUpdatedAt(String campaignsUpdatedAt) {
      this.campaignsUpdatedAt = campaignsUpdatedAt;
   }

   long getCheckOpenTimeout() {
      return checkOpenTimeout;
   }

   void setCheckOpenTimeout(long checkOpenTimeout) {
      this.checkOpenTimeout = checkOpenTimeout;
   }
}
