/*
 * Checks the two ways a notification gets posted: an alarm broadcast to AlarmReceiver and a push
 * message to XFirebaseMessagingService. It also checks that a new push token ends up in
 * GameActivity.pushToken. Each posted notification must use id 0 on a channel that really exists,
 * carry the expected title and text, and open GameActivity when tapped.
 */
package com.nhncorp.SKWARA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = context.getSystemService(NotificationManager.class);

	/**
	 * Reads the notification with id 0, so each handler is expected to post under that id. It also
	 * checks that the channel was created and not just named on the notification.
	 */
	private void posted(String channelId, String title, String text) {
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals(channelId, notification.getChannelId());
		assertNotNull(manager.getNotificationChannel(channelId));
		assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(GameActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private void receive(RemoteMessage.Builder message) {
		// Creates the service through Robolectric so it has a context, then hands it the message
		// directly.
		Robolectric.setupService(XFirebaseMessagingService.class).onMessageReceived(message.build());
	}

	@Test
	public void alarmBroadcastPostsNotification() {
		context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra("MSG", "Energy is full"));
		// The broadcast is delivered on the main looper, so the notification exists only after the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Alarm notifications use the fixed waracvs channel and the app name as title, and the MSG
		// extra becomes the text.
		posted("waracvs", context.getString(R.string.app_name), "Energy is full");
	}

	@Test
	public void pushMessagePostsNotificationOnItsChannel() {
		receive(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("title", "Event").addData("message", "Starts now"));
		posted(context.getString(R.string.default_notification_channel_id), "Event", "Starts now");
	}

	@Test
	public void pushMessageWithoutMessageStillPosts() {
		receive(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("title", "Event"));
		// Without message data the text is null, but a notification is still posted.
		posted(context.getString(R.string.default_notification_channel_id), "Event", null);
	}

	@Test
	public void newTokenIsKeptForTheGame() {
		Robolectric.setupService(XFirebaseMessagingService.class).onNewToken("token-1");
		// The token is read back from the static field that the game uses.
		assertEquals("token-1", GameActivity.pushToken);
	}
}
