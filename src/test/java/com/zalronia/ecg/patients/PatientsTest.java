/*
 * Tests of the patient screens under Robolectric. setUp registers ContactsProviderStandIn under
 * the contacts authority and clears the AppState patient and device fields. It builds
 * StartActivity once and adds the contact Bob Stone. No activity launches another here: helpers
 * read the intent an activity started for a result, build the target from it, and later pass the
 * finished activity's result code and intent back through receiveResult. Each test therefore walks
 * EcgActivity, Patients and a ViewPatient tab one step at a time. Stored rows are checked straight
 * through the ContentResolver on Data.CONTENT_URI.
 */
package com.zalronia.ecg.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalronia.ecg.R;
import com.zalronia.ecg.SignalView;
import com.zalronia.ecg.activities.EcgActivity;
import com.zalronia.ecg.activities.StartActivity;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.model.ECGCommConstants;
import com.zalronia.stubs.ContactsProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the patient screens against the contacts provider stand-in: from the monitor's menu to
 * Patients, ViewPatient and its PatientInfo/PatientEdit tabs, and back with their results.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

	/** A GL10 that does nothing, for playing the render thread. */
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
					? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);

	private ContentResolver resolver;
	/**
	 * Bob's contact URI as the insert returned it; bobId is its parsed id in text form, which the
	 * screens compare against.
	 */
	private Uri bob;
	private String bobId;
	/**
	 * The intents EcgActivity used to start Patients and Patients used to start ViewPatient; hand
	 * needs the matching one to route each result back.
	 */
	private Intent patientsRequest, viewRequest;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Each test starts with no device, patient or signal view in the shared AppState.
		AppState.getInstance().setSelectedECGDevice(null);
		AppState.getInstance().setPatId(null);
		AppState.getInstance().setPatientName(null);
		AppState.getInstance().setSignalViewInstance(null);
		// The app starts at StartActivity, whose preferences the monitor reads; no Wi-Fi setup here
		Robolectric.buildActivity(StartActivity.class).setup();
		// Drops the callbacks StartActivity posted for Wi-Fi setup, so later looper idling in
		// these tests does not run them.
		AppState.getInstance().getsetupWifiManager().removeCallbacks();
		bob = addContact("Bob Stone");
		bobId = String.valueOf(ContentUris.parseId(bob));
	}

	/** What the phone's contacts app does when it saves a new contact. */
	private Uri addContact(String name) {
		// Inserting only DISPLAY_NAME into Contacts.CONTENT_URI gives the new contact's URI.
		// ContactsProviderStandIn also keeps a StructuredName data row for it, which
		// deleteAllRemovesOnlyTheAppsRows counts.
		ContentValues v = new ContentValues();
		v.put(Contacts.DISPLAY_NAME, name);
		return resolver.insert(Contacts.CONTENT_URI, v);
	}

	private EcgActivity startMonitor() {
		// Builds and fully sets up the monitor with the same ModeCode 1 extra that
		// pickedPatientReachesTheMonitor passes.
		return Robolectric.buildActivity(EcgActivity.class, new Intent().putExtra("ModeCode", 1)).setup().get();
	}

	private Intent nextForResult(Activity a) {
		// Takes the next start-for-result the activity recorded. If there is none, Robolectric
		// gives null and reading .intent fails the test.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// The intent must name type as its component; an implicit intent has no component and
		// fails here too. The activity is then built and set up by the test, not launched by its
		// caller.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished activity's result back to the one that started it with request. */
	private void hand(Activity finished, Activity caller, Intent request) {
		// Checking isFinishing first catches a screen that set a result but never finished;
		// receiveResult then delivers the code and data to caller's onActivityResult under
		// request.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	private Patients openPatients(EcgActivity ecg) {
		// The Patients menu item must start Patients for a result; the request is kept in
		// patientsRequest so hand can answer it later.
		ecg.onMenuItemClick(new RoboMenuItem(R.id.menu_patients));
		patientsRequest = nextForResult(ecg);
		return start(Patients.class, patientsRequest);
	}

	/** Taps the patient at position in the list and starts the ViewPatient's tab of the given title. */
	private <T extends Activity> T openTab(Patients patients, int position, int title, Class<T> type) {
		ListView list = (ListView) patients.findViewById(R.id.contactList);
		// performItemClick with a null view still runs the list's click listener for that
		// position, which must start ViewPatient for a result.
		list.performItemClick(null, position, 0);
		viewRequest = nextForResult(patients);
		ViewPatient view = start(ViewPatient.class, viewRequest);
		ShadowTabHost tabs = shadowOf(view.getTabHost());
		// The tab is found by the string that title names, used as its tag, and its content intent
		// is started as the tab host would start it.
		return start(type, shadowOf(tabs.getSpecByTag(view.getString(title))).getContentAsIntent());
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setText alone is enough for the birth-year error to appear, as invalidBirthYearBlocksTheSave
	 * checks before it saves.
	 */
	private void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/**
	 * The args fill the ? placeholders in order; the cursor is closed before the count is
	 * returned.
	 */
	private int count(String selection, String... args) {
		Cursor c = resolver.query(Data.CONTENT_URI, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void pickedPatientReachesTheMonitor() {
		// The controller is kept so that the same monitor can be recreated later in this test.
		ActivityController<EcgActivity> monitor = Robolectric.buildActivity(EcgActivity.class, new Intent().putExtra("ModeCode", 1)).setup();
		EcgActivity ecg = monitor.get();
		Patients patients = openPatients(ecg);

		// The select button must start ACTION_PICK. Answering it with Bob's URI makes Patients
		// finish, and its result then goes to the monitor.
		patients.findViewById(R.id.btnSelectContact).performClick();
		Intent pick = nextForResult(patients);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(patients).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(bob));
		hand(patients, ecg, patientsRequest);

		// The name comes from the contact's row and the id from the picked URI.
		assertEquals("Bob Stone", ecg.getECGContext().getPatientName());
		assertEquals(bobId, ecg.getECGContext().getPatientId());

		// a screenshot leaves the patient in the app's state, and a monitor recreated (e.g. on
		// rotation) reads it back from there
		ecg.onMenuItemClick(new RoboMenuItem(R.id.menu_screenshot));
		// recreate() destroys the activity and builds a new one from the same intent, so the
		// values must come from outside the old instance.
		ecg = monitor.recreate().get();
		assertEquals("Bob Stone", ecg.getECGContext().getPatientName());
		assertEquals(bobId, ecg.getECGContext().getPatientId());
	}

	@Test
	public void patientsSharingANameAreEachOpenedAndPickedAsThemselves() {
		// A second contact with the same display name, so only the ids can tell the two apart.
		Uri other = addContact("Bob Stone");
		Patients patients = Robolectric.buildActivity(Patients.class).setup().get();
		ListView list = (ListView) patients.findViewById(R.id.contactList);
		// Both are listed, and each row click must start ViewPatient for a result.
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			list.performItemClick(null, i, 0);
			Intent view = nextForResult(patients);
			// the stand-in gives a raw contact its contact's id
			assertEquals(view.getStringExtra("_id"), view.getStringExtra("raw_contact_id"));
		}

		patients.findViewById(R.id.btnSelectContact).performClick();
		// Picking the second contact must return its own id as raw_contact_id, not the first
		// contact with that name.
		shadowOf(patients).receiveResult(nextForResult(patients), Activity.RESULT_OK, new Intent().setData(other));
		assertEquals(String.valueOf(ContentUris.parseId(other)), shadowOf(patients).getResultIntent().getStringExtra("raw_contact_id"));
	}

	@Test
	public void addedPatientIsSavedAndShown() {
		Patients patients = Robolectric.buildActivity(Patients.class).setup().get();
		// The add button must start ACTION_INSERT. addContact plays the contacts app's part, and
		// its URI comes back as the result data.
		patients.findViewById(R.id.btnAddContact).performClick();
		Intent insert = nextForResult(patients);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		shadowOf(patients).receiveResult(insert, Activity.RESULT_OK, new Intent().setData(addContact("Ann Lee")));

		// After the insert result, Patients starts PatientEdit with a plain start rather than for
		// a result, so getNextStartedActivity is the one to read.
		PatientEdit edit = start(PatientEdit.class, shadowOf(patients).getNextStartedActivity());
		// The editor is filled in with the name of the contact just inserted.
		assertEquals("Ann Lee", text(edit, R.id.patientNameEdit));
		((RadioGroup) edit.findViewById(R.id.genderEdit)).check(R.id.female);
		// The typed values must come back unchanged in PatientInfo below.
		type(edit, R.id.birthYearEdit, "1970");
		type(edit, R.id.heightEdit, "180");
		type(edit, R.id.weightEdit, "75");
		type(edit, R.id.doctorEdit, "Dr. Weiss");
		edit.findViewById(R.id.btnSavePatient).performClick();
		// The editor finishes only after a successful save; invalidBirthYearBlocksTheSave shows
		// the failing case.
		assertTrue(edit.isFinishing());

		// Ann is listed first, before Bob
		PatientInfo info = openTab(patients, 0, R.string.viewPatient, PatientInfo.class);
		assertEquals("Ann Lee", text(info, R.id.textPatientName));
		assertEquals("Female", text(info, R.id.textGender));
		assertEquals("1970", text(info, R.id.textBirthYear));
		assertEquals("180", text(info, R.id.textHeight));
		assertEquals("75", text(info, R.id.textWeight));
		assertEquals("Dr. Weiss", text(info, R.id.textDoctor));

		// Editing again updates the stored row instead of adding one
		edit = openTab(patients, 0, R.string.editPatient, PatientEdit.class);
		assertEquals("1970", text(edit, R.id.birthYearEdit));
		type(edit, R.id.heightEdit, "181");
		edit.findViewById(R.id.btnSavePatient).performClick();
		// One height row after two saves means the second save updated the row; an added row would
		// make this 2.
		assertEquals(1, count(Data.MIMETYPE + " = ?", ViewPatient.MIMETYPE_HEIGHT));
		info = openTab(patients, 0, R.string.viewPatient, PatientInfo.class);
		assertEquals("181", text(info, R.id.textHeight));
	}

	@Test
	public void invalidBirthYearBlocksTheSave() {
		// PatientEdit is opened straight away with Bob's id under Data.RAW_CONTACT_ID, the key the
		// editor reads.
		Intent intent = new Intent().putExtra(Data.RAW_CONTACT_ID, bobId);
		PatientEdit edit = Robolectric.buildActivity(PatientEdit.class, intent).setup().get();
		// 1850 must be refused as a birth year, while the height typed next is kept in its field.
		type(edit, R.id.birthYearEdit, "1850");
		type(edit, R.id.heightEdit, "180");
		assertEquals(edit.getString(R.string.birthYearInvalid), ((EditText) edit.findViewById(R.id.birthYearEdit)).getError());
		edit.findViewById(R.id.btnSavePatient).performClick();
		// A refused save keeps the editor open and shows the saveError toast. It writes nothing,
		// so no row other than the name rows exists for any contact.
		assertFalse(edit.isFinishing());
		assertEquals(edit.getString(R.string.saveError), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(Data.MIMETYPE + " <> ?", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE));

		// Correcting only the year is enough, because the height typed earlier is still in its
		// field.
		type(edit, R.id.birthYearEdit, "1980");
		edit.findViewById(R.id.btnSavePatient).performClick();
		assertTrue(edit.isFinishing());
		// The year is stored as DATA1 of a single birthday row.
		assertEquals(1, count(Data.MIMETYPE + " = ? AND " + Data.DATA1 + " = ?", ViewPatient.MIMETYPE_BIRTHDAY, "1980"));
	}

	@Test
	public void deleteAllRemovesOnlyTheAppsRows() {
		// Ann gets only her name row, while Bob gets three app rows: weight, remarks and an ECG
		// file entry. The delete must tell these kinds of row apart.
		addContact("Ann Lee");
		for (String type : new String[] { ViewPatient.MIMETYPE_WEIGHT, ViewPatient.MIMETYPE_REMARKS, ViewPatient.MIMETYPE_ECGFILE }) {
			ContentValues v = new ContentValues();
			v.put(Data.RAW_CONTACT_ID, bobId);
			v.put(Data.MIMETYPE, type);
			v.put(Data.DATA1, "x");
			resolver.insert(Data.CONTENT_URI, v);
		}
		Patients patients = Robolectric.buildActivity(Patients.class).setup().get();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(patients).clickMenuItem(R.id.menu_deletePatientsData));

		// The LIKE pattern matches any MIME type containing com.zalronia.ecg.patients, so none of
		// those rows may remain. Both contacts' StructuredName rows must survive.
		assertEquals(0, count(Data.MIMETYPE + " LIKE ?", "%com.zalronia.ecg.patients%"));
		assertEquals(2, count(Data.MIMETYPE + " = ?", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE));
		// The list reloads through the looper and still shows both contacts, because only their
		// data rows went.
		ShadowLooper.idleMainLooper();
		assertEquals(2, ((ListView) patients.findViewById(R.id.contactList)).getAdapter().getCount());
	}

	@Test
	public void savedRecordingIsListedAndOpensInTheMonitor() throws Exception {
		// With maxRecTime set to "1", the recording started below ends by itself, which ends the
		// drawing loop.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("maxRecTime", "1").commit();
		// The 6-channel demo device is selected before startMonitor, so the monitor comes up with
		// it.
		AppState.getInstance().setSelectedECGDevice(ECGCommConstants.DEMO_DEVICE_6CH);
		EcgActivity ecg = startMonitor();
		// The patient is chosen in PatientInfo this time
		Patients patients = openPatients(ecg);
		PatientInfo info = openTab(patients, 0, R.string.viewPatient, PatientInfo.class);
		// Choosing in PatientInfo finishes it. Its result goes to Patients under viewRequest, and
		// Patients then finishes with its own result for the monitor, in that order back along the
		// chain.
		info.findViewById(R.id.btnSelectContact).performClick();
		hand(info, patients, viewRequest);
		hand(patients, ecg, patientsRequest);
		assertEquals(bobId, ecg.getECGContext().getPatientId());

		// Record a second of the demo device, playing the render thread
		SignalView view = ecg.signalView;
		// The proxy GL returns zero or null from every call, so the render callbacks run without a
		// real surface; 800 by 480 is the size passed in.
		view.onSurfaceCreated(GL, null);
		view.onSurfaceChanged(GL, 800, 480);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// A frame is drawn every 50 ms and the looper drained until recording stops. The 10-second
		// cap makes a recording that never ends fail the assertion below instead of hanging the
		// test.
		for (long until = System.currentTimeMillis() + 10000; view.isRecording() && System.currentTimeMillis() < until; ) {
			Thread.sleep(50);
			view.onDrawFrame(GL);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(view.isRecording());

		// Saving twice under one name links the file once
		File dir = Environment.getExternalStorageDirectory();
		// Each save answers the save screen with the storage directory, ending in a separator, as
		// pathName and bob as fileName.
		for (int i = 0; i < 2; i++) {
			ecg.findViewById(R.id.buttonSave).performClick();
			shadowOf(ecg).receiveResult(nextForResult(ecg), Activity.RESULT_OK,
					new Intent().putExtra("pathName", dir + File.separator).putExtra("fileName", "bob"));
		}

		patients = openPatients(ecg);
		info = openTab(patients, 0, R.string.viewPatient, PatientInfo.class);
		ListView files = (ListView) info.findViewById(R.id.listEcgFile);
		assertEquals(1, files.getAdapter().getCount());
		// Tapping the file finishes PatientInfo with file_name. That result travels through
		// Patients to the monitor, which loads the file.
		files.performItemClick(null, 0, 0);
		hand(info, patients, viewRequest);
		// The stored path is the directory plus bob with .edf appended.
		assertEquals(new File(dir, "bob.edf").getPath(), shadowOf(patients).getResultIntent().getStringExtra("file_name"));
		hand(patients, ecg, patientsRequest);
		// loadStatus and six signals show the file was read back; the sample count of signal 1 is
		// checked as well.
		assertTrue(view.loadStatus);
		assertEquals(6, view.sigs.length);
		assertEquals(400, view.sigs[1].getDataSize());
	}

	@Test
	public void ecgFileIsSentAndDeletedFromItsMenu() throws Exception {
		// An empty file is enough: it must exist on disk to be sent and must still exist after its
		// entry is deleted.
		File saved = new File(Environment.getExternalStorageDirectory(), "ann.edf");
		new FileOutputStream(saved).close();
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, bobId);
		v.put(Data.MIMETYPE, ViewPatient.MIMETYPE_ECGFILE);
		v.put(Data.DATA1, saved.getPath());
		resolver.insert(Data.CONTENT_URI, v);
		Patients patients = Robolectric.buildActivity(Patients.class).setup().get();
		PatientInfo info = openTab(patients, 0, R.string.viewPatient, PatientInfo.class);
		// A ViewPatient built from viewRequest becomes the info tab's parent, as when it runs
		// inside the tab host.
		shadowOf(info).setParent(Robolectric.buildActivity(ViewPatient.class, viewRequest).setup().get());
		ListView files = (ListView) info.findViewById(R.id.listEcgFile);

		// Item id 1 sends the file as an ACTION_SEND whose EXTRA_STREAM is the file's URI.
		info.onContextItemSelected(fileMenuItem(1));
		Intent send = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Item id 0 asks for confirmation. Its positive button removes the Data row and the list
		// entry, but the file stays on disk.
		info.onContextItemSelected(fileMenuItem(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, files.getAdapter().getCount());
		assertEquals(0, count(Data.MIMETYPE + " = ?", ViewPatient.MIMETYPE_ECGFILE));
		assertTrue(saved.exists());
	}

	/** The context menu item id of the first graph entry, as a long press makes it. */
	private MenuItem fileMenuItem(int id) {
		// RoboMenuItem gives no menu info of its own, so getMenuInfo is overridden to report
		// position 0 with a null view and id 0.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, 0, 0);
			}
		};
	}
}
