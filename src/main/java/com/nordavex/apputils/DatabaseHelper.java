/*
 * Stores device usage sessions in one SQLite table whose values are all TEXT, looked up by session
 * id, with an isuploadedtolive column holding "1" or "0". insertMyUsage adds a session once per
 * session id with the flag at "1", and markForUpload sets the flag to "0". getRecord and
 * isAvalable find rows still at "0", and uploadedRecordToLive sets the flag back to "1" by row id,
 * so a caller can repeat this until nothing is pending. Most write methods open the database
 * themselves and close it in a finally block.
 */
package com.nordavex.apputils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordavex.model.MyUsage;

/**
 * DatabaseHelper class used to store usage session records in the local
 * database
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 1;
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	private static String COLUMN_ID ="id";
	private static String COLUMN_SERIAL_NUMBER = "serialnumber";
	private static String COLUMN_NAME = "name";
	private static String COLUMN_TYPE = "type";
	private static String COLUMN_PRE_PAIN = "prepain";
	private static String COLUMN_POST_PAIN = "postpain";
	private static String COLUMN_DURATION = "duration";
	private static String COLUMN_SESSION_ID = "sessionid";
	private static String COLUMN_MEAN_INTENSITY = "meanintensity";
	private static String COLUMN_MAX_INTENSITY = "maxintensity";
	private static String COLUMN_MEAN_IMPEDANCE = "meanimpedance";
	private static String COLUMN_IS_UPLOADED_TO_LIVE="isuploadedtolive";
	private static String COLUMN_TIMESTAMP="timestamp";
	private static final String DATABASE_NAME = "nordavex";
	private static final String TABLE_NAME = "bodyrecord";

	/**
	 * The database is opened lazily: onCreate runs on the first getReadableDatabase or
	 * getWritableDatabase call, not here.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is assigned by SQLite; session id has no UNIQUE constraint, so duplicate sessions are
		// kept out only by the check in insertMyUsage.
		String CREATE_BODYRECORDS_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"+ COLUMN_SERIAL_NUMBER + " TEXT," + COLUMN_NAME
				+ " TEXT," + COLUMN_TYPE + " TEXT," + COLUMN_PRE_PAIN + " TEXT," + COLUMN_POST_PAIN
				+ " TEXT," + COLUMN_DURATION + " TEXT,"+COLUMN_SESSION_ID
				+ " TEXT," + COLUMN_MEAN_INTENSITY + " TEXT," + COLUMN_MAX_INTENSITY
				+ " TEXT," + COLUMN_MEAN_IMPEDANCE + " TEXT," + COLUMN_TIMESTAMP + " TEXT,"+ COLUMN_IS_UPLOADED_TO_LIVE + " TEXT"+ ")";
		db.execSQL(CREATE_BODYRECORDS_TABLE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String DROP_BODY_RECORDS_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
		// The table exists when an upgrade runs, so this create is a no-op; onCreate below
		// builds the table again once it is dropped.
		String CREATE_BODYRECORDS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"+ COLUMN_SERIAL_NUMBER + " TEXT," + COLUMN_NAME
				+ " TEXT," + COLUMN_TYPE + " TEXT," + COLUMN_PRE_PAIN + " TEXT," + COLUMN_POST_PAIN
				+ " TEXT," + COLUMN_DURATION + " TEXT,"+COLUMN_SESSION_ID
				+ " TEXT," + COLUMN_MEAN_INTENSITY + " TEXT," + COLUMN_MAX_INTENSITY
				+ " TEXT," + COLUMN_MEAN_IMPEDANCE + " TEXT," + COLUMN_TIMESTAMP + " TEXT,"+ COLUMN_IS_UPLOADED_TO_LIVE + " TEXT"+ ")";
		db.execSQL(CREATE_BODYRECORDS_TABLE);
		// Dropping the table and calling onCreate discards every stored session, including rows
		// not yet uploaded, whenever DATABASE_VERSION rises.
		db.execSQL(DROP_BODY_RECORDS_TABLE);
		// Create tables again
		onCreate(db);
	}
	//	Method is use to update final session data, after session is over
	public void updateFinalSessionData(MyUsage usage){
		L.e("");
		// Updates every row with a matching session id, writing the final values and setting the
		// flag to "1"; a session id with no row changes nothing and inserts nothing.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Locking on the database object serializes callers that hold the same SQLiteDatabase
			// instance.
			synchronized (db) {
				L.e("");
				ContentValues values = new ContentValues();
				values.put(COLUMN_DURATION, usage.duration);
				values.put(COLUMN_MEAN_INTENSITY, usage.meanintensity);
				values.put(COLUMN_MAX_INTENSITY, usage.maxintensity);
				values.put(COLUMN_MEAN_IMPEDANCE, usage.meanimpedance);
				values.put(COLUMN_TIMESTAMP, usage.timestamp);
				values.put(COLUMN_IS_UPLOADED_TO_LIVE, "1");
				// updating row
				String strFilter = COLUMN_SESSION_ID + "=?";
				String[] whereArgs = { usage.sessionid };
				db.update(TABLE_NAME, values, strFilter, whereArgs);
			}
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}


	}
	
	public void insertMyUsage(MyUsage usage) {
		L.e("");
		L.e("sid kkkkkk "+usage.sessionid);
		String query = "SELECT " + COLUMN_SESSION_ID + " FROM "+TABLE_NAME+" WHERE "+ COLUMN_SESSION_ID+"=?";
		SQLiteDatabase db = this.getWritableDatabase();
		// Looks for an existing row with this session id; a row is inserted only when none is
		// found, so calling twice for one session keeps the first values.
		Cursor mCursor = db.rawQuery(query, new String[] { String.valueOf(usage.sessionid) });
		if(mCursor.getCount() <= 0){
			try {
				synchronized (db) {
					L.e("");
					ContentValues values = new ContentValues();
					values.put(COLUMN_SERIAL_NUMBER, usage.serialnumber);
					values.put(COLUMN_DURATION, usage.duration);
					values.put(COLUMN_SESSION_ID, usage.sessionid);
					values.put(COLUMN_MEAN_INTENSITY, usage.meanintensity);
					values.put(COLUMN_MAX_INTENSITY, usage.maxintensity);
					values.put(COLUMN_MEAN_IMPEDANCE, usage.meanimpedance);
					values.put(COLUMN_TIMESTAMP, usage.timestamp);
					
					// New rows start as "1", so getRecord does not pick them up until
					// markForUpload sets the flag to "0".
					values.put(COLUMN_IS_UPLOADED_TO_LIVE, "1");
					// inserting row
					db.insert(TABLE_NAME, null, values);
				}
			} finally {
				if (db != null && db.isOpen())
					db.close();
			}
		}
		mCursor.close();
	}

	/**
	 * Flags every row of this session as pending upload; the String overload below does the same
	 * from a bare session id.
	 */
	public void markForUpload(MyUsage usage) {
		L.e("");
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			synchronized (db) {
				L.e(""+usage.sessionid);
				ContentValues values = new ContentValues();
				values.put(COLUMN_IS_UPLOADED_TO_LIVE, "0");
				// updating row
				String strFilter = COLUMN_SESSION_ID + "=?";
				String[] whereArgs = { usage.sessionid };
				db.update(TABLE_NAME, values, strFilter, whereArgs);
			}
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}

	}
	
	public void markForUpload(String sid) {
		L.e("ddddddddddddddddddddddddd");
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			synchronized (db) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_IS_UPLOADED_TO_LIVE, "0");
				// updating row
				String strFilter = COLUMN_SESSION_ID + "=?";
				String[] whereArgs = { sid };
				db.update(TABLE_NAME, values, strFilter, whereArgs);
			}
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}

	}
	
	/**
	 * Changes only the serial number of the session's rows.
	 */
	public void updateSerial(MyUsage usage) {
		L.e("");
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			synchronized (db) {
				L.e("");
				ContentValues values = new ContentValues();
				values.put(COLUMN_SERIAL_NUMBER, usage.serialnumber);
				// updating row
				String strFilter = COLUMN_SESSION_ID + "=?";
				String[] whereArgs = { usage.sessionid };
				db.update(TABLE_NAME, values, strFilter, whereArgs);
			}
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}

	}

	/**
	 * Returns the first pending row SQLite yields, in no guaranteed order, or null when no row is
	 * pending or any step throws.
	 */
	public MyUsage getRecord() {
		MyUsage record = null;
		try {
			L.e("");
			SQLiteDatabase db = this.getReadableDatabase();
			// The column has TEXT affinity and the literal 0 has none, so SQLite compares it as
			// the text "0" and matches the stored flag.
			String query = "SELECT * FROM "+TABLE_NAME+" WHERE "+ COLUMN_IS_UPLOADED_TO_LIVE+"=0";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				record = new MyUsage();
				record.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
				record.serialnumber = cursor.getString(cursor.getColumnIndex(COLUMN_SERIAL_NUMBER));
				record.duration = cursor.getString(cursor.getColumnIndex(COLUMN_DURATION));
				record.sessionid = cursor.getString(cursor.getColumnIndex(COLUMN_SESSION_ID));
				record.meanintensity= cursor.getString(cursor.getColumnIndex(COLUMN_MEAN_INTENSITY));
				record.maxintensity= cursor.getString(cursor.getColumnIndex(COLUMN_MAX_INTENSITY));
				record.meanimpedance= cursor.getString(cursor.getColumnIndex(COLUMN_MEAN_IMPEDANCE));
				record.timestamp= cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP));
				// The query keeps only rows whose flag is "0", so this is false for any record
				// returned here.
				record.isuploadedtolive = !cursor.getString(cursor.getColumnIndex(COLUMN_IS_UPLOADED_TO_LIVE)).equals("0");

			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			L.e("Error in getting users from DB" + e.getMessage());
		}
		return record;
	}

	/**
	 * Matches the autoincrement id column, not the session id; an id with no row changes nothing.
	 */
	public void uploadedRecordToLive(String lastInsertId) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			synchronized (db) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_IS_UPLOADED_TO_LIVE, "1");
				// updating row
				String strFilter = COLUMN_ID + "=?";
				String[] whereArgs = { lastInsertId };
				db.update(TABLE_NAME, values, strFilter, whereArgs);
			}
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}

	}
	
	/**
	 * Uses the same filter as getRecord but only counts the rows; the finally block closes the
	 * cursor and the database after the result is computed.
	 */
	public  boolean isAvalable(){
		SQLiteDatabase db = this.getWritableDatabase();
		final String MY_QUERY = "SELECT  * FROM "+TABLE_NAME+" WHERE "+ COLUMN_IS_UPLOADED_TO_LIVE+"=0";
		Cursor cursor = db.rawQuery(MY_QUERY, null);
		try {
			
			if (cursor.getCount() > 0){
				return true;
			}else
				return false;
		} finally {
			cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}

	
	}

	private int getVersionId() {

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("select " + "version_id" + " from dbVersion", null);
		c.moveToFirst();
		int i = c.getInt(0);
		db.close();
		return i;
	}

}
