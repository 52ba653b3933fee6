package com.dorberio.knowhow.sdk.api;

/**
 * One event code that an EVENT_RECEIVED trigger condition listens for.
 */
class EventCondition {
    private String eventCode;

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }
}
