/*
 * Deletes schedule rows whose end date has passed. It reads the id and end_date of every row,
 * parses each date with the pattern shared with TimeObjDataHelper, and collects the ids of expired
 * rows. It deletes those rows only after the scan ends. It runs when this receiver gets a
 * broadcast, and the boot receiver also calls it directly.
 */
package com.obdetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obdetia.db.TimeObjDataHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * ObdeTiaEndDateReceiver class
 *
 */
public class ObdeTiaEndDateReceiver extends BroadcastReceiver {
	public static final String TAG = ObdeTiaEndDateReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "ObdeTiaEndDateReceiver onReceive()");
		confirmEndDate(context);
	}
	
	
	public static void confirmEndDate(Context context) {
		TimeObjDataHelper timeObjDataHelper = new TimeObjDataHelper(context);
		SQLiteDatabase db = timeObjDataHelper.getReadableDatabase();
		
		String[] columns = {TimeObjDataHelper.ID, TimeObjDataHelper.END_DATE};
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		
		Cursor cursor = db.query(TimeObjDataHelper.TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy);
		
		// Ids are gathered first so that no rows are removed while the cursor is still walking the
		// table.
		ArrayList<String> removeIdList = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat(TimeObjDataHelper.DATE_FORMAT);
		Date curDate = new Date();
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			String endDateString = cursor.getString( cursor.getColumnIndex(TimeObjDataHelper.END_DATE) );
			
			// A null or empty end_date means the schedule has no end, so it is always kept.
			if(endDateString != null && !endDateString.equals("")) {
				try {
					Date endDate = sdf.parse(endDateString);
					
					if( isAfterDate( curDate, endDate ) ) {
						removeIdList.add( String.valueOf( cursor.getInt( cursor.getColumnIndex(TimeObjDataHelper.ID)  ) ) );
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			cursor.moveToNext();
		}
		
		if( !removeIdList.isEmpty() ) {
			// one placeholder per statement, so delete each expired row separately
			for (String id : removeIdList) {
				db.delete(TimeObjDataHelper.TABLE_NAME, TimeObjDataHelper.ID + "=?", new String[]{id});
			}
		}
		
		cursor.close();
		
		db.close();
		timeObjDataHelper.close();
	}
	
	
	/**
	 * 
	 * @param curDate - current date
	 * @param endDate - end date
	 * @return boolean value - if current date is after end date, return true
	 */
	public static boolean isAfterDate(Date curDate, Date endDate) {
		// Compares year, then month, then day of month in local time, and ignores the time of day.
		// Same year and month with day 15 against 15 gives false, so a schedule survives its own
		// end day and is removed from the next day on.
		boolean ret = false;
		
		if( curDate.getYear() > endDate.getYear() ) {
			ret = true;
		} else if( curDate.getYear() == endDate.getYear() ) {
			if( curDate.getMonth() > endDate.getMonth() ) {
				ret = true;
			} else if( curDate.getMonth() == endDate.getMonth() ) {
				if( curDate.getDate() > endDate.getDate() ) {
					ret = true;
				}
			}
		}
		
		return ret;
	}
}
