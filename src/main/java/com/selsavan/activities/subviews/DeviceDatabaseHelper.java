/*
 * Opens the SQLite database "deviceDB" at version 1 and creates both the device and the shared
 * account table from DeviceDatabase's names on first open. When DATABASE_VERSION is raised,
 * onUpgrade drops both tables and rebuilds them through onCreate, so every stored row is lost.
 */
package com.selsavan.activities.subviews;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DeviceDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "deviceDB";
	/**
	 * Raising this makes the next open run onUpgrade, which discards all stored device and account
	 * rows.
	 */
	private static final int DATABASE_VERSION = 1;

	public DeviceDatabaseHelper(Context context) {
		// A null cursor factory means queries return default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite gives the DOUBLE columns REAL affinity; IF NOT EXISTS lets this statement run
		// without error when a table is already there.
		db.execSQL("CREATE TABLE IF NOT EXISTS " 
				+ DeviceDatabase.Devices.DEVICES_TABLE_NAME
				+ " ("
				+ DeviceDatabase.Devices._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT , " 
				+ DeviceDatabase.Devices.DEVICE_IMAGE
				+ " TEXT,"
				+ DeviceDatabase.Devices.DEVICE_NAME
				+ " TEXT,"
				+ DeviceDatabase.Devices.DEVICE_MODEL
				+ " TEXT,"
				+ DeviceDatabase.Devices.DEVICE_PHONE_NUMBER
				+ " TEXT,"
				+ DeviceDatabase.Devices.DEVICE_SUB_INDICATOR
				+ " TEXT,"
				+ DeviceDatabase.Devices.DEVICE_SUB_UNIT
				+ " TEXT,"
				+ DeviceDatabase.Devices.MOBILE_DATA_STATE
				+ " INTEGER,"
				+ DeviceDatabase.Devices.MOBILE_SHARE_DATA
				+ " DOUBLE,"
				+ DeviceDatabase.Devices.MOBILE_SHARE_OVERAGE
				+ " DOUBLE,"
				+ DeviceDatabase.Devices.DATA_CONNECT_USED
				+ " DOUBLE,"
				+ DeviceDatabase.Devices.DATA_CONNECT_MAX
				+ " DOUBLE,"
				+ DeviceDatabase.Devices.MINUTES_USED
				+ " INTEGER,"
				+ DeviceDatabase.Devices.MINUTES_MAX
				+ " INTEGER,"
				+ DeviceDatabase.Devices.MESSAGING_USED
				+ " INTEGER,"
				+ DeviceDatabase.Devices.MESSAGES_MAX
				+ " INTEGER"
				+ ");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " 
				+ DeviceDatabase.SharedAccount.ACCOUNT_TABLE_NAME
				+ " ("
				+ DeviceDatabase.SharedAccount._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ DeviceDatabase.SharedAccount.ACCOUNT_INQUIRY_DATE
				+ " TEXT,"
				+ DeviceDatabase.SharedAccount.ACCOUNT_UNIT_OF_MEASURE
				+ " TEXT,"
				+ DeviceDatabase.SharedAccount.ACCOUNT_ALLOTED_UNITS
				+ " DOUBLE,"
				+ DeviceDatabase.SharedAccount.ACCOUNT_USED_UNITS
				+ " DOUBLE,"
				+ DeviceDatabase.SharedAccount.ACCOUNT_REMAINING_UNITS
				+ " DOUBLE,"
				+ DeviceDatabase.SharedAccount.ACCOUNT_OVERAGE_UNITS
				+ " DOUBLE,"
				+ DeviceDatabase.SharedAccount.ACCOUNT_PLAN_DESCRIPTION
				+ " TEXT,"
				+ DeviceDatabase.SharedAccount.ACCOUNT_SUBSCRIBER_COUNT
				+ " INTEGER"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Logged at info level with this tag before any table is dropped.
		Log.i("ATTAPNWidget", 
				"Upgrading devices database from version " + oldVersion + " to "
		            + newVersion + ", dropping all tables");
		// Both tables are dropped before onCreate runs, so each is rebuilt empty with the current
		// columns.
		db.execSQL("DROP TABLE IF EXISTS " + DeviceDatabase.Devices.DEVICES_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + DeviceDatabase.SharedAccount.ACCOUNT_TABLE_NAME);
		onCreate(db);
	}
	
	@Override
    public void onOpen(SQLiteDatabase database) {
		 // Adds nothing beyond the superclass behaviour.
		 super.onOpen(database);
	}
	
}
