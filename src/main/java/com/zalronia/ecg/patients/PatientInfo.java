/*
 * Shows one patient's stored contact details and saved graph files, and hands either the patient
 * or a chosen graph path back as the activity result. onCreate reads the raw contact id and
 * contact id from the launching intent. populateViews then fills the text views from this raw
 * contact's Data rows and builds the graph list, first deleting rows whose file is gone. Clicking
 * a graph returns its path, while a long press offers deleting its row after confirmation or
 * sending the file. Results go to the parent activity when one hosts this screen, otherwise to
 * this activity.
 */
package com.zalronia.ecg.patients;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zalronia.ecg.R;

import java.io.File;
import java.util.ArrayList;

public class PatientInfo extends Activity {

	/**
	 * raw_id filters every Data query and delete in this class. name is set only when the name
	 * query finds a row. id is the contact id used to open the system contact view.
	 */
	private String raw_id, name, id;
	/**
	 * Request code for the contact view. Being a final int set to a constant, it can label a
	 * switch case.
	 */
	private final int viewContact = 1;
	private ListView graphList;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.patient_info);

		// Get the id of the patients contact data
		raw_id = getIntent().getExtras().getString("raw_contact_id");
		id = getIntent().getExtras().getString("_id");

		// Fill all views with the corresponding data
		populateViews();

		// Prepare the list of graphs
		graphList = (ListView) findViewById(R.id.listEcgFile);
		graphList.setClickable(true);
		graphList.setOnItemClickListener(itemClickListener);
		// Long presses on graph entries now build their menu in onCreateContextMenu.
		registerForContextMenu(graphList);

		// Button to show the contact in native's contacts app
		Button openContact = (Button) findViewById(R.id.btnOpenContactManager);
		openContact.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Appends the contact id to Contacts.CONTENT_URI, giving a single-contact URI such
				// as .../contacts/42.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(
						Contacts.CONTENT_URI, id +""));
			 	startActivityForResult(intent, viewContact);
			}
		});

		// Button to select this contact and send it back to the parent activity
		Button buttonSelect = (Button) findViewById(R.id.btnSelectContact);
		buttonSelect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("display_name", name);
				bundle.putString("raw_contact_id", raw_id);

				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				// When hosted as a tab, the result is set on the parent so the parent's own caller
				// receives it; standalone, it is set on this activity.
				if (getParent() == null) {
					setResult(Activity.RESULT_OK, mIntent);
				} else {
					getParent().setResult(Activity.RESULT_OK, mIntent);
				}
				finish();
			}

		});
	}
	
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		// Whenever the contact view returns, this activity finishes, whatever the result code.
		case (viewContact):
			finish();
			break;
		}
	} 

	private void populateViews() {
		String[] selectionArgs = new String[] { raw_id };

		// Any Data row of the raw contact carries the contact's display name, so the first row is
		// enough whatever its mimetype.
		Cursor cur = managedQuery(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + " = ? ",
				selectionArgs, null);

		// Show the patients name
		if (cur != null) {
			if (cur.moveToFirst()) {
				name = cur.getString(cur.getColumnIndex(Data.DISPLAY_NAME));
				TextView textName = (TextView) findViewById(R.id.textPatientName);
				textName.setText(name);
			}
		}
		cur.close();

		// Show the patients gender, birthday...
		populateView(ViewPatient.MIMETYPE_GENDER, R.id.textGender);
		populateView(ViewPatient.MIMETYPE_BIRTHDAY, R.id.textBirthYear);
		populateView(ViewPatient.MIMETYPE_HEIGHT, R.id.textHeight);
		populateView(ViewPatient.MIMETYPE_WEIGHT, R.id.textWeight);
		populateView(ViewPatient.MIMETYPE_DOCTOR, R.id.textDoctor);
		populateView(ViewPatient.MIMETYPE_INSURANCE, R.id.textInsurance);
		populateView(ViewPatient.MIMETYPE_REMARKS, R.id.textRemarks);

		// Show the patients graph files
		populateView(ViewPatient.MIMETYPE_ECGFILE, R.id.listEcgFile);
	}

	private void populateView(String mimeType, int viewId) {

		// Matches only when the caller passes the MIMETYPE_ECGFILE constant itself, since ==
		// compares references; an equal string built elsewhere goes to the text-view branch.
		if (mimeType == ViewPatient.MIMETYPE_ECGFILE) {

			// Prepare the gui list
			ListView files = (ListView) findViewById(R.id.listEcgFile);

			// Get all saved graphs for this patient
			Cursor cursor = getGraphFiles();

			// Check if the saved graph-files still exist,
			// entries whose file is gone are removed
			if (cursor != null && cursor.moveToFirst()) {
				// Each row's DATA1 holds a file path. Rows whose file no longer exists on disk are
				// deleted from the contact data.
				do {
					String fileName = cursor.getString(cursor.getColumnIndex(Data.DATA1));
					File graphFile = new File(fileName);
					if (!graphFile.exists()) {
						deleteGraph(fileName);
					}
				} while (cursor.moveToNext());
				// Queries again so the adapter gets only the remaining rows; the first cursor has
				// also been walked past its end. If the first cursor was null or empty, it is
				// handed to the adapter as is.
				cursor = getGraphFiles();
			}

			// Display the graphs
			String[] from = new String[] { Data.DATA1, Data.DATA2 };
			// DATA1, the path, fills graphName and DATA2 fills graphDate in each list entry.
			int[] to = new int[] { R.id.graphName, R.id.graphDate };
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.graphlist_entry,
					cursor, from, to);
			files.setAdapter(adapter);
		} else {
			// Only the first matching row is shown. If none match, the view keeps its layout text.
			Cursor c = getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1 },
					Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
					new String[] { raw_id, mimeType }, null);

			if (c != null) {
				if (c.moveToFirst()) {
					String value = c.getString(c.getColumnIndex(Data.DATA1));
					TextView textValue = (TextView) findViewById(viewId);
					textValue.setText(value);
				}
				c.close();
			}
		}
	}
	
	// Query for all graphs of this patient
	private Cursor getGraphFiles() {
		Uri data = Data.CONTENT_URI;
		// _ID is included because SimpleCursorAdapter needs an _id column.
		String[] projection = new String[] { Data.DATA1, Data.DATA2, Data._ID };
		String[] selectionArgs = new String[] { raw_id, ViewPatient.MIMETYPE_ECGFILE };

		String clause = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? ";

		// managedQuery leaves the cursor to the activity's lifecycle, so callers do not close it.
		return managedQuery(data, projection, clause, selectionArgs, null);
	}

	// Delete a specific entry in the patients data
	// they are of the mimetype MIMETYPE_ECGFILE
	// and equals the path to the graph-file
	private void deleteGraph(String fileName) {
		// Matching on the path removes every row of this patient that holds that path, in one
		// operation.
		String selection = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? AND "
				+ Data.DATA1 + " = ?";
		String[] selectionArgs = new String[] { raw_id, ViewPatient.MIMETYPE_ECGFILE, fileName };

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation dataOp = ContentProviderOperation
				.newDelete(Data.CONTENT_URI).withSelection(selection, selectionArgs).build();
		ops.add(dataOp);

		try {
			// Failures are only printed, and the caller carries on as if the delete worked.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	// Opens a little dialog asking the user whether to delete this graph or not
	private void confirmFileDelete(final String fileName) {
		// Uses the parent activity as the dialog context, so this screen must be hosted in one,
		// such as the tab host.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getParent());
		dialogBuilder.setMessage(R.string.dialogDeleteConfirm).setCancelable(true)
				.setPositiveButton(R.string.dialogYES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteGraph(fileName);
					}
				}).setNegativeButton(R.string.dialogNO, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Do nothing
					}
				});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	// Listener for a click on one of the graph entries
	final OnItemClickListener itemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

			// SimpleCursorAdapter.getItem returns the cursor moved to this position, so DATA1 is
			// read from the clicked row.
			Cursor c = (Cursor) listView.getAdapter().getItem(position);
			String fileName = c.getString(c.getColumnIndex(Data.DATA1));

			Bundle bundle = new Bundle();
			bundle.putString("file_name", fileName);

			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, mIntent);
			} else {
				getParent().setResult(Activity.RESULT_OK, mIntent);
			}
			finish();
		}
	};

	// On long click on a graph-entry
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.options);
		// Item id 0 means delete and 1 means send; onContextItemSelected switches on these ids.
		menu.add(0, 0, 0, R.string.delete);
		menu.add(0, 1, 0, R.string.send);
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// info.position is the long-pressed row, and the adapter moves the shared cursor there
		// before DATA1 is read.
		Cursor c = (Cursor) graphList.getAdapter().getItem(info.position);
		String fileName = c.getString(c.getColumnIndex(Data.DATA1));

		int menuItemIndex = item.getItemId();
		switch (menuItemIndex) {
		case 0:
			confirmFileDelete(fileName);
			break;
		case 1:
			Intent mIntent = new Intent(Intent.ACTION_SEND);
			mIntent.setType("*/*");
			mIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
			startActivity(mIntent);
			break;
		}

		// Returns true for every item, so even ids other than 0 and 1 count as handled.
		return true;
	}

}
