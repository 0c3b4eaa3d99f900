/*
 * Builds the device information screen from an XML preference resource and wires five command
 * preferences to the hosting activity. onCreate looks up each preference by key, then reads the
 * selected device from the shared AppState singleton. A demo device gets all five disabled, while
 * a real device gets each routed through one click listener that forwards the click to the
 * activity. With no device selected, the preferences stay enabled but get no listener from this
 * fragment.
 */
package com.zalronia.util;

import android.os.Bundle;
import android.preference.Preference;

import com.zalronia.ecg.R;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.model.ECGDevice;
import com.zalronia.util.legacy.android.support.v4.preferencefragment.PreferenceFragment;

public class InfoDevicePreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.device_info_prefs_list);

        // One listener instance serves all five preferences; the activity tells them apart by the
        // Preference it receives.
        Preference.OnPreferenceClickListener mOnPreferenceClickListener = null;

        Preference mCommandInfoDevExtRemainingMemory = null;
        Preference mCommandGetDevBadBlocksNum = null;
        Preference mCommandInfoDevExtNumOfStoredSessions = null;
        Preference mCommandDeviceGetCurrentBatteryReading = null;
        Preference mCommandDeviceGetDeviceOperatingStatus = null;

        // forwards preference clicks to the hosting activity
        mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The hosting activity must implement Preference.OnPreferenceClickListener,
                // otherwise this cast throws ClassCastException on the first click.
                Preference.OnPreferenceClickListener listener = (Preference.OnPreferenceClickListener) getActivity();
                listener.onPreferenceClick(preference);
                // Returning true reports the click as handled, whatever the activity's listener
                // returned.
                return true;
            }
        };

        // Keys must match those in device_info_prefs_list; a missing key yields null, and the
        // setEnabled or listener calls below would then throw NullPointerException.
        mCommandInfoDevExtRemainingMemory = getPreferenceManager()
                .findPreference("infoDevExtRemainingMem");
        mCommandGetDevBadBlocksNum = getPreferenceManager().findPreference("commandGetDevBadBlocksNum");
        mCommandInfoDevExtNumOfStoredSessions = getPreferenceManager()
                .findPreference("infoDevExtNumOfStoredSessions");
        mCommandDeviceGetCurrentBatteryReading = getPreferenceManager()
                .findPreference("commandDeviceGetCurrentBatteryReading");
        mCommandDeviceGetDeviceOperatingStatus = getPreferenceManager()
                .findPreference("commandDeviceGetDeviceOperatingStatus");

        AppState appState = AppState.getInstance();

        ECGDevice selectedDevice = appState.getSelectedECGDevice();

        if (selectedDevice != null) {
            // For a demo device, the five command preferences are disabled and left without
            // listeners.
            if (selectedDevice.isDemoDevice()) {
                mCommandInfoDevExtRemainingMemory.setEnabled(false);
                mCommandGetDevBadBlocksNum.setEnabled(false);
                mCommandInfoDevExtNumOfStoredSessions.setEnabled(false);
                mCommandDeviceGetCurrentBatteryReading.setEnabled(false);
                mCommandDeviceGetDeviceOperatingStatus.setEnabled(false);
            } else {
                setPreferencesToCurrentDeviceValues();
                mCommandInfoDevExtRemainingMemory.setOnPreferenceClickListener(mOnPreferenceClickListener);
                mCommandGetDevBadBlocksNum.setOnPreferenceClickListener(mOnPreferenceClickListener);
                mCommandInfoDevExtNumOfStoredSessions.setOnPreferenceClickListener(mOnPreferenceClickListener);
                mCommandDeviceGetCurrentBatteryReading.setOnPreferenceClickListener(mOnPreferenceClickListener);
                mCommandDeviceGetDeviceOperatingStatus.setOnPreferenceClickListener(mOnPreferenceClickListener);
            }
        }
    }

    public static void setPreferencesToCurrentDeviceValues() {

        AppState appState = AppState.getInstance();

        ECGDevice selectedDevice = appState.getSelectedECGDevice();

        if (selectedDevice != null) {
            if (!selectedDevice.isDemoDevice()) {

            }
        }
    }
}
