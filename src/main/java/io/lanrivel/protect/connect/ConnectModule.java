/*
 * Gives React Native JavaScript VPN control under the module name Connect, built on the OpenVPN
 * library classes. JavaScript first calls prepareVpnConfig, which parses the profile text into the
 * profile field and settles the promise held in the static mPromise. Next, turnOnVpn or switchVpn
 * asks the system for VPN permission and, once it is granted, starts that profile through the
 * activity-result listener. Stopping goes through an OpenVPNService bound into mService. Between
 * addListener and removeListener, each VpnStatus state change reaches JavaScript as a
 * statusDidChange event through the static reactContext.
 */
package io.lanrivel.protect.connect;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import io.lanrivel.protect.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

public class ConnectModule extends ReactContextBaseJavaModule implements VpnStatus.StateListener {
    /**
     * Request code for the system VPN permission prompt. The result listener ignores results with
     * any other code.
     */
    private static final int START_VPN_PROFILE = 70;
  
    private static final String E_VPN_CANCELLED = "E_VPN_CANCELLED";
    private static final String E_NO_VPN = "E_NO_VPN";
    private static final String E_FAILED_VPN = "E_FAILED_VPN";
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";

    private static final String TAG = "Connect";
    private Activity mActivity = null;
    /**
     * Static, so emitDeviceEvent and every instance share the context of the most recently
     * constructed module.
     */
    private static ReactApplicationContext reactContext;
  
    /**
     * Holds the promise of the current prepareVpnConfig call until setupVpnConfig resolves or
     * rejects it.
     */
    private static Promise mPromise;
    private static Callback mCallback;
  
    /**
     * Null until the bind in disconnectVPN completes, and null again after the service
     * disconnects. Its value decides whether disconnectVPN binds or stops directly.
     */
    protected OpenVPNService mService;
    /**
     * Profile from the last successful setupVpnConfig. launchVPN starts whatever this holds, so
     * prepareVpnConfig must succeed first.
     */
    private VpnProfile profile;

    /*****************************************************************
     Constructor
     *****************************************************************/

    public ConnectModule(ReactApplicationContext context) {
      super(context);
  
      reactContext = context;
      mActivity = this.getCurrentActivity();
      // Routes the result of the permission prompt started in launchVPN to mActivityEventListener.
      reactContext.addActivityEventListener(mActivityEventListener);
    }

