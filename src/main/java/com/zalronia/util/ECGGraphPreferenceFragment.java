/*
 * Shows the ECG graph settings screen by inflating its preference hierarchy from an XML resource
 * when the fragment is created; no listeners are attached here.
 */
package com.zalronia.util;

import android.os.Bundle;

import com.zalronia.ecg.R;
import com.zalronia.util.legacy.android.support.v4.preferencefragment.PreferenceFragment;

public class ECGGraphPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.ecg_graph_prefs_list);
    }
}
