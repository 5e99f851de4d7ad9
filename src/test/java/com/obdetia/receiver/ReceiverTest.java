/*
 * Tests the broadcast receivers for device boot and for block end dates. The tests set rows,
 * alarms and preferences directly, send the broadcast or the alarm's pending intent, and run the
 * main looper. After boot, blocks whose end date is past are gone, every checked block has its
 * alarm again, and a daily end-date alarm is set for the next midnight. A run-now that is still
 * pending is resumed with the time left, and one that is over is cleared.
 */
package com.obdetia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.obdetia.AppDriver;
import com.obdetia.R;
import com.obdetia.db.TimeObjDataHelper;
import com.renvotor.obdetia.ObdeTiaMainFree;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	ObdeTiaMainFree main;
	int other;

	@Before
	public void setUp() {
		AppDriver.reset();
		main = AppDriver.start();
		other = AppDriver.otherDay();
	}

	/**
	 * Writes the end date straight into the timeobj row as yyyyMMdd, so no check in the picker can
	 * refuse a date in the past.
	 */
	static void setEndDate(long id, int daysFromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, daysFromToday);
		ContentValues values = new ContentValues();
		values.put("end_date", new SimpleDateFormat("yyyyMMdd").format(day.getTime()));
		new TimeObjDataHelper(AppDriver.context()).getWritableDatabase().update("timeobj", values, "_id=?",
				new String[] { String.valueOf(id) });
	}

	static void boot() {
		AppDriver.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The receiver runs on the main looper, so the idle makes its work complete before the
		// test asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void bootDropsExpiredBlocksAndSetsAlarmsAgain() {
		long kept = AppDriver.add(main, "Kept", 10, 0, 11, 0, other);
		long expired = AppDriver.add(main, "Expired", 12, 0, 13, 0, other);
		long off = AppDriver.add(main, "Off", 14, 0, 15, 0, other);
		// Unchecks the third row, "Off". Boot must then leave it without an alarm.
		AppDriver.list(main).getChildAt(2).findViewById(R.id.cb_timelist).performClick();
		setEndDate(expired, -1);
		// The alarms set by add are cleared, so any alarm found after boot was set by the
		// receiver.
		AppDriver.clearAlarms();

		boot();
		assertNull(AppDriver.column(expired, "name"));
		assertNotNull(AppDriver.alarm(kept));
		assertNull(AppDriver.alarm(off));
		// The alarm with request code 4096 is the one the test treats as the end-date alarm. It
		// must send a broadcast, repeat daily, and first fire at the next local midnight.
		ShadowAlarmManager.ScheduledAlarm endDate = AppDriver.alarmWithCode(4096);
		assertTrue(shadowOf(endDate.operation).isBroadcast());
		assertEquals(AlarmManager.INTERVAL_DAY, endDate.getIntervalMs());
		Calendar midnight = Calendar.getInstance();
		midnight.add(Calendar.DATE, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		assertEquals(midnight.getTimeInMillis(), endDate.getTriggerAtMs());
	}

	@Test
	public void bootResumesRunNowWithTheTimeLeft() {
		long id = AppDriver.add(main, "Held", 10, 0, 11, 0, other);
		AppDriver.clearAlarms();
		shadowOf(main.getApplication()).clearStartedServices();
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putLong("pref_run_now", System.currentTimeMillis() + (90 * 60 + 30) * 1000).commit();

		boot();
		Intent started = shadowOf(main.getApplication()).getNextStartedService();
		assertTrue(started.getBooleanExtra("is_run_now", false));
		// The time left is sent as hours and minutes with the seconds dropped: 90 minutes and 30
		// seconds become during_hour 1 and during_min 30.
		assertEquals(1, started.getIntExtra("during_hour", -1));
		assertEquals(30, started.getIntExtra("during_min", -1));
		// While a run-now is resumed, the block alarms are not set again.
		assertNull(AppDriver.alarm(id));

		// A run-now that is over is cleared, and the blocks get their alarms again.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putLong("pref_run_now", System.currentTimeMillis() - 1000).commit();
		boot();
		// A run-now whose end has passed is reset to 0, not removed, so reading it with a default
		// of -1 returns 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getLong("pref_run_now", -1));
		assertNotNull(AppDriver.alarm(id));
	}

	@Test
	public void endDateAlarmDeletesOnlyBlocksEndedBeforeToday() throws Exception {
		long yesterday = AppDriver.add(main, "Yesterday", 8, 0, 9, 0, other);
		long today = AppDriver.add(main, "Today", 10, 0, 11, 0, other);
		long never = AppDriver.add(main, "Never", 12, 0, 13, 0, other);
		// Boot sets the end-date alarm, which is then fired directly through its pending intent.
		boot();
		setEndDate(yesterday, -1);
		setEndDate(today, 0);

		AppDriver.alarmWithCode(4096).operation.send();
		ShadowLooper.idleMainLooper();
		assertNull(AppDriver.column(yesterday, "name"));
		// An end date of today is not before today, so that block survives. A block with no end
		// date is never deleted.
		assertEquals("Today", AppDriver.column(today, "name"));
		assertEquals("Never", AppDriver.column(never, "name"));
	}

	@Test
	public void endDateComparesYearThenMonthThenDay() {
		// The deprecated Date constructor counts years from 1900 and months from 0. A date is not
		// after itself.
		assertFalse(ObdeTiaEndDateReceiver.isAfterDate(new Date(126, 5, 15), new Date(126, 5, 15)));
		assertTrue(ObdeTiaEndDateReceiver.isAfterDate(new Date(126, 5, 15), new Date(126, 5, 14)));
		// Months 4 and 5 with days 31 and 1 are the last day of one month and the first of the
		// next. The later month wins even though its day number is smaller.
		assertTrue(ObdeTiaEndDateReceiver.isAfterDate(new Date(126, 5, 1), new Date(126, 4, 31)));
		assertTrue(ObdeTiaEndDateReceiver.isAfterDate(new Date(126, 0, 1), new Date(125, 11, 31)));
		// The earlier year decides this case, even though its month and day are larger.
		assertFalse(ObdeTiaEndDateReceiver.isAfterDate(new Date(126, 11, 31), new Date(127, 0, 1)));
		assertFalse(ObdeTiaEndDateReceiver.isAfterDate(new Date(126, 4, 31), new Date(126, 5, 1)));
	}
}
