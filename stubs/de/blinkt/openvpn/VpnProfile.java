/*
 * Stand-in for the OpenVPN for Android library's VpnProfile (served by no registry in the API this
 * app calls): the profile that ConfigParser builds and the app names and starts.
 */
package de.blinkt.openvpn;

import java.io.Serializable;

public class VpnProfile implements Serializable {
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public String mCaFilename;
}
