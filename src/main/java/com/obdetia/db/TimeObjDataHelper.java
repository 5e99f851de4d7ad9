package com.obdetia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * TimeObjDataHelper class
 *
 */
public class TimeObjDataHelper extends SQLiteOpenHelper {
	/** Table name */
	public static final String TABLE_NAME = "timeobj";
	
	/** DB name */
	public static final String DB_NAME = "timeobj.db";
	
	/** DB version */
	public static final int DB_VERSION = 6;
	
	/** _id column */
	public static final String ID = "_id";
	
	/** name column */
	public static final String NAME = "name";
	
	/** start_hour column */
	public static final String START_HOUR = "start_hour";
	
	/** start_min column */
	public static final String START_MIN = "start_min";
	
	/** end_hour column */
	public static final String END_HOUR = "end_hour";
	
	/** end_min column */
	public static final String END_MIN = "end_min";
	
	/** is_monday column */
	public static final String IS_MON = "is_monday";
	
	/** is_tuesday column */
	public static final String IS_TUE = "is_tuesday";
	
	/** is_wednesday column */
	public static final String IS_WED = "is_wednesday";
	
	/** is_thursday column */
	public static final String IS_THU = "is_thursday";
	
	/** is_friday column */
	public static final String IS_FRI = "is_friday";
	
	/** is_saturday column */
	public static final String IS_SAT = "is_saturday";
	
	/** is_sunday column */
	public static final String IS_SUN = "is_sunday";
	
	/** checked column */
	public static final String IS_CHECKED = "checked";
	
	/** color column*/
	public static final String COLOR = "color";
	
	/** end_date column */
	public static final String END_DATE = "end_date";
	
	/**
	 * END_DATE is stored as text in this pattern: four-digit year, then two-digit month and day.
	 * ObdeTiaEndDateReceiver parses it with the same constant, so both sides change together.
	 */
	public static final String DATE_FORMAT = "yyyyMMdd";
	
	/**
	 * Constructor
	 * 
	 * @param context A context
	 */
	public TimeObjDataHelper(final Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * The day flags and checked are read as booleans: 0 is false and any other value is true. A
	 * null or empty end_date means the schedule never expires.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// CREATE TABLE
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ");
		sql.append(TABLE_NAME);
		sql.append(" (");
		sql.append(ID);
		sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sql.append(NAME);
		sql.append(" text,");
		sql.append(START_HOUR);
		sql.append(" integer,");
		sql.append(START_MIN);
		sql.append(" integer,");
		sql.append(END_HOUR);
		sql.append(" integer,");
		sql.append(END_MIN);
		sql.append(" integer,");
		sql.append(IS_MON);
		sql.append(" integer,");
		sql.append(IS_TUE);
		sql.append(" integer,");
		sql.append(IS_WED);
		sql.append(" integer,");
		sql.append(IS_THU);
		sql.append(" integer,");
		sql.append(IS_FRI);
		sql.append(" integer,");
		sql.append(IS_SAT);
		sql.append(" integer,");
		sql.append(IS_SUN);
		sql.append(" integer,");
		sql.append(IS_CHECKED);
		sql.append(" integer,");
		sql.append(COLOR);
		sql.append(" integer, ");
		sql.append(END_DATE);
		sql.append(" text");
		sql.append(");");
		db.execSQL(sql.toString());
	}

	/**
	 * Any version change discards every saved schedule, along with its day flags, color and end
	 * date. There is no column migration.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// DROP TABLE and recreate
		db.execSQL("DROP TABLE " + TABLE_NAME);
		onCreate(db);
	}
}
