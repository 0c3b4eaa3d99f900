/*
 * Shows the selected ECG device's summary and lets the user connect, query the device or upload a
 * recorded session file. A preference click runs GetTask, which turns the preference key into a
 * device command, sends it and polls a shared flag until CommunicationCommandDataObserver handles
 * the reply or 15 seconds pass. The observer decodes the reply into message text in
 * mToastErrorDisplayText and clears the flag, and the task then shows that text as a toast. File
 * uploads go through uploadEDFFileToCloudServerAsync, which first registers the device when no
 * upload URL is cached in AppState. All three tasks share one progress dialog and one message
 * field, so their results are read only after the task's background step has finished.
 */
package com.zalronia.ecg.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronia.ecg.Constants;
import com.zalronia.ecg.R;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.ecg.helpers.ConnectionUtils;
import com.zalronia.ecg.helpers.postHttpUtils;
import com.zalronia.model.ECGCommunicationCommandData;
import com.zalronia.model.ECGCommunicationSessionInfoData;
import com.zalronia.model.ECGDevice;
import com.zalronia.service.CommunicationManager;
import com.zalronia.util.InfoDevicePreferenceFragment;
import com.zalronia.util.TinyFileSelector;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * Also acts as the click listener for the info preferences, so each preference click becomes one
 * device command.
 */
public class DeviceInfoView extends ActionBarActivity implements Preference.OnPreferenceClickListener {
	
	/**
	 * The activity itself, kept so inner listeners and tasks can build intents and toasts without
	 * an explicit outer reference.
	 */
	Context mContext;
	/**
	 * Shared by every task: each onPreExecute replaces it with a new non-cancelable dialog and
	 * each onPostExecute dismisses whichever dialog it holds at that moment.
	 */
	ProgressDialog mDialog;
	/**
	 * Result or error text for the last operation: background steps and the observer write it, and
	 * onPostExecute shows it as a toast only when it is non-empty.
	 */
	String mToastErrorDisplayText;
	/**
	 * Set by GetTask just before a command is sent and cleared at the end of each observer update;
	 * GetTask polls it to know when the reply has arrived.
	 */
	boolean waitingForCommandResponse;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stored before anything else so the click listeners and onActivityResult can use it
		// later.
		mContext = this;
		
		// Mirrors the selected device's demo flag into AppState so other screens see the same mode
		// as this one.
		AppState appState = AppState.getInstance();
		ECGDevice tmpDevice = appState.getSelectedECGDevice();
        if (tmpDevice != null) {
        	if (appState.getSelectedECGDevice().isDemoDevice()) {
        		appState.setdemoDevice(true);
        		tmpDevice = appState.getSelectedECGDevice();
        	}
        	else {
        		appState.setdemoDevice(false);
        		tmpDevice = appState.getSelectedECGDevice();
        	}
        } else {
        	// Without a selected device, for example after the process was recreated, there is
        	// nothing to show: back to the device list.
        	finish();
        	return;
        }
		// The layout is inflated only once a device is known, because the summary text and the
		// buttons below all read from tmpDevice.
		setContentView(R.layout.device_info_view);
		
		// Posted through runOnUiThread; at this point that simply runs it on the current thread.
		updateDeviceInfoUIText(tmpDevice.toNiceInfoString());
		
