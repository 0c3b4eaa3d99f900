/*
 * Creates and drops the ECGDevices table through AbiECGdbHelper.
 */
package com.zalronia.db;

import android.database.sqlite.SQLiteDatabase;

public class ECGDevicesTableDB {

	// Database table
	  public static final String TABLE_NAME = "ECGDevices";
	  
	  // Database creation SQL statement
	  public static final String TABLE_CREATE = 
	      "CREATE TABLE \"" + TABLE_NAME + "\" (" +
	      		"\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT, " +
	      		"\"NetbiosName\" VARCHAR(255) NOT NULL , " +
	      		"\"FriendlyName\" VARCHAR(255), " +
	      		"\"MacAddressWiFi\" VARCHAR(255) NOT NULL  UNIQUE " +
	      		")";
	  public static final String TABLE_DROP = "DROP TABLE IF EXISTS \"" + TABLE_NAME + "\"";
	
	  /**
	   * Each device needs a NetbiosName and a MacAddressWiFi value. The address is UNIQUE, so a
	   * second row with the same MacAddressWiFi is rejected.
	   */
	  static void onCreate(SQLiteDatabase database) {
	      database.execSQL(TABLE_CREATE);
	  }
	 
	  static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	      database.execSQL(ECGDevicesTableDB.TABLE_DROP);
	  } 
	  
}
