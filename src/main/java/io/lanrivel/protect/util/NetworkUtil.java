/*
 * Holds the helpers behind provisioning. getURL builds an https request URL for an action and
 * getStreamFromURL opens it. readStream turns the response into text, or downloadStream reads it
 * as a tar archive of OpenVPN configs and parses them into a VpnProfile. Each helper signals
 * failure by printing the error and returning null rather than throwing, so callers must check for
 * null.
 */
package io.lanrivel.protect.util;

import android.net.Uri;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class NetworkUtil {

    ///////////////////////////////////////////////////////////////////////////
    ////                           define constants                        ////
    /////////////////////////////////////////////////////////////////////////

    public static final String TAG  = "NetworkUtil";

    public static final String PROVISION_PATH = "provision.php";
    public static final String UPDATE_PATH      = "update.php";

    /**
     * DOWNLOAD has no branch in getURL, so its URL carries only the shared platform and version
     * parameters.
     */
    public enum NetworkAction {
        PROVISION, 
        UPDATE,
        DOWNLOAD
    }

    public static String getURL(NetworkAction action, String node) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority(PPConstants.AUTHORITY)
                .appendQueryParameter("platform", PPConstants.PLATFORM)
                .appendQueryParameter("version", PPConstants.VERSION);
        switch (action){
            case PROVISION:
                builder.appendPath(PROVISION_PATH)
                        .appendQueryParameter("provider", PPConstants.PROVIDER);
                break;
            case UPDATE:
                builder.appendPath(UPDATE_PATH)
                        .appendQueryParameter("node", node);
                break;
        }

        return builder.build().toString();
    }

    public static InputStream getStreamFromURL(String url_string){
        URL url = null;
        URLConnection connection = null;
        InputStream input = null;

        try {
            url = new URL(url_string);
            connection = url.openConnection();
            // getDate opens the connection and returns 0 when the Date header is absent, so such a
            // response yields null. The HttpURLConnection cast makes a non-HTTP URL throw, which
            // also ends in null.
            if (connection != null && connection.getDate() > 0)
                input = ((HttpURLConnection) connection).getInputStream();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        
        return input;
    }

    /*****************************************************************
     General Stream Utils
    *****************************************************************/
    
    public static String readStream(InputStream in) {
        StringBuffer buffer = new StringBuffer();
        String line = "";
        if (in == null) return null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            while ((line = reader.readLine()) != null) {
                // Every line gets a newline, so "a", CRLF, "b" comes out as a, LF, b, LF.
                buffer.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read error returns null instead of partial text. An empty stream also returns
            // null.
            buffer.setLength(0);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing stream", e);
            }
        }
        if (buffer.length() == 0) return null;
        String stringResult = buffer.toString();
        DLog.i(TAG, stringResult);
        return stringResult;
    }


    public static VpnProfile downloadStream(InputStream inputStream){
        TarInputStream tis = new TarInputStream(new BufferedInputStream(inputStream));
        TarEntry entry = null;
        VpnProfile profile = null;
        try {
            // Each entry is parsed on its own and overwrites profile, so the result comes from the
            // last entry that parsed. An error stops the loop and returns the profile from earlier
            // entries, or null.
            while ((entry = tis.getNextEntry()) != null) {
                int count;
                byte data[] = new byte[2048];

                Log.i(TAG, "tar file extracted:" + entry.getName());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // read returns -1 at the end of the current entry, so this copies one entry's
                // bytes in 2048-byte chunks.
                while ((count = tis.read(data)) != -1) {
                    baos.write(data, 0, count);
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                InputStreamReader reader = new InputStreamReader(bais);
                ConfigParser cp = new ConfigParser();
                cp.parseConfig(reader);
                profile = cp.convertProfile();

                baos.flush();
                baos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ConfigParser.ConfigParseError e) {
            e.printStackTrace();
        } finally {
            try {
                tis.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing stream", e);
            }
        }
        return profile;
    }
}
