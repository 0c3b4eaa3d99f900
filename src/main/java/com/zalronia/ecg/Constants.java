/*
 * Shared constants for the ECG app, read by referencing this interface or by implementing it. They
 * cover reaching the device over Wi-Fi, Wi-Fi Direct or its access point, file names and
 * extensions, cloud endpoints and the user agent, integer request and action codes, and fixed
 * field sizes. Nothing here runs, and every member is an implicitly public static final value.
 */
package com.zalronia.ecg;

public interface Constants {
	
	public final static String SOFTAP_ON_ECG_DEVICE_PASSKEY_HEX_STRING = "<SOFTAP_PASSKEY_HEX>";
	public final static String CONTACTS_RESULT = "result";
	public final static String WIFI_WPS_PIN = "<WPS_PIN>";
	public final static String WIFI_DIRECT_SSID = "DIRECT-ecg";
	public final static String ENCODING = "UTF-8";
	/**
	 * Holds two comma-separated glob patterns, one per letter case, while FILE_EXTENSION_LOWER is
	 * a single dotted suffix, so code that matches names must use the form it expects.
	 */
	public final static String FILE_EXTENSION = "*.ecg,*.ECG";
	public final static String FILE_EXTENSION_LOWER = ".ecg";
	public final static String IMAGE_FILE_EXTENSION = ".jpg";
	public final static String DEFAULT_DOWNLOAD_FILENAME = "downloadedecg";
	/**
	 * Downloaded and temporary monitoring files use the .edf suffix rather than
	 * FILE_EXTENSION_LOWER.
	 */
	public final static String DEFAULT_DOWNLOAD_FILENAME_EXT = ".edf";
	public final static String OPEN_GRAPH ="open_graph";
	public final static String CONTACT_PICK = "contact_pick";
	public final static String FILE_NAME="file_name";
	public static final String POST_ECG_REGISTER_URL = "https://ecg-cloud.example/ecg/register";
	public static final String POST_PUBLISH_EDG_FILE_TO_CLOUD_URL = "https://ecg-cloud.example/ecg/publish/";
	public static final String NON_VALID_POST_PUBLISH_EDG_FILE_TO_CLOUD_URL = "https://legacy-cloud.example/ecg/publish/";
	public final static String SCREEN_SHOT_FILENAME = "ecgScreenShot.jpg";
	public final static String DEFAULT_TEMP_MONITORING_FILENAME = "monitoringecg.edf";
	public final static String EXT_MEMORY_DOWNLOADS_SUBFOLDER = "myECGdownloads";
	public final static int LOCATION_UPDATE_INTERVAL = 2000;
	public final static int LOCATION_DISTANCE_INTERVAL = 15;
	public final static String POST_USER_AGENT ="ECGUserAgent/0.7";
	

	
	//TESTING
	public final static String DEBUG_cloud_user_login = "testUser";
	public final static String DEBUG_cloud_user_password = "<DEBUG_CLOUD_PASSWORD>";
	
	// Used in Wi-Fi
	public final static String AP_PASSKEY = "<AP_PASSKEY>";
	public final static String AP_SSID = "ecgAP";
	public final static int MAX_REPORT_SIZE = 1024;
	public static final int DOWNLOAD_SESSION_FILE = 9;
	public static final int UPLOAD_SESSION_FILE_TO_CLOUD = 10;

	//ecg-MONITOR
	public final static int CONNECTING_TO_DEVICE = 1;


	/**
	 * Each block below is its own set of codes, and values repeat across blocks (several are 0, 1,
	 * 3 or 4). A code therefore has meaning only together with the request or switch it is used
	 * with.
	 */
	public final static int SEND_EMAIL = 0;
	public final static int SEND_MMS = 1;

	public final static int LOAD_FILE = 0;
	public final static int PICK_FILE_TO_LOAD = 0;
	public final static int PICK_FILE_TO_SAVE = 1;
	public final static int PICK_PICTURE_FILE = 2;
	public final static int SELECT_CONTACT = 1;

	public final static int LOADING_A_FILE = 0;
	public final static int RECORD_DATA = 2;
	public final static int SAVE_DATA = 3;
	public final static int REPORT = 4;
	public final static int CONTACT_ACTIVITY = 3;
	public final static int PREFERENCES = 5;
	public final static int LOCATION_SETTINGS = 6;
	public final static int START_RECORDING = 7;
	public final static int RECONFIGURE_DEVICE = 8;
	public final static int NOTHING = 4;

	public final static int PATIENT_NAME_SIZE = 128;
	public final static int DATE_TIME_SIZE = 128;
	public final static int SIZE_OF_ANNOTATION_INFO_IN_SHORTS = 50;
	public final static int SAVE_VERSION_SIZE = 10;
}
