package com.zalronia.model;

import java.util.Observable;

/**
 * Observable counter of the downloaded lead payload size in bytes
 */
public class ECGCommunicationLeadPayloadData extends Observable {
	
	private long downloadedLeadPayloadBytes;
	
	public ECGCommunicationLeadPayloadData() {
		
		reset();
	}

	/**
	 * Keeps a long running total of int increments. Observers receive the new total, boxed as a
	 * Long.
	 */
	public void addToDownloadedSize(int bytesOfPayload) {
		
		downloadedLeadPayloadBytes += bytesOfPayload;
		setChanged();
		notifyObservers(downloadedLeadPayloadBytes);
	}

	/**
	 * Clears the total without notifying.
	 */
	public void reset() {
		
		downloadedLeadPayloadBytes = 0;
	}
}
