/*
 * Tests the study session service end to end. A session is started through run-now, a block alarm,
 * boot, or app launch. The test runs the service's start command through a ServiceController and
 * reads what it produced: the foreground notification, the stop alarm, the started suspend screen,
 * and which foreground apps it blocks. One controller is kept per test and reused, so later
 * commands reach the same service instance. tearDown destroys it and waits for its poller thread.
 * setUp shifts the default time zone so that local time is near noon, and blocks built around now
 * then fit within one day.
 */
package com.obdetia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import com.obdetia.AppDriver;
import com.obdetia.ObdeTiaFragmentTimeSet;
import com.obdetia.ObdeTiaMain;
import com.obdetia.ObdeTiaTimePicker;
import com.obdetia.R;
import com.obdetia.db.ExceptionDataHelper;
import com.renvotor.obdetia.ObdeTiaMainFree;
import com.renvotor.obdetia.ObdeTiaSuspendFree;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/**
	 * The main activity started in setUp. Its application shadow records started and stopped
	 * services and activities.
	 */
	ObdeTiaMainFree main;
	/**
	 * Null until runStartedService first creates the service, or until a test builds one directly.
	 */
	ServiceController<ObdeTiaService> controller;
	/**
	 * The default zone before setUp changed it. tearDown restores it.
	 */
	TimeZone zone;

	@Before
	public void setUp() {
		// The blocks built around now must fit in one day: a fixed-offset zone makes it mid-day.
		zone = TimeZone.getDefault();
		// This is the offset that makes the current local time close to 12:00. At 15:20 UTC, 920
		// minutes, the offset is 720 - 920 = -200, and the zone becomes "GMT-03:20".
		int offset = 12 * 60 - (int) (System.currentTimeMillis() / 60000 % (24 * 60));
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
				Math.abs(offset) / 60, Math.abs(offset) % 60)));
		AppDriver.reset();
		main = AppDriver.start();
	}

	@After
	public void tearDown() throws InterruptedException {
		if (controller != null) {
			controller.destroy();
			// The poller thread is joined after destroy, so it cannot keep running into the next
			// test.
			if (controller.get().mThread != null) {
				controller.get().mThread.join();
			}
		}
		TimeZone.setDefault(zone);
	}

	/** Runs the service for the intent that the app started last, and returns that intent. */
	Intent runStartedService() {
		Intent intent = null;
		// Drains the queue of started services and keeps the last intent. Intents started earlier,
		// such as one from add, are dropped.
		for (Intent next; (next = shadowOf(main.getApplication()).getNextStartedService()) != null;) {
			intent = next;
		}
		if (controller == null) {
			// The service is created only once, so its fields and poller carry over between
			// commands in the same test.
			controller = Robolectric.buildService(ObdeTiaService.class, intent).create();
		}
		controller.withIntent(intent).startCommand(0, 1);
		return intent;
	}

	/** Fires an alarm the app set, and runs the service for it. */
	Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		return runStartedService();
	}

	Intent nextSuspendScreen() {
		Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
		// Skips any started activity that is not the suspend screen. It returns null once the
		// queue is empty.
		while (intent != null && !ObdeTiaSuspendFree.class.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(main.getApplication()).getNextStartedActivity();
		}
		return intent;
	}

	void runNow(int hour, int minute) {
		AppDriver.timeSet(main).buttonRunNow.performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picked time is the run-now's length as hours and minutes, not a time of day.
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static int nowMinutes() {
		Calendar now = Calendar.getInstance();
		// Minutes since local midnight, read in the zone set by setUp.
		return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
	}

	/** Adds a block for today from the current minute on. */
	long addBlockCoveringNow(String name) {
		int start = nowMinutes();
		// The end is capped at 23:59 so that the block stays within today. At 12:00 the block runs
		// from 720 to 750.
		int end = Math.min(start + 30, 23 * 60 + 59);
		return AppDriver.add(main, name, start / 60, start % 60, end / 60, end % 60, AppDriver.today());
	}

	@Test
	public void runNowStartsSessionAndStopEndsIt() {
		ShadowToast.reset();
		runNow(0, 0);
		// A length of 0:00 is refused with a toast, and no service is started.
		assertEquals(main.getString(R.string.toast_input_number), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main.getApplication()).peekNextStartedService());

		runNow(1, 30);
		long expectedEnd = System.currentTimeMillis() + 90 * 60 * 1000;
		Intent started = runStartedService();
		assertTrue(started.getBooleanExtra("is_run_now", false));
		ObdeTiaService service = controller.get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertEquals(main.getString(R.string.toast_study_start), ShadowToast.getTextOfLatestToast());
		long runNowEnd = PreferenceManager.getDefaultSharedPreferences(main).getLong("pref_run_now", 0);
		// The stored end is compared with the expected end to within 5 seconds, which allows for
		// time spent between the click and the check.
		assertTrue(Math.abs(runNowEnd - expectedEnd) < 5000);
		ObdeTiaFragmentTimeSet timeSet = AppDriver.timeSet(main);
		assertEquals(main.getString(R.string.button_stop_now), timeSet.buttonRunNow.getText().toString());
		Intent suspend = nextSuspendScreen();
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(runNowEnd);
		assertEquals(end.get(Calendar.HOUR_OF_DAY), suspend.getIntExtra("end_hour", -1));
		assertEquals(end.get(Calendar.MINUTE), suspend.getIntExtra("end_min", -1));

		// Locked: no exception applies while the device is unplugged.
		timeSet.buttonRunNow.performClick();
		assertEquals(main.getString(R.string.dialog_ban_modify),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(main.getString(R.string.button_stop_now), timeSet.buttonRunNow.getText().toString());

		// The default USB exception unlocks it once a USB plug is reported.
		main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged",
				BatteryManager.BATTERY_PLUGGED_USB));
		ShadowLooper.idleMainLooper();
		timeSet.buttonRunNow.performClick();
		// Stopping resets pref_run_now to 0, stops the service, and puts the button label back to
		// run-now.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getLong("pref_run_now", -1));
		assertEquals(ObdeTiaService.class.getName(),
				shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(main.getString(R.string.button_run_now), timeSet.buttonRunNow.getText().toString());

		// In a fresh service, the next block is the first that ends after the run-now's end.
		controller.destroy();
		// With the controller set to null, the next runStartedService builds a new service
		// instance.
		controller = null;
		int now = nowMinutes();
		AppDriver.add(main, "Morning", 0, 0, now / 60, now % 60, AppDriver.today());
		// The run-now ends at now + 10. Morning ends at now, before that point, so Evening (now +
		// 11 to now + 12) is the first block that ends after it. At now = 720, Evening starts at
		// 731.
		AppDriver.add(main, "Evening", (now + 11) / 60, (now + 11) % 60, (now + 12) / 60, (now + 12) % 60,
				AppDriver.today());
		shadowOf(main.getApplication()).clearNextStartedActivities();
		runNow(0, 10);
		runStartedService();
		suspend = nextSuspendScreen();
		assertEquals("Evening", suspend.getStringExtra("next_name"));
		assertEquals((now + 11) / 60, suspend.getIntExtra("next_hour", -1));
		assertEquals((now + 11) % 60, suspend.getIntExtra("next_min", -1));
	}

	@Test
	public void blockAlarmStartsSessionAndStopAlarmEndsIt() throws Exception {
		int today = AppDriver.today();
		long id = AppDriver.add(main, "Physics", 10, 0, 11, 0, today);
		AppDriver.add(main, "Chemistry", 12, 0, 13, 0, today);
		shadowOf(main.getApplication()).clearStartedServices();

		// The alarm's pending intent starts the service, and runStartedService then runs it.
		// AppDriver's add set the alarm for the block's start.
		fire(AppDriver.alarm(id));
		ObdeTiaService service = controller.get();
		assertTrue(ObdeTiaService.isRunning);
		assertTrue(ObdeTiaMain.isStudyTime);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(String.format(main.getString(R.string.text_display_name), "Physics"),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_stat_ban_noti, notification.icon);
		Intent suspend = nextSuspendScreen();
		assertEquals("Physics", suspend.getStringExtra("name"));
		assertEquals("Chemistry", suspend.getStringExtra("next_name"));
		assertEquals(12, suspend.getIntExtra("next_hour", -1));

		ShadowAlarmManager.ScheduledAlarm stop = AppDriver.alarmWithCode(0);
		Calendar trigger = Calendar.getInstance();
		trigger.setTimeInMillis(stop.getTriggerAtMs());
		// The block ends at 11:00, and the stop alarm is set one second earlier, at 10:59:59.
		assertEquals(10, trigger.get(Calendar.HOUR_OF_DAY));
		assertEquals(59, trigger.get(Calendar.MINUTE));
		assertEquals(59, trigger.get(Calendar.SECOND));

		fire(stop);
		assertFalse(ObdeTiaMain.isStudyTime);
		assertTrue(shadowOf(service).isForegroundStopped());
		// The stop alarm takes the service out of the foreground and makes it stop itself, and
		// isStudyTime is cleared.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** The platform refuses the airplane-mode broadcast, and the session still starts and ends. */
	@Test
	@Config(shadows = AirplaneBroadcastShadow.class)
	public void settingsShapeNotificationAirplaneModeAndEnd() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_no_noti_icon", true)
				.putString("pref_noti_start", "noti_sound_and_vibration").putString("pref_noti_end", "noti_vibration")
				.putBoolean("pref_airplane_mode", true).commit();
		long id = AppDriver.add(main, "Physics", 10, 0, 11, 0, AppDriver.today());
		fire(AppDriver.alarm(id));
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		// With pref_no_noti_icon set, the notification uses the transparent icon. With the start
		// setting, sound and vibration are both requested through defaults.
		assertEquals(R.drawable.transparent, notification.icon);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
		// The airplane-mode setting is switched on even though the shadow makes the broadcast
		// throw.
		assertEquals(1, Settings.System.getInt(main.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));

		fire(AppDriver.alarmWithCode(0));
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		// The end setting asks for vibration only, and it runs for 1000 ms. The airplane-mode
		// setting goes back to 0.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		assertEquals(0, Settings.System.getInt(main.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1));
	}

	@Test
	public void alarmOfUncheckedOrOtherDayBlockStartsNoSession() throws Exception {
		long id = AppDriver.add(main, "Physics", 10, 0, 11, 0, AppDriver.today());
		// The intent is taken from the alarm before the block is unchecked, so it names a block
		// that is now off.
		Intent stale = shadowOf(AppDriver.alarm(id).operation).getSavedIntent();
		AppDriver.list(main).getChildAt(0).findViewById(R.id.cb_timelist).performClick();
		controller = Robolectric.buildService(ObdeTiaService.class, stale).create().startCommand(0, 1);
		// The block is off, so the service stops itself and never shows a notification.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertNull(shadowOf(controller.get()).getLastForegroundNotification());
		controller.destroy();

		long other = AppDriver.add(main, "Chemistry", 12, 0, 13, 0, (AppDriver.today() + 1) % 7);
		controller = Robolectric.buildService(ObdeTiaService.class,
				shadowOf(AppDriver.alarm(other).operation).getSavedIntent()).create().startCommand(0, 1);
		assertNull(shadowOf(controller.get()).getLastForegroundNotification());
		assertFalse(ObdeTiaService.isRunning);
		assertNull(nextSuspendScreen());
	}

	@Test
	public void lastBlockOfTheDayShowsNothingNext() throws Exception {
		long id = AppDriver.add(main, "Late", 22, 0, 23, 0, AppDriver.today());
		fire(AppDriver.alarm(id));
		Intent suspend = nextSuspendScreen();
		// After the day's last block there is no next block, and no next_name extra is sent.
		assertNull(suspend.getStringExtra("next_name"));
		ObdeTiaSuspendFree screen = Robolectric.buildActivity(ObdeTiaSuspendFree.class, suspend).setup().get();
		// With no next block, the screen shows text_next followed by a space and text_nothing.
		assertEquals(main.getString(R.string.text_next) + " " + main.getString(R.string.text_nothing),
				((android.widget.TextView) screen.findViewById(R.id.tv_next_schedule)).getText().toString());
	}

	@Test
	public void stopAlarmAfterRunNowHandsOverToBlockCoveringNow() throws Exception {
		runNow(0, 10);
		runStartedService();
		// The block is added after the run-now started, so the run-now's stop alarm is the one
		// that fires first.
		long id = addBlockCoveringNow("Biology");
		shadowOf(main.getApplication()).clearStartedServices();

		fire(AppDriver.alarmWithCode(0));
		ObdeTiaService service = controller.get();
		// When the run-now ends inside a block, the service keeps running and takes over that
		// block's name and id.
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertFalse(ObdeTiaService.isRunNow);
		assertEquals("Biology", service.name);
		assertEquals(id, service.id);
		Calendar trigger = Calendar.getInstance();
		trigger.setTimeInMillis(AppDriver.alarmWithCode(0).getTriggerAtMs());
		// The new stop alarm is one minute before the block's end, compared in minutes of the day.
		assertEquals(service.endHour * 60 + service.endMin - 1,
				trigger.get(Calendar.HOUR_OF_DAY) * 60 + trigger.get(Calendar.MINUTE));
	}

	@Test
	public void launchDuringBlockStartsSession() {
		long id = addBlockCoveringNow("History");
		shadowOf(main.getApplication()).clearStartedServices();
		// The flag is set to false, so only the launch check can set it to true again.
		ObdeTiaMain.isStudyTime = false;

		// A new main activity finds the checked block that covers now and starts the service for
		// it, with its id and name.
		AppDriver.start();
		Intent started = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(id, started.getLongExtra("id", -1));
		assertEquals("History", started.getStringExtra("name"));
		assertTrue(ObdeTiaMain.isStudyTime);
	}

	/**
	 * Stops the service's poller. Its SystemClock.sleep moves Robolectric's clock on, and a check
	 * from the test is then the only one.
	 */
	static void stopPolling(ObdeTiaService service) throws InterruptedException {
		service.mStop = false;
		service.mThread.join();
	}

	@Test
	public void launchOutsideBlocksStartsNothingButPendingRunNowCountsAsStudyTime() {
		int start = nowMinutes();
		int end = Math.min(start + 30, 23 * 60 + 59);
		// This block covers now but is set for tomorrow's day index.
		AppDriver.add(main, "Elsewhere", start / 60, start % 60, end / 60, end % 60, (AppDriver.today() + 1) % 7);
		addBlockCoveringNow("Off");
		// The list's second row is the "Off" block. Unchecking it leaves no checked block that
		// covers now today.
		AppDriver.list(main).getChildAt(1).findViewById(R.id.cb_timelist).performClick();
		shadowOf(main.getApplication()).clearStartedServices();

		AppDriver.start();
		assertNull(shadowOf(main.getApplication()).peekNextStartedService());
		assertFalse(ObdeTiaMain.isStudyTime);

		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putLong("pref_run_now", System.currentTimeMillis() + 60000).commit();
		AppDriver.start();
		assertTrue(ObdeTiaMain.isStudyTime);
	}

	@Test
	public void emergencyReopensSuspendScreenAfterSixtySeconds() throws Exception {
		runNow(1, 0);
		runStartedService();
		stopPolling(controller.get());
		shadowOf(main.getApplication()).clearNextStartedActivities();

		controller.withIntent(new Intent(main, ObdeTiaService.class).putExtra(ObdeTiaService.SERVICE_TYPE,
				ObdeTiaService.SERVICE_TYPE_START_EMERGENCY)).startCommand(0, 2);
		// After 59 seconds the screen has not reopened, and during that time no foreground app is
		// blocked.
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertNull(nextSuspendScreen());
		// Within the window no app is blocked; after it they are again.
		assertFalse(blocks(controller.get(), "com.example.game"));
		// One more second reaches 60 seconds, and the suspend screen opens again.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotNull(nextSuspendScreen());
		assertTrue(blocks(controller.get(), "com.example.game2"));
	}

	static ActivityManager.RunningAppProcessInfo foreground(String pkg) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, 1,
				new String[] { pkg });
		// Foreground importance is the state that the service's check looks for.
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		return info;
	}

	void toForeground(String pkg) {
		ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(foreground(pkg)));
	}

	@Test
	public void pollingBringsSuspendScreenBackOverAnotherApp() throws Exception {
		ActivityManager.RunningAppProcessInfo game = foreground("com.example.game");
		game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		// Set before the poller runs: Robolectric hands it this very list.
		shadowOf(am).setProcesses(Arrays.asList(foreground(main.getPackageName()), game));
		runNow(1, 0);
		runStartedService();
		// Lets the poller take the present apps as its baseline.
		Thread.sleep(200);
		shadowOf(main.getApplication()).clearNextStartedActivities();

		// The process object in the shared list is changed in place, so the running poller sees it
		// come to the front.
		game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		Intent suspend = null;
		// Polls up to 50 times at 100 ms each, about 5 seconds in all, for the poller thread to
		// start the suspend screen.
		for (int i = 0; i < 50 && suspend == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			suspend = nextSuspendScreen();
		}
		assertNotNull(suspend);
	}

	static ResolveInfo activityOf(String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		return info;
	}

	/** True when the app in front makes the running session show its suspend screen again. */
	boolean blocks(ObdeTiaService service, String pkg) {
		shadowOf(main.getApplication()).clearNextStartedActivities();
		toForeground(pkg);
		// A single check run directly, with false as its argument. The suspend screen is started
		// only when the app in front is blocked.
		service.checkCurrentActivity(false);
		return nextSuspendScreen() != null;
	}

	@Test
	public void foregroundCheckSparesLauncherPhoneSmsExceptedAppsAndItself() throws Exception {
		// Registers a launcher, a dialer and an SMS app with the package manager. The service must
		// spare each of them.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), activityOf("com.example.launcher"));
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL),
				activityOf("com.example.dialer"));
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"), activityOf("com.example.sms"));
		ContentValues values = new ContentValues();
		values.put("name", "com.example.notes");
		// An app stored in the exceptions table is not blocked during a session.
		new ExceptionDataHelper(main).getWritableDatabase().insert("exceptions", null, values);

		runNow(1, 0);
		// The intent is kept so that the same run-now can be started again in a new service later
		// in the test.
		Intent runNow = runStartedService();
		ObdeTiaService service = controller.get();
		stopPolling(service);

		assertTrue(blocks(service, "com.example.game"));
		assertFalse(blocks(service, "com.example.launcher"));
		assertFalse(blocks(service, "com.example.dialer"));
		assertFalse(blocks(service, "com.example.sms"));
		assertFalse(blocks(service, "com.example.notes"));
		// The app's own package is never blocked.
		assertFalse(blocks(service, main.getPackageName()));
		assertTrue(blocks(service, "com.example.game2"));
		// An app that leaves the foreground and comes back is blocked again.
		ActivityManager.RunningAppProcessInfo gone = foreground("com.example.game2");
		gone.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(gone));
		// The service sees game2 in the background, so game2's next return to the front counts as
		// new and is blocked again.
		service.checkCurrentActivity(false);
		assertTrue(blocks(service, "com.example.game2"));

		// With no home button, launchers are blocked too.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_no_home", true).commit();
		controller.destroy();
		// A new service reads pref_no_home when it is created, and with that setting the launcher
		// is blocked too.
		controller = Robolectric.buildService(ObdeTiaService.class, runNow).create().startCommand(0, 1);
		service = controller.get();
		stopPolling(service);
		assertTrue(blocks(service, "com.example.launcher"));
	}

	@Test
	public void editOfBlockCoveringNowStopsItsSessionOnlyOnceAccepted() {
		long id = addBlockCoveringNow("Art");
		ListView list = AppDriver.list(main);
		list.performItemClick(list.getChildAt(0), 0, id);
		AppDriver.popup().getChildAt(1).performClick();
		ObdeTiaTimePicker picker = AppDriver.picker(main);
		int now = nowMinutes();
		// A zero-length edit is refused with error_time_add, and the running block's service is
		// not stopped.
		AppDriver.fill(picker, "Art", now / 60, now % 60, now / 60, now % 60, AppDriver.today());
		assertEquals(main.getString(R.string.error_time_add), AppDriver.ok(main, picker));
		assertNull(shadowOf(main.getApplication()).getNextStoppedService());

		AppDriver.fill(picker, "Art", now / 60, now % 60, (now + 40) / 60, (now + 40) % 60, AppDriver.today());
		// Once the edit is accepted and stored, the service running for the edited block is
		// stopped.
		assertNull(AppDriver.ok(main, picker));
		assertNotNull(shadowOf(main.getApplication()).getNextStoppedService());
	}
}
