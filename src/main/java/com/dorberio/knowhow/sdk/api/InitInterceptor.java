/*
 * Interceptor for the "init" API; it can run while the SDK is disabled, and on success it resets
 * the SDK status and refreshes the session's campaigns.
 */
package com.dorberio.knowhow.sdk.api;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class InitInterceptor extends HttpInterceptor {

    static InitInterceptor INSTANCE = new InitInterceptor();

    @Override
    public String getApiName() {
        return "init";
    }

    @Override
    protected String buildKey(Map<String, Object> body) {
        // A constant empty key makes every init body count as the same request once one has
        // succeeded. Repeats are then limited only by "nct".
        return "";
    }

    /**
     * Unlike the base class, there is no token check here. When the SDK is enabled, only the key
     * and "nct" rule applies. When it is disabled, a request is allowed once the next-enabled
     * timestamp is reached, without consulting "nct".
     */
    @Override
    public boolean canRequest(Map<String, Object> body) {
        SdkStatus sdkStatus = Dorberio.sdkSession.getSdkStatus();
        long now = System.currentTimeMillis();
        if (sdkStatus.isEnabled()) {
            return shouldRequest(body);
        } else {
            Log.w("DORBERIO_SDK_LOG", "[SDK ApiInitInterceptor]: sdk is not enabled," +
                    "reason is: " + sdkStatus.getDisabledReason());
            return now >= sdkStatus.getNextEnabledTimestamp();
        }
    }

    @Override
    protected void onResponse(final JSONObject response, final Map<String, Object> body) {
        SdkSession sdkSession = Dorberio.sdkSession;
        sdkSession.resetSdkStatus();
        try {
            // A "uc" of true leaves the stored campaigns as they are, and false replaces them with
            // the parsed list. A missing "uc" or a campaign parse error also skips the "cua"
            // update.
            boolean uc = response.getBoolean("uc");
            if (!uc) {
                sdkSession.setCampaigns(Campaign.parseCampaigns(response));
            }
            sdkSession.setCampaignsUpdatedAt(response.getString("cua"));
        } catch (JSONException ignore) {
        }
        Log.i("DORBERIO_SDK_LOG", "[SDK INIT]: Dorberio SDK初始化成功，版本是: " + Dorberio.sdkSession.getSdkVersion());
    }

}
