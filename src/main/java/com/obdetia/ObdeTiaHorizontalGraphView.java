/*
 * Draws a day's schedule as bands down the view, mapping minutes 0–1440 of the day onto the view
 * height. In simple mode onDraw fills one colored band per item of simpleList and, when titles are
 * on, adds a name label per item to a table row. Otherwise it draws the entries of each checked
 * weekday in a pale color, then draws the current entry on top in a translucent color, or a red X
 * when the error flag is set. Callers supply all of this through the setters before drawing, and
 * isError() checks the current entry against the checked days.
 */
package com.obdetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obdetia.timeobj.TimeObj;

import java.util.ArrayList;

public class ObdeTiaHorizontalGraphView extends View {

	private static final String TAG = "ObdeTiaHorizontalGraphView";
	/**
	 * Minutes in a day; every time value is scaled by height / TOTAL_TIME, so minute 540 (9:00) in
	 * a 720-pixel view lands at y = 270.
	 */
	private static final int TOTAL_TIME = 60 * 24;

	private static final int COLOR_BG = 0xFFFFFFFF;
	private static final int COLOR_ERROR = 0xFFFF0000;
	private static final int COLOR_GRAPH = 0xFF93CBC4;
	/**
	 * Same hue as COLOR_GRAPH with alpha 0xCC, so the current entry drawn last lets overlapping
	 * bands of other days show through.
	 */
	private static final int COLOR_CUR_TIME = 0xCC93CBC4;
	private static final int COLOR_OTHER_TIME = 0xFFD4F4FA;
	private static final int TEXT_SIZE = 13;

	/**
	 * One list per weekday index 0–6, filled through addLastTime.
	 */
	ArrayList<TimeObj>[] timeList = null;
	ArrayList<ObdeTiaFragmentGraph.TimeObj> simpleList = null;
	TimeObj currentTime = null;
	Bitmap bitmap;

	Paint backgroundPaint;
	Paint currentPaint;
	Paint otherPaint;
	Paint graphPaint;
	Paint errorPaint;
	Paint textPaint;

	boolean isError = false;
	boolean isSimpleGraph = false;
	
	boolean isDrawTitle = false;
	
	float width;
	float height;

	/**
	 * Parallel to timeList: only days whose flag is true are drawn or tested for overlap, so it
	 * must be set before a non-simple draw reaches a non-null list.
	 */
	boolean[] isChecked;
	Context context = null;
	TableRow trGraph = null;
	RelativeLayout rlParent = null;

	public ObdeTiaHorizontalGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(COLOR_BG);

		currentPaint = new Paint();
		currentPaint.setColor(COLOR_CUR_TIME);

		otherPaint = new Paint();
		otherPaint.setColor(COLOR_OTHER_TIME);

		graphPaint = new Paint();
		graphPaint.setColor(COLOR_GRAPH);

		errorPaint = new Paint();
		errorPaint.setColor(COLOR_ERROR);
		errorPaint.setStrokeWidth(3);
		errorPaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(TEXT_SIZE);
		textPaint.setAntiAlias(true);

		timeList = new ArrayList[7];
		currentTime = new TimeObj();

		width = getWidth();
		height = getHeight();
      
		trGraph = (TableRow) findViewById(R.id.tr_graph);

