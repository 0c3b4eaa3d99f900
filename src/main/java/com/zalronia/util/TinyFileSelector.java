/*
 * A file picker activity built in code with no layout: a path label, an optional name box with an
 * OK button, and a sorted list of matching files. onCreate resolves folder from the intent. Both
 * the list and the OK button finish through returnFile, which copies the caller's extras and adds
 * the folder and the chosen name.
 */
package com.zalronia.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronia.ecg.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the files of the folder "pathName" whose names end with one of "extensions" (comma
 * separated, e.g. "edf,ecg"). A tap on a file returns it. With a "fileName" extra (saving) a name
 * can be typed too, the extra prefilling it; an empty name is refused. The result is RESULT_OK
 * with "pathName" (absolute, ending in File.separator) and "fileName", along with every extra the
 * caller passed; Back gives RESULT_CANCELED. A pathName that is not absolute is taken relative to
 * the external storage directory.
 */
public class TinyFileSelector extends Activity {

	private File folder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// pathName must be supplied. A relative one such as "ecg/sessions" becomes a folder under
		// external storage.
		folder = new File(intent.getStringExtra("pathName"));
		if (!folder.isAbsolute())
			folder = new File(Environment.getExternalStorageDirectory(), intent.getStringExtra("pathName"));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView pathView = new TextView(this);
		pathView.setText(folder.getAbsolutePath());
		root.addView(pathView);

		// The box and the button are always created but are shown only when the caller passed
		// fileName.
		final EditText nameEdit = new EditText(this);
		Button okButton = new Button(this);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are dropped, so a name of only spaces counts as empty and
				// keeps the activity open.
				String name = nameEdit.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(TinyFileSelector.this, R.string.tfs_emptyFileName, Toast.LENGTH_SHORT).show();
				} else {
					returnFile(name);
				}
			}
		});
		if (intent.hasExtra("fileName")) {
			nameEdit.setText(intent.getStringExtra("fileName"));
			root.addView(nameEdit);
			root.addView(okButton);
		}

		// extensions must be supplied, since listFiles splits it.
		final List<String> names = listFiles(intent.getStringExtra("extensions"));
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A listed file can be picked in save mode too, which returns its existing name.
				returnFile(names.get(position));
			}
		});
		root.addView(list);
		setContentView(root);
	}

	private List<String> listFiles(String extensions) {
		List<String> names = new ArrayList<String>();
		// This is null when the folder is missing or unreadable, which gives an empty list.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName().toLowerCase(Locale.US);
				for (String extension : extensions.split(",")) {
					// Matching ignores case on both sides, so "edf, ECG" matches "A.EDF" and
					// "b.ecg"; directories never match.
					if (file.isFile() && name.endsWith("." + extension.trim().toLowerCase(Locale.US))) {
						names.add(file.getName());
						break;
					}
				}
			}
		}
		// Natural String order, in which upper-case names sort before lower-case ones.
		Collections.sort(names);
		return names;
	}

	private void returnFile(String fileName) {
		Intent result = new Intent();
		// The caller's extras come back too, with the old pathName and fileName then replaced.
		result.putExtras(getIntent());
		result.putExtra("pathName", folder.getAbsolutePath() + File.separator);
		result.putExtra("fileName", fileName);
		setResult(RESULT_OK, result);
		finish();
	}
}
