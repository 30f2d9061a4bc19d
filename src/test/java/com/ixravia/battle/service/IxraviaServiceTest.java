/*
 * Checks the quit-and-heartbeat cycle under Robolectric. AppActivity.quitGame stores state in the
 * "stamina_recover_time" preferences, kills the process and schedules a repeating alarm. The
 * alarm's receiver starts IxraviaService, and each start reads those preferences to restart the
 * game or to post the stamina and world-boss notices. The tests set the keys they need straight in
 * the shared preferences file, then call beat() to deliver one start command.
 */
package com.ixravia.battle.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.melnoto.fighting.AppActivity;
import com.melnoto.fighting.AppActivityTest;
import com.melnoto.r.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

/** Quitting the game, its heartbeat alarm, and the reminders IxraviaService posts on each beat. */
@RunWith(RobolectricTestRunner.class)
public class IxraviaServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same preferences file that quitGame writes and the service reads, so tests can
	 * set up a beat and inspect its results directly.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("stamina_recover_time", Context.MODE_PRIVATE);
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private ShadowAlarmManager alarms(Context context) {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	private void beat() {
		// Creates the service and sends one start command with start id 1, which is what a single
		// alarm beat produces.
		Robolectric.buildService(IxraviaService.class).create().startCommand(0, 1);
	}

	private static long now() {
		// Counts in seconds, the same unit as the stored exit_time and the service's own clock.
		return System.currentTimeMillis() / 1000;
	}

	@Test
	public void quitGameSavesStateSchedulesHeartbeatAndNextStartCancels() {
		AppActivity activity = AppActivityTest.launch();
		activity.quitGame(false);

		// quitGame(false) stores no restart flag. A stamina time of 0 never triggers a notice,
		// because the service only acts on a positive value.
		assertFalse(prefs.contains("needReboot"));
		assertEquals(0, prefs.getInt("stamina_recover_time", -1));
		assertEquals(activity.getString(R.string.notice_tip1), prefs.getString("stamina_recover_notice", null));
		// The check allows one second of slack because the clock moves between quitGame and here.
		// local_time_delay is the offset that the service adds to local seconds before comparing
		// with the boss time.
		assertTrue(Math.abs(now() - prefs.getLong("exit_time", 0)) <= 1);
		assertTrue(Math.abs(prefs.getLong("local_time_delay", -1)) <= 1);
		assertEquals("", prefs.getString("worldboss_time", null));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms(activity).peekNextScheduledAlarm();
		// The heartbeat repeats every 60000 ms, one minute, and its first trigger is already due.
		assertEquals(60000, alarm.getIntervalMs());
		assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis());
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// With true, needReboot is stored so that the next beat restarts the game.
		activity.quitGame(true);
		assertTrue(prefs.getBoolean("needReboot", false));

		AppActivity next = AppActivityTest.launch();
		// Starting the game again cancels the heartbeat, so no alarm stays scheduled.
		assertNull(alarms(next).peekNextScheduledAlarm());
	}

	@Test
	public void heartbeatAfterQuitRestartsGame() throws Exception {
		AppActivity activity = AppActivityTest.launch();
		activity.quitGame(true);

		// Sending the alarm's PendingIntent reaches AlarmReceiver, which starts the service.
		// idle() lets the broadcast be delivered.
		alarms(activity).peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(IxraviaService.class.getName(), started.getComponent().getClassName());
		// needReboot takes precedence on this beat. The service starts the STARTMYAP action in a
		// new task, removes the flag, and posts no notice.
		Robolectric.buildService(IxraviaService.class, started).create().startCommand(0, 1);

		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals("android.intent.action.STARTMYAP", restart.getAction());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(prefs.getBoolean("needReboot", false));
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void staminaNoticePostedOnceWhenDue() {
		// The exit was 599 s ago with 600 s to recover, so now >= exit_time + 600 misses by one
		// second and nothing is posted.
		prefs.edit().putInt("stamina_recover_time", 600).putLong("exit_time", now() - 599)
				.putString("stamina_recover_notice", "Stamina full").commit();
		beat();
		assertEquals(0, shadowOf(nm).size());

		// At exactly 600 s the condition holds. The notice is posted under NOTICE_STAMINA and the
		// key is removed, so later beats stay quiet.
		prefs.edit().putLong("exit_time", now() - 600).commit();
		beat();
		Notification notice = shadowOf(nm).getNotification(IxraviaService.NOTICE_STAMINA);
		assertEquals(app.getString(R.string.app_name), notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Stamina full", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(prefs.contains("stamina_recover_time"));
	}

	@Test
	public void worldBossNoticeOnServerTime() {
		// An empty boss time fails Long.parseLong, and the beat skips the world-boss check without
		// a notice.
		prefs.edit().putString("worldboss_time", "").commit();
		beat();
		assertEquals(0, shadowOf(nm).size());

		// The server runs 100 s ahead of this device.
		prefs.edit().putLong("local_time_delay", 100).putString("worldboss_time", String.valueOf(now() + 100)).commit();
		// now + 100 >= now + 100 holds on this beat, so the tip is posted and worldboss_time is
		// removed.
		beat();
		Notification notice = shadowOf(nm).getNotification(IxraviaService.NOTICE_WORLD_BOSS);
		assertEquals(app.getString(R.string.notice_tip2), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(prefs.contains("worldboss_time"));
	}
}
