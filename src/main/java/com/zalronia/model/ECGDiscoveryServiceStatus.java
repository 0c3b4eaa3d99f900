package com.zalronia.model;

import java.util.Observable;

/**
 * Status of service (running/stopped/failed)
 */
public class ECGDiscoveryServiceStatus extends Observable {

	public enum DISCOVERY_STATUS {
		RUNNING, STOPPED, FAILED
	}

	private DISCOVERY_STATUS value;

	public DISCOVERY_STATUS getValue() {
		return value;
	}

	/**
	 * Notifies only when the status actually differs; setting the current status does nothing.
	 */
	public void setValue(DISCOVERY_STATUS value) {
		if (!this.value.equals(value)) {

			this.value = value;

			// update the observable object and notify its observers that the
			// value has changed
			setChanged();
			notifyObservers(value);
		}
	}

	public ECGDiscoveryServiceStatus() {
		reset();
	}

	@Override
	public String toString() {
		if (this == null) {
			return "";
		}

		StringBuilder strBld = new StringBuilder();
		strBld.append(getValue());
		return strBld.toString();
	}

	/**
	 * Sets STOPPED without notifying. The constructor relies on this, so value is never null at
	 * first use.
	 */
	public void reset() {
		value = DISCOVERY_STATUS.STOPPED;
	}

}
