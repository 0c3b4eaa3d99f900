/*
 * Holds mutable application-wide state in a single lazily created instance: references to
 * activities, Wi-Fi and location services, the device list and selected device, patient details,
 * recording timing and display flags. Every accessor is a plain read or write with no checks, so
 * values are whatever the last caller stored and start at Java defaults until set.
 * SavedImageHandler, for example, reads the patient name and coordinates from here when it builds
 * a share message.
 */
package com.zalronia.ecg.helpers;

import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.zalronia.ecg.activities.EcgActivity;
import com.zalronia.ecg.activities.SetupWifiManager;
import com.zalronia.ecg.activities.StartActivity;
import com.zalronia.model.ECGDevice;
import com.zalronia.util.GLText;
import com.zalronia.util.WifiApManager;

import java.util.HashMap;
import java.util.List;

public class AppState {

	/**
	 * Created by the first getInstance call and then returned to every later caller, so all code
	 * using it sees the same values for as long as the class stays loaded.
	 */
	private static AppState appState=null;
	private GLText glText = null;
	/**
	 * Boxed so it can be null, meaning the state has not been recorded yet; unboxing a null into a
	 * boolean throws NullPointerException.
	 */
	private Boolean wifiWasEnabledPreApplication = null;
	/**
	 * Same three states as the field above: null until set, then true or false.
	 */
	private Boolean   APcreated = null;
	/**
	 * Starts at 0; its other values are whatever callers pass to setwifiState.
	 */
	private byte         wifiState = 0;
	private String        bpmNum;
	private boolean   signalFilterd;
	private boolean   dispBpmRecTime;
	private String        bpmStr;
	private String 	    recTimeStr;
	/**
	 * Both times start at 0 and are stored exactly as given, with no unit or ordering check
	 * between them.
	 */
	private long 	        recordingStart;
	private long 	        pauseTim;
	private boolean   dispInfo;
	private boolean   dispGlobe;
	private boolean   demoDevice;
	/**
	 * Typed as Object, so readers must cast it to the view type they expect.
	 */
	private Object   signalViewInstance;
	private String patId;
	/**
	 * Null until set; SavedImageHandler then uses its no-patient subject and body text.
	 */
	private String patientName;
	private int prevAction;
	private String      locProvider;
	/**
	 * Latitude and longitude start at 0.0, which SavedImageHandler reads as an unknown position
	 * and so leaves the location link out.
	 */
	private double latitude;
	private double longitude;
	private String wifiMacAddress;
	private StartActivity startActivity;
	private ConnectivityManager connectivityManager;
	private SetupWifiManager setupWifiManager;
	private WifiApManager wifiApManager;
	private WifiManager wifiManager;
	private WifiP2pManager wifiP2pManager;
	private WifiConfiguration wifiConfiguration;
	/**
	 * Null until setSelectedECGDevice is called.
	 */
	private ECGDevice selectedECGDevice=null;
	private LocationManager locManager;
	/**
	 * Setters keep the caller's own list and map references, so changes the caller makes later
	 * show through the getters too.
	 */
	private List<ECGDevice> devicesList;
	private HashMap<String, String> registeredDevicesOnCloudHM;
	private EcgActivity ecgActivity;

	  /**
	   * Fields are not reset here, so state set by one screen is still there when another obtains
	   * the instance.
	   */
	  public static AppState getInstance() {
		if (appState==null)
			appState= new AppState();

		return appState;
	}
	  
	/**
	 * False by default, since a primitive boolean field starts false.
	 */
	public boolean getdemoDevice()
	{
	    return demoDevice;
	}
	
	public void setdemoDevice(boolean demoDevice)
	{
	    this.demoDevice=demoDevice;
	}	
	
	public EcgActivity getecgActivity()
	{
	    return ecgActivity;
	}
	
	public void setecgActivity(EcgActivity ecgActivity)
	{
	    this.ecgActivity=ecgActivity;
	}	

	public GLText getglText()
	{
	    return glText;
	}
	
	public void setglText(GLText glText)
	{
	    this.glText=glText;
	}
		
	public StartActivity getstartActivity()
	{
	    return startActivity;
	}
	
	public void setstartActivity(StartActivity startActivity)
	{
	    this.startActivity=startActivity;
	}	
	
	public SetupWifiManager getsetupWifiManager()
	{
	    return setupWifiManager;
	}
	
	public void setsetupWifiManager(SetupWifiManager setupWifiManager)
	{
	    this.setupWifiManager=setupWifiManager;
	}

	public WifiApManager getwifiApManager()
	{
	    return wifiApManager;
	}
	
	public void setwifiApManager(WifiApManager wifiApManager)
	{
	    this.wifiApManager=wifiApManager;
	}
	
	public WifiConfiguration getwifiConfiguration()
	{
	    return wifiConfiguration;
	}
	
	public void setwifiConfiguration(WifiConfiguration wifiConfiguration)
	{
	    this.wifiConfiguration=wifiConfiguration;
	}
	
	public List<ECGDevice> getdevicesList()
	{
	    return devicesList;
	}
	
