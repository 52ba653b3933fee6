/*
 * Builds the key for check-open requests as campaignId, a hyphen, then customerUid, with missing
 * values left empty, so campaign c1 and uid u9 give "c1-u9".
 */
package com.dorberio.knowhow.sdk.api;

import java.util.Map;

class CheckOpenKeyBuilder extends HttpInterceptor {
    static CheckOpenKeyBuilder INSTANCE = new CheckOpenKeyBuilder();

    @Override
    public String getApiName() {
        return "checkOpen";
    }

    @Override
    protected String buildKey(Map<String, Object> data) {
        return (data.get("campaignId") != null ? data.get("campaignId") : "") +
                "-" +
                (data.get("customerUid") != null ? data.get("customerUid") : "");
    }
    
}
