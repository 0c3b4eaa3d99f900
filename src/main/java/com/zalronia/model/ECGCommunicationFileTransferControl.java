/*
 * Holds the current file transfer control state as a FILE_TRANSFER_CTRL value and notifies
 * observers only when it actually changes. The nested enum maps each state to and from its numeric
 * code and a display string.
 */
package com.zalronia.model;

import java.util.Observable;

/**
 * Observable holder of the device file transfer control status
 */
public class ECGCommunicationFileTransferControl extends Observable {
	
	public enum FILE_TRANSFER_CTRL {
		
		IDLE_NO_TRANSFER(0x00), FILE_TRANSFER_STARTED(0x0A), FILE_TRANSFER_COMPLETE(0x0B),
		FILE_TRANSFER_CHECKSUM(0x0C);
		
		private int numVal;
		
		FILE_TRANSFER_CTRL(int pNumVal) {
			
			numVal = pNumVal;
			
		}
		public int getNumVal() {
			
			return numVal;
		}
		
		/**
		 * Scans all constants in turn and returns null when no code matches; for example, 0x0B
		 * gives FILE_TRANSFER_COMPLETE, while 0x0D gives null.
		 */
		public static FILE_TRANSFER_CTRL getECGFileTransferCtrl(int pNumVal) {
			
			FILE_TRANSFER_CTRL retVal = null;
			
			for (FILE_TRANSFER_CTRL curVal : FILE_TRANSFER_CTRL.values()) {
				
				if (curVal.numVal == pNumVal) {
					
					retVal = curVal;
					break;
				}
			}
 			return retVal;
 		}	
		
		@Override
		public String toString() {
			
			String retVal = null;
			
			switch (this) {
				
				case IDLE_NO_TRANSFER: {
					
					retVal = "No Transfer"; 
					break;
				}
				case FILE_TRANSFER_STARTED: {
					
					retVal = "File Transfer Started";
					break;
				}
				case FILE_TRANSFER_CHECKSUM: {
					
					retVal = "File Transfer Checksum";
					break;
				}
				case FILE_TRANSFER_COMPLETE: {
					
					retVal = "File Transfer Complete";
					break;
				}
				
				default : {
					
					retVal = "Unknown";
					break;				
				}
			}
			
			return retVal;
		}
	}

	private FILE_TRANSFER_CTRL value;

	public FILE_TRANSFER_CTRL getValue() {
		
		return value;
	}

	/**
	 * Null and the current value are ignored without notification, so passing the lookup result
	 * for an unknown code leaves the state as it was.
	 */
	public void setValue(FILE_TRANSFER_CTRL pValue) {
		
		if (pValue != null && ! this.value.equals(pValue)) {
			
			this.value = pValue;
	
			setChanged();
			notifyObservers(this);
		} else {
			
			return;
		}
	}
	
	public ECGCommunicationFileTransferControl() {
		
		reset();
	}
	
	@Override
	public String toString() {
		String retVal = "";
		
		if (this == null) {
			return retVal;
		} else {
			retVal += getValue();
		}
		return retVal;
	}

	/**
	 * Sets IDLE_NO_TRANSFER without notifying. The constructor calls it so that value is non-null
	 * before setValue compares against it.
	 */
	public void reset() {
		
		this.value = FILE_TRANSFER_CTRL.IDLE_NO_TRANSFER;
	}
}
