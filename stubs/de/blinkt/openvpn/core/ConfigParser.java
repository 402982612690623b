/*
 * Stand-in for the OpenVPN for Android library's ConfigParser: reads OpenVPN config text (one
 * directive a line, '#' and ';' comments, inline <tag>...</tag> blocks) into a VpnProfile.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String reason) {
            super(reason);
        }
    }

    /** Each directive's words, the directive first; a later line wins. A block holds its text. */
    private final Map<String, String[]> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                String end = "</" + tag + ">";
                StringBuilder body = new StringBuilder();
                while (!end.equals(line = in.readLine())) {
                    if (line == null) throw new ConfigParseError("<" + tag + "> is never closed");
                    body.append(line).append('\n');
                }
                options.put(tag, new String[]{tag, body.toString()});
            } else {
                String[] words = line.split("\\s+");
                options.put(words[0], words);
            }
        }
    }

    /**
     * This parser maps only remote, proto and ca into the profile and keeps only the last remote
     * line, while the library's parser reads many more directives and turns several remote lines
     * into separate connections.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2) throw new ConfigParseError("No remote server in the config");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[1];
        if (remote.length > 2) profile.mServerPort = remote[2];
        String[] proto = options.get("proto");
        if (proto != null && proto.length > 1) profile.mUseUdp = proto[1].startsWith("udp");
        String[] ca = options.get("ca");
        if (ca != null && ca.length > 1) profile.mCaFilename = ca[1];
        return profile;
    }
}
