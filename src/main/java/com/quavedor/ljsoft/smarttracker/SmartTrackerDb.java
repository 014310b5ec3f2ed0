/*
 * Stores trackings in SQLite in three tables, one for trackings, one for raw NMEA lines and one
 * for locations, linked by the text column tracking_id. Tracking rows are written at once, but
 * NMEA and location rows are buffered: stack methods add to a list, flush methods move that list
 * into a pending batch under the object's lock and set a flag, and a writer thread started by the
 * constructor wakes every five seconds and inserts any flagged batch in one transaction. Reads
 * either build Tracking objects or hand back raw cursors, whose columns are read by the IDX_
 * positions that follow the order of the create statements. Rows still in a list or a pending
 * batch are not yet visible to queries.
 */
package com.quavedor.ljsoft.smarttracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;

public class SmartTrackerDb
{
	
	private static final String DATABASE_NAME = "smarttracker.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which drops all three tables and their
	 * data.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TRACKING_TABLE = "smarttracker_tracking_data";
	private static final String NMEA_TABLE = "smarttracker_nmea_data";
	private static final String LOCATION_TABLE = "smarttracker_location_data";

	// Column names common
	public static final String KEY_ID = "_id";
	/**
	 * Shared by all three tables; deletes and the NMEA and location queries select on it.
	 */
	public static final String KEY_TRACKING_ID = "tracking_id";
	
	// Column names for Tracking Table
	public static final String KEY_TRACKING_NAME = "tracking_name";
	public static final String KEY_NMEA_YN = "nmea_yn";
	public static final String KEY_LOCATION_YN = "location_yn";
	public static final String KEY_START_DATE = "start_date";
	public static final String KEY_END_DATE = "end_date";
			
	// Column names for NMEA Table
	public static final String KEY_NMEA_RAW = "nmea_raw";
	
	// Column names for Location Table
	public static final String KEY_LOCATION_LONGITUDE = "location_longitude";
	public static final String KEY_LOCATION_LATITUDE = "location_latitude";
	public static final String KEY_LOCATION_ALTITUDE = "location_altitude";
	public static final String KEY_LOCATION_ACCURARY = "location_accuracy";
	public static final String KEY_LOCATION_BEARING = "location_bearing";	
	public static final String KEY_LOCATION_SPEED = "location_speed";
	public static final String KEY_LOCATION_TIME = "location_time";
	public static final String KEY_LOCATION_SPOT = "location_spot";

	/**
	 * An inner class, so it is created through an instance, e.g. smartTrackerDb.new Tracking()
	 * from other classes.
	 */
	public class Tracking // 트랙 정보
	{
		public String trackingId;
		public String trackingName;
		public String nmeaYn;
		public String locationYn;
		public String startDate;
		public String endDate;
		
		Tracking()
		{
			// Starting every field as an empty string means getTracking returns a Tracking with
			// empty fields when no row matches.
			init();
		}
		public void init()
		{
			trackingId = "";
			trackingName = "";
			nmeaYn = "";
			locationYn = "";
			startDate = "";
			endDate = "";
		}
		/**
		 * Field-by-field assignment; the String objects are shared with the source, which is
		 * harmless because strings are immutable.
		 */
		public void copy(Tracking tracking)
		{
			trackingId = tracking.trackingId; 
			trackingName = tracking.trackingName;
			nmeaYn = tracking.nmeaYn;
			locationYn = tracking.locationYn;
			startDate = tracking.startDate;
			endDate = tracking.endDate;
		}
	}
	
	public class NmeaRaw { // NMEA raw 데이터
		public String trackingId;
		public String nmeaRaw;
	}
	
	/**
	 * All measurements are kept as text, as stored in the table; trackingIndex, address and
	 * pinType are not written by stackLocationData, and trackingIndex and pinType are used by the
	 * map screen.
	 */
	public class LocationInfo { // position 데이터
		public int trackingIndex;
		public String trackingId;
		public String longitude;
		public String latitude;
		public String altitude;
		public String accuracy;
		public String bearing;
		public String speed;
		public String time;
		public String address;
		public String spot;	
		public String pinType;
	}
	
