/*
 * Covers the SDK's switched-off state. Initializing an unknown app disables it with a reason, and
 * checks and re-inits are then refused until the next-enabled timestamp passes, after which init
 * succeeds and yields a token. The second test drives CheckOpenKeyBuilder directly: a request is
 * skipped only while the stored key matches the body and nct lies ahead.
 */
package com.dorberio.knowhow.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisabledTest {

    @Test
    public void switchedOffUntilTheNextEnabledTime() throws Exception {
        Backend.start();
        Dorberio.enableDebugMode();
        Activity activity = Backend.activity();
        Backend.init("unknown-app", activity);
        SdkStatus status = Dorberio.sdkSession.getSdkStatus();
        assertFalse(status.isEnabled());
        assertEquals("APP_NOT_FOUND", status.getDisabledReason());
        assertFalse(Dorberio.checkOpen("welcome", null));
        assertTrue(Backend.logs().stream().anyMatch(line -> line.contains("Sdk disabled by: APP_NOT_FOUND")));

        AtomicBoolean refused = new AtomicBoolean();
        // While disabled, init is refused but calls back synchronously, since refused is read on
        // the next line.
        Dorberio.initializeSDK(Backend.APP_ID, activity, null, v -> refused.set(true), Backend.REGION);
        assertTrue(refused.get());
        assertFalse(status.isEnabled());

        // Math.max keeps the sleep at zero when the next-enabled moment has already passed.
        Thread.sleep(Math.max(0, status.getNextEnabledTimestamp() - System.currentTimeMillis()));
        Backend.init(Backend.APP_ID, activity);
        assertTrue(status.isEnabled());
        assertNotNull(Dorberio.sdkSession.getToken());
    }

    @Test
    public void anUnchangedKeyWaitsForNct() {
        NctIdentity config = Dorberio.getApiConfig("checkOpen");
        Map<String, Object> body = new HashMap<>();
        body.put("campaignId", "welcome");
        body.put("customerUid", "u-1");
        config.setKey(CheckOpenKeyBuilder.INSTANCE.buildKey(body));
        // The stored key matches this body and nct is a minute ahead, so the same body is skipped
        // while a changed customerUid is requested.
        config.setNct(System.currentTimeMillis() + 60_000);
        assertFalse(CheckOpenKeyBuilder.INSTANCE.shouldRequest(body));

        Map<String, Object> other = new HashMap<>(body);
        other.put("customerUid", "u-2");
        assertTrue(CheckOpenKeyBuilder.INSTANCE.shouldRequest(other));

        // With nct in the past, the unchanged key is requested again.
        config.setNct(System.currentTimeMillis() - 1);
        assertTrue(CheckOpenKeyBuilder.INSTANCE.shouldRequest(body));
    }
}
