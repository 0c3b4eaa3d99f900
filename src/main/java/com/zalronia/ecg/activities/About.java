/*
 * Shows a text view with the app's name followed by the installed package's version name.
 */
package com.zalronia.ecg.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zalronia.ecg.R;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// With no package info, only the name shows.
			version = "";
		}
		TextView aboutText = new TextView(this);
		aboutText.setText(getString(R.string.app_name) + " " + version);
		setContentView(aboutText);
	}
}