		Button startConnectionButton = (Button) findViewById(R.id.startConnectionBtn);
		startConnectionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					// Opens the live ECG screen in connecting mode; the Action and ModeCode extras
					// tell EcgActivity to start a connection to the selected device.
					Intent ConnectIntent = new Intent(getBaseContext(),
							EcgActivity.class);
					ConnectIntent.putExtra("Action", "Start");
					ConnectIntent.putExtra("ModeCode",Constants.CONNECTING_TO_DEVICE);
					startActivity(ConnectIntent);

			}
		});
		
		Button registerWithCloudButton = (Button) findViewById(R.id.registerWithCloudBtn);
		tmpDevice.getAddrMAC();
		// The register button is always hidden here; devices are registered as part of the first
		// upload instead.
		registerWithCloudButton.setVisibility(View.GONE);

		
		Button uploadFileToCloudButton = (Button) findViewById(R.id.uploadFileToCloudBtn);
		// Demo devices cannot upload files.
		if ( !tmpDevice.isDemoDevice() ) {
			uploadFileToCloudButton.setVisibility(View.VISIBLE);
			uploadFileToCloudButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					// Opens the file selector in the app's folder on external storage, listing
					// only files with the edf extension; the pick comes back through
					// onActivityResult.
					Intent intent = new Intent(mContext, TinyFileSelector.class);
					if(intent != null){
						String path =  Environment.getExternalStorageDirectory()+File.separator +getResources().getString(R.string.app_name);
						intent.putExtra("pathName", path);
						intent.putExtra("extensions", "edf");				
						startActivityForResult(intent, Constants.UPLOAD_SESSION_FILE_TO_CLOUD);
					}
				}
			});
		}
		else {
			uploadFileToCloudButton.setVisibility(View.GONE);
		}
	}
	
	/* 
	 * Uploads the file picked in the file selector to the cloud server.
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the upload request is handled; the reconfigure result and any other request codes
    	// are ignored.
    	if (requestCode == Constants.UPLOAD_SESSION_FILE_TO_CLOUD) {
    		 if (resultCode == Activity.RESULT_OK){
    			Bundle bundle = data.getExtras();
    			// The selector's pathName and fileName extras are joined as-is, with no separator
    			// added between them.
    			String srcCompleteFilePath = bundle.get("pathName") +(String) bundle.get("fileName");
    			
    			boolean bUploadLaunchedSuccessfully = false;
    			AppState appState = AppState.getInstance();
				ECGDevice tmpDev = appState.getSelectedECGDevice();
				if (tmpDev != null && !tmpDev.isDemoDevice()) {
					String sTmpECGDeviceMACAddress = tmpDev.getAddrMAC();
					
					// A URL cached for this device's MAC is used directly with the register flag
					// set to false; without one, the task gets a null URL and the flag true, so it
					// registers first and then uploads to the URL it gets back.
					if (AppState.getInstance().getRegisteredDevicesOnCloudHM() != null && AppState.getInstance().getRegisteredDevicesOnCloudHM().get(tmpDev.getAddrMAC()) != null) {
						String tmpCloudURL = AppState.getInstance().getRegisteredDevicesOnCloudHM().get(tmpDev.getAddrMAC());
						uploadEDFFileToCloudServerAsync upload = new uploadEDFFileToCloudServerAsync(this,sTmpECGDeviceMACAddress,appState.getWifiMacAddress());
						upload.execute(new String[]{tmpCloudURL, srcCompleteFilePath, Boolean.FALSE.toString()});
						bUploadLaunchedSuccessfully = true;
					}
					else {
						uploadEDFFileToCloudServerAsync upload = new uploadEDFFileToCloudServerAsync(this,sTmpECGDeviceMACAddress,appState.getWifiMacAddress());
						upload.execute(new String[]{null, srcCompleteFilePath, Boolean.TRUE.toString()});
						bUploadLaunchedSuccessfully = true;
					}
				}
				
				// Stays false only when no device is selected or it is a demo device, and then the
				// failure toast is shown at once without starting a task.
				if (bUploadLaunchedSuccessfully == false) {
					mToastErrorDisplayText = getResources().getString(R.string.cloud_fileUnableToUpload);
					Toast.makeText(mContext, mToastErrorDisplayText, Toast.LENGTH_LONG).show();
				}
			}
    	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.device_view_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHandled = false;
        int id = item.getItemId();
        switch (id) {
		// The reconfigure screen is opened for a result, but onActivityResult does not act on
		// RECONFIGURE_DEVICE.
		case R.id.menu_device_reconfigure:
			Intent reconfigureDeviceActivity = new Intent(getBaseContext(), ReconfigureDevice.class);
			startActivityForResult(reconfigureDeviceActivity,Constants.RECONFIGURE_DEVICE);
			eventHandled = true;
			break;
		
		default:
			eventHandled = super.onOptionsItemSelected(item);
			break;
		}
        return eventHandled;
    }


	@Override
	public boolean onPreferenceClick(Preference preference) {
		// newValue is null, so the command goes out with both payload shorts set to 0; returning
		// true marks the click as handled.
		new GetTask(this, preference, null).execute();
		return true;
	}

	/**
	 * Posts the update to the UI thread, so the observer can call it from whichever thread
	 * delivers the device reply.
	 */
	private void updateDeviceInfoUIText(final String newText) {
		this.runOnUiThread(new Runnable() {
            public void run() {
            	TextView tv = (TextView) findViewById(R.id.device_info_selectedDeviceShortInfo);
            	tv.setText(newText);
            }
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the onCreate check on every return to the screen: if the selection was cleared
		// meanwhile the activity closes, otherwise the demo flag and summary text are refreshed.
		AppState appState = AppState.getInstance();
		ECGDevice tmpDevice = appState.getSelectedECGDevice();
        if (tmpDevice != null) {
        	if (appState.getSelectedECGDevice().isDemoDevice()) {
        		appState.setdemoDevice(true);
        		tmpDevice = appState.getSelectedECGDevice();
        	}
        	else {
        		appState.setdemoDevice(false);
        		tmpDevice = appState.getSelectedECGDevice();
        	}
        } else {
        	finish();
        	return;
        }
        updateDeviceInfoUIText(tmpDevice.toNiceInfoString());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Sends one query command chosen by the preference key, waits for its reply and then shows the
	 * decoded result and refreshes the preference values.
	 */
	class GetTask extends AsyncTask<Object, Void, String>{
		GetTask(Context context, Preference preference, Object newValue) {
			this.context = context;
			this.preference = preference;
			this.newValue = newValue;
	    }
		Context context;
		Preference preference;
		Object newValue;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be dismissed by the user, so it stays up until onPostExecute,
			// which covers the whole wait of up to 15 seconds.
			mDialog = new ProgressDialog(context);
			mDialog.setMessage(getResources().getString(R.string.progressDlgWait));
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}
		@Override
		protected String doInBackground(Object... params) {
			// Cleared first so a message left by an earlier operation is not shown for this one.
			mToastErrorDisplayText = "";
			// Removes every observer already on the shared command data before adding this one, so
			// only this activity reacts to the reply.
			CommunicationManager.getInstance().getCommandData()
					.deleteObservers();
			CommunicationCommandDataObserver commCommandDataObserver = new CommunicationCommandDataObserver();
			CommunicationManager.getInstance().getCommandData()
					.addObserver(commCommandDataObserver);
			
			AppState appState = AppState.getInstance();
			ECGDevice tmpDev = appState.getSelectedECGDevice();
			
			// For a demo device or no selection nothing is sent, and the empty message means no
			// toast appears.
			if (tmpDev != null && !tmpDev.isDemoDevice()) {
				
				CommunicationManager.VALID_COMMAND tmpComm = null;
	            String newValueLocalVar = null;
	            // Maps each supported preference key to its device command; any other key returns
	            // at once, before the observer is removed here, and the next task's
	            // deleteObservers call clears it.
	            if (preference.getKey().compareTo("infoDevExtRemainingMem") == 0) {
	            	tmpComm = CommunicationManager.VALID_COMMAND.REMAINING_NAND_FLASH_MEM;
	            }
	            else if (preference.getKey().compareTo("commandGetDevBadBlocksNum") == 0) {
	            	tmpComm = CommunicationManager.VALID_COMMAND.SEND_BAD_BLOCKS_NUM;
	            }
	            else if (preference.getKey().compareTo("infoDevExtNumOfStoredSessions") == 0) {
	            	tmpComm = CommunicationManager.VALID_COMMAND.STORED_SESSIONS_NUM;
	            }
	            else if (preference.getKey().compareTo("commandDeviceGetCurrentBatteryReading") == 0) {
	            	tmpComm = CommunicationManager.VALID_COMMAND.GET_CURRENT_BATTERY_READING;
	            }
	            else if (preference.getKey().compareTo("commandDeviceGetDeviceOperatingStatus") == 0) {
					tmpComm = CommunicationManager.VALID_COMMAND.GET_DEV_OPERATING_STATUS;
				}
	            else {
	            	return "PreferenceError";
	            }

	            
	            short payload;
	            short payload2;
				// A value that does not parse as a short falls back to 0; for example "12" gives
				// 12 and "abc" gives 0. payload2 is always 0.
				if (newValue != null)
				{
					 newValueLocalVar = newValue.toString();
					 payload = 0;
					 payload2 = 0;
					 try {
						 payload = Short.parseShort(newValueLocalVar);
					 } catch (NumberFormatException e) {
					}
				}
				else {
					payload = 0;
					 payload2 = 0;
				}
				
				// The flag is raised before sendCommand so a reply that arrives during the call is
				// not lost when the observer clears it.
				waitingForCommandResponse = true;
				CommunicationManager.getInstance().sendCommand(
						tmpDev, tmpComm, payload, payload2);
				
				int waitIterationCounter = 0;
				// Polls every 100 ms for at most 150 rounds, so the task waits about 15 seconds at
				// most; an interrupt is only logged and the count still goes on.
				while ((waitingForCommandResponse) && (waitIterationCounter < 150)) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					waitIterationCounter++;
				}
								
				// Still waiting after the loop means no observer update came in time, so the
				// timeout text replaces any message and the pending command is cancelled.
				if (waitingForCommandResponse) {
					//Command timed out.
					mToastErrorDisplayText = getResources().getString(R.string.reconf_timeoutWaitingResponseFromDevice);
					CommunicationManager.getInstance().cancelCommand();
				}
				
				
				// Removing the observer means later replies on the shared command data no longer
				// touch this screen's fields.
				CommunicationManager.getInstance().getCommandData()
						.deleteObserver(commCommandDataObserver);
			}
			
			
			// The result string is not read by onPostExecute; the toast comes only from
			// mToastErrorDisplayText.
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			mDialog.dismiss();
			
            if (mToastErrorDisplayText != null && mToastErrorDisplayText.compareTo("") != 0) {
            	Toast.makeText(mContext, mToastErrorDisplayText, Toast.LENGTH_LONG).show();
            }
		    
		    // Runs after every command, including a timeout, so the preference screen shows
		    // whatever values the selected device holds now.
		    InfoDevicePreferenceFragment.setPreferencesToCurrentDeviceValues();
		}
	}
	
	/**
	 * Decodes one command reply from the shared command data into display text and clears
	 * waitingForCommandResponse so GetTask can stop waiting.
	 */
	public class CommunicationCommandDataObserver implements Observer {
		CommunicationCommandDataObserver() {
		}

		@Override
		public void update(Observable observable, Object data) {
			// A null update returns before the flag is cleared, so GetTask keeps waiting for a
			// real reply or the timeout.
			if (data == null) {
				return;
			}
			ECGCommunicationCommandData updCommandData = (ECGCommunicationCommandData) data;
			
			AppState appState = AppState.getInstance();
			ECGDevice tmpDev = appState.getSelectedECGDevice();
			
			if (tmpDev != null && !tmpDev.isDemoDevice()) {
				mToastErrorDisplayText = "";	
				// A reply counts only when its response command is present and equals the command
				// that was sent; otherwise the no-response text is used.
				if ((updCommandData.getResponseCommand() == null) //Response Command not valid
						|| 
					(updCommandData.getResponseCommand() != updCommandData.getSentCommand())) { // Response Command not matching up with Sent Command
					mToastErrorDisplayText = getResources().getString(R.string.reconf_noResponseFromDevice);
				}
				else {
					if ((updCommandData.getCommandFate() == ECGCommunicationCommandData.COMMAND_FATE.GOT_RESPONSE) && 
							(updCommandData.getResponseCommand() == updCommandData.getSentCommand())) {
						// The device answered the sent command
						if (CommunicationManager.VALID_COMMAND_RESPONSE.getValidCommand((byte) updCommandData.getResponseStatus()) != null && 
								CommunicationManager.VALID_COMMAND_RESPONSE.getValidCommand((byte) updCommandData.getResponseStatus()) == CommunicationManager.VALID_COMMAND_RESPONSE.COMMAND_OK) {
							if (updCommandData.getResponseCommand() == CommunicationManager.VALID_COMMAND.REMAINING_NAND_FLASH_MEM) {
								// Four payload bytes form a little-endian int; masking with 0xff
								// keeps each byte 0 to 255. For example bytes 0x00, 0x10, 0x00,
								// 0x00 give 0x1000 = 4096 bytes. A last byte of 0x80 or more makes
								// the int negative, and any other payload size leaves the message
								// empty.
								if (updCommandData.getResponseExtraPayload() != null && updCommandData.getResponseExtraPayload().size() == 4) {
									int remainingMemBytes = (0xff & updCommandData.getResponseExtraPayload().get(3)) << 24 |
										(0xff &	updCommandData.getResponseExtraPayload().get(2)) << 16 |
										(0xff &	updCommandData.getResponseExtraPayload().get(1)) << 8 |
										(0xff & updCommandData.getResponseExtraPayload().get(0));
									mToastErrorDisplayText = getResources().getString(R.string.info_remainingMemoryOnDevice) + " " +ConnectionUtils.sizeInBytesToNiceInfoString(remainingMemBytes);
								}
							}
							else if (updCommandData.getResponseCommand() == CommunicationManager.VALID_COMMAND.SEND_BAD_BLOCKS_NUM) {
								// Stays -1 when the payload is not exactly four bytes, and the
								// message is still built, so the user sees -1.
								int badBlocksNum = -1;
								if (updCommandData.getResponseExtraPayload() != null && updCommandData.getResponseExtraPayload().size() == 4) {
									badBlocksNum = (0xff & updCommandData.getResponseExtraPayload().get(3)) << 24 |
										(0xff &	updCommandData.getResponseExtraPayload().get(2)) << 16 |
										(0xff &	updCommandData.getResponseExtraPayload().get(1)) << 8 |
										(0xff & updCommandData.getResponseExtraPayload().get(0));
								}
								mToastErrorDisplayText = new StringBuilder().append(getResources().getString(R.string.info_numOfBadBlocksOnECGDevice)).append(" ").append(badBlocksNum).toString();
							}
							else if (updCommandData.getResponseCommand() == CommunicationManager.VALID_COMMAND.STORED_SESSIONS_NUM) {
								// Byte 0 is the session count and bytes 1 to 4 are a little-endian
								// total size; for example 3, 0x00, 0x04, 0x00, 0x00 gives 3
								// sessions using 1024 bytes.
								if (updCommandData.getResponseExtraPayload() != null && updCommandData.getResponseExtraPayload().size() == 5) {
									int sessionsMemNumber = (0xff & updCommandData.getResponseExtraPayload().get(0));
									int sessionsMemBytes = (0xff & updCommandData.getResponseExtraPayload().get(4)) << 24 |
										(0xff &	updCommandData.getResponseExtraPayload().get(3)) << 16 |
										(0xff &	updCommandData.getResponseExtraPayload().get(2)) << 8 |
										(0xff & updCommandData.getResponseExtraPayload().get(1));
									StringBuilder tmpToastMsgStrBld = new StringBuilder();
									tmpToastMsgStrBld.append(getResources().getString(R.string.info_recordedSessionsNumberOnDevice)).append(" ").append(sessionsMemNumber).append('\n');
									tmpToastMsgStrBld.append(getResources().getString(R.string.info_recordedSessionsSizeOnDevice)).append(" ").append(ConnectionUtils.sizeInBytesToNiceInfoString(sessionsMemBytes));
									mToastErrorDisplayText = tmpToastMsgStrBld.toString();
								}
							}
							else if (updCommandData.getResponseCommand() == CommunicationManager.VALID_COMMAND.GET_SESSION_INFO_BY_ID) {
								// On a valid reply the message stays empty and the download screen
								// opens instead, getting the session's ID, channel count, data
								// rate and summary text; an invalid reply only sets the
								// invalid-info text.
								StringBuilder tmpToastMsgStrBld = new StringBuilder();
								ECGCommunicationSessionInfoData tokenizedSessInfo = new ECGCommunicationSessionInfoData();
								tokenizedSessInfo.setValues(updCommandData.getResponseExtraPayload());
								if (tokenizedSessInfo.isSessionInfoValid() == true) {
									// Payload element 4 is shown as the session ID in this text.
									tmpToastMsgStrBld.append(getResources().getString(R.string.info_SessionInfoForID)).append(" ").append(updCommandData.getResponseExtraPayload().get(4)).append("\n");
									tmpToastMsgStrBld.append(tokenizedSessInfo.toNiceInfoString());
									
									// Lets start the new activity
									Intent intent = new Intent(getBaseContext(), RecordedSessionDownload.class);
									intent.putExtra("Action", "Download");
									intent.putExtra("requestedSessionInfo", tokenizedSessInfo.toNiceInfoString());
									intent.putExtra("requestedSessionID", tokenizedSessInfo.getSessionID());
									intent.putExtra("requestedSessionNumOfChannels", tokenizedSessInfo.getChannelNumber());
									intent.putExtra("requestedSessionSampleRate", tokenizedSessInfo.getDataRate());
									startActivityForResult(intent, Constants.DOWNLOAD_SESSION_FILE);
								}
								else {
									tmpToastMsgStrBld.append(getResources().getString(R.string.info_SessionInfoInvalid));
									mToastErrorDisplayText = tmpToastMsgStrBld.toString();
								}
							}
							else if (updCommandData.getResponseCommand() == CommunicationManager.VALID_COMMAND.GET_SESSION_INFO_ACTIVE) {
								// Handled the same way as the by-ID reply, except that the text
								// refers to the active session.
								StringBuilder tmpToastMsgStrBld = new StringBuilder();
								ECGCommunicationSessionInfoData tokenizedSessInfo = new ECGCommunicationSessionInfoData();
								tokenizedSessInfo.setValues(updCommandData.getResponseExtraPayload());
								if (tokenizedSessInfo.isSessionInfoValid() == true) {
									tmpToastMsgStrBld.append(getResources().getString(R.string.info_SessionInfoForActive)).append(" ").append(updCommandData.getResponseExtraPayload().get(4)).append("\n");
									updCommandData.getResponseExtraPayload();
									tmpToastMsgStrBld.append(tokenizedSessInfo.toNiceInfoString());
									
									// Lets start the new activity
									Intent intent = new Intent(getBaseContext(), RecordedSessionDownload.class);
									intent.putExtra("Action", "Download"); 
									intent.putExtra("requestedSessionInfo", tokenizedSessInfo.toNiceInfoString());
									intent.putExtra("requestedSessionID", tokenizedSessInfo.getSessionID());
									intent.putExtra("requestedSessionNumOfChannels", tokenizedSessInfo.getChannelNumber());
									intent.putExtra("requestedSessionSampleRate", tokenizedSessInfo.getDataRate());
									startActivityForResult(intent, Constants.DOWNLOAD_SESSION_FILE);
								}
								else {
									tmpToastMsgStrBld.append(getResources().getString(R.string.info_SessionInfoInvalid));
									mToastErrorDisplayText = tmpToastMsgStrBld.toString();
								}
							}
							else if (updCommandData.getResponseCommand() == CommunicationManager.VALID_COMMAND.GET_CURRENT_BATTERY_READING) {
								// Bytes 0 and 1 are a little-endian raw battery reading, and byte
								// 2 is a status byte that gives both the level state and the
								// charging state; for example 0x10, 0x0E gives a raw value of
								// 0x0E10 = 3600.
								if (updCommandData.getResponseExtraPayload() != null && updCommandData.getResponseExtraPayload().size() == 3) {
									int batteryRawValue = (0xff & updCommandData.getResponseExtraPayload().get(1)) << 8 |
										(0xff &	updCommandData.getResponseExtraPayload().get(0));

									ECGDevice.ECG_DEVICE_BATTERY_LEVEL_STATE batteryLevelStatus = ECGDevice.getBatteryLevelState(updCommandData.getResponseExtraPayload().get(2));
									ECGDevice.ECG_DEVICE_BATTERY_CHARGING_STATE  batteryChargingStatus = ECGDevice.getBatteryChargingState(updCommandData.getResponseExtraPayload().get(2));
									
									String batteryChargingStatusStr = "";
									switch (batteryChargingStatus) {
										case BATTERY_CHARGE_NO_POWER_CABLE_NOT_CHARGING:
											batteryChargingStatusStr = getResources().getString(R.string.info_CurrentBatteryCharging_No_Power_Cable_Not_Charging);
											break;
										case BATTERY_CHARGE_POWERED_CABLE_CHARGING:
											batteryChargingStatusStr = getResources().getString(R.string.info_CurrentBatteryCharging_Powered_Cable_Charging);
											break;
										case BATTERY_CHARGE_POWERED_CABLE_FULLY_CHARGED_OR_STOPPED_CHARGING:
											batteryChargingStatusStr = getResources().getString(R.string.info_CurrentBatteryCharging_Powered_Cable_Fully_Charged_Or_Charging_Stopped);
											break;
										case BATTERY_CHARGE_INIT_UNDEFINED_CHARGING_STATE:
											batteryChargingStatusStr = getResources().getString(R.string.info_CurrentBatteryCharging_Undefined);
											break;
										default:
											batteryChargingStatusStr = getResources().getString(R.string.info_CurrentBatteryCharging_Undefined);
											break;
									}
									
									String batteryLevelStatusStr = "";
									// The level text is replaced by not-applicable whenever a
									// cable is powering the device, both while charging and when
									// charging has stopped, so only battery-only operation reports
									// a level.
									if ((batteryChargingStatus == ECGDevice.ECG_DEVICE_BATTERY_CHARGING_STATE.BATTERY_CHARGE_POWERED_CABLE_CHARGING) || 
										(batteryChargingStatus == ECGDevice.ECG_DEVICE_BATTERY_CHARGING_STATE.BATTERY_CHARGE_POWERED_CABLE_FULLY_CHARGED_OR_STOPPED_CHARGING))  {
										batteryLevelStatusStr = getResources().getString(R.string.info_CurrentBatteryLevel_NotApplicableWhileCharging);
									}
									else {
										switch (batteryLevelStatus) {
											case BATTERY_ULTRA_LOW_LEVEL:
												batteryLevelStatusStr = getResources().getString(R.string.info_CurrentBatteryLevel_Ultra_Low_Level);
												break;
											case BATTERY_LOW_LEVEL:
												batteryLevelStatusStr = getResources().getString(R.string.info_CurrentBatteryLevel_Low_Level);
												break;
											case BATTERY_NORMAL_LEVEL:
												batteryLevelStatusStr = getResources().getString(R.string.info_CurrentBatteryLevel_Normal_Level);
												break;
											case BATTERY_INIT_UNDEFINED_LEVEL_STATE:
												batteryLevelStatusStr = getResources().getString(R.string.info_CurrentBatteryLevel_Undefined);
												break;
											default:
												batteryLevelStatusStr = getResources().getString(R.string.info_CurrentBatteryLevel_Undefined);
												break;
										}
									}
									
									StringBuilder tmpToastMsgStrBld = new StringBuilder();
									// The percentage comes from the device object using both the
									// raw value and the status byte, and is shown beside the raw
									// number.
									tmpToastMsgStrBld.append(getResources().getString(R.string.info_CurrentBatteryRawLevel)).append(" ").append(batteryRawValue).append(" (").append(tmpDev.calculateBatteryPercentage(batteryRawValue,updCommandData.getResponseExtraPayload().get(2))).append("% )").append('\n');
									tmpToastMsgStrBld.append(batteryLevelStatusStr).append('\n');
									tmpToastMsgStrBld.append(batteryChargingStatusStr).append('\n');
									
									mToastErrorDisplayText = tmpToastMsgStrBld.toString();
								}
							}
							else if (updCommandData.getResponseCommand() == CommunicationManager.VALID_COMMAND.GET_DEV_OPERATING_STATUS) {
								// Each of the four bytes is decoded on its own, in order:
								// communication state, sampling and recording state, Wi-Fi mode
								// and simulation function; any value the helper does not map gets
								// that field's invalid text.
								if (updCommandData.getResponseExtraPayload() != null && updCommandData.getResponseExtraPayload().size() == 4) {

									// Parse 1st byte
									String commStatusStr = "";

									switch (ECGDevice.getDeviceCommStatus(updCommandData.getResponseExtraPayload().get(0))) {
										case DEV_STATUS_COMM_IDLE:
											commStatusStr = getResources().getString(R.string.info_reply_idle_comm_status);
											break;
										case DEV_STATUS_COMM_ONLINE_ECG_DATA_CONNECTION:
											commStatusStr = getResources().getString(R.string.info_reply_online_ecg_comm_status);
											break;
										case DEV_STATUS_COMM_FILE_TRANSFER:
											commStatusStr = getResources().getString(R.string.info_reply_file_transfer_comm_status);
											break;
										default:
											commStatusStr = getResources().getString(R.string.info_reply_invalid_comm_status);
											break;
									}
									
									// Parse 2nd byte
									String samplRecordStatusStr = "";

									switch (ECGDevice.getDeviceSampleRecordStatus(updCommandData.getResponseExtraPayload().get(1))) {
										case DEV_STATUS_SAMPLE_RECORD_NO_SAMPLING_OR_RECORDING:
											samplRecordStatusStr = getResources().getString(R.string.info_reply_no_samplrec_status);
											break;
										case DEV_STATUS_SAMPLE_RECORD_SAMPLING_ECG_AND_BATTERY:
											samplRecordStatusStr = getResources().getString(R.string.info_reply_ecg_and_battery_sampling_samplrec_status);
											break;
										case DEV_STATUS_SAMPLE_RECORD_SAMPLING_ONLY_BATTERY:
											samplRecordStatusStr = getResources().getString(R.string.info_reply_only_battery_sampling_samplrec_status);
											break;
										case DEV_STATUS_SAMPLE_RECORD_SAMPLING_ECG_AND_BATTERY_END_RECORDING_ECG:
											samplRecordStatusStr = getResources().getString(R.string.info_reply_recording_ecg_samplrec_status);
											break;
										default:
											samplRecordStatusStr = getResources().getString(R.string.info_reply_invalid_samplrec_status);
											break;
									}
									
									// Parse 3rd byte
									String wifiConnectivityModeStr = "";

									switch (ECGDevice.getDeviceWifiConnectivityStatus(updCommandData.getResponseExtraPayload().get(2))) {
										case DEV_STATUS_WIFI_CONN_INFRASTRUCTURE:
											wifiConnectivityModeStr = getResources().getString(R.string.info_reply_wifiInfrastructure);
											break;
										case DEV_STATUS_WIFI_CONN_SOFT_AP:
											wifiConnectivityModeStr = getResources().getString(R.string.info_reply_wifiSoftAP);
											break;
										case DEV_STATUS_WIFI_CONN_WIFI_DIRECT:
											wifiConnectivityModeStr = getResources().getString(R.string.info_reply_wifiDirect);
											break;
										default:
											wifiConnectivityModeStr = getResources().getString(R.string.info_reply_invalid_wifiConnectivity_status);
											break;
									}
									
									// Parse 4th byte
									String simFunctStr = "";

									switch (ECGDevice.getDeviceSimulationFunctionStatus(updCommandData.getResponseExtraPayload().get(3))) {
										case DEV_STATUS_SIM_FUNC_NO_SIMULATION:
											simFunctStr = getResources().getString(R.string.info_reply_noSimulationFunction);
											break;
										case DEV_STATUS_SIM_FUNC_10HZ_TRIANGULAR:
											simFunctStr = getResources().getString(R.string.info_reply_Simulation_Triangular_10Hz);
											break;
										case DEV_STATUS_SIM_FUNC_JAGGED_DEBUG:
											simFunctStr = getResources().getString(R.string.info_reply_Simulation_Jagged_Debug);
											break;
										case DEV_STATUS_SIM_FUNC_TRIANGULAR_ALL_VALUES:
											simFunctStr = getResources().getString(R.string.info_reply_Simulation_Triangular_Debug);
											break;
										default:
											simFunctStr = getResources().getString(R.string.info_reply_invalid_simFunction_status);
											break;
									}
															
									StringBuilder tmpToastMsgStrBld = new StringBuilder();
									tmpToastMsgStrBld.append(getResources().getString(R.string.info_CurrentDeviceStatus)).append(" ").append(commStatusStr).append('\n');
									tmpToastMsgStrBld.append(samplRecordStatusStr).append('\n');
									tmpToastMsgStrBld.append(wifiConnectivityModeStr).append('\n');
									tmpToastMsgStrBld.append(simFunctStr).append('\n');
									
									mToastErrorDisplayText = tmpToastMsgStrBld.toString();
								}
							}
							// Refreshes the summary text from the selected device after every OK
							// reply, whichever command it was for.
							updateDeviceInfoUIText(tmpDev.toNiceInfoString());
						}
						else if (CommunicationManager.VALID_COMMAND_RESPONSE.getValidCommand((byte) updCommandData.getResponseStatus()) != null) {
							// Each known non-OK status gets its own message; statuses without a
							// case here fall back to the generic device-error text.
							switch (CommunicationManager.VALID_COMMAND_RESPONSE.getValidCommand((byte) updCommandData.getResponseStatus())) {
								case COMMAND_INVALID:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorInvalidCommandFromDevice);
									break;
				
								case COMMAND_ERROR_NO_EXT_MEM_AVAIL:
									mToastErrorDisplayText = getResources().getString(R.string.reconf_errorResponseNoExternalMemFromDevice);
									break;
				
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
					else {
						mToastErrorDisplayText = getResources().getString(R.string.reconf_noResponseFromDevice);
					}
				}
			}
			// Reached for every non-null update, including demo devices and mismatched replies, so
			// GetTask's wait loop always ends on the next delivered reply.
			waitingForCommandResponse = false;
		}
	}
	
	/**
	 * Registers the device's MAC and the phone's Wi-Fi MAC with the cloud service and caches the
	 * returned upload URL for the selected device.
	 */
	class RegisterDeviceWithCloudServerAsync extends AsyncTask<Byte, String, String>{
		RegisterDeviceWithCloudServerAsync(Context context, String sECGDeviceMAC, String sSmartPhoneWiFiMAC) {
			this.context = context;
			this.sECGDeviceMAC = sECGDeviceMAC;
			this.sSmartPhoneWiFiMAC = sSmartPhoneWiFiMAC;
	    }
		Context context;
		String sECGDeviceMAC; 
		String sSmartPhoneWiFiMAC;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new ProgressDialog(context);
			mDialog.setMessage(getResources().getString(R.string.progressDlgWait));
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}
		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);

			mDialog.dismiss();
			
            // Unlike the other tasks, this check trims the text first, so a message of only spaces
            // is not shown.
            if (mToastErrorDisplayText != null && mToastErrorDisplayText.trim().compareTo("") != 0) {
            	Toast.makeText(mContext, mToastErrorDisplayText, Toast.LENGTH_LONG).show();
            }
			
			// The URL is stored under the MAC of the device selected when the task finishes, not
			// under the sECGDeviceMAC passed to the constructor.
			if (result != null) {
				AppState appState = AppState.getInstance();
				ECGDevice tmpDev = appState.getSelectedECGDevice();
				if (tmpDev != null && !tmpDev.isDemoDevice() && AppState.getInstance().getRegisteredDevicesOnCloudHM() != null) {
					AppState.getInstance().getRegisteredDevicesOnCloudHM().put(tmpDev.getAddrMAC(), result);								
				}
			}
		}
		@Override
		protected String doInBackground(Byte... params) {	
			mToastErrorDisplayText = "";	
			// A non-empty result is taken as the upload URL for this device; null or empty counts
			// as failed registration.
			String tmpUrlResult = postHttpUtils.registerECGWithHttpPost("https://ecg-cloud.example/ecg/register", sECGDeviceMAC, sSmartPhoneWiFiMAC,"CLOUD_USER_PLACEHOLDER","CLOUD_PASSWORD_PLACEHOLDER");
			if (tmpUrlResult != null && tmpUrlResult.compareTo("") != 0) {
				mToastErrorDisplayText = getResources().getString(R.string.cloud_deviceWasRegisteredSuccessfully);
			}
			else {
				mToastErrorDisplayText = getResources().getString(R.string.cloud_deviceNotRegisteredSuccessfully);
			}
			
			return tmpUrlResult;
		}
	}
	
	/**
	 * Uploads one EDF file; params are the target URL (may be null), the full file path, and a
	 * string flag that says whether to register the device first.
	 */
	class uploadEDFFileToCloudServerAsync extends AsyncTask<String, String, Boolean>{
		uploadEDFFileToCloudServerAsync(Context context, String sECGDeviceMAC, String sSmartPhoneWiFiMAC) {
			this.context = context;
			this.sECGDeviceMAC = sECGDeviceMAC;
			this.sSmartPhoneWiFiMAC = sSmartPhoneWiFiMAC;
	    }
		Context context;
		String sECGDeviceMAC;
		String sSmartPhoneWiFiMAC;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new ProgressDialog(context);
			mDialog.setMessage(getResources().getString(R.string.progressDlgWait));
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}
		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			mDialog.dismiss();
			
            if (mToastErrorDisplayText != null && mToastErrorDisplayText != "") {
            	// Uses the context given to the constructor, which onActivityResult passes as this
            	// activity.
            	Toast.makeText(context, mToastErrorDisplayText, Toast.LENGTH_LONG).show();
            }
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String targetURLStr = params[0];
            String filePathStr = params[1];  
            // Only the text true, in any letter case, turns registration on; any other value, null
            // included, turns it off.
            Boolean bRegisterECG = Boolean.parseBoolean(params[2]);
            
			boolean bUploadRetVal = false;
			boolean bProceedWithFileUpload = true;
			mToastErrorDisplayText = "";	
			
			// Registration runs first when asked; on success the returned URL is cached under this
			// device's MAC and used as the target, and on failure the upload is skipped and the
			// failure text is set.
			if (bRegisterECG == true) {
				String tmpUrlResult = postHttpUtils.registerECGWithHttpPost("https://ecg-cloud.example/ecg/register", sECGDeviceMAC, sSmartPhoneWiFiMAC,"CLOUD_USER_PLACEHOLDER","CLOUD_PASSWORD_PLACEHOLDER");
				if (tmpUrlResult != null && tmpUrlResult.compareTo("") != 0) {
					// We have the URL to upload to.
					if (AppState.getInstance().getRegisteredDevicesOnCloudHM() != null) {
						AppState.getInstance().getRegisteredDevicesOnCloudHM().put(sECGDeviceMAC, tmpUrlResult);						
					}
					targetURLStr = tmpUrlResult;
					bProceedWithFileUpload = true;
				}
				else {
					bProceedWithFileUpload = false;
				}
			}
			
			// Without a URL, whether none was cached or registration gave none, no upload is tried
			// and the task reports failure.
			if (bProceedWithFileUpload == true && targetURLStr != null) {
				bUploadRetVal = postHttpUtils.uploadECGEDFFileWithHttpPost(targetURLStr, filePathStr, "CLOUD_USER_PLACEHOLDER", "CLOUD_PASSWORD_PLACEHOLDER");
			}
			
			// The message depends only on the upload result, so a failed registration also shows
			// the unable-to-upload text.
			if (bUploadRetVal == true) {
				mToastErrorDisplayText = getResources().getString(R.string.cloud_fileSuccessfullyUploaded);
			}
			else {
				mToastErrorDisplayText = getResources().getString(R.string.cloud_fileUnableToUpload);
			}
			return bUploadRetVal;
		}
	}
}
