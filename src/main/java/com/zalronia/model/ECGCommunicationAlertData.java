/*
 * Holds the latest device alert type and payload and pushes each setAlert call to observers,
 * passing this object as the notification argument.
 */
package com.zalronia.model;

import java.util.Observable;

/**
 * Data Container for the updated Device Alert Status, notifying its observers on changes
 */
public class ECGCommunicationAlertData extends Observable {
	
	private static final String LOG_TAG = ECGCommunicationAlertData.class.getSimpleName();

	private int alertType;
	private int alertPayload;
	
	public ECGCommunicationAlertData() {
		
		reset();	
	}
		
	public int getAlertType() {
		
		return alertType;
	}
		
	/**
	 * Notifies on every call, even when type and payload are unchanged; reset() clears both to 0
	 * without notifying.
	 */
	public void setAlert(int pAlertType, int pAlertPayload) {
		
		this.alertType = pAlertType;
		this.alertPayload = pAlertPayload;
		
		setChanged();
		notifyObservers(this);
	}
	
	public int getAlertPayload() {
		
		return alertPayload;
	}
	
	public void reset() {
		
		this.alertType = 0;
		this.alertPayload = 0;
	}
}
