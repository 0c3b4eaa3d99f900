/*
 * Lets a user view and edit one patient's stored attributes (gender, birth year, height, weight,
 * doctor, insurance, remarks), which are kept as custom-MIME-type rows in the contacts data table
 * and keyed by the raw contact id from the launching intent. onCreate reads that id, fills the
 * widgets from the provider, and then attaches watchers that set one error flag each for birth
 * year, height and weight as the user types. The save listener checks those flags. If none is set,
 * it writes each attribute back through updatePatient, which inserts or updates the row for that
 * MIME type, and then closes the activity.
 */
package com.zalronia.ecg.patients;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronia.ecg.R;

import java.util.ArrayList;
import java.util.Calendar;

public class PatientEdit extends Activity {

	/**
	 * Raw contact id taken from the intent extras. Every query and write filters on it, so it has
	 * to be set before populateViews runs.
	 */
	private String raw_id;
	/**
	 * Set by the watchers and read by the save listener. Saving goes ahead only while all three
	 * are false.
	 */
	private boolean birthError;
	private boolean heightError;
	private boolean weightError;
	/**
	 * Kept as fields so the watchers can put an error message on the matching widget.
	 */
	private EditText birthYear;
	private EditText height;
	private EditText weight;
	
	final TextWatcher birthYearWatcher = new TextWatcher() {
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    // Empty or non-numeric text leaves birthYearNumber at 0, which falls below 1900 and is
	    // flagged. "2050" is also flagged because it is later than the current year, while "1985"
	    // clears the flag.
	    public void afterTextChanged(Editable s) {
	    	int birthYearNumber = 0;
	    	String birthYearString = s.toString();
	        if (birthYearString.length() > 0) {
	        	try {
	        		birthYearNumber = Integer.parseInt(birthYearString);
	        	} catch (NumberFormatException ne) {}
	        }
	        // The upper bound comes from the device clock and is read again on every edit.
	        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	        if ((birthYearNumber < 1900) || (birthYearNumber > currentYear)) {
	        	birthYear.setError(getResources().getString(R.string.birthYearInvalid));
	    		birthError = true;
	        } else birthError = false;
	    }
	};
	
	final TextWatcher heightWatcher = new TextWatcher() {
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    public void afterTextChanged(Editable s) {
	    	// Empty or non-numeric text stays 0 and is flagged. The accepted range is 50 to 270
	    	// inclusive, so "49" is flagged and "180" passes.
	    	int heightNumber = 0;
	    	String heightString = s.toString();
	        if (heightString.length() > 0) {
	        	try {
	        		heightNumber = Integer.parseInt(heightString);
	        	} catch (NumberFormatException ne) {}
	        }
	        if ((heightNumber < 50) || (heightNumber > 270)) {
	        	height.setError(getResources().getString(R.string.heightInvalid));
	        	heightError = true;
	        } else heightError = false;
	    }
	};
	
	final TextWatcher weightWatcher = new TextWatcher() {
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    public void afterTextChanged(Editable s) {
	    	// An empty field counts as 0, unparseable input as invalid
	    	int weightNumber = 0;
	    	String weightString = s.toString();
	        if (weightString.length() > 0) {
	        	// This is set only for non-empty text, so a failed parse keeps a negative value
	        	// and fails the check below. Empty text keeps 0 and passes. The accepted range is
	        	// 0 to 200 inclusive, so "abc" and "201" are flagged.
	        	weightNumber = -1;
	        	try {
	        		weightNumber = Integer.parseInt(weightString);
	        	} catch (NumberFormatException ne) {}
	        }
	        if ((weightNumber < 0) || (weightNumber > 200)) {
	        	weight.setError(getResources().getString(R.string.weightInvalid));
	        	weightError = true;
	        } else weightError = false;
	    }
	};
	
	final View.OnClickListener savePatient = new View.OnClickListener() {
		public void onClick(View v) {
			// Each updatePatient call applies its own batch. Write failures are caught inside it,
			// so the "saved" toast and finish() follow whether or not each write succeeded.
			if (!birthError && !heightError && !weightError) {
				updatePatient("vnd.android.cursor.item/com.zalronia.ecg.patients.gender", R.id.genderEdit);
				updatePatient("vnd.android.cursor.item/com.zalronia.ecg.patients.birthday", R.id.birthYearEdit);
				updatePatient("vnd.android.cursor.item/com.zalronia.ecg.patients.height", R.id.heightEdit);
				updatePatient("vnd.android.cursor.item/com.zalronia.ecg.patients.weight", R.id.weightEdit);
				updatePatient("vnd.android.cursor.item/com.zalronia.ecg.patients.doctor", R.id.doctorEdit);
				updatePatient("vnd.android.cursor.item/com.zalronia.ecg.patients.insurance", R.id.insuranceEdit);
				updatePatient("vnd.android.cursor.item/com.zalronia.ecg.patients.remarks", R.id.remarksEdit);
				Toast.makeText(getApplicationContext(), R.string.patientSaved, Toast.LENGTH_LONG).show(); 
				finish();
			} else Toast.makeText(getApplicationContext(), R.string.saveError, Toast.LENGTH_LONG).show();
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.patient_edit);
	    // The launching intent has to carry extras with the raw contact id under RAW_CONTACT_ID.
	    raw_id = getIntent().getExtras().getString(ContactsContract.Data.RAW_CONTACT_ID);
	    // Cleared before loading, so values read from the provider count as valid until the user
	    // edits them.
	    birthError = false; heightError = false; weightError = false;
	    // Runs before the watchers are attached, so the setText calls made while loading do not
	    // trigger validation.
	    populateViews();
	    Button buttonSave = (Button)findViewById(R.id.btnSavePatient);
	    buttonSave.setOnClickListener(savePatient);
	    birthYear = (EditText)findViewById(R.id.birthYearEdit);
	    birthYear.addTextChangedListener(birthYearWatcher);
	    height = (EditText)findViewById(R.id.heightEdit);
	    height.addTextChangedListener(heightWatcher);
	    weight = (EditText)findViewById(R.id.weightEdit);
	    weight.addTextChangedListener(weightWatcher);
	}
	
