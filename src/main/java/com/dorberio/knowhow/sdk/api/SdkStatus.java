/*
 * Mutable record of whether the SDK is enabled, the timestamp at which it may be enabled again,
 * and the reason it was disabled. A new instance is enabled, with timestamp 0 and a null reason.
 */
package com.dorberio.knowhow.sdk.api;

class SdkStatus {
   private boolean enabled = true;
   private long nextEnabledTimestamp = 0;
   private String disabledReason;

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public long getNextEnabledTimestamp() {
      return nextEnabledTimestamp;
   }

   public void setNextEnabledTimestamp(long nextEnabledTimestamp) {
      this.nextEnabledTimestamp = nextEnabledTimestamp;
   }

   public String getDisabledReason() {
      return disabledReason;
   }

   public void setDisabledReason(String disabledReason) {
      this.disabledReason = disabledReason;
   }

   /**
    * A null reason prints as 'null' inside the quotes.
    */
   @Override
   public String toString() {
      return "SdkStatus{" +
            "enabled=" + enabled +
            ", nextEnabledTimestamp=" + nextEnabledTimestamp +
            ", disabledReason='" + disabledReason + '\'' +
            '}';
   }
}
