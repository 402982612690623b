/*
 * Checks that PpUtil.isPlayStoreInstalled is false when no com.android.vending package exists or
 * when its label is Other Store, and true once that package's label is Google Play Store.
 */
package io.lanrivel.protect.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PpUtilTest {
    @Test
    public void playStoreNeedsPackageWithGooglePlayLabel() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(PpUtil.isPlayStoreInstalled(app));
        install(app, "Other Store");
        assertFalse(PpUtil.isPlayStoreInstalled(app));
        install(app, "Google Play Store");
        assertTrue(PpUtil.isPlayStoreInstalled(app));
    }

    /**
     * Both installs use the same package name, so only the label differs between the second and
     * third checks.
     */
    private static void install(Application app, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.vending";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Android's label lookups return nonLocalizedLabel when it is set, so this label needs no
        // string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
