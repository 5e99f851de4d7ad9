/*
 * Tests the settings tab through its preference list and dialogs. List positions select the
 * settings; tap clicks a position and idles the looper, choose also picks an entry in the dialog
 * that opens. chooseHour picks an hour and confirms the warning it raises, returning the warning
 * text. One test checks stored values, summaries and a warning that survives recreation. The other
 * checks the rule that refuses changes during a session unless the USB, AC or time exception
 * applies; isRunningAndExceptionState returns true while changes are refused.
 */
package com.obdetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.renvotor.obdetia.ObdeTiaMainFree;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Positions in the six-item list asserted below.
	 */
	static final int START_NOTI = 0, EXCEPTION = 2, NO_HOME = 3;
	ActivityController<ObdeTiaMainFree> controller;
	ObdeTiaMainFree main;
	ListView list;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		AppDriver.reset();
		controller = Robolectric.buildActivity(ObdeTiaMainFree.class).setup();
		main = controller.get();
		AppDriver.tab(main, "tab_setting");
		ShadowLooper.idleMainLooper();
		list = (ListView) main.findViewById(android.R.id.list);
		// The default SharedPreferences are where the setting screen stores its values.
		prefs = PreferenceManager.getDefaultSharedPreferences(main);
	}

	Preference item(int position) {
		return (Preference) list.getAdapter().getItem(position);
	}

	void tap(int position) {
		// No row view is passed; the position alone picks the Preference that handles the click.
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Taps a list setting and picks one entry of its dialog. */
	void choose(int position, int entry) {
		tap(position);
		// The latest alert dialog is the list dialog that the tap just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		ShadowLooper.idleMainLooper();
	}

	/** Picks an hour in the time-exception list, then confirms the warning naming it. */
	String chooseHour(int hour) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(hour);
		ShadowLooper.idleMainLooper();
		// Picking an hour opens a warning, which becomes the latest dialog.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(warning).getMessage().toString();
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return message;
	}

	@Test
	public void choicesAreStoredAndSummarized() {
		assertEquals(6, list.getCount());
		// Before any choice the summaries show the defaults: no start notice and the USB
		// exception.
		assertEquals("None", item(START_NOTI).getSummary().toString());
		assertEquals("While USB is connected", item(EXCEPTION).getSummary().toString());

		// Entry 1 of the start-notice list is stored as noti_sound.
		choose(START_NOTI, 1);
		assertEquals("noti_sound", prefs.getString("pref_noti_start", null));
		assertEquals("Sound", item(START_NOTI).getSummary().toString());

		// The time exception is stored only when its warning is confirmed. The current hour is
		// picked: other hours lock the settings.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// At 9 this gives "09:00 ~ 10:00"; at 23 the end reads 24:00, since hour + 1 is not
		// wrapped.
		String hours = String.format("%02d:00 ~ %02d:00", hour, hour + 1);
		// Entry 3 opens the hour list; until the warning is confirmed the stored state stays
		// exception_usb.
		choose(EXCEPTION, 3);
		assertEquals("exception_usb", prefs.getString("pref_exception_state", null));
		assertEquals(main.getString(R.string.dialog_warn_except_time, hours), chooseHour(hour));
		assertEquals("exception_time", prefs.getString("pref_exception_state", null));
		assertEquals(hour, prefs.getInt("pref_time_exception", -1));
		assertEquals("During one hour : " + hours, item(EXCEPTION).getSummary().toString());

		// A reopened tab shows it, and the hour list opens on the stored hour.
		AppDriver.tab(main, "tab_time_set");
		AppDriver.tab(main, "tab_setting");
		list = (ListView) main.findViewById(android.R.id.list);
		assertEquals("During one hour : " + hours, item(EXCEPTION).getSummary().toString());
		choose(EXCEPTION, 3);
		// The hour list opens with the stored hour checked.
		assertEquals(hour, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());

		// Choosing AC clears the hour to -1; the default 0 passed to getInt shows that -1 was
		// written.
		choose(EXCEPTION, 2);
		assertEquals("exception_ac", prefs.getString("pref_exception_state", null));
		assertEquals(-1, prefs.getInt("pref_time_exception", 0));
		assertEquals("While AC is connected", item(EXCEPTION).getSummary().toString());

		// The tap toggles the no-home setting on.
		tap(NO_HOME);
		assertTrue(prefs.getBoolean("pref_no_home", false));

		// A warning that comes back with the recreated screen still stores the hour.
		choose(EXCEPTION, 3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(hour);
		ShadowLooper.idleMainLooper();
		// The screen is recreated while the warning is open; ManagedDialogShadow lets Android's
		// own showDialog bring it back.
		main = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		// The latest dialog is the restored warning, and confirming it must still store the hour.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(hour, prefs.getInt("pref_time_exception", -1));
		list = (ListView) main.findViewById(android.R.id.list);
		assertEquals("During one hour : " + hours, item(EXCEPTION).getSummary().toString());
	}

	String lastDialogMessage() {
		CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		// List dialogs have no message, so null is returned then.
		return message == null ? null : message.toString();
	}

	@Test
	public void lockRuleRefusesChangesDuringStudyTimeUnlessAnExceptionApplies() {
		// The no-home setting is turned on and no exception is chosen before the session is
		// marked.
		tap(NO_HOME);
		choose(EXCEPTION, 0);
		// As a running session sets it.
		ObdeTiaMain.isStudyTime = true;
		String ban = main.getString(R.string.dialog_ban_modify);

		// The refused choice shows the ban dialog and leaves exception_none stored.
		choose(EXCEPTION, 1);
		assertEquals(ban, lastDialogMessage());
		assertEquals("exception_none", prefs.getString("pref_exception_state", null));
		// Refused as well, so the setting stays on.
		tap(NO_HOME);
		assertEquals(ban, lastDialogMessage());
		assertTrue(prefs.getBoolean("pref_no_home", false));

		// With the USB exception and a USB plug, the same changes go through.
		prefs.edit().putString("pref_exception_state", "exception_usb").commit();
		main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged",
				BatteryManager.BATTERY_PLUGGED_USB));
		ShadowLooper.idleMainLooper();
		// False means changes are allowed.
		assertFalse(ObdeTiaMain.isRunningAndExceptionState(main));
		tap(NO_HOME);
		// The default true passed to getBoolean shows that false was stored by the toggle.
		assertFalse(prefs.getBoolean("pref_no_home", true));
		// An AC plug does not count for the USB exception.
		main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged",
				BatteryManager.BATTERY_PLUGGED_AC));
		ShadowLooper.idleMainLooper();
		// With an AC plug the USB exception no longer applies, so changes are refused again.
		assertTrue(ObdeTiaMain.isRunningAndExceptionState(main));

		// The time exception unlocks during its hour only, with or without a session.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		prefs.edit().putString("pref_exception_state", "exception_time").putInt("pref_time_exception", hour)
				.commit();
		// The stored hour is the current one, so changes go through.
		assertFalse(ObdeTiaMain.isRunningAndExceptionState(main));
		// (hour + 1) % 24 turns 23 into 0, so the stored hour is never the current one.
		prefs.edit().putInt("pref_time_exception", (hour + 1) % 24).commit();
		ObdeTiaMain.isStudyTime = false;
		assertTrue(ObdeTiaMain.isRunningAndExceptionState(main));
	}
}
