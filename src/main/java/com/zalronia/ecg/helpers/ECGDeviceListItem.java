/*
 * Wraps an ECGDevice for a device list, giving it a fixed icon and two display strings: a title
 * from the friendly name or device type, and a description of firmware, channels, sampling rate
 * and operation mode. toString repeats the same steps, producing the title, one space, then the
 * description.
 */
package com.zalronia.ecg.helpers;

import com.zalronia.ecg.R;
import com.zalronia.model.ECGDevice;

public class ECGDeviceListItem {
	
	ECGDevice myEcgDev;
	private int mImageResId;

	public ECGDeviceListItem(ECGDevice pEcgDev)
	{
		this.myEcgDev = pEcgDev;
		// Each constructor sets the same drawable, so every item shows the same icon regardless of
		// device type.
		this.mImageResId = R.drawable.ecg_device_revc;	
	}

	public ECGDeviceListItem(ECGDevice.ECG_DEVICE_TYPE pDevType, ECGDevice.ECG_DEVICE_CHANNELS pDevChannels)
	{
		this.myEcgDev = new ECGDevice(pDevType, pDevChannels);
		this.mImageResId = R.drawable.ecg_device_revc;	
	}

	public ECGDeviceListItem(ECGDevice.ECG_DEVICE_TYPE pDevType, ECGDevice.ECG_DEVICE_CHANNELS pDevChannels, int pSampleRate)
	{
		this.myEcgDev = new ECGDevice(pDevType, pDevChannels, pSampleRate);
		this.mImageResId = R.drawable.ecg_device_revc;
	}

	public ECGDevice getDevice()
	{
		return this.myEcgDev;
	}

	public int getImageResId()
	{
		return this.mImageResId;
	}

	public String getTitle()
    {
			if (this == null)
				return "";

			StringBuilder outputStrBld = new StringBuilder();

			// A friendly name that is empty or only whitespace falls back to the device type; trim
			// is called on the result of getFriendlyName, so a null name would throw
			// NullPointerException.
			if (myEcgDev.getFriendlyName().trim().compareTo("") != 0)				
			{
				outputStrBld.append(myEcgDev.getFriendlyName().trim());
			}
			else
			{
				outputStrBld.append(myEcgDev.getDeviceType());
			}

			return outputStrBld.toString();
    }

	public String getDescription()
	{
			if (this == null)
				return "";

			StringBuilder outputStrBld = new StringBuilder();

			// The firmware part is written as "[version] " only when the trimmed version is
			// non-empty.
			if (myEcgDev.getFWVersion().trim().compareTo("") != 0)				
			{
				outputStrBld.append("[");
				outputStrBld.append(myEcgDev.getFWVersion().trim());
				outputStrBld.append("] ");
			}
			
			// Channels and rate are joined as channels, "ch@", rate, "Hz", so a rate of 500 ends
			// the part with "@500Hz".
			outputStrBld.append(myEcgDev.getDeviceChannels());
			outputStrBld.append("ch");
			outputStrBld.append("@");
			outputStrBld.append(myEcgDev.getSamplingRate());
			outputStrBld.append("Hz");
			
			// An unknown mode adds nothing; buffered mode adds " per " with the buffered duration
			// and "min ", for example " per 10min ", and real-time mode reuses that duration as a
			// flag: above zero gives "(Keep records)", zero or less gives "(Without records)".
			if (myEcgDev.getOperationMode() != ECGDevice.ECG_DEVICE_OPERATION_MODE.ECG_UNKNOWN_OPERATION_MODE)
			{
				outputStrBld.append(", ");
				outputStrBld.append(myEcgDev.getOperationMode());
				if (myEcgDev.getOperationMode() == ECGDevice.ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_BUFFERED)
				{
					outputStrBld.append(" per ");
					outputStrBld.append(myEcgDev.getBufferedModeDuration());
					outputStrBld.append("min ");
				}
				else if (myEcgDev.getOperationMode() == ECGDevice.ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_REAL_TIME)
				{
					if (myEcgDev.getBufferedModeDuration() > 0)
						outputStrBld.append(" (Keep records) ");
					else 
						outputStrBld.append(" (Without records) ");
				}
			}

			return outputStrBld.toString();
	 }

    /**
     * Built with the same steps as getTitle and getDescription rather than by calling them, so a
     * format change in either must be repeated here.
     */
    public String toString() 
    {
			if (this == null)
				return "";

			StringBuilder outputStrBld = new StringBuilder();

			if (myEcgDev.getFriendlyName().trim().compareTo("") != 0)				
			{
				outputStrBld.append(myEcgDev.getFriendlyName().trim());
			}
			else
			{
				outputStrBld.append(myEcgDev.getDeviceType());
			}

			outputStrBld.append(" ");
			
			if (myEcgDev.getFWVersion().trim().compareTo("") != 0)				
			{
				outputStrBld.append("[");
				outputStrBld.append(myEcgDev.getFWVersion().trim());
				outputStrBld.append("] ");
			}
			
			outputStrBld.append(myEcgDev.getDeviceChannels());
			outputStrBld.append("ch");
			outputStrBld.append("@");
			outputStrBld.append(myEcgDev.getSamplingRate());
			outputStrBld.append("Hz");
			
			if (myEcgDev.getOperationMode() != ECGDevice.ECG_DEVICE_OPERATION_MODE.ECG_UNKNOWN_OPERATION_MODE)
			{
				outputStrBld.append(", ");
				outputStrBld.append(myEcgDev.getOperationMode());
				if (myEcgDev.getOperationMode() == ECGDevice.ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_BUFFERED)
				{
					outputStrBld.append(" per ");
					outputStrBld.append(myEcgDev.getBufferedModeDuration());
					outputStrBld.append("min ");
				}
				else if (myEcgDev.getOperationMode() == ECGDevice.ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_REAL_TIME)
				{
					if (myEcgDev.getBufferedModeDuration() > 0)
						outputStrBld.append(" (Keep records) ");
					else 
						outputStrBld.append(" (Without records) ");
				}
			}

			return outputStrBld.toString();
    }

}
