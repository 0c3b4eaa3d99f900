/*
 * Reads and writes the settings kept as one row in the Settings table. Callers construct it, call
 * open to get a writable database, then use updateSettingsRowDB or getAllSettingsRows, and call
 * close at the end. cursorToSettingsRowDB turns each cursor row into a SettingsRowDB.
 */
package com.zalronia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SettingsDataSource {
	
	/**
	 * This stays null until open runs, so calling either query method first throws
	 * NullPointerException.
	 */
	private SQLiteDatabase database;
	private AbiECGdbHelper dbHelper;
	
	/**
	 * cursorToSettingsRowDB reads columns by index, so this order must hold: index 1 is the
	 * auto-create flag, 5 the contact id, 9 cloud sync. Inserting a column here shifts every later
	 * index.
	 */
	private String[] allColumns = { SettingsTableDB.COLUMN_ID, SettingsTableDB.COLUMN_AUTOCREATE_AP,
										SettingsTableDB.COLUMN_EMERGENCY_CONTACT_FN, SettingsTableDB.COLUMN_EMERGENCY_CONTACT_LN,
										SettingsTableDB.COLUMN_EMERGENCY_CONTACT_PHONE_NUM, SettingsTableDB.COLUMN_EMERGENCY_CONTACT_PHONE_CONTACT_ID,
										SettingsTableDB.COLUMN_ADMIN_PASSWD, SettingsTableDB.COLUMN_ENABLE_SOUNDS,
										SettingsTableDB.COLUMN_USE_GPS, SettingsTableDB.COLUMN_ENABLE_CLOUD_SYNC };

	public SettingsDataSource(Context context) {
		dbHelper = new AbiECGdbHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper also closes the database held in the field, so call open again before any
	 * further query.
	 */
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Overwrites every column of the row with _id 1, the row SettingsTableDB seeds, then reads
	 * that row back so the result shows what was stored. A null String or Integer argument stores
	 * NULL. autoCreateAP must not be null, because its column is NOT NULL.
	 */
	public SettingsRowDB updateSettingsRowDB(Boolean autoCreateAP, String emContactFN, String emContactLN,
			String emContactPhoneNum, Integer emContactPhoneContactID, String adminPasswd, Boolean enableSounds,
			Boolean useGPS, Boolean enableCloudSync) {

		ContentValues values = new ContentValues();
		values.put(SettingsTableDB.COLUMN_AUTOCREATE_AP, autoCreateAP);
		values.put(SettingsTableDB.COLUMN_EMERGENCY_CONTACT_FN, emContactFN);
		values.put(SettingsTableDB.COLUMN_EMERGENCY_CONTACT_LN, emContactLN);
		values.put(SettingsTableDB.COLUMN_EMERGENCY_CONTACT_PHONE_NUM, emContactPhoneNum);
		values.put(SettingsTableDB.COLUMN_EMERGENCY_CONTACT_PHONE_CONTACT_ID, emContactPhoneContactID);
		values.put(SettingsTableDB.COLUMN_ADMIN_PASSWD, adminPasswd);
		values.put(SettingsTableDB.COLUMN_ENABLE_SOUNDS, enableSounds);
		values.put(SettingsTableDB.COLUMN_USE_GPS, useGPS);
		values.put(SettingsTableDB.COLUMN_ENABLE_CLOUD_SYNC, enableCloudSync);
		
		database.update(SettingsTableDB.TABLE_NAME, values, SettingsTableDB.COLUMN_ID + "=?",
				new String[] {Integer.toString(1)});

		Cursor cursor = database.query(SettingsTableDB.TABLE_NAME, allColumns,
				SettingsTableDB.COLUMN_ID + " = ?", new String[] { Integer.toString(1) }, null, null, null);
		// The query selects one id, so the first row is the only row. If row 1 is missing, the
		// cursor is empty and reading from it throws.
		cursor.moveToFirst();
		SettingsRowDB newSettingsRowDB = cursorToSettingsRowDB(cursor);
		cursor.close();
		return newSettingsRowDB;
	}

	/**
	 * Returns every row, normally just the seeded one; an empty table gives an empty list.
	 */
	public List<SettingsRowDB> getAllSettingsRows() {
		List<SettingsRowDB> settingsRows = new ArrayList<SettingsRowDB>();

		Cursor cursor = database.query(SettingsTableDB.TABLE_NAME, allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SettingsRowDB settingsRow = cursorToSettingsRowDB(cursor);
			settingsRows.add(settingsRow);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return settingsRows;
	}

	private SettingsRowDB cursorToSettingsRowDB(Cursor cursor) {
		SettingsRowDB settingsRow = new SettingsRowDB();
		settingsRow.setId(cursor.getLong(0));
		settingsRow.setAutoCreateAP(cursor.getInt(1)!=0);
		settingsRow.setEmContactFN(cursor.getString(2));
		settingsRow.setEmContactLN(cursor.getString(3));
		settingsRow.setEmContactPhoneNum(cursor.getString(4));
		// Only the contact id turns NULL into null. The flags come from getInt, so a stored 1
		// becomes true and 0 becomes false.
		settingsRow.setEmContactPhoneContactID(cursor.isNull(5) ? null : cursor.getInt(5));
		settingsRow.setAdminPasswd(cursor.getString(6));
		settingsRow.setEnableSounds(cursor.getInt(7)!=0);
		settingsRow.setUseGPS(cursor.getInt(8)!=0);
		settingsRow.setEnableCloudSync(cursor.getInt(9)!=0);
		
		return settingsRow;
	}
}
