/*
 * Keeps the discovered ECG devices and notifies Observable listeners, passing the internal list
 * itself, when entries are added, refreshed or marked stale. All methods synchronize on the
 * instance. Per scan, addToList matches entries through ECGDevice's equals and refreshes a known
 * device only when its discovery timestamp differs. invalidateListAndNotifyObservers then clears
 * the fresh flag of devices found before the scan's end, and removeStaleEntries drops those
 * devices without notifying anyone.
 */
package com.zalronia.model;

import java.util.ArrayList;
import java.util.Observable;

public class ECGDiscoveredDeviceList extends Observable {

	private ArrayList<ECGDevice> devicesList;

	public ECGDiscoveredDeviceList() {
		devicesList = new ArrayList<ECGDevice>();
		reset();
	}

	/**
	 * Stores the caller's list rather than a copy and notifies even if nothing differs.
	 */
	public synchronized void setDevicesList(ArrayList<ECGDevice> devicesList) {
		this.devicesList = devicesList;
		setChanged();
		notifyObservers(devicesList);
	}

	public synchronized void addToList(ECGDevice pDevice) {
		boolean changesDone = false;

		if (devicesList.contains(pDevice)) {
			// Detect if adding depicts a different timestamp for the discovered
			// device
			// and if so then update that specific entry
			if (devicesList.get(devicesList.indexOf(pDevice))
					.getDiscoveredTimestampMS() != pDevice
					.getDiscoveredTimestampMS()) {
				ECGDevice storedDevice = devicesList.get(devicesList
						.indexOf(pDevice));
				// and then update the device (other than ID)
				storedDevice.setDiscoveredTimestampMS(pDevice
						.getDiscoveredTimestampMS());
				storedDevice.setFreshlyDiscovered(true);

				storedDevice.setAddrIP(pDevice.getAddrIP());
				storedDevice.setDeviceChannels(pDevice.getDeviceChannels());
				storedDevice.setSamplesPerADCInterval(pDevice
						.getSamplesPerADCInterval());
				storedDevice.setDeviceType(pDevice.getDeviceType());
				storedDevice.setSamplingRate(pDevice.getSamplingRate());
				storedDevice.setSendRate(pDevice.getSendRate());
				storedDevice.setOperationMode(pDevice.getOperationMode());
				storedDevice.setBufferedModeDuration(pDevice
						.getBufferedModeDuration());
				storedDevice.setWifi_connectivity_status(pDevice
						.getWifi_connectivity_status());
				storedDevice.setSimulation_function_status(pDevice
						.getSimulation_function_status());

				changesDone = true;
			}
		} else {
			devicesList.add(pDevice);
			changesDone = true;
		}

		if (changesDone) {
			setChanged();
			notifyObservers(devicesList);
		}
	}

	public synchronized void invalidateListAndNotifyObservers(
			long timestampOfEndingSession) {
		boolean changesMade = false;
		for (ECGDevice tmpDevice : devicesList) {
			// Strictly less than: a device stamped exactly at the given time stays fresh.
			if (tmpDevice.getDiscoveredTimestampMS() < timestampOfEndingSession) {
				tmpDevice.setFreshlyDiscovered(false);
				changesMade = true;
			}
		}

		// notify if changes were actually made
		if (changesMade) {
			setChanged();
			notifyObservers(devicesList);
		}
	}

	/**
	 * Will remove stale entries (not freshly discovered) from the list.
	 * Observers are not notified.
	 */
	public synchronized void removeStaleEntries() {
		// remove from the end to the beginning
		int startingSize = devicesList.size();

		// Walking backward means a removal never shifts entries that are still to be visited.
		for (int i = startingSize - 1; i >= 0; i--) {
			ECGDevice tmpDevice = devicesList.get(i);

			if (!tmpDevice.isFreshlyDiscovered()) {
				devicesList.remove(tmpDevice);
			}
		}
	}

	public synchronized String printAllEntries() {
		StringBuilder retStrBld = new StringBuilder();

		for (ECGDevice tmpDevice : devicesList) {
			retStrBld.append(tmpDevice);
			retStrBld.append("\r\n");
		}

		return retStrBld.toString();
	}

	public synchronized void reset() {
		// Sends no notification to observers.
		devicesList.clear();
	}

}
