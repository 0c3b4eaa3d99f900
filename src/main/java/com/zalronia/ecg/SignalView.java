/*
 * Draws one or more ECG signals on an OpenGL surface and records new ones. The constructor builds
 * the Signal objects or takes them over from an earlier view. onSurfaceChanged lays them out, and
 * onDrawFrame draws each area with the beats-per-minute and time text kept in AppState.
 * startPauseData starts a source: either a demo thread computing synthetic beats or an observer on
 * CommunicationManager's channel data. Every sample then passes through the synchronized addSample
 * into the signals, the ECG context and a one-second EDF+ record buffer, which is written to disk
 * each time it fills. stopData ends the source, writes the last partial record and the record
 * count into the header, and marks the data unsaved unless it is discarded.
 */
package com.zalronia.ecg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.zalronia.ecg.activities.EcgActivity;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.ecg.helpers.EDFFileUtils;
import com.zalronia.ecg.helpers.edf.EDFFileHeader;
import com.zalronia.model.ECGData;
import com.zalronia.model.ECGedf;
import com.zalronia.service.CommunicationManager;
import com.zalronia.util.GLText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static com.zalronia.model.ECGConstants.*;

/**
 * The monitor's surface and its renderer: one area per signal with its grid, trace and name, and
 * the beats per minute and the elapsed time. While recording, the samples that a demo device
 * computes here or that a real device streams through CommunicationManager go to the signals, to
 * the ECG context and to the temporary EDF+ file myECGdownloads/monitoringecg.edf.
 */
