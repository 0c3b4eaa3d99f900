/*
 * Creates and drops the Patients table for AbiECGdbHelper.
 */
package com.zalronia.db;

import android.database.sqlite.SQLiteDatabase;

public class PatientsTableDB {
	// Database table
	  public static final String TABLE_NAME = "Patients";
	  
	  // Database creation SQL statement
	  public static final String TABLE_CREATE = 
	      "CREATE TABLE \"" + TABLE_NAME + "\" (" +
	      		"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, "+
	      		"\"FirstName\" VARCHAR(255) NOT NULL ," +
	      		"\"LastName\" VARCHAR(255) NOT NULL ," +
	      		"\"BirthYear\" DATETIME," +
	      		"\"Gender\" INTEGER NOT NULL ," +
	      		"\"Height\" DOUBLE," +
	      		"\"Weight\" DOUBLE," +
	      		"\"Insurance\" VARCHAR(1023)," +
	      		"\"Remarks\" TEXT," +
	      		"\"PhoneContactID\" INTEGER, " +
	      		"\"email\" VARCHAR(1023))";
	  public static final String TABLE_DROP = "DROP TABLE IF EXISTS \"" + TABLE_NAME + "\"";
	
	  /**
	   * Inserts must supply FirstName, LastName and Gender, the NOT NULL columns; BirthYear,
	   * Height, Weight and the contact fields may be left out.
	   */
	  static void onCreate(SQLiteDatabase database) {
	      database.execSQL(TABLE_CREATE);
	  }
	 
	  static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	      database.execSQL(PatientsTableDB.TABLE_DROP);
	  } 
	  
}
