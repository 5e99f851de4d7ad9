/*
 * Tests the suspend screen by opening it from an intent that carries the same extras the session
 * service sends: the block name, its end time, and the next block. Each test starts from
 * AppDriver.reset() and builds a fresh activity. The tests check the screen's text and banner, its
 * home button and Back key, the preference that hides the home button, and the timer that closes
 * the screen when the block ends.
 */
package com.obdetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mocoplex.adlib.AdlibAdViewContainer;
import com.renvotor.obdetia.ObdeTiaSuspendFree;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SuspendTest {

	@Before
	public void setUp() {
		AppDriver.reset();
	}

	/** The suspend screen as the service opens it, ending in the given minutes from now. */
	static ActivityController<ObdeTiaSuspendFree> build(int minutesLeft) {
		Calendar end = Calendar.getInstance();
		end.add(Calendar.MINUTE, minutesLeft);
		Intent intent = new Intent(AppDriver.context(), ObdeTiaSuspendFree.class)
				.putExtra("name", "Maths")
				.putExtra("end_hour", end.get(Calendar.HOUR_OF_DAY))
				.putExtra("end_min", end.get(Calendar.MINUTE))
				.putExtra("end_sec", 0)
				.putExtra("next_name", "Chemistry")
				.putExtra("next_hour", 12)
				.putExtra("next_min", 5);
		// setup() takes the activity through create, start and resume, so the views are filled and
		// the countdown is running when the controller is returned.
		return Robolectric.buildActivity(ObdeTiaSuspendFree.class, intent).setup();
	}

	static ObdeTiaSuspendFree open(int minutesLeft) {
		return build(minutesLeft).get();
	}

	static String text(ObdeTiaSuspendFree screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsBlockCountdownNextBlockAndBanner() {
		ObdeTiaSuspendFree screen = open(90);
		assertEquals("Now: Maths", text(screen, R.id.tv_title));
		assertTrue(text(screen, R.id.tv_end_time).matches(": \\d\\d:\\d\\d"));
		// The end second is 0, so 90 minutes ahead leaves 89 minutes and some seconds, shown as
		// "01:29 ss", or "01:30 00 s" on a whole second. The pattern accepts minutes 20 to 39 so
		// that a slow run does not fail, and the failure message shows the text that was actually
		// displayed.
		assertTrue(text(screen, R.id.tv_remain_time), text(screen, R.id.tv_remain_time).matches(": 01:[23]\\d \\d\\d s"));
		assertEquals("Next: 12:05 Chemistry", text(screen, R.id.tv_next_schedule));
		ViewGroup layout = (ViewGroup) screen.findViewById(R.id.layout_suspend);
		// The banner is expected as the last child of the screen's layout.
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdlibAdViewContainer);
		// The screen records itself in a static field of ObdeTiaSuspend, and the test checks that
		// it is this instance.
		assertEquals(screen, ObdeTiaSuspend.thisActivity);
	}

	static void assertWentHome(ObdeTiaSuspendFree screen) {
		// getNextStartedActivity consumes the intent, so each call to this helper checks a
		// separate start of the home screen.
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void homeButtonAndBackGoHome() {
		ActivityController<ObdeTiaSuspendFree> controller = build(30);
		ObdeTiaSuspendFree screen = controller.get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button_home).getVisibility());
		screen.findViewById(R.id.button_home).performClick();
		assertWentHome(screen);
		screen.onBackPressed();
		assertWentHome(screen);

		// Back on the screen, the countdown goes on.
		TextView remain = (TextView) screen.findViewById(R.id.tv_remain_time);
		// The field is emptied first, so the text checked later can only come from the countdown
		// after the restart.
		remain.setText("");
		// The screen goes through the full path of leaving and coming back to the foreground
		// before the main looper runs its queued tasks.
		controller.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(remain.getText().length() > 0);
	}

	@Test
	public void noHomeSettingHidesHomeButton() {
		PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).edit().putBoolean("pref_no_home", true)
				.commit();
		ObdeTiaSuspendFree screen = open(30);
		assertEquals(View.GONE, screen.findViewById(R.id.button_home).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.tv_home).getVisibility());
	}

	@Test
	public void closesItselfAtItsEndTime() {
		// With 0 minutes left, the end time is the start of the current minute, which is already
		// past or due. The close timer therefore fires as soon as the looper runs.
		ObdeTiaSuspendFree screen = open(0);
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
	}
}
