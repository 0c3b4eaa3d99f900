package com.zalronia.model;

import java.util.Observable;

/**
 * Observable forwarding each incoming ECG datum to its observers
 */
public class ECGCommunicationChannelData extends Observable {
	
	public ECGCommunicationChannelData() {
		
		reset();
	}

	/**
	 * Nothing is stored here. Each datum only passes through to observers at the time it is added.
	 */
	public void addToIncomingData(ECGData pDatum) {
		
		setChanged();
		notifyObservers(pDatum);
	}

	public void reset() {
		
	}
}
