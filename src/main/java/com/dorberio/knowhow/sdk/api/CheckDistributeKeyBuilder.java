/*
 * Builds the key for check-distribute requests by joining the request data's campaignId and
 * eventCode with a hyphen, a missing value becoming empty, e.g. campaign c1 with no eventCode
 * gives "c1-".
 */
package com.dorberio.knowhow.sdk.api;

import java.util.Map;

class CheckDistributeKeyBuilder extends HttpInterceptor {
    static CheckDistributeKeyBuilder INSTANCE = new CheckDistributeKeyBuilder();

    @Override
    public String getApiName() {
        return "checkDistribute";
    }

    @Override
    protected String buildKey(Map<String, Object> data) {
        return (data.get("campaignId") != null ? data.get("campaignId") : "") +
                "-" +
                (data.get("eventCode") != null ? data.get("eventCode") : "");
    }

}
