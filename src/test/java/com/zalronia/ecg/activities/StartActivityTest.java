/*
 * Robolectric tests of StartActivity's Wi-Fi and discovery flow. setUp places an unstarted
 * DeviceSearchSession in the DiscoveryManager singleton by reflection, gives the shadow
 * WifiManager an empty scan list, and only then builds the activity, so both are in place when it
 * is created. Each test changes the shadow's scan results or connection and advances the main
 * looper by fixed times. It then reads the status TextView or the discovered-devices list. One
 * test checks only ECGDevice equality.
 */
package com.zalronia.ecg.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zalronia.ecg.R;
import com.zalronia.ecg.helpers.ECGDeviceListItem;
import com.zalronia.model.ECGDevice;
import com.zalronia.service.DiscoveryManager;
import com.zalronia.service.threads.DeviceSearchSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.lang.reflect.Field;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private ActivityController<StartActivity> controller;
	private StartActivity activity;
	private ShadowWifiManager shadowWifi;
	/**
	 * The same object DiscoveryManager holds, so entries a test adds to it are what the activity
	 * receives as discovery results.
	 */
	private DeviceSearchSession session;

	@Before
	public void setUp() throws Exception {
		// A session that is never run stands as the discovery in progress, so launchDiscovery
		// sends nothing on this machine's interfaces; announcements are handed to it directly.
		session = new DeviceSearchSession();
		// setField writes a private field; the singleton is reached through getInstance(), so this
		// replaces its session for the activity built below.
		setField(DiscoveryManager.getInstance(), "currentDiscoverySession", session);
		setField(session, "startOfSessionTS", 5000L);
		// A throwaway plain Activity supplies the application context; its WifiManager is the one
		// the activity later reads, so its shadow controls scans and connection state.
		WifiManager wifiManager = (WifiManager) Robolectric.setupActivity(android.app.Activity.class)
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowWifi = shadowOf(wifiManager);
		// Starts with no access point in view, so the activity has nothing to join until a test
		// supplies one.
		shadowWifi.setScanResults(Collections.<ScanResult>emptyList());
		controller = Robolectric.buildActivity(StartActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// Takes the activity through the rest of its lifecycle after every test.
		controller.pause().stop().destroy();
	}

	/**
	 * getDeclaredField searches only target's own class, not its superclasses; a wrong name throws
	 * NoSuchFieldException and fails setUp.
	 */
	private static void setField(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.wifiConnAndDiscDecsStatusTextView)).getText().toString();
	}

	/**
	 * Always puts a single ecgAP network in the scan results; with joined, it also reports the
	 * phone as connected to it with the supplicant in COMPLETED.
	 */
	private void appearsAccessPoint(boolean joined) {
		ScanResult ecgAP = new ScanResult();
		ecgAP.SSID = "ecgAP";
		shadowWifi.setScanResults(Collections.singletonList(ecgAP));
		if (!joined)
			return;
		WifiInfo connected = ShadowWifiInfo.newInstance();
		shadowOf(connected).setSSID("ecgAP");
		shadowOf(connected).setSupplicantState(SupplicantState.COMPLETED);
		shadowWifi.setConnectionInfo(connected);
	}

	@Test
	public void keepsScanningWithoutSoftApThenJoinsTheDeviceNetwork() {
		// Twenty seconds with an empty scan list must still leave the status at scanning.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertEquals(activity.getString(R.string.wifi_Scanning), status());

		// Only the scan result appears, not a connection, so the activity must add and enable the
		// network itself. Configured SSIDs carry quotes, hence "\"ecgAP\"".
		appearsAccessPoint(false);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		List<WifiConfiguration> networks = activity.getSystemService(WifiManager.class).getConfiguredNetworks();
		assertEquals("\"ecgAP\"", networks.get(0).SSID);
		assertTrue(shadowWifi.isNetworkEnabled(networks.get(0).networkId));
		assertEquals(activity.getString(R.string.wifi_ConnectingToAP), status());
	}

	@Test
	public void afterAFailedDeviceSoftApTheNetworkIsAddedWithOnlyItsOwnSecurity() {
		// A network named ecgAP-0001 is taken up as the device's own access point: four seconds
		// later the status shows the app connecting to it.
		ScanResult softAp = new ScanResult();
		softAp.SSID = "ecgAP-0001";
		shadowWifi.setScanResults(Collections.singletonList(softAp));
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(activity.getString(R.string.wifi_ConnectingToAP), status());

		// the soft AP is never joined, so the app gives up on it and scans again
		appearsAccessPoint(false);
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		List<WifiConfiguration> networks = activity.getSystemService(WifiManager.class).getConfiguredNetworks();
		// Exactly one configured network means the failed attempt left no entry behind. The BitSet
		// comparison requires WPA_PSK to be the only key-management bit, and WEP40 must not be
		// allowed as a group cipher.
		assertEquals(1, networks.size());
		assertEquals("\"ecgAP\"", networks.get(0).SSID);
		BitSet wpaPsk = new BitSet();
		wpaPsk.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		assertEquals(wpaPsk, networks.get(0).allowedKeyManagement);
		assertFalse(networks.get(0).allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40));
	}

	@Test
	public void aDeviceWithItsMacInOtherLettersIsTheSameDeviceInAHashSet() {
		// The two MACs differ only in letter case; they must be equal and hash alike, or the
		// HashSet lookup would miss.
		ECGDevice upper = new ECGDevice(ECGDevice.ECG_DEVICE_TYPE.WECG_REVC, ECGDevice.ECG_DEVICE_CHANNELS.ECG_6CH);
		upper.setAddrMAC("00-1E-C0-00-00-2A");
		ECGDevice lower = new ECGDevice(ECGDevice.ECG_DEVICE_TYPE.WECG_REVC, ECGDevice.ECG_DEVICE_CHANNELS.ECG_6CH);
		lower.setAddrMAC("00-1e-c0-00-00-2a");
		assertEquals(upper, lower);
		assertTrue(new HashSet<ECGDevice>(Collections.singletonList(upper)).contains(lower));
	}

	@Test
	public void announcedDeviceIsListedNewestFirstAndMalformedOneIsNot() {
		// Once joined, the status moves on to searching for ECG devices.
		appearsAccessPoint(true);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(activity.getString(R.string.wifi_SearchingforECG), status());

		// The description asserted below shows 020105 as [02.01.05] and the 6 and 500 of the last
		// line as 6ch@500Hz. The second announcement has zz where the first has a number.
		session.addDiscoveryEntry("127.255.255.255", "127.0.0.1\n020105\nBedside\n00-1E-C0-00-00-2A\n7F-00-00-01\n6-6-1-500-25-1-0-1-0\n");
		session.addDiscoveryEntry("127.255.255.255", "127.0.0.1\n020105\nBroken\n00-1E-C0-00-00-2B\n7F-00-00-01\n6-zz-1-500-25-1-0-1-0\n");
		// Runs the tasks the entries posted, so the list is filled before it is read.
		ShadowLooper.idleMainLooper();

		ListView list = (ListView) activity.findViewById(R.id.listOfDiscoveredDevices);
		// Four is the count of every adapter row, so an extra row for the malformed announcement
		// would fail it.
		assertEquals(4, list.getAdapter().getCount());
		ECGDeviceListItem newest = (ECGDeviceListItem) list.getAdapter().getItem(0);
		assertEquals("Bedside", newest.getTitle());
		assertTrue(newest.getDescription(), newest.getDescription().startsWith("[02.01.05] 6ch@500Hz"));
		assertEquals("127.0.0.1", newest.getDevice().getAddrIP());
	}
}
