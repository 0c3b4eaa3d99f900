/*
 * Builds the device reconfiguration screen from an XML preference resource, fills its list
 * preferences from the selected device's current settings, and forwards every user change or click
 * to the hosting activity. onCreate looks up fourteen preferences by key, then reads the selected
 * device from the AppState singleton. A demo device gets all of them disabled. A real device first
 * has its values synced by setPreferencesToCurrentDeviceValues and then gets a shared change or
 * click listener on each preference. Syncing the session list sends a STORED_SESSIONS_NUM command
 * through the CommunicationManager singleton and briefly polls its shared command data for the
 * reply on the calling thread.
 */
package com.zalronia.util;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.zalronia.ecg.R;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.model.ECGCommunicationCommandData;
import com.zalronia.model.ECGDevice;
import com.zalronia.service.CommunicationManager;

public class ReconfigureDevicePreferenceFragment extends
        com.zalronia.util.legacy.android.support.v4.preferencefragment.PreferenceFragment {
    
    
    private static final String LOG_TAG = "ReconfigureDevPrefFrag";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.device_reconfiguration_prefs_list);
        
        // Two listener objects serve all fourteen preferences: the seven list preferences use the
        // change listener, and the seven plain command preferences use the click listener.
        Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = null;
        Preference.OnPreferenceClickListener mOnPreferenceClickListener = null;
        ListPreference mSampleRatePrefList = null;
        ListPreference mChannelsPrefList = null;
        ListPreference mOperationModePrefList = null;
        Preference mResetExtMemoryPref = null;
        Preference mCommandInfoDevExtActiveSession = null;
        ListPreference mCommandInfoDevExtSessionByID = null;
        Preference mCommandDeviceStopRecording = null;
        Preference mCommandDeviceStartRecordingExtended = null;
        ListPreference mCommandDeviceSetPulseSimulationMode = null;
        ListPreference mCommandDeviceSetECGWiFiConnectivityMode = null;
        Preference mCommandDeviceForceSoftReset = null;
        Preference mCommandDeviceGracefulShutdown = null;
        Preference mCommandDeviceRestoreFactoryDefaults = null;
        ListPreference mCommandDeviceStartMiniHOLTERSessionDurationList = null;
        
        // forwards preference changes to the hosting activity
        mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The hosting activity must implement Preference.OnPreferenceChangeListener, or
                // this cast throws ClassCastException on the first change.
                Preference.OnPreferenceChangeListener listener = (Preference.OnPreferenceChangeListener) getActivity();
                listener.onPreferenceChange(preference, newValue);
                // Returning true lets the new value be stored even if the activity's listener
                // returned false, so the activity cannot veto a change from here.
                return true;
            }
        };
        
        // forwards preference clicks to the hosting activity
        mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The activity must also implement Preference.OnPreferenceClickListener; it tells
                // commands apart by the Preference passed in.
                Preference.OnPreferenceClickListener listener = (Preference.OnPreferenceClickListener) getActivity();
                listener.onPreferenceClick(preference);
                return true;
            }
        };
        
        // Keys must match device_reconfiguration_prefs_list, and the seven cast ones must be
        // ListPreference there; a missing key gives null, which the calls below dereference.
        mSampleRatePrefList = (ListPreference) getPreferenceManager().findPreference("reconfDevSampleRate");
        mChannelsPrefList = (ListPreference) getPreferenceManager().findPreference("reconfDevChannels");
        mOperationModePrefList = (ListPreference) getPreferenceManager().findPreference("reconfDevOperationMode");
        mResetExtMemoryPref = getPreferenceManager().findPreference("reconfDevExtMemReset");
        mCommandInfoDevExtActiveSession = getPreferenceManager().findPreference(
                "infoDevExtActiveSession");
        mCommandInfoDevExtSessionByID = (ListPreference) getPreferenceManager().findPreference("infoDevExtSessionByID");
        mCommandDeviceStopRecording = getPreferenceManager().findPreference("commandDeviceStopRecording");
        mCommandDeviceStartRecordingExtended = getPreferenceManager().findPreference(
                "commandDeviceStartRecordingExtended");
        mCommandDeviceSetPulseSimulationMode = (ListPreference) getPreferenceManager().findPreference(
                "commandDeviceSetPulseSimulationMode");
        mCommandDeviceSetECGWiFiConnectivityMode = (ListPreference) getPreferenceManager().findPreference(
                "commandDeviceSetECGWiFiConnectivityMode");
        mCommandDeviceForceSoftReset = getPreferenceManager().findPreference("commandDeviceForceSoftReset");
        mCommandDeviceGracefulShutdown = getPreferenceManager().findPreference(
                "commandDeviceGracefulShutdown");
        mCommandDeviceRestoreFactoryDefaults = getPreferenceManager().findPreference(
                "commandDeviceRestoreFactoryDefaults");
        mCommandDeviceStartMiniHOLTERSessionDurationList = (ListPreference) getPreferenceManager().findPreference(
                "commandDeviceStartMiniHOLTERSession");
        
        AppState appState = AppState.getInstance();
        
        ECGDevice selectedDevice = appState.getSelectedECGDevice();
        
        // With no device selected, nothing is disabled, synced or wired, so the screen shows its
        // stored values and user changes reach no listener from this fragment.
        if (selectedDevice != null) {
            
            // For a demo device, every preference is disabled and none gets a listener.
            if (selectedDevice.isDemoDevice()) {
                
                mSampleRatePrefList.setEnabled(false);
                mChannelsPrefList.setEnabled(false);
                mOperationModePrefList.setEnabled(false);
                mResetExtMemoryPref.setEnabled(false);
                mCommandInfoDevExtActiveSession.setEnabled(false);
                mCommandInfoDevExtSessionByID.setEnabled(false);
                mCommandDeviceStopRecording.setEnabled(false);
                mCommandDeviceStartRecordingExtended.setEnabled(false);
                mCommandDeviceSetPulseSimulationMode.setEnabled(false);
                mCommandDeviceSetECGWiFiConnectivityMode.setEnabled(false);
                mCommandDeviceForceSoftReset.setEnabled(false);
                mCommandDeviceGracefulShutdown.setEnabled(false);
                mCommandDeviceRestoreFactoryDefaults.setEnabled(false);
                mCommandDeviceStartMiniHOLTERSessionDurationList.setEnabled(false);
            } else {
                
                // Values are synced from the device before listeners are attached; this call can
                // hold the main thread for about 300 ms while it waits for the session count.
                setPreferencesToCurrentDeviceValues(mSampleRatePrefList, mChannelsPrefList, mOperationModePrefList,
                        mCommandDeviceSetECGWiFiConnectivityMode, mCommandDeviceSetPulseSimulationMode,
                        mCommandInfoDevExtSessionByID);
                
                mSampleRatePrefList.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
                mChannelsPrefList.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
                mOperationModePrefList.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
                mResetExtMemoryPref.setOnPreferenceClickListener(mOnPreferenceClickListener);
                mCommandInfoDevExtActiveSession.setOnPreferenceClickListener(mOnPreferenceClickListener);
                mCommandInfoDevExtSessionByID.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
                mCommandDeviceStopRecording.setOnPreferenceClickListener(mOnPreferenceClickListener);
                mCommandDeviceStartRecordingExtended.setOnPreferenceClickListener(mOnPreferenceClickListener);
                mCommandDeviceSetPulseSimulationMode.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
                mCommandDeviceSetECGWiFiConnectivityMode.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
                mCommandDeviceForceSoftReset.setOnPreferenceClickListener(mOnPreferenceClickListener);
                mCommandDeviceGracefulShutdown.setOnPreferenceClickListener(mOnPreferenceClickListener);
                mCommandDeviceRestoreFactoryDefaults.setOnPreferenceClickListener(mOnPreferenceClickListener);
                mCommandDeviceStartMiniHOLTERSessionDurationList.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
            }
            
        }
    }
    
    /**
     * Selects, in each given list, the entry matching the selected device's current setting, and
     * rebuilds the session ID list from the device's stored session count. A null list argument
     * skips that list, but the pulse simulation list is synced only when the WiFi list is
     * non-null. Does nothing when no device is selected or the device is a demo.
     */
    public static void setPreferencesToCurrentDeviceValues(ListPreference sampleRatePrefList,
            ListPreference channelPrefList, ListPreference operationModePrefList,
            ListPreference wifiConnectivityModePrefList, ListPreference pulseSimulationModePrefList,
            ListPreference sessionIDsOnECGDevicePrefList) {
        
        AppState appState = AppState.getInstance();
        
        ECGDevice selectedDevice = appState.getSelectedECGDevice();
        
        if (selectedDevice != null) {
            
            if (!selectedDevice.isDemoDevice()) {
                
                // All device values are read up front, so the channel, mode, WiFi and simulation
                // getters must return non-null objects even when the matching list is skipped.
                int currentSampleRateValue = selectedDevice.getSamplingRate();
                int currentChannelNumber = selectedDevice.getDeviceChannels().getNumVal();
                int currentOperationMode = selectedDevice.getOperationMode().getNumVal();
                int currentOperationBufferedModeDuration = selectedDevice.getBufferedModeDuration();
                int currentWifiConnectivityMode = selectedDevice.getWifi_connectivity_status().getNumVal();
                int currentSimulationFunctionMode = selectedDevice.getSimulation_function_status().getNumVal();
                
                if (sampleRatePrefList != null) {
                    // Linear search for the first entry value equal to the device's rate; entry
                    // values must parse as integers, or parseInt throws NumberFormatException. For
                    // example, a rate of 500 against entry values "250", "500", "1000" selects
                    // index 1; with no match, the list keeps the value it already had.
                    int foundIndx = -1;
                    CharSequence[] sampleRatePossibleValues = sampleRatePrefList.getEntryValues();
                    for (int i = 0; i < sampleRatePossibleValues.length; i++) {
                        if (currentSampleRateValue == Integer.parseInt(sampleRatePossibleValues[i].toString())) {
                            foundIndx = i;
                            break;
                        }
                    }
                    
                    if (foundIndx > -1) {
                        sampleRatePrefList.setValueIndex(foundIndx);
                    }
                }
                
                if (channelPrefList != null) {
                    // Same first-match search as above, against the device's channel count.
                    int foundIndx = -1;
                    CharSequence[] channelNumPossibleValues = channelPrefList.getEntryValues();
                    for (int i = 0; i < channelNumPossibleValues.length; i++) {
                        if (currentChannelNumber == Integer.parseInt(channelNumPossibleValues[i].toString())) {
                            foundIndx = i;
                            break;
                        }
                    }
                    
                    if (foundIndx > -1) {
                        channelPrefList.setValueIndex(foundIndx);
                    }
                }
                
                if (operationModePrefList != null) {
                    // Same search, except each entry value carries a mode and a buffered duration,
                    // so matching uses the leading mode number plus the duration rule below.
                    int foundIndx = -1;
                    CharSequence[] operationModePossibleValues = operationModePrefList.getEntryValues();
                    for (int i = 0; i < operationModePossibleValues.length; i++) {
                        // entry values have the form "<mode>_<buffered duration>"
                        String[] tokenizedValue = operationModePossibleValues[i].toString().split("_");
                        // tokenizedValue[1] is parsed only in the real-time cases, so entries for
                        // other modes may omit the duration part, while real-time entries must
                        // have one.
                        if (currentOperationMode == Integer.parseInt(tokenizedValue[0])) {
                            // HOLTER, MINIHOLTER and BUFFERED match on mode alone, so the first
                            // entry with that mode wins whatever its duration. REAL_TIME splits in
                            // two: a device duration of 0 matches only an entry whose duration is
                            // 0, and any positive device duration matches the first real-time
                            // entry with a positive duration. For example, real-time with duration
                            // 30 skips a real-time entry ending "_0" and selects one ending "_60".
                            if ((currentOperationMode == ECGDevice.ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_HOLTER
                                    .getNumVal())
                                    || (currentOperationMode == ECGDevice.ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_MINIHOLTER
                                    .getNumVal())
                                    || (currentOperationMode == ECGDevice.ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_REAL_TIME
                                    .getNumVal() && (currentOperationBufferedModeDuration == Integer
                                    .parseInt(tokenizedValue[1]) && Integer.parseInt(tokenizedValue[1]) == 0))
                                    || (currentOperationMode == ECGDevice.ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_REAL_TIME
                                    .getNumVal() && (currentOperationBufferedModeDuration > 0 && Integer
                                    .parseInt(tokenizedValue[1]) > 0))
                                    || (currentOperationMode == ECGDevice.ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_BUFFERED
                                    .getNumVal())) {
                                foundIndx = i;
                                break;
                            }
                        }
                    }
                    
                    if (foundIndx > -1) {
                        operationModePrefList.setValueIndex(foundIndx);
                    }
                }
                
                if (wifiConnectivityModePrefList != null) {
                    // Same first-match search for the WiFi connectivity mode.
                    int foundIndx = -1;
                    CharSequence[] wifiConnectivityModePossibleValues = wifiConnectivityModePrefList.getEntryValues();
                    for (int i = 0; i < wifiConnectivityModePossibleValues.length; i++) {
                        if (currentWifiConnectivityMode == Integer
                                .parseInt(wifiConnectivityModePossibleValues[i].toString())) {
                            foundIndx = i;
                            break;
                        }
                    }
                    
                    if (foundIndx > -1) {
                        wifiConnectivityModePrefList.setValueIndex(foundIndx);
                    }
                    
                    // foundIndx is reset so a WiFi match does not carry over into the pulse
                    // simulation search that follows.
                    foundIndx = -1;
                    CharSequence[] pulseSimulationModePossibleValues = pulseSimulationModePrefList.getEntryValues();
                    for (int i = 0; i < pulseSimulationModePossibleValues.length; i++) {
                        if (currentSimulationFunctionMode == Integer.parseInt(pulseSimulationModePossibleValues[i]
                                .toString())) {
                            foundIndx = i;
                            break;
                        }
                    }
                    
                    if (foundIndx > -1) {
                        pulseSimulationModePrefList.setValueIndex(foundIndx);
                    }
                    
                }
                
                if (sessionIDsOnECGDevicePrefList != null) {
                    ECGCommunicationCommandData updCommandData = null;
                    // Starts at 1 so the fallback branch below can build its single "0" entry.
                    int numOfSessionsOnECGDevice = 1;
                    // Polling is capped at three 100 ms sleeps, so at most about 300 ms is spent
                    // waiting before the outcome is judged.
                    int maxIterationAttempts = 3;
                    int iterationAttempts = 0;
                    
                    CharSequence[] sessionIDsOnECGDeviceEntries;
                    CharSequence[] sessionIDsOnECGDeviceEntryValues;
                    
                    // The loop and the checks below read this command's outcome back from
                    // CommunicationManager's shared command data.
                    CommunicationManager.getInstance().sendCommand(selectedDevice,
                            CommunicationManager.VALID_COMMAND.STORED_SESSIONS_NUM, (short) 0, (short) 0);
                    
                    // wait briefly for the device to answer
                    while (CommunicationManager.getInstance().getCommandData().getCommandFate() == ECGCommunicationCommandData.COMMAND_FATE.INIT
                            && iterationAttempts < maxIterationAttempts) {
                        
                        // An interrupted sleep is swallowed and still counts as one attempt, so
                        // interrupts cannot extend the wait.
                        iterationAttempts++;
                        
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignore) {
                            // try again
                        }
                    }
                    
                    // The reply is accepted only if all of these hold: a response command exists
                    // and equals the sent one, the extra payload has exactly five entries, the
                    // fate is GOT_RESPONSE, and the status byte maps to COMMAND_OK. A reply still
                    // pending after the polling window falls to the else branch.
                    if (CommunicationManager.getInstance().getCommandData().getResponseCommand() != null
                            && CommunicationManager.getInstance().getCommandData().getResponseCommand() == CommunicationManager
                            .getInstance().getCommandData().getSentCommand()
                            && (CommunicationManager.getInstance().getCommandData().getResponseExtraPayload() != null && CommunicationManager
                            .getInstance().getCommandData().getResponseExtraPayload().size() == 5)
                            && (CommunicationManager.getInstance().getCommandData().getCommandFate() == ECGCommunicationCommandData.COMMAND_FATE.GOT_RESPONSE)
                            && CommunicationManager.VALID_COMMAND_RESPONSE.getValidCommand((byte) CommunicationManager
                            .getInstance().getCommandData().getResponseStatus()) == CommunicationManager.VALID_COMMAND_RESPONSE.COMMAND_OK) {
                        
                        updCommandData = CommunicationManager.getInstance().getCommandData();
                        
                        // The first payload byte is the session count, read unsigned: 0x03 gives
                        // 3, and 0xFF gives 255 rather than -1, which as an array size would throw
                        // NegativeArraySizeException. The count therefore ranges from 0 to 255.
                        numOfSessionsOnECGDevice = (int) updCommandData.getResponseExtraPayload().get(0)
                                .byteValue() & 0xFF;
                        
                        sessionIDsOnECGDeviceEntries = new CharSequence[numOfSessionsOnECGDevice];
                        sessionIDsOnECGDeviceEntryValues = new CharSequence[numOfSessionsOnECGDevice];
                        
                        // Each entry and its value are both the zero-based index as text, so a
                        // count of 3 gives "0", "1", "2"; a count of 0 leaves the list empty.
                        for (int segmentIndx = 0; segmentIndx < sessionIDsOnECGDeviceEntries.length; segmentIndx++) {
                            sessionIDsOnECGDeviceEntries[segmentIndx] = Integer.toString(segmentIndx);
                            sessionIDsOnECGDeviceEntryValues[segmentIndx] = Integer.toString(segmentIndx);
                        }
                        
                        sessionIDsOnECGDevicePrefList.setEntries(sessionIDsOnECGDeviceEntries);
                        // The default "0" matches the first entry whenever the count is at least
                        // 1.
                        sessionIDsOnECGDevicePrefList.setDefaultValue("0");
                        sessionIDsOnECGDevicePrefList.setEntryValues(sessionIDsOnECGDeviceEntryValues);
                    } else {
                        // Without a valid reply, the list gets a single entry "0", sized by the
                        // initial count of 1.
                        sessionIDsOnECGDeviceEntries = new CharSequence[numOfSessionsOnECGDevice];
                        sessionIDsOnECGDeviceEntryValues = new CharSequence[numOfSessionsOnECGDevice];
                        
                        sessionIDsOnECGDeviceEntries[0] = Integer.toString(0);
                        sessionIDsOnECGDeviceEntryValues[0] = Integer.toString(0);
                        sessionIDsOnECGDevicePrefList.setEntries(sessionIDsOnECGDeviceEntries);
                        sessionIDsOnECGDevicePrefList.setDefaultValue("0");
                        sessionIDsOnECGDevicePrefList.setEntryValues(sessionIDsOnECGDeviceEntryValues);
                    }
                }
            }
        }
    }
    
}
