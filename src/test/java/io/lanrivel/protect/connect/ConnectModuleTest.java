/*
 * Drives ConnectModule the way React Native's bridge would. setUp builds an application context
 * whose event emitter records every event name and payload, then picks the module named Connect
 * from the packages of MainApplication's own host. Module methods are invoked by name through
 * reflection, with Result objects playing JavaScript promises. VpnStatus keeps its last level and
 * its listeners in static fields, and the Robolectric application queues the services the module
 * starts; runStartedService plays Android starting and binding OpenVPNService. Events posted to
 * the main looper appear only after that looper is idled.
 */
package io.lanrivel.protect.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import io.lanrivel.protect.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Plays the JavaScript side: calls Connect as React Native's bridge does and records its events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectModuleTest.ShadowArguments.class, instrumentedPackages = "com.facebook.react.bridge")
public class ConnectModuleTest {
    /** React Native's maps are native; the JavaScript host's part here is a Java map. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        /**
         * Every createMap call the module makes returns a JavaOnlyMap, which the tests can read
         * back with getString and compare by equals against JavaOnlyMap.of.
         */
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    /**
     * Plays a JavaScript promise: resolve keeps the value and the three-argument reject keeps only
     * the Throwable. A test checks which field was set to see how the call ended; both stay null
     * if neither is called.
     */
    static class Result extends PromiseImpl {
        Object value;
        Throwable error;

