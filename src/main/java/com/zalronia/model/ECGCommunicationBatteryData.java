/*
 * Holds the latest battery reading from the device (raw value, percentage, level state and
 * charging state) and notifies observers with this object whenever setBatteryValue is called.
 */
package com.zalronia.model;

import java.util.Observable;

/**
 * Data Container for the updated Device Battery Status, notifying its observers on changes
 */
public class ECGCommunicationBatteryData extends Observable {	
	
	private static final String LOG_TAG = ECGCommunicationBatteryData.class.getSimpleName();

	private int rawBatteryValue;
	private short batteryPercentage;
	private ECGDevice.ECG_DEVICE_BATTERY_LEVEL_STATE batteryLevelStatus;
	private ECGDevice.ECG_DEVICE_BATTERY_CHARGING_STATE batteryChargingStatus;
	
	public ECGCommunicationBatteryData() {
		
		reset();
	}
	
	public short getBatteryPercentageValue() {
		
		return batteryPercentage;
	}
	
	public ECGDevice.ECG_DEVICE_BATTERY_LEVEL_STATE getBatteryLevelStatus() {
		
		return batteryLevelStatus;
	}
		
	public ECGDevice.ECG_DEVICE_BATTERY_CHARGING_STATE getBatteryChargingStatus() {
		
		return batteryChargingStatus;
	}
	
	/**
	 * All four fields are replaced together before the notification, so an observer sees one
	 * consistent reading. Observers are notified even if nothing changed.
	 */
	public void setBatteryValue(int pRawBatteryValue, short pBatteryPercentage, 
								ECGDevice.ECG_DEVICE_BATTERY_LEVEL_STATE pBatteryLevelStatus,
								ECGDevice.ECG_DEVICE_BATTERY_CHARGING_STATE pBatteryChargingStatus) {
		
		rawBatteryValue = pRawBatteryValue;
		this.batteryPercentage = pBatteryPercentage;
		this.batteryLevelStatus = pBatteryLevelStatus;
		this.batteryChargingStatus = pBatteryChargingStatus;
		
		setChanged();
		notifyObservers(this);
	}
	
	public int getRawBatteryValue() {
		
		return rawBatteryValue;
	}
	
	/**
	 * Restores the zero and undefined start values without notifying observers. The constructor
	 * calls it, so the enum fields start non-null.
	 */
	public void reset() {
		
		rawBatteryValue = 0;
		batteryPercentage = 0;
		batteryLevelStatus = ECGDevice.ECG_DEVICE_BATTERY_LEVEL_STATE.BATTERY_INIT_UNDEFINED_LEVEL_STATE;
		batteryChargingStatus = ECGDevice.ECG_DEVICE_BATTERY_CHARGING_STATE.BATTERY_CHARGE_INIT_UNDEFINED_CHARGING_STATE;
	}
}
