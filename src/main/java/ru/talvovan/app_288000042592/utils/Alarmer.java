package ru.talvovan.app_288000042592.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.data.AlarmScheduler;

import java.util.HashMap;

import util.Logger;
import helpers.Utils;

import ru.talvovan.app_288000042592.ApplicationCustom;

// BroadcastReceiver для обработки срабатывания alarm
public class Alarmer extends BroadcastReceiver {

	/**
	 * Static state shared by all callers. Every PendingIntent uses request code 0 and the same
	 * action, so setting a new alarm replaces the pending one.
	 */
	private static Alarmer instance = null;
	public static PendingIntent pendingIntent;
	/**
	 * Trigger time in whole seconds since the epoch, stored as an int.
	 */
	public static int alarmTriggerTime = 0;
	public static long delayMillis = 0;
	public static HashMap<Runnable, Integer> callbackCounts = new HashMap<>();
	private static boolean disabled = false;
	public static Runnable callback = null;

	public static Alarmer getInstance() {
		try {
			if (instance == null) {
				instance = new Alarmer();

				IntentFilter ifilter = new IntentFilter("alarm");
				ApplicationCustom.getAppContext().registerReceiver(instance, ifilter);
			}
		} catch (Exception e) {
			Logger.logException(e);
			Logger.error("ALARM", "Alarmer.getInstance except", e);
		}

		return instance;
	}

	public static PendingIntent createPendingIntent() {
		Intent intent = new Intent(ApplicationCustom.getAppContext(), Alarmer.class);
		intent.setAction("alarmer_receiver_intent");
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		if(Utils.isSdkAtLeast(23)) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getBroadcast(ApplicationCustom.getAppContext(), 0, intent, flags);
	}

	/** current is the time (ms) the delay counts from, so the alarm falls on the time it was computed for. */
	public static void setAlarmAfterInterval(long current) {
		try {
			if (disabled) {
				return;
			}

			// delayMillis is one-shot input. It is reset to 0 after scheduling, so a second call
			// without a new delay does nothing.
			if (delayMillis > 0) {
				long callAlarm = current + delayMillis;
				alarmTriggerTime = (int)(callAlarm / 1000);
				pendingIntent = createPendingIntent();
				AlarmManager am = (AlarmManager) ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
				// From API 23 setExactAndAllowWhileIdle also fires in Doze. From API 19 plain set
				// is inexact, so setExact is used there.
				if (Utils.isSdkAtLeast(23))
					am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, callAlarm, pendingIntent);
				else if (Utils.isSdkAtLeast(19))
					am.setExact(AlarmManager.RTC_WAKEUP, callAlarm, pendingIntent);
				else
					am.set(AlarmManager.RTC_WAKEUP, callAlarm, pendingIntent);
				delayMillis = 0;
			}
		} catch (Exception e) {
			Logger.logException(e);
			Logger.error("ALARM", "setAlarmAfterInterval except", e);
		}
	}

	/**
	 * callTime is in seconds since the epoch, and values <= 0 are ignored. A time already past
	 * still gets a 1 s delay. For example, callTime = now - 10 gives delta 1, so the alarm fires
	 * in 1000 ms. A time ahead sets the alarm at that very second, counted from one reading of
	 * the clock.
	 */
	public static void setAlarmAt(int callTime) {
		if(callTime > 0) {
			long now = System.currentTimeMillis();
			int current = (int)(now / 1000);
			long delta = 0;

			if(callTime > 0) {
				delta = callTime > current ? callTime - current : 1;
			}

			if(delta == 0) {
				AlarmScheduler.triggerAlarm(true, ApplicationCustom.getAppContext());
			} else {
				delayMillis = callTime > current ? callTime * 1000L - now : delta * 1000L;// переводим в миллисекунды
				setAlarmAfterInterval(now);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// Only the action set by createPendingIntent triggers the scheduler. While disabled,
			// alarms that were already set are dropped on delivery.
			if (action != null && action.equals("alarmer_receiver_intent")) {
				if (disabled) {
					return;
				}
				AlarmScheduler.triggerAlarm(true, context);
			}
		} catch (Exception e) {
			Logger.logException(e);
			Logger.error("ALARM", "Alarmer.onReceive except", e);
		}
	}
}