public class SignalView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static final String LOG_TAG = SignalView.class.getSimpleName();
	/**
	 * 72 beats a minute give demoBeat a period of 60/72 ≈ 0.833 s, so each wave of DEMO_WAVES
	 * repeats every 0.833 s.
	 */
	private static final int DEMO_BPM = 72;
	// P, Q, R, S and T of a demo beat: height in mV, time in the beat and width in seconds
	private static final double[][] DEMO_WAVES = { { 0.15, 0.18, 0.025 }, { -0.1, 0.29, 0.008 },
			{ 1.0, 0.31, 0.01 }, { -0.25, 0.33, 0.008 }, { 0.3, 0.55, 0.04 } };
	// chest leads V1 to V6 as multiples of the demo beat
	private static final double[] DEMO_CHEST = { -0.6, 0.3, 0.7, 1.1, 1.0, 0.8 };
	/**
	 * Indexed by gridKind: minor lines, every fifth line, and every tenth line, each brighter than
	 * the one before.
	 */
	private static final float[][] GRID_COLORS = { { 0.02f, 0.2f, 0.02f }, { 0.03f, 0.27f, 0.03f },
			{ 0.04f, 0.35f, 0.04f } };
	/**
	 * RGBA of the signal names.
	 */
	private static final float[] TEXT_COLOR = { 0.8f, 0.2f, 0.2f, 1 };
	/**
	 * Opaque yellow, the same colour saveImageGraph uses for this text.
	 */
	private static final float[] INFO_COLOR = { 1, 1, 0, 1 };

	/**
	 * One Signal per channel, in the order of the ECGConstants arrays; replaced as a whole by
	 * newSignals, and possibly shared with the view this one was built from.
	 */
	public Signal[] sigs;
	/**
	 * True when the signals show loaded data; updateInfo then takes the time from the context's
	 * maxData instead of the clock.
	 */
	public boolean loadStatus;
	/**
	 * Carried over to a new view that keeps the same signals.
	 */
	public boolean makeGraph;
	/**
	 * recording and isPaused change only inside this object's monitor (startPauseData, stopData),
	 * and addSample reads them under the same lock; isPaused is true only while recording.
	 */
	public boolean recording;
	public boolean isPaused;

	private final EcgActivity activity;
	private final Resources resources;
	private final ECGedf ecgContext;
	private final AppState appState = AppState.getInstance();
	/**
	 * Fixed for this view's lifetime; every Signal buffer and EDF record is sized from it.
	 */
	private final int samplesPerSec;
	/**
	 * yOffset is the zero line's height as a percentage of an area, 50 putting it mid-area;
	 * maxRecTime is in seconds and caps a recording at maxRecTime * samplesPerSec samples.
	 */
	private int secX, scaleY = 100, yOffset = 50, filterFrequency = 50, bpmAreaSize = 4, maxRecTime = 5;
	private String signalColor = "white";
	/**
	 * surfaceReady turns true after the first layout; stopPosted allows only one stop request per
	 * recording.
	 */
	private boolean drawGrid = true, unsavedData, surfaceReady, stopPosted;
	/**
	 * Zoom in percent, kept in step with Signal.alterZoom so the GL grid scales like the traces.
	 */
	private int width, height, xZoom = 100, yZoom = 100;
	/**
	 * Samples per channel taken into the current recording.
	 */
	private long recordedSamples;
	private GLText glText;
	/**
	 * The demo loop runs only while this field still points at its own thread, so stopSource ends
	 * it by setting null; volatile makes that write visible to the thread.
	 */
	private volatile Thread demoThread;
	private Observer liveObserver;

	// the temporary EDF+ file, with the 1-second data record being filled
	private RandomAccessFile edfFile;
	/**
	 * edfHeaderSize is in bytes, edfRecordFill counts samples per channel already in edfRecord,
	 * and edfRecords counts records written.
	 */
	private EDFFileHeader edfHeader;
	private byte[] edfRecord;
	private int edfHeaderSize, edfRecordFill, edfRecords;

	/**
	 * Grown together in drawGrid and reused across frames; the buffer is direct and in native byte
	 * order, as glVertexPointer needs.
	 */
	private float[] gridLines = new float[0];
	private FloatBuffer gridBuffer;

	/**
	 * @param previousInstance the view of an earlier EcgActivity, whose plot is kept when it shows
	 * the same signals
	 */
	public SignalView(EcgActivity activity, Resources resources, Object previousInstance, int secondsPerScreen, ECGedf ecgContext) {
		super(activity);
		this.activity = activity;
		this.resources = resources;
		this.ecgContext = ecgContext;
		samplesPerSec = ecgContext.getSamplesPerSec();
		secX = secondsPerScreen;
		// The old plot is reused only when channel count, sample rate and seconds per screen all
		// match, since Signal buffers are sized from them.
		SignalView previous = previousInstance instanceof SignalView ? (SignalView) previousInstance : null;
		if (previous != null && previous.sigs.length == ecgContext.getNumOfSignals()
				&& previous.samplesPerSec == samplesPerSec && previous.secX == secX) {
			sigs = previous.sigs;
			loadStatus = previous.loadStatus;
			makeGraph = previous.makeGraph;
		} else {
			sigs = newSignals();
		}
		// A single GLText is shared through AppState, at 14 scaled pixels.
		glText = appState.getglText();
		if (glText == null) {
			glText = new GLText(14 * resources.getDisplayMetrics().scaledDensity);
			appState.setglText(glText);
		}
		// From here the renderer callbacks run on GLSurfaceView's GL thread, not on the UI thread.
		setRenderer(this);
	}

	private Signal[] newSignals() {
		Signal[] signals = new Signal[ecgContext.getNumOfSignals()];
		for (int i = 0; i < signals.length; i++) {
			// Each Signal holds a screen's worth of samples, e.g. 10 seconds at 250 samples a
			// second gives 2500, with its digital and physical ranges.
			signals[i] = new Signal(CHANNEL_NAMES[i], samplesPerSec * secX, CHANNEL_DIGI_MAX[i] - CHANNEL_DIGI_MIN[i],
					samplesPerSec, CHANNEL_DIGI_MIN[i], CHANNEL_DIGI_MAX[i], CHANNEL_PHYSICAL_MIN[i], CHANNEL_PHYSICAL_MAX[i]);
			signals[i].setZoom(100, 100);
		}
		return signals;
	}

	/**
	 * Lays out one area per signal below each other, names on their left, and applies the
	 * preferences; the zoom goes back to none.
	 */
	private void layoutSignals() {
		// A tenth of the width is kept for the names, and the height is split evenly; Math.max
		// avoids division by zero with no signals. For example, 1080x1920 with 12 signals gives
		// left 108 and areas 160 pixels high at y = i*160.
		int left = width / 10, areaHeight = height / Math.max(1, sigs.length);
		for (int i = 0; i < sigs.length; i++) {
			Signal s = sigs[i];
			s.setZoom(100, 100);
			s.setScreenSize(width, height);
			s.setStartX(left);
			s.setStartY(i * areaHeight);
			s.setxSize(width - left);
			s.setySize(areaHeight);
			// With the grid on there are 25 vertical divisions per second and 10 horizontal ones;
			// with it off, both counts are 0.
			s.setGrid(drawGrid ? secX * 25 : 0, drawGrid ? 10 : 0);
			s.setYOffset(yOffset);
			s.setAreaSize(bpmAreaSize);
			s.setColorSignal(signalColor);
		}
		// The signals were reset to zoom 100 above, so the view's copies follow.
		xZoom = 100;
		yZoom = 100;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs on the GL thread each time a context is created, so glText is loaded into the
		// current context.
		gl.glClearColor(0, 0, 0, 1);
		glText.load(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		this.width = width;
		this.height = height;
		layoutSignals();
		// Set only after the areas have sizes, which isSurfaceCompletedChanging reports to
		// callers.
		surfaceReady = true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// updateInfo runs first, so infoText below reads this frame's strings; names are drawn
		// after the trace, so they stay on top.
		updateInfo();
		for (Signal s : sigs) {
			if (drawGrid) {
				drawGrid(gl, s);
			}
			s.reDraw(gl, scaleY);
			glText.draw(gl, s.name, 2, s.getStartY() + 2, width, height, TEXT_COLOR);
		}
		String info = infoText();
		// Right-aligned 4 pixels from the right edge.
		glText.draw(gl, info, width - glText.getLength(info) - 4, 2, width, height, INFO_COLOR);
	}

	/**
	 * Brings the beats per minute and the elapsed time in AppState up to date.
	 */
	private void updateInfo() {
		if (recording || loadStatus) {
			// BPM comes from the second signal, or from the only one when there is a single
			// signal.
			int bpm = sigs.length == 0 ? 0 : sigs[Math.min(1, sigs.length - 1)].calcBpm();
			appState.setBpmStr(bpm > 0 ? String.valueOf(bpm) : "--");
			// Loaded data shows its length, e.g. 15000 samples at 500 a second gives 30 s; while
			// paused, the clock stops at the pause time.
			long seconds = loadStatus ? ecgContext.getMaxData() / samplesPerSec
					: ((isPaused ? appState.getPauseTim() : System.currentTimeMillis()) - appState.getRecordingStart()) / 1000;
			// For example, 125 s gives "02:05".
			appState.setRecTimeStr(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
		}
		// The text stays visible after a stop while unsaved data remains.
		appState.setDispBpmRecTime(recording || loadStatus || unsavedData);
	}

	private String infoText() {
		return appState.isDispBpmRecTime() ? "BPM " + appState.getBpmStr() + "  " + appState.getRecTimeStr() : "";
	}

	// The grid of Signal.drawGrid, as GL lines: minor, medium and major lines in turn.
	private void drawGrid(GL10 gl, Signal s) {
		// xSize is the zoomed trace width, reaching past the screen when zoomed. yZero is the zero
		// line in pixels above the area's bottom.
		int left = width / 10, xSize = (width - left) * xZoom / 100, ySize = s.getYsize(), top = s.getStartY();
		// Fewer lines when zoomed, so each division keeps its size on screen: 10 s at xZoom 200
		// gives 250*100/200 = 125 vertical lines, and yZoom 200 gives 5 horizontal steps.
		int xLimit = secX * 25 * 100 / xZoom, yLimit = 10 * 100 / yZoom, yZero = ySize * yOffset / 100;
		// Room for xLimit vertical lines and up to 2*yLimit horizontal ones, 4 floats each; it
		// only grows.
		if (gridLines.length < (xLimit + 2 * yLimit) * 4) {
			gridLines = new float[(xLimit + 2 * yLimit) * 4];
			gridBuffer = ByteBuffer.allocateDirect(gridLines.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		// The lines are drawn untextured from the vertex array.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Three passes, one per colour; each refills the array from n = 0 and draws n/2 vertices,
		// two floats each.
		for (int kind = 0; kind < 3; kind++) {
			int n = 0;
			for (int x = 0; x < xLimit; x++) {
				if (gridKind(x) == kind) {
					n = gridLine(n, left + xSize * x / xLimit, top + 1, left + xSize * x / xLimit, top + ySize);
				}
			}
			// Horizontal lines are spaced ySize/yLimit apart, going up and down from the zero
			// line, each side stopping inside the area. For example, ySize 160 with yOffset 50
			// puts yZero at 80 with a step of 16, so lines are drawn for y = 0..4 on each side.
			for (int y = 0; y < yLimit; y++) {
				int k = ySize * y / yLimit;
				if (gridKind(y) == kind && yZero + k < ySize) {
					n = gridLine(n, left, top + ySize - yZero - k, left + xSize, top + ySize - yZero - k);
				}
				if (gridKind(y) == kind && yZero - k > 0) {
					n = gridLine(n, left, top + ySize - yZero + k, left + xSize, top + ySize - yZero + k);
				}
			}
			gridBuffer.position(0);
			gridBuffer.put(gridLines, 0, n).position(0);
			gl.glColor4f(GRID_COLORS[kind][0], GRID_COLORS[kind][1], GRID_COLORS[kind][2], 1);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, gridBuffer);
			gl.glDrawArrays(GL10.GL_LINES, 0, n / 2);
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	private static int gridKind(int line) {
		return line % 10 == 0 ? 2 : line % 5 == 0 ? 1 : 0;
	}

	// adds a line between two points in pixels from the top left, in -1..1 with y pointing up
	private int gridLine(int n, int x1, int y1, int x2, int y2) {
		gridLines[n++] = x1 * 2f / width - 1;
		gridLines[n++] = 1 - y1 * 2f / height;
		gridLines[n++] = x2 * 2f / width - 1;
		gridLines[n++] = 1 - y2 * 2f / height;
		return n;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isSurfaceCompletedChanging() {
		return surfaceReady;
	}

	/**
	 * Starts a recording, pauses the one running or resumes the paused one.
	 */
	public synchronized void startPauseData() {
		// Synchronized so that a state change never interleaves with addSample.
		if (recording && !isPaused) {
			isPaused = true;
			appState.setPauseTim(System.currentTimeMillis());
		} else if (isPaused) {
			isPaused = false;
			// Moving the start forward by the pause's length keeps the pause out of the elapsed
			// time: started at 0, paused at 10 s, resumed at 15 s gives start 5 s, so 10 s shows.
			appState.setRecordingStart(appState.getRecordingStart() + System.currentTimeMillis() - appState.getPauseTim());
		} else {
			for (Signal s : sigs) {
				// The signals are sized for the whole maximum recording, e.g. 5 s at 500 samples a
				// second gives 2500.
				s.initSignal(maxRecTime * samplesPerSec);
				s.setRecording(true);
			}
			ecgContext.clear();
			ecgContext.setMaxData(0);
			ecgContext.setGraphDate(new Date().toString());
			loadStatus = false;
			recordedSamples = 0;
			stopPosted = false;
			unsavedData = false;
			openRecording();
			appState.setRecordingStart(System.currentTimeMillis());
			recording = true;
			// The source starts last, after the file and flags are ready.
			startSource();
		}
	}

	/**
	 * Ends the recording, which is left as unsaved data unless discard is true.
	 * @param stop also ends the data source: the demo computation or the device's data connection
	 */
	public void stopData(boolean stop, boolean discard) {
		if (stop) {
			// stopSource runs before the lock is taken; samples still arriving afterwards are
			// dropped once recording is false.
			stopSource();
		}
		synchronized (this) {
			if (recording) {
				closeRecording();
				ecgContext.setMaxData(ecgContext.size());
				// an early stop: only the recorded samples are drawn
				for (Signal s : sigs) {
					s.maxData = s.getDataSize();
				}
				// Only a recording with at least one sample counts as unsaved.
				unsavedData = !discard && recordedSamples > 0;
			}
			recording = false;
			isPaused = false;
			for (Signal s : sigs) {
				s.setRecording(false);
			}
		}
		requestRender();
	}

	public void clearAndShowDataOnCanvas() {
		makeGraph = true;
		requestRender();
	}

	private void startSource() {
		if (appState.getdemoDevice()) {
			demoThread = new Thread(new Runnable() {
				@Override
				public void run() {
					long start = System.nanoTime(), n = 0;
					while (demoThread == Thread.currentThread()) {
						// Samples due since the start: elapsed µs * rate / 10^6, e.g. 1.5 s at 500
						// a second gives 750. The inner loop adds every sample owed since the last
						// wake, so the rate holds despite the 20 ms sleeps.
						long due = (System.nanoTime() - start) / 1000 * samplesPerSec / 1000000;
						while (n < due) {
							addSample(demoSample(n++));
						}
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}, "DemoECG");
			demoThread.start();
		} else {
			liveObserver = new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					if (data != null) {
						addSample((ECGData) data);
					}
				}
			};
			// Removing every earlier observer leaves this view as the only receiver of channel
			// data.
			CommunicationManager.getInstance().getChannelData().deleteObservers();
			CommunicationManager.getInstance().getChannelData().addObserver(liveObserver);
			CommunicationManager.getInstance().connect(appState.getSelectedECGDevice(),
					CommunicationManager.VALID_CONNECT_MODE.ONLINE_DATA_CONNECTION, (byte) 0);
		}
	}

	private void stopSource() {
		// The demo loop sees the null at its next check, within about 20 ms; the thread is not
		// joined.
		demoThread = null;
		if (liveObserver != null) {
			CommunicationManager.getInstance().getChannelData().deleteObserver(liveObserver);
			CommunicationManager.getInstance().disconnect();
			liveObserver = null;
		}
	}

	// A demo beat in mV at t seconds
	private static double demoBeat(double t) {
		// The beat is the sum of five Gaussians over the phase in the beat. At phase 0.31 the R
		// wave gives 1.0 mV, Q and S each lie 2.5 widths away and subtract about 0.004 and 0.011,
		// and P and T add almost nothing, for about 0.985 mV.
		double phase = t % (60.0 / DEMO_BPM), mv = 0;
		for (double[] wave : DEMO_WAVES) {
			double d = (phase - wave[1]) / wave[2];
			mv += wave[0] * Math.exp(-d * d / 2);
		}
		return mv;
	}

	/**
	 * The demo device's sample n: leads I and II from the demo beat, leads III, aVR, aVL and aVF
	 * derived from them as ECGLeadsToChannelsConversionUtils does, the chest leads scaled beats.
	 */
	private ECGData demoSample(long n) {
		double beat = demoBeat((double) n / samplesPerSec), one = beat / 2;
		double[] mv = { one, beat, beat - one, -(one + beat) / 2, one - beat / 2, beat - one / 2, 0, 0, 0, 0, 0, 0 };
		ECGData ecgData = new ECGData(sigs.length);
		for (int i = 0; i < sigs.length; i++) {
			double value = i < 6 ? mv[i] : DEMO_CHEST[i - 6] * beat;
			// Linear mapping of mV onto the channel's digital range. For example, physical -5..5
			// with digital -2048..2047 gives 1 mV as -2048 + 6*4095/10 ≈ 409.
			ecgData.setValue(i, (int) Math.round(CHANNEL_DIGI_MIN[i] + (value - CHANNEL_PHYSICAL_MIN[i])
					* (CHANNEL_DIGI_MAX[i] - CHANNEL_DIGI_MIN[i]) / (CHANNEL_PHYSICAL_MAX[i] - CHANNEL_PHYSICAL_MIN[i])));
		}
		return ecgData;
	}

	/**
	 * One sample of every channel, while recording and not paused: to the signals (through their
	 * filters while the activity's filter is on), the ECG context and the EDF file. Past the
	 * maximum record time the activity is told to stop.
	 */
	private synchronized void addSample(ECGData ecgData) {
		// Called from the demo thread or from CommunicationManager's notifications; samples
		// arriving while paused or stopped are dropped.
		if (!recording || isPaused) {
			return;
		}
		// Past the limit every sample is dropped, and a single stop is posted to the UI thread;
		// the long cast keeps the product from overflowing.
		if (recordedSamples >= (long) maxRecTime * samplesPerSec) {
			if (!stopPosted) {
				stopPosted = true;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.stopData(true);
					}
				});
			}
			return;
		}
		// The context and the file get the raw values; only the signals get filtered ones.
		ECGData sample = new ECGData(sigs.length);
		for (int i = 0; i < sigs.length && i < ecgData.size(); i++) {
			int value = ecgData.getValue(i);
			sample.setValue(i, value);
			if (activity.signalFiltered) {
				int filtered = sigs[i].filp.pass(value);
				// A filtered value of 0xfffe or more is not used, and the raw value is drawn
				// instead.
				value = filtered < 0xfffe ? filtered : value;
			}
			sigs[i].addData(value);
		}
		ecgContext.add(sample);
		writeSample(sample);
		recordedSamples++;
	}

	private void openRecording() {
		int n = sigs.length;
		String[] labels = new String[n + 1], transducers = new String[n + 1], dimensions = new String[n + 1],
				physMins = new String[n + 1], physMaxs = new String[n + 1], digiMins = new String[n + 1],
				digiMaxs = new String[n + 1], prefilterings = new String[n + 1], samples = new String[n + 1];
		for (int i = 0; i < n; i++) {
			labels[i] = CHANNEL_NAMES_EDF_COMPLIANT[i];
			transducers[i] = "AgAgCl electrodes";
			dimensions[i] = "mV";
			physMins[i] = String.format(Locale.US, "%.3f", CHANNEL_PHYSICAL_MIN[i]);
			physMaxs[i] = String.format(Locale.US, "%.3f", CHANNEL_PHYSICAL_MAX[i]);
			digiMins[i] = CHANNEL_DIGI_MIN[i].toString();
			digiMaxs[i] = CHANNEL_DIGI_MAX[i].toString();
			samples[i] = "" + samplesPerSec;
		}
		// the annotations signal: 50 two-byte samples a record
		labels[n] = "EDF Annotations";
		physMins[n] = "-1";
		physMaxs[n] = "1";
		digiMins[n] = "-32768";
		digiMaxs[n] = "32767";
		samples[n] = "50";
		transducers[n] = " ";
		dimensions[n] = " ";
		Arrays.fill(prefilterings, " ");
		// 256 bytes of general header plus 256 per signal, annotations included: 12 channels gives
		// 13*256 + 256 = 3584.
		edfHeaderSize = (n + 1) * 256 + 256;
		// Two bytes per sample per channel for one second, plus 100 bytes for the 50 annotation
		// samples: 12 channels at 500 a second gives 12100.
		edfRecord = new byte[n * samplesPerSec * 2 + 100];
		edfRecordFill = 0;
		edfRecords = 0;
		Date now = new Date();
		try {
			String folder = resources.getString(R.string.app_name) + File.separator + "myECGdownloads";
			EDFFileUtils.checkAndCreateAppDirectory(folder);
			File file = new File(EDFFileUtils.getAbsolutePathForAppFolder(folder), "monitoringecg.edf");
			// Deleted first, so a shorter recording leaves no older records behind.
			file.delete();
			edfFile = new RandomAccessFile(file, "rw");
			// The record count stays -1 until closeRecording writes it, and each record lasts 1 s.
			edfHeader = new EDFFileHeader(file, "0", ecgContext.getPatientId(), null, null, ecgContext.getPatientName(), null,
					new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(now).toUpperCase(Locale.US), null, null, null, null,
					new SimpleDateFormat("dd.MM.yy", Locale.US).format(now), new SimpleDateFormat("HH.mm.ss", Locale.US).format(now),
					"" + edfHeaderSize, "-1", "1", "" + (n + 1), labels, transducers, dimensions, physMins, physMaxs,
					digiMins, digiMaxs, prefilterings, samples);
			edfHeader.saveToDisk(edfFile, file, EDFFileHeader.SAVE_HEADER_PART.EIA_ESA_BOTH, false);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Cannot create the monitoring file: " + e);
			// Without a file, the recording goes on in memory and writeRecord and closeRecording
			// skip the disk.
			edfFile = null;
		}
	}

	private void writeSample(ECGData sample) {
		int n = sigs.length;
		// Channel i's sample j sits at byte (i*samplesPerSec + j)*2, and the annotations follow
		// all channels.
		if (edfRecordFill == 0) {
			// a new record: every sample at the channel's digital zero, then the record's onset
			for (int i = 0; i < n; i++) {
				// The digital value of 0 mV, so a record cut short by a stop reads 0 mV in its
				// unfilled tail. For example, digital -2048..2047 over -5..5 mV gives -0.5,
				// truncated to 0.
				int zero = (int) (CHANNEL_DIGI_MIN[i] - CHANNEL_PHYSICAL_MIN[i] * (CHANNEL_DIGI_MAX[i] - CHANNEL_DIGI_MIN[i])
						/ (CHANNEL_PHYSICAL_MAX[i] - CHANNEL_PHYSICAL_MIN[i]));
				for (int j = 0; j < samplesPerSec; j++) {
					putShort((i * samplesPerSec + j) * 2, zero);
				}
			}
			// Each record is one second long, so the k-th record starting at 0 has onset "+k".
			String onset = "+" + edfRecords;
			Arrays.fill(edfRecord, n * samplesPerSec * 2, edfRecord.length, (byte) 0);
			EDFFileUtils.writeStringToBytes(edfRecord, n * samplesPerSec * 2, onset, onset.length());
			// Two bytes of value 20 end the onset, as an EDF+ time-stamped annotation list
			// requires.
			edfRecord[n * samplesPerSec * 2 + onset.length()] = 20;
			edfRecord[n * samplesPerSec * 2 + onset.length() + 1] = 20;
		}
		for (int i = 0; i < n; i++) {
			putShort((i * samplesPerSec + edfRecordFill) * 2, sample.getValue(i));
		}
		// A full second of samples writes the record and restarts the fill.
		if (++edfRecordFill == samplesPerSec) {
			writeRecord();
		}
	}

	private void putShort(int at, int value) {
		// Little-endian 16 bits, e.g. -2 gives 0xfe 0xff; bits above 16 are dropped.
		edfRecord[at] = (byte) (value & 0xff);
		edfRecord[at + 1] = (byte) (value >> 8);
	}

	private void writeRecord() {
		try {
			if (edfFile != null) {
				// Records are written in place after the header, so their order follows
				// edfRecords.
				edfFile.seek(edfHeaderSize + (long) edfRecords * edfRecord.length);
				edfFile.write(edfRecord);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Cannot write the monitoring file: " + e);
		}
		// The count advances even without a file or after an error, so later onsets still match
		// time.
		edfRecords++;
		edfRecordFill = 0;
	}

	// writes the record begun and the number of records, and closes the file
	private void closeRecording() {
		// A partial record is written whole, its tail at the zero level set in writeSample.
		if (edfRecordFill > 0) {
			writeRecord();
		}
		try {
			if (edfFile != null) {
				edfHeader.getEiaHeader().setValueAt("number of data records", "" + edfRecords);
				edfHeader.saveToDisk(edfFile, null, EDFFileHeader.SAVE_HEADER_PART.EIA_ONLY, false);
				edfFile.close();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Cannot close the monitoring file: " + e);
		}
		// Nulled so that later writes skip the disk.
		edfFile = null;
	}

	/**
	 * Stores the preferences and lays the signals out again; a new number of seconds per screen
	 * takes new signals, filled again from the ECG context.
	 */
	public void setPreferences(boolean grid, int scaleY, String color, int yOffset, int filterFrequency, int bpmAreaSize,
			int secondsPerScreen, int maxRecTime) {
		drawGrid = grid;
		this.scaleY = scaleY;
		signalColor = color;
		this.yOffset = yOffset;
		this.filterFrequency = filterFrequency;
		this.bpmAreaSize = bpmAreaSize;
		this.maxRecTime = maxRecTime;
		// New signals are sized for all recorded data and refilled with raw values from the
		// context.
		if (secondsPerScreen != secX) {
			secX = secondsPerScreen;
			sigs = newSignals();
			for (Signal s : sigs) {
				s.initSignal(ecgContext.size());
			}
			for (ECGData ecgData : ecgContext) {
				for (int i = 0; i < sigs.length; i++) {
					sigs[i].addData(ecgData.getValue(i));
				}
			}
		}
		for (Signal s : sigs) {
			// Every call restarts the filters with the current rate and frequency; layoutSignals
			// below also resets the zoom.
			s.filp.start(samplesPerSec, filterFrequency);
		}
		layoutSignals();
		requestRender();
	}

	public void alterZoom(int x, int y) {
		for (Signal s : sigs) {
			s.alterZoom(x, y);
		}
		// the same limits as Signal.alterZoom
		if (xZoom + x < 400 && xZoom + x >= 100) {
			xZoom += x;
		}
		if (yZoom + y < 400 && yZoom + y >= 100) {
			yZoom += y;
		}
		requestRender();
	}

	public void clearZoom() {
		layoutSignals();
		requestRender();
	}

	/**
	 * Filters the signals' samples once, as the filter would have done while they arrived.
	 */
	public void applyFilter() {
		// Each signal's filter is restarted, then every stored sample is passed through in order
		// and replaced, unless the result is 0xfffe or more; calling it again filters the filtered
		// data.
		for (Signal s : sigs) {
			s.filp.start(samplesPerSec, filterFrequency);
			for (int j = 0; j < s.getDataSize(); j++) {
				int filtered = s.filp.pass(s.getData(j));
				if (filtered < 0xfffe) {
					s.putData(j, filtered);
				}
			}
		}
		requestRender();
	}

	public boolean hasUnsavedData() {
		return unsavedData;
	}

	public void setUnsavedData(boolean unsaved) {
		unsavedData = unsaved;
	}

	/**
	 * Draws what the surface shows with Signal's Canvas methods and writes it as a JPEG.
	 */
	public void saveImageGraph(String fileName, int quality) {
		// At least 1x1, since Bitmap.createBitmap rejects a zero size before the surface has been
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		for (Signal s : sigs) {
			if (drawGrid) {
				s.drawGrid(canvas);
			}
			s.drawAxis(canvas);
			s.reDraw(canvas, scaleY);
			s.drawLabel(canvas);
		}
		Paint paint = new Paint();
		paint.setColor(Color.YELLOW);
		paint.setTextSize(glText.getHeight());
		String info = infoText();
		// Drawn with its baseline one text height down, right-aligned like the GL text.
		canvas.drawText(info, width - paint.measureText(info) - 4, glText.getHeight(), paint);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Cannot save the image " + fileName + ": " + e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		bitmap.recycle();
	}

	/**
	 * What AppState keeps for the next EcgActivity.
	 */
	public Object saveInstance() {
		// The next constructor receives this as previousInstance and may take over its signals.
		return this;
	}

	@Override
	protected void onDetachedFromWindow() {
		// the activity is going: its recording ends, kept as unsaved data
		stopData(true, false);
		super.onDetachedFromWindow();
	}
}
