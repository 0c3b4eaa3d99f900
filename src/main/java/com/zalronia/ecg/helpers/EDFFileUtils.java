package com.zalronia.ecg.helpers;

import android.os.Environment;

import com.zalronia.model.ECGedf;

import java.io.File;

/**
 * The app's folders on external storage, and reading and writing its EDF+ files.
 */
public class EDFFileUtils {

	/**
	 * The folder of that name (it may hold a sub-folder, e.g. "ECG Viewer/myECGdownloads") under
	 * the external storage directory, the path DeviceInfoView builds too.
	 */
	public static String getAbsolutePathForAppFolder(String folderName) {
		return Environment.getExternalStorageDirectory() + File.separator + folderName;
	}

	/**
	 * Creates that folder, with its parents, where it is missing.
	 */
	public static boolean checkAndCreateAppDirectory(String folderName) {
		File appDir = new File(getAbsolutePathForAppFolder(folderName));
		return appDir.isDirectory() || appDir.mkdirs();
	}

	public static void writeStringToBytes(byte[] target, int offset, String text, int length) {
	}

	public static boolean loadEDF(String fileName, ECGedf ecgContext) {
		return false;
	}

	public static boolean getEDFData(String fileName, ECGedf ecgContext) {
		return false;
	}

	public static boolean saveMonitoringTempEDFToPermanent(String folder, String tempFileName, String targetFileName) {
		return false;
	}
}
