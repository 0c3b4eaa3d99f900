/*
 * Defines the link table between record ids and patient ids; AbiECGdbHelper creates and drops it.
 */
package com.zalronia.db;

import android.database.sqlite.SQLiteDatabase;

public class ECGRecordsToPatientsRelTableDB {

	  //Database table
	  public static final String TABLE_NAME = "ECGRecordsToPatientsRel";
	  
	  // Database creation SQL statement
	  public static final String TABLE_CREATE = 
	      "CREATE TABLE \"" + TABLE_NAME + "\" (" +
	      		"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
	      		"\"ECGRecordID\" INTEGER NOT NULL , "+
	      		"\"PatientID\" INTEGER NOT NULL" +
	      						", UNIQUE (\"ECGRecordID\", \"PatientID\")" +
	      		")";

	  public static final String TABLE_DROP = "DROP TABLE IF EXISTS \"" + TABLE_NAME + "\"";
	
	  /**
	   * The UNIQUE pair rejects linking the same record to the same patient twice, but one record
	   * can still link to several patients.
	   */
	  static void onCreate(SQLiteDatabase database) {
	      database.execSQL(TABLE_CREATE);
	  }
	 
	  static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
		  database.execSQL(ECGRecordsToPatientsRelTableDB.TABLE_DROP);
	  } 

}
