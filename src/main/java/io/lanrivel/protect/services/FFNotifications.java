/*
 * Posts a notification saying the VPN stopped because its permission was revoked. Tapping it opens
 * MainActivity and dismisses the notification.
 */
package io.lanrivel.protect.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import io.lanrivel.protect.MainActivity;
import io.lanrivel.protect.R;

public class FFNotifications {
    public static void showRevokeNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setContentText("VPN permission revoked by OS (e.g. other VPN program started), stopping VPN");
        notification.setOnlyAlertOnce(true);
        notification.setSmallIcon(R.drawable.app);
        notification.setAutoCancel(true);
        notification.setContentTitle("Protect VPN stopped");

        notification.setTicker("Protect's VPN permissions has been revoked.");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The expanded view shows this short line, while the collapsed view shows the longer
        // content text set above.
        bigTextStyle.bigText("Protect's VPN permissions has been revoked.");

        notification.setStyle(bigTextStyle);

        Intent intent = new Intent(context,MainActivity.class);
        intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notification.setContentIntent(pIntent);
        // With the fixed id 1, a later call replaces the shown notification instead of adding
        // another, and setOnlyAlertOnce keeps the replacement silent.
        notificationManager.notify(1,notification.build());
    }
}
