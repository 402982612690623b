package io.lanrivel.protect.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PpUtil {

    /**
     * Get "com.android.vending" package
     */
    static final String GOOGLE_PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * Return if google play is installed in android or not
     *
     * @return true if google play store is installed,or false
     */
    public static boolean isPlayStoreInstalled(final Context context) {

        // get package manager and try to return package information for google play
        final PackageManager packageManager = context.getPackageManager();
        boolean isPlayStoreInstalled = false;
        try {

            // get application label for "com.android.vending" package
            final String appLabel = (String) packageManager.getPackageInfo(GOOGLE_PLAY_STORE_PACKAGE,
                    PackageManager.GET_ACTIVITIES).applicationInfo.loadLabel(packageManager);

            // installed only if the label is present and starts with "Google Play"
            if (!TextUtils.isEmpty(appLabel) && appLabel.startsWith("Google Play"))
                isPlayStoreInstalled = true;

        } catch (PackageManager.NameNotFoundException e) {

            // package not found
        }

        return isPlayStoreInstalled;
    }
}
