/*
 * Turns an incoming broadcast into a high-priority notification whose text is the intent's "MSG"
 * extra and whose tap opens GameActivity. On API 26 and later it first registers the "waracvs"
 * channel that the builder below posts to.
 */
package com.nhncorp.SKWARA;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String appName = context.getResources().getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on, and this id must match the one given to the builder
        // below, or the notification has no channel to appear in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "waracvs",
                    appName,
                    NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent gameIntent = new Intent(context, GameActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alarm instead
        // of creating a new one each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, gameIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "waracvs");

        mBuilder
            .setContentTitle(context.getResources().getString(R.string.app_name))
            .setContentText(intent.getStringExtra("MSG"))
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setSmallIcon(R.drawable.icon_push)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_push))
            .setContentIntent(pendingIntent);

        // Id 0 makes each alarm replace the previous notification, including one posted with id 0
        // by the messaging service.
        notificationManager.notify(0, mBuilder.build());
    }
}
