package com.dorberio.knowhow.sdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.webkit.WebView;

import com.dorberio.knowhow.sdk.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /** Fires the event and waits until its campaign is scheduled, seconds ahead, on the main looper. */
    private static void purchase(Activity activity, Map<String, Object> extra) throws InterruptedException {
        Dorberio.event("purchase", extra, activity);
        // A task scheduled more than a second past uptime shows that the delayed open has been
        // posted.
        Backend.await(() -> shadowOf(getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1000);
    }

    @Test
    public void eventOpensTheListeningCampaignAfterItsDelay() throws Exception {
        Activity activity = Backend.init();
        List<String> opened = new ArrayList<>();
        Dorberio.onBeforeOpen((campaignId, uid, extra) -> opened.add(campaignId + " " + extra));
        Map<String, Object> extra = Collections.singletonMap("order", "o-7");
        purchase(activity, extra);
        // The campaign's delay is three seconds, so at 2.9 s no dialog exists yet and the next 100
        // ms crosses the delay.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog dialog = Backend.shownDialog();
        WebView webView = dialog.findViewById(R.id.xsdk_webview);
        // The form is loaded with closeable=1 appended, and since the event passes no color the
        // WebView background is white.
        assertEquals("https://localhost:18943/xf/after-purchase?closeable=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Color.WHITE, shadowOf(webView).getBackgroundColor());
        // The hook ran once, with the campaign id and the extra map passed to event.
        assertEquals(Collections.singletonList("after-purchase {order=o-7}"), opened);

        // While that dialog is open, another event opens no second one.
        purchase(activity, extra);
        // Four seconds is more than the three-second delay, yet the same dialog stays latest and
        // the hook count stays at one.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, opened.size());
    }

    @Test
    public void onlyCampaignsListeningForTheCodeAreCandidates() throws Exception {
        Backend.init();
        // Of the campaigns in the session, only after-purchase listens for purchase, with a delay
        // of 3 seconds.
        List<EventCampaign> candidates = Dorberio.getEventCampaigns("purchase");
        assertEquals(1, candidates.size());
        assertEquals("after-purchase", candidates.get(0).getCampaignId());
        assertEquals(3, candidates.get(0).getDelaySeconds());
        assertTrue(Dorberio.getEventCampaigns("no-such-code").isEmpty());
    }
}
