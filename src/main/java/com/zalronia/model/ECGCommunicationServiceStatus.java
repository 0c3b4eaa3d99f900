/*
 * Holds the communication link state plus four counters (reconnections, socket timeouts, faulty
 * reads and ignored reads) and notifies observers with this object whenever the state or a counter
 * changes value. Each setter first compares with the stored value, so repeating the current value
 * sends nothing.
 */
package com.zalronia.model;

import java.util.Observable;

/**
 * Data Container for the updated Communication Service Status, notifying its observers on changes
 */
public class ECGCommunicationServiceStatus extends Observable {
	
	/**
	 * Gives short display labels, which the status toString below prints for the state.
	 */
	public static enum CONNECTION_STATUS {
	
		ATTEMPT_FAILED, SERVER_LOST, SOCKET_ERROR, ESTABLISHED, CLOSED, NOT_CONNECTED;
		
		@Override
		public String toString() {
			
			String retVal = null;
			
			switch (this) {
				
				case ATTEMPT_FAILED: {
					
					retVal = "Conn Failed"; 
					break;
				}
				case SERVER_LOST: {
					
					retVal = "Server Lost";
					break;
				}
				case SOCKET_ERROR: {
					
					retVal = "Socket Error";
					break;
				}
				case ESTABLISHED: {
					
					retVal = "Conn Establ";
					break;
				}
				case CLOSED : {
					
					retVal = "Conn Closed";
					break;
				}
				
				case NOT_CONNECTED : {
					
					retVal = "Not Connected";
					break;
				}
				
				default : {
					
					retVal = "Unknown";
					break;				
				}
			}
			
			return retVal;
		}
	};
	
	private CONNECTION_STATUS value;
	
	private long reconnectionsNumber = 0;
	private long timeoutSocketCount = 0;
	private long faultyReadAttemptsCount  = 0;
	private long ignoredReadDataCount = 0;
	
	public CONNECTION_STATUS getValue() {
		
		return value;
	}

	public void setValue(CONNECTION_STATUS pValue) {
		
		if (! this.value.equals(pValue)) {
			
			this.value = pValue;

			setChanged();
			notifyObservers(this);
		}
	}
	
	public long getReconnectionsNumber() {
		
		return reconnectionsNumber;
	}

	public void setReconnectionsNumber(long pReconnectionsNumber) {
		
		if (this.reconnectionsNumber != pReconnectionsNumber) {
			
			this.reconnectionsNumber = pReconnectionsNumber;	
			setChanged();
			notifyObservers(this);
		}		
	}
	
	public long getFaultyReadAttemptsCount() {
		
		return faultyReadAttemptsCount;
	}

	public void setFaultyReadAttemptsCount(long pFaultyReadAttemptsCount) {
	
		if (this.faultyReadAttemptsCount != pFaultyReadAttemptsCount) {
			
			this.faultyReadAttemptsCount = pFaultyReadAttemptsCount;
			setChanged();
			notifyObservers(this);
		}
	}
	
	public long getIgnoredReadDataCount() {
		
		return ignoredReadDataCount;
	}

	public void setIgnoredReadDataCount(long pIgnoredReadDataCount) {

		if (this.ignoredReadDataCount != pIgnoredReadDataCount) {
			
			this.ignoredReadDataCount = pIgnoredReadDataCount;
			setChanged();
			notifyObservers(this);
		}
	}
	
	public long getTimeoutSocketCount() {
	
		return timeoutSocketCount;
	}

	public void setTimeoutSocketCount(long pTimeoutSocketCount) {
		
		if (this.timeoutSocketCount != pTimeoutSocketCount) {
			
			this.timeoutSocketCount = pTimeoutSocketCount;	
			setChanged();
			notifyObservers(this);
		}
		
	}
	
	public ECGCommunicationServiceStatus() {
		
		reset();
	}
	
	/**
	 * Joins the state and the counters with "::"; for example, a fresh object prints Not
	 * Connected::0::0::0::0.
	 */
	@Override
	public String toString() {
		String retVal = "";
		
		if (this == null) {
			return retVal;
		} else {
			retVal += getValue() + "::" + getReconnectionsNumber() + "::" + getTimeoutSocketCount() + "::" +
					getFaultyReadAttemptsCount() + "::" + getIgnoredReadDataCount();
		}
		return retVal;
	}

	/**
	 * The state is set directly, so reset never notifies for it, but each counter goes through its
	 * setter. Resetting after 3 reconnections and 2 timeouts therefore sends two notifications,
	 * and each already shows NOT_CONNECTED because the state is written first. In the constructor
	 * the counters are already 0, so nothing is sent.
	 */
	public void reset() {
		
		this.value = CONNECTION_STATUS.NOT_CONNECTED;
		
		this.setReconnectionsNumber(0);
		this.setTimeoutSocketCount(0);
		this.setFaultyReadAttemptsCount(0);
		this.setIgnoredReadDataCount(0);
	}
}
