/*
 * Defines the lease table that links device ids to patient ids, with optional LeaseDateFrom and
 * LeaseDateUntil values; AbiECGdbHelper creates and drops it.
 */
package com.zalronia.db;

import android.database.sqlite.SQLiteDatabase;

public class ECGDevicesToPatientsRelTableDB {

	  //Database table
	  public static final String TABLE_NAME = "ECGDevicesToPatientsRel";
	  
	  // Database creation SQL statement
	  public static final String TABLE_CREATE = 
	      "CREATE TABLE \"" + TABLE_NAME + "\" (" +
	      		"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
	      		"\"ECGDeviceID\" INTEGER NOT NULL , "+
	      		"\"PatientID\" INTEGER NOT NULL , "+
	      		"\"LeaseDateFrom\" DATETIME, "+
	      		"\"LeaseDateUntil\" DATETIME"+					
	      		", UNIQUE (\"ECGDeviceID\", \"PatientID\")"+		
	      		")";

	  public static final String TABLE_DROP = "DROP TABLE IF EXISTS \"" + TABLE_NAME + "\"";
	
	  /**
	   * The UNIQUE pair allows one row per device and patient, so a second insert of the same pair
	   * is rejected even if its dates differ.
	   */
	  static void onCreate(SQLiteDatabase database) {
	      database.execSQL(TABLE_CREATE);
	  }
	 
	  static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
		  database.execSQL(ECGDevicesToPatientsRelTableDB.TABLE_DROP);
	  } 

}
