/*
 * Shows the ECG graph preferences screen by inflating its layout; the activity adds no logic of
 * its own.
 */
package com.zalronia.ecg.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalronia.ecg.R;

public class EcgGraphPreferences extends FragmentActivity  {

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.ecg_graph_preferences_view); 
	} 
}
