package com.zalronia.ecg.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zalronia.ecg.Constants;
import com.zalronia.ecg.R;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.model.ECGDevice;
import com.zalronia.stubs.CloudServiceStandIn;
import com.zalronia.util.TinyFileSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Upload button of DeviceInfoView against the cloud service stand-in, reached as the HTTPS proxy
 * with its certificate trusted. The JDK's TLS runs it here, so Robolectric leaves out Conscrypt, whose EC
 * parameters the JDK's TLS can't start with.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeviceInfoViewCloudUploadTest {

	private static final String MAC = "00-04-A3-12-34-56";
	private CloudServiceStandIn cloud;
	private DeviceInfoView activity;
	private File dir;
	private SSLSocketFactory defaultSocketFactory;

	@Before
	public void setUp() throws Exception {
		cloud = new CloudServiceStandIn(0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(cloud.port()));
		defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(cloud.clientContext().getSocketFactory());
		ECGDevice device = new ECGDevice(ECGDevice.ECG_DEVICE_TYPE.WECG_REVC, ECGDevice.ECG_DEVICE_CHANNELS.ECG_1CH);
		device.setAddrMAC(MAC);
		AppState.getInstance().setSelectedECGDevice(device);
		AppState.getInstance().setWifiMacAddress("02:00:00:00:00:00");
		AppState.getInstance().setRegisteredDevicesOnCloudHM(new HashMap<String, String>());
		activity = Robolectric.buildActivity(DeviceInfoView.class).setup().get();
		dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
		dir.mkdirs();
	}

	@After
	public void tearDown() {
		cloud.stop();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
	}

	/** Writes a small EDF file, picks it through the upload button and returns the text shown. */
	private byte[] upload(String fileName, String[] shownText) throws Exception {
		byte[] content = ("0       patient " + fileName + "\r\n--\u0000\u00ff").getBytes("ISO-8859-1");
		Files.write(new File(dir, fileName).toPath(), content);
		ShadowToast.reset();
		activity.findViewById(R.id.uploadFileToCloudBtn).performClick();
		ShadowActivity.IntentForResult picked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10, picked.requestCode);
		assertEquals(TinyFileSelector.class.getName(), picked.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK,
				new Intent().putExtra("pathName", dir.getPath() + File.separator).putExtra("fileName", fileName));
		long end = System.currentTimeMillis() + 20000;
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shownText[0] = ShadowToast.getTextOfLatestToast();
		return content;
	}

	@Test
	public void uploadRegistersDeviceAndStoresFile() throws Exception {
		String[] shown = new String[1];
		byte[] content = upload("rec1.edf", shown);

		assertEquals(activity.getString(R.string.cloud_fileSuccessfullyUploaded), shown[0]);
		String address = AppState.getInstance().getRegisteredDevicesOnCloudHM().get(MAC);
		assertTrue(address, address.startsWith(Constants.POST_PUBLISH_EDG_FILE_TO_CLOUD_URL));
		assertArrayEquals(content, cloud.storedFiles().get(address + "/rec1.edf"));
	}

	@Test
	public void secondUploadReusesKeptAddress() throws Exception {
		String[] shown = new String[1];
		upload("rec1.edf", shown);
		String address = AppState.getInstance().getRegisteredDevicesOnCloudHM().get(MAC);
		byte[] second = upload("rec2.edf", shown);

		// Each registration gives a new address, so the second file lands beside the first only
		// when the kept address is used.
		assertEquals(activity.getString(R.string.cloud_fileSuccessfullyUploaded), shown[0]);
		assertArrayEquals(second, cloud.storedFiles().get(address + "/rec2.edf"));
		assertEquals(2, cloud.storedFiles().size());
	}

	@Test
	public void uploadWithServiceDownShowsFailure() throws Exception {
		cloud.stop();
		String[] shown = new String[1];
		upload("rec1.edf", shown);

		assertEquals(activity.getString(R.string.cloud_fileUnableToUpload), shown[0]);
		assertNull(AppState.getInstance().getRegisteredDevicesOnCloudHM().get(MAC));
	}
}
