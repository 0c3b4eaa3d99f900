package com.zalronia.ecg.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronia.db.SettingsDataSource;
import com.zalronia.ecg.Constants;
import com.zalronia.ecg.R;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.ecg.helpers.ECGDeviceListItem;
import com.zalronia.ecg.helpers.ECGDeviceListItemAdapter;
import com.zalronia.ecg.helpers.EDFFileUtils;
import com.zalronia.ecg.helpers.WifiReceiver;
import com.zalronia.model.ECGCommConstants;
import com.zalronia.model.ECGConstants;
import com.zalronia.model.ECGDevice;
import com.zalronia.service.CommunicationManager;
import com.zalronia.service.DiscoveryManager;
import com.zalronia.util.TinyFileSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StartActivity extends ActionBarActivity {

	private SettingsDataSource settingsDataSource;
	private Boolean confChanges;
	private List<ECGDeviceListItem> startActivityECGDevicesList;
	private ListView discoveredDevicesListView;
	private ECGDeviceListItemAdapter discoveredDevicesListAdapter;
	private AppState appState;
	private WifiReceiver mWifiReceiver;
	private BroadcastReceiver mWifiAPEventsReceiver;
	private String CONF_CHANGES_KEY_STR = "confChanges";
	private TextView tv;
	private Configuration currentConfiguration;
	ProgressDialog mDialog;
	String mToastErrorDisplayText;

	/**
	 * Stores the state in AppState first, then updates the label. State 0 clears the label. Values
	 * other than 0 to 5 leave the previous text. tv must already be bound, so callers in onCreate
	 * come after findViewById.
	 */
	public void setWifiState(byte newWifiState) {
		appState.setwifiState(newWifiState);
		if (newWifiState == ECGConstants.WIFI_INITIAL_STATUS) {
			tv.setText("");
		}
		else if (newWifiState == ECGConstants.WIFI_AP_SCANNING_STATUS) {
			tv.setText(getResources().getString(R.string.wifi_Scanning));
		}
		else if (newWifiState == ECGConstants.WIFI_AP_CONNECTING_STATUS) {
			tv.setText(getResources().getString(R.string.wifi_ConnectingToAP));
		}
		else if (newWifiState == ECGConstants.WIFI_AP_CREATING_STATUS) {
			tv.setText(getResources().getString(R.string.wifi_CreatingSoftAP));
		}
		else if (newWifiState == ECGConstants.WIFI_AP_CREATION_FAILED) {
			tv.setText(getResources().getString(
					R.string.wifi_CreationFailedSoftAP));
		}
		else if (newWifiState == ECGConstants.WIFI_DEVICE_SCANNING_STATUS) {
			tv.setText(getResources().getString(R.string.wifi_SearchingforECG));
		}
	}

	private Boolean exit = false;

	// ------------------- CONTROLS OF THIS CLASS
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Start is the first activity, so when it's created pick the current configuration like landscape, portrait.....
		currentConfiguration=this.getResources().getConfiguration();
		
		// check and create the ECG Viewer folder at first
		EDFFileUtils.checkAndCreateAppDirectory(getResources().getString(
				R.string.app_name));
		// creates a Data Source
		settingsDataSource = new SettingsDataSource(this);
		// open the DB
		settingsDataSource.open();
		// Load all settings rows
		settingsDataSource.getAllSettingsRows();
		settingsDataSource.close();
		appState = AppState.getInstance();
		//Default device to be the 1 channel demo
		appState.setSelectedECGDevice(ECGCommConstants.DEMO_DEVICE_1CH);
		appState.setstartActivity(this);
		
		// Keeps the screen on for as long as this activity's window is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The layout must be set before findViewById, otherwise the lookups below return null.
		setContentView(R.layout.activity_start);

		tv = new TextView(this);
		tv = (TextView) this.findViewById(R.id.wifiConnAndDiscDecsStatusTextView);
		discoveredDevicesListView = (ListView) this
				.findViewById(R.id.listOfDiscoveredDevices);

		// A restored bundle carries true only when onSaveInstanceState ran before. A fresh start
		// keeps false and rebuilds the device list and the wifi setup.
		confChanges = false;
		if (savedInstanceState != null) {
			confChanges = savedInstanceState.getBoolean(CONF_CHANGES_KEY_STR);
		}
		if (confChanges == null || confChanges == false) {
			// Not a configuration change: create a new device list in the
			// application state
			appState.setdevicesList(new ArrayList<ECGDevice>());
			//Initially add the demo devices to the list
			appState.getdevicesList().add(ECGCommConstants.DEMO_DEVICE_1CH);
			appState.getdevicesList().add(ECGCommConstants.DEMO_DEVICE_6CH);
			appState.getdevicesList().add(ECGCommConstants.DEMO_DEVICE_12CH);
			//Set the state of wifi to be idle
			setWifiState(ECGConstants.WIFI_INITIAL_STATUS);
		}
		// Create the Broadcast Receiver for access point state changes
		mWifiAPEventsReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
					int currentState = intent.getIntExtra(
							"wifi_state", 0);

				}
			}
		};
		this.registerReceiver(mWifiAPEventsReceiver, new IntentFilter(
				"android.net.wifi.WIFI_AP_STATE_CHANGED"));

		// Receiver for connectivity changes
		mWifiReceiver = new WifiReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("android.net.wifi.CONNECTIVITY_CHANGE".equals(action)) {
					int currentState = intent.getIntExtra(
							WifiManager.EXTRA_WIFI_STATE,
							0);
					
				}
			}
		};
		this.registerReceiver(mWifiReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		startActivityECGDevicesList = new ArrayList<ECGDeviceListItem>();
		startActivityECGDevicesList.clear();
		// Create the adapter and connect it to the devices list view
		discoveredDevicesListAdapter = new ECGDeviceListItemAdapter(this,
				startActivityECGDevicesList);
		discoveredDevicesListView.setAdapter(discoveredDevicesListAdapter);
		//Once an item in the list gets clicked, the activity will open the device info view
		discoveredDevicesListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						final ECGDeviceListItem ecgDevItem = ECGDeviceListItem.class
								.cast(parent.getItemAtPosition(position));
						appState.setSelectedECGDevice(ecgDevItem.getDevice());
						//Move to the next activity that will show the device info
						Intent deviceInfoViewActivity = new Intent(
								getBaseContext(), DeviceInfoView.class);
						// Request code 8 marks the device info screen. onActivityResult handles
						// only 0 and 5, so nothing happens when this screen returns.
						startActivityForResult(deviceInfoViewActivity, 8);
					}
				});
		updateDiscoveredDevicesList();
		//Initialize the Setup Wifi Manager
		if (confChanges == null || confChanges == false) {
			// Created only on a fresh start, so that a rotation does not restart the wifi setup
			// that is already running in the shared AppState.
			appState.setsetupWifiManager(new SetupWifiManager());
			//Start the wifi setup
			appState.getsetupWifiManager().startWifi();
		}
		//Set conf changes to false since we just created the activity and it is not handling a configuration change (i.e. landscape to portrait, ....)
		confChanges = false;
		//Set the state of wifi
		setWifiState(appState.getwifiState());
		//If there is no list for registered devices on the cloud, create one
		if (appState!=null && appState.getRegisteredDevicesOnCloudHM() == null){
			appState.setRegisteredDevicesOnCloudHM(new HashMap<>());
		}
	}

	public void updateDiscoveredDevicesList() {
		// Updates the devices list to the GUI
		if (discoveredDevicesListView != null) {
			// Falls back to the three demo devices when AppState has no list yet, so the view
			// always has at least those entries.
			if (appState.getdevicesList() == null) {
				appState.setdevicesList(new ArrayList<ECGDevice>());
				//Initially add the demo devices to the list
				appState.getdevicesList().add(ECGCommConstants.DEMO_DEVICE_1CH);
				appState.getdevicesList().add(ECGCommConstants.DEMO_DEVICE_6CH);
				appState.getdevicesList().add(ECGCommConstants.DEMO_DEVICE_12CH);
			}
			//Clear the device list view
			startActivityECGDevicesList.clear();
			//Add the devices from the application state to the ECG devices list of this activity
			for (ECGDevice ecgDev : appState.getdevicesList()) {
				startActivityECGDevicesList.add(new ECGDeviceListItem(ecgDev));
			}
			//Sort the ECG devices list by discovery time, newest first
			Collections.sort(startActivityECGDevicesList,
					new Comparator<ECGDeviceListItem>() {
						@Override
						public int compare(ECGDeviceListItem o1,
								ECGDeviceListItem o2) {

							// Descending by discovery time, so the newest device comes first.
							// Equal timestamps compare as 0. Example: timestamps 2000 and 1000
							// give 1 for (1000, 2000), so the 2000 device sorts ahead.
							return o1.getDevice().getDiscoveredTimestampMS() == o2
									.getDevice().getDiscoveredTimestampMS() ? 0
									: (o1.getDevice().getDiscoveredTimestampMS() < o2
											.getDevice()
											.getDiscoveredTimestampMS() ? 1
											: -1);
						}
					});
			//Notify the list adapter that the list changed
			discoveredDevicesListAdapter.notifyDataSetChanged();
		}
	}

	// Creates and gives the options menu (from the action bar) to the
	// activity
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_start_menu, menu);
		return true;
	}

	// This method is called once any of the menu options is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_startPreferences:
			Intent settingsActivity = new Intent(getBaseContext(),
					EcgGraphPreferences.class);
			// Request code 5 is matched in onActivityResult to reread the graph preferences.
			startActivityForResult(settingsActivity, Constants.PREFERENCES);
			handled = true;
			break;
		case R.id.menu_openFile:
			Intent fileIntent = new Intent(this, TinyFileSelector.class);
			fileIntent.putExtra("pathName", EDFFileUtils.getAbsolutePathForAppFolder(getResources().getString(R.string.app_name)));
			fileIntent.putExtra("extensions", "edf");
			// Request code 0 is matched in onActivityResult to open the chosen file in EcgActivity.
			startActivityForResult(fileIntent, Constants.PICK_FILE_TO_LOAD);
			handled = true;
			break;
		case R.id.menu_about:
				Intent aboutIntent = new Intent(this, About.class);
		        startActivity(aboutIntent);			
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	// This method is called after launching a sub activity (for example
	// preferences activity) and returning to the caller activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// retrieve data from requestCode = 0 (File Chooser) to load EDF files
		if (requestCode == Constants.PICK_FILE_TO_LOAD) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				// Get These from FileChooser
				// to reconstruct path and filename
				final String path = (String) extras.get("pathName");
				final String fileName = (String) extras.get("fileName");
				// The two parts are joined directly with no separator inserted, so pathName must
				// already end with one. Example: "/dir/" and "a.edf" give "/dir/a.edf".
				final String loadPath = path + fileName;

				// start EcgActivity with the ACTION to Load the EDF File
				Intent intent = new Intent(this, EcgActivity.class);
				intent.putExtra("Action", "Load");
				intent.putExtra("Filename", loadPath);
				intent.putExtra("ModeCode", Constants.LOAD_FILE);
				startActivity(intent);
			}
		}
		if (resultCode != RESULT_OK) {
			switch (requestCode) {
			case Constants.PREFERENCES:
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				boolean showAxis = preferences.getBoolean("prefGrid", true);
				int secondsPerScreenPref = Integer.valueOf(preferences
						.getString("PrefSecX", "4"));
				int interval = Integer.valueOf(preferences.getString(
						"PrefScaleYnum", "100"));
				int voltageOffset = preferences.getInt("prefYOffset", 50);
				String filterFrequencyString = preferences.getString(
						"filterFrequency", "50");
				int filterFrequency = Integer.valueOf(filterFrequencyString);
				int bpmAreaSize = Integer.valueOf(preferences.getString(
						"bpmAreaSize", "4"));
				String signalColor = preferences.getString("prefSignalColor",
						"white");
				String seconds = preferences.getString("maxRecTime", "5");
				int SecondstoRecord = Integer.valueOf(seconds);

				break;
			}
		}
	}

	/**
	 * called if the state of ththe activity changes, for example due to
	 * landscape to portrate conditions
	 * 
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This marks the next onDestroy as part of a recreation. onResume resets it if the
		// activity comes back to the foreground without being recreated.
		confChanges = true;
		outState.putBoolean(CONF_CHANGES_KEY_STR, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		confChanges = false;

		this.registerReceiver(mWifiAPEventsReceiver, new IntentFilter(
				"android.net.wifi.WIFI_AP_STATE_CHANGED"));
		this.registerReceiver(mWifiReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receivers are kept, so that onResume registers them again.
		if (mWifiAPEventsReceiver != null) {
			this.unregisterReceiver(mWifiAPEventsReceiver);
		}
		if (mWifiReceiver != null) {
			this.unregisterReceiver(mWifiReceiver);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		 // A second back press within 3000 ms finishes the activity. The delayed reset clears the
		 // flag, so a later press only shows the toast again.
		 if (exit) {
		        finish(); // finish activity
		    } else {
		        Toast.makeText(this, getResources().getString(R.string.pressBackAgainToExit), Toast.LENGTH_SHORT).show();
		        exit = true;
		        // This Handler is created on the UI thread and is bound to its looper, so the
		        // reset runs on the same thread that reads exit.
		        new Handler().postDelayed(new Runnable() {

		            @Override
		            public void run() {
		                exit=false;
		            }
		        }, 3000);

		    }
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// This teardown runs only when onSaveInstanceState has not set confChanges since the last
		// onResume. On a configuration change the activity is recreated, and the managers, the
		// access point and the wifi state in the shared AppState must stay as they are.
		if (confChanges == null || confChanges == false) {
			CommunicationManager.getInstance().destroy();
			DiscoveryManager.getInstance().destroy();
			if (appState != null) {
				//If the setup wifi manager is not null remove calls.
				if (appState.getsetupWifiManager() != null) {
					appState.getsetupWifiManager().removeCallbacks();
				}
				//If an AP is created, disable it
				if (appState.getAPcreated() != null && appState.getAPcreated()) {
					if (appState.getwifiApManager() != null) {
						appState.getwifiApManager().setWifiApEnabled(
								appState.getwifiConfiguration(), false);
					}
				}
				//If the wifi was initially disabled, then disable it
				if (appState.getwifiWasEnabledPreApplication() != null && appState.getwifiWasEnabledPreApplication()==false){
					if (appState.getwifiManager() != null) {
						appState.getwifiManager().setWifiEnabled(false);
					}
				}else{
					// Enable wifi again since it was initially enabled, so that
					// the user goes back to the initial state
					if (appState.getwifiManager() != null) {
						appState.getwifiManager().setWifiEnabled(true);
					}
				}
				
			}
			//Finally drop the AP event and connectivity receivers, which onPause has unregistered
			mWifiAPEventsReceiver = null;
			mWifiReceiver = null;
			
		}
	}
	// ------------------- END OF - CONTROLS OF THIS CLASS

}
