/*
 * Tests the time-set fragment of the main screen. It adds, edits, deletes and switches study
 * blocks through AppDriver, then checks the result in three places: the stored row, the repeating
 * alarm, and the list row. Each test starts with a new main activity and a day index, other, from
 * AppDriver.otherDay(). The tests put blocks on that day, or on (other + 1) % 7 when a second day
 * is needed. The tests also cover refusals, the lock while a session runs, and the merge of each
 * day's windows that is passed to the editor.
 */
package com.obdetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obdetia.timeobj.ParcelableTimeObjList;
import com.obdetia.timeobj.TimeObj;
import com.renvotor.obdetia.ObdeTiaMainFree;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeSetTest {
	/**
	 * The main activity started in setUp. The helpers look up its fragment, picker, list and
	 * popup.
	 */
	ObdeTiaMainFree main;
	/**
	 * The day index (0 to 6) that the blocks are set on.
	 */
	int other;

	@Before
	public void setUp() {
		AppDriver.reset();
		main = AppDriver.start();
		other = AppDriver.otherDay();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void addStoresCheckedRowSetsAlarmAndListsIt() {
		AppDriver.timeSet(main).buttonAdd.performClick();
		ObdeTiaTimePicker picker = AppDriver.picker(main);
		assertTrue(picker.isAddEntry);
		// The block gets day indices 0 and 2 as well as other, so it has at least two days
		// checked.
		AppDriver.fill(picker, "Maths", 13, 5, 14, 30, 0, 2, other);
		AppDriver.color(picker, R.id.btn5);
		Calendar next = Calendar.getInstance();
		next.add(Calendar.YEAR, 1);
		// The month is 0-based here. Month 2 and day 9 are stored as "MM" = 03 and "dd" = 09 in
		// the end_date column, as checked below.
		AppDriver.endDate(picker, next.get(Calendar.YEAR), 2, 9);
		// ok returns the error text that the picker shows, or null when the block is accepted and
		// stored.
		assertNull(AppDriver.ok(main, picker));
		long id = AppDriver.lastId();
		// An empty name is accepted. The list then shows the default name text_study_time for this
		// block, as checked further down.
		long second = AppDriver.add(main, "", 8, 0, 9, 0, (other + 1) % 7);

		assertEquals("1", AppDriver.column(id, "checked"));
		assertEquals("Maths", AppDriver.column(id, "name"));
		assertEquals("1", AppDriver.column(id, "is_wednesday"));
		// The stored date is the year followed by zero-padded month and day (yyyyMMdd), so the
		// 0-based month 2 becomes "03".
		assertEquals(next.get(Calendar.YEAR) + "0309", AppDriver.column(id, "end_date"));
		assertEquals(String.valueOf(main.getResources().getColor(R.color.blue)), AppDriver.column(id, "color"));

		ShadowAlarmManager.ScheduledAlarm alarm = AppDriver.alarm(id);
		// Block alarms repeat daily, and the first trigger is set at the block's start hour and
		// minute.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar trigger = Calendar.getInstance();
		trigger.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(13, trigger.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, trigger.get(Calendar.MINUTE));
		assertNotNull(AppDriver.alarm(second));

		ListView list = AppDriver.list(main);
		assertEquals(2, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("Maths", text(row, R.id.text_name));
		// Times are shown as "am" or "pm" followed by a 12-hour time with no leading zero. 13:05
		// becomes "pm 1:05".
		assertEquals("pm 1:05", text(row, R.id.text_start));
		assertEquals("pm 2:30", text(row, R.id.text_end));
		assertEquals(0xFFFF4500, ((TextView) row.findViewById(R.id.text_wed)).getCurrentTextColor());
		// This picks a day index that is not among 0, 2 and other: it is 1, unless other is 1, in
		// which case it is 3. That day's label must have the unchecked text color.
		int off = other == 1 ? 3 : 1;
		assertEquals(0xFFCCCCCC, ((TextView) row.findViewById(AppDriver.DAY_TEXTS[off])).getCurrentTextColor());
		assertEquals(R.drawable.shape_color_blue,
				shadowOf(row.findViewById(R.id.iv_color).getBackground()).getCreatedFromResId());
		assertEquals("~ " + next.get(Calendar.YEAR) + "-03-09", text(row, R.id.text_end_date));
		View secondRow = list.getChildAt(1);
		assertEquals(main.getString(R.string.text_study_time), text(secondRow, R.id.text_name));
		assertEquals("am 8:00", text(secondRow, R.id.text_start));
		// Two checked blocks and no unchecked ones leave the toggle for all blocks in its checked
		// state.
		assertTrue(AppDriver.timeSet(main).tbAll.isChecked());
	}

	@Test
	public void refusalsStoreNothing() {
		AppDriver.add(main, "Held", 10, 0, 11, 0, other);
		ObdeTiaFragmentTimeSet timeSet = AppDriver.timeSet(main);

		timeSet.buttonAdd.performClick();
		// A start time after the end time is refused with error_time_add before any other check is
		// made.
		ObdeTiaTimePicker picker = AppDriver.fillNew(main, "Reversed", 11, 0, 10, 0, other);
		assertEquals(main.getString(R.string.error_time_add), AppDriver.ok(main, picker));
		// This range shares 10:30 to 11:00 with "Held" on other, so it is refused even though a
		// second day is also picked.
		AppDriver.fill(picker, "Overlap", 10, 30, 11, 30, (other + 1) % 7, other);
		assertEquals(main.getString(R.string.error_time_overlaped), AppDriver.ok(main, picker));
		// No day is passed, so every day is unchecked, and the picker refuses the block with
		// error_all_day_false.
		AppDriver.fill(picker, "No day", 12, 0, 13, 0);
		assertEquals(main.getString(R.string.error_all_day_false), AppDriver.ok(main, picker));

		// The same hours on another day, and touching hours on the same day, are no overlap.
		AppDriver.fill(picker, "Touching", 11, 0, 12, 0, (other + 1) % 7, other);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		ShadowToast.reset();
		// An end date before today is not kept. A toast warns the user and the label goes back to
		// text_no_date, so the stored end_date stays null.
		AppDriver.endDate(picker, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
				yesterday.get(Calendar.DATE));
		assertEquals(main.getString(R.string.toast_warn_past), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.text_no_date), picker.tvEndDate.getText().toString());
		assertNull(AppDriver.ok(main, picker));
		// Only "Held" and "Touching" are stored. The three refused attempts added nothing.
		assertEquals(2, AppDriver.list(main).getCount());
		assertNull(AppDriver.column(AppDriver.lastId(), "end_date"));
	}

	@Test
	public void editFromPopupAndContextMenuUpdatesRowAndAlarm() {
		long id = AppDriver.add(main, "Old", 10, 0, 11, 0, other);
		ListView list = AppDriver.list(main);
		// A tap on a row opens a popup. The tests use its children at index 0 to delete, 1 to
		// edit, and 2 to check the block.
		list.performItemClick(list.getChildAt(0), 0, id);
		ViewGroup popup = AppDriver.popup();
		// The popup must show exactly three actions. The indices used by the tests depend on that
		// count.
		assertEquals(3, popup.getChildCount());
		popup.getChildAt(1).performClick();

		ObdeTiaTimePicker picker = AppDriver.picker(main);
		assertFalse(picker.isAddEntry);
		assertEquals("Old", picker.etLabel.getText().toString());
		// An edit opens the picker with the block's stored values, not with defaults. isAddEntry
		// is false, so accepting updates the existing row.
		assertEquals(10, (int) picker.timePickerStart.getCurrentHour());
		assertEquals(11, (int) picker.timePickerEnd.getCurrentHour());
		assertTrue(picker.buttonDaysIsChecked[other]);
		AppDriver.fill(picker, "New", 15, 0, 16, 0, other);
		assertNull(AppDriver.ok(main, picker));
		assertEquals("New", AppDriver.column(id, "name"));
		Calendar trigger = Calendar.getInstance();
		trigger.setTimeInMillis(AppDriver.alarm(id).getTriggerAtMs());
		// Accepting an edit sets the block's alarm again for the new start hour.
		assertEquals(15, trigger.get(Calendar.HOUR_OF_DAY));

		// The context menu opens the same editor, loaded with the values stored by the edit above.
		contextMenu(main, 0, 0);
		picker = AppDriver.picker(main);
		assertEquals("New", picker.etLabel.getText().toString());
		AppDriver.fill(picker, "Newer", 17, 0, 18, 0, other);
		assertNull(AppDriver.ok(main, picker));
		assertEquals("Newer", text(AppDriver.list(main).getChildAt(0), R.id.text_name));
		trigger.setTimeInMillis(AppDriver.alarm(id).getTriggerAtMs());
		assertEquals(17, trigger.get(Calendar.HOUR_OF_DAY));
	}

	/** Long-presses a row and picks an item of its context menu: 0 modify, 1 delete. */
	static void contextMenu(ObdeTiaMain main, int row, int item) {
		// performLongClick returns true only if a handler consumed the long press, which is the
		// one that opens the menu.
		assertTrue(AppDriver.list(main).getChildAt(row).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void deleteFromPopupAndContextMenuDropsRowAndAlarm() {
		long first = AppDriver.add(main, "First", 10, 0, 11, 0, other);
		long second = AppDriver.add(main, "Second", 12, 0, 13, 0, other);
		ListView list = AppDriver.list(main);
		list.performItemClick(list.getChildAt(0), 0, first);
		AppDriver.popup().getChildAt(0)
				.performClick();
		// A deleted row reads back as null in every column, and its alarm is cancelled.
		assertNull(AppDriver.column(first, "name"));
		assertNull(AppDriver.alarm(first));
		assertEquals(1, AppDriver.list(main).getCount());

		contextMenu(main, 0, 1);
		assertNull(AppDriver.column(second, "name"));
		assertNull(AppDriver.alarm(second));
		// With every block deleted, the toggle for all blocks is left unchecked.
		assertFalse(AppDriver.timeSet(main).tbAll.isChecked());
	}

	@Test
	public void checkboxPopupAndAllToggleSwitchBlocks() {
		long first = AppDriver.add(main, "First", 10, 0, 11, 0, other);
		long second = AppDriver.add(main, "Second", 12, 0, 13, 0, other);
		ObdeTiaFragmentTimeSet timeSet = AppDriver.timeSet(main);
		assertTrue(timeSet.tbAll.isChecked());

		// Unchecking one block sets its checked column to "0", cancels its alarm, and clears the
		// toggle for all blocks, because not every block is on any more.
		AppDriver.list(main).getChildAt(0).findViewById(R.id.cb_timelist).performClick();
		assertEquals("0", AppDriver.column(first, "checked"));
		assertNull(AppDriver.alarm(first));
		assertFalse(timeSet.tbAll.isChecked());

		ListView list = AppDriver.list(main);
		list.performItemClick(list.getChildAt(0), 0, first);
		// The third popup action sets the block's checked column to "1" and sets its alarm again.
		// With all blocks on, the toggle is checked again.
		AppDriver.popup().getChildAt(2)
				.performClick();
		assertEquals("1", AppDriver.column(first, "checked"));
		assertNotNull(AppDriver.alarm(first));
		assertTrue(timeSet.tbAll.isChecked());

		// The toggle switches every block in one step. The first click turns them all off and
		// cancels their alarms, and the second turns them on again.
		timeSet.tbAll.performClick();
		assertEquals("0", AppDriver.column(first, "checked"));
		assertEquals("0", AppDriver.column(second, "checked"));
		assertNull(AppDriver.alarm(first));
		assertNull(AppDriver.alarm(second));
		timeSet.tbAll.performClick();
		assertEquals("1", AppDriver.column(second, "checked"));
		assertNotNull(AppDriver.alarm(second));
		assertTrue(timeSet.tbAll.isChecked());
	}

	@Test
	public void endDateNoSetClearsItAndADateCanBeSetAgain() {
		AppDriver.timeSet(main).buttonAdd.performClick();
		ObdeTiaTimePicker picker = AppDriver.fillNew(main, "Dated", 10, 0, 11, 0, other);
		Calendar next = Calendar.getInstance();
		next.add(Calendar.YEAR, 1);
		AppDriver.endDate(picker, next.get(Calendar.YEAR), 0, 15);
		assertEquals(next.get(Calendar.YEAR) + "-01-15", picker.tvEndDate.getText().toString());

		picker.findViewById(R.id.button_set_date).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.text_no_date), picker.tvEndDate.getText().toString());

		// After a clear, a new date can still be picked, and it is the one that gets stored.
		AppDriver.endDate(picker, next.get(Calendar.YEAR), 1, 20);
		assertEquals(next.get(Calendar.YEAR) + "-02-20", picker.tvEndDate.getText().toString());
		assertNull(AppDriver.ok(main, picker));
		assertEquals(next.get(Calendar.YEAR) + "0220", AppDriver.column(AppDriver.lastId(), "end_date"));
	}

	@Test
	public void lockedSessionKeepsBlocksOnAndUnchanged() {
		long id = AppDriver.add(main, "Held", 10, 0, 11, 0, other);
		// As a running session sets it; unplugged, the default USB exception does not apply.
		ObdeTiaMain.isStudyTime = true;
		String ban = main.getString(R.string.dialog_ban_modify);
		ObdeTiaFragmentTimeSet timeSet = AppDriver.timeSet(main);

		View box = AppDriver.list(main).getChildAt(0).findViewById(R.id.cb_timelist);
		box.performClick();
		assertEquals(ban, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The box stays checked after the click, so the refused click changed neither the view nor
		// the stored row.
		assertTrue(((CheckBox) box).isChecked());
		// The dialog shadow is reset before each refused action, so every assertion reads the
		// dialog of that action.
		ShadowAlertDialog.reset();
		timeSet.tbAll.performClick();
		assertEquals(ban, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(timeSet.tbAll.isChecked());
		assertEquals("1", AppDriver.column(id, "checked"));
		assertNotNull(AppDriver.alarm(id));

		ShadowAlertDialog.reset();
		ListView list = AppDriver.list(main);
		list.performItemClick(list.getChildAt(0), 0, id);
		assertEquals(ban, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The tap is refused before the popup opens, so no popup window is showing.
		assertFalse(shadowOf(main.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(main.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void listShowsNoonAsPmAndHourZeroAsAm() {
		// This block runs from 0:30 to 12:15. Hour 0 is shown with the "am" prefix and hour 12
		// with the "pm" prefix.
		AppDriver.add(main, "Long", 0, 30, 12, 15, other);
		View row = AppDriver.list(main).getChildAt(0);
		assertEquals("am 0:30", text(row, R.id.text_start));
		assertEquals("pm 12:15", text(row, R.id.text_end));
	}

	/**
	 * Joins each window as "start-end", in minutes of the day, separated by spaces.
	 */
	static String windows(ArrayList<TimeObj> list) {
		StringBuilder s = new StringBuilder();
		for (TimeObj t : list) {
			s.append(t.getStart()).append('-').append(t.getEnd()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void editorGetsEachDaysOtherBlocksMergedInOrder() {
		AppDriver.add(main, "B", 10, 0, 11, 0, other);
		long a = AppDriver.add(main, "A", 9, 0, 10, 0, other);
		// The blocks are added in the order B, A, C, so the merged list has to sort them by start
		// time.
		AppDriver.add(main, "C", 8, 0, 8, 30, other);
		ObdeTiaFragmentTimeSet timeSet = AppDriver.timeSet(main);

		timeSet.buttonAdd.performClick();
		ArrayList<TimeObj>[] lists = AppDriver.picker(main).getIntent()
				.<ParcelableTimeObjList>getParcelableExtra("intent_time_list").getTimeObjList();
		// Touching blocks merge, and an earlier one goes in front.
		assertEquals("480-510 540-660", windows(lists[other]));
		// The next day has no blocks, so its list is empty.
		assertTrue(lists[(other + 1) % 7].isEmpty());

		// Editing leaves the edited block out.
		timeSet.itemModify(a);
		lists = AppDriver.picker(main).getIntent().<ParcelableTimeObjList>getParcelableExtra("intent_time_list")
				.getTimeObjList();
		assertEquals("480-510 600-660", windows(lists[other]));

		// An overlapping window widens the one it overlaps.
		ArrayList<TimeObj> merged = new ArrayList<TimeObj>();
		timeSet.addTimeObj(merged, new TimeObj(60, 120));
		timeSet.addTimeObj(merged, new TimeObj(300, 360));
		// 100 to 200 overlaps 60 to 120, so that window widens to 60 to 200. 300 to 360 is left as
		// it was.
		timeSet.addTimeObj(merged, new TimeObj(100, 200));
		assertEquals("60-200 300-360", windows(merged));
		// 150 to 330 overlaps both windows, so they join into one, 60 to 360.
		timeSet.addTimeObj(merged, new TimeObj(150, 330));
		assertEquals("60-360", windows(merged));
	}
}
