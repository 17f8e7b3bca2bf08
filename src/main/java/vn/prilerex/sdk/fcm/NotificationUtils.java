/*
 * Builds and posts one expanded-text notification that opens the app's launcher activity when
 * tapped. On Android 8.0 and above it first registers a high-importance channel. It then fills the
 * builder with title, message, icons, default sound and vibration. Finally it attaches a
 * PendingIntent and posts the notification under an id derived from the current time.
 */
package vn.prilerex.sdk.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import vn.prilerex.sdk.R;

public class NotificationUtils {
    public static void sendNotification(Context context, String title, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Create channel for Android 8.0 and above
        String CHANNEL_ID = "channel_id_1618play";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_NAME = "1618PLAY";
            int importance = NotificationManager.IMPORTANCE_HIGH;//Set the importance level
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            // This runs on every call; registering an id that already exists still leaves a single
            // channel for that id.
            notificationManager.createNotificationChannel(mChannel);
        }
        // Create notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setSmallIcon(R.drawable.ic_games);
        // The large icon is decoded from the app's own launcher icon, read from its application
        // info.
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon));
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // The pattern starts with a delay and then alternates on and off: wait 100 ms, vibrate 100
        // ms, then pause 100 ms.
        mBuilder.setVibrate(new long[]{100, 100, 100});//x milliseconds,y milliseconds, iterate this function any times as you need
        // Tapping the notification also removes it from the shade.
        mBuilder.setAutoCancel(true);
        // Create intent for notification
        Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and each call replaces its intent with the latest.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The post below uses as its id the hash of the current millisecond count written as text,
        // so calls in different milliseconds usually get different ids and do not overwrite
        // earlier notifications.
        mBuilder.setContentIntent(resultPendingIntent);
        // Send notification
        notificationManager.notify((System.currentTimeMillis() + "").hashCode(), mBuilder.build());
    }
}
