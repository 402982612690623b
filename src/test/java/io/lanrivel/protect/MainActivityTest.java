/*
 * Starts MainActivity under Robolectric and checks that the first child of its content view is a
 * ReactRootView running the JavaScript component named forcefield.
 */
package io.lanrivel.protect;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void appStartsHostingForcefield() {
        // Android sets this for every installed app; React Native's SoLoader needs it.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
        // setup() takes the activity through create, start and resume, so the React root view is
        // attached before findViewById looks for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ReactRootView root = (ReactRootView) content.getChildAt(0);
        assertEquals("forcefield", ReflectionHelpers.callInstanceMethod(root, "getJSModuleName"));
    }
}
