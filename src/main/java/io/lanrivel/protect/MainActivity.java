/*
 * Names the React Native root component, forcefield, that this activity hosts.
 */
package io.lanrivel.protect;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "forcefield";
    }
}
