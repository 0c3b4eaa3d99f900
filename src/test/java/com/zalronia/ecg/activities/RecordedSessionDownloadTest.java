package com.zalronia.ecg.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalronia.ecg.helpers.EDFFileUtils;
import com.zalronia.model.ECGedf;
import com.zalronia.util.SaveFileSessionDialogue;
import com.zalronia.util.TinyFileSelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Session download into EDF+ files, its save prompt and the file selector.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordedSessionDownloadTest {

	private File downloads;
	private RecordedSessionDownload download;

	@Before
	public void setUp() {
		downloads = new File(EDFFileUtils.getAbsolutePathForAppFolder("ECG Viewer/myECGdownloads"));
		Intent intent = new Intent()
				.putExtra("Action", "Download")
				.putExtra("requestedSessionInfo", "session 1")
				.putExtra("requestedSessionID", (byte) 1)
				.putExtra("requestedSessionNumOfChannels", (byte) 3)
				.putExtra("requestedSessionSampleRate", (short) 250);
		download = Robolectric.buildActivity(RecordedSessionDownload.class, intent).setup().get();
	}

	private static void touch(File file) throws IOException {
		new FileOutputStream(file).close();
	}

	@Test
	public void savePromptOpensSelectorWhichPicksListedFileOrTypedNameButNoEmptyName() throws IOException {
		touch(new File(downloads, "b.edf"));
		touch(new File(downloads, "a.EDF"));
		touch(new File(downloads, "notes.txt"));

		download.showSaveFileSessionDialogue();
		ShadowLooper.idleMainLooper();
		AlertDialog prompt = (AlertDialog) ((SaveFileSessionDialogue) download.getSupportFragmentManager()
				.findFragmentByTag("dialogSave")).getDialog();
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult started = shadowOf(download).getNextStartedActivityForResult();
		assertEquals(TinyFileSelector.class.getName(), started.intent.getComponent().getClassName());

		// A listed file is picked with a tap.
		TinyFileSelector selector = Robolectric.buildActivity(TinyFileSelector.class, started.intent).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) root.getChildAt(3);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("a.EDF", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(1);
		assertTrue(selector.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		Intent result = shadowOf(selector).getResultIntent();
		assertEquals(downloads.getAbsolutePath() + File.separator, result.getStringExtra("pathName"));
		assertEquals("b.edf", result.getStringExtra("fileName"));

		// An empty name is refused, a typed one returned.
		selector = Robolectric.buildActivity(TinyFileSelector.class, started.intent).setup().get();
		root = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
		root.getChildAt(2).performClick();
		assertFalse(selector.isFinishing());
		((EditText) root.getChildAt(1)).setText("mine");
		root.getChildAt(2).performClick();
		assertTrue(selector.isFinishing());
		result = shadowOf(selector).getResultIntent();
		assertEquals("mine", result.getStringExtra("fileName"));
	}

	@Test
	public void loadEDFRefusesAFileThatIsNotEDF() throws IOException {
		File bad = new File(downloads, "bad.edf");
		FileOutputStream out = new FileOutputStream(bad);
		out.write("not an EDF file".getBytes());
		out.close();
		ECGedf ecg = new ECGedf();
		assertFalse(EDFFileUtils.loadEDF(bad.getAbsolutePath(), ecg));
		assertEquals(0, ecg.getMaxData());
	}
}
