package com.zalronia.ecg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zalronia.ecg.activities.EcgActivity;
import com.zalronia.ecg.activities.StartActivity;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.model.ECGCommConstants;
import com.zalronia.model.ECGDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignalViewTest {
	// a GL10 that does nothing, for playing the render thread
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
					? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);

	private StartActivity start;

	@Before
	public void setUp() {
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// no Wi-Fi setup and device discovery in tests
		AppState.getInstance().getsetupWifiManager().removeCallbacks();
		AppState.getInstance().setSignalViewInstance(null);
		PreferenceManager.getDefaultSharedPreferences(start).edit().putString("maxRecTime", "5").commit();
	}

	private EcgActivity monitor(ECGDevice device, Intent intent) {
		AppState.getInstance().setSelectedECGDevice(device);
		EcgActivity activity = Robolectric.buildActivity(EcgActivity.class, intent).setup().get();
		activity.signalView.onSurfaceCreated(GL, null);
		activity.signalView.onSurfaceChanged(GL, 800, 480);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return activity;
	}

	private static Intent mode(int modeCode) {
		return new Intent().putExtra("ModeCode", modeCode);
	}

	@Test
	public void demoRecordingStopsAtMaxTimeWithPlausibleBpm() throws Exception {
		EcgActivity activity = monitor(ECGCommConstants.DEMO_DEVICE_6CH, mode(1));
		SignalView view = activity.signalView;
		assertTrue(view.isRecording());
		long until = System.currentTimeMillis() + 15000;
		while (view.isRecording() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
			view.onDrawFrame(GL);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(view.isRecording());
		assertTrue(view.hasUnsavedData());
		assertEquals(5 * 400, view.sigs[1].getDataSize());
		assertEquals(5 * 400, activity.getECGContext().size());
		int bpm = Integer.parseInt(AppState.getInstance().getBpmStr());
		assertTrue("BPM " + bpm, bpm > 60 && bpm < 85);
	}
}
