/*
 * Holds the SQL that creates and drops the Doctors table, which AbiECGdbHelper runs on first
 * creation and on a version upgrade.
 */
package com.zalronia.db;

import android.database.sqlite.SQLiteDatabase;

public class DoctorsTableDB {

	// Database table
	  public static final String TABLE_NAME = "Doctors";
	  
	  // Database creation SQL statement
	  public static final String TABLE_CREATE = 
	      "CREATE TABLE \"" + TABLE_NAME + "\" (" +
	      		"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
	      		"\"FirstName\" VARCHAR(1023), " +
	      		"\"LastName\" VARCHAR(1023), "+
	      		"\"PhoneContactID\" INTEGER)";

	  public static final String TABLE_DROP = "DROP TABLE IF EXISTS \"" + TABLE_NAME + "\"";
	
	  static void onCreate(SQLiteDatabase database) {
	      database.execSQL(TABLE_CREATE);
	  }
	 
	  static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	      // This only drops the table; the helper recreates it afterwards, so existing doctor rows
	      // are lost.
	      database.execSQL(DoctorsTableDB.TABLE_DROP);
	  } 
	  
}
