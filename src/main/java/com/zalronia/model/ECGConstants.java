/*
 * Holds shared constants: acquisition mode and Wi-Fi status codes, recording defaults, fixed field
 * sizes, and per-channel naming and calibration tables for twelve ECG leads.
 */
package com.zalronia.model;

public interface ECGConstants {

	int ECG_DEMO = 0;
	int ECG_WIFI = 1;

	byte WIFI_INITIAL_STATUS = 0;
	byte WIFI_AP_SCANNING_STATUS = 1;
	byte WIFI_AP_CONNECTING_STATUS = 2;
	byte WIFI_AP_CREATING_STATUS = 3;
	byte WIFI_DEVICE_SCANNING_STATUS = 4;
	byte WIFI_AP_CREATION_FAILED = 5;

	// default settings
	int CHANNEL_NUMBER_DEF = 6;
	/**
	 * ECGedf's constructor takes its default signal count, sample rate and patient ID from these
	 * values.
	 */
	int SAMPLES_PER_SEC_DEF = 500;
	String PATIENT_ID_DEF = "0";
	// fixed sizes
	int SAME_VERSION_SIZE = 10;
	int PATIENT_NAME_SIZE = 128;
	int DATE_TIME_SIZE = 128;
	int REPORT_SIZE = 1024;

	// Digital and physical ranges per channel are related by:
	// PHYSICAL = (DIGITAL - Digital Minimum) * (Physical Maximum - Physical
	// Minimum) / (Digital Maximum - Digital Minimum) + Physical Minimum;
	String[] CHANNEL_NAMES = { "Lead I", "Lead II", "Lead III", "aVR", "aVL",
			"aVF", "V1", "V2", "V3", "V4", "V5", "V6" };
	/**
	 * The channel tables each have 12 entries and are index-aligned, so index i in every table
	 * describes the same lead.
	 */
	String[] CHANNEL_NAMES_EDF_COMPLIANT = { "ECG I", "ECG II", "ECG III",
			"ECG aVR", "ECG aVL", "ECG aVF", "ECG V1", "ECG V2", "ECG V3",
			"ECG V4", "ECG V5", "ECG V6" };
	/**
	 * By the formula above, channel 0 with digital value 512 maps to 512 * (1.971 + 1.2) / 1023 -
	 * 1.2, about 0.387; aVR at index 3 is the one channel whose digital range is -1023 to 0.
	 */
	Integer[] CHANNEL_DIGI_MIN = { 0, 0, -1023, -1023, -512, -512, 0, 0, 0, 0,
			0, 0 };
	Integer[] CHANNEL_DIGI_MAX = { 1023, 1023, 1023, 0, 1023, 1023, 1023, 1023,
			1023, 1023, 1023, 1023 };
	Double[] CHANNEL_PHYSICAL_MIN = { -1.2, -1.2, -3.171, -1.971, -2.186,
			-2.186, -1.2, -1.2, -1.2, -1.2, -1.2, -1.2 };
	Double[] CHANNEL_PHYSICAL_MAX = { 1.971, 1.971, 3.171, 1.2, 2.571, 2.571,
			1.971, 1.971, 1.971, 1.971, 1.971, 1.971 };

	short NUMBER_OF_BATTERY_CHARGE_SLOTS = 5;

	String ECG_FILE_VERSION = "ABIECG 1";
	String ENCODING = "UTF-8";
}
