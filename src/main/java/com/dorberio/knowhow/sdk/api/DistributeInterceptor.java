/*
 * Interceptor for the "distribute" API; its request key joins campaignId and customerUid with a
 * hyphen.
 */
package com.dorberio.knowhow.sdk.api;

import java.util.Map;

class DistributeInterceptor extends HttpInterceptor {

    static DistributeInterceptor INSTANCE = new DistributeInterceptor();

    @Override
    public String getApiName() {
        return "distribute";
    }

    @Override
    protected String buildKey(Map<String, Object> body) {
        // Null values become empty strings, so a body with campaignId "c1" and no customerUid
        // gives "c1-". HttpInterceptor.shouldRequest compares this key with the last successful
        // one.
        return new StringBuilder()
                .append(body.get("campaignId") == null ? "" : body.get("campaignId"))
                .append("-")
                .append(body.get("customerUid") == null ? "" : body.get("customerUid"))
                .toString();
    }
}