    /*****************************************************************
     init methods
     *****************************************************************/

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
      @Override
      public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // RESULT_OK comes either from the user granting the prompt or from launchVPN when
        // permission was already held. Other result codes fall through and do nothing.
        if (requestCode == START_VPN_PROFILE) {
          if (resultCode == Activity.RESULT_OK) {
            VPNLaunchHelper.startOpenVpn(profile, reactContext);
          } else if(resultCode == Activity.RESULT_CANCELED){
            // Reports the refusal through VpnStatus, so it reaches JavaScript as a statusDidChange
            // event only while addListener is in effect.
            VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
          }
        }
      }
    };

    @ReactMethod
    public void showToast(String displayString){
        Toast.makeText(reactContext, displayString, Toast.LENGTH_SHORT).show();
    }
  
    /**
     * Uses the static reactContext, so events go to the bridge of the most recently created
     * module.
     */
    private static void emitDeviceEvent(String eventName, @Nullable WritableMap eventData) {
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(eventName, eventData);
    }

    /*****************************************************************
     Listeners
     *****************************************************************/
  
    @ReactMethod
    private void addListener() {
      // After this, updateState runs on every state change until removeListener is called.
      VpnStatus.addStateListener(this);
    }

    @ReactMethod
    private void removeListener() {
      VpnStatus.removeStateListener(this);
    }

    /*****************************************************************
     data
     *****************************************************************/

    @ReactMethod
    private void getDataSpeed(Promise promise){
      // Totals cover all interfaces. The Wi-Fi figures are total minus mobile, so they also count
      // any other non-mobile interface.
      WritableMap returnData = Arguments.createMap();
      Long tRx = TrafficStats.getTotalRxBytes();
      Long tTx = TrafficStats.getTotalTxBytes();
      Long mRx = TrafficStats.getMobileRxBytes();
      Long mTx = TrafficStats.getMobileTxBytes();
      Long wRx = tRx - mRx;
      Long wTx = tTx - mTx;
      
      // Each value is halved with long division and then widened to double, so 1001 bytes reports
      // 500.0.
      returnData.putDouble("Rx", tRx / 2);
      returnData.putDouble("Tx", tTx / 2);
      returnData.putDouble("WWANReceived", mRx / 2);
      returnData.putDouble("WWANSent", mTx / 2);
      returnData.putDouble("WiFiReceived", wRx / 2);
      returnData.putDouble("WiFiSent", wTx / 2);

      promise.resolve(returnData);
    }

    /*****************************************************************
     vpn
     *****************************************************************/

    public void setupVpnConfig(String profileContent, String subscriptionName, String username, String password){
      // Needs mPromise set by prepareVpnConfig beforehand. Each path settles it once: it resolves
      // after the profile is stored, or it rejects with the read or parse error.
      ConfigParser cp = new ConfigParser();
      try{
        cp.parseConfig(new StringReader(profileContent));
        profile = cp.convertProfile();
        profile.mName = subscriptionName;
        profile.mUsername = username;
        profile.mPassword = password;
        
        // The profile is registered with the ProfileManager singleton and also kept in the field
        // for launchVPN.
        ProfileManager.getInstance(reactContext).addProfile(profile);

        WritableMap params = Arguments.createMap();
        params.putString("statusDidChange", "Setup complete");
        // Emitted directly rather than through VpnStatus, so this event fires even when
        // addListener was never called.
        emitDeviceEvent("statusDidChange", params);
      
        mPromise.resolve("Setup Success");
      } catch (FileNotFoundException e){ 
        e.printStackTrace(); 
        mPromise.reject(e);
      } catch (IOException e){ 
        e.printStackTrace(); 
        mPromise.reject(e);
      } catch (ConfigParser.ConfigParseError e){ 
        e.printStackTrace(); 
        mPromise.reject(e);
      } 
    }

    @ReactMethod
    public void prepareVpnConfig(String profileContent, String subscriptionName, String username, String password, final Promise promise){
      // Stored first because setupVpnConfig settles mPromise instead of taking the promise as an
      // argument.
      mPromise = promise;
      setupVpnConfig(profileContent, subscriptionName, username, password);
    }

    @ReactMethod
    public void getCurrentStatus(Promise promise){
        // Resolves a boolean from VpnStatus, so no bound service is needed.
        promise.resolve(VpnStatus.isVPNActive());
    }

    @ReactMethod
    public void turnOnVpn(){
      launchVPN();
    }

    @ReactMethod
    public void turnOffVpn(){
      // Has no effect when no VPN is active.
      if(VpnStatus.isVPNActive()) disconnectVPN();
    }

    @ReactMethod
    public void switchVpn(){
      if(!VpnStatus.isVPNActive()){
        launchVPN();
      }else{
        disconnectVPN();
      }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////                           OVPN Helpers                            ////
    /////////////////////////////////////////////////////////////////////////

    private void disconnectVPN(){
      // This intent is used only when no service is bound yet.
      Intent intent = new Intent(reactContext, OpenVPNService.class);
      intent.setAction("de.blinkt.openvpn.START_SERVICE");
      // Bind first; the connection callback stops the VPN once the service is available
      if (mService == null) {
        reactContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
      } else {
        mService.getManagement().stopVPN(false);
      }
    }
    
    void launchVPN() {
      // May be null when the app has no foreground activity, in which case the prompt cannot be
      // shown.
      Activity currentActivity = this.getCurrentActivity();

      // VpnService.prepare returns null when the app already holds VPN permission, and otherwise
      // returns the intent for the system consent dialog.
      Intent intent = VpnService.prepare(this.reactContext);
      if (intent != null) {
        VpnStatus.updateStateString("USER_VPN_PERMISSION", "",
                R.string.state_user_vpn_permission,
                VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
        // Start the query; with no activity to show it, the prompt counts as declined
        if (currentActivity != null) currentActivity.startActivityForResult(intent, START_VPN_PROFILE);
        else this.mActivityEventListener.onActivityResult(null, START_VPN_PROFILE, Activity.RESULT_CANCELED, null);
      } else {
        // Permission is already held, so the listener is called directly with RESULT_OK and the
        // profile starts without a prompt.
        this.mActivityEventListener.onActivityResult(currentActivity, START_VPN_PROFILE, Activity.RESULT_OK, null);
      }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
        mService = binder.getService();
        // unregister previous connected profile!
        ProfileManager.setConntectedVpnProfileDisconnected(reactContext);
        // If the service has no management interface yet, the bind completes without stopping
        // anything. A later disconnectVPN then stops the VPN through mService.
        if (mService != null && mService.getManagement() != null)
          mService.getManagement().stopVPN(false);
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
        // Clearing this makes the next disconnectVPN bind again.
        mService = null;
      }
    };

    ///////////////////////////////////////////////////////////////////////
    ////                           Callback                            ////
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void updateState(final String state, final String logmessage, final int localizedResId, final VpnStatus.ConnectionStatus level) {
        
      // Posts the emit to the UI thread. Only the localized text reaches JavaScript; state and
      // logmessage are not sent.
      UiThreadUtil.runOnUiThread(new Runnable() {

        // A new map for each update, created together with its Runnable.
        final WritableMap event = Arguments.createMap();

        @Override
        public void run() {
          // Sends the localized text as type, for example the string for
          // R.string.state_user_vpn_permission_cancelled after a refused prompt.
          event.putString("type", reactContext.getResources().getString(localizedResId));
          emitDeviceEvent("statusDidChange", event);
        }
      });
    }   
  
    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name.
        return TAG;
    }
}
