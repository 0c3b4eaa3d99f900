/*
 * Runs searches for ECG devices, either once on a plain thread or repeatedly on a scheduled
 * executor, and exposes a shared device list and discovery status through one lazily created
 * instance. launchDiscovery starts a session only when none is held, and cancelDiscovery stops and
 * clears it so another launch can follow.
 */
package com.zalronia.service;

import com.zalronia.model.ECGDiscoveredDeviceList;
import com.zalronia.model.ECGDiscoveryServiceStatus;
import com.zalronia.service.threads.DeviceSearchSession;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DiscoveryManager {
	private static final String LOG_TAG = "DiscoveryManager";
	//creating a singleton
	private static DiscoveryManager instance = null;
	/**
	 * Starts as ONE_SHOT; PERIODIC_POLL also needs a positive period to take effect.
	 */
	private DISCOVERY_MODE discoveryMode;
	private ECGDiscoveredDeviceList deviceList;
	private ECGDiscoveryServiceStatus discoveryStatus;
	private Thread ecgDeviceDiscoverSessionThread;
	private ScheduledThreadPoolExecutor stpe;
	private DeviceSearchSession currentDiscoverySession;
	/**
	 * Zero by default, which makes a periodic launch fall back to a single run on its own thread.
	 */
	private int periodInMilliseconds = 0;

	public DISCOVERY_MODE getDiscoveryMode() {
		return discoveryMode;
	}

	public void setDiscoveryMode(DISCOVERY_MODE discoveryMode) {
		this.discoveryMode = discoveryMode;
	}

	public ECGDiscoveryServiceStatus getDiscoveryStatus() {
		return discoveryStatus;
	}

	public void setDiscoveryStatus(ECGDiscoveryServiceStatus discoveryStatus) {
		this.discoveryStatus = discoveryStatus;
	}

	public ECGDiscoveredDeviceList getDeviceList() {
		return deviceList;
	}

	private void setDeviceList(ECGDiscoveredDeviceList deviceList) {
		this.deviceList = deviceList;
	}


	public static enum DISCOVERY_MODE {PERIODIC_POLL, ONE_SHOT};
		
	public int getPeriodInMilliseconds() {
		return periodInMilliseconds;
	}

	public void setPeriodInMilliseconds(int periodInMilliseconds) {
		this.periodInMilliseconds = periodInMilliseconds;
	}

	private DiscoveryManager() {
		setDiscoveryMode(DISCOVERY_MODE.ONE_SHOT);
		setDiscoveryStatus(new ECGDiscoveryServiceStatus());
		setDeviceList(new ECGDiscoveredDeviceList());
		// Up to five core threads; cancelDiscovery shuts it down, and launchDiscovery rebuilds it
		// when needed.
		stpe = new ScheduledThreadPoolExecutor(5);
	}
	
	public static DiscoveryManager getInstance() {
		if (instance == null) {
			instance = new DiscoveryManager();
		}
		return instance;
	}
	
	public boolean isDiscoveryRunning() {
		// True only while the status object reports RUNNING; launchDiscovery itself does not set
		// this value.
		return discoveryStatus.getValue() == ECGDiscoveryServiceStatus.DISCOVERY_STATUS.RUNNING;
	}
	
	public void launchDiscovery() {
		// A held session blocks new launches in both modes, so after a one-shot run ends,
		// cancelDiscovery must be called before the next launch.
		if (currentDiscoverySession == null) {
			if (ecgDeviceDiscoverSessionThread != null && ecgDeviceDiscoverSessionThread.isAlive()) {
				ecgDeviceDiscoverSessionThread = null;
			}
			currentDiscoverySession = new DeviceSearchSession();
			if (getDiscoveryMode() == DISCOVERY_MODE.PERIODIC_POLL && periodInMilliseconds > 0) {
				if (stpe.isShutdown()) {
					stpe = new ScheduledThreadPoolExecutor(5);
				}
				// The first run starts at once, and each later run begins the given period after
				// the previous one ends, e.g. 5000 ms between the end of one search and the start
				// of the next.
				stpe.scheduleWithFixedDelay(currentDiscoverySession, 0, periodInMilliseconds, TimeUnit.MILLISECONDS);
			}
			else {
				ecgDeviceDiscoverSessionThread = new Thread(currentDiscoverySession);
				ecgDeviceDiscoverSessionThread.start();
			}
		}
	}
	
	public void cancelDiscovery() {
		// Shuts the executor down even after a one-shot launch; the next periodic launch then
		// creates a fresh one.
		if (currentDiscoverySession != null) {
			currentDiscoverySession.stop();
			stpe.shutdownNow();
			currentDiscoverySession = null;
		}
	}
	
	
	public void start() {
		
	}

	public void pause() {
		
	}

	public void resume() {
		
	}

	public void stop() {
		cancelDiscovery();
	}
	
	/**
	 * Observers are removed first, then the search is cancelled and both models are reset.
	 */
	public void destroy() {
		getInstance().getDeviceList().deleteObservers();
		getInstance().getDiscoveryStatus().deleteObservers();
		cancelDiscovery();
		getInstance().getDeviceList().reset();
		getInstance().getDiscoveryStatus().reset();
	}
}
