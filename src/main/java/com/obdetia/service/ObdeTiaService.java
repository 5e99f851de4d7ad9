/*
 * Runs a timed blocking session: onStartCommand reads a run-now duration or a schedule from the
 * intent, checks that the schedule is still checked and selected for today, and loads the apps
 * that stay allowed. A daemon thread then polls the foreground package every second through
 * checkCurrentActivity and brings the suspend activity forward for any package that is not exempt.
 * setStopTimer arms a wake-up alarm that returns to onStartCommand as SERVICE_TYPE_STOP_SERVICE,
 * where a run-now session may roll into a schedule covering the current time or else ends through
 * stopService. startEmergency pauses blocking for one minute. The end and next-schedule fields are
 * written by setStopTimer, checkNextSchedule and setNextSchedule and read by
 * getSuspendActivityIntent and showNotification, alongside public static flags describing the
 * session.
 */
package com.obdetia.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.obdetia.R;
import com.obdetia.ObdeTiaFragmentTimeSet;
import com.obdetia.ObdeTiaMain;
import com.obdetia.ObdeTiaSuspend;
import com.obdetia.db.ExceptionDataHelper;
import com.obdetia.db.TimeObjDataHelper;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObdeTiaService extends Service {

	final String TAG = ObdeTiaService.class.getName();

	/**
	 * isRunning is set only at the end of a fully started session and cleared in onDestroy.
	 */
	public static boolean isRunning = false;
	/**
	 * Set true when a session starts and false once an emergency is used, so a session offers one
	 * emergency pause until the next start.
	 */
	public static boolean isExceptionAvailable = false;
	/**
	 * Volatile because the polling thread reads it while the main thread and the emergency
	 * runnable write it.
	 */
	static volatile boolean isExceptionState = false;
	/**
	 * Sent in Message.arg1, not Message.what, and mHandler switches on arg1 to match.
	 */
	private static final int MSG_END_EMERGENCY = 1;
	/**
	 * Both startForeground calls use this id, so the notification from checkNextSchedule replaces
	 * the one from onStartCommand.
	 */
	private static final int SELF_CONTROL_NOTI_ID = 4097;

	/**
	 * True only while the service is running a run-now session, not a scheduled one.
	 */
	public static boolean isRunNow() {
		return isRunning && isRunNow;
	}

	/**
	 * Vibration length in milliseconds at session end.
	 */
	private static final int VIB_TIME = 1000;
	public static final String PREF_RUN_NOW = "pref_run_now";
	public static final String SERVICE_TYPE = "service_type";
	public static final int SERVICE_TYPE_NORMAL = 1;
	/**
	 * Values of the SERVICE_TYPE extra; an intent without the extra is treated as
	 * SERVICE_TYPE_NORMAL.
	 */
	public static final int SERVICE_TYPE_STOP_SERVICE = 2;
	public static final int SERVICE_TYPE_START_EMERGENCY = 3;

	private final String START_MANAGER_FILTER = "Starting";
	private final String START_MANAGER_FILTER_FOR_NEXUS = "START {";
	private final String START_MANAGER_FILTER_FOR_GALAXY = "mDVFSLock.acquire()";

	SQLiteDatabase db;
	Cursor cursor;
	BufferedReader reader;
	Process process = null;
	Runnable runnable;
	/**
	 * Volatile because pollTopPackage compares its own thread with this field on every loop.
	 */
	volatile Thread mThread;
	/**
	 * Written on the main thread by onStartCommand, stopService and onDestroy, and read by the
	 * polling thread.
	 */
	volatile boolean mStop;

	/**
	 * Static so onDestroy can remove a pending emergency end even though startEmergency created
	 * them.
	 */
	static Handler emergencyHandler;
	static Runnable emergencyRunnable;
	/**
	 * Read by checkCurrentActivity on the polling thread; onStartCommand replaces each list whole
	 * instead of changing it in place.
	 */
	List<String> optExceptList;
	List<ResolveInfo> launcherList;
	List<ResolveInfo> defExceptList;

	// suspend activity information
	int endHour;
	/**
	 * endHour, endMin and endSec are the wall-clock end of the current session; name is the
	 * schedule name shown in the notification and suspend screen.
	 */
	int endMin;
	int endSec;
	String name;

	// next schedule information
	String nextName = null;
	/**
	 * nextHour, nextMin and nextSec are when the next schedule's blocking begins; they are passed
	 * on only while nextName is non-null.
	 */
	int nextHour;
	int nextMin;
	int nextSec;

	/**
	 * Intent extra keys for a scheduled start.
	 */
	public static final String START_HOUR = "start_hour";
	public static final String START_MIN = "start_min";
	public static final String END_HOUR = "end_hour";
	public static final String END_MIN = "end_min";
	public static final String IS_DAY = "is_day";
	public static final String NAME = "name";
	public static final String ID = "id";

	/**
	 * Intent extra keys for a run-now start with its duration.
	 */
	public static final String IS_RUN_NOW = "is_run_now";
	public static final String DURING_HOUR = "during_hour";
	public static final String DURING_MIN = "during_min";
	public static final String DURING_SEC = "during_sec";
	public static boolean isRunNow = false;

	/**
	 * Values of the pref_noti_start and pref_noti_end preferences.
	 */
	public static final String NOTI_NONE = "noti_none";
	public static final String NOTI_SOUND = "noti_sound";
	public static final String NOTI_VIBRATION = "noti_vibration";
	public static final String NOTI_SOUND_AND_VIBRATION = "noti_sound_and_vibration";

	boolean notiEndWithSound;
	boolean notiEndWithVibration;

	/**
	 * Run-now duration, added to the current time by setStopTimer.
	 */
	int duringHour;
	int duringMin;
	int duringSec;
	long id;
	/**
	 * Selected days, indexed Monday first as getDayIndex maps them.
	 */
	boolean[] isDay;
	/**
	 * Created with the no-argument Handler constructor, so messages run on the looper of the
	 * thread building the service.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case MSG_END_EMERGENCY:
				startSuspendActivity();
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Runs one foreground check and returns no binder, so clients cannot call into the
		// service.
		checkCurrentActivity(false);
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		// Returning true makes the system call onRebind on later binds, which checks again.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		checkCurrentActivity(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Schedule values are held in params and copied to the fields only after the checks below
		// pass; run-now durations go straight to the fields.
		TempObj params = new TempObj();
		// A null intent skips the switch, leaving params as a scheduled start with id 0 and a null
		// isDay.
		if (intent != null) {
			switch (intent.getIntExtra(SERVICE_TYPE, SERVICE_TYPE_NORMAL)) {
			case SERVICE_TYPE_STOP_SERVICE:
				// When a run-now session's stop alarm fires, the run-now button is re-enabled and
				// the session either continues into a schedule covering now or ends.
				if (isRunNow) {
					ObdeTiaFragmentTimeSet.setButtonRunNow(true);
					if (!checkNextSchedule()) {
						stopService();
					}
				} else {
					stopService();
				}
				return Service.START_STICKY_COMPATIBILITY;
			case SERVICE_TYPE_START_EMERGENCY:
				startEmergency();
				return Service.START_STICKY_COMPATIBILITY;
			case SERVICE_TYPE_NORMAL:
			default:
				if (intent.getBooleanExtra(IS_RUN_NOW, false)) {
					params.isRunNow = true;
					duringHour = intent.getIntExtra(DURING_HOUR, 0);
					duringMin = intent.getIntExtra(DURING_MIN, 0);
					duringSec = intent.getIntExtra(DURING_SEC, 0);
					Log.d(TAG, "Hour = " + duringHour);
					Log.d(TAG, "Min = " + duringMin);
					Log.d(TAG, "Sec = " + duringSec);
				} else {
					params.isRunNow = false;
					params.name = intent.getStringExtra(NAME);
					params.endHour = intent.getIntExtra(END_HOUR, 0);
					params.endMin = intent.getIntExtra(END_MIN, 0);
					params.isDay = intent.getBooleanArrayExtra(IS_DAY);
					params.id = intent.getLongExtra(ID, 0);
				}
				break;
			}
		}
		// A scheduled start goes on only if its timeobj row still exists with checked set to 1.
		if (!params.isRunNow) {
			TimeObjDataHelper helper = new TimeObjDataHelper(this);
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.query("timeobj", new String[] {"name"},
					"_id=? AND checked=?",
					new String[] {String.valueOf(params.id), "1"}, null, null, null);
			int count = c.getCount();
			c.close();
			db.close();
			helper.close();
			if (count == 0) {
				Intent alarmIntent = new Intent(this, ObdeTiaService.class);
				// Request code ALARM_REQUEST_CODE_INIT_NUM + id picks this schedule's alarm. cancel
				// only matches a PendingIntent with the same request code and an equal intent.
				PendingIntent sender = PendingIntent.getService(this,
						ObdeTiaFragmentTimeSet.ALARM_REQUEST_CODE_INIT_NUM + (int) params.id, alarmIntent, 0);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				am.cancel(sender);
				stopSelf();
				return Service.START_STICKY_COMPATIBILITY;
			}
			Calendar cal = Calendar.getInstance();
			// getDayIndex maps today to the isDay slot; for example Sunday (DAY_OF_WEEK 1) gives 6
			// and Wednesday (4) gives 2. An unselected day returns without starting anything.
			if (!params.isRunNow && !params.isDay[getDayIndex(cal.get(Calendar.DAY_OF_WEEK))]) {
				return Service.START_STICKY_COMPATIBILITY;
			}
			name = params.name;
			endHour = params.endHour;
			endMin = params.endMin;
			isDay = params.isDay;
			id = params.id;
		} else {
			ObdeTiaFragmentTimeSet.setButtonRunNow(false);
		}
		isRunNow = params.isRunNow;
		// The exceptions table supplies the package names the user allows during a session.
		db = new ExceptionDataHelper(this).getReadableDatabase();

		cursor = db.query("exceptions", new String[] {"name"}, null,
				null, null, null, null);

		// The lists are built here and handed to the fields before the poller starts, so a running
		// poller never iterates a list while it is filled.
		List<String> optExceptList = new ArrayList<String>();
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				optExceptList.add(cursor.getString(cursor.getColumnIndex("name")));
				cursor.moveToNext();
			}
		}
		cursor.close();
		if (db != null) {
			db.close();
		}

		List<ResolveInfo> launcherList = new ArrayList<ResolveInfo>();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// When pref_no_home is true, home launchers are not exempt and get blocked like other
		// apps.
		if (!pref.getBoolean("pref_no_home", false)) {
			Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
			launcherIntent.addCategory(Intent.CATEGORY_HOME);
			launcherList.addAll(getPackageManager().queryIntentActivities(launcherIntent, 0));
		}

		List<ResolveInfo> defExceptList = new ArrayList<ResolveInfo>();
		// Activities handling calls, the dialer, picking a contact phone and viewing messages are
		// always exempt.
		Intent defaultIntent = new Intent(Intent.ACTION_CALL);
		defExceptList.addAll(getPackageManager().queryIntentActivities(defaultIntent, 0));

		defaultIntent = new Intent(Intent.ACTION_DIAL);
		defExceptList.addAll(getPackageManager().queryIntentActivities(defaultIntent, 0));

		defaultIntent = new Intent(Intent.ACTION_PICK);
		defaultIntent.setData(Uri.parse("content://com.android.contacts/data/phones"));
		defExceptList.addAll(getPackageManager().queryIntentActivities(defaultIntent, 0));

		defaultIntent = new Intent(Intent.ACTION_VIEW);
		defaultIntent.setType("vnd.android-dir/mms-sms");
		defExceptList.addAll(getPackageManager().queryIntentActivities(defaultIntent, 0));
		this.optExceptList = optExceptList;
		this.launcherList = launcherList;
		this.defExceptList = defExceptList;

		// mStop is the keep-polling flag for pollTopPackage: true runs the loop, false ends it. It
		// must be set before the thread starts.
		mStop = true;
		try {
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					pollTopPackage();
				}
			});
			// Marked daemon so this thread alone does not keep the runtime from exiting.
			mThread.setDaemon(true);
			mThread.start();
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
			stopSelf();
			return Service.START_STICKY_COMPATIBILITY;
		}
		// The stop timer is set before the next schedule and the notification, because setStopTimer
		// computes endHour, endMin and endSec, which setNextSchedule compares with and
		// getSuspendActivityIntent puts into the intents.
		setStopTimer();
		setNextSchedule();

		// showNotification also turns airplane mode on when pref_airplane_mode is set.
		Notification notification = showNotification(this);
		if (notification != null) {
			Toast.makeText(this, R.string.toast_study_start, Toast.LENGTH_SHORT).show();
			startForeground(SELF_CONTROL_NOTI_ID, notification);
			ObdeTiaMain.isStudyTime = true;
			// If pref_noti_end matches none of the three values, both end flags are cleared.
			String notiEndState = pref.getString("pref_noti_end", NOTI_NONE);
			if (notiEndState.equals(NOTI_SOUND_AND_VIBRATION)) {
				notiEndWithSound = true;
				notiEndWithVibration = true;
			} else if (notiEndState.equals(NOTI_SOUND)) {
				notiEndWithSound = true;
				notiEndWithVibration = false;
			} else if (notiEndState.equals(NOTI_VIBRATION)) {
				notiEndWithSound = false;
				notiEndWithVibration = true;
			} else {
				notiEndWithSound = false;
				notiEndWithVibration = false;
			}
			startSuspendActivity();
		}

		// Only this path returns START_NOT_STICKY; every earlier exit returns
		// START_STICKY_COMPATIBILITY.
		isRunning = true;
		isExceptionAvailable = true;
		return Service.START_NOT_STICKY;
	}

	/**
	 * Arms one RTC_WAKEUP alarm that sends SERVICE_TYPE_STOP_SERVICE back to this service. Request
	 * code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each call, so AlarmManager
	 * replaces any earlier stop alarm instead of adding one.
	 */
	public void setStopTimer() {
		Calendar cal = Calendar.getInstance();

		Intent stopIntent = new Intent(this, ObdeTiaService.class);
		stopIntent.putExtra(SERVICE_TYPE, SERVICE_TYPE_STOP_SERVICE);
		PendingIntent sender = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Run-now adds the duration to now; at 23:50:00 with 0 h 20 min 30 s the end is 00:10:30
		// the next day, giving endHour 0, endMin 10, endSec 30, and that time in milliseconds is
		// saved under PREF_RUN_NOW.
		if (isRunNow) {
			cal.add(Calendar.HOUR_OF_DAY, duringHour);
			cal.add(Calendar.MINUTE, duringMin);
			cal.add(Calendar.SECOND, duringSec);
			endHour = cal.get(Calendar.HOUR_OF_DAY);
			endMin = cal.get(Calendar.MINUTE);
			endSec = cal.get(Calendar.SECOND);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = pref.edit();
			ed.putLong(PREF_RUN_NOW, cal.getTimeInMillis());
			ed.commit();
		} else {
			// A schedule ends today at endHour:endMin:00 less one second, so an end of 17:30 fires
			// the alarm at 17:29:59 while endSec reports 0.
			cal.set(Calendar.HOUR_OF_DAY, endHour);
			cal.set(Calendar.MINUTE, endMin);
			cal.set(Calendar.SECOND, 0);
			cal.add(Calendar.SECOND, -1);
			endSec = 0;
		}
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
	}

	/**
	 * Finds the first checked schedule for today whose start is at or before now and whose end is
	 * after now, at minute precision, and switches the service to that schedule; returns false
	 * when none fits so the caller can stop.
	 */
	private boolean checkNextSchedule() {
		TimeObjDataHelper helper = new TimeObjDataHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("timeobj", new String[] {"_id",
				"name", "start_hour", "start_min",
				"end_hour", "end_min", "is_monday", "is_tuesday",
				"is_wednesday", "is_thursday", "is_friday", "is_saturday", "is_sunday"}, "checked=?",
				new String[] {"1"}, null, null, null);
		Calendar cal = Calendar.getInstance();
		String field_day = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				field_day = "is_sunday";
				break;
			case Calendar.MONDAY:
				field_day = "is_monday";
				break;
			case Calendar.TUESDAY:
				field_day = "is_tuesday";
				break;
			case Calendar.WEDNESDAY:
				field_day = "is_wednesday";
				break;
			case Calendar.THURSDAY:
				field_day = "is_thursday";
				break;
			case Calendar.FRIDAY:
				field_day = "is_friday";
				break;
			case Calendar.SATURDAY:
				field_day = "is_saturday";
				break;
			}
			if (cursor.getInt(cursor.getColumnIndex(field_day)) != 0) {
				int tStartHour = cursor.getInt(cursor.getColumnIndex("start_hour"));
				int tStartMin = cursor.getInt(cursor.getColumnIndex("start_min"));
				int tEndHour = cursor.getInt(cursor.getColumnIndex("end_hour"));
				int tEndMin = cursor.getInt(cursor.getColumnIndex("end_min"));
				// With now at 14:05, a schedule of 14:05 to 15:00 matches, while one ending at
				// 14:05 does not because the end must be strictly later.
				if ((tStartHour < cal.get(Calendar.HOUR_OF_DAY)) || ((tStartHour == cal.get(Calendar.HOUR_OF_DAY))
						&& (tStartMin <= cal.get(Calendar.MINUTE)))) {
					if ((tEndHour > cal.get(Calendar.HOUR_OF_DAY)) || ((tEndHour == cal.get(Calendar.HOUR_OF_DAY))
							&& (tEndMin > cal.get(Calendar.MINUTE)))) {
						name = cursor.getString(cursor.getColumnIndex("name"));
						endHour = tEndHour;
						endMin = tEndMin;
						id = cursor.getLong(cursor.getColumnIndex("_id"));

						// Closed before setNextSchedule, which opens its own helper and database.
						cursor.close();
						db.close();
						helper.close();
						setNextSchedule();
						Notification notification = showNotification(this);
						if (notification != null) {
							startForeground(SELF_CONTROL_NOTI_ID, notification);
						}
						// Cleared before setStopTimer so it takes the schedule branch, sets endSec
						// to 0 and does not overwrite PREF_RUN_NOW.
						isRunNow = false;
						setStopTimer();
						// An open suspend screen is finished and relaunched so it receives the new
						// end and next-schedule extras.
						if (ObdeTiaSuspend.thisActivity != null) {
							ObdeTiaSuspend.thisActivity.finish();
							startSuspendActivity();
						}
						return true;
					}
				}
			}
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		helper.close();
		return false;
	}

	/**
	 * Among today's checked schedules ending after the current end, picks the one with the
	 * earliest end. Its start becomes the next time, unless it starts before the current end, when
	 * the next time is the current end. Example: current end 10:00 with rows 9:30-11:00 and
	 * 10:30-12:00 picks the first, and since 9:30 is before 10:00 the next time is 10:00.
	 */
	private void setNextSchedule() {
		TimeObjDataHelper helper = new TimeObjDataHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("timeobj", new String[] {"_id",
				"name", "start_hour", "start_min",
				"end_hour", "end_min", "is_monday", "is_tuesday",
				"is_wednesday", "is_thursday", "is_friday", "is_saturday", "is_sunday"}, "checked=?",
				new String[] {"1"}, null, null, null);
		nextName = null;
		Calendar cal = Calendar.getInstance();
		String field_day = null;
		// 99 is above any hour, so the first qualifying row always replaces it.
		int nextEndHour = 99;
		int nextEndMin = 99;
		int nextStartHour = 0;
		int nextStartMin = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				field_day = "is_sunday";
				break;
			case Calendar.MONDAY:
				field_day = "is_monday";
				break;
			case Calendar.TUESDAY:
				field_day = "is_tuesday";
				break;
			case Calendar.WEDNESDAY:
				field_day = "is_wednesday";
				break;
			case Calendar.THURSDAY:
				field_day = "is_thursday";
				break;
			case Calendar.FRIDAY:
				field_day = "is_friday";
				break;
			case Calendar.SATURDAY:
				field_day = "is_saturday";
				break;
			}
			if (cursor.getInt(cursor.getColumnIndex(field_day)) != 0) {
				int tStartHour = cursor.getInt(cursor.getColumnIndex("start_hour"));
				int tStartMin = cursor.getInt(cursor.getColumnIndex("start_min"));
				int tEndHour = cursor.getInt(cursor.getColumnIndex("end_hour"));
				int tEndMin = cursor.getInt(cursor.getColumnIndex("end_min"));
				if ((tEndHour > endHour) || ((tEndHour == endHour)
						&& (tEndMin > endMin))) {
					if ((nextEndHour > tEndHour) || ((nextEndHour == tEndHour)
							&& (nextEndMin > tEndMin))) {
						nextName = cursor.getString(cursor.getColumnIndex("name"));
						nextEndHour = tEndHour;
						nextEndMin = tEndMin;
						nextStartHour = tStartHour;
						nextStartMin = tStartMin;
					}
				}
			}
			cursor.moveToNext();
		}
		// With no later schedule nextName stays null, and the old next fields are then left out of
		// the suspend intent.
		if (nextName != null) {
			if ((nextStartHour < endHour) || ((nextStartHour == endHour)
					&& (nextStartMin < endMin))) {
				nextHour = endHour;
				nextMin = endMin;
				nextSec = endSec;
			} else {
				nextHour = nextStartHour;
				nextMin = nextStartMin;
				nextSec = 0;
			}
		}
		cursor.close();
		db.close();
		helper.close();
	}

	/**
	 * Ends the session and stops the service, whose onDestroy clears isRunning. Clearing mStop lets
	 * the polling thread exit after at most one more sleep.
	 */
	public void stopService() {
		// The foreground notification is removed before the end alerts play.
		stopForeground(true);
		ObdeTiaMain.isStudyTime = false;
		if (ObdeTiaSuspend.thisActivity != null) {
			ObdeTiaSuspend.thisActivity.finish();
		}

		// Plays the default notification sound once.
		if (notiEndWithSound) {
			Ringtone alarmRingtone = RingtoneManager
					.getRingtone(this,
							RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			alarmRingtone.play();
		}
		if (notiEndWithVibration) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIB_TIME);
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref.getBoolean("pref_airplane_mode", false)) {
			setAirplaneMode(this, false);
		}
		// stopSelf leads to onDestroy, which clears mStop again and resets the static flags.
		mStop = false;
		stopSelf();
	}

	public void startSuspendActivity() {
		// Called from a service context, which works because getSuspendActivityIntent adds
		// FLAG_ACTIVITY_NEW_TASK.
		startActivity(getSuspendActivityIntent());
	}

	public Intent getSuspendActivityIntent() {
		Intent i = null;
		// Loaded by name. If that class isn't present, ObdeTiaSuspend is used.
		String activityName = "com.renvotor.obdetia.ObdeTiaSuspendFree";
		try {
			i = new Intent(this, Class.forName(activityName));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			i = new Intent(this, ObdeTiaSuspend.class);
		}
		// CLEAR_TOP with SINGLE_TOP lets an instance already on top receive the intent instead of
		// another copy stacking over it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// The "end_sec" and "next_*" keys are literals; a receiving activity must use the same
		// strings.
		i.putExtra(END_HOUR, endHour);
		i.putExtra(END_MIN, endMin);
		i.putExtra("end_sec", endSec);
		i.putExtra(NAME, name);
		if (nextName != null) {
			i.putExtra("next_name", nextName);
			i.putExtra("next_hour", nextHour);
			i.putExtra("next_min", nextMin);
			i.putExtra("next_sec", nextSec);
		}
		return i;
	}

	/**
	 * Maps Calendar.DAY_OF_WEEK to a Monday-first index: MONDAY (2) gives 0, SATURDAY (7) gives 5,
	 * and SUNDAY (1) gives 6.
	 */
	public int getDayIndex(int index) {
		int ret;
		switch (index) {
		case Calendar.SUNDAY:
			ret = 6;
			break;
		default:
			ret = index - Calendar.MONDAY;
			break;
		}
		return ret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the polling loop on its next check.
		mStop = false;
		stopForeground(true);
		ObdeTiaMain.isStudyTime = false;

		// Removing the pending emergency end stops MSG_END_EMERGENCY from reopening the suspend
		// screen after the service is gone.
		if (emergencyHandler != null && emergencyRunnable != null) {
			emergencyHandler.removeCallbacks(emergencyRunnable);
		}
		isExceptionState = false;
		isRunning = false;
	}

	/**
	 * Builds a persistent notification whose tap opens the suspend screen with the current extras;
	 * request code 0 with FLAG_UPDATE_CURRENT refreshes those extras on each call. Also turns
	 * airplane mode on when that preference is set.
	 */
	public Notification showNotification(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		CharSequence tickerText = context.getResources().getString(R.string.app_name);
		boolean isNoIcon = pref.getBoolean("pref_no_noti_icon", false);
		int resId;
		// pref_no_noti_icon swaps in a transparent status icon.
		if (isNoIcon) {
			resId = R.drawable.transparent;
		} else {
			resId = R.drawable.ic_stat_ban_noti;
		}
		@SuppressWarnings("deprecation")
		Notification notification = new Notification(resId, tickerText, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, getSuspendActivityIntent(),
				PendingIntent.FLAG_UPDATE_CURRENT);
		CharSequence contentTitle = tickerText;
		CharSequence contentText;
		String s = getResources().getString(R.string.text_display_name);
		// The schedule name goes into the text_display_name format string; a null or empty name
		// uses the generic noti_text.
		if ((name != null && !name.equals(""))) {
			contentText = String.format(s, name);
		} else {
			contentText = getString(R.string.noti_text);
		}

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// FLAG_NO_CLEAR keeps the user from swiping the notification away.
		notification.flags |= Notification.FLAG_NO_CLEAR;

		String notiStartState = pref.getString("pref_noti_start", NOTI_NONE);
		if (notiStartState.equals(NOTI_SOUND_AND_VIBRATION)) {
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		} else if (notiStartState.equals(NOTI_SOUND)) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		} else if (notiStartState.equals(NOTI_VIBRATION)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		if (pref.getBoolean("pref_airplane_mode", false)) {
			setAirplaneMode(this, true);
		}
		return notification;
	}

	/**
	 * Sets isExceptionState so checkCurrentActivity returns early for 60 s (60 * 1000 ms); the
	 * runnable then clears it and sends MSG_END_EMERGENCY so the suspend screen returns. The new
	 * Handler binds to the calling thread's looper.
	 */
	public void startEmergency() {
		isExceptionAvailable = false;
		isExceptionState = true;
		emergencyRunnable = new Runnable() {
			@Override
			public void run() {
				isExceptionState = false;
				Message msg = new Message();
				msg.arg1 = MSG_END_EMERGENCY;
				mHandler.sendMessage(msg);
			}
		};
		emergencyHandler = new Handler();
		emergencyHandler.postDelayed(emergencyRunnable, 60 * 1000);
	}

	private void pollTopPackage() {
		// A later start replaces mThread, and the thread it replaces ends here.
		while (mStop && Thread.currentThread() == mThread) {
			checkCurrentActivity(false);
			// One check per second.
			SystemClock.sleep(1000);
		}
	}

	/**
	 * Foreground packages seen on the previous poll; null until the first poll above API level 20.
	 */
	Set<String> prevPackages;
	/**
	 * Above API level 20, builds the set of packages in foreground-importance processes and
	 * returns one not seen on the previous poll, otherwise null, so an app staying in front is
	 * reported only on the poll where it first appears. The first call only seeds prevPackages and
	 * returns null. If several packages are new, HashSet order decides which one is returned. At
	 * API level 20 and below it returns the top activity's package of the most recent task on
	 * every poll.
	 */
	private String getTopPackage() {

		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT > 20) {
			Set<String> currPackages = new HashSet<String>();
			List<ActivityManager.RunningAppProcessInfo> procInfos = mActivityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
				if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					currPackages.addAll(Arrays.asList(runningAppProcessInfo.pkgList));
				}
			}
			if (prevPackages != null) {
				for (String string : currPackages) {
					if (!prevPackages.contains(string)) {
						prevPackages = currPackages;
						return string;
					}
				}
				prevPackages = currPackages;
				return null;
			}
			prevPackages = currPackages;
			return null;
		}
		ActivityManager.RunningTaskInfo runningTaskInfo = mActivityManager.getRunningTasks(1).get(0);
		ComponentName topActivity = runningTaskInfo.topActivity;
		return topActivity.getPackageName();
	}

	/**
	 * Exemptions are checked in order: home launchers unless isServiceStart is true, this app,
	 * "com.android.phone" and "android", the default list, then the user's list; anything else
	 * opens the suspend screen.
	 */
	public void checkCurrentActivity(boolean isServiceStart) {
		String topPackage = getTopPackage();
		// Nothing is blocked during the emergency window.
		if (topPackage == null || isExceptionState) {
			return;
		}
		if (!isServiceStart) {
			for (ResolveInfo info : launcherList) {
				if (topPackage.equals(info.activityInfo.packageName)) {
					return;
				}
			}
		}
		if (topPackage.equals(getPackageName()) || topPackage.equals("com.android.phone")
				|| topPackage.equals("android")) {
			return;
		}
		for (ResolveInfo info : defExceptList) {
			if (topPackage.equals(info.activityInfo.packageName)) {
				return;
			}
		}

		// Matching uses startsWith on the stored name, so a stored "com.a.b" exempts a top package
		// "com.a" as well as "com.a.b".
		for (String exceptName : optExceptList) {
			if (exceptName.startsWith(topPackage)) {
				return;
			}
		}
		startSuspendActivity();
	}

	/**
	 * Reads the AIRPLANE_MODE_ON system setting, treating a missing value as 0, off.
	 */
	private boolean isAirplaneModeOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	private void setAirplaneMode(Context context, boolean status) {
		boolean isAirplaneMode = isAirplaneModeOn(context);
		// Writes the setting and broadcasts only when the current state differs. The broadcast
		// carries state 0 or 1. Where the platform refuses it to apps, airplane mode stays as it is
		// and the session goes on.
		if (isAirplaneMode != status) {
			try {
				if (isAirplaneMode && !status) {
					Settings.System.putInt(context.getContentResolver(),
							Settings.System.AIRPLANE_MODE_ON, 0);
					Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
					intent.putExtra("state", 0);
					context.sendBroadcast(intent);
				} else if (!isAirplaneMode && status) {
					Settings.System.putInt(context.getContentResolver(),
							Settings.System.AIRPLANE_MODE_ON, 1);
					Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
					intent.putExtra("state", 1);
					context.sendBroadcast(intent);
				}
			} catch (SecurityException e) {
				Log.d(TAG, e.toString());
			}
		}
	}

	/**
	 * Holds a scheduled start's intent values until onStartCommand has checked the row and today's
	 * day.
	 */
	class TempObj {
		boolean isRunNow = false;
		String name;
		int endHour;
		int endMin;
		boolean[] isDay;
		long id;
	}
}
