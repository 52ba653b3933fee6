/*
 * Checks that Logger writes nothing before debug mode is on and writes afterwards, reading the
 * lines back through Backend.logs, which keeps only the SDK's tag.
 */
package com.dorberio.knowhow.sdk.logging;

import static org.junit.Assert.assertEquals;

import com.dorberio.knowhow.sdk.api.Backend;
import com.dorberio.knowhow.sdk.api.Dorberio;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void linesAppearOnlyInDebugMode() {
        Logger.log("before debug mode");
        Dorberio.enableDebugMode();
        Logger.log("in debug mode");
        // Only the second line appears, because the first was logged before debug mode was
        // enabled.
        assertEquals(Collections.singletonList("in debug mode"), Backend.logs());
    }
}
