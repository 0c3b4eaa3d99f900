package com.zalronia.ecg.patients;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.zalronia.ecg.R;

/**
 * Hosts a view tab and an edit tab for one patient. Both tabs get the raw contact id, and only the
 * view tab gets the contact id.
 */
public class ViewPatient extends TabActivity {
	private String rawId;
	private String id;
	
	public static final String editActionKey = "editAction";
	
	// Custom data mimetypes used to store the patient information in the contacts
	
	public static final String MIMETYPE_GENDER = "vnd.android.cursor.item/com.zalronia.ecg.patients.gender";
	/**
	 * These strings are stored as row mimetypes in the contacts provider, so renaming one makes
	 * existing rows invisible to these queries.
	 */
	public static final String MIMETYPE_BIRTHDAY = "vnd.android.cursor.item/com.zalronia.ecg.patients.birthday";
	public static final String MIMETYPE_REMARKS = "vnd.android.cursor.item/com.zalronia.ecg.patients.remarks";
	public static final String MIMETYPE_INSURANCE = "vnd.android.cursor.item/com.zalronia.ecg.patients.insurance";
	public static final String MIMETYPE_DOCTOR = "vnd.android.cursor.item/com.zalronia.ecg.patients.doctor";
	public static final String MIMETYPE_WEIGHT = "vnd.android.cursor.item/com.zalronia.ecg.patients.weight";
	public static final String MIMETYPE_HEIGHT = "vnd.android.cursor.item/com.zalronia.ecg.patients.height";
	/**
	 * ECG file rows keep the graph file path in DATA1 and its date in DATA2.
	 */
	public static final String MIMETYPE_ECGFILE = "vnd.android.cursor.item/com.zalronia.ecg.patients.ecgFile";

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// This must run before the tab host sets the content view, which happens in getTabHost.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getResources();
		final TabHost tabHost = getTabHost(); // The activity TabHost

		// Get the id of the patients contact data
		rawId = getIntent().getExtras().getString("raw_contact_id");
		id = getIntent().getExtras().getString("_id");

		// Tab to view the contacts data
		Intent intent = new Intent(this, PatientInfo.class);
		intent.putExtra("raw_contact_id", rawId);
		intent.putExtra("_id", id);
		TabSpec spec = tabHost
				.newTabSpec(getResources().getString(R.string.viewPatient)).setIndicator(
						getResources().getString(R.string.viewPatient)).setContent(intent);
		tabHost.addTab(spec);

		// Tab to edit contacts data
		intent = new Intent(this, PatientEdit.class);
		intent.putExtra("raw_contact_id", rawId);
		spec = tabHost
				.newTabSpec(getResources().getString(R.string.editPatient)).setIndicator(
						getResources().getString(R.string.editPatient)).setContent(intent);
		tabHost.addTab(spec);

		// Show the view-tab first
		tabHost.setCurrentTab(0);
	}

	// Every activity, here it is the patient-information, has to send it's result to the parent activity
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// A successful result is passed on as "open_graph". If file_name is absent, a null file
		// name is passed on.
		if (resultCode == Activity.RESULT_OK) {
			
			// Open this selected graph
			String fileName = data.getExtras().getString("file_name");

			Bundle bundle = new Bundle();
			bundle.putString("result", "open_graph");
			bundle.putString("file_name", fileName);

			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			setResult(Activity.RESULT_OK, mIntent);
			finish();
		}
	}
}
