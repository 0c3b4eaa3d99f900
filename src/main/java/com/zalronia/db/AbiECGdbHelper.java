/*
 * Opens the app's single SQLite file and builds or rebuilds its eight tables by calling each table
 * class's static onCreate and onUpgrade. SQLiteOpenHelper calls onCreate when the file is first
 * opened, and calls onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.zalronia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AbiECGdbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "abiecg.db";
    /**
     * Raising this number makes the next open run onUpgrade, which drops every table and recreates
     * it empty, except for the seeded Settings row.
     */
    private static final int DATABASE_VERSION = 1;
 
    public AbiECGdbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    @Override
    public void onCreate(SQLiteDatabase database) {
    	DoctorsTableDB.onCreate(database);
    	PatientsTableDB.onCreate(database);
    	ECGDevicesTableDB.onCreate(database);
    	ECGRecordsTableDB.onCreate(database);
    	SettingsTableDB.onCreate(database);
    	ECGDevicesToPatientsRelTableDB.onCreate(database);
    	ECGRecordsToPatientsRelTableDB.onCreate(database);
    	DoctorsToPatientsRelTableDB.onCreate(database);
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 
        Log.w(AbiECGdbHelper.class.getName(),
        	"Upgrading database from version " 
                + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
    	DoctorsTableDB.onUpgrade(db, oldVersion, newVersion);
    	PatientsTableDB.onUpgrade(db, oldVersion, newVersion);
    	ECGDevicesTableDB.onUpgrade(db, oldVersion, newVersion);
    	ECGRecordsTableDB.onUpgrade(db, oldVersion, newVersion);
    	SettingsTableDB.onUpgrade(db, oldVersion, newVersion);
    	ECGDevicesToPatientsRelTableDB.onUpgrade(db, oldVersion, newVersion);
    	ECGRecordsToPatientsRelTableDB.onUpgrade(db, oldVersion, newVersion);
    	DoctorsToPatientsRelTableDB.onUpgrade(db, oldVersion, newVersion);

        // Recreating works only because every table made in onCreate was dropped just above; a
        // table added to onCreate without a matching drop would make its CREATE TABLE fail here.
        onCreate(db);
    }
    
}
