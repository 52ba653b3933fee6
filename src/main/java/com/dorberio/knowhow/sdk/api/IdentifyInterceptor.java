/*
 * Interceptor for the "identify" API; it keys requests by customerUid and stores the given
 * Customer in the session on success. Its last successful body and time are static, so all
 * instances share them.
 */
package com.dorberio.knowhow.sdk.api;

import com.dorberio.knowhow.sdk.logging.Logger;
import com.dorberio.knowhow.sdk.model.Customer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class IdentifyInterceptor extends HttpInterceptor {

    /**
     * Stays empty until the first success; shouldRefresh treats an empty map as never identified
     * and returns true.
     */
    private static Map<String, Object> lastRequestBody = new HashMap<>();
    private static long lastSuccessTime = 0L;
    private final Customer customer;

    IdentifyInterceptor(Customer customer) {
        this.customer = customer;
    }

    @Override
    public String getApiName() {
        return "identify";
    }

    @Override
    protected void onResponse(JSONObject response, Map<String, Object> body) {
        Dorberio.sdkSession.setCustomer(customer);
        Logger.log("Identify: requestBody is: " + body);
        lastRequestBody = body;
        lastSuccessTime = System.currentTimeMillis();
    }

    @Override
    protected boolean shouldRefresh(NctIdentity currentIdentity, Map<String, Object> body) {
        if (lastRequestBody.isEmpty()) {
            return true;
        }
        long timeDiff = System.currentTimeMillis() - lastSuccessTime;
        // This check is reached only after "nct" has passed. An identical body within 24 hours
        // (86,400,000 ms) of the last success is skipped, and in every other case the method
        // returns true.
        if (lastRequestBody.equals(body) && timeDiff < 24 * 60 * 60 * 1000) {
            Logger.log("Identify: data unchanged and last success within 24 hours.");
            return false;
        }
        String oldCustomerUid = (String) lastRequestBody.get("customerUid");
        String currentCustomerUid = (String) body.get("customerUid");
        assert oldCustomerUid != null;
        if (!oldCustomerUid.equals(currentCustomerUid)) {
            return true;
        }
        return true;
    }

    @Override
    protected String buildKey(Map<String, Object> body) {
        // customerUid must be a String or absent for this cast.
        return (String) body.get("customerUid");
    }
}
