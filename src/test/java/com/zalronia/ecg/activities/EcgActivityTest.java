/*
 * Drives EcgActivity under Robolectric through recording, saving and reopening a file, filtering,
 * zooming, screenshots, reports and a return from the graph settings. Each test first gets a
 * StartActivity from setUp; monitor() then puts an ECGDevice into the AppState singleton, builds
 * the activity and hands its SignalView a surface through the no-op GL proxy. From then on the
 * test thread plays the render thread by calling onDrawFrame itself, and idles the main looper for
 * posted work. Because AppState outlives each test, setUp clears its signal view and fixes
 * maxRecTime at 5 before every test.
 */
package com.zalronia.ecg.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zalronia.ecg.R;
import com.zalronia.ecg.Signal;
import com.zalronia.ecg.SignalView;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.model.ECGCommConstants;
import com.zalronia.model.ECGDevice;
import com.zalronia.service.CommunicationManager;
import com.zalronia.stubs.EcgDeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EcgActivityTest {
	// a GL10 that does nothing, for playing the render thread
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
					? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);

	/**
	 * Kept for the first test's open-file menu and as the context for shared preferences.
	 */
	private StartActivity start;

	@Before
	public void setUp() {
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// no Wi-Fi setup and device discovery in tests
		AppState.getInstance().getsetupWifiManager().removeCallbacks();
		// AppState keeps its SignalView across tests, so a view from an earlier test would still
		// be registered without this.
		AppState.getInstance().setSignalViewInstance(null);
		// commit() writes synchronously, so activities built later read 5; at the demo's 400
		// samples a second a full recording is 5 * 400 = 2000 samples, as the first test asserts.
		PreferenceManager.getDefaultSharedPreferences(start).edit().putString("maxRecTime", "5").commit();
	}

	/**
	 * The device is set before the build so the activity's setup already sees it.
	 */
	private EcgActivity monitor(ECGDevice device, Intent intent) {
		AppState.getInstance().setSelectedECGDevice(device);
		EcgActivity activity = Robolectric.buildActivity(EcgActivity.class, intent).setup().get();
		// Robolectric gives no GL surface, so creation and an 800 x 480 size are passed directly;
		// the screenshot test's 800-pixel width rests on this size.
		activity.signalView.onSurfaceCreated(GL, null);
		activity.signalView.onSurfaceChanged(GL, 800, 480);
		// Runs the work the activity posted while starting, up to 100 ms of looper time.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return activity;
	}

	private static Intent mode(int modeCode) {
		// Tests that record use mode 1; the others use 2.
		return new Intent().putExtra("ModeCode", modeCode);
	}

	// plays the render thread until the recording ends
	private static void untilStopped(SignalView view) throws InterruptedException {
		// The 15 s cap bounds the loop if recording never ends; a caller then fails on its own
		// assertFalse(isRecording()).
		long until = System.currentTimeMillis() + 15000;
		while (view.isRecording() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
			// Each pass draws one frame, so the recording advances only as fast as this loop runs.
			view.onDrawFrame(GL);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void demoRecordingIsSavedAndOpensFromTheStartMenu() throws Exception {
		EcgActivity activity = monitor(ECGCommConstants.DEMO_DEVICE_6CH, mode(1));
		SignalView view = activity.signalView;
		assertTrue(view.isRecording());
		// The first click pauses and the second resumes, so the recording still runs to its full
		// length.
		activity.findViewById(R.id.buttonPlayPause).performClick();
		assertTrue(view.isPaused);
		activity.findViewById(R.id.buttonPlayPause).performClick();
		untilStopped(view);
		assertFalse(view.isRecording());
		// 5 s at 400 samples a second gives 2000 samples, both in channel 1 and in the ECG
		// context.
		assertEquals(5 * 400, view.sigs[1].getDataSize());
		assertEquals(5 * 400, activity.getECGContext().size());
		int bpm = Integer.parseInt(AppState.getInstance().getBpmStr());
		assertTrue("BPM " + bpm, bpm > 60 && bpm < 85);
		// Copied now, so the values can be compared after saving and reloading.
		int[] recorded = samples(view.sigs[1]);

		// play again: the unsaved recording is first saved
		activity.findViewById(R.id.buttonPlayPause).performClick();
		// Pressing play with unsaved data shows a dialog; its positive button starts the save
		// selector under request code 1.
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, save.requestCode);
		// The save intent's folder has no trailing separator, so one is added, as the selector's
		// own results carry one.
		String folder = save.intent.getStringExtra("pathName") + File.separator;
		// "rec" is returned without an extension, yet the file is later opened as "rec.edf", so
		// saving adds it.
		shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK,
				new Intent().putExtra("pathName", folder).putExtra("fileName", "rec"));
		// After the save, the data counts as saved and the play request goes on recording.
		assertFalse(view.hasUnsavedData());
		assertTrue(view.isRecording());
		activity.findViewById(R.id.buttonStop).performClick();
		assertFalse(view.isRecording());

		// Opening from the start menu uses request code 0; the result makes StartActivity launch
		// EcgActivity, whose intent monitor() reuses.
		shadowOf(start).clickMenuItem(R.id.menu_openFile);
		ShadowActivity.IntentForResult open = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(0, open.requestCode);
		shadowOf(start).receiveResult(open.intent, Activity.RESULT_OK,
				new Intent().putExtra("pathName", folder).putExtra("fileName", "rec.edf"));
		// The 1-channel demo is selected, yet 6 signals load, so the channel count comes from the
		// file.
		EcgActivity shown = monitor(ECGCommConstants.DEMO_DEVICE_1CH, shadowOf(start).getNextStartedActivity());
		assertTrue(shown.signalView.loadStatus);
		assertEquals(6, shown.signalView.sigs.length);
		assertArrayEquals(recorded, samples(shown.signalView.sigs[1]));

		// the filter works once on loaded data
		shown.findViewById(R.id.buttonFilter).performClick();
		// The first click changes the loaded samples and the second leaves them as they were, so
		// the filter is applied only once.
		int[] filtered = samples(shown.signalView.sigs[1]);
		assertFalse(Arrays.equals(recorded, filtered));
		shown.findViewById(R.id.buttonFilter).performClick();
		assertArrayEquals(filtered, samples(shown.signalView.sigs[1]));
	}

	/**
	 * Copies a signal's samples index by index, so they can be compared with assertArrayEquals.
	 */
	private static int[] samples(Signal signal) {
		int[] samples = new int[signal.getDataSize()];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = signal.getData(i);
		}
		return samples;
	}

	@Test
	public void streamFromTheStandInDeviceReachesTheSignals() throws Exception {
		// The device listens on localhost and sends at 250 Hz, matching the ECGDevice below.
		EcgDeviceStandIn standIn = new EcgDeviceStandIn("rate=250");
		standIn.start();
		try {
			ECGDevice device = new ECGDevice(ECGDevice.ECG_DEVICE_TYPE.WECG_REVC, ECGDevice.ECG_DEVICE_CHANNELS.ECG_6CH, 250);
			device.setAddrIP("127.0.0.1");
			EcgActivity activity = monitor(device, mode(1));
			SignalView view = activity.signalView;
			// Waits up to 10 s for 250 samples, one second's worth, on channel 5, the last of the
			// six.
			long until = System.currentTimeMillis() + 10000;
			while (view.sigs[5].getDataSize() < 250 && System.currentTimeMillis() < until) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(view.sigs[5].getDataSize() >= 250);
			// Stopping closes the data connection but keeps the received samples as unsaved data.
			activity.findViewById(R.id.buttonStop).performClick();
			assertFalse(CommunicationManager.getInstance().isDataConnectionRunning());
			assertTrue(view.hasUnsavedData());
		} finally {
			// Stopped in finally, so the device's ports are free for later tests even when an
			// assertion fails.
			standIn.stop();
		}
	}

	@Test
	public void zoomStaysWithinItsLimits() {
		EcgActivity activity = monitor(ECGCommConstants.DEMO_DEVICE_1CH, mode(2));
		Signal signal = activity.signalView.sigs[0];
		int size = signal.getYsize();
		// 20 steps are more than enough to reach the upper limit: the next lines show that the
		// height stops at 380% of its start, one step down gives 360%, and zoomNone followed by a
		// step down stays at 100%; for a start of 100 that is 380, 360, 100.
		for (int i = 0; i < 20; i++) {
			activity.onMenuItemClick(new RoboMenuItem(R.id.menu_zoomPlus));
		}
		assertEquals(size * 380 / 100, signal.getYsize());
		activity.onMenuItemClick(new RoboMenuItem(R.id.menu_zoomMinus));
		assertEquals(size * 360 / 100, signal.getYsize());
		activity.onMenuItemClick(new RoboMenuItem(R.id.menu_zoomNone));
		activity.onMenuItemClick(new RoboMenuItem(R.id.menu_zoomMinus));
		assertEquals(size, signal.getYsize());
		// A frame is drawn after the zoom changes to run the drawing at the new height.
		activity.signalView.onDrawFrame(GL);
	}

	@Test
	public void screenshotAfterAnEarlyStopShowsTheTraceUpToItsLastSampleAndIsShared() throws Exception {
		EcgActivity activity = monitor(ECGCommConstants.DEMO_DEVICE_6CH, mode(1));
		SignalView view = activity.signalView;
		// About one second of frames, so stopping leaves fewer samples than the 4 s, or 1600
		// samples, that one screen holds.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			view.onDrawFrame(GL);
		}
		activity.findViewById(R.id.buttonStop).performClick();
		int recorded = view.sigs[0].getDataSize();
		assertTrue(recorded > 0 && recorded < 4 * 400);
		activity.onMenuItemClick(new RoboMenuItem(R.id.menu_screenshot));
		// The first item of the screenshot dialog both writes the JPEG and starts the share that
		// is asserted below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		File jpeg = new File(Environment.getExternalStorageDirectory(), "ECG Viewer/ecgScreenShot.jpg");
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		Bitmap shot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(800, shot.getWidth());
		// the traces, light grey on black, end where the last sample recorded of 4 s a screen is drawn
		int lastTraceX = -1;
		// Keeps the rightmost x of any pixel whose red, green and blue all exceed 150.
		for (int x = 0; x < shot.getWidth(); x++) {
			for (int y = 0; y < shot.getHeight(); y++) {
				int pixel = shot.getPixel(x, y);
				if (Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel))) > 150) {
					lastTraceX = x;
				}
			}
		}
		// The trace area starts at x = 80 and spans 720 pixels for 1600 samples; for 400 recorded
		// samples this gives 80 + 720 * 399 / 1600 = 80 + 179 = 259, and up to 2 pixels off is
		// allowed.
		int lastSampleX = 80 + 720 * (recorded - 1) / (4 * 400);
		assertTrue("trace ends at " + lastTraceX + ", last sample at " + lastSampleX, Math.abs(lastTraceX - lastSampleX) <= 2);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// No patient data was set, so the shared text says "no patient".
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("no patient"));
	}

	@Test
	public void reportOver1024BytesIsRefused() {
		EcgActivity activity = monitor(ECGCommConstants.DEMO_DEVICE_1CH, mode(2));
		activity.onMenuItemClick(new RoboMenuItem(R.id.menu_report));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Report report = Robolectric.buildActivity(Report.class, request.intent).setup().get();
		EditText text = (EditText) report.findViewById(R.id.editReport);
		// 1025 characters, one more than 1024: saving is refused and the activity stays open,
		// while a short text finishes it.
		text.setText(new String(new char[1025]).replace('\0', 'x'));
		report.findViewById(R.id.saveReport).performClick();
		assertFalse(report.isFinishing());
		text.setText("Sinus rhythm");
		report.findViewById(R.id.saveReport).performClick();
		assertTrue(report.isFinishing());
		// The report activity's result is fed back by hand, and EcgActivity stores the text in its
		// ECG context.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(report).getResultIntent());
		assertEquals("Sinus rhythm", activity.getECGContext().getReport());
	}

	@Test
	public void graphPreferencesAreReadAgainOnReturn() {
		EcgActivity activity = monitor(ECGCommConstants.DEMO_DEVICE_1CH, mode(2));
		activity.onMenuItemClick(new RoboMenuItem(R.id.menu_settings));
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(EcgGraphPreferences.class.getName(), settings.intent.getComponent().getClassName());
		// The preferences change while the settings screen is away; it returns RESULT_CANCELED
		// with no data, yet the new values must be read, so reading them does not depend on the
		// result.
		PreferenceManager.getDefaultSharedPreferences(start).edit().putBoolean("prefGrid", false)
				.putString("prefSignalColor", "red").commit();
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		List<String> calls = new ArrayList<>();
		// Records every GL call as its name plus its arguments, then forwards it to the no-op GL
		// so that primitive return values are still defaults.
		activity.signalView.onDrawFrame((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					calls.add(method.getName() + Arrays.toString(args));
					return GL.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(GL, args);
				}));
		// Red is drawn as 1, 0, 0, 1, and no GL_LINES draw at all is taken to mean the grid is
		// off.
		assertTrue(calls.contains("glColor4f[1.0, 0.0, 0.0, 1.0]"));
		assertFalse(calls.toString().contains("glDrawArrays[" + GL10.GL_LINES + ","));
	}
}
