package com.zalronia.ecg.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.zalronia.ecg.R;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.ecg.helpers.ConnectionUtils;
import com.zalronia.model.ECGCommConstants;
import com.zalronia.model.ECGDevice;
import com.zalronia.stubs.EcgDeviceStandIn;
import com.zalronia.util.legacy.android.support.v4.preferencefragment.PreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The device info and reconfiguration screens sending their commands to the stand-in device on
 * 127.0.0.1 (the ports the app's command session uses), and showing or applying the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandScreensTest {

	private EcgDeviceStandIn standIn;
	private ECGDevice device;

	@Before
	public void setUp() {
		// The 6 channels and 500 samples per second set here are the starting values that the
		// reconfiguration tests expect to find again.
		device = new ECGDevice(ECGDevice.ECG_DEVICE_TYPE.WECG_REVC, ECGDevice.ECG_DEVICE_CHANNELS.ECG_6CH, 500);
		device.setAddrIP("127.0.0.1");
		device.setAddrMAC("02-00-00-EC-00-01");
		// AppState is shared across tests, so each test starts from this device unless it replaces
		// it.
		AppState.getInstance().setSelectedECGDevice(device);
	}

	@After
	public void tearDown() {
		if (standIn != null)
			standIn.stop();
	}

	private void startStandIn(String... settings) throws Exception {
		standIn = new EcgDeviceStandIn(settings);
		standIn.start();
	}

	private static Preference pref(FragmentActivity activity, int fragmentId, String key) {
		PreferenceFragment fragment = (PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId);
		// The lookup goes through the fragment's PreferenceManager, which finds inflated
		// preferences only because PreferenceFragment hands it the screen.
		return fragment.getPreferenceManager().findPreference(key);
	}

	/** Taps the preference's row in the list the fragment shows. */
	private static void tap(FragmentActivity activity, int fragmentId, String key) {
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(fragmentId).getView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Comparing by identity finds the adapter row for that exact preference object; the
			// click goes through the list's item handler, with no view.
			if (list.getAdapter().getItem(i) == pref(activity, fragmentId, key))
				list.performItemClick(null, i, i);
		}
		// Runs what the click posted to the main looper, such as opening the preference's dialog.
		ShadowLooper.idleMainLooper();
	}

	/** Taps a list preference and picks the entry with the given value in its dialog. */
	private static void choose(FragmentActivity activity, String key, String value) {
		tap(activity, R.id.reconf_prefs_fragment, key);
		ListPreference list = (ListPreference) pref(activity, R.id.reconf_prefs_fragment, key);
		// Picks by position, taken from the value's index among the entries; this relies on tap
		// having just opened this preference's dialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(list.findIndexOfValue(value));
	}

	/** Idles the main looper until the command task shows a toast, at most 10 s. */
	private static String awaitToast() throws InterruptedException {
		// 200 turns of 50 ms give the 10 s limit. Each turn idles the main looper so results
		// posted by the command's worker can run; the result is null if no toast came.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
		Intent started = null;
		for (int i = 0; i < 200 && started == null; i++) {
			ShadowLooper.idleMainLooper();
			// getNextStartedActivity removes the intent it returns, so later calls see only newer
			// starts.
			started = shadowOf(activity).getNextStartedActivity();
			Thread.sleep(50);
		}
		return started;
	}

	@Test
	public void infoCommandShowsTheDevicesRemainingMemory() throws Exception {
		startStandIn();
		DeviceInfoView activity = Robolectric.setupActivity(DeviceInfoView.class);
		tap(activity, R.id.device_info_prefs_fragment, "infoDevExtRemainingMem");

		assertEquals(activity.getString(R.string.info_remainingMemoryOnDevice) + " "
				+ ConnectionUtils.sizeInBytesToNiceInfoString(standIn.getRemainingMemory()), awaitToast());
	}

	@Test
	public void sampleRateChangeReconfiguresTheDeviceAndItsList() throws Exception {
		startStandIn();
		ReconfigureDevice activity = Robolectric.setupActivity(ReconfigureDevice.class);
		ListPreference rates = (ListPreference) pref(activity, R.id.reconf_prefs_fragment, "reconfDevSampleRate");
		assertEquals("500", rates.getValue());

		choose(activity, "reconfDevSampleRate", "250");
		for (int i = 0; i < 200 && !"250".equals(rates.getValue()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals("250", rates.getValue());
		assertEquals(250, device.getSamplingRate());
		assertEquals(250, standIn.getSampleRate());
		// A successful change is expected to show no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void validSessionInfoOpensTheDownloadOfThatSession() throws Exception {
		startStandIn("sessions=4,10", "rate=250");
		ReconfigureDevice activity = Robolectric.setupActivity(ReconfigureDevice.class);
		choose(activity, "infoDevExtSessionByID", "1");

		Intent download = awaitStartedActivity(activity);
		assertNotNull(download);
		assertEquals(RecordedSessionDownload.class.getName(), download.getComponent().getClassName());
		assertEquals("Download", download.getStringExtra("Action"));
		// Defaults of -1 make a missing extra fail, and the getters require the extras to be
		// stored as byte and short.
		assertEquals(1, download.getByteExtra("requestedSessionID", (byte) -1));
		assertEquals(6, download.getByteExtra("requestedSessionNumOfChannels", (byte) -1));
		assertEquals(250, download.getShortExtra("requestedSessionSampleRate", (short) -1));
	}

	@Test
	public void refusedChannelCountIsShownAsItsMessageAndTheListGoesBack() throws Exception {
		startStandIn();
		ReconfigureDevice activity = Robolectric.setupActivity(ReconfigureDevice.class);
		choose(activity, "reconfDevChannels", "1");

		assertEquals(activity.getString(R.string.reconf_errorCommandParamsInvalid), awaitToast());
		assertEquals("6", ((ListPreference) pref(activity, R.id.reconf_prefs_fragment, "reconfDevChannels")).getValue());
		assertEquals(ECGDevice.ECG_DEVICE_CHANNELS.ECG_6CH, device.getDeviceChannels());
		assertEquals(6, standIn.getChannels());
	}

	@Test
	public void withNothingListeningTheCommandGetsNoResponse() throws Exception {
		DeviceInfoView activity = Robolectric.setupActivity(DeviceInfoView.class);
		tap(activity, R.id.device_info_prefs_fragment, "infoDevExtNumOfStoredSessions");

		assertEquals(activity.getString(R.string.reconf_noResponseFromDevice), awaitToast());
	}

	@Test
	public void withoutASelectedDeviceTheInfoScreenClosesInsteadOfCrashing() {
		ActivityController<DeviceInfoView> shown = Robolectric.buildActivity(DeviceInfoView.class).setup();
		AppState.getInstance().setSelectedECGDevice(null);
		// Clearing the device while the screen is shown, then resuming, makes the screen finish.
		shown.pause().resume();
		assertTrue(shown.get().isFinishing());

		// as after the process was recreated
		assertTrue(Robolectric.buildActivity(DeviceInfoView.class).setup().get().isFinishing());
	}

	@Test
	public void demoDeviceStartsButItsCommandsAreDisabled() throws Exception {
		AppState.getInstance().setSelectedECGDevice(ECGCommConstants.DEMO_DEVICE_6CH);
		DeviceInfoView info = Robolectric.setupActivity(DeviceInfoView.class);
		assertFalse(pref(info, R.id.device_info_prefs_fragment, "commandDeviceGetCurrentBatteryReading").isEnabled());
		assertEquals(View.GONE, info.findViewById(R.id.uploadFileToCloudBtn).getVisibility());
		// The start happens within performClick, so no waiting is needed before reading it.
		info.findViewById(R.id.startConnectionBtn).performClick();
		Intent start = shadowOf(info).getNextStartedActivity();
		assertEquals(EcgActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(1, start.getIntExtra("ModeCode", 0));

		shadowOf(info).clickMenuItem(R.id.menu_device_reconfigure);
		Intent reconfigure = shadowOf(info).getNextStartedActivity();
		assertEquals(ReconfigureDevice.class.getName(), reconfigure.getComponent().getClassName());
		// The screen is built from the intent the menu started, as Android would build it.
		ReconfigureDevice activity = Robolectric.buildActivity(ReconfigureDevice.class, reconfigure).setup().get();
		assertEquals(activity.getString(R.string.reconf_noavailForDemoDevice), ShadowToast.getTextOfLatestToast());
		assertFalse(pref(activity, R.id.reconf_prefs_fragment, "reconfDevSampleRate").isEnabled());
	}
}
