/*
 * Defines the Settings table's column names, creation SQL and seed row. AbiECGdbHelper runs
 * onCreate to build and seed the table, and SettingsDataSource uses the column constants for its
 * queries and updates.
 */
package com.zalronia.db;

import android.database.sqlite.SQLiteDatabase;

public class SettingsTableDB {
	// Database table
	  public static final String TABLE_NAME = "Settings";
	  
	  // Table Columns 
	  public static final String COLUMN_ID = "_id";
	  
	  public static final String COLUMN_AUTOCREATE_AP = "AutoCreateAccessPointIfPossible";
	  public static final String COLUMN_EMERGENCY_CONTACT_FN = "EmergencyContactFirstName";
	  public static final String COLUMN_EMERGENCY_CONTACT_LN = "EmergencyContactLastName";
	  public static final String COLUMN_EMERGENCY_CONTACT_PHONE_NUM = "EmergencyContactPhoneNumber";
	  public static final String COLUMN_EMERGENCY_CONTACT_PHONE_CONTACT_ID = "EmergencyContactPhoneContactID";
	  public static final String COLUMN_ADMIN_PASSWD = "AdminPassword";
	  public static final String COLUMN_ENABLE_SOUNDS = "EnableSounds";
	  public static final String COLUMN_USE_GPS = "UseGPSIfAvailable";
	  public static final String COLUMN_ENABLE_CLOUD_SYNC = "EnableCloudSynchronization";
	  
	  // Database creation SQL statement
	  public static final String TABLE_CREATE = 
	      "CREATE TABLE \"" + TABLE_NAME + "\" (" +
	      		"\""+COLUMN_ID+"\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
	      		"\""+COLUMN_AUTOCREATE_AP+"\" BOOL NOT NULL  DEFAULT (1) , "+
	      		"\""+COLUMN_EMERGENCY_CONTACT_FN+"\" VARCHAR(1023), " +
	      		"\""+COLUMN_EMERGENCY_CONTACT_LN+"\" VARCHAR(1023), " +
	      		"\""+COLUMN_EMERGENCY_CONTACT_PHONE_NUM+"\" VARCHAR(255), " +
	      		"\""+COLUMN_EMERGENCY_CONTACT_PHONE_CONTACT_ID+"\" INTEGER, " +
	      		"\""+COLUMN_ADMIN_PASSWD+"\" VARCHAR(255), " +
	      		"\""+COLUMN_ENABLE_SOUNDS+"\" BOOL DEFAULT 1, " +
	      		"\""+COLUMN_USE_GPS+"\" BOOL DEFAULT 1, " +
	      		"\""+COLUMN_ENABLE_CLOUD_SYNC+"\" BOOL DEFAULT 0" +
	      		")";

	  /**
	   * The values are positional and follow the CREATE column order: _id 1, auto-create 1, five
	   * NULLs for the four contact columns and the password, then sounds 1, GPS 1 and cloud sync
	   * 0. Adding a column means adding a value here as well.
	   */
	  public static final String TABLE_INIT_VALUES = 
		  	 "INSERT INTO \"" + TABLE_NAME + "\" VALUES(1,1,NULL,NULL,NULL,NULL,NULL,1,1,0);";
	  
	  public static final String TABLE_DROP = "DROP TABLE IF EXISTS \"" + TABLE_NAME + "\"";
	
	  static void onCreate(SQLiteDatabase database) {
	      database.execSQL(TABLE_CREATE);
	      // Seeding right after creation makes sure row 1 exists for updateSettingsRowDB, which
	      // only updates and never inserts.
	      database.execSQL(TABLE_INIT_VALUES);
	  }
	 
	  static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	      // After this drop, the helper's onCreate seeds the defaults again, so saved settings are
	      // lost on upgrade.
	      database.execSQL(SettingsTableDB.TABLE_DROP);
	  } 
}
