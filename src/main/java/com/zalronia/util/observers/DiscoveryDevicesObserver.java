package com.zalronia.util.observers;

import com.zalronia.ecg.helpers.AppState;
import com.zalronia.model.ECGCommConstants;
import com.zalronia.model.ECGDevice;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes changes in the list of discovered devices and updates the UI when
 * devices are available
 * 
 * 
 */
public class DiscoveryDevicesObserver implements Observer {
	// The array holding the discovered devices at any moment
	private ArrayList<ECGDevice> deviceFoundList;

	public DiscoveryDevicesObserver() {
		setDeviceFoundList(new ArrayList<ECGDevice>());
	}

	@Override
	/**
	 * Observer implementation method
	 */
	public void update(Observable observable, Object data) {
		// A null notification leaves both lists unchanged.
		if (null != data) {
			// Only the list is cast here; an element of another type fails in the loop below.
			ArrayList<ECGDevice> updtList = ArrayList
					.class.cast(data);
			// rebuilding the devices list from the demo devices and the
			// freshly discovered ones
			ArrayList<ECGDevice> devicesList = new ArrayList<ECGDevice>();
			// The app list is rebuilt on every notification, so the three demo devices always come
			// first.
			devicesList.add(ECGCommConstants.DEMO_DEVICE_1CH);
			devicesList.add(ECGCommConstants.DEMO_DEVICE_6CH);
			devicesList.add(ECGCommConstants.DEMO_DEVICE_12CH);
			for (ECGDevice iDev : updtList) {
				// Other devices are left out of the app list but still kept in the found list.
				if (iDev.isFreshlyDiscovered())
					devicesList.add(iDev);
			}
			// Handed over only once complete, so a refresh on the UI thread never reads a list that
			// is still being filled.
			AppState.getInstance().setdevicesList(devicesList);
			// The refresh is posted to the activity's UI thread and reads the app list when it
			// runs.
			AppState.getInstance().getstartActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppState.getInstance().getstartActivity().updateDiscoveredDevicesList();
				}
			});

			// The contents are copied, so later changes to the notified list do not reach this
			// one.
			getDeviceFoundList().clear();
			getDeviceFoundList().addAll(updtList);
		}
	}

	/**
	 * Accessor for the list holding the discovered devices
	 * 
	 * @return the discovered devices
	 */
	public ArrayList<ECGDevice> getDeviceFoundList() {
		return deviceFoundList;
	}

	/**
	 * Auxiliary method to initialize the list at constructor
	 * 
	 * @param deviceFoundList
	 *            the list of discovered devices
	 */
	private void setDeviceFoundList(ArrayList<ECGDevice> deviceFoundList) {
		this.deviceFoundList = deviceFoundList;
	}
}