	private GPSLoggerDatabaseHelper dbHelper;
	private SQLiteDatabase smartTrackerDb;
    ArrayList<ContentValues> nmeaList = new ArrayList<ContentValues>(); // nmea raw data를 100개 단위로 모아서 기록할 수 있도록 buffer를 제공한다(속도 향상을 시키기위해)			
    ArrayList<ContentValues> locationList = new ArrayList<ContentValues>(); // 위치 data를 100개 단위로 모아서 기록할 수 있도록 buffer를 제공한다(속도 향상을 시키기위해)			
    /**
     * Pending batches owned by the writer thread; they and the flags are read and changed only
     * inside synchronized blocks on this object.
     */
    ArrayList<ContentValues> tmpNmeaList = new ArrayList<ContentValues>();			
    ArrayList<ContentValues> tmpLocationList = new ArrayList<ContentValues>();		
	/**
	 * Set by a flush and cleared by the writer thread after it has written and emptied the
	 * matching batch.
	 */
	boolean runableNmea = false;
	boolean runableLocation = false;

    
	private static class GPSLoggerDatabaseHelper extends SQLiteOpenHelper
	{
		private static String makeSqlCreateTrackingTable()
		{
			String ret = "create table ";

			ret += TRACKING_TABLE;
            // The _id column is position 0 in every table, which is what IDX_ID refers to.
            ret += " (_id INTEGER primary key autoincrement, ";
            ret += "tracking_id TEXT, ";
            ret += "tracking_name TEXT, ";
            ret += "nmea_yn TEXT, ";
            ret += "location_yn TEXT, ";
            ret += "start_date TEXT, ";
            ret += "end_date TEXT); ";
			
			return ret;
		}
		
		private static String makeSqlCreateNmeaTable()
		{
			String ret = "create table ";

			ret += NMEA_TABLE;
            ret += " (_id INTEGER primary key autoincrement, ";
            ret += "tracking_id TEXT, ";
            ret += "nmea_raw TEXT); ";

			return ret;
		} 

		private static String makeSqlCreateLocationTable()
		{
			String ret = "create table ";

			ret += LOCATION_TABLE;
			ret += " (_id INTEGER primary key autoincrement, ";
			ret += "tracking_id TEXT, ";
			ret += "location_longitude TEXT, ";
			ret += "location_latitude TEXT, ";
			ret += "location_altitude TEXT, ";
			ret += "location_accuracy TEXT, ";
			ret += "location_bearing TEXT, ";
			ret += "location_speed TEXT, ";
			ret += "location_time TEXT, ";
			ret += "location_spot TEXT); ";
			
			return ret;
		}