	private void populateViews() {
		String name = null;
		String[] projection = null;
		// Query for the display name of the patient
		String selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? ";
		// The selection has no MIME type filter and the projection is null, so any data row of
		// this raw contact can supply the display name column, and only the first row is used.
		String[] selectionArgs = { raw_id };
		Cursor cur = managedQuery(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs,
				null);
        if ((cur != null) && cur.moveToFirst()) {
        	name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        	TextView patientName = (TextView)findViewById(R.id.patientNameEdit);
        	patientName.setText(name);
        }
		cur.close();
		populateView("vnd.android.cursor.item/com.zalronia.ecg.patients.gender", R.id.genderEdit); // gender
		populateView("vnd.android.cursor.item/com.zalronia.ecg.patients.birthday", R.id.birthYearEdit); // birth year
		populateView("vnd.android.cursor.item/com.zalronia.ecg.patients.height", R.id.heightEdit); // height
		populateView("vnd.android.cursor.item/com.zalronia.ecg.patients.weight", R.id.weightEdit); // weight
		populateView("vnd.android.cursor.item/com.zalronia.ecg.patients.doctor", R.id.doctorEdit); // doctor
		populateView("vnd.android.cursor.item/com.zalronia.ecg.patients.insurance", R.id.insuranceEdit); // insurance
		populateView("vnd.android.cursor.item/com.zalronia.ecg.patients.remarks", R.id.remarksEdit); // remarks
	}
	
	private void populateView(String type, int resourceId) {
		ContentResolver cr = getContentResolver();
        // Reads only the generic DATA1 column of the row that matches both the raw id and the
        // given MIME type. If there are several matches, only the first is shown.
        Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.GroupMembership.DATA1}, ContactsContract.Data.RAW_CONTACT_ID + "= ?"
        		            + " AND " + ContactsContract.Data.MIMETYPE + "= ?", new String[] { raw_id, type }, null);                
        if (c != null && c.moveToFirst()) {
        	// Gender is stored as the localized resource string. A stored value equal to the
        	// current "male" string checks the male button, and any other value checks female.
        	if (type == "vnd.android.cursor.item/com.zalronia.ecg.patients.gender") {
        		String dbGender = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DATA1));
            	if (dbGender.equals(getResources().getString(R.string.male))) {
            		RadioGroup genderButtons = (RadioGroup)findViewById(resourceId);
    				genderButtons.check(R.id.male);
            	} else {
            		RadioGroup genderButtons = (RadioGroup)findViewById(resourceId);
    				genderButtons.check(R.id.female);
            	}
        	} else {
        		// All non-gender attributes are shown as plain text, including the numeric ones.
        		String description = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DATA1));
        		TextView field = (TextView)findViewById(resourceId);
        		field.setText(description);
        	}
        }
        // Closed whether or not the patient has a row for this attribute
        if (c != null) {
        	c.close();
        }
	}
	
	/**
	 * Copies one widget's value into the data row for the given MIME type, creating the row if the
	 * patient has none yet.
	 */
	private void updatePatient (String type, int resourceId) {
		String selection;
		String newData;
		// Take the value from the widget
		if (type != "vnd.android.cursor.item/com.zalronia.ecg.patients.gender") {
			EditText editText = (EditText)findViewById(resourceId);
			newData = editText.getText().toString();
		} else {
			RadioGroup genderButtons = (RadioGroup)findViewById(resourceId);
			int radioButtonID = genderButtons.getCheckedRadioButtonId();
			// An unchecked group returns -1 from getCheckedRadioButtonId, so it falls through to
			// "male". Gender therefore always yields a non-empty value.
			if (radioButtonID == R.id.female) newData = getResources().getString(R.string.female); 
			else newData = getResources().getString(R.string.male);
		}
		// Empty text is skipped, so clearing a field keeps the previously stored value instead of
		// erasing it.
		if ((newData != null) && (!newData.equals(""))) {
			// Query for the value in the database
			selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ";
			String[] selectionArgs = { raw_id, type };
			// This lookup only decides between insert and update. An update reuses the same
			// selection, so every row with this raw id and MIME type gets the new DATA1.
			Cursor cursor = managedQuery (ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, null);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// If it doesn't exist, insert it
			if (cursor == null || (!cursor.moveToFirst())) ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				    .withValue(ContactsContract.Data.RAW_CONTACT_ID, raw_id)
				    .withValue(ContactsContract.Data.MIMETYPE, type)
					.withValue(ContactsContract.CommonDataKinds.GroupMembership.DATA1, newData)
					.build());
			// Otherwise update it
			else ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(selection, selectionArgs)
					.withValue(ContactsContract.CommonDataKinds.GroupMembership.DATA1, newData)
					.build());
			try {
			    // The batch has one operation under the contacts authority. Any exception is
			    // printed and ignored, so the caller does not learn of a failed write.
			    getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) { e.printStackTrace(); }
			cursor.close();
		}
	}
	
}
