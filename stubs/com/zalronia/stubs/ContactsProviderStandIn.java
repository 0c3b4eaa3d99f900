/*
 * Stand-in for Android's contacts provider (ContactsContract.AUTHORITY), which Robolectric lacks.
 * An in-memory SQLite database holds contacts (display name, visible group) and their data rows
 * (raw contact id, mimetype, DATA1, DATA2). It answers the Contacts and Data queries, inserts,
 * updates and deletes of the patient screens; inserting a contact, as the phone's contacts app
 * does, also adds its name row; every change is announced on ContactsContract.AUTHORITY_URI so the
 * screens' cursors requery. A raw contact here has the id of its contact.
 */
package com.zalronia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

public class ContactsProviderStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
				+ " in_visible_group INTEGER NOT NULL DEFAULT 1)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT)");
		db.execSQL("CREATE VIEW data_view AS SELECT data._id AS _id, raw_contact_id, mimetype, data1, data2,"
				+ " display_name, raw_contact_id AS contact_id FROM data JOIN contacts ON contacts._id = raw_contact_id");
		return true;
	}

	private boolean isContacts(Uri uri) {
		return uri.getPath().startsWith(Contacts.CONTENT_URI.getPath());
	}

	/** Lets the screens' cursors requery after a change, as the real provider does. */
	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = "data_view";
		if (isContacts(uri)) {
			table = "contacts";
			if (uri.getPathSegments().size() > 1) {
				selection = "_id = " + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
			}
		}
		Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!isContacts(uri)) {
			long id = db.insert("data", null, values);
			changed();
			return ContentUris.withAppendedId(Data.CONTENT_URI, id);
		}
		// The real provider refuses inserts on the Contacts URI and forms contacts from raw
		// contacts itself.
		long id = db.insert("contacts", null, values);
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, id);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(Data.DATA1, values.getAsString(Contacts.DISPLAY_NAME));
		db.insert("data", null, name);
		changed();
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
	}

	/**
	 * Here update, like delete below, changes data rows for any URI, a contact's included; the
	 * real provider acts on the table the URI names.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = db.update("data", values, selection, selectionArgs);
		changed();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = db.delete("data", selection, selectionArgs);
		changed();
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// Always null; the real provider returns the URI's MIME type.
		return null;
	}
}
