/*
 * Shows the selected ECG device's summary and turns each preference change or click into one
 * device command, run off the UI thread behind a progress dialog that cannot be dismissed. GetTask
 * maps the preference key to a command and payload, registers a fresh observer on the
 * communication manager's command data, sends the command, then polls the shared
 * waitingForCommandResponse flag for up to about 15 seconds. The observer reacts to the command
 * data update by updating the device model or choosing a message, and then clears the flag.
 * onPostExecute dismisses the dialog, shows any message as a toast and refreshes the list
 * preferences from the device. No command is sent for a demo device.
 */
package com.zalronia.ecg.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronia.ecg.Constants;
import com.zalronia.ecg.R;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.model.ECGCommunicationCommandData;
import com.zalronia.model.ECGCommunicationCommandData.COMMAND_FATE;
import com.zalronia.model.ECGCommunicationSessionInfoData;
import com.zalronia.model.ECGDevice;
import com.zalronia.model.ECGDevice.ECG_DEVICE_CHANNELS;
import com.zalronia.model.ECGDevice.ECG_DEVICE_OPERATION_MODE;
import com.zalronia.model.ECGDevice.ECG_DEVICE_SIMULATION_FUNCTION_STATUS;
import com.zalronia.model.ECGDevice.ECG_DEVICE_WIFI_CONNECTIVITY_STATUS;
import com.zalronia.service.CommunicationManager;
import com.zalronia.service.CommunicationManager.VALID_COMMAND;
import com.zalronia.service.CommunicationManager.VALID_COMMAND_RESPONSE;
import com.zalronia.util.ReconfigureDevicePreferenceFragment;

import java.util.Observable;
import java.util.Observer;

/**
 * Every change or click it receives starts its own GetTask, and both callbacks return true. For a
 * change, returning true lets the preference store the new value at once, before the device has
 * answered.
 */
public class ReconfigureDevice extends FragmentActivity implements OnPreferenceChangeListener, OnPreferenceClickListener {
	/**
	 * Kept so onPostExecute can build its toast against the activity.
	 */
	Context mContext;
	/**
	 * Replaced by each GetTask in onPreExecute and dismissed in onPostExecute, so it always refers
	 * to the dialog of the task that started last.
	 */
	ProgressDialog mDialog;
	/**
	 * Message shown as a toast once a command finishes. It is cleared at the start of
	 * doInBackground and then set by the observer or by the timeout path; when it is null or
	 * empty, no toast is shown.
	 */
	String mToastErrorDisplayText;
	/**
	 * Set true just before a command is sent and cleared by the observer. It is volatile so that
	 * the polling loop in doInBackground sees a write made on another thread.
	 */
	volatile boolean waitingForCommandResponse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mContext = this;

		// AppState is a shared singleton that holds the device the user selected elsewhere.
		AppState appState = AppState.getInstance();
		ECGDevice device = appState.getSelectedECGDevice();

		// Copies the device's demo flag into AppState and then reads the selected device again
		// after the setter.
		if (device != null) {
			if (appState.getSelectedECGDevice().isDemoDevice()) {
				appState.setdemoDevice(true);
				device = appState.getSelectedECGDevice();
			} else {
				appState.setdemoDevice(false);
				device = appState.getSelectedECGDevice();
			}
		}
		// The layout must be set before updateDeviceInfoUIText runs, or findViewById cannot find
		// the summary text view.
		setContentView(R.layout.device_reconfiguration_view);
		if (device != null) {
			this.updateDeviceInfoUIText(device.toNiceInfoString());
		}

