/*
 * Shows a weekly schedule read from the SQLite table timeobj. onCreateView loads the checked rows
 * into seven per-day lists, with Monday at index 0. It then registers one-shot layout listeners:
 * once each day column is measured, its listener stacks positioned TextView blocks into it and
 * adds to a week total. Picking a single day, or changing the AM/PM group, runs onCheckedChanged
 * and then changeGraphView. That replaces the day panel with an AChartEngine pie chart from
 * getGraph, which alternates rest slices with colored entry slices across the chosen range. Both
 * views share the day lists, which getGraph sorts in place, while onStart and onStop open and
 * close the database handle.
 */
package com.obdetia;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetia.db.TimeObjDataHelper;
import com.obdetia.segmented.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class ObdeTiaFragmentGraph extends Fragment implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "ObdeTiaFragmentGraph";

    private final static int COLOR_STUDY = 0xFF93CBC4;
    /**
     * Fill color of the gap slices in the pie chart, standing for minutes with no scheduled entry.
     */
    private final static int COLOR_REST = 0xFFEEEEEE;

    /**
     * Minutes in a day, kept as float so the column pixel math in addTextToLayout divides in
     * floating point.
     */
    private static final float TOTAL_TIME = 24 * 60;

    LinearLayout dayGraphLayout;
    SQLiteDatabase db;

    /**
     * Seven day columns of the week view, Monday = 0 to Sunday = 6, the same order as
     * scheduleList.
     */
    RelativeLayout graphLayout[];
    ViewTreeObserver vto[];
    LinearLayout dayLayout;
    LinearLayout weekLayout;
    TextView tvDayTime;

    TextView tvTimeUp;
    TextView tvTimeDown;
    TextView tvTimeLeft;
    TextView tvTimeRight;

    /**
     * One entry list per weekday, index 0 Monday to 6 Sunday; filled once in onCreateView, and
     * each list is reordered when getGraph sorts it.
     */
    ArrayList<ArrayList<TimeObj>> scheduleList;

    TimeObjDataHelper timeObjDataHelper;

    /**
     * Running sum of scheduled minutes over the week columns drawn so far; each drawWeekGraph call
     * adds one day.
     */
    int totalTime = 0;

    SegmentedRadioGroup segmentedRadioGroupDays;
    RadioGroup radioGroupApm;

    /**
     * Selectors for the pie chart range: the whole day, 0:00–11:59 or 12:00–23:59.
     */
    public final static int APM_ALL = 4097;
    public final static int APM_AM = 4098;
    public final static int APM_PM = 4099;

    /**
     * Last minute of each half: 719 is 11:59 and 1439 is 23:59. The closing rest slice fills up to
     * these, so a full-day chart spans 1439 minutes.
     */
    private final static int END_OF_DAY_TIME_AM = 12 * 60 - 1;
    private final static int END_OF_DAY_TIME_PM = 12 * 2 * 60 - 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_graph, container, false);
        dayGraphLayout = (LinearLayout) v.findViewById(R.id.layout_graph);

        segmentedRadioGroupDays = (SegmentedRadioGroup) v.findViewById(R.id.segment_days);
        segmentedRadioGroupDays.setOnCheckedChangeListener(this);

        radioGroupApm = (RadioGroup) v.findViewById(R.id.rg_apm);
        radioGroupApm.setOnCheckedChangeListener(this);

        // The database must be open before createList, which reads every checked row in one pass.
        timeObjDataHelper = new TimeObjDataHelper(getActivity());
        db = timeObjDataHelper.getReadableDatabase();

        scheduleList = new ArrayList<ArrayList<TimeObj>>();

        // Seven empty lists must exist before createList, which appends to them by weekday index.
        for (int i = 0; i < 7; i++) {
            scheduleList.add(new ArrayList<TimeObj>());
        }

        createList(getActivity(), scheduleList, db);

        dayLayout = (LinearLayout) v.findViewById(R.id.layout_day);
        weekLayout = (LinearLayout) v.findViewById(R.id.layout_week);
        tvDayTime = (TextView) v.findViewById(R.id.tv_day_time);

        graphLayout = new RelativeLayout[7];
        graphLayout[0] = (RelativeLayout) v.findViewById(R.id.rl_mon);
        graphLayout[1] = (RelativeLayout) v.findViewById(R.id.rl_tue);
        graphLayout[2] = (RelativeLayout) v.findViewById(R.id.rl_wed);
        graphLayout[3] = (RelativeLayout) v.findViewById(R.id.rl_thu);
        graphLayout[4] = (RelativeLayout) v.findViewById(R.id.rl_fri);
        graphLayout[5] = (RelativeLayout) v.findViewById(R.id.rl_sat);
        graphLayout[6] = (RelativeLayout) v.findViewById(R.id.rl_sun);
        // Reset before the layout listeners fire, since each drawWeekGraph adds to this sum.
        totalTime = 0;
        // The week columns have no height until they are laid out, so drawing is deferred to
        // listeners instead of done here.
        registerViewTreeObserver(vto, graphLayout);

        tvTimeUp = (TextView) v.findViewById(R.id.tv_time_up);
        tvTimeRight = (TextView) v.findViewById(R.id.tv_time_right);
        tvTimeLeft = (TextView) v.findViewById(R.id.tv_time_left);
        tvTimeDown = (TextView) v.findViewById(R.id.tv_time_down);

        LinearLayout ll = (LinearLayout) v.findViewById(R.id.layout_week_graph);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 30, 0, 0);
        ll.setLayoutParams(lp);


        return v;
    }

    /**
     * Adds a global layout listener to each of the seven day columns. Each listener draws its day
     * once through drawWeekGraph and then removes itself. The observers are held in a new local
     * array.
     */
    public void registerViewTreeObserver(ViewTreeObserver[] vto, final RelativeLayout[] graphLayout) {

        vto = new ViewTreeObserver[7];
        for (int i = 0; i < 7; i++) {
            vto[i] = graphLayout[i].getViewTreeObserver();
        }

        // Setup listener, This listener will be called when layout changed, like size changed.
        vto[0].addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                drawWeekGraph(0);
                // Removal makes the callback one-shot; otherwise every relayout would add another
                // set of blocks and count the day's minutes into the week total again.
                graphLayout[0].getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        vto[1].addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                drawWeekGraph(1);
                graphLayout[1].getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        vto[2].addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                drawWeekGraph(2);
                graphLayout[2].getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        vto[3].addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                drawWeekGraph(3);
                graphLayout[3].getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        vto[4].addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                drawWeekGraph(4);
                graphLayout[4].getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        vto[5].addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                drawWeekGraph(5);
                graphLayout[5].getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        vto[6].addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                drawWeekGraph(6);
                graphLayout[6].getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

    }


    /**
     * Replaces the single-day panel with a fresh pie chart for weekday i and range apmIdx, then
     * shows the entry minutes as hours and minutes; for example, 90 minutes prints as 1 and 30.
     */
    public void changeGraphView(int i, int apmIdx) {
        dayGraphLayout.removeAllViews();
        // One-element array used as an out parameter, so getGraph can report the minute sum beside
        // the view it returns.
        int[] totalTime = new int[1];
        dayGraphLayout.addView(getGraph(getActivity(), i, apmIdx, scheduleList, true, totalTime));
        tvDayTime.setText(getResources().getString(R.string.text_day_time, totalTime[0] / 60, totalTime[0] % 60));
    }


    /**
     * Builds a pie chart whose slices run in time order from the range start to finalTime: a rest
     * slice for each gap, a slice in the entry's color for each entry, and a closing rest slice.
     * Slice sizes are minutes, so the proportions match the clock. When totalTime is given, entry
     * minutes are summed into totalTime[0]. Example, APM_ALL with one entry 9:00–10:30: rest 540,
     * study 90, then rest 1439 − 630 = 809.
     */
    public static GraphicalView getGraph(Context context, int day, final int apmIdx, ArrayList<ArrayList<TimeObj>> scheduleList, boolean isZoomable, int[] totalTime) {
        // pie chart
        int standardStartHour = 0;
        int standardEndHour = 0;
        int finalTime = 0;
        if (apmIdx == APM_ALL) {
            standardStartHour = 0;
            standardEndHour = 23;
            finalTime = END_OF_DAY_TIME_PM;
        } else if (apmIdx == APM_AM) {
            standardStartHour = 0;
            standardEndHour = 11;
            finalTime = END_OF_DAY_TIME_AM;
        } else if (apmIdx == APM_PM) {
            standardStartHour = 12;
            standardEndHour = 23;
            finalTime = END_OF_DAY_TIME_PM;
        }
        // An out-of-range day falls back to Monday instead of failing on the list lookup.
        if (day < 0 || day > 6) {
            day = 0;
        }

        // Orders by start hour, then start minute, with equal starts comparing as 0. Gaps are
        // measured from the previous end, so entries must be in start order.
        Comparator<TimeObj> timeObjComparator = new Comparator<TimeObj>() {
            @Override
            public int compare(TimeObj time1, TimeObj time2) {
                int result = 1;
                if (time1.startHour <= time2.startHour) {
                    if (time1.startHour == time2.startHour) {
                        if (time1.startMin <= time2.startMin) {
                            result = time1.startMin == time2.startMin ? 0 : -1;
                        }
                    } else {
                        result = -1;
                    }
                }
                return result;
            }

        };
        ArrayList<TimeObj> timeList = scheduleList.get(day);
        // Sorts the shared day list in place, so the caller's list keeps this order afterwards.
        Collections.sort(timeList, timeObjComparator);

        DefaultRenderer renderer = new DefaultRenderer();
        CategorySeries series = new CategorySeries("Schedule");

        renderer.setChartTitleTextSize(getSpToPixel(context, 30));
        renderer.setLabelsTextSize(getSpToPixel(context, 10));
        renderer.setLegendTextSize(getSpToPixel(context, 25));
        // 270 degrees puts the first slice at the top of the circle, where the clock labels show
        // the start of the range.
        renderer.setStartAngle(270);
        renderer.setShowLegend(false);
        renderer.setPanEnabled(false);

        renderer.setScale(0.9f);
        renderer.setLabelsColor(0xFF000000);

        // A zoomable chart gets on-screen zoom buttons; otherwise the buttons are hidden and zoom
        // is left to external calls.
        if (isZoomable) {
            renderer.setZoomButtonsVisible(true);
            renderer.setZoomRate(1.1f);
        } else {

            renderer.setZoomButtonsVisible(false);
            renderer.setZoomRate(1.1f);
            renderer.setExternalZoomEnabled(true);

        }

        int remainTime = 0;
        int lastTime = 0;

        // Gap measurement starts at the range start, e.g. 720 in PM mode, so the first rest slice
        // runs from noon.
        lastTime = standardStartHour * 60;

        for (TimeObj timeObj : timeList) {
            int endTime;

            // start time lies outside the selected range
            if (timeObj.startHour > standardEndHour || timeObj.startHour < standardStartHour) {
                // only the part that ends inside the range is drawn
                if (timeObj.endHour <= standardEndHour
                        && timeObj.endHour * 60 + timeObj.endMin > standardStartHour * 60) {
                    // Only entries that end after the range's start reach this point. In PM mode,
                    // 11:30–12:45 gives 765 - 720 = 45 minutes, drawn with no rest slice before it.
                    endTime = timeObj.endHour * 60 + timeObj.endMin;

                    // 공부 시간이라는 oval area 그려주기
                    SimpleSeriesRenderer r = new SimpleSeriesRenderer();
                    r.setColor(timeObj.color);
                    renderer.addSeriesRenderer(r);
                    remainTime = endTime - standardStartHour * 60;
                    series.add(timeObj.name, remainTime);

                    if (totalTime != null) {
                        totalTime[0] += remainTime;
                    }

                    // lastTime update
                    lastTime = endTime;

                }
                // An entry that starts outside the range never adds a rest slice before it, and
                // adds nothing at all unless it ends inside the range.
                continue;
            }

            // Start in minutes since midnight, e.g. 14:15 is 855.
            int startTime = timeObj.startHour * 60 + timeObj.startMin;

            // 쉬는 시간 이라는 oval area 그려주기
            remainTime = startTime - lastTime;
            // A zero or negative gap, as with back-to-back or overlapping entries, adds no rest
            // slice.
            if (remainTime > 0) {
                SimpleSeriesRenderer r = new SimpleSeriesRenderer();
                r.setColor(COLOR_REST);
                renderer.addSeriesRenderer(r);
                series.add("", remainTime);
            }

            // an end time outside the selected range is clipped to the end of the range
            if (timeObj.endHour <= standardEndHour && timeObj.endHour >= standardStartHour) {
                endTime = timeObj.endHour * 60 + timeObj.endMin;
            } else {
                // Example, AM mode with 10:00–13:00: the end becomes 719, giving a 239-minute
                // slice.
                endTime = finalTime;
            }

            // 공부 시간이라는 oval area 그려주기
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(timeObj.color);
            renderer.addSeriesRenderer(r);

            remainTime = endTime - startTime;
            series.add(timeObj.name, remainTime);

            if (totalTime != null) {
                totalTime[0] += remainTime;
            }
            // The next entry's gap is measured from this end.
            lastTime = endTime;

        }


        // When the last entry already reached finalTime, no closing slice is added.
        if (lastTime < finalTime) {
            // fill the rest of the range as rest time
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            remainTime = finalTime - lastTime;

            r.setColor(COLOR_REST);
            renderer.addSeriesRenderer(r);

            series.add("", remainTime);
        }

        return ChartFactory.getPieChartView(context, series, renderer);

    }

    /**
     * Converts sp to pixels using the screen's display metrics; the int cast drops the fraction.
     */
    static int getSpToPixel(Context context, int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }


    /**
     * Returns the string resource text, or "" when it is null.
     */
    public static String getStringById(Context context, int id) {
        String text = context.getResources().getString(id);
        if (text == null) {
            text = "";
        }
        return text;
    }

    //convert list<double> to double[]
    public double[] convertObjectToDouble(List<Double> list) {
        double[] doubleArray = new double[list.size()];

        for (int i = 0; i < list.size(); i++)
            doubleArray[i] = list.get(i).doubleValue();

        return doubleArray;
    }

    /**
     * Reads every checked row. For each weekday flag that is non-zero, it appends a separate
     * TimeObj to that day's list, so an entry set for Monday and Friday is stored twice. An empty
     * name becomes the study-time string, and a color of 0 becomes the red color resource. The
     * lists must already hold seven elements.
     */
    public static void createList(Context context, ArrayList<ArrayList<TimeObj>> scheduleList, SQLiteDatabase db) {

        Cursor cursor = getAllCursor(db);
        cursor.moveToFirst();
        // With no rows the cursor is already past the end, so the loop body never runs.
        while (!cursor.isAfterLast()) {

            // Column names in Monday-first order, so index i matches scheduleList and graphLayout.
            String[] isDay = {"is_monday", "is_tuesday", "is_wednesday", "is_thursday", "is_friday", "is_saturday", "is_sunday"};
            for (int i = 0; i < 7; i++) {
                if (getCursorIntByColumn(cursor, isDay[i]) != 0) {
                    String name = getCursorStringByColumn(cursor, "name");
                    if (name.equals("")) {
                        name = context.getResources().getString(R.string.text_study_time);
                    }
                    int start_hour = getCursorIntByColumn(cursor, "start_hour");
                    int start_min = getCursorIntByColumn(cursor, "start_min");
                    int end_hour = getCursorIntByColumn(cursor, "end_hour");
                    int end_min = getCursorIntByColumn(cursor, "end_min");
                    int color = getCursorIntByColumn(cursor, "color");
                    if (color == 0) {
                        color = context.getResources().getColor(R.color.red);

                    }

                    scheduleList.get(i).add(new TimeObj(
                            name,
                            start_hour,
                            start_min,
                            end_hour,
                            end_min,
                            color));

                }
            }
            cursor.moveToNext();
        }
        cursor.close();

    }

    /**
     * Looks up the column index by name on every call, then reads it from the current row.
     */
    public static int getCursorIntByColumn(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    public static String getCursorStringByColumn(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    /**
     * Queries timeobj for rows whose checked column equals 1, with no ordering. It returns the
     * cursor already on its first row, and the caller must close it.
     */
    public static Cursor getAllCursor(SQLiteDatabase db) {
        Cursor cursor = db.query(
                "timeobj",
                new String[]{"_id", "name", "start_hour", "start_min", "end_hour", "end_min", "is_monday", "is_tuesday", "is_wednesday", "is_thursday", "is_friday", "is_saturday", "is_sunday", "color"},
                "checked=?",
                new String[]{"1"},
                null,
                null,
                null
        );
        cursor.moveToFirst();
        return cursor;
    }


    /**
     * Reopens the helper and database after onStop has closed and nulled them; the day lists built
     * in onCreateView are not reloaded here.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (timeObjDataHelper == null) {
            timeObjDataHelper = new TimeObjDataHelper(getActivity());
        }
        if (db == null) {
            db = timeObjDataHelper.getReadableDatabase();
        }
    }

    /**
     * Closes the database and helper and nulls both, so onStart knows to reopen them.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (db != null) {
            db.close();
            db = null;
        }
        if (timeObjDataHelper != null) {
            timeObjDataHelper.close();
            timeObjDataHelper = null;
        }
    }


    /**
     * Both radio groups share this listener. It ignores which group fired and reads each group's
     * current choice, so a change in either one redraws with both settings.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int apmIdx = APM_ALL;
        int radioId = radioGroupApm.getCheckedRadioButtonId();
        if (radioId == R.id.rb_all) {
            apmIdx = APM_ALL;
            // Clock labels for a 24-hour face, in the order top, right, bottom, left.
            tvTimeUp.setText("24");
            tvTimeRight.setText("6");
            tvTimeDown.setText("12");
            tvTimeLeft.setText("18");
        } else {
            if (radioId == R.id.rb_am) {
                apmIdx = APM_AM;
            } else if (radioId == R.id.rb_pm) {
                apmIdx = APM_PM;
            }

            // Half-day face labels, shared by AM and PM.
            tvTimeUp.setText("12");
            tvTimeRight.setText("3");
            tvTimeDown.setText("6");
            tvTimeLeft.setText("9");
        }

        // The week view is drawn once by the layout listeners and ignores the AM/PM choice; only
        // the single-day view is redrawn here.
        if (segmentedRadioGroupDays.getCheckedRadioButtonId() == R.id.button_all) {
            dayLayout.setVisibility(View.INVISIBLE);
            weekLayout.setVisibility(View.VISIBLE);
        } else {
            dayLayout.setVisibility(View.VISIBLE);
            weekLayout.setVisibility(View.INVISIBLE);
            // Day buttons map to indices Monday 0 through Sunday 6.
            if (segmentedRadioGroupDays.getCheckedRadioButtonId() == R.id.button_mon) {
                changeGraphView(0, apmIdx);
            } else if (segmentedRadioGroupDays.getCheckedRadioButtonId() == R.id.button_tue) {
                changeGraphView(1, apmIdx);
            } else if (segmentedRadioGroupDays.getCheckedRadioButtonId() == R.id.button_wed) {
                changeGraphView(2, apmIdx);
            } else if (segmentedRadioGroupDays.getCheckedRadioButtonId() == R.id.button_thu) {
                changeGraphView(3, apmIdx);
            } else if (segmentedRadioGroupDays.getCheckedRadioButtonId() == R.id.button_fri) {
                changeGraphView(4, apmIdx);
            } else if (segmentedRadioGroupDays.getCheckedRadioButtonId() == R.id.button_sat) {
                changeGraphView(5, apmIdx);
            } else if (segmentedRadioGroupDays.getCheckedRadioButtonId() == R.id.button_sun) {
                changeGraphView(6, apmIdx);
            }
        }


    }

    /**
     * Adds day i's blocks to its column using the measured height, then refreshes the week total.
     * Once all seven listeners have run, the text shows the full week sum; for example, 1500
     * minutes prints as 25 and 0.
     */
    private void drawWeekGraph(int i) {
        this.totalTime += addTextToLayout(getActivity(), graphLayout[i], scheduleList.get(i), graphLayout[i].getHeight());
        TextView tv = (TextView) getActivity().findViewById(R.id.tv_total_time);
        tv.setText(getResources().getString(R.string.text_total_time, this.totalTime / 60, this.totalTime % 60));
    }

    /**
     * Adds one TextView per entry to the column, placed by start time and sized by duration
     * against a 24-hour height, and returns the summed minutes. Example, height 720 px and
     * 9:00–10:30: top margin 540 × 720 / 1440 = 270 px, duration 90 minutes, block height 45 px.
     */
    public static int addTextToLayout(Context context, RelativeLayout graphLayout, ArrayList<TimeObj> scheduleList, int height) {
        int totalTime = 0;

        int height_final = height;
        // An unmeasured column reports 0, so the dimension resource height is used instead.
        if (height_final <= 0) {
            height_final = context.getResources().getDimensionPixelSize(R.dimen.week_graph_height);
        }

        for (TimeObj timeObj : scheduleList) {
            TextView tv = new TextView(context);
            float startPoint = (timeObj.startHour * 60 + timeObj.startMin) * height_final / TOTAL_TIME;
            // Duration from the hour and minute differences, e.g. 9:50–11:10 is 2 × 60 − 40 = 80
            // minutes.
            float studyTime = (timeObj.endHour - timeObj.startHour) * 60 + (timeObj.endMin - timeObj.startMin);
            // The float is added to the int sum, and the compound assignment truncates it.
            totalTime += studyTime;
            float blockHeight = height_final * studyTime / TOTAL_TIME;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) blockHeight
            );
            lp.setMargins(0, (int) startPoint, 0, 0);
            tv.setLayoutParams(lp);
            // 공부 시간이라는 oval area 그려주기
            int bgColorResId = convertRGBToRes(context, timeObj.color);
            // Colors outside the seven-color palette fall back to the red background shape.
            if (bgColorResId < 0)
                bgColorResId = R.drawable.shape_bg_color_red;
            tv.setBackgroundResource(bgColorResId);
            tv.setText(timeObj.name);
            tv.setTextColor(0xFF000000);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, 0, 0, 0);
            graphLayout.addView(tv);

        }
        return totalTime;
    }

    /**
     * Maps an ARGB color to its background drawable by comparing it, in order, with the seven
     * palette color resources; returns -1 when none match.
     */
    public static int convertRGBToRes(Context context, int RGB) {
        Resources resources = context.getResources();
        int resId = -1;
        if (RGB == resources.getColor(R.color.red))
            resId = R.drawable.shape_bg_color_red;
        else if (RGB == resources.getColor(R.color.orange))
            resId = R.drawable.shape_bg_color_orange;
        else if (RGB == resources.getColor(R.color.yellow))
            resId = R.drawable.shape_bg_color_yellow;
        else if (RGB == resources.getColor(R.color.green))
            resId = R.drawable.shape_bg_color_green;
        else if (RGB == resources.getColor(R.color.blue))
            resId = R.drawable.shape_bg_color_blue;
        else if (RGB == resources.getColor(R.color.indigo))
            resId = R.drawable.shape_bg_color_indigo;
        else if (RGB == resources.getColor(R.color.violet))
            resId = R.drawable.shape_bg_color_violet;
        return resId;
    }


    /**
     * One scheduled entry on one day, with hours and minutes kept apart. Its ARGB color sets the
     * pie slice color and, through convertRGBToRes, the week block drawable.
     */
    public static class TimeObj {
        String name;
        int startHour;
        int startMin;
        int endHour;
        int endMin;
        int color;

        public TimeObj(String name, int startHour, int startMin, int endHour, int endMin, int color) {
            this.name = name;
            this.startHour = startHour;
            this.startMin = startMin;
            this.endHour = endHour;
            this.endMin = endMin;
            this.color = color;
        }
    }
}
