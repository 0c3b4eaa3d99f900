package com.zalronia.ecg.patients;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.zalronia.ecg.R;

import java.util.ArrayList;

/**
 * Lists visible contacts as patients. The result always carries a "result" key: "contact_pick"
 * with display_name and raw_contact_id, or "open_graph" with file_name.
 */
public class Patients extends Activity {

	/**
	 * Request codes tell the returning activities apart in onActivityResult.
	 */
	private final int SELECT_CONTACT = 1, INSERT_CONTACT = 2, OPEN_PATIENT = 3;
	private ListView mContactList;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.patients);

		mContactList = (ListView) findViewById(R.id.contactList);
		mContactList.setClickable(true);
		mContactList.setOnItemClickListener(itemClickListener);

		populateContactList();
		
		// Use native's contact-chooser to select a patient
		Button buttonSelect = (Button) findViewById(R.id.btnSelectContact);
		buttonSelect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
				startActivityForResult(intent, SELECT_CONTACT);
			}
		});

		// Use native's creating-contact activity
		Button buttonAdd = (Button) findViewById(R.id.btnAddContact);
		buttonAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
				startActivityForResult(intent, INSERT_CONTACT);
			}
		});
		
	}
	
	// Add a delete option to the menu
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.patients_menu, menu);	
		return true;
	}
	// Handle the delete option of the menu
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_deletePatientsData:
			deletePatientsData();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private void deletePatientsData(){
		// Deletes the rows of all eight custom patient mimetypes for every contact, not for one
		// patient. The contacts and the graph files on storage remain. The eight placeholders pair
		// in order with the eight arguments.
		String selection = Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ? OR "
		+ Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ? OR " 
		+ Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ? OR "
		+ Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ? ";
			String[] selectionArgs = new String[] { ViewPatient.MIMETYPE_GENDER, 
					ViewPatient.MIMETYPE_BIRTHDAY, ViewPatient.MIMETYPE_DOCTOR, ViewPatient.MIMETYPE_HEIGHT, 
					ViewPatient.MIMETYPE_INSURANCE, ViewPatient.MIMETYPE_REMARKS, ViewPatient.MIMETYPE_WEIGHT, 
					ViewPatient.MIMETYPE_ECGFILE };
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation dataOp = ContentProviderOperation
					.newDelete(Data.CONTENT_URI).withSelection(selection, selectionArgs).build();
			ops.add(dataOp);

			try {
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
	}

	final OnItemClickListener itemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

			Cursor c = (Cursor) listView.getAdapter().getItem(position);
			// The list cursor comes from Contacts, so this _id is the aggregate contact id.
			String contactID = c.getString(c.getColumnIndex(Data._ID));

			// We need the patients contact-data to show the correct contact activity
			Uri data = Data.CONTENT_URI;
			String[] proj = new String[] { Data.RAW_CONTACT_ID};
			String[] selectionArgs = { contactID };
			// The raw contact is found by the tapped contact's id, so another contact with the same
			// name is never opened; a contact without data rows opens nothing.
			Cursor cr = managedQuery(data, proj, Data.CONTACT_ID + " = ?", selectionArgs, null);
			if (cr.moveToFirst()) {
				String rawContactID = cr.getString(cr.getColumnIndex(Data.RAW_CONTACT_ID));
				openPatient(rawContactID, contactID);
			}
		}
	};
	
	// To view or edit a contact we first open this patient
	private void openPatient(String rawId, String id) {
		Intent i = new Intent(this, ViewPatient.class);
		i.putExtra("raw_contact_id", rawId);
		i.putExtra("_id", id);
		startActivityForResult(i, OPEN_PATIENT);
	}
	
	// To use this separate tab as a contact-selector we send
	// the selected contact back to the main-activity
	private void contactSelected(String displayName, String rawContactId){
		Bundle bundle = new Bundle();
		bundle.putString("result", "contact_pick");
		bundle.putString("display_name", displayName);
		bundle.putString("raw_contact_id", rawContactId);

		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(Activity.RESULT_OK, mIntent);

		finish();
	}

	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// There are three reasons to come back here: selecting or creating a contact
		// and opening a saved-graph when tab-patients is used as contact-selector
		if (resultCode == Activity.RESULT_OK) {

			// Prepare the search for the selected contact
			Cursor c;
			Uri uri; String name;
			String[] proj = new String[] { Data.RAW_CONTACT_ID };
			String[] selectionArgs;
			String rawContactID;
			Cursor cr;
			
			switch (reqCode) {

			case (SELECT_CONTACT):
				// The picker returns a contact URI. Its contact id is then used to look up the raw
				// contact id.
				uri = data.getData();
				c = managedQuery(uri, null, null, null, null);

				if (c.moveToFirst()) {
					name = c.getString(c.getColumnIndexOrThrow(Data.DISPLAY_NAME));

					uri = Data.CONTENT_URI;
					selectionArgs = new String[] { c.getString(c.getColumnIndexOrThrow(Contacts._ID)) };
					cr = managedQuery(uri, proj, Data.CONTACT_ID + " = ?", selectionArgs, null);

					if (cr.moveToFirst()) {
						rawContactID = cr.getString(cr.getColumnIndex(Data.RAW_CONTACT_ID));
						contactSelected(name, rawContactID);
					}
				}
				break;

			case (INSERT_CONTACT):
				// The newly created patient contact will be filled now, so it doesn't have to be selected anymore
				uri = data.getData();
				c = managedQuery(uri, null, null, null, null);
				if (c.moveToFirst()) {
					uri = Data.CONTENT_URI;
					selectionArgs = new String[] { c.getString(c.getColumnIndexOrThrow(Contacts._ID)) };
					cr = managedQuery(uri, proj, Data.CONTACT_ID + " = ?", selectionArgs, null);
					if (cr.moveToFirst()) {
						rawContactID = cr.getString(cr.getColumnIndex(Data.RAW_CONTACT_ID));
							
						// Instead of directly selecting the patient we open the contact-editer
						Intent intent = new Intent(this, PatientEdit.class);
						intent.putExtra("raw_contact_id", rawContactID);
						startActivity(intent);
					}
				}
				// The list is rebuilt so that the new contact appears, even when its lookup found
				// no row.
				populateContactList();
				break;
				
			// The result either carries file_name for a chosen graph or display_name and
			// raw_contact_id for a chosen patient.
			case (OPEN_PATIENT):
				Bundle bundle = data.getExtras();
				
				// Check if an ecg-graphfile was selected
				if (bundle.containsKey("file_name")) {
					String fileName = bundle.getString("file_name");

					bundle = new Bundle();
					bundle.putString("result", "open_graph");
					bundle.putString("file_name", fileName);

					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);
					setResult(Activity.RESULT_OK, mIntent);

					finish();
				} else {
					// or if the entire patient was selected
					String displayName = bundle.getString("display_name");
					String rawContactId = bundle.getString("raw_contact_id");
					contactSelected(displayName, rawContactId);
				}
				break;
			}
		}
	}

	// Fill the list with all contact-entries
	private void populateContactList() {

		Cursor cursor = getContacts();
		String[] from = new String[] { Data.DISPLAY_NAME };
		int[] to = new int[] { R.id.contactEntryText };

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.contact_entry, cursor,
				from, to);
		mContactList.setAdapter(adapter);
	}

	// all contact-names and ids
	private Cursor getContacts() {

		Uri uri = Contacts.CONTENT_URI;
		String[] projection = new String[] { Data.DISPLAY_NAME, Data._ID };
		// Only contacts in visible groups are listed, sorted by name in the device's locale.
		return managedQuery(uri, projection, Contacts.IN_VISIBLE_GROUP + " = '1'", null,
				Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}
}
