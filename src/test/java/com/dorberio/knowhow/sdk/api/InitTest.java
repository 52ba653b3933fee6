/*
 * Tests initialization and its guard. A call given the application context instead of an activity
 * neither calls back nor fills the session. A call with an activity fills the session with the
 * token, the client id, the app id, the SDK version, two campaigns and their update time, then
 * calls back. A repeated call before nct calls back at once and leaves the session unchanged.
 */
package com.dorberio.knowhow.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initStoresTheSessionAndCallsBackOnce() throws Exception {
        Backend.start();
        Activity activity = Backend.activity();
        AtomicBoolean called = new AtomicBoolean();
        // With the application context, init calls nothing back and stores no app id.
        Dorberio.initializeSDK(Backend.APP_ID, activity.getApplicationContext(), null, v -> called.set(true), Backend.REGION);
        assertFalse(called.get());
        assertNull(Dorberio.sdkSession.getAppId());

        CountDownLatch done = new CountDownLatch(1);
        Dorberio.initializeSDK(Backend.APP_ID, activity, "client-1", v -> done.countDown(), Backend.REGION);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        SdkSession session = Dorberio.sdkSession;
        assertNotNull(session.getToken());
        assertEquals("client-1", session.getClientId());
        assertEquals(Backend.APP_ID, session.getAppId());
        assertEquals("v3.4.3", session.getSdkVersion());
        assertEquals(2, session.getCampaigns().size());
        assertEquals("2026-08-01T00:00:00Z", session.getCampaignsUpdatedAt());

        // Before nct a repeated init is refused, yet it calls back at once.
        Dorberio.initializeSDK(Backend.APP_ID, activity, "client-2", v -> called.set(true), Backend.REGION);
        // The callback fired synchronously, yet the client id stays client-1, so the session was
        // not rewritten.
        assertTrue(called.get());
        assertEquals("client-1", session.getClientId());
    }
}
