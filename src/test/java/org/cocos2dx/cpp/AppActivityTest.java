/*
 * Checks what launching AppActivity sets up, the server-time lookup against the local LeanCloud
 * server, and the notification the LocalPush receiver posts. Each test starts from GameTest's
 * fresh activity and server.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.leancloud.core.AVOSCloud;

import com.lemonjamgames.chefgod.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class AppActivityTest extends GameTest {
	@Test
	public void launchJoinsLeanCloudSaveUtilWithTheSettings() {
		LeanCloudSaveUtil util = LeanCloudSaveUtil.GetInstance();
		assertSame(activity, util.appActivity);
		assertEquals(activity.getString(R.string.leancloud_app_id), AVOSCloud.getApplicationId());
		// Values of the test build: channel taptap, version code 1 and name 1.0; no phone is
		// stored yet, so no player is logged in.
		assertEquals("taptap", activity.getLemonjamChannel());
		assertFalse(util.isPlayerLogin());
		assertEquals(1, util.getAppVersionCode(activity));
		assertEquals("1.0", util.getAppVersionName(activity));
	}

	@Test
	public void netTimeIsTheServersDateOrNull() {
		LeanCloudSaveUtil util = LeanCloudSaveUtil.GetInstance();
		String serverTime = util.getNetTime(activity.getString(R.string.leancloud_server_url));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Only the form and today's date are checked, since the exact time depends on the server's
		// clock.
		assertTrue(serverTime, serverTime.matches(today + " \\d\\d:\\d\\d:\\d\\d"));
		// With the server stopped the request fails, and getNetTime gives null rather than
		// throwing.
		server.stop();
		assertNull(util.getNetTime(activity.getString(R.string.leancloud_server_url)));
	}

	@Test
	public void localPushPostsANotificationThatOpensTheGame() throws Exception {
		// push_id becomes the notification's id and push_message its text, as the assertions below
		// check.
		activity.sendBroadcast(new Intent(activity, LocalPush.class).putExtra("push_id", 7)
				.putExtra("push_message", "菜做好了"));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		await("the notification", () -> shadowOf(manager).getNotification(7) != null);
		Notification notification = shadowOf(manager).getNotification(7);
		assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("菜做好了", shadowOf(notification).getContentText());
		// The content intent is checked through its saved Intent, which must name AppActivity.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());

		// a second notification still opens the game after the first was tapped
		activity.sendBroadcast(new Intent(activity, LocalPush.class).putExtra("push_id", 8)
				.putExtra("push_message", "客人来了"));
		await("the second notification", () -> shadowOf(manager).getNotification(8) != null);
		// Sending both content intents checks that the first tap doesn't cancel the PendingIntent
		// the second notification uses; a cancelled one would throw CanceledException.
		notification.contentIntent.send();
		shadowOf(manager).getNotification(8).contentIntent.send();
	}
}
