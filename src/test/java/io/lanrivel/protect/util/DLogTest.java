/*
 * Checks that DLog's d, e, w and i calls log nothing while the static DEV_MODE flag is false, and
 * that all four are written under their tag once it is true.
 */
package io.lanrivel.protect.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DLogTest {
    @Test
    public void logsOnlyInDevMode() {
        log();
        assertEquals(0, ShadowLog.getLogsForTag("T").size());
        DLog.DEV_MODE = true;
        try {
            log();
        } finally {
            // DEV_MODE is static, so it is reset in finally, keeping dev mode from leaking into
            // other tests.
            DLog.DEV_MODE = false;
        }
        assertEquals(4, ShadowLog.getLogsForTag("T").size());
    }

    private static void log() {
        DLog.d("T", "d");
        DLog.e("T", "e");
        DLog.w("T", "w");
        DLog.i("T", "i");
    }
}
