/*
 * Describes one trigger condition: an event name, its event conditions and an optional ISO-8601
 * delay, which it converts to seconds.
 */
package com.dorberio.knowhow.sdk.api;

import android.os.Build;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TriggerCondition {
    private String event;
    private List<EventCondition> eventConditions;
    private String delay;
    /**
     * Fallback pattern for older Android. It accepts only hour, minute and second parts in that
     * order, such as "PT1H30M"; days, fractions and signs do not match.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("^PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?$");

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public List<EventCondition> getEventConditions() {
        return eventConditions;
    }

    public void setEventConditions(List<EventCondition> eventConditions) {
        this.eventConditions = eventConditions;
    }

    public long getDelaySeconds() {
        // A null or empty delay means no delay.
        if (delay == null || delay.isEmpty()) {
            return 0;
        }
        // Duration.parse exists only from API 26 (O). It accepts the full ISO-8601 duration syntax
        // and throws DateTimeParseException on bad input.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Duration.parse(delay).getSeconds();
        }
        else {
            Matcher matcher = DURATION_PATTERN.matcher(delay);
            if (matcher.matches()) {
                int hours = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) : 0;
                int minutes = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0;
                int seconds = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0;
                // For example, "PT1H30M5S" gives 3600 + 1800 + 5 = 5405 seconds. The hours and
                // minutes are multiplied as longs.
                return hours * 3600L + minutes * 60L + seconds;
            }
            throw new IllegalArgumentException("Invalid ISO8601 duration string: " + delay);
        }
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }
}
