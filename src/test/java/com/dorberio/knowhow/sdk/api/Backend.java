package com.dorberio.knowhow.sdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: the back-end stand-in of stubs/, started once for the run (it stops itself when
 * idle), and waits on the main looper.
 */
public final class Backend {
    public static final String APP_ID = "demo-app";
    /** src/test/res points this region's hosts at the stand-in. */
    public static final String REGION = "usd";
    private static final int PORT = 18943;

    private Backend() {
    }

    public static void start() throws Exception {
        if (listening()) {
            return;
        }
        new ProcessBuilder("python3", "stubs/backend.py", "--port", String.valueOf(PORT), "--idle-exit", "120")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/backend.log")))
                .start();
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An activity whose frames come only as the clock advances: WebPageDialog re-sets its system
     * UI flags on every layout pass, which asks for the next one at once.
     */
    public static Activity activity() {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Initializes the SDK against the stand-in; a later call is refused before nct and returns at once. */
    public static Activity init() throws Exception {
        start();
        Activity activity = activity();
        init(APP_ID, activity);
        return activity;
    }

    /** Initializes the SDK for the app and waits for its callback. */
    public static void init(String appId, Activity activity) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Dorberio.initializeSDK(appId, activity, null, v -> done.countDown(), REGION);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Runs the main looper a frame at a time until the condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until a dialog shows, and gives it. */
    public static Dialog shownDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The SDK's log lines so far. */
    public static List<String> logs() {
        return ShadowLog.getLogsForTag("DORBERIO_SDK_LOG").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
