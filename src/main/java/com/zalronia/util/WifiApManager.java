/*
 * Wraps a WifiManager and reaches its hidden access point calls by name through reflection,
 * looking each one up again on every call.
 */
package com.zalronia.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * Access point (soft AP) control over WifiManager's hidden calls, found by reflection. Where the
 * platform lacks them, isApSupported is false and setWifiApEnabled returns false.
 */
public class WifiApManager {

	/**
	 * In the platform's order; its codes are 0 to 4, or 10 to 14 on later versions.
	 */
	public enum WIFI_AP_STATE {
		WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
	}

	private final WifiManager mWifiManager;

	public WifiApManager(WifiManager wifiManager) {
		mWifiManager = wifiManager;
	}

	/**
	 * getMethod finds public methods only; a null result marks the call as missing on this
	 * platform.
	 */
	private Method findMethod(String name, Class<?>... parameterTypes) {
		try {
			return mWifiManager.getClass().getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	public boolean isApSupported() {
		return findMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class) != null
				&& findMethod("getWifiApState") != null;
	}

	public int getWifiState() {
		return mWifiManager.getWifiState();
	}

	/**
	 * Turns the station Wi-Fi off before enabling the access point, as the platform requires.
	 */
	public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
		Method method = findMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
		if (method == null)
			return false;
		try {
			if (enabled)
				mWifiManager.setWifiEnabled(false);
			// The station Wi-Fi stays off even when this call then fails. Any exception, including
			// one thrown inside the platform call, gives false.
			return (Boolean) method.invoke(mWifiManager, wifiConfig, enabled);
		} catch (Exception e) {
			return false;
		}
	}

	public WIFI_AP_STATE getWifiApState() {
		Method method = findMethod("getWifiApState");
		try {
			// The modulo folds codes 10 to 14 onto 0 to 4, so 13 becomes 3, WIFI_AP_STATE_ENABLED.
			// A missing method, a failed call or a code beyond the enum all give
			// WIFI_AP_STATE_FAILED.
			int state = (Integer) method.invoke(mWifiManager) % 10;
			return WIFI_AP_STATE.values()[state];
		} catch (Exception e) {
			return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
		}
	}

	public boolean isWifiApEnabled() {
		return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
	}
}
