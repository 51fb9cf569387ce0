/*
 * Opens or creates cities.db through SQLiteOpenHelper, which creates the CSZLL table on first use.
 * openDataBase keeps a writable handle, and getDB returns it for callers' queries.
 */
package com.galrevex.wofl;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The saved forecast cities, table CSZLL: CityState, Zip (unique), Latitude, Longitude,
 * Position (page order).
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "cities.db";
	/**
	 * Raising this number runs onUpgrade, which drops the table and every saved city with it.
	 */
	private static final int DB_VERSION = 1;

	private SQLiteDatabase myDataBase;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE CSZLL (CityState TEXT, Zip TEXT UNIQUE, Latitude TEXT, "
				+ "Longitude TEXT, Position INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS CSZLL;");
		onCreate(db);
	}

	/** Makes sure the database file and its table exist. */
	public void createDataBase() throws IOException {
		// Opening once makes SQLiteOpenHelper create the file and run onCreate; closing right
		// after releases the handle until openDataBase is called.
		getWritableDatabase();
		close();
	}

	/** Opens the database read-write; getDB() returns this handle. */
	public void openDataBase() throws SQLException {
		myDataBase = getWritableDatabase();
	}

	public SQLiteDatabase getDB() {
		// Null until openDataBase has been called.
		return myDataBase;
	}
}
