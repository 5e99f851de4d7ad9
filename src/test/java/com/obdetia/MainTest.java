/*
 * Starts the free main screen and walks through its tabs, checking which fragment fills the
 * container. One view at a time must be in the container, both after each tab switch and after the
 * screen is recreated on the graph tab. It then checks the banner at the end of the main layout,
 * the battery receiver and that no session is marked.
 */
package com.obdetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.mocoplex.adlib.AdlibAdViewContainer;
import com.renvotor.obdetia.ObdeTiaMainFree;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() {
		AppDriver.reset();
	}

	/**
	 * Looks the fragment up by container id, so it returns whichever fragment is added to
	 * realtabcontent.
	 */
	static Fragment shown(ObdeTiaMain main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	@Test
	public void startShowsTimeSetTabSwitchesTabsAndAddsBanner() {
		ActivityController<ObdeTiaMainFree> controller = Robolectric.buildActivity(ObdeTiaMainFree.class).setup();
		ObdeTiaMainFree main = controller.get();
		assertTrue(shown(main) instanceof ObdeTiaFragmentTimeSet);
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.realtabcontent)).getChildCount());

		// The order ends on tab_time_set and starts away from it, so every step changes the tab.
		String[] tags = { "tab_exception", "tab_graph", "tab_setting", "tab_time_set" };
		Class<?>[] fragments = { ObdeTiaFragmentException.class, ObdeTiaFragmentGraph.class,
				ObdeTiaFragmentSetting.class, ObdeTiaFragmentTimeSet.class };
		for (int i = 0; i < tags.length; i++) {
			AppDriver.tab(main, tags[i]);
			assertTrue(tags[i], fragments[i].isInstance(shown(main)));
			assertTrue(shown(main).isVisible());
			// The tab it replaces is detached, so only one view stands in the container.
			assertEquals(1, ((ViewGroup) main.findViewById(R.id.realtabcontent)).getChildCount());
		}

		// The chosen tab and its fragment come back when the screen is recreated.
		AppDriver.tab(main, "tab_graph");
		// Recreation restores the tab host and the fragment manager, and the tab manager's addTab
		// must detach restored fragments so only one view remains.
		main = (ObdeTiaMainFree) controller.recreate().get();
		assertEquals("tab_graph", ((ObdeTiaMain) main).mTabHost.getCurrentTabTag());
		assertTrue(shown(main) instanceof ObdeTiaFragmentGraph);
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.realtabcontent)).getChildCount());

		ViewGroup layout = (ViewGroup) main.findViewById(R.id.layout_main);
		// The ad container is expected as the last child of layout_main.
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdlibAdViewContainer);
		// The battery receiver is registered on the application, so the shadow of the application
		// is checked.
		assertTrue(shadowOf(main.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		assertEquals(false, ObdeTiaMain.isStudyTime);
	}
}
