/*
 * Base policy for each SDK API call: it decides whether a request may go out and applies the
 * shared side effects of the reply. canRequest checks the session's enabled flag and token.
 * shouldRequest then compares the request's key and the current time with the API's NctIdentity to
 * skip repeats. onSuccess stores any new token and "nct" value, lets the subclass act in
 * onResponse, and only then records the key as the last successful one. onFail copies the "ss"
 * block of a 403 reply into the session. Subclasses supply getApiName and buildKey and may
 * override the hooks.
 */
package com.dorberio.knowhow.sdk.api;

import android.util.Log;

import com.dorberio.knowhow.sdk.logging.Logger;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class HttpInterceptor {

    /**
     * Order matters here: onResponse runs before the key is saved. If a subclass hook throws, the
     * old key stays in place, and the next identical request is not treated as a repeat.
     */
    public void onSuccess(final JSONObject response, final Map<String, Object> body) {
        Logger.log("[SDK HttpInterceptor onSuccess for " + getApiName() + "]: Response=" + response + ",body=" + body);
        logSystemMessages(response);
        // 更新Token
        try {
            String newToken = response.getString("token");
            // A "token" of "ok" keeps the current session token, and any other string replaces it.
            // A missing key leaves the token unchanged.
            if (!"ok".equals(newToken)) {
                Dorberio.sdkSession.setToken(newToken);
            }
        } catch (JSONException ignore) {
        }
        //更新nct
        try {
            // Each API has its own NctIdentity from Dorberio.getApiConfig. shouldRequest compares
            // this value with System.currentTimeMillis, so it is a millisecond time before which
            // repeated requests are held back.
            long nctTimestamp = response.getLong("nct");
            Dorberio.getApiConfig(getApiName()).setNct(nctTimestamp);
            Logger.log("[SDK HttpInterceptor updateNct for " + getApiName() + "]: Nct=" + nctTimestamp);
        } catch (JSONException ignore) {
        }
        // 准备其他响应处理
        onResponse(response, body);
        // 统一更新最后一次请求成功的参数
        Dorberio.getApiConfig(getApiName()).setKey(buildKey(body));
    }

    /**
     * Both checks run before any subclass logic. A disabled SDK or a null token therefore blocks
     * every API that keeps this method; InitInterceptor overrides it.
     */
    public boolean canRequest(Map<String, Object> body) {
        SdkSession sdkSession = Dorberio.sdkSession;
        SdkStatus sdkStatus = sdkSession.getSdkStatus();
        if (!sdkStatus.isEnabled()) {
            Logger.log("[SDK HttpInterceptor shouldNotRequest for " + getApiName() + "]: Sdk disabled by: " + sdkStatus.getDisabledReason());
            return false;
        }
        if (sdkSession.getToken() == null) {
            Logger.log("[SDK HttpInterceptor shouldNotRequest for " + getApiName() + "]: Token is null");
            return false;
        }
        return shouldRequest(body);
    }

    public void onFail(int status, String response) {
        Log.w("DORBERIO_SDK_LOG", "[SDK HttpInterceptor onFail for: " + getApiName() + "]: Response=" + response);
        // Only a 403 changes session state; every other failure status is just logged.
        if (status == HttpURLConnection.HTTP_FORBIDDEN) {
            final JSONObject responseJson;
            try {
                responseJson = new JSONObject(response);
            } catch (JSONException e) {
                Log.e("DORBERIO_SDK_LOG", "parse " + HttpURLConnection.HTTP_FORBIDDEN + " response error:" + e.getLocalizedMessage());
                return;
            }
            JSONObject ssJson;
            try {
                ssJson = responseJson.getJSONObject("ss");
                try {
                    // Each "ss" field is applied independently, so a reply may set only some of
                    // the enabled flag, next-enable time and reason. An "e" of 1 enables the SDK,
                    // and any other integer disables it.
                    boolean enable = ssJson.getInt("e") == 1;
                    Dorberio.sdkSession.setSdkEnabled(enable);
                } catch (JSONException ignore) {
                }
                try {
                    // "t" is read as a string and parsed to a long; a missing or non-numeric value
                    // is skipped.
                    long nextEnableTime = Long.parseLong(ssJson.getString("t"));
                    Dorberio.sdkSession.setNextEnabledTime(nextEnableTime);
                } catch (Exception ignore) {
                }
                try {
                    String disableReason = ssJson.getString("c");
                    Dorberio.sdkSession.setDisabledReason(disableReason);
                } catch (JSONException ignore) {
                }
                logSystemMessages(responseJson);
            } catch (JSONException ignore) {
            }
        }
    }

    private static void logSystemMessages(JSONObject response) {
        try {
            String systemMessages = response.getJSONObject("ss").getString("sm");
            if (systemMessages != null) {
                Log.i("DORBERIO_SDK_LOG", "[SDK System Messages]:" + systemMessages);
            }
        } catch (JSONException ignore) {
        }
    }

    /**
     * 给子类预留的Response处理
     */
    protected void onResponse(final JSONObject response, final Map<String, Object> body) {
    }

    /**
     * By default, a repeated key whose "nct" time has passed is always requested again.
     */
    protected boolean shouldRefresh(NctIdentity nctIdentity, Map<String, Object> body) {
        return true;
    }

    /**
     * A request is skipped only when its key equals the last successful key and the current time
     * is still before "nct". For example, with "c1-u1" saved and "nct" in the future, the same
     * body is refused, while a different customerUid goes out. A key that was never saved is null
     * and never equal to the current key, so the first request always passes.
     */
    protected boolean shouldRequest(Map<String, Object> body) {
        NctIdentity nctIdentity = Dorberio.getApiConfig(getApiName());
        String currentKey = buildKey(body);

        boolean shouldRequest;
        if (currentKey.equals(nctIdentity.getKey())) {
            if (System.currentTimeMillis() < nctIdentity.getNct()) {
                shouldRequest = false;
            } else {
                shouldRequest = shouldRefresh(nctIdentity, body);
            }
        } else {
            shouldRequest = true;
        }
        Logger.log("[SDK HttpInterceptor shouldRequest " + getApiName() + ": " + shouldRequest + "]: NctIdentity=" + nctIdentity + ",body=" + body);
        return shouldRequest;
    }

    protected abstract String buildKey(Map<String, Object> body);

    public abstract String getApiName();

}
