package com.ixravia.battle.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.melnoto.r.R;

/**
 * Heartbeat after quitting: started on each beat of the alarm that DragonBattleActivity.quitGame
 * schedules, it reads the "stamina_recover_time" preferences, restarts the game or posts the
 * reminders that are due, then stops.
 */
public class IxraviaService extends Service {
	public static final int NOTICE_STAMINA = 1;
	public static final int NOTICE_WORLD_BOSS = 2;

	/** Receives the alarm's "android.intent.action.ALARM_ACTION" and starts the service. */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			context.startService(new Intent(context, IxraviaService.class));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sp = getSharedPreferences("stamina_recover_time", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis() / 1000;
		if (sp.getBoolean("needReboot", false)) {
			sp.edit().remove("needReboot").commit();
			// DragonBattleActivity.MYACTION; the game's onStart then cancels the alarm.
			startActivity(new Intent("android.intent.action.STARTMYAP").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			int stamina = sp.getInt("stamina_recover_time", 0);
			if (stamina > 0 && now >= sp.getLong("exit_time", 0) + stamina) {
				notice(NOTICE_STAMINA, sp.getString("stamina_recover_notice", ""));
				sp.edit().remove("stamina_recover_time").commit();
			}
			try {
				// The boss's time is in server seconds: local seconds plus local_time_delay.
				long bossTime = Long.parseLong(sp.getString("worldboss_time", ""));
				if (now + sp.getLong("local_time_delay", 0) >= bossTime) {
					notice(NOTICE_WORLD_BOSS, getString(R.string.notice_tip2));
					sp.edit().remove("worldboss_time").commit();
				}
			} catch (NumberFormatException e) {
				// Empty or not a number: no world boss to announce.
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void notice(int id, String text) {
		Notification notification = new Notification.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setSmallIcon(R.drawable.icon)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
