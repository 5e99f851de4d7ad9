/*
 * Keeps a SQLite database with one table of package-name strings keyed by an autoincrement id. The
 * framework calls onCreate on first open to build the schema. On any version change, onUpgrade
 * drops the table and rebuilds it the same way, so every stored name is lost.
 */
package com.obdetia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ExceptionDataHelper class
 *
 */
public class ExceptionDataHelper extends SQLiteOpenHelper {
	/** Table name */
	public static final String TABLE_NAME = "exceptions";
	
	/** DB name */
	public static final String DB_NAME = "exceptions.db";
	
	/** DB version */
	public static final int DB_VERSION = 4;
	
	/** _id column */
	public static final String ID = "_id";
	
	/** Package name column */
	public static final String PACKAGE_NAME = "name";
	
	/**
	 * @param context A context
	 */
	public ExceptionDataHelper(final Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// CREATE TABLE
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ");
		sql.append(TABLE_NAME);
		sql.append(" (");
		sql.append(ID);
		// The built statement is CREATE TABLE exceptions (_id INTEGER PRIMARY KEY
		// AUTOINCREMENT,name text); AUTOINCREMENT means SQLite never reuses the id of a deleted
		// row.
		sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sql.append(PACKAGE_NAME);
		sql.append(" text");
		sql.append(");");
		db.execSQL(sql.toString());
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// DROP TABLE and recreate
		db.execSQL("DROP TABLE " + TABLE_NAME);
		onCreate(db);
	}
}
