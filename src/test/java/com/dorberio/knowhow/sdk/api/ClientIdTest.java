/*
 * Checks two things about the client and app identity: a client id set after initialization is
 * carried in later request bodies while a blank one leaves the earlier id in place, and the
 * package name the SDK reports is the host activity's.
 */
package com.dorberio.knowhow.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientIdTest {

    @Test
    public void laterRequestsCarryTheClientIdAndABlankOneIsRefused() throws Exception {
        Backend.init();
        // Debug mode makes Logger write the request lines that Backend.logs reads below.
        Dorberio.enableDebugMode();
        Dorberio.setClientId("client-b");
        // The blank id must not replace client-b, so the logged check/open body still carries it.
        Dorberio.setClientId("");
        assertTrue(Dorberio.checkOpen("welcome", null));
        assertTrue(Backend.logs().stream().anyMatch(line -> line.contains("/check/open,body=") && line.contains("clientId=client-b")));
    }

    @Test
    public void packageNameIsTheHostApps() throws Exception {
        Activity activity = Backend.init();
        assertEquals(activity.getPackageName(), Dorberio.getPkgName());
    }
}
