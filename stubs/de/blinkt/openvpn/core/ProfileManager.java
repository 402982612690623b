/*
 * Stand-in for the OpenVPN for Android library's ProfileManager: the app's one store of profiles,
 * and the profile that the VPN service runs.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {
    private static ProfileManager instance;
    private static VpnProfile mConnectedProfile;
    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.mName, profile);
    }

    static void setConnectedVpnProfile(VpnProfile profile) {
        mConnectedProfile = profile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        mConnectedProfile = null;
    }
}