		public GPSLoggerDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		/**
		 * Called by SQLiteOpenHelper only when the database file is new, creating all three
		 * tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(makeSqlCreateTrackingTable());
			db.execSQL(makeSqlCreateNmeaTable());
			db.execSQL(makeSqlCreateLocationTable());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w("SmartTrackerDb", "Upgrading database from version " + oldVersion + " to "
					+ newVersion + " , which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TRACKING_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + NMEA_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + LOCATION_TABLE);
			onCreate(db);
		}
	}

	public SmartTrackerDb(Context context)
	{
		dbHelper = new GPSLoggerDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// getWritableDatabase creates the file or runs onUpgrade as needed before the writer
		// thread starts using it.
		smartTrackerDb = dbHelper.getWritableDatabase();
		
		// Each SmartTrackerDb instance starts its own writer thread, and that thread loops without
		// end.
		Thread writerThread = new Thread(	timeThread );
		writerThread.start();
	}
	
	// 5초 간격으로 버퍼에 쌓인 데이터를 DB에 기록한다.
    private final Runnable timeThread = new Runnable(){ 
		public void run() {
			// There is no exit condition; an interrupt only prints a stack trace and the loop goes
			// on.
			while (true) {
				// The lock keeps a flush from changing a batch while it is being written.
				synchronized (SmartTrackerDb.this) {
					if (runableNmea) {
						// One transaction per batch, so up to a full batch is committed at once
						// instead of one commit per row.
						smartTrackerDb.beginTransaction();
						for (int i = 0; i < tmpNmeaList.size(); i++) {
							smartTrackerDb.insert(NMEA_TABLE, null, tmpNmeaList.get(i));
						}
						smartTrackerDb.setTransactionSuccessful();
						smartTrackerDb.endTransaction();
						// Cleared after the commit so the same rows are not inserted again on the
						// next pass.
						tmpNmeaList.clear();
						runableNmea = false;
					}
					if (runableLocation) {
						smartTrackerDb.beginTransaction();
						for (int i = 0; i < tmpLocationList.size(); i++) {
							smartTrackerDb.insert(LOCATION_TABLE, null, tmpLocationList.get(i));
						}
						smartTrackerDb.setTransactionSuccessful();
						smartTrackerDb.endTransaction();
						tmpLocationList.clear();
						runableLocation = false;
					}	
				}
				try {
					// The sleep happens outside the lock, so flushes are not held up while the
					// thread waits; a flushed batch is written within about five seconds.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
    
    // 트랙리스트를 불러온다.
	public ArrayList<Tracking> getIndex()
	{
		// Returns every tracking row in the order the query yields them, with no sort; an empty
		// table gives an empty list.
		ArrayList<Tracking> trackings = new ArrayList<Tracking>();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		builder.setTables(TRACKING_TABLE);

		Cursor cursor = builder.query(smartTrackerDb, null, null, null, null, null, null);
		if (cursor != null)
		{
			int count = cursor.getCount();

			if (cursor.moveToFirst())
			{
				for (int i = 0; i < count; i++)
				{
					Tracking tracking = new Tracking();
					tracking.trackingId = cursor.getString(IDX_TRACKING_ID);
					tracking.trackingName = cursor.getString(IDX_TRACKING_NAME);
					tracking.nmeaYn = cursor.getString(IDX_NMEA_YN);
					tracking.locationYn = cursor.getString(IDX_LOCATION_YN);
					tracking.startDate = cursor.getString(IDX_START_DATE);
					tracking.endDate = cursor.getString(IDX_END_DATE);						

					trackings.add(tracking);
					
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return trackings;
	}
	
	// 모든 트랙리스트를 불러온다.
	public void getTrackingAll(ArrayList<Tracking> trackings)
	{
		// Appends to the caller's list without clearing it, so calling twice with the same list
		// gives duplicates.
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		builder.setTables(TRACKING_TABLE);

		// tracking_id is TEXT, so the descending order is by string comparison: "9" sorts before
		// "10".
		String orderBy = "tracking_id desc";
		
		Cursor cursor = builder.query(smartTrackerDb, null, null, null, null, null, orderBy);
		if (cursor != null)
		{
			int count = cursor.getCount();

			if (cursor.moveToFirst())
			{
				for (int i = 0; i < count; i++)
				{
					Tracking tracking = new Tracking();
					tracking.trackingId = cursor.getString(IDX_TRACKING_ID);
					tracking.trackingName = cursor.getString(IDX_TRACKING_NAME);
					tracking.nmeaYn = cursor.getString(IDX_NMEA_YN);
					tracking.locationYn = cursor.getString(IDX_LOCATION_YN);
					tracking.startDate = cursor.getString(IDX_START_DATE);
					tracking.endDate = cursor.getString(IDX_END_DATE);						

					trackings.add(tracking);
					
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Only the first matching row is read; with no match the empty-string Tracking from init is
	 * returned.
	 */
	public Tracking getTracking(String trackingId) { // 트랙정보 한개만 불러온다.
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		builder.setTables(TRACKING_TABLE);
		String selection = "tracking_id=?";
		// String.valueOf on a null id gives the text "null", which is then matched literally.
		String[] selectionArgs = { String.valueOf(trackingId) };

		Cursor cursor = builder.query(smartTrackerDb, null, selection, selectionArgs, null, null, null);
		Tracking tracking = new Tracking();

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				tracking.trackingId = cursor.getString(IDX_TRACKING_ID);
				tracking.trackingName = cursor.getString(IDX_TRACKING_NAME);
				tracking.nmeaYn = cursor.getString(IDX_NMEA_YN);
				tracking.locationYn = cursor.getString(IDX_LOCATION_YN);
				tracking.startDate = cursor.getString(IDX_START_DATE);
				tracking.endDate = cursor.getString(IDX_END_DATE);						
			}
			cursor.close();
		}
		return tracking;
	}

	/**
	 * The caller must close the returned cursor; its columns are read by IDX_ID, IDX_TRACKING_ID
	 * and IDX_NMEA_RAW.
	 */
	public Cursor queryNmeaData(String trackingId) { // NMEA 데이터 조회 (컬럼정보)[1]trackingId, [2]nmeaRaw
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(NMEA_TABLE);
		String selection = "tracking_id=?";
		String[] selectionArgs = { String.valueOf(trackingId) };
		Cursor cursor = builder.query(smartTrackerDb, null, selection, selectionArgs, null, null, null);
		return cursor;
	}
	
	/**
	 * Rows come back without an ORDER BY; the caller reads them with the IDX_LOCATION_ positions
	 * and must close the cursor.
	 */
	public Cursor queryLocationData(String trackingId) { // 위치 데이터를 처리하기 위한 부분
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(LOCATION_TABLE);
		String selection = "tracking_id=?";
		String[] selectionArgs = { String.valueOf(trackingId) };
		Cursor cursor = builder.query(smartTrackerDb, null, selection, selectionArgs, null, null, null);
		return cursor;
	}

	/**
	 * Removes rows with that id from all three tables with three separate statements, not in one
	 * transaction.
	 */
	public void deleteTracking(String trackingId) {
		String where = "tracking_id=?";
		String[] whereArgs = { String.valueOf(trackingId) };
		smartTrackerDb.delete(TRACKING_TABLE, where, whereArgs);
		smartTrackerDb.delete(NMEA_TABLE, where, whereArgs);
		smartTrackerDb.delete(LOCATION_TABLE, where, whereArgs);
	}
	
	public void deleteAllTracking() {
		smartTrackerDb.delete(TRACKING_TABLE, null, null);
		smartTrackerDb.delete(NMEA_TABLE, null, null);
		smartTrackerDb.delete(LOCATION_TABLE, null, null);
	}
	
	/**
	 * Written straight to the table, unlike NMEA and location rows which go through the buffers.
	 */
	public void insertTracking(Tracking tracking)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_TRACKING_ID, tracking.trackingId);
		contentValues.put(KEY_TRACKING_NAME, tracking.trackingName);
		contentValues.put(KEY_NMEA_YN, tracking.nmeaYn);
		contentValues.put(KEY_LOCATION_YN, tracking.locationYn);
		contentValues.put(KEY_START_DATE, tracking.startDate);
		contentValues.put(KEY_END_DATE, tracking.endDate);
		
		smartTrackerDb.insert(TRACKING_TABLE, null, contentValues);
	}
	
	public void updateTracking(String trackingId, String endDate) { // 트래킹의 종료시간을 최종적으로 재입력을 한다.
		ContentValues contentValues = new ContentValues();
		// Only end_date is changed; an id with no row updates nothing.
		contentValues.put(KEY_END_DATE, endDate);
		String where = "tracking_id=?";
		String[] whereArgs = { String.valueOf(trackingId) };
		smartTrackerDb.update(TRACKING_TABLE, contentValues, where, whereArgs);
	}
	
	/**
	 * Buffers one NMEA line for the writer thread; nothing reaches the table until a flush and the
	 * writer's next pass.
	 */
	public void stackNmeaData(NmeaRaw nmeaRaw) {
		ContentValues contentValues = new ContentValues();		
		
		contentValues.put(KEY_TRACKING_ID, nmeaRaw.trackingId);
		contentValues.put(KEY_NMEA_RAW, nmeaRaw.nmeaRaw);
		
		nmeaList.add(contentValues);

		// The check is greater than 100, so the 101st stacked row triggers the flush; fewer rows
		// stay buffered until flushNmeaData is called directly.
		if (nmeaList.size() > 100) {
			flushNmeaData();
		}
	}	

	public void flushNmeaData()
	{
		// The buffer is added to the batch that the writer thread has not yet written and then
		// emptied, so new rows keep stacking while the writer thread inserts the batch. Flushing an
		// empty buffer still sets the flag, which leads to an empty transaction.
		synchronized (this) {
			tmpNmeaList.addAll(nmeaList);
			nmeaList.clear();
			runableNmea = true;
		}
	}
	
	/**
	 * Buffers one location row; rows stay in locationList until the size check or a direct
	 * flushLocationData call moves them to the pending batch.
	 */
	public void stackLocationData(LocationInfo locationInfo) {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(KEY_TRACKING_ID, locationInfo.trackingId);
		contentValues.put(KEY_LOCATION_LONGITUDE, locationInfo.longitude);
		contentValues.put(KEY_LOCATION_LATITUDE, locationInfo.latitude);
		contentValues.put(KEY_LOCATION_ALTITUDE, locationInfo.altitude);
		contentValues.put(KEY_LOCATION_ACCURARY, locationInfo.accuracy);
		contentValues.put(KEY_LOCATION_BEARING, locationInfo.bearing);
		contentValues.put(KEY_LOCATION_SPEED, locationInfo.speed);
		contentValues.put(KEY_LOCATION_TIME, locationInfo.time);
		contentValues.put(KEY_LOCATION_SPOT, locationInfo.spot);
		
		locationList.add(contentValues);
		
		// As with NMEA rows, the flush happens when the 101st row is stacked.
		if (locationList.size() > 100) {
			flushLocationData();
		}
	}
	
	/**
	 * Works like flushNmeaData, moving buffered location rows into the pending batch and setting
	 * the location flag under the same lock.
	 */
	public void flushLocationData() {
		synchronized (this) {
			tmpLocationList.addAll(locationList);
			locationList.clear();
			runableLocation = true;
		}
	}

	/**
	 * Column positions follow the create statements: _id is 0, tracking_id 1, then the tracking
	 * table's columns in order.
	 */
	public static final int IDX_ID = 0;
	public static final int IDX_TRACKING_ID = 1;
	public static final int IDX_TRACKING_NAME = 2;
	public static final int IDX_NMEA_YN = 3;
	public static final int IDX_LOCATION_YN = 4;
	public static final int IDX_START_DATE = 5;
	public static final int IDX_END_DATE = 6;
	
	/**
	 * NMEA rows have _id at 0 and tracking_id at 1, so the raw sentence is at 2.
	 */
	public static final int IDX_NMEA_RAW = 2;
	
	/**
	 * Location columns follow _id and tracking_id, so they run from 2 for longitude to 9 for spot.
	 */
	public static final int IDX_LOCATION_LONGITUDE = 2;
	public static final int IDX_LOCATION_LATITUDE = 3;
	public static final int IDX_LOCATION_ALTITUDE = 4;
	public static final int IDX_LOCATION_ACCURARY = 5;
	public static final int IDX_LOCATION_BEARING = 6;
	public static final int IDX_LOCATION_SPEED = 7;
	public static final int IDX_LOCATION_TIME = 8;
	public static final int IDX_LOCATION_SPOT = 9;
	
	
}
