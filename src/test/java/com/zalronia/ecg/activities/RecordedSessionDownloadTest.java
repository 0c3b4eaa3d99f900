package com.zalronia.ecg.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalronia.ecg.R;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.ecg.helpers.EDFFileUtils;
import com.zalronia.model.ECGData;
import com.zalronia.model.ECGDevice;
import com.zalronia.model.ECGedf;
import com.zalronia.service.CommunicationManager;
import com.zalronia.stubs.EcgDeviceStandIn;
import com.zalronia.util.TinyFileSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Session download from the stand-in device into EDF+ files, its save prompt and the file
 * selector.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordedSessionDownloadTest {

	// 6 channels and the annotations; at 250 Hz a data record holds 6 * 250 samples of 2 bytes and 100 annotation bytes
	private static final int HEADER = 256 + 7 * 256, RECORD = 6 * 250 * 2 + 100;
	private EcgDeviceStandIn device;
	private File downloads;

	@Before
	public void setUp() throws IOException {
		// The tests take session sizes from device.getSessionSamples rather than from these
		// arguments.
		device = new EcgDeviceStandIn("rate=250", "sessions=4,1200");
		device.start();
		ECGDevice selected = new ECGDevice(ECGDevice.ECG_DEVICE_TYPE.WECG_REVC, ECGDevice.ECG_DEVICE_CHANNELS.ECG_6CH, 250);
		selected.setAddrIP("127.0.0.1");
		AppState.getInstance().setSelectedECGDevice(selected);
		// Downloaded files are written to this folder; the save prompt's chosen name is looked up
		// here.
		downloads = new File(EDFFileUtils.getAbsolutePathForAppFolder("ECG Viewer/myECGdownloads"));
	}

	@After
	public void tearDown() {
		// The connection is closed first, so that stopping the device ends no transfer still in
		// flight.
		CommunicationManager.getInstance().disconnect();
		device.stop();
	}

	private RecordedSessionDownload open(int sessionId) {
		// The ID, channel count and rate are put as byte, byte and short; Intent's typed getters
		// return their default for an extra of another type, so these types must stay as they are.
		Intent intent = new Intent()
				.putExtra("Action", "Download")
				.putExtra("requestedSessionInfo", "session " + sessionId)
				.putExtra("requestedSessionID", (byte) sessionId)
				.putExtra("requestedSessionNumOfChannels", (byte) 6)
				.putExtra("requestedSessionSampleRate", (short) 250);
		return Robolectric.buildActivity(RecordedSessionDownload.class, intent).setup().get();
	}

	private static DialogFragment dialog(RecordedSessionDownload download, String tag) {
		// Returns null when no fragment with that tag is shown.
		return (DialogFragment) download.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Idles the main looper until the download task has ended: its progress dialog is gone and
	 * its end has closed the data connection.
	 */
	private static void awaitEnd(RecordedSessionDownload download) throws InterruptedException {
		// The first idle runs the click's posted work; the loop then waits up to 30 s, and the
		// final assertion fails if the connection outlived that.
		shadowOf(Looper.getMainLooper()).idle();
		long end = System.currentTimeMillis() + 30000;
		while ((dialog(download, "dialogProgress") != null || CommunicationManager.getInstance().isDataConnectionRunning())
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertFalse(CommunicationManager.getInstance().isDataConnectionRunning());
	}

	/**
	 * Collects the samples the app passes on from now. Added once the download has started, as its
	 * start drops every observer.
	 */
	private static List<ECGData> passedOnSamples() {
		final List<ECGData> samples = new ArrayList<ECGData>();
		// Observers are notified with each ECGData in the order the app passes the samples on, so
		// index i here matches sample i in the file.
		CommunicationManager.getInstance().getChannelData().addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				samples.add((ECGData) arg);
			}
		});
		return samples;
	}

	/** The header's record count matches the file's records, and loadEDF reads them all back. */
	private static ECGedf assertConsistent(File file) throws IOException {
		// Reads the 256-byte fixed EDF header: bytes 184 to 191 hold the header size, 192 to 196
		// the EDF+C mark of the reserved field, and 236 to 243 the record count.
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		byte[] header = new byte[256];
		raf.readFully(header);
		raf.close();
		String text = new String(header, "US-ASCII");
		assertEquals("EDF+C", text.substring(192, 197));
		assertEquals(String.valueOf(HEADER), text.substring(184, 192).trim());
		int records = Integer.parseInt(text.substring(236, 244).trim());
		assertTrue(records > 0);
		// With HEADER = 2048 and RECORD = 3100, a file of 4 records must be 2048 + 4 * 3100 =
		// 14448 bytes long, which leaves no partial record.
		assertEquals(HEADER + (long) records * RECORD, file.length());
		ECGedf ecg = new ECGedf();
		assertTrue(EDFFileUtils.loadEDF(file.getPath(), ecg));
		assertEquals(6, ecg.getNumOfSignals());
		assertEquals(250, ecg.getSamplesPerSec());
		// getMaxData counts samples per channel: 250 for each one-second record.
		assertEquals(records * 250, ecg.getMaxData());
		return ecg;
	}

	@Test
	public void downloadFromButtonGivesEDFFileWithTheSessionsSamples() throws Exception {
		RecordedSessionDownload download = open(0);
		download.findViewById(R.id.dlSession_btnStartGetFile).performClick();
		final List<ECGData> received = passedOnSamples();
		awaitEnd(download);

		// The activity chose this name itself, as no name was picked.
		File file = new File(downloads, download.fileName);
		ECGedf ecg = assertConsistent(file);
		// Every sample of session 0 arrives, and each one is in the file at the same index.
		assertEquals(device.getSessionSamples(0), received.size());
		assertEquals(received.size(), ecg.getMaxData());
		for (int i = 0; i < received.size(); i++) {
			assertArrayEquals(values(received.get(i)), values(ecg.get(i)));
		}
		// The annotation signal of record 2 keeps time: its onset is 1 s.
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		byte[] tal = new byte[10];
		// 2048 + 2 * 3100 - 100 = 8148, the start of the last 100 bytes of the second record,
		// which hold its annotations; an onset followed by two 0x14 bytes is EDF+'s timekeeping
		// annotation.
		raf.seek(HEADER + RECORD + RECORD - 100);
		raf.readFully(tal);
		raf.close();
		assertEquals("+1.00000\u0014\u0014", new String(tal, "US-ASCII"));
	}

	@Test
	public void namePickedAfterSavePromptThenCancelLeavesConsistentFile() throws Exception {
		RecordedSessionDownload download = open(1);
		// Shows the save prompt directly; its positive button starts the file selector for a
		// result.
		download.showSaveFileSessionDialogue();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) dialog(download, "dialogSave").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(download).getNextStartedActivityForResult();

		// The selector refuses an empty name and returns a typed one.
		TinyFileSelector selector = Robolectric.buildActivity(TinyFileSelector.class, started.intent).setup().get();
		// In this save mode, the layout's child 1 is the name field and child 2 the confirm
		// button.
		ViewGroup root = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
		root.getChildAt(2).performClick();
		assertFalse(selector.isFinishing());
		((EditText) root.getChildAt(1)).setText("mine");
		root.getChildAt(2).performClick();
		assertTrue(selector.isFinishing());
		// The selector's result is passed on by hand; the typed "mine" becomes "mine.edf", so the
		// extension is added.
		shadowOf(download).receiveResult(started.intent, shadowOf(selector).getResultCode(),
				shadowOf(selector).getResultIntent());

		final List<ECGData> sent = passedOnSamples();
		File file = new File(downloads, "mine.edf");
		long end = System.currentTimeMillis() + 30000;
		// Waits for 2048 + 3 * 3100 = 11348 bytes, so the cancel comes partway through session 1.
		while (file.length() < HEADER + 3 * RECORD && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment progress = dialog(download, "dialogProgress");
		assertNotNull(progress);
		// back leaves the progress shown: only its Cancel button ends the download
		progress.getDialog().onBackPressed();
		assertTrue(progress.getDialog().isShowing());
		((AlertDialog) progress.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		awaitEnd(download);

		// A cancelled download still leaves a header whose record count matches the records
		// written.
		ECGedf ecg = assertConsistent(file);
		assertTrue(ecg.getMaxData() < device.getSessionSamples(1));
		// every kept sample is the device's; only the last record's unfilled end holds digital zeros
		int samples = (int) ecg.getMaxData(), kept = 0;
		while (kept < samples && Arrays.equals(values(sent.get(kept)), values(ecg.get(kept)))) {
			kept++;
		}
		// Mismatches may start only in the last record: with 5 records, 1250 samples, kept must
		// exceed 1000, and every later sample must equal the file's final sample.
		assertTrue(kept > samples - 250);
		for (int i = kept; i < samples; i++) {
			assertArrayEquals(values(ecg.get(samples - 1)), values(ecg.get(i)));
		}
	}

	@Test
	public void aCorruptPacketInTheStreamCostsNoSampleOfThePacketsAfterIt() throws Exception {
		// The device's data port is reached through a relay that puts a corrupt packet in front of
		// the 21st packet, in one write with it and the 9 packets after it.
		device.stop();
		// The device now serves data on 6663, so the app's connection to 6653 goes through the
		// relay below.
		device = new EcgDeviceStandIn("rate=250", "sessions=60", "dataport=6663");
		device.start();
		final ServerSocket relay = new ServerSocket(6653, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket app = relay.accept(); Socket dev = new Socket("127.0.0.1", 6663)) {
				DataInputStream in = new DataInputStream(dev.getInputStream());
				ByteArrayOutputStream batch = new ByteArrayOutputStream();
				byte[] packet = new byte[4096];
				for (int packets = 0;; packets++) {
					in.readFully(packet, 0, 4);
					// Bytes 2 and 3 hold the packet size, low byte first and counting the 4-byte
					// head; 0x10 then 0x02 gives 528.
					int size = (packet[2] & 0xFF) | (packet[3] & 0xFF) << 8;
					in.readFully(packet, 4, size - 4);
					if (packets == 20)
						batch.write("JUNKJUN\0".getBytes("US-ASCII"));
					batch.write(packet, 0, size);
					// Also flushes once the batch exceeds 3000 bytes, so larger packets go out
					// sooner.
					if ((packets < 20 || packets >= 29) && in.available() == 0 || batch.size() > 3000) {
						app.getOutputStream().write(batch.toByteArray());
						batch.reset();
					}
				}
			} catch (IOException e) {
				// the download has ended
			}
		}).start();
		try {
			RecordedSessionDownload download = open(0);
			download.findViewById(R.id.dlSession_btnStartGetFile).performClick();
			final List<ECGData> received = passedOnSamples();
			awaitEnd(download);
			// Every sample of session 0 still arrives and reaches the file, so the parser skips
			// the 8 extra bytes without losing the packets that follow.
			assertEquals(device.getSessionSamples(0), received.size());
			assertEquals(received.size(), assertConsistent(new File(downloads, download.fileName)).getMaxData());
		} finally {
			// Closed in finally, so port 6653 is free again.
			relay.close();
		}
	}

	/**
	 * Reads the six channel values of a sample, so whole samples can be compared as arrays.
	 */
	private static int[] values(ECGData sample) {
		int[] values = new int[6];
		for (int channel = 0; channel < 6; channel++) {
			values[channel] = sample.getValue(channel);
		}
		return values;
	}

	@Test
	public void selectorListsFilesOfTheExtensionsAndReturnsTheTappedOne() throws IOException {
		File folder = new File(EDFFileUtils.getAbsolutePathForAppFolder("ECG Viewer"));
		folder.mkdirs();
		// All four files are empty; only their names matter to the listing.
		for (String name : new String[] { "b.edf", "a.EDF", "c.ecg", "notes.txt" }) {
			new FileOutputStream(new File(folder, name)).close();
		}
		Intent intent = new Intent().putExtra("pathName", folder.getPath()).putExtra("extensions", "edf");
		TinyFileSelector selector = Robolectric.buildActivity(TinyFileSelector.class, intent).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) root.getChildAt(1);
		// The "edf" filter matches regardless of case, so a.EDF and b.edf are listed, a.EDF first,
		// and c.ecg and notes.txt are left out.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("a.EDF", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(1);

		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		Intent result = shadowOf(selector).getResultIntent();
		// The folder comes back with a trailing separator added.
		assertEquals(folder.getPath() + File.separator, result.getStringExtra("pathName"));
		assertEquals("b.edf", result.getStringExtra("fileName"));
	}

	@Test
	public void loadEDFRefusesAFileThatIsNotEDF() throws IOException {
		File bad = File.createTempFile("bad", ".edf");
		FileOutputStream out = new FileOutputStream(bad);
		out.write("not an EDF file".getBytes());
		out.close();
		ECGedf ecg = new ECGedf();
		// loadEDF returns false and leaves the ECGedf empty, with no samples.
		assertFalse(EDFFileUtils.loadEDF(bad.getPath(), ecg));
		assertEquals(0, ecg.getMaxData());
	}
}
