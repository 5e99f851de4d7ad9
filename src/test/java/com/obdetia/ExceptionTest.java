/*
 * Tests the exceptions tab against two launcher apps registered with the package manager before
 * the main screen starts. Each test resets the app's static state, then setUp installs the apps
 * and starts the screen. openTab selects the tab, waits for its apps to load and hands back the
 * grid. tap, stored and checked drive grid items and read back the names kept in the exceptions
 * table and the item checkboxes.
 */
package com.obdetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obdetia.db.ExceptionDataHelper;
import com.renvotor.obdetia.ObdeTiaMainFree;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExceptionTest {
	ObdeTiaMainFree main;

	/**
	 * Registers a ResolveInfo for the MAIN/LAUNCHER intent, so a launcher query returns this
	 * package with nonLocalizedLabel as its label.
	 */
	static void install(String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.nonLocalizedLabel = label;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		shadowOf(AppDriver.context().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	@Before
	public void setUp() {
		AppDriver.reset();
		// Zeta is registered before Alpha, so Alpha coming first in the grid checks ordering by
		// label, not by registration order.
		install("com.example.zeta", "Zeta");
		install("com.example.alpha", "Alpha");
		main = AppDriver.start();
	}

	/** Opens the exceptions tab and waits for its apps to load. */
	GridView openTab() throws InterruptedException {
		AppDriver.tab(main, "tab_exception");
		ObdeTiaFragmentException tab = (ObdeTiaFragmentException) main.getSupportFragmentManager()
				.findFragmentByTag("tab_exception");
		// The apps load on loadThread, so it is joined first; idling the main looper then runs
		// pending main-thread work, so the grid has its items.
		tab.loadThread.join();
		ShadowLooper.idleMainLooper();
		return tab.mGrid;
	}

	static void tap(GridView grid, int position) {
		// getView with a null convertView builds a fresh row for the click; the position also
		// serves as the item id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	static ArrayList<String> stored() {
		SQLiteDatabase db = new ExceptionDataHelper(AppDriver.context()).getReadableDatabase();
		Cursor c = db.query("exceptions", new String[] { "name" }, null, null, null, null, null);
		ArrayList<String> names = new ArrayList<String>();
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		db.close();
		return names;
	}

	/**
	 * Reads a freshly built row, so the result follows the adapter's current state and not a
	 * recycled view.
	 */
	static boolean checked(GridView grid, int position) {
		return ((CheckBox) grid.getAdapter().getView(position, null, grid).findViewById(R.id.icon_checkbox))
				.isChecked();
	}

	@Test
	public void listsOtherLaunchersByNameAndTogglesThem() throws Exception {
		GridView grid = openTab();
		ListAdapter adapter = grid.getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("Alpha", ((TextView) adapter.getView(0, null, grid).findViewById(R.id.icon_name)).getText());
		assertEquals("Zeta", ((TextView) adapter.getView(1, null, grid).findViewById(R.id.icon_name)).getText());

		// Tapping the second item, Zeta, stores its package name.
		tap(grid, 1);
		assertEquals("[com.example.zeta]", stored().toString());
		// Two taps on Alpha add it and then remove it, so only Zeta stays stored.
		tap(grid, 0);
		tap(grid, 0);
		assertEquals("[com.example.zeta]", stored().toString());

		// Leaving the tab and opening it again reloads the grid, so the checkboxes must come from
		// the stored names.
		AppDriver.tab(main, "tab_time_set");
		grid = openTab();
		assertFalse(checked(grid, 0));
		assertTrue(checked(grid, 1));
	}

	@Test
	public void lockedSessionRefusesChanges() throws Exception {
		GridView grid = openTab();
		// As a running session sets it; unplugged, the default USB exception does not apply.
		ObdeTiaMain.isStudyTime = true;
		// With isStudyTime set, the tap shows the ban dialog and the table stays empty.
		tap(grid, 0);
		assertEquals(main.getString(R.string.dialog_ban_modify),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(stored().isEmpty());
	}
}
