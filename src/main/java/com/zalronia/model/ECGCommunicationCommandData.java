/*
 * Tracks one command exchange with the device. The caller records the sent command and payloads,
 * then the first setResponse after a reset records the reply and its fate and notifies observers
 * with this object. Later responses are dropped until reset() puts the fate back to INIT, so each
 * new exchange needs a reset first.
 */
package com.zalronia.model;

import com.zalronia.service.CommunicationManager;

import java.util.ArrayList;
import java.util.Observable;

/**
 * Data Container for the updated Device Command Status, notifying its observers on changes
 */
public class ECGCommunicationCommandData extends Observable {
	
	private static final String LOG_TAG = ECGCommunicationCommandData.class.getSimpleName();
	
	public CommunicationManager.VALID_COMMAND getSentCommand() {
		return sentCommand;
	}

	public CommunicationManager.VALID_COMMAND getResponseCommand() {
		return responseCommand;
	}
	

	public int getResponseStatus() {
		return responseStatus;
	}

	public COMMAND_FATE getCommandFate() {
		return commandFate;
	}

	public short getPayload() {
		return payload;
	}
	
	public short getPayload2() {
		return payload2;
	}
	
	public ArrayList< Byte > getResponseExtraPayload() {
		return responseExtraPayload;
	}

	public void setResponseExtraPayload(ArrayList< Byte > pResponseExtraPayload) {
		this.responseExtraPayload = pResponseExtraPayload;
	}

	private CommunicationManager.VALID_COMMAND sentCommand;
	private CommunicationManager.VALID_COMMAND responseCommand;
	private int responseStatus;
	private COMMAND_FATE commandFate;
	private short payload;
	private short payload2;
	private ArrayList< Byte >responseExtraPayload;
	
	public ECGCommunicationCommandData() {
		
		reset();
	}
	
	/**
	 * Restores the waiting state without notifying observers: fate INIT, no sent or response
	 * command, payloads 0, response status -1 and no extra payload.
	 */
	public void reset() {
		
		this.commandFate = COMMAND_FATE.INIT;
		this.payload = 0; 
		this.payload2 = 0;
		this.sentCommand = null;
		this.responseCommand = null;
		this.responseStatus = -1;	
		this.setResponseExtraPayload(null);
	}
	
	public void setSentCommand(CommunicationManager.VALID_COMMAND pSentCommand) {
	
		this.sentCommand = pSentCommand;
	}
	
	public void setPayload(short pPayload) {
		
		this.payload = pPayload; 
	}

	public void setPayload2(short pPayload2) {
		this.payload2 = pPayload2; 
	}
	
	/**
	 * Only the first outcome after reset is kept, so a timeout or socket error set first wins over
	 * a reply that arrives later, and the reverse. The int command value is narrowed to its low
	 * byte before the lookup; for example, 0x1A5 becomes (byte)0xA5.
	 */
	public void setResponse(int pResponseCommandVal, int pResponseStatus, 
							COMMAND_FATE pCommandFate, ArrayList< Byte > pResponseExtraPayload) {
		
		// Set new value if and only if there isn't one already set
		if (this.commandFate == COMMAND_FATE.INIT) {
			
			CommunicationManager.VALID_COMMAND detectedResponseCommand = 
					CommunicationManager.VALID_COMMAND.getValidCommand((byte)pResponseCommandVal);
			
			this.commandFate = pCommandFate;
			this.responseCommand = detectedResponseCommand;
			this.responseStatus = pResponseStatus;
			this.responseExtraPayload = pResponseExtraPayload;
			
			setChanged();
			notifyObservers(this);
		}
	}
	
	@Override
	public String toString() {
		
		return this.getSentCommand() + " " + this.getResponseCommand() + " " + 
				this.getResponseStatus() + " " + this.getCommandFate();
	}
	
	/**
	 * INIT means no outcome yet; any other value blocks setResponse until reset().
	 */
	public enum COMMAND_FATE {
		
		INIT, GOT_RESPONSE, TIMED_OUT, 
		
		GENERAL_SOCKET_ERROR, OPERATION_STOPPED
	}
}