		this.context = context;
	}

	/**
	 * Switches the view to simple mode; no setter shown here turns it back off.
	 */
	public void setSimpleGraph(ArrayList<ObdeTiaFragmentGraph.TimeObj> timeList) {
		isSimpleGraph = true;
		simpleList = timeList;
	}

	public void setIsChecked(boolean[] isc) {
		isChecked = isc;
	}

	public void setIsError(boolean err) {
		isError = err;
	}

	public void setIsDrawTitle(boolean b) {
		isDrawTitle = b;
	}
	public void setParentLayout(RelativeLayout layout) {
		rlParent = layout;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
	}

	public void setCurrentTime(TimeObj to) {
		currentTime = to;
	}

	/**
	 * Updates the shared currentTime object in place; a bound outside 0–TOTAL_TIME is ignored and
	 * the old value kept, e.g. setCurrentTime(600, 1500) changes only the start.
	 */
	public void setCurrentTime(int start, int end) {

		if (start >= 0 && start <= TOTAL_TIME)
			currentTime.setStart(start);

		if (end >= 0 && end <= TOTAL_TIME)
			currentTime.setEnd(end);
	}

	/**
	 * Appends to the list already stored for that day, so the list overload must have assigned
	 * timeList[index] first.
	 */
	public void addLastTime(int index, TimeObj to) {
		timeList[index].add(to);
	}

	public void addLastTime(int index, ArrayList<TimeObj> listTo) {
		timeList[index] = listTo;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (isSimpleGraph) {
			drawSimpleGraph(canvas, graphPaint);
		} else {
			drawTimeGraph(canvas);
		}
	}

	void drawSimpleGraph(Canvas canvas, Paint paint) {
		float startPoint;
		float endPoint;
		canvas.drawRect(new RectF(0, 0, width, height), backgroundPaint);

		if (simpleList == null)
			return;

		for (ObdeTiaFragmentGraph.TimeObj to : simpleList) {
			// Hour and minute are folded into minutes of the day before scaling, e.g. 13:30
			// becomes 810.
			startPoint = (to.startHour * 60 + to.startMin) * height / TOTAL_TIME;
			endPoint = (to.endHour * 60 + to.endMin) * height / TOTAL_TIME;

			// A color of 0 is replaced with the red resource and written back into the item, so
			// later draws reuse it.
			if (to.color == 0)
				to.color = getResources().getColor(R.color.red);

			paint.setColor(to.color);
			canvas.drawRect(new RectF(0, startPoint, width, endPoint), paint);
			
			if(isDrawTitle) {
				// The row lies outside this view, so it is looked up in the attached hierarchy.
				if(trGraph == null)
					trGraph = (TableRow) getRootView().findViewById(R.id.tr_graph);
				TextView tv = new TextView(context);
				tv.setWidth(canvas.getWidth());
				tv.setText(to.name);
				trGraph.addView(tv);
			}
		}
	}

	void drawTimeGraph(Canvas canvas) {
		canvas.drawRect(new RectF(0, 0, width, height), backgroundPaint);
		// 원래 있던 스케쥴 그림.
		int j;
		// Other days are drawn first so the current entry drawn afterwards sits on top of them.
		for (j = 0; j < 7; j++) {
			ArrayList<TimeObj> list = timeList[j];
			// A null slot ends the loop, so days after the first unset index are not drawn.
			if (list == null)
				break;
			if (!isChecked[j] || list.isEmpty())
				continue;
			for (TimeObj t : list) {
				drawTimeObj(canvas, t, otherPaint);
			}
		}

		// 현재 보고 있는 날 그림
		if (isError) {
			// The error flag replaces the current entry with a red X across the whole view.
			drawError(canvas);
		} else if (currentTime != null && currentTime.getStart() < currentTime.getEnd()) {
			// 시간 제대로 설정되었음
			drawTimeObj(canvas, currentTime, currentPaint);
		}
	}

	/**
	 * Draw Error Graph
	 * 
	 * @param canvas
	 */
	private void drawError(Canvas canvas) {
		// draw X
		canvas.drawLine(0, 0, width, height, errorPaint);
		canvas.drawLine(width, 0, 0, height, errorPaint);
	}

	/**
	 * Draw TimeObj
	 * 
	 * @param canvas
	 * @param to
	 * @param paint
	 */
	void drawTimeObj(Canvas canvas, TimeObj to, Paint paint) {
		float top = to.getStart() * height / TOTAL_TIME;
		float bottom = to.getEnd() * height / TOTAL_TIME;
		// An empty or reversed range draws nothing.
		if (top < bottom) {
			canvas.drawRect(new RectF(0, top, width, bottom), paint);
		}
	}

	/**
	 * @return true if the current timeobj overlaps a timeobj of a checked
	 *         day
	 */
	public boolean isError() {
		for (int i = 0; i < 7; i++) {
			ArrayList<TimeObj> list = timeList[i];
			// Returns on the first overlap found; when no checked day has an overlapping entry the
			// result is false.
			if (!isChecked[i] || list.isEmpty())
				continue;
			// 시간 겹치지 않는지 확인한다.
			for (TimeObj to : list) {
				if (!isNotOverlapped(to, currentTime)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return true if the two timeobjs do NOT overlap
	 */
	public boolean isNotOverlapped(TimeObj prevTime, TimeObj currTime) {
		// Ranges are half-open: one ending at 600 and one starting at 600 do not overlap, because
		// 600 <= 600.
		return prevTime.getEnd() <= currTime.getStart() || prevTime.getStart() >= currTime.getEnd();
	}

}
