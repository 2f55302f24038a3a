/*
 * Checks the push-message service: a message with a title posts one notification that opens the
 * start screen, a message without a title posts nothing, and a new token is stored in preferences
 * and uploaded for the logged-in number. Each test gets a fresh service, created when the test
 * instance is built.
 */
package com.selnevo.solakuten.activities.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.selnevo.solakuten.StandInTest;
import com.selnevo.solakuten.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SelnevoFirebaseMessagingServiceTest extends StandInTest {

	/**
	 * Set up through Robolectric so the service is created before any message is passed to it.
	 */
	private final SelnevoFirebaseMessagingService service = Robolectric.setupService(SelnevoFirebaseMessagingService.class);

	@Test
	public void aPushMessagePostsANotificationThatOpensTheStart() {
		Bundle data = new Bundle();
		data.putString("title", "Happy hour");
		data.putString("message", "All sunbeds half price until 18:00");
		// The message is built straight from the data bundle, so its title and text arrive as data
		// fields.
		service.onMessageReceived(new RemoteMessage(data));

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		// The notification is posted under id 57, on a channel that must already be registered
		// with the manager.
		Notification notification = shadowOf(manager).getNotification(57);
		assertEquals("Happy hour", shadowOf(notification).getContentTitle().toString());
		assertEquals("All sunbeds half price until 18:00", shadowOf(notification).getContentText().toString());
		assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
		// The notification's tap intent leads to MainActivity.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void aMessageWithoutATitleShowsNothing() {
		Bundle data = new Bundle();
		data.putString("message", "No title");
		service.onMessageReceived(new RemoteMessage(data));

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void aNewTokenIsSavedAndUploaded() throws Exception {
		logIn(ANNA);
		// Logging in first lets the upload carry the number.
		service.onNewToken("fcm token/1");

		assertEquals("fcm token/1", prefs().getString("FireBaseToken", ""));
		// The token is form-encoded in the request, so the space becomes + and the slash becomes
		// %2F.
		assertTrue(requestsFor("updateapptoken").get(0).endsWith("&mobile=" + ANNA + "&token=fcm+token%2F1"));
		// The first account in the backend data, the one used for ANNA, ends up holding the token.
		assertEquals("fcm token/1", backend.data().getJSONArray("accounts").getJSONObject(0).getString("AppToken"));
	}
}