        Result() {
            // Both callbacks are null, which works because resolve and the three-argument reject
            // are overridden and never reach them.
            super(null, null);
        }

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message, Throwable e) {
            error = e;
        }
    }

    /**
     * Each entry is {event name, payload}, added in emission order by the emitter built in setUp.
     */
    private final List<Object[]> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ReactApplicationContext context;
    private ConnectModule module;

    @Before
    public void setUp() throws Exception {
        // VpnStatus's level is static and carries over from earlier tests, so each test starts
        // from not connected, which makes isVPNActive false.
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        context = new ReactApplicationContext(app) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Any JavaScript module lookup returns an emitter that records the event. Its
                // assertion fails the test if an emit happens off the main thread, so events
                // raised on other threads must reach the main looper before being emitted.
                return jsInterface.cast((RCTDeviceEventEmitter) (name, data) -> {
                    assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
                    events.add(new Object[]{name, data});
                });
            }
        };
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // getPackages is protected on ReactNativeHost, so it is called reflectively on the app's
        // real host to get exactly the packages the app registers.
        for (ReactPackage reactPackage : ReflectionHelpers.<List<ReactPackage>>callInstanceMethod(ReactNativeHost.class, host, "getPackages")) {
            if (reactPackage instanceof LazyReactPackage) continue; // React Native creates those modules lazily
            for (NativeModule nativeModule : reactPackage.createNativeModules(context)) {
                // module stays null if no package supplies a module named Connect; the cast
                // requires that module to be a ConnectModule.
                if (nativeModule.getName().equals("Connect")) module = (ConnectModule) nativeModule;
            }
        }
    }

    /**
     * Uses the first declared method whose name matches, ignoring parameter types, so the name
     * must not be overloaded, because getDeclaredMethods has no fixed order. setAccessible also
     * reaches non-public methods, and an exception the method throws arrives wrapped in
     * InvocationTargetException.
     */
    private Object call(String method, Object... args) throws Exception {
        for (Method m : ConnectModule.class.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(module, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Idles the main looper so that posted events are emitted, then returns the type string of the
     * newest payload. With no event recorded, get(-1) throws IndexOutOfBoundsException.
     */
    private String lastType() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ReadableMap) events.get(events.size() - 1)[1]).getString("type");
    }

    /**
     * Passes the config with profile name Home, user ann and password secret; the returned Result
     * shows whether the module resolved or rejected.
     */
    private Result prepare(String config) throws Exception {
        Result result = new Result();
        call("prepareVpnConfig", config, "Home", "ann", "secret", result);
        return result;
    }

    /** Runs the service that the module started, as Android would. */
    private OpenVPNService runStartedService() {
        // Removes the next queued start intent, so a later call sees the following start, or null
        // when none is left.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), started.getComponent().getClassName());
        // onStartCommand is what reports CONNECTED to VpnStatus, so isVPNActive turns true only
        // once this line has run.
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class, started).create().startCommand(0, 1).get();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // A later bind with the START_SERVICE action connects to this running instance, whose
        // LocalBinder hands back the service and its management.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, OpenVPNService.class), service.onBind(bind));
        return service;
    }

    /**
     * Grants permission, prepares a profile, calls the named method (turnOnVpn or switchVpn) and
     * runs the service it started, leaving VpnStatus at connected.
     */
    private OpenVPNService turnOn(String method) throws Exception {
        // A null result from VpnService.prepare means the VPN permission is already granted, so no
        // consent screen is needed.
        ShadowVpnService.setPrepareResult(null);
        prepare("remote vpn.example\n");
        call(method);
        return runStartedService();
    }

    @Test
    public void showToastShowsText() throws Exception {
        call("showToast", "Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stateChangesReachJavaScriptWhileListening() throws Exception {
        // Events flow only while listening: after this call a state change emits, and after
        // removeListener one does not.
        call("addListener");
        // The update comes from a background thread, so the emitter's main-thread assertion holds
        // only if the module hands the event to the main looper, which lastType idles.
        Thread vpnThread = new Thread(() -> VpnStatus.updateStateString("USER_VPN_PERMISSION", "",
                R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT));
        vpnThread.start();
        vpnThread.join();
        // The payload's type is the text of the state's string resource, and the event name is
        // statusDidChange; exactly one event arrives.
        assertEquals(app.getString(R.string.state_user_vpn_permission), lastType());
        assertEquals("statusDidChange", events.get(0)[0]);
        assertEquals(1, events.size());

        call("removeListener");
        // Even with the looper idled, this NOPROCESS update adds nothing once the listener is
        // removed.
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }

    @Test
    public void getDataSpeedHalvesByteCounts() throws Exception {
        // Odd counts show that halving drops the remainder: 1001 received gives Rx 500.0 and 301
        // mobile gives WWANReceived 150.0. Wi-Fi is total less mobile, so (1001 - 301) / 2 = 350.0
        // and (400 - 100) / 2 = 150.0.
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "totalRxBytes", 1001);
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "totalTxBytes", 400);
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "mobileRxBytes", 301);
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "mobileTxBytes", 100);
        Result result = new Result();
        call("getDataSpeed", result);
        assertEquals(JavaOnlyMap.of("Rx", 500.0, "Tx", 200.0, "WWANReceived", 150.0, "WWANSent", 50.0,
                "WiFiReceived", 350.0, "WiFiSent", 150.0), result.value);
    }

    @Test
    public void prepareVpnConfigSetsUpProfileOrRejects() throws Exception {
        // A config with a comment line and an inline ca block resolves with Setup Success. It also
        // emits a statusDidChange event even though addListener was never called; that payload's
        // key is statusDidChange, not type.
        Result result = prepare("client\n# comment\nremote vpn.example 443\n<ca>\nCERT\n</ca>\n");
        assertEquals("Setup Success", result.value);
        assertEquals("statusDidChange", events.get(0)[0]);
        assertEquals("Setup complete", ((ReadableMap) events.get(0)[1]).getString("statusDidChange"));

        // client alone has no remote line, so the promise is rejected with a ConfigParseError and
        // value stays null.
        result = prepare("client\n");
        assertNull(result.value);
        assertTrue(result.error instanceof ConfigParser.ConfigParseError);
    }

    @Test
    public void getCurrentStatusTellsWhetherVpnIsActive() throws Exception {
        Result before = new Result();
        call("getCurrentStatus", before);
        turnOn("turnOnVpn");
        Result after = new Result();
        call("getCurrentStatus", after);
        // before was taken right after setUp reset VpnStatus to not connected; after follows
        // turnOn, whose service reported CONNECTED.
        assertEquals(false, before.value);
        assertEquals(true, after.value);
    }

    @Test
    public void turnOnVpnStartsProfileWithPermission() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        prepare("remote vpn.example 443\n");
        call("turnOnVpn");
        // The profile travels as a serializable extra of the start intent. Its server comes from
        // the remote line; its name and credentials come from prepare's arguments.
        VpnProfile profile = (VpnProfile) shadowOf(app).getNextStartedService().getSerializableExtra(OpenVPNService.EXTRA_PROFILE);
        assertEquals("vpn.example", profile.mServerName);
        assertEquals("Home", profile.mName);
        assertEquals("ann", profile.mUsername);
        assertEquals("secret", profile.mPassword);
    }

    @Test
    public void turnOnVpnAsksForPermissionFirst() throws Exception {
        Intent prompt = new Intent("android.net.vpn.PROMPT");
        // A non-null prepare result is the consent intent, which the module must launch for a
        // result from the current activity supplied by onHostResume.
        ShadowVpnService.setPrepareResult(prompt);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        prepare("remote vpn.example\n");
        call("addListener");
        try {
            call("turnOnVpn");
            assertEquals(app.getString(R.string.state_user_vpn_permission), lastType());
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            assertSame(prompt, asked.intent);
            // onActivityResult below must pass this same request code, 70, for the answer to be
            // routed back to the module.
            assertEquals(70, asked.requestCode);

            // Cancelling reports the cancelled state and starts no service.
            context.onActivityResult(activity, 70, Activity.RESULT_CANCELED, null);
            assertEquals(app.getString(R.string.state_user_vpn_permission_cancelled), lastType());
            assertNull(shadowOf(app).getNextStartedService());

            // RESULT_OK starts the service with the prepared profile; running it makes the VPN
            // active.
            context.onActivityResult(activity, 70, Activity.RESULT_OK, null);
            runStartedService();
            assertTrue(VpnStatus.isVPNActive());
        } finally {
            // Removing the listener in finally stops this module from staying in VpnStatus's
            // static list and receiving later tests' updates.
            call("removeListener");
        }
    }

    @Test
    public void turnOffVpnStopsActiveVpnOnly() throws Exception {
        // With no VPN active, turnOffVpn leaves no bound service connection.
        call("turnOffVpn");
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        OpenVPNService service = turnOn("turnOnVpn");
        call("turnOffVpn");
        // Robolectric delivers the bind's connection on the main looper, so the stop through the
        // service's management runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VpnStatus.isVPNActive());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void switchVpnTurnsOnWhenOffAndOffWhenOn() throws Exception {
        // switchVpn decides by the current state: from off it starts the service, and a second
        // call stops it once the looper runs.
        turnOn("switchVpn");
        assertTrue(VpnStatus.isVPNActive());
        call("switchVpn");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VpnStatus.isVPNActive());
    }
}
