/*
 * Checks NetworkUtil's URL building, HTTP reading and tar unpacking. getURL must give a provision
 * URL with platform, version and provider parameters, and an update URL with the node name
 * percent-encoded. readStream over getStreamFromURL must return a local server's body without
 * logging it, and downloadStream must turn a tar of OpenVPN configs into a profile.
 */
package io.lanrivel.protect.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
    @Test
    public void buildsProvisionAndUpdateUrls() {
        assertEquals("https://api.provider.example/provision.php?platform=android&version=1.0.1&provider=YOUR_PROVIDER_ID",
                NetworkUtil.getURL(NetworkUtil.NetworkAction.PROVISION, null));
        assertEquals("https://api.provider.example/update.php?platform=android&version=1.0.1&node=us%20east",
                NetworkUtil.getURL(NetworkUtil.NetworkAction.UPDATE, "us east"));
    }

    @Test
    public void readsTextAnswerFromServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the URL; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "node-a\nnode-b".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.php";
            // The body has no trailing newline but the result does, so readStream ends every line
            // it reads with a newline, the last line included.
            assertEquals("node-a\nnode-b\n", NetworkUtil.readStream(NetworkUtil.getStreamFromURL(url)));
            assertTrue(ShadowLog.getLogsForTag(NetworkUtil.TAG).isEmpty()); // the reply stays out of the log
        } finally {
            server.stop(0);
        }
        // Once the server is stopped, the connection fails and getStreamFromURL gives null instead
        // of throwing; an empty stream also reads as null.
        assertNull(NetworkUtil.getStreamFromURL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        assertNull(NetworkUtil.readStream(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void turnsTarOfConfigsIntoProfile() throws Exception {
        // With two entries the profile names b.example, so the last entry's config decides the
        // profile; an archive with no entries gives null.
        assertEquals("b.example", NetworkUtil.downloadStream(tar("a.example", "b.example")).mServerName);
        assertNull(NetworkUtil.downloadStream(tar()));
    }

    private static ByteArrayInputStream tar(String... hosts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TarOutputStream out = new TarOutputStream(bytes);
        for (String host : hosts) {
            byte[] config = ("client\nremote " + host + " 1194\n").getBytes();
            // The header needs the data size up front: for a.example the config is 7 + 22 = 29
            // bytes. Entries are named host.ovpn with mode 0644.
            out.putNextEntry(new TarEntry(TarHeader.createHeader(host + ".ovpn", config.length, 0, false, 0644)));
            out.write(config);
        }
        // close finishes the archive with its end-of-archive blocks, so even tar() with no hosts
        // gives a valid, empty archive.
        out.close();
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
