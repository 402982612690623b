/*
 * Starts OpenVPNService with an empty profile through VPNLaunchHelper and runs it until VpnStatus
 * reports connected. It then calls onRevoke, as Android does when VPN permission is withdrawn. The
 * first revoke must stop the VPN and post exactly one notice, titled Protect VPN stopped, that
 * opens MainActivity. A second revoke must not add another notice.
 */
package io.lanrivel.protect.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import io.lanrivel.protect.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RevokeNotificationTest {
    @Test
    public void revokeStopsVpnAndPostsOneNotice() {
        Application app = RuntimeEnvironment.getApplication();
        VPNLaunchHelper.startOpenVpn(new VpnProfile(), app);
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        assertTrue(VpnStatus.isVPNActive());

        service.onRevoke();
        assertFalse(VpnStatus.isVPNActive());
        ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
        assertEquals(1, notices.size());
        // The notice must be posted under id 1, since it is looked up by that id.
        Notification notice = notices.getNotification(1);
        assertEquals("Protect VPN stopped", notice.extras.getString(Notification.EXTRA_TITLE));
        // The content intent is a PendingIntent; its saved intent must target MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // The count must stay at one, whether the second revoke reposts under the same id or posts
        // nothing.
        service.onRevoke();
        assertEquals(1, notices.size());
    }
}
