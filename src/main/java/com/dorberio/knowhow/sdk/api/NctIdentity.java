/*
 * Holds one API's last successful request key and the millisecond "nct" time that HttpInterceptor
 * uses to hold back repeated requests.
 */
package com.dorberio.knowhow.sdk.api;

class NctIdentity {
    private long nct;
    /**
     * Starts as null, so no request key matches until onSuccess stores one.
     */
    private String key;

    NctIdentity(long nct, String key) {
        this.nct = nct;
        this.key = null;
    }

    long getNct() {
        return nct;
    }

    void setNct(long nct) {
        this.nct = nct;
    }

    String getKey() {
        return key;
    }

    void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "NctIdentity{" +
                "nct=" + nct +
                ", key='" + key + '\'' +
                '}';
    }
}
