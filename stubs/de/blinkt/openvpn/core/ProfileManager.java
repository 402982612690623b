/*
 * Stand-in for the OpenVPN for Android library's ProfileManager: the app's one store of profiles.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.mName, profile);
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        // The stand-in starts no profile by itself (at boot or as always-on VPN), so it keeps no
        // connected profile to forget.
    }
}
