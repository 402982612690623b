/*
 * Stand-in for the OpenVPN for Android library's OpenVPNService. The VPN engine (tunnel device,
 * openvpn binary) is a device and is not rebuilt: started with a profile, this service reports
 * connected; its management's stopVPN, or the OS revoking the VPN permission, stops it.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.R;
import io.lanrivel.protect.services.FFNotifications;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE";

    private final IBinder mBinder = new LocalBinder();
    private final Management mManagement = new Management();

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public class Management {
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    }

    public Management getManagement() {
        return mManagement;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnStatus.updateStateString("CONNECTED", "", R.string.state_connected, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? mBinder : super.onBind(intent);
    }

    @Override
    public void onRevoke() {
        mManagement.stopVPN(false);
        FFNotifications.showRevokeNotification(this);
    }
}
