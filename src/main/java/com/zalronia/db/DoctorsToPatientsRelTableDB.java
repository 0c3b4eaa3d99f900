/*
 * Defines the link table that pairs patient ids with doctor ids; AbiECGdbHelper creates and drops
 * it.
 */
package com.zalronia.db;

import android.database.sqlite.SQLiteDatabase;

public class DoctorsToPatientsRelTableDB {

	  //Database table
	  public static final String TABLE_NAME = "DoctorsToPatientsRel";
	  
	  // Database creation SQL statement
	  public static final String TABLE_CREATE = 
	      "CREATE TABLE \"" + TABLE_NAME + "\" (" +
	      		"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
	      		"\"PatientID\" INTEGER NOT NULL, "+
	      		"\"DoctorID\" INTEGER NOT NULL " +
	      						", UNIQUE (\"PatientID\", \"DoctorID\")" +
	      		")";

	  public static final String TABLE_DROP = "DROP TABLE IF EXISTS \"" + TABLE_NAME + "\"";
	
	  /**
	   * Because of the UNIQUE pair, inserting the same patient and doctor twice is rejected. Both
	   * ids are plain integers with no foreign key, so the schema does not check that they exist.
	   */
	  static void onCreate(SQLiteDatabase database) {
	      database.execSQL(TABLE_CREATE);
	  }
	 
	  static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
		  database.execSQL(DoctorsToPatientsRelTableDB.TABLE_DROP);
	  } 

}
