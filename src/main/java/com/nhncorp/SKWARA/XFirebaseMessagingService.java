/*
 * Receives Firebase Cloud Messaging events. Each incoming message is shown as a notification built
 * from its data payload, and each new registration token is stored in GameActivity.pushToken for
 * the rest of the app to read. Tapping the notification opens GameActivity.
 */
package com.nhncorp.SKWARA;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class XFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("WaraStore_MOBILE", "fcm onMessageReceived");
        // Title and text come from the data map, not from a notification payload; a missing
        // "title" or "message" key yields null, and that line of the notification then shows no
        // text.
        showNotification(remoteMessage.getData().get("title"),
                          remoteMessage.getData().get("message"));
    }

    @Override
    public void onNewToken(String token) {
        Log.e("NEW_TOKEN", token);
        GameActivity.pushToken = token;
    }

    private void showNotification(String title, String message){
        Intent intent  = new Intent(this, GameActivity.class);
        // CLEAR_TOP closes any activities above an existing GameActivity, so the tap returns to
        // that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                                                                0,
                                                                intent,
                                                                PendingIntent.FLAG_ONE_SHOT);

        // The same resource id names the channel created below, so the builder and the channel
        // match.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.icon_push)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26+ the notification is dropped unless its channel exists, so it is created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // Id 0 replaces any earlier notification with that id, so only the latest message stays
        // visible.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
