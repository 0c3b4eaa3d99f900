package com.zalronia.ecg.helpers;

public class postHttpUtils {

	public static String registerECGWithHttpPost(String url, String ecgMac, String phoneWifiMac, String user, String password) {
		return null;
	}

	public static boolean uploadECGEDFFileWithHttpPost(String url, String filePath, String user, String password) {
		return false;
	}
}
