/*
 * Runs the ECG graph screen. It builds an ECGedf recording context from the launch mode, which is
 * either a loaded file or a selected device, and hands that context to a SignalView placed in the
 * layout. The toolbar buttons and popup menu are wired to recording, filtering, zoom, screenshots,
 * patients, reports and settings. State that must outlive a recreated activity goes through the
 * AppState singleton: getAppState() writes this activity's fields into it, and onCreate reads them
 * back. Playback starts only after the drawing surface finishes resizing, and results from the
 * other screens return through onActivityResult, where a finished save can resume recording.
 */
package com.zalronia.ecg.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalronia.ecg.Constants;
import com.zalronia.ecg.R;
import com.zalronia.ecg.SignalView;
import com.zalronia.ecg.handlers.SavedImageHandler;
import com.zalronia.ecg.handlers.util.ImageMessage;
import com.zalronia.ecg.helpers.AppState;
import com.zalronia.ecg.helpers.EDFFileUtils;
import com.zalronia.ecg.patients.Patients;
import com.zalronia.model.ECGData;
import com.zalronia.model.ECGDevice;
import com.zalronia.model.ECGedf;
import com.zalronia.service.CommunicationManager;
import com.zalronia.util.SaveECGGraphDataDialog;
import com.zalronia.util.TinyFileSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class EcgActivity extends FragmentActivity implements PopupMenu.OnMenuItemClickListener{
	private final static String LOG_TAG = EcgActivity.class.getSimpleName();

	/**
	 * Read from the "ModeCode" extra in onCreate and compared with LOAD_FILE and
	 * CONNECTING_TO_DEVICE to choose how the screen starts.
	 */
	private int actionModeCode;

	private final TextView [] textSignalNames = new TextView [6];

	/**
	 * Handler and Runnable of the pending surface poll, kept so onDestroy can cancel it.
	 */
	private Handler handler;

	private Runnable runnable;

	/**
	 * The signalView is the object that actually performs the plotting and drawing of data
	 * to the canvas
	 */
	public SignalView signalView;

	/**
	 * Application folder path. It is the start directory for every file selector, and the
	 * screenshot file is written there.
	 */
	private String appDir;

	/**
	 * Restored from AppState in onCreate and reset to the GPS provider in startPauseData before a
	 * fresh recording. The location listener is registered on this pair.
	 */
	private LocationManager locationManager;
	private String locationProvider;

	/**
	 * Restored from AppState in onCreate and written back by getAppState().
	 */
	private int previousAction;

	public TextView labelDBG, labelTV;

	/**
	 * Receives one ImageMessage, naming an image file and an action code, after each
	 * saveImageGraph call in this class.
	 */
	private SavedImageHandler savedImageHandler;

	/**
	 * Mirrors the filter button. Change it only through setSignalFiltered so the button image
	 * stays in step.
	 */
	public boolean signalFiltered = false;

	/**
	 * Decides what happens once a save finishes: RECORD_DATA resumes playback, LOADING_A_FILE
	 * opens the file selector, and NOTHING does nothing. It is set back to NOTHING before either
	 * follow-up runs.
	 */
	private int actionAfterSave = Constants.NOTHING;

	/**
	 * Created once per activity in onCreate and shared with SignalView and EDFFileUtils. It holds
	 * signal count, sampling rate, patient, location, report and the data points.
	 */
	private ECGedf ECGContext;

	/**
	 * GPS Location listener
	 */
	private final LocationListener locationListener = new LocationListener() {

		long now;
		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}


		@Override
		public void onLocationChanged(Location location) {
			if (location != null){
				getECGContext().setLongitude(location.getLongitude());
				getECGContext().setLatitude(location.getLatitude());
				if (location.hasAccuracy() && location.getAccuracy() < 15){
					displayGlobe(true);
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras with an integer "ModeCode"; without them the
		// unboxing throws.
		actionModeCode = (Integer) bundle.get("ModeCode");

		ECGContext = new ECGedf();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features must be requested before setContentView below, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ecg_graph_toolbar);


		previousAction = 0;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean drawGrid = prefs.getBoolean("prefGrid", true);
		// String preferences are parsed with Integer.valueOf, so a non-numeric stored value throws
		// NumberFormatException here.
		int secX = Integer.valueOf(prefs.getString("PrefSecX", "4"));
		int scaleYnum = Integer.valueOf(prefs.getString("PrefScaleYnum", "100"));
		int yOffset = prefs.getInt("prefYOffset", 50);
		int filterFrequency = Integer.valueOf(prefs.getString("filterFrequency", "50"));
		int bpmAreaSize = Integer.valueOf(prefs.getString("bpmAreaSize", "4"));
		int maxRecTime = Integer.valueOf(prefs.getString("maxRecTime", "5"));
		String signalColor = prefs.getString("prefSignalColor", "white");

		AppState appState = AppState.getInstance();
		appState.setecgActivity(this);
		// On a fresh start getAppState() writes this activity's current fields into the singleton,
		// and here signalView is still null. A recreated activity keeps what the singleton holds, so
		// that its patient, location and manager are read back below.
		savedImageHandler = new SavedImageHandler(savedInstanceState == null ? getAppState() : appState, getResources(), getApplicationContext(), this);

		appDir = EDFFileUtils.getAbsolutePathForAppFolder(getResources().getString(R.string.app_name));
		// Without a selected device the context keeps its defaults apart from patient and
		// location. In LOAD_FILE mode the EDF header is read into the context; demo and real
		// devices both copy channel count and sampling rate and differ only in the demo flag set
		// on AppState.
		if (appState.getSelectedECGDevice() != null){
			if (actionModeCode == Constants.LOAD_FILE){
				appState.setdemoDevice(false);
				String fileName = (String) bundle.get("Filename");
				EDFFileUtils.getEDFData(fileName, getECGContext());
			}else
				if (appState.getSelectedECGDevice().isDemoDevice()){
					appState.setdemoDevice(true);
					ECGDevice tECGDevice = appState.getSelectedECGDevice();
					getECGContext().setNumOfSignals(tECGDevice.getDeviceChannels().getNumVal());
					getECGContext().setSamplesPerSec(tECGDevice.getSamplingRate());
				}else{ // Real device
					appState.setdemoDevice(false);
					ECGDevice tECGDevice = appState.getSelectedECGDevice();
					getECGContext().setNumOfSignals(tECGDevice.getDeviceChannels().getNumVal());
					getECGContext().setSamplesPerSec(tECGDevice.getSamplingRate());
				}
		}
		getECGContext().setPatientId(appState.getPatId());
		getECGContext().setPatientName(appState.getPatientName());
		getECGContext().setLongitude(appState.getLongitude());
		getECGContext().setLatitude(appState.getLatitude());

		// Built from whatever SignalView state AppState currently holds, then registered back so
		// later readers of AppState see this view.
		signalView = new SignalView(this,getResources(), appState.getSignalViewInstance(), secX, getECGContext());
		appState.setSignalViewInstance(signalView);

		// On a fresh start, getAppState() ran while signalView was still null, so AppState was
		// given a null manager and provider and 0.0 coordinates. These fields therefore stay null
		// until startPauseData assigns them.
		locationManager = appState.getLocManager();
		locationProvider = appState.getLocProvider();

		previousAction = appState.getPrevAction();

		// Restores the info button, globe and filter states that getAppState() saved.
		displayInfoButton(appState.getDispInfo());
		displayGlobe(appState.getDispGlobe());
		setSignalFiltered(appState.isSignalFilterd());

		final ViewGroup container = (ViewGroup) findViewById(R.id.layoutSignalView);
		container.addView(signalView);

		signalView.setPreferences(drawGrid, scaleYnum, signalColor, yOffset, filterFrequency,bpmAreaSize,secX,maxRecTime);

		Button button;

		// Play/pause and stop start hidden. They are shown by
		// startDataConnectionAsSoonAsSurfaceIsChanged, and only in CONNECTING_TO_DEVICE mode.
		button = (Button) findViewById(R.id.buttonPlayPause);
		button.setVisibility(View.GONE);
		button.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				menuPlayPause();
			}
		});

		button = (Button) findViewById(R.id.buttonStop);
		button.setVisibility(View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopData(true);
			}
		});

		// The open button is hidden and gets no listener here.
		button = (Button) findViewById(R.id.buttonOpen);
		button.setVisibility(View.GONE);

		button = (Button) findViewById(R.id.buttonPreferences);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMenu(view);
			}
		});

		button = (Button) findViewById(R.id.buttonSave);
		button.setVisibility(View.GONE);

		// This path opens the selector without setting actionAfterSave, so whatever follow-up is
		// already set is what runs after the save.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AppState.getInstance().getecgActivity(), TinyFileSelector.class);
				intent.putExtra("pathName",	appDir);
				intent.putExtra("extensions", "edf,ecg");
				intent.putExtra("fileName","");
				startActivityForResult(intent, Constants.PICK_FILE_TO_SAVE);
			}
		});

		// Captured so the listener below can use the activity as the Toast context, since this
		// inside the listener is the listener itself.
		final EcgActivity activity = this;

		button = (Button) findViewById(R.id.buttonFilter); 
		button.setVisibility(View.GONE);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With data present and the view stopped or paused, a tap filters the stored
				// signal once, and a later tap only reports that the filter is already applied.
				// Otherwise each tap toggles the flag. For example, on a loaded file the first tap
				// sets the flag, calls applyFilter and shows "filter applied", and a second tap
				// shows "already applied".
				if ((getECGContext().getMaxData() != 0) 
						&& (!signalView.isRecording() || signalView.isPaused)){
					if (signalFiltered == false){
						setSignalFiltered(!signalFiltered);
						if (signalFiltered){
							signalView.applyFilter();
							Toast.makeText(activity, getResources().getString(R.string.filter_applied), Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(activity, getResources().getString(R.string.filter_already_applied), Toast.LENGTH_SHORT).show();
					}
				}else{
					setSignalFiltered(!signalFiltered);
					if (signalFiltered){
						Toast.makeText(activity, getResources().getString(R.string.filter_on), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(activity, getResources().getString(R.string.filter_off), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		if (actionModeCode == Constants.LOAD_FILE){
			String fileName = (String) bundle.get("Filename");
			// Same load sequence as the "open_graph" result in onActivityResult. If loading fails,
			// the graph stays empty and previousAction keeps its value.
			boolean loadStatus = EDFFileUtils.loadEDF(fileName, getECGContext());

			if (loadStatus){
				signalView.loadStatus = true;

				signalView.makeGraph = true;
				signalView.requestRender();
				// Each signal buffer is sized to getMaxData() before filling. Each ECGData row
				// then adds one value to every signal, in channel order.
				for(int i = 0; i <getECGContext().getNumOfSignals() ; i++) {
					signalView.sigs[i].initSignal((int) getECGContext().getMaxData());
				}

				for (ECGData ecgData : getECGContext().getPoints()) {
					for(int i = 0; i <getECGContext().getNumOfSignals() ; i++) {
						signalView.sigs[i].addData(ecgData.getValue(i));
					}
				}
				displayInfoButton(true);
				displayGlobe(false);
				// Recorded so that a later initStartData drops this file's report, and a patient
				// pick hides its info button.
				previousAction = Constants.LOADING_A_FILE;
			}
		}

		labelTV = (TextView) findViewById(R.id.textView1);
		labelTV.setText("");

		labelDBG = (TextView) findViewById(R.id.textViewDbg);
		labelDBG.setText("");
		labelDBG.setVisibility(View.INVISIBLE);
		
		// Kicks off the 100 ms poll that reveals the controls.
		startDataConnectionAsSoonAsSurfaceIsChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		signalView.onResume();
		// Location updates follow the lifecycle only while recording. onPause removes them and
		// onResume registers them again with the same listener.
		if (signalView.isRecording()){
			locationManager.requestLocationUpdates(locationProvider, Constants.LOCATION_UPDATE_INTERVAL, Constants.LOCATION_DISTANCE_INTERVAL, locationListener);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		signalView.onPause();
		if (signalView.isRecording()){
			locationManager.removeUpdates(locationListener);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Polls every 100 ms until the surface reports that its size change is complete. Only then are
	 * the play/pause, stop and filter buttons shown. In mode 1, playback also starts then.
	 */
	private void startDataConnectionAsSoonAsSurfaceIsChanged(){
		// Each pass posts at most one new Runnable and overwrites handler and runnable, so only
		// one poll is ever pending and onDestroy cancels that one.
		if (!signalView.isSurfaceCompletedChanging()){
			handler = new Handler();
			handler.postDelayed(runnable = new Runnable() {
				@Override
				public void run() {
					startDataConnectionAsSoonAsSurfaceIsChanged();
				}
			}, 100);
		}else{
			if (actionModeCode == Constants.CONNECTING_TO_DEVICE){
				Button button = (Button)findViewById(R.id.buttonPlayPause);
				button.setVisibility(View.VISIBLE);
				findViewById(R.id.buttonStop).setVisibility(View.VISIBLE);
				menuPlayPause();
			}
			Button button = (Button)findViewById(R.id.buttonFilter);
			button.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the device communication for this screen.
		CommunicationManager.getInstance().stop();
		// The wait for the drawing surface ends with the activity.
		if (handler != null)
			handler.removeCallbacks(runnable);

		// Points are cleared to free the loaded or recorded samples.
		if (getECGContext().getPoints() != null){
			getECGContext().getPoints().clear();
		}
		
		// Clean tmp .edf file
		File tmpFile = new File(EDFFileUtils.getAbsolutePathForAppFolder(
				getResources().getString(R.string.app_name) +
				File.separator + "myECGdownloads") , "monitoringecg.edf");

		// This is the same temporary file that PICK_FILE_TO_SAVE copies from, so an unsaved
		// recording is gone once the activity is destroyed.
		if (tmpFile.exists()){
			tmpFile.delete();
		}
		
		// Remove screenshot file
		String screenshotName = appDir + File.separator +
		"ecgScreenShot.jpg";
		File screenFile = new File(screenshotName);
		if (screenFile != null) {
			screenFile.delete();
		}

		// Walks the whole view tree from the root so that no background drawable keeps a callback
		// to a destroyed view.
		unbindDrawables(findViewById(R.id.RootView));
		System.gc();
	}

	/**
	 * Copies the filter flag, info and globe visibility, patient, previousAction and SignalView
	 * state into the singleton and returns it. Location fields are kept only while recording.
	 * Otherwise they are set to null and 0.0, so a recreated activity neither resumes updates nor
	 * shows stale coordinates.
	 */
	private AppState getAppState(){
		AppState appState = AppState.getInstance();
		appState.setSignalFilterd(signalFiltered);
		appState.setDispInfo(findViewById(R.id.buttonGraphInfo).getVisibility() == View.VISIBLE);
		appState.setDispGlobe(findViewById(R.id.globeImage).getVisibility() == View.VISIBLE);
		appState.setPatId(getECGContext().getPatientId());
		appState.setPatientName(getECGContext().getPatientName());
		appState.setPrevAction(previousAction);
		if (signalView != null){
			appState.setSignalViewInstance(signalView.saveInstance());
		}

		if (signalView != null && signalView.isRecording()){
			appState.setLocManager(locationManager);
			appState.setLocProvider(locationProvider);
			appState.setLatitude(getECGContext().getLatitude());
			appState.setLongitude(getECGContext().getLongitude());
		}else{
			appState.setLocManager(null);
			appState.setLocProvider(null);
			appState.setLatitude(0.0);
			appState.setLongitude(0.0);
		}
		return appState;
	}

	/*
	 * Releases drawable callbacks and child views to free memory resources
	 */
	private void unbindDrawables(View view) {
		// Children are visited before removeAllViews, so every descendant's background is unbound
		// first.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Method that sets the status of the signal, (ie, filtered or not)
	 * @param enable If true, then filter may be activated at some point
	 */
	private void setSignalFiltered(boolean enable) {
		Button filterButton = (Button)findViewById(R.id.buttonFilter);
		signalFiltered = enable;
		if (!enable){
			filterButton.setBackgroundResource(R.drawable.filter_disabled);
		}else{
			filterButton.setBackgroundResource(R.drawable.filter);
		}
	}

	/**
	 * INVISIBLE keeps the layout space. getAppState() stores only whether the button is VISIBLE.
	 */
	private void displayInfoButton (boolean flag) {
		Button infoButton = (Button)findViewById(R.id.buttonGraphInfo);
		if (flag) {
			infoButton.setVisibility(View.VISIBLE);
		} else {
			infoButton.setVisibility(View.INVISIBLE);
		}
	}

	private void displayGlobe (boolean flag) {
		ImageView globeImage = (ImageView)findViewById(R.id.globeImage);
		if (flag) {
			globeImage.setVisibility(View.VISIBLE);
		} else {
			globeImage.setVisibility(View.INVISIBLE);
		}
	}

	public void showMenu( View v ){
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(this);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate( R.menu.ecg_menu, popup.getMenu() );
		popup.show();
	}

	@Override
	public boolean onMenuItemClick( MenuItem item ){
		boolean ret = true;

		switch (item.getItemId()){
			case R.id.menu_zoomPlus:
				// Each step changes the zoom by 20 on both axes, and clearZoom resets it.
				signalView.alterZoom(20, 20);
				break;
			case R.id.menu_zoomMinus:
				signalView.alterZoom(-20, -20);
				break;
			case R.id.menu_zoomNone:
				signalView.clearZoom();
				break;
			case R.id.menu_screenshot:
				takeScreenShot();
				break;
			case R.id.menu_patients:
				Intent patientsIntent = new Intent(this, Patients.class);
				startActivityForResult(patientsIntent, Constants.CONTACT_ACTIVITY);
				break;
			case R.id.menu_report:
				Intent reportIntent = new Intent(this, Report.class);
				startActivityForResult(reportIntent, Constants.REPORT);
				break;
			case R.id.menu_settings:
				// Settings are refused while recording because the new preferences are applied to
				// the view as soon as that screen returns.
				if (signalView.isRecording()){
					Toast.makeText(getBaseContext(), getResources().getString(R.string.dialogStopRecording),
							Toast.LENGTH_LONG).show();
				}else{
					Intent settingsActivity = new Intent(getBaseContext(), EcgGraphPreferences.class);
					startActivityForResult(settingsActivity, Constants.PREFERENCES);
				}
				break;
			default:
				// Any other id falls back to the activity's default options handling, and its
				// result is returned.
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	/**
	 * Function to take a screenshot of the signal graph
	 */
	private void takeScreenShot (){
		// The share text reads the patient and the location from AppState, so they are brought up
		// to date first.
		getAppState();
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.screenShotOptions)
		.setCancelable(true)		
		.setIcon(R.drawable.screenshot)
		.setItems(R.array.screenShotOptions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 0 saves the graph at quality 100 and asks for an email share. 1 moves on to the
				// MMS quality choice. 2 writes an image and then lets the user choose the target
				// name; the chosen file is written in onActivityResult under PICK_PICTURE_FILE.
				switch (which) {
				case 0: {String fName = appDir + File.separator +
				"ecgScreenShot.jpg";
				signalView.saveImageGraph(fName, 100);
				Message msg = savedImageHandler.obtainMessage();
				msg.obj = new ImageMessage(fName, Constants.SEND_EMAIL);
				savedImageHandler.sendMessage(msg);				
				break;}
				case 1: {
					sendScreenShotMms();
					break;
				}
				case 2: {
					signalView.saveImageGraph("/mnt/sdcard/test.jpg", 90);					
					Intent intent = new Intent(AppState.getInstance().getecgActivity(), TinyFileSelector.class);
					intent.putExtra("pathName",	appDir);
					intent.putExtra("extensions", "ecg,edf");
					intent.putExtra("fileName",getResources().getString(R.string.defaultSaveImageName));
					startActivityForResult(intent, Constants.PICK_PICTURE_FILE);
					break;
				}
				}
			}
		})
		.create();		
		dialog.show();
	}

	private void sendScreenShotMms(){
		AlertDialog dialog = new AlertDialog.Builder(this)		
		.setTitle(R.string.qualityOptions)
		.setCancelable(true)		
		.setItems(R.array.mmsQualityOptions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The fixed screenshot name is overwritten on every choice.
				String fName = appDir + File.separator + "ecgScreenShot.jpg";
				switch (which) {	
				// 0 saves at quality 75 and 1 at quality 100, both for MMS. Any other index does
				// nothing.
				case 0:
					signalView.saveImageGraph(fName, 75);
					Message msg0 = savedImageHandler.obtainMessage();
					msg0.obj = new ImageMessage(fName, Constants.SEND_MMS);
					savedImageHandler.sendMessage(msg0);
					break;
				case 1:
					signalView.saveImageGraph(fName, 100);
					Message msg = savedImageHandler.obtainMessage();
					msg.obj = new ImageMessage(fName, Constants.SEND_MMS);
					savedImageHandler.sendMessage(msg);
					break;
				default:
					break;
				}
			}
		})
		.create();
		dialog.show();
	}

	/**
	 *  Fragment dialog to save recorded data
	 */
	void showSaveDataDialog() {
		// Shown through the support fragment manager under the tag "dialog".
		DialogFragment newFragment = SaveECGGraphDataDialog.newInstance();		
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Called when user selects Save button at the dialog to save data
	 */
	public void doSaveDataDialoguePositiveClick() {
		// Makes the PICK_FILE_TO_SAVE result call menuPlayPause after the copy. By then the
		// unsaved flag is cleared, so recording starts without asking again.
		actionAfterSave = Constants.RECORD_DATA;
		Intent intent = new Intent(AppState.getInstance().getecgActivity(), TinyFileSelector.class);		
		intent.putExtra("pathName",	appDir);
		intent.putExtra("extensions", "edf");
		intent.putExtra("fileName","");		
		startActivityForResult(intent, Constants.PICK_FILE_TO_SAVE);
	}

	/**
	 * Called when user selects Cancel button at the dialog to save data
	 */
	public void doSaveDataDialogueNegativeClick() {
		// Clearing the flag first means the unsaved data is not offered again. startPauseData is
		// called directly, skipping the check in menuPlayPause.
		signalView.setUnsavedData(false);
		startPauseData();
	}

	public void menuPlayPause() {
		//First check if any data needs to be saved
		if (signalView.hasUnsavedData() && !signalView.recording && !signalView.isPaused){
			showSaveDataDialog();
		}else{
			startPauseData();
		}
	}

	/**
	 * Stops the signal data stream and the location updates.
	 * @param stop passed on to the signal view
	 */
	public void stopData(boolean stop) {
		signalView.stopData(stop, false);
		locationManager.removeUpdates(locationListener);
	}

	/**
	 * While recording or paused the call only toggles pause. From a stopped view it selects GPS
	 * and starts a fresh recording.
	 */
	private void startPauseData() {
		if (signalView.isRecording() || signalView.isPaused){
			signalView.startPauseData();
		}else{
			//Here we set up the gps location before starting
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			locationProvider = LocationManager.GPS_PROVIDER;
			initStartData();
		}
	}

	private void initStartData() {
		//Here we begin the recording of the data
		if (getECGContext().getPatientId() == null && getECGContext().getPatientName() != null){
			getECGContext().setPatientName(null);
			displayInfoButton(false);
		}

		// previousAction is LOADING_A_FILE after a file load, SELECT_CONTACT after a patient pick
		// and RECORD_DATA once recording starts. Starting over loaded file data clears that file's
		// report.
		if (previousAction == Constants.LOADING_A_FILE){
			displayInfoButton(false);
			getECGContext().setReport(null);
		}
		previousAction = Constants.RECORD_DATA;

		// The listener is registered here and removed in stopData and, while recording, in
		// onPause.
		locationManager.requestLocationUpdates(locationProvider, Constants.LOCATION_UPDATE_INTERVAL, Constants.LOCATION_DISTANCE_INTERVAL, locationListener);
		signalView.startPauseData();
		signalView.clearAndShowDataOnCanvas();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A non-OK result is what a screen left with Back returns. A cancelled file load closes
		// this screen, preferences are re-read whatever the settings screen returns, and a return
		// from location settings picks a provider and starts recording.
		if (resultCode != Activity.RESULT_OK){
			switch (requestCode) {
			case Constants.PICK_FILE_TO_LOAD:
				finish();
				break;
			case Constants.PREFERENCES:
				// Same keys and defaults as onCreate, so both paths configure the view
				// identically.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean drawGrid = prefs.getBoolean("prefGrid", true);
				int secX = Integer.valueOf(prefs.getString("PrefSecX", "4"));
				int scaleYnum = Integer.valueOf(prefs.getString("PrefScaleYnum", "100"));
				int yOffset = prefs.getInt("prefYOffset", 50);
				int filterFrequency = Integer.valueOf(prefs.getString("filterFrequency", "50"));
				int bpmAreaSize = Integer.valueOf(prefs.getString("bpmAreaSize", "4"));
				String signalColor = prefs.getString("prefSignalColor","white");
				int maxRecTime = Integer.valueOf(prefs.getString("maxRecTime", "5"));
				signalView.setPreferences(drawGrid, scaleYnum, signalColor, yOffset, filterFrequency,bpmAreaSize, secX, maxRecTime);
				break;
			case Constants.LOCATION_SETTINGS:
				locationProvider = LocationManager.GPS_PROVIDER;
				// Fall back to the network provider when GPS is disabled
				if (!Settings.Secure.isLocationProviderEnabled( getContentResolver(), locationProvider)) {
					locationProvider = LocationManager.NETWORK_PROVIDER;
				}
				initStartData();
				break;
			}
		}else if (resultCode == Activity.RESULT_OK){
			// OK results pass through two switches. The first handles patients and reports, the
			// second saves and pictures; the requestCode selects at most one case in each.
			switch (requestCode) {
			case Constants.CONTACT_ACTIVITY:	
				Bundle extra = intent.getExtras();
				// The patients screen must return extras with a non-null "result", or the equals
				// calls throw.
				String result = extra.getString("result");
				if (result.equals("contact_pick")){
					getECGContext().setPatientName(extra.getString("display_name"));
					getECGContext().setPatientId(extra.getString("raw_contact_id"));
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.patientSelected) + " " +
							getECGContext().getPatientName(),
							Toast.LENGTH_LONG).show();
					// Picking a patient after a file load hides that file's info button.
					// previousAction then becomes SELECT_CONTACT, so a following initStartData
					// keeps the report.
					if (previousAction == Constants.LOADING_A_FILE){
						displayInfoButton(false);
					}
					previousAction = Constants.SELECT_CONTACT;
				}else if (result.equals("open_graph")){
					String fileName = extra.getString("file_name");
					// Same load sequence as in onCreate for the file chosen in the patients
					// screen.
					boolean loadStatus = EDFFileUtils.loadEDF(fileName, getECGContext());

					if (loadStatus){
						signalView.loadStatus = true;
						signalView.makeGraph = true;
						signalView.requestRender();

						for(int i = 0; i <getECGContext().getNumOfSignals() ; i++) {
							signalView.sigs[i].initSignal((int) getECGContext().getMaxData());
						}
						for (ECGData ecgData : getECGContext().getPoints()) {
							for(int i = 0; i <getECGContext().getNumOfSignals() ; i++) {
								signalView.sigs[i].addData(ecgData.getValue(i));
							}
						}
						displayInfoButton(true);
						displayGlobe(false);
						previousAction = Constants.LOADING_A_FILE;
					}
				}
				break;
			case Constants.REPORT:
				Bundle extras = intent.getExtras();
				// The report text is stored in the context and cleared again when a recording
				// starts over a loaded file.
				getECGContext().setReport(extras.getString("report"));
				break;
			}

			switch (requestCode) {
			case Constants.PICK_FILE_TO_SAVE:
				Bundle bundle = intent.getExtras();
				// The selector's path and name are joined with no separator added in between.
				String targetFileName = (String) bundle.get("pathName") + (String) bundle.get("fileName");

				// The check ignores case and looks for ".edf". For example, "rec" and "recedf"
				// get ".edf" added, while "rec.EDF" is left as it is.
				if (!targetFileName.toLowerCase().endsWith(".edf")) {
					targetFileName = targetFileName + ".edf";
				}

				// Copies the temporary monitoring recording to the chosen name in place of writing
				// new data.
				EDFFileUtils.saveMonitoringTempEDFToPermanent (
						EDFFileUtils.getAbsolutePathForAppFolder(
								getResources().getString(R.string.app_name) +
								File.separator + "myECGdownloads"),
								"monitoringecg.edf",
								targetFileName);

				// The saved file is linked to a patient only when a contact id is set.
				if (getECGContext().getPatientId() != null){
					addFile2Patient(targetFileName, getECGContext().getPatientId());
				}
				signalView.setUnsavedData(false);
				// The follow-up is reset to NOTHING before it runs, so a failing follow-up cannot
				// repeat on the next save.
				if (actionAfterSave == Constants.RECORD_DATA){
					actionAfterSave = Constants.NOTHING;
					menuPlayPause();
				}else if (actionAfterSave == Constants.LOADING_A_FILE){
					actionAfterSave = Constants.NOTHING;
					Intent intent1 = new Intent(this, TinyFileSelector.class);
					intent1.putExtra("pathName", appDir);
					intent1.putExtra("extensions", "edf,ecg");
					startActivityForResult(intent1, Constants.PICK_FILE_TO_LOAD);
				}
				break;
			case Constants.PICK_PICTURE_FILE:
				Bundle b = intent.getExtras();
				String targetFN = (String) b.get("pathName") + (String) b.get("fileName");
				// Only ".jpg" and ".JPG" are recognised. For example, "scan.Jpg" becomes
				// "scan.Jpg.jpg" and "scan" becomes "scan.jpg".
				if (!(targetFN.endsWith(".jpg")) && !(targetFN.endsWith(".jpg".toUpperCase()))) {
					targetFN = targetFN + ".jpg";
				}
				Log.i(getApplication().getPackageName(),"saving image to file: " + targetFN);
				signalView.saveImageGraph(targetFN, 90);
				Message msg = savedImageHandler.obtainMessage();
				msg.obj = new ImageMessage(targetFN, 4);					
				savedImageHandler.sendMessage(msg);
				break;
			}
		}
	}

	/**
	 * Looks up the contact's data rows with the ECG file mimetype and inserts a new row only if no
	 * row's DATA1 already equals the file name. A null or empty cursor also leads to an insert.
	 * The cursor comes from managedQuery, so the activity manages its lifecycle.
	 */
	private void addFile2Patient(String fileName, String raw_id) {		
		String[] args = { raw_id, "vnd.android.cursor.item/com.zalronia.ecg.patients.ecgFile" };		

		String WHERE = "raw_contact_id = ? AND mimetype = ? ";
		String ORDER_BY = null;
		Cursor c = managedQuery(ContactsContract.Data.CONTENT_URI, null, WHERE, args, ORDER_BY);
		boolean insert = false;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();


		if (c != null && c.moveToFirst()){
			// We have some files, is this on the list or not?
			if (c.moveToFirst()){
				boolean already_on_list = false;
				do{
					String value = c.getString(c.getColumnIndex(ContactsContract.Data.DATA1));
					if (value.equals(fileName)){
						already_on_list = true;
						break;
					}
				}while(c.moveToNext());

				if (!already_on_list){
					insert = true;
				}
			}
		}else{
			insert = true;
		}

		if (insert){
			// DATA1 holds the file path and DATA2 the time of linking, in Date.toString form.
			ops.add (ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, raw_id)
					.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.zalronia.ecg.patients.ecgFile")
					.withValue(ContactsContract.Data.DATA1, fileName)
					.withValue(ContactsContract.Data.DATA2, new Date().toString())
					.build());					
			try{
				// If the batch fails, the file stays unlinked and the user is told so.
				getContentResolver().applyBatch(ContactsContract.AUTHORITY,	ops);				
			}catch(Exception e) {			
				Toast.makeText(this, getResources().getString(R.string.patientFileNotLinked), Toast.LENGTH_LONG).show();
			}
		}
	}//addFile2Patient()

	/**
	 * Get the ECG recording context
	 * @return the EDF data of the current recording
	 */
	public ECGedf getECGContext() {
		// Returns the same instance for the activity's lifetime, replaced only when onCreate runs
		// again.
		return ECGContext;
	}

	public TextView[] getTextSignalNames() {
		// Returns the array itself, not a copy, so callers' writes land in this field.
		return textSignalNames;
	}

}
