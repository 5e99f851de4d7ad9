/*
 * Handles a broadcast by first deleting expired schedules and arming a daily midnight end-date
 * check, then restoring timed blocking. A positive "pref_run_now" preference holds the absolute
 * end time, in milliseconds, of a run-now session. If more than five seconds of that session
 * remain, the service is restarted for the remaining time and no schedule alarms are set.
 * Otherwise the preference is cleared, and setAlarm is called for each schedule row whose checked
 * column is 1.
 */
package com.obdetia.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obdetia.ObdeTiaFragmentTimeSet;
import com.obdetia.db.TimeObjDataHelper;
import com.obdetia.service.ObdeTiaService;

import java.util.Calendar;

/**
 * ObdeTiaBootReceiver class
 *
 */
public class ObdeTiaBootReceiver extends BroadcastReceiver  {
	/**
	 * An intent with this action and request code matches the same PendingIntent on every call, so
	 * a repeated setRepeating replaces the previous alarm instead of adding a second one.
	 */
	private static final String ACTION_END_DATE_CONFIRM = "com.obdetia.action.END_DATE_CONFIRM";
	private static final int RID_END_DATE_CONFIRM = 4096;
	
	public static final String TAG = ObdeTiaBootReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "ObdeTiaBootReceiver onReceive()");
		
		// This runs before the schedule query, so expired rows are already deleted and get no
		// alarms.
		ObdeTiaEndDateReceiver.confirmEndDate(context);
		setEndDateConfirmAlarm(context);
		
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		//RUN_NOW check
		long runNowTimeMill = sp.getLong("pref_run_now", 0);
		// Zero is the default and means no run-now session is stored.
		if(runNowTimeMill > 0) {
			//check remain
			long remainTime = runNowTimeMill - System.currentTimeMillis();
			// Five seconds or less, or an end time already passed, counts as finished, and the
			// preference is reset to 0 so the next broadcast skips it.
			if(remainTime > 5 * 1000) {
				Log.d(TAG, "remainTime : " + remainTime);
				long sec = remainTime / 1000;
				long min = sec / 60;
				// Worked example: remainTime 3,725,000 gives sec 3725 and min 62, so 1 hour, 2
				// minutes and 5 seconds. The hours wrap modulo 24, so 25 hours left becomes 1.
				startNow(context, (int)((min / 60) % 24), (int)(min % 60), (int)(sec % 60));
				return;
			} else {
				SharedPreferences.Editor ed = sp.edit();
				ed.putLong("pref_run_now", 0);
				ed.commit();
			}
		}
		
		TimeObjDataHelper timeObjDataHelper = new TimeObjDataHelper(context);
		SQLiteDatabase db = timeObjDataHelper.getReadableDatabase();
		String[] columns = {TimeObjDataHelper.ID, TimeObjDataHelper.NAME,
				TimeObjDataHelper.START_HOUR, TimeObjDataHelper.START_MIN,
				TimeObjDataHelper.END_HOUR, TimeObjDataHelper.END_MIN,
				TimeObjDataHelper.IS_MON, TimeObjDataHelper.IS_TUE,
				TimeObjDataHelper.IS_WED, TimeObjDataHelper.IS_THU,
				TimeObjDataHelper.IS_FRI, TimeObjDataHelper.IS_SAT,
				TimeObjDataHelper.IS_SUN};
		Cursor cursor = db.query(TimeObjDataHelper.TABLE_NAME,
				columns, TimeObjDataHelper.IS_CHECKED + "=?", new String[]{"1"},
				null, null, null);
		
		// Index 0 is Monday and index 6 is Sunday. Each row overwrites all seven slots, so no
		// flags carry over from the row before.
		boolean[] isDay = new boolean[7];
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			isDay[0] = 0 != cursor.getInt(cursor
					.getColumnIndex(TimeObjDataHelper.IS_MON));
			isDay[1] = 0 != cursor.getInt(cursor
					.getColumnIndex(TimeObjDataHelper.IS_TUE));
			isDay[2] = 0 != cursor.getInt(cursor
					.getColumnIndex(TimeObjDataHelper.IS_WED));
			isDay[3] = 0 != cursor.getInt(cursor
					.getColumnIndex(TimeObjDataHelper.IS_THU));
			isDay[4] = 0 != cursor.getInt(cursor
					.getColumnIndex(TimeObjDataHelper.IS_FRI));
			isDay[5] = 0 != cursor.getInt(cursor
					.getColumnIndex(TimeObjDataHelper.IS_SAT));
			isDay[6] = 0 != cursor.getInt(cursor
					.getColumnIndex(TimeObjDataHelper.IS_SUN));
			
			// The row's _id is passed as the last argument, after the name and the start and end
			// times.
			ObdeTiaFragmentTimeSet.setAlarm(
					context,
					isDay,
					cursor.getString(cursor.getColumnIndex(TimeObjDataHelper.NAME)),
					cursor.getInt(cursor
							.getColumnIndex(TimeObjDataHelper.START_HOUR)),
					cursor.getInt(cursor
							.getColumnIndex(TimeObjDataHelper.START_MIN)),
					cursor.getInt(cursor
							.getColumnIndex(TimeObjDataHelper.END_HOUR)),
					cursor.getInt(cursor
							.getColumnIndex(TimeObjDataHelper.END_MIN)),
					cursor.getInt(cursor.getColumnIndex(TimeObjDataHelper.ID)));
			
			cursor.moveToNext();
		}
		cursor.close();
		
		db.close();
		timeObjDataHelper.close();
	}
	
	/**
	 * The first trigger is the next local midnight, then it repeats every day. A call at 14:30
	 * fires at 00:00 the next day.
	 */
	public void setEndDateConfirmAlarm(Context context) {
		PendingIntent pendingIntent_alarm = PendingIntent
				.getBroadcast(context, RID_END_DATE_CONFIRM, new Intent(ACTION_END_DATE_CONFIRM), 0);
		
		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent_alarm);
	}
	
	
	/**
	 * Start self-control at now
	 * during - hour, min, sec
	 * 
	 * @param context A context
	 */
	public void startNow(Context context, int duringHour, int duringMin, int duringSec) {
		Intent intent = new Intent(context, ObdeTiaService.class);
		intent.putExtra("is_run_now", true);
		intent.putExtra("during_hour", duringHour);
		intent.putExtra("during_min", duringMin);
		intent.putExtra("during_sec", duringSec);
		
		// stopService ignores extras, so a running session is stopped first and then started again
		// with the new duration.
		if(ObdeTiaService.isRunning) {
			context.stopService(intent);
		}
		context.startService(intent);
	}
}
