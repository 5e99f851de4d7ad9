/*
 * Fills each row of a time list from a database cursor. bindView copies name, start and end times,
 * seven day flags, a color, a checked flag and an optional end date into the row's views. newView
 * inflates the row and adds a checkbox listener that reports check changes back to the
 * ObdeTiaFragmentTimeSet, which also supplies the activity for the ban check. On every bind, the
 * checkbox, the ListView's item check state and the row background are all set from the one
 * "checked" column, so they stay in step.
 */
package com.obdetia.timeobj;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdetia.R;
import com.obdetia.ObdeTiaFragmentTimeSet;
import com.obdetia.ObdeTiaMain;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeObjCursorAdapter extends CursorAdapter {
	
	private final static String TAG = "TimeObjCursorAdapter";
	private final static int BG_COLOR_INACTIVE = 0xFFFAFAD2;
	private final static int BG_COLOR_ACTIVE = 0xFFFCF694;
	private final static int TEXT_COLOR_INACTIVE = 0xFFCCCCCC; 
	private final static int TEXT_COLOR_ACTIVE = 0xFFFF4500;
		
	private ListView lv;
	private ObdeTiaFragmentTimeSet timeSet;
	private ImageView ivColor;
	
	public TimeObjCursorAdapter(Context context, Cursor c, ListView lv, ObdeTiaFragmentTimeSet timeSet) {
		// Passing true lets CursorAdapter requery by itself when the cursor's content changes.
		super(context, c, true);
		this.lv = lv;
		this.timeSet = timeSet;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try{
			TextView nameV = (TextView) view.findViewById(R.id.text_name);		
			String name = cursor.getString(cursor.getColumnIndex("name"));
			if (name == null || name.equals("")) {
				nameV.setText(R.string.text_study_time);
			} else {
				nameV.setText(name);
			}
			
			// Converts 24-hour values to a 12-hour form with an am/pm prefix. Hour 0 stays "am 0",
			// 12 gives "pm 12", and hour 13 with minute 5 gives "pm 1:05". Every hour of 12 or
			// more is pm, but only hours above 12 are reduced.
			String fromAM_PM = "am ";
			int hourFrom = cursor.getInt(cursor.getColumnIndex("start_hour"));
			if (hourFrom >= 12) {
				fromAM_PM = "pm ";
				if (hourFrom > 12) {
					hourFrom -= 12;
				}
			}
			String timeFrom = fromAM_PM + String.valueOf(hourFrom)
				+ ":" + String.format("%02d", cursor.getInt(cursor.getColumnIndex("start_min")));
			
			String toAM_PM = "am ";
			int hourTo = cursor.getInt(cursor.getColumnIndex("end_hour"));
			if(hourTo >= 12) {
				toAM_PM = "pm ";
				if(hourTo > 12) {
					hourTo -= 12;
				}
			}
			String timeTo = toAM_PM + String.valueOf(hourTo)
				+ ":" + String.format("%02d", cursor.getInt(cursor.getColumnIndex("end_min")));
			
			TextView startV = (TextView) view.findViewById(R.id.text_start);
			startV.setText(timeFrom);
			TextView endV = (TextView) view.findViewById(R.id.text_end);
			endV.setText(timeTo);		
			
			TextView[] days = new TextView[7];
			days[0] = (TextView) view.findViewById(R.id.text_mon);
			days[1] = (TextView) view.findViewById(R.id.text_tue);
			days[2] = (TextView) view.findViewById(R.id.text_wed);
			days[3] = (TextView) view.findViewById(R.id.text_thu);
			days[4] = (TextView) view.findViewById(R.id.text_fri);
			days[5] = (TextView) view.findViewById(R.id.text_sat);
			days[6] = (TextView) view.findViewById(R.id.text_sun);
			
			// day columns follow "is_monday" in order
			int dayColumn = cursor.getColumnIndex("is_monday");
			// A zero flag greys the day and any other value highlights it. The index is only
			// incremented, so the seven day columns must be adjacent, Monday first.
			for(int i=0; i<7; i++) { 
				if(cursor.getInt(dayColumn) == 0) {	
					days[i].setTextColor(TEXT_COLOR_INACTIVE);
				} else {
					days[i].setTextColor(TEXT_COLOR_ACTIVE);
				}
				dayColumn++;
			}

			// color marker for the time list item
			ivColor = (ImageView) view.findViewById(R.id.iv_color);
			int columnIndex = cursor.getColumnIndex("color");
			// If the cursor has no color column, the row gets the red drawable.
			if (columnIndex < 0) {
				ivColor.setBackgroundResource(getResourceByColor(context, context.getResources().getColor(R.color.red)));
			} else {
				ivColor.setBackgroundResource(getResourceByColor(context, cursor.getInt(columnIndex)));
			}
			
			CheckBoxIndexed cb = (CheckBoxIndexed) view.findViewById(R.id.cb_timelist);
			// The row position is stored on the checkbox so that its click listener can report
			// which row changed.
			cb.setIndex(cursor.getPosition());
			if (cursor.getInt(cursor.getColumnIndex("checked")) == 0) {
				cb.setChecked(false);
				lv.setItemChecked(cursor.getPosition(), false);
				view.setBackgroundColor(BG_COLOR_INACTIVE);
			} else {
				cb.setChecked(true);
				lv.setItemChecked(cursor.getPosition(), true);
				view.setBackgroundColor(BG_COLOR_ACTIVE);
			}
			
			TextView endDateTv = (TextView) view.findViewById(R.id.text_end_date);
			String endDateString = cursor.getString(cursor.getColumnIndex("end_date"));
			if (endDateString == null || endDateString.equals("")) {
				endDateTv.setText("");
			} else {
				// The end date is stored as an eight-digit year-month-day string. It is
				// reformatted with the pattern from the text_end_date_format resource, and an
				// empty or null value clears the text.
				SimpleDateFormat sdfData = new SimpleDateFormat("yyyyMMdd");
				Date endDate = sdfData.parse(endDateString);
				SimpleDateFormat sdfPrint = new SimpleDateFormat(context.getResources().getText(R.string.text_end_date_format).toString());
				endDateTv.setText(sdfPrint.format(endDate));
			}
			
		} catch (Exception e) {
			// Any failure here, such as an unparsable end date, is only logged. The views not yet
			// set keep whatever they showed before.
			Log.d(TAG, e.getMessage());
		}
	}
	
	/**
	 * Compares the stored color with the seven color resources and returns the matching shape
	 * drawable. A value that matches none of them falls back to the red shape.
	 */
	private int getResourceByColor(Context context, int color) {
		int drawable = R.drawable.shape_color_red;
		if (color == context.getResources().getColor(R.color.red)) {
			drawable = R.drawable.shape_color_red;
		} else if (color == context.getResources().getColor(R.color.orange)) {
			drawable = R.drawable.shape_color_orange;
		} else if (color == context.getResources().getColor(R.color.yellow)) {
			drawable = R.drawable.shape_color_yellow;
		} else if (color == context.getResources().getColor(R.color.green)) {
			drawable = R.drawable.shape_color_green;
		} else if (color == context.getResources().getColor(R.color.blue)) {
			drawable = R.drawable.shape_color_blue;
		} else if (color == context.getResources().getColor(R.color.indigo)) {
			drawable = R.drawable.shape_color_indigo;
		} else if (color == context.getResources().getColor(R.color.violet)) {
			drawable = R.drawable.shape_color_violet;
		}
		return drawable;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.time_list_item, parent, false);		
		CheckBoxIndexed cb = (CheckBoxIndexed) v.findViewById(R.id.cb_timelist);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBoxIndexed cb = (CheckBoxIndexed) view;
				// isChecked already holds the toggled state when onClick runs. Unchecking is
				// refused while ObdeTiaMain reports the running-and-exception state: the box is
				// checked again and a dialog is shown instead of notifying the fragment. Checking
				// is always passed on.
				boolean isChecked = cb.isChecked();
				if (!isChecked) {
					if (ObdeTiaMain.isRunningAndExceptionState(timeSet.getActivity())) {
						cb.setChecked(true);
						ObdeTiaFragmentTimeSet.showBanDialog(timeSet.getActivity());
					} else {
						timeSet.checkStatusChange(cb.getIndex(), isChecked);
					}
				} else {
					timeSet.checkStatusChange(cb.getIndex(), isChecked);
				}
			}
		});
		bindView(v, context, cursor);
		return v;
	}
}