		// The screen still opens for a demo device, but doInBackground sends nothing for it, so
		// the user is told up front.
		if (device != null && device.isDemoDevice()) {
			Toast.makeText(this, this.getResources().getString(R.string.reconf_noavailForDemoDevice), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// newValue is the value the user picked. doInBackground parses it into the command
		// payload.
		new GetTask(this, preference, newValue).execute();
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// A click carries no value, so unless the key selects the operation-mode branch the
		// payload stays 0.
		new GetTask(this, preference, null).execute();
		return true;
	}

	/**
	 * Posted to the UI thread because the observer can call this from a background thread.
	 */
	private void updateDeviceInfoUIText(final String newText) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final TextView tv = (TextView) findViewById(R.id.reconf_selectedDeviceShortInfo);
				tv.setText(newText);
			}
		});
	}

	/**
	 * One command round trip. The Object parameters of execute are unused; the preference and
	 * value arrive through the constructor instead.
	 */
	class GetTask extends AsyncTask<Object, Void, String> {
		Context context;
		Preference preference;
		Object newValue;

		GetTask(Context context, Preference preference, Object newValue) {
			this.context = context;
			this.preference = preference;
			this.newValue = newValue;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is neither cancelable nor dismissed by an outside touch, so the user
			// cannot trigger another preference until onPostExecute dismisses it.
			mDialog = new ProgressDialog(context);
			ReconfigureDevice.this.mDialog.setMessage(getResources().getString(R.string.progressDlgWait));
			ReconfigureDevice.this.mDialog.setCancelable(false);
			ReconfigureDevice.this.mDialog.setCanceledOnTouchOutside(false);
			ReconfigureDevice.this.mDialog.show();
		}

		@Override
		protected String doInBackground(Object... params) {
			// Reset so that a message left by an earlier command is not shown again.
			mToastErrorDisplayText = "";

			// Removes every observer, including any left by an earlier task, so only this task's
			// observer handles the next update.
			CommunicationManager.getInstance().getCommandData().deleteObservers();
			CommunicationCommandDataObserver commCommandDataObserver = new CommunicationCommandDataObserver();
			CommunicationManager.getInstance().getCommandData().addObserver(commCommandDataObserver);

			AppState appState = AppState.getInstance();
			ECGDevice device = appState.getSelectedECGDevice();
			// With no device or a demo device nothing is sent, and the task returns "" at once;
			// onPostExecute still dismisses the dialog and refreshes the preferences.
			if (device != null && !device.isDemoDevice()) {

				// The preference key is how we determine what command we will send
				VALID_COMMAND tmpComm;
				// The key chooses the command. compareTo returning 0 means the strings are equal,
				// so an unknown key falls through to the early return.
				if (preference.getKey().compareTo("reconfDevSampleRate") == 0) {
					tmpComm = VALID_COMMAND.CHANGE_SAMPLE_RATE;
				} else if (preference.getKey().compareTo("reconfDevChannels") == 0) {
					tmpComm = VALID_COMMAND.CHANGE_NO_OF_CHANNELS;
				} else if (preference.getKey().compareTo("reconfDevOperationMode") == 0) {
					tmpComm = VALID_COMMAND.SWITCH_OPERATION_MODE;
				} else if (preference.getKey().compareTo("reconfDevExtMemReset") == 0) {
					tmpComm = VALID_COMMAND.RESET_HOLTER_RECORDS;
				} else if (preference.getKey().compareTo("infoDevExtActiveSession") == 0) {
					tmpComm = VALID_COMMAND.GET_SESSION_INFO_ACTIVE;
				} else if (preference.getKey().compareTo("infoDevExtSessionByID") == 0) {
					tmpComm = VALID_COMMAND.GET_SESSION_INFO_BY_ID;
				} else if (preference.getKey().compareTo("commandDeviceStopRecording") == 0) {
					tmpComm = VALID_COMMAND.FORCE_STOP_RECORD;
				} else if (preference.getKey().compareTo("commandDeviceStartRecording") == 0) {
					tmpComm = VALID_COMMAND.FORCE_START_RECORD;
				} else if (preference.getKey().compareTo("commandDeviceStartRecordingExtended") == 0) {
					tmpComm = VALID_COMMAND.FORCE_START_RECORD_EXT;
				} else if (preference.getKey().compareTo("commandDeviceStartMiniHOLTERSession") == 0) {
					tmpComm = VALID_COMMAND.NEW_MINIHOLTER_SESSION;
				} else if (preference.getKey().compareTo("commandDeviceSessionIDFileSendStart") == 0) {
					tmpComm = VALID_COMMAND.STORED_SESSION_BY_ID;
				} else if (preference.getKey().compareTo("commandDeviceActiveSessionIDFileSendStart") == 0) {
					tmpComm = VALID_COMMAND.STORED_SESSION_ACTIVE;
				} else if (preference.getKey().compareTo("commandDeviceFileTransferCancel") == 0) {
					tmpComm = VALID_COMMAND.FILE_TRANSFER_CANCEL;
				} else if (preference.getKey().compareTo("commandDeviceSetPulseSimulationMode") == 0) {
					tmpComm = VALID_COMMAND.ECG_PULSE_SIMULATION;
				} else if (preference.getKey().compareTo("commandDeviceSetECGWiFiConnectivityMode") == 0) {
					tmpComm = VALID_COMMAND.ECG_WIFI_CONNECTIVITY_MODE;
				} else if (preference.getKey().compareTo("commandDeviceForceSoftReset") == 0) {
					tmpComm = VALID_COMMAND.ECG_FORCE_SOFT_RESET;
				} else if (preference.getKey().compareTo("commandDeviceGracefulShutdown") == 0) {
					tmpComm = VALID_COMMAND.ECG_GRACEFUL_SHUTDOWN;
				} else if (preference.getKey().compareTo("commandDeviceRestoreFactoryDefaults") == 0) {
					tmpComm = VALID_COMMAND.ECG_RESTORE_FACTORY_DEFAULTS;
				} else {
					// Returns before anything is sent, so the flag is never set and onPostExecute
					// runs straight away.
					return "PreferenceError";
				}

				// Both payloads default to 0 for commands that take no value.
				short payload = 0;
				short payload2 = 0;

				if (tmpComm == VALID_COMMAND.SWITCH_OPERATION_MODE) {

					// The operation-mode value has the form "first_second". For example "3_10"
					// gives payload 3 and payload2 10, and the observer later stores payload2
					// through setBufferedModeDuration.
					String[] switchCommandTokens = newValue.toString().split("_");
					payload = Short.parseShort(switchCommandTokens[0]);
					payload2 = Short.parseShort(switchCommandTokens[1]);

					// Holter mode uses its own command with both payloads reset to 0. The observer
					// mirrors this by setting HOLTER mode and a duration of 0.
					if (ECG_DEVICE_OPERATION_MODE.getECGDeviceOperationMode(payload) == ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_HOLTER) {
						tmpComm = VALID_COMMAND.SWITCH_OPERATION_MODE_TO_HOLTER_EXT;
						payload = 0;
						payload2 = 0;
					}
				} else {
					if (newValue != null) {
						try {
							// A number such as "250" becomes payload 250. A non-numeric value, or
							// one outside the short range such as "40000", throws
							// NumberFormatException and becomes 0.
							payload = Short.parseShort(newValue.toString());
						} catch (NumberFormatException e) {
							payload = 0;
						}
					}
				}
				// The flag is set before sending so that an observer update arriving during
				// sendCommand is not overwritten afterwards.
				waitingForCommandResponse = true;
				CommunicationManager.getInstance().sendCommand(device, tmpComm, payload, payload2);

				// Counts 100 ms sleeps. 150 of them cap the wait at about 15 seconds.
				int iterationCurrent = 0;

				// wait up to 150 * 100 ms for the observer to report the response
				while (waitingForCommandResponse) {

					if (iterationCurrent >= 150) {
						break;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// An interrupt is only printed. The loop keeps counting, so the timeout
						// still applies.
						e.printStackTrace();
					}

					iterationCurrent++;
				}

				// If the flag is still true, no update arrived in time: the timeout message is
				// queued and the pending command is cancelled.
				if (waitingForCommandResponse == true) {
					mToastErrorDisplayText = getResources().getString(R.string.reconf_timeoutWaitingResponseFromDevice);
					CommunicationManager.getInstance().cancelCommand();
				}
				// Removes only this task's observer once the wait is over.
				CommunicationManager.getInstance().getCommandData().deleteObserver(commCommandDataObserver);

			}

			return "";
		}

		@Override
		protected void onPostExecute(final String infoText) {
			super.onPostExecute(infoText);

			// Dismisses the dialog in every case, including the early return and the no-device
			// path.
			ReconfigureDevice.this.mDialog.dismiss();

			// The message may come from the observer (an error, an invalid session info or no
			// response) or from the timeout.
			if (mToastErrorDisplayText != null && mToastErrorDisplayText != "") {
				Toast.makeText(mContext, mToastErrorDisplayText, Toast.LENGTH_LONG).show();
			}

			// update device values for user
			ListPreference sampleRatePrefList = (ListPreference) preference.getPreferenceManager().findPreference("reconfDevSampleRate");

			ListPreference channelPrefList = (ListPreference) preference.getPreferenceManager().findPreference("reconfDevChannels");

			ListPreference operationModePrefList = (ListPreference) preference.getPreferenceManager().findPreference("reconfDevOperationMode");

			ListPreference wifiConnectivityModePrefList = (ListPreference) preference.getPreferenceManager().findPreference("commandDeviceSetECGWiFiConnectivityMode");

			ListPreference pulseSimulationModePrefList = (ListPreference) preference.getPreferenceManager().findPreference("commandDeviceSetPulseSimulationMode");

			ListPreference infoDevExtSessionByID = (ListPreference) preference.getPreferenceManager().findPreference("infoDevExtSessionByID");

			// The six list preferences are found by key through the clicked preference's manager,
			// so they are refreshed from the device values whichever preference started the task.
			// findPreference gives null for a key that is not on the screen.
			ReconfigureDevicePreferenceFragment.setPreferencesToCurrentDeviceValues(sampleRatePrefList, channelPrefList, operationModePrefList, wifiConnectivityModePrefList, pulseSimulationModePrefList, infoDevExtSessionByID);
		}
	}

	/**
	 * Registered fresh by each GetTask. Its update receives the command data object as data.
	 */
	public class CommunicationCommandDataObserver implements Observer {
		CommunicationCommandDataObserver() {
		}

		@Override
		public void update(Observable observable, Object data) {
			// A null update is ignored entirely and does not clear the flag, so GetTask keeps
			// waiting until a non-null update arrives or the timeout runs out.
			if (data != null) {
				ECGCommunicationCommandData updCommandData = (ECGCommunicationCommandData) data;

				AppState appState = AppState.getInstance();
				ECGDevice device = appState.getSelectedECGDevice();
				// For a demo device the update changes nothing except clearing the flag at the
				// end.
				if (device != null && !device.isDemoDevice()) {
					// Starts from no message, so a plain COMMAND_OK ends without a toast.
					mToastErrorDisplayText = "";

					// A reply is handled only when a response command exists, matches the sent
					// command and the fate is GOT_RESPONSE; any other combination is reported as
					// no response.
					if (updCommandData.getResponseCommand() != null && updCommandData.getResponseCommand() == updCommandData.getSentCommand() && updCommandData.getCommandFate() == COMMAND_FATE.GOT_RESPONSE) {

						// A status byte that maps to no known response changes nothing and shows
						// no toast, though the flag is still cleared.
						if (VALID_COMMAND_RESPONSE.getValidCommand((byte) updCommandData.getResponseStatus()) == null) {
							// do nothing...
						} else {
							// Only COMMAND_OK updates the device model. Every other status,
							// including COMMAND_OK_SET_TO_MAX, takes the message branch below.
							if (VALID_COMMAND_RESPONSE.getValidCommand((byte) updCommandData.getResponseStatus()) == VALID_COMMAND_RESPONSE.COMMAND_OK) {

								// give positive recognition for the user's answer and update the device UI Components with current values
								if (updCommandData.getResponseCommand() == VALID_COMMAND.CHANGE_NO_OF_CHANNELS) {
									// The channel count is stored only when the payload maps to a
									// known value other than ECG_UNKNOWN_CH.
									if (ECG_DEVICE_CHANNELS.getECGDeviceChannels(updCommandData.getPayload()) != null && ECG_DEVICE_CHANNELS.getECGDeviceChannels(updCommandData.getPayload()) != ECG_DEVICE_CHANNELS.ECG_UNKNOWN_CH) {
										device.setDeviceChannels(ECG_DEVICE_CHANNELS.getECGDeviceChannels(updCommandData.getPayload()));
									}
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.CHANGE_SAMPLE_RATE) {
									// The sample rate is stored from the echoed payload without
									// conversion.
									device.setSamplingRate(updCommandData.getPayload());
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.SWITCH_OPERATION_MODE) {
									device.setOperationMode(ECG_DEVICE_OPERATION_MODE.getECGDeviceOperationMode(updCommandData.getPayload()));
									device.setBufferedModeDuration(updCommandData.getPayload2());
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.SWITCH_OPERATION_MODE_TO_HOLTER_EXT) {
									device.setOperationMode(ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_HOLTER);
									device.setBufferedModeDuration(0);
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.GET_SESSION_INFO_BY_ID) {
									// The extra payload is parsed into session info. If it is
									// valid, RecordedSessionDownload is started with the session's
									// ID, channel count and data rate; if not, the invalid-session
									// message becomes the toast.
									final StringBuilder tmpToastMsgStrBld = new StringBuilder();

									ECGCommunicationSessionInfoData tokenizedSessInfo = new ECGCommunicationSessionInfoData();
									tokenizedSessInfo.setValues(updCommandData.getResponseExtraPayload());

									if (tokenizedSessInfo.isSessionInfoValid()) {
										// Adds the extra payload element at index 4 after the
										// label. This text is built but not used as the toast.
										tmpToastMsgStrBld.append(ReconfigureDevice.this.getResources().getString(R.string.info_SessionInfoForID)).append(" ").append(updCommandData.getResponseExtraPayload().get(4)).append("\n");
										tmpToastMsgStrBld.append(tokenizedSessInfo.toNiceInfoString());
										Intent intent = new Intent(getBaseContext(), RecordedSessionDownload.class);
										intent.putExtra("Action", "Download");
										intent.putExtra("requestedSessionInfo", tokenizedSessInfo.toNiceInfoString());
										intent.putExtra("requestedSessionID", tokenizedSessInfo.getSessionID());
										intent.putExtra("requestedSessionNumOfChannels", tokenizedSessInfo.getChannelNumber());
										intent.putExtra("requestedSessionSampleRate", tokenizedSessInfo.getDataRate());
										startActivityForResult(intent, Constants.DOWNLOAD_SESSION_FILE);
									} else {
										tmpToastMsgStrBld.append(ReconfigureDevice.this.getResources().getString(R.string.info_SessionInfoInvalid));
										mToastErrorDisplayText = tmpToastMsgStrBld.toString();
									}
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.GET_SESSION_INFO_ACTIVE) {
									// Same flow as the by-ID case, but for the active session and
									// with the active-session label.
									final StringBuilder tmpToastMsgStrBld = new StringBuilder();
									ECGCommunicationSessionInfoData tokenizedSessInfo = new ECGCommunicationSessionInfoData();
									tokenizedSessInfo.setValues(updCommandData.getResponseExtraPayload());

									if (tokenizedSessInfo.isSessionInfoValid()) {
										tmpToastMsgStrBld.append(ReconfigureDevice.this.getResources().getString(R.string.info_SessionInfoForActive)).append(" ").append(updCommandData.getResponseExtraPayload().get(4)).append("\n");
										updCommandData.getResponseExtraPayload();
										tmpToastMsgStrBld.append(tokenizedSessInfo.toNiceInfoString());

										Intent intent = new Intent(getBaseContext(), RecordedSessionDownload.class);
										intent.putExtra("Action", "Download");
										intent.putExtra("requestedSessionInfo", tokenizedSessInfo.toNiceInfoString());
										intent.putExtra("requestedSessionID", tokenizedSessInfo.getSessionID());
										intent.putExtra("requestedSessionNumOfChannels", tokenizedSessInfo.getChannelNumber());
										intent.putExtra("requestedSessionSampleRate", tokenizedSessInfo.getDataRate());
										startActivityForResult(intent, Constants.DOWNLOAD_SESSION_FILE);
									} else {
										tmpToastMsgStrBld.append(ReconfigureDevice.this.getResources().getString(R.string.info_SessionInfoInvalid));
										mToastErrorDisplayText = tmpToastMsgStrBld.toString();
									}
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.STORED_SESSION_BY_ID) {
									// TODO: missing ui feedback
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.STORED_SESSION_ACTIVE) {
									// TODO: missing ui feedback
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.FORCE_STOP_RECORD) {
									// TODO: missing ui feedback
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.FORCE_START_RECORD) {
									// TODO: missing ui feedback
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.FORCE_START_RECORD_EXT) {
									// TODO: missing ui feedback
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.FILE_TRANSFER_CANCEL) {
									// TODO: missing ui feedback
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.ECG_PULSE_SIMULATION) {
									// The payload is mapped to a simulation status through its
									// enum lookup and stored on the device.
									device.setSimulation_function_status(ECG_DEVICE_SIMULATION_FUNCTION_STATUS.getECGDeviceSimulationFunctionStatus(updCommandData.getPayload()));
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.ECG_WIFI_CONNECTIVITY_MODE) {
									// The payload is mapped to a WiFi connectivity status the same
									// way.
									device.setWifi_connectivity_status(ECG_DEVICE_WIFI_CONNECTIVITY_STATUS.getECGDeviceWifiConnectivityStatus(updCommandData.getPayload()));
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.ECG_FORCE_SOFT_RESET) {
									// TODO: missing ui feedback
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.ECG_GRACEFUL_SHUTDOWN) {
									// TODO: missing ui feedback
								} else if (updCommandData.getResponseCommand() == VALID_COMMAND.ECG_RESTORE_FACTORY_DEFAULTS) {
									// TODO: missing ui feedback
								}
								// After any COMMAND_OK, the summary text is rebuilt from the
								// updated device model.
								ReconfigureDevice.this.updateDeviceInfoUIText(device.toNiceInfoString());

							} else {
								// Each listed failure status gets its own message, and any status
								// not listed falls to the generic device-error message.
								switch (VALID_COMMAND_RESPONSE.getValidCommand((byte) updCommandData.getResponseStatus())) {

								case COMMAND_INVALID:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorInvalidCommandFromDevice);
									break;
								case COMMAND_ERROR_NO_EXT_MEM_AVAIL:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorResponseNoExternalMemFromDevice);
									break;
								// The device applied a capped value, but the model is not updated
								// here; the user sees only the warning.
								case COMMAND_OK_SET_TO_MAX:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_warnSettingSetToMaxAllowed);
									break;
								case COMMAND_ONGOING_CONN_SESSION_EXISTS:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorOngoingDataConnectionSession);
									break;
								case COMMAND_DEVICE_NOT_READY:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorDeviceNotReady);
									break;
								case COMMAND_NOT_ENOUGH_MEMORY:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorInsufficientMemory);
									break;
									// miniHolter switch errors
								case COMMAND_MINI_HOLTER_RECORD_IN_PROGRESS:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorMiniHolterAlreadyInProgress);
									break;
								case COMMAND_NO_SUCH_RECORD_SESSION_ID:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorNoSuchSessionID);
									break;
								case COMMAND_NO_ACTIVE_RECORDING_SESSION:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorNoActiveSession);
									break;
								case COMMAND_ERROR_UNSUPPORTED_DUE_TO_FILE_TRANSFER_MODE:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorDueToFileTransferMode);
									break;
								case COMMAND_ERROR_UNSUPPORTED_DUE_TO_REAL_TIME_CONNECTION_MODE:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorDueToRealTimeConnectedMode);
									break;
								case COMMAND_RESP_ONGOING_RECORDING_SESSION_EXISTS:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorDueToOngoingRecording);
									break;
								case COMMAND_RESP_ONGOING_SAMPLING_SESSION_EXISTS:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorDueToOngoingSampling);
									break;
								case COMMAND_RESP_COMMAND_NO_LONGER_SUPPORTED:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorCommandNoLongerSupported);
									break;
								case COMMAND_RESP_DEVICE_NOT_IN_MINIHOLTER_MODE:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorCommandNeedsMiniHolterMode);
									break;
								case COMMAND_RESP_FORCE_START_NOT_SUPPORTED_IN_MINIHOLTER_MODE:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorForceStartRecCommandNotSupportedForMiniHolterMode);
									break;
								case COMMAND_RESP_ONGOING_FILE_TRANSFER_SESSION_EXISTS:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorDueToOngoingFileTransfer);
									break;
								case COMMAND_RESP_ONGOING_DATA_CONNECTED_SESSION_EXISTS:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorDueToOngoingRealTimeDataConnection);
									break;
								case COMMAND_UNSUPPORTED_TARGET_MODE:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorTargetOperationModeUnknown);
									break;
								case COMMAND_RESP_DEVICE_NOT_IN_FILE_TRANSFER_SESSION:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorNotInFileTransferSession);
									break;
								case COMMAND_RESP_COMMAND_NOT_SUPPORTED_IN_MEMORYLESS_MODE:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorDueToMemorylessMode);
									break;
								case COMMAND_RESP_COMMAND_ONLY_SUPPORTED_FOR_MRF24WG0MA_MODELS:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorOnlySupportedForMRF24WG0MAModels);
									break;
								case COMMAND_RESP_DEVICE_IS_HOLTER_BUT_NOT_IN_RECORDING_SESSION:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorHOLTERbutNoActiveRecording);
									break;
								case COMMAND_RESP_ERROR_DEVICE_MEMORY_IS_FULL:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorDeviceMemoryIsFull);
									break;
								case COMMAND_RESP_ERROR_DEVICE_SESSIONS_LIMIT_REACHED:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorDeviceMaxSessionLimitReached);
									break;
								case COMMAND_RESP_ERROR_SESSION_INFO_AWRY_ON_DEVICE:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorSessionInfoAwryOnDevice);
									break;
								case COMMAND_RESP_ERROR_INVALID_PARAMETERS_FOR_COMMAND:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorCommandParamsInvalid);
									break;
								default:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorResponseFromDevice);
									break;
								}
							}
						}
					} else { // no response from the device about our action, notify the user about this...
						// This covers a response to a different command and any fate other than
						// GOT_RESPONSE.
						mToastErrorDisplayText = getResources().getString(R.string.reconf_noResponseFromDevice);
					}
				}
				// Cleared for every non-null update, whatever its outcome, which ends the polling
				// loop in GetTask.
				waitingForCommandResponse = false;
			}
		}

	}
}
