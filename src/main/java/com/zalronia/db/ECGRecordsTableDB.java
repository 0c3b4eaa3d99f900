/*
 * Creates and drops the ECGRecords table, whose rows hold a local file name plus a display name
 * and a description.
 */
package com.zalronia.db;

import android.database.sqlite.SQLiteDatabase;

public class ECGRecordsTableDB {

	// Database table
	  public static final String TABLE_NAME = "ECGRecords";
	  
	  // Database creation SQL statement
	  public static final String TABLE_CREATE = 
	      "CREATE TABLE \""+TABLE_NAME+"\" (" +
	      		"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
	      		"\"LocalFilename\" VARCHAR(2048), "+
	      		"\"FriendlyName\" VARCHAR(1023), "+
	      		"\"Description\" VARCHAR(2048)"+
	      		")";
	  public static final String TABLE_DROP = "DROP TABLE IF EXISTS \"" + TABLE_NAME + "\"";
	
	  /**
	   * No column is NOT NULL, so a row may be inserted with every field empty; SQLite assigns
	   * only _id.
	   */
	  static void onCreate(SQLiteDatabase database) {
	      database.execSQL(TABLE_CREATE);
	  }
	 
	  static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	      database.execSQL(ECGRecordsTableDB.TABLE_DROP);
	  } 
}
