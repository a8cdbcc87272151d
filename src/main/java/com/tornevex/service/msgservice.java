/*
 * Daily push-notification service. At a time stored in shared preferences, a worker thread fetches
 * a message from a server and, if the message is non-empty, posts a notification that opens Main.
 * onStartCommand rebuilds the notification objects and starts a MessageThread only when none is
 * alive. The thread reads those fields at the moment it notifies. onDestroy ends the loop by
 * clearing its flag and interrupting its sleep.
 */
package com.tornevex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.drarilor.HttpComm;
import com.tornevex.Main;
import com.tornevex.R;
import com.manager.Dection;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class msgservice extends Service {
	private static final String TAG = "msgservice";
	private int hour;
	private int minute;
	private SharedPreferences prefsSwitch;
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000). It is added when today's push time has
	 * already passed, so the sleep runs to the same time tomorrow.
	 */
	private static final int PUSHTIME = 86400000;
	private MessageThread messageThread = null;
	private Intent messageIntent = null;
	private PendingIntent messagePendingIntent = null;
	private Notification messageNotification = null;
	private NotificationManager messageNotificatioManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Each start command builds a new notification and starts MessageThread unless it already runs.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		messageNotification = new Notification();
		messageNotification.icon = R.drawable.icon;
		// Auto-cancel removes the notification once it is tapped. FLAG_UPDATE_CURRENT keeps a
		// single PendingIntent for Main and updates it on each start.
		messageNotification.flags = Notification.FLAG_AUTO_CANCEL;
		messageNotification.tickerText = "新消息！";
		messageNotification.defaults = Notification.DEFAULT_SOUND;
		messageNotificatioManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		messageIntent = new Intent(msgservice.this, Main.class);
		messagePendingIntent = PendingIntent.getActivity(msgservice.this, 0,
				messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// A thread that is still alive keeps running and uses the rebuilt notification fields,
		// because it reads them only when it notifies.
		if (messageThread == null || !messageThread.isAlive()) {
			messageThread = new MessageThread();
			messageThread.isRunning = true;
			messageThread.start();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the "message" field of the JSON reply. It returns "" when offline, when the request
	 * gives null, or when the field is missing, and the caller treats "" as nothing to show.
	 */
	public String getServerMessage() {
		String s = "";
		if (Dection.isConnected(msgservice.this)) {
			HttpComm m = new HttpComm();
			String api = "http://push.example/wap/include/Msgpush.php";
			JSONObject response = m.httpGet(api, null);
			if (response != null) {
				try {
					s = response.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				System.out.println(s);
			}
		}
		return s;
	}

	class MessageThread extends Thread {
		public boolean isRunning = true;

		public void run() {
			while (isRunning) {
				Log.d(TAG, "service is on");
				try {
					// Preferences are read again on each loop, so a changed hour or minute takes
					// effect from the next wait. The defaults give 9:00.
					prefsSwitch = msgservice.this.getSharedPreferences(
							"HUASUAN_RPEF", Context.MODE_PRIVATE);
					hour = prefsSwitch.getInt("HOUR", 9);
					minute = prefsSwitch.getInt("MINUTE", 0);
					// The thread sleeps until a second past the next push time, so each check falls
					// after it.
					Calendar wakeTime = Calendar.getInstance();
					wakeTime.set(Calendar.HOUR_OF_DAY, hour);
					wakeTime.set(Calendar.MINUTE, minute);
					wakeTime.set(Calendar.SECOND, 1);
					long delay = wakeTime.getTimeInMillis() - System.currentTimeMillis();
					// Example: with a push time of 9:00 and a current time of 10:00, wakeTime is
					// today at 9:00:01 and the delay is about −3,599,000 ms. Adding PUSHTIME makes
					// the thread sleep until 9:00:01 tomorrow. At 8:00 the delay is about one
					// hour.
					Thread.sleep(delay > 0 ? delay : delay + PUSHTIME);
					Calendar curTime = Calendar.getInstance();
					Calendar setTime = Calendar.getInstance();
					int year = curTime.get(Calendar.YEAR);
					int month = curTime.get(Calendar.MONTH);
					int day = curTime.get(Calendar.DAY_OF_MONTH);
					setTime.set(year, month, day, hour, minute, 0);
					// Checks that the current time is past today's push time (seconds set to 0). A
					// wake that comes early skips the fetch, and the loop works out the wait
					// again.
					if (curTime.compareTo(setTime) > 0) {
						String msg = getServerMessage();
						if (msg != null && !"".equals(msg)) {
							messageNotification.setLatestEventInfo(
									msgservice.this, "好消息", "乐淘团又有精彩团购啦！"
											+ msg, messagePendingIntent);
							// Id 0 makes each new message replace the previous notification.
							messageNotificatioManager.notify(0,
									messageNotification);
						}
					}
				} catch (InterruptedException e) {
					// After an interrupt the loop tests isRunning again. onDestroy clears it
					// before interrupting, so the thread then exits; otherwise the wait is simply
					// worked out again.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops MessageThread; the interrupt ends its sleep.
		if (messageThread != null) {
			messageThread.isRunning = false;
			messageThread.interrupt();
		}
		super.onDestroy();
	}

}
