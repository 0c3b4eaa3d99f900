package com.zalronia.util.observers;

import com.zalronia.model.ECGDiscoveryServiceStatus;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer of the status of the device discovery service
 * 
 * 
 */
public class DiscoveryStatusObserver implements Observer {

	@Override
	/**
	 * Observer implementation method
	 */
	public void update(Observable observable, Object data) {
		if (null != data) {
			// Null data is ignored; a non-null value of any other type throws ClassCastException.
			ECGDiscoveryServiceStatus.DISCOVERY_STATUS status = (ECGDiscoveryServiceStatus.DISCOVERY_STATUS) data;
		}
	}

}
