package com.rk.turbobutton.utills;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.rk.turbobutton.R;
import com.rk.turbobutton.activities.LoginActivity;

import java.util.Calendar;

/**
 * Notification Service class to send notification for every configured frequency set in settings.
 */
public class NotificationService extends Service{
    private Preferences preferences;
	private CountDownTimer timer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			preferences = Preferences.getInstance(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null == timer) {
			checkTimeAndDay();
		}
		// The system restarts the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		timer.cancel();
	}
	
	/**
	 * Method to count it down for 24 hours and decide the user activity every 1 second.
	 */
	public void checkTimeAndDay() {
		// A 24-hour countdown (86,400,000 ms, which fits in an int) that ticks every second.
		timer = new CountDownTimer(1 * 24 * 60 * 60 * 1000,
				1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				if (null != preferences) {
					Calendar c = Calendar.getInstance();
					Calendar c_compare = (Calendar) c.clone();
					// HOUR is the 12-hour field, and together with AM_PM set to AM this gives
					// 10:00:00 AM today.
					c_compare.set(Calendar.HOUR, 10);
					c_compare.set(Calendar.MINUTE, 00);
					c_compare.set(Calendar.SECOND, 00);
					c_compare.set(Calendar.AM_PM, Calendar.AM);

					// if user time is 10 am
					if (c_compare.equals(c)) {
						String alertFrequency = preferences
								.getString("ALERT_FREQUENCY");

						// With no frequency saved, the schedule is Monday, Wednesday and Friday. A
						// "Tuesday" entry fires on Tuesday and Thursday, and "everyday" matches
						// ignoring case.
						if ((null == alertFrequency
								|| alertFrequency.contains("Monday"))
								&& (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
										|| c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY || c
										.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)) {
							sendNotification();
						} else if (null != alertFrequency
								&& alertFrequency.contains("Tuesday")
								&& (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY || c
										.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)) {
							sendNotification();
						} else if ("everyday".equalsIgnoreCase(alertFrequency)) {
							sendNotification();
						}
					}

				}
			}

			@Override
			public void onFinish() {
				// The checks go on with the next countdown.
				checkTimeAndDay();
			}
		}.start();

	}
	
	/**
	 * Method to send notification.
	 */
	private void sendNotification() {
		// Restarts the 24-hour countdown from the moment of notification.
		timer.cancel();
		checkTimeAndDay();
		NotificationCompat.Builder builder = new  NotificationCompat.Builder(this)
		  .setSmallIcon(R.mipmap.ic_launcher)
		  .setContentTitle("Turbo Button")
		  .setContentText("Have you pressed your turbo button today");
		// The fixed ID makes each notification replace the previous one.
		int NOTIFICATION_ID = 12345;

		String alertSound = preferences.getString("ALERT_SOUND");
		
		Uri path = Uri
				.parse("android.resource://com.rk.turbobutton/raw/"
						+ (alertSound != null ? alertSound.toLowerCase() : "one"));
		
		builder.setSound(path);
		Intent targetIntent = new Intent(this, LoginActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.notify(NOTIFICATION_ID, builder.build());
	}

}
