package com.obdetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obdetia.db.TimeObjDataHelper;
import com.obdetia.service.ObdeTiaService;
import com.renvotor.obdetia.ObdeTiaMainFree;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Drives the app as a user would, from its own start. */
public class AppDriver {
	static final int[] DAY_BUTTONS = { R.id.button_mon, R.id.button_tue, R.id.button_wed, R.id.button_thu,
			R.id.button_fri, R.id.button_sat, R.id.button_sun };
	static final int[] DAY_TEXTS = { R.id.text_mon, R.id.text_tue, R.id.text_wed, R.id.text_thu, R.id.text_fri,
			R.id.text_sat, R.id.text_sun };

	/** Clears what the app keeps in static fields between tests in one sandbox. */
	public static void reset() {
		ObdeTiaService.isRunning = false;
		ObdeTiaService.isRunNow = false;
		ObdeTiaMain.isStudyTime = false;
		ObdeTiaMain.typeOfConnection = ObdeTiaMain.CONNECTION_TYPE_NONE;
		ObdeTiaMain.current_index = -1;
		ObdeTiaSuspend.thisActivity = null;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static ObdeTiaMainFree start() {
		return Robolectric.buildActivity(ObdeTiaMainFree.class).setup().get();
	}

	/** Selects a tab as a tap on its indicator does. */
	public static void tab(ObdeTiaMain main, String tag) {
		main.mTabHost.setCurrentTabByTag(tag);
	}

	public static ObdeTiaFragmentTimeSet timeSet(ObdeTiaMain main) {
		return (ObdeTiaFragmentTimeSet) main.getSupportFragmentManager().findFragmentByTag("tab_time_set");
	}

	/** Monday is 0, as in the app's day arrays. */
	public static int today() {
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/** A weekday three days from today, so that no block on it covers the present. */
	public static int otherDay() {
		return (today() + 3) % 7;
	}

	/** The editor that the main screen asked for last. */
	public static ObdeTiaTimePicker picker(Activity main) {
		ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
		return Robolectric.buildActivity(ObdeTiaTimePicker.class, request.intent).setup().get();
	}

	public static void fill(ObdeTiaTimePicker picker, String name, int startHour, int startMin, int endHour,
			int endMin, int... days) {
		picker.etLabel.setText(name);
		picker.timePickerStart.setCurrentHour(startHour);
		picker.timePickerStart.setCurrentMinute(startMin);
		picker.timePickerEnd.setCurrentHour(endHour);
		picker.timePickerEnd.setCurrentMinute(endMin);
		boolean[] wanted = new boolean[7];
		for (int day : days) {
			wanted[day] = true;
		}
		for (int i = 0; i < 7; i++) {
			if (picker.buttonDaysIsChecked[i] != wanted[i]) {
				picker.findViewById(DAY_BUTTONS[i]).performClick();
			}
		}
	}

	/** Picks a colour swatch (btn1 to btn7) in the colour dialog. */
	public static void color(ObdeTiaTimePicker picker, int buttonId) {
		picker.findViewById(R.id.button_color).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(buttonId).performClick();
	}

	/** Sets a date in the end-date dialog; month counts from 0. */
	public static void endDate(ObdeTiaTimePicker picker, int year, int month, int day) {
		picker.findViewById(R.id.button_set_date).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Presses OK. When the editor closes, its result goes back to the main screen and null is
	 * returned; otherwise the toast it showed.
	 */
	public static String ok(Activity main, ObdeTiaTimePicker picker) {
		ShadowToast.reset();
		picker.findViewById(R.id.button_ok).performClick();
		if (!picker.isFinishing()) {
			return ShadowToast.getTextOfLatestToast();
		}
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		ShadowLooper.idleMainLooper();
		return null;
	}

	/** Adds a block through the add button and the editor, and returns its row id. */
	public static long add(ObdeTiaMain main, String name, int startHour, int startMin, int endHour, int endMin,
			int... days) {
		timeSet(main).buttonAdd.performClick();
		String refused = ok(main, fillNew(main, name, startHour, startMin, endHour, endMin, days));
		if (refused != null) {
			throw new AssertionError(refused);
		}
		return lastId();
	}

	public static ObdeTiaTimePicker fillNew(ObdeTiaMain main, String name, int startHour, int startMin, int endHour,
			int endMin, int... days) {
		ObdeTiaTimePicker picker = picker(main);
		fill(picker, name, startHour, startMin, endHour, endMin, days);
		return picker;
	}

	/** The items of the quick-action popup shown last. */
	public static ViewGroup popup() {
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	public static ListView list(ObdeTiaMain main) {
		// Lays the rows out so that they can be tapped.
		ShadowLooper.idleMainLooper();
		return timeSet(main).timeObjListView;
	}

	/** The value of one column of a timeobj row, or null when the row is gone. */
	public static String column(long id, String column) {
		SQLiteDatabase db = new TimeObjDataHelper(context()).getReadableDatabase();
		Cursor c = db.query("timeobj", new String[] { column }, "_id=?", new String[] { String.valueOf(id) }, null,
				null, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	public static long lastId() {
		SQLiteDatabase db = new TimeObjDataHelper(context()).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT max(_id) FROM timeobj", null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		db.close();
		return id;
	}

	/** The daily alarm of a block, found by its request code, or null. */
	public static ShadowAlarmManager.ScheduledAlarm alarm(long id) {
		return alarmWithCode(ObdeTiaFragmentTimeSet.ALARM_REQUEST_CODE_INIT_NUM + (int) id);
	}

	public static void clearAlarms() {
		AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			am.cancel(alarm.operation);
		}
	}

	public static ShadowAlarmManager.ScheduledAlarm alarmWithCode(int requestCode) {
		AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			ShadowPendingIntent pending = shadowOf(alarm.operation);
			if (pending.getRequestCode() == requestCode) {
				return alarm;
			}
		}
		return null;
	}
}
