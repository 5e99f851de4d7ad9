/*
 * Checks the graph tab built from the blocks that setUp adds through the add button and the
 * editor. One test checks the week view: block positions and colours in the day columns, and the
 * total time. The other checks the pie of one day, its half-day modes and the labels around it.
 * Times are in minutes of a 1440-minute day.
 */
package com.obdetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvotor.obdetia.ObdeTiaMainFree;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {
	ObdeTiaMainFree main;

	/**
	 * Monday 9:00-10:30 red and 11:00-13:00 blue, Wednesday 13:00-14:00, Thursday 11:30-12:45,
	 * Tuesday off.
	 */
	@Before
	public void setUp() {
		AppDriver.reset();
		main = AppDriver.start();
		// Off is added first, so it is the list's first row; the checkbox click that follows
		// leaves it out of the graph, which is why the Tuesday column stays empty.
		AppDriver.add(main, "Off", 8, 0, 9, 0, 1);
		AppDriver.list(main).getChildAt(0).findViewById(R.id.cb_timelist).performClick();
		AppDriver.add(main, "Maths", 9, 0, 10, 30, 0);
		AppDriver.timeSet(main).buttonAdd.performClick();
		ObdeTiaTimePicker picker = AppDriver.fillNew(main, "Physics", 11, 0, 13, 0, 0);
		// The btn5 swatch gives Physics the blue background checked below, while Maths keeps the
		// red one.
		AppDriver.color(picker, R.id.btn5);
		AppDriver.ok(main, picker);
		AppDriver.add(main, "Music", 13, 0, 14, 0, 2);
		AppDriver.add(main, "Lunch", 11, 30, 12, 45, 3);
		AppDriver.tab(main, "tab_graph");
		// Idling lays the graph out, so the day columns have a height when the test reads it.
		ShadowLooper.idleMainLooper();
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void weekViewShowsCheckedBlocksInTheirColumnsAndTotal() {
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_week).getVisibility());
		RelativeLayout monday = (RelativeLayout) main.findViewById(R.id.rl_mon);
		assertEquals(2, monday.getChildCount());
		TextView maths = (TextView) monday.getChildAt(0);
		assertEquals("Maths", maths.getText().toString());
		assertEquals(R.drawable.shape_bg_color_red, shadowOf(maths.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.shape_bg_color_blue,
				shadowOf(monday.getChildAt(1).getBackground()).getCreatedFromResId());
		int height = monday.getHeight();
		assertTrue(height > 0);
		// The top margin is start minutes times height over 1440: 9:00 is 540 minutes, so a
		// 1440-pixel column puts Maths at 540.
		assertEquals((int) (540 * height / 1440f),
				((RelativeLayout.LayoutParams) maths.getLayoutParams()).topMargin);
		// The height is the duration scaled the same way: 9:00 to 10:30 is 90 minutes.
		assertEquals((int) (90 * height / 1440f), maths.getLayoutParams().height);
		assertEquals(0, ((RelativeLayout) main.findViewById(R.id.rl_tue)).getChildCount());
		assertEquals(1, ((RelativeLayout) main.findViewById(R.id.rl_wed)).getChildCount());
		// Only checked blocks count: 90 + 120 + 60 + 75 = 345 minutes, 5 h 45 min.
		assertEquals("Total 5 h 45 min", text(R.id.tv_total_time));
	}

	@Test
	public void dayPieShowsTheDayAndHalfDays() {
		main.findViewById(R.id.button_mon).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_day).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_week).getVisibility());
		LinearLayout graph = (LinearLayout) main.findViewById(R.id.layout_graph);
		assertEquals(1, graph.getChildCount());
		assertTrue(graph.getChildAt(0) instanceof GraphicalView);
		// Monday is Maths 90 plus Physics 120, 210 minutes.
		assertEquals("3 h 30 min", text(R.id.tv_day_time));
		// The full-day pie has 24 at its top; the half-day pies show 12 at the top and 3 at the
		// right.
		assertEquals("24", text(R.id.tv_time_up));

		// The morning keeps 9:00-10:30 and 11:00-11:59; the afternoon 12:00-13:00.
		main.findViewById(R.id.rb_am).performClick();
		// 90 minutes plus 59 give 149 minutes, 2 h 29 min.
		assertEquals("2 h 29 min", text(R.id.tv_day_time));
		assertEquals("12", text(R.id.tv_time_up));
		assertEquals("3", text(R.id.tv_time_right));
		main.findViewById(R.id.rb_pm).performClick();
		assertEquals("1 h 0 min", text(R.id.tv_day_time));
		main.findViewById(R.id.button_tue).performClick();
		// Tuesday holds only the unchecked Off block, so nothing counts.
		assertEquals("0 h 0 min", text(R.id.tv_day_time));
		// A block from the morning into the first afternoon hour counts its afternoon part.
		main.findViewById(R.id.button_thu).performClick();
		// Lunch runs 11:30 to 12:45, so 45 minutes fall in the afternoon.
		assertEquals("0 h 45 min", text(R.id.tv_day_time));

		// The all button brings the week view back.
		main.findViewById(R.id.button_all).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_week).getVisibility());
	}
}
