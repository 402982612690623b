/*
 * Wraps android.util.Log so that each call logs only while the static DEV_MODE flag is true. The
 * flag starts false, so nothing is written unless code sets it.
 */
package io.lanrivel.protect.util;

import android.util.Log;

public class DLog {
    public static boolean DEV_MODE = false;
    
    public static void d(String TAG, String msg){
        if(DEV_MODE) Log.d(TAG, msg);
    }

    public static void e(String TAG, String msg){
        if(DEV_MODE) Log.e(TAG, msg);
    }

    public static void w(String TAG, String msg){
        if(DEV_MODE) Log.w(TAG, msg);
    }

    public static void i(String TAG, String msg){
        if(DEV_MODE) Log.i(TAG, msg);
    }
}