	public void setdevicesList(List<ECGDevice> devicesList)	
	{
	    this.devicesList=devicesList;
	}
	
	public WifiManager getwifiManager()
	{
	    return wifiManager;
	}
	
	public WifiP2pManager getwifiP2pManager()
	{
	    return wifiP2pManager;
	}	
	
	public void setwifiManager(WifiManager wifiManager)
	{
	    this.wifiManager=wifiManager;
	}

	public void setwifiP2pManager(WifiP2pManager wifiP2pManager)
	{
	    this.wifiP2pManager=wifiP2pManager;
	}	
	
	public Boolean getwifiWasEnabledPreApplication()
	{
	    return wifiWasEnabledPreApplication;
	}	
	
	public void setwifiWasEnabledPreApplication(Boolean wifiWasEnabledPreApplication)
	{
	    this.wifiWasEnabledPreApplication=wifiWasEnabledPreApplication;
	}	
	
	public Boolean getAPcreated()
	{
	    return APcreated;
	}	
	
	public void setAPcreated(Boolean APcreated)
	{
	    this.APcreated=APcreated;
	}	

	/**
	 * The value is a signed byte, so it ranges from -128 to 127.
	 */
	public byte getwifiState()
	{
	    return wifiState;
	}

	public ECGDevice getSelectedECGDevice()
	{
	    return selectedECGDevice;
	}
	
	/**
	 * Replaces the current selection; passing null clears it.
	 */
	public void setSelectedECGDevice(ECGDevice selDevice)
	{
	    this.selectedECGDevice=selDevice;
	}
	
	public void setwifiState(byte wifiState)
	{
	    this.wifiState=wifiState;
	}

	public String getBpmNum() {
		return bpmNum;
	}

	public void setBpmNum(String bpmNum) {
		this.bpmNum = bpmNum;
	}

	public long getRecordingStart() {
		return recordingStart;
	}

	public void setRecordingStart(long recordingStart) {
		this.recordingStart = recordingStart;
	}

	public long getPauseTim() {
		return pauseTim;
	}

	public void setPauseTim(long pauseTim) {
		this.pauseTim = pauseTim;
	}

	public boolean isSignalFilterd() {
		return signalFilterd;
	}

	public void setSignalFilterd(boolean signalFilterd) {
		this.signalFilterd = signalFilterd;
	}

	public boolean isDispBpmRecTime() {
		return dispBpmRecTime;
	}

	public void setDispBpmRecTime(boolean dispBpmRecTime) {
		this.dispBpmRecTime = dispBpmRecTime;
	}

	public String getBpmStr() {
		return bpmStr;
	}

	public void setBpmStr(String bpmStr) {
		this.bpmStr = bpmStr;
	}

	public String getRecTimeStr() {
		return recTimeStr;
	}

	public void setRecTimeStr(String recTimeStr) {
		this.recTimeStr = recTimeStr;
	}

	public boolean getDispInfo() {
		return dispInfo;
	}

	public void setDispInfo(boolean dispInfo) {
		this.dispInfo = dispInfo;
	}

	public boolean getDispGlobe() {
		return dispGlobe;
	}

	public void setDispGlobe(boolean dispGlobe) {
		this.dispGlobe = dispGlobe;
	}

	public Object getSignalViewInstance() {
		return signalViewInstance;
	}

	public void setSignalViewInstance(Object signalViewInstance) {
		this.signalViewInstance = signalViewInstance;
	}

	public String getPatId() {
		return patId;
	}

	public void setPatId(String patId) {
		this.patId = patId;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patName) {
		this.patientName = patName;
	}
	
	/**
	 * Starts at 0 until setPrevAction stores a value.
	 */
	public int getPrevAction() {
		return prevAction;
	}

	public void setPrevAction(int prevActionValue) {
		this.prevAction = prevActionValue;
	}	
	
	public LocationManager getLocManager() {
		return locManager;
	}	
	
	public void setLocManager(LocationManager loocManager) {
		this.locManager = loocManager;
	}
	
	public String getLocProvider() {
		return locProvider;
	}	
	
	public void setLocProvider(String locProvider) {
		this.locProvider = locProvider;
	}
	
	public double getLatitude() {
		return latitude;
	}	
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}	
	
	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public ConnectivityManager getConnectivityManager() {
		return connectivityManager;
	}
	
	public void setConnectivityManager(ConnectivityManager connectivityManager) {
		this.connectivityManager = connectivityManager;
	}	
	
	public String getWifiMacAddress() {
		return wifiMacAddress;
	}
	
	public void setWifiMacAddress(String wifiMacAddress) {
		this.wifiMacAddress = wifiMacAddress;
	}	
	
	/**
	 * Returns the same map that was set, or null if the setter was never called.
	 */
	public HashMap<String, String> getRegisteredDevicesOnCloudHM() {
		return registeredDevicesOnCloudHM;
	}
	
	public void setRegisteredDevicesOnCloudHM(HashMap<String, String> registeredDevicesOnCloudHM) {
		this.registeredDevicesOnCloudHM = registeredDevicesOnCloudHM;
	}
	
}
