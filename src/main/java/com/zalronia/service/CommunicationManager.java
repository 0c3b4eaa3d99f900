/*
 * Holds one shared set of ECG model objects and drives two background sessions against a device: a
 * data session started by connect and a command session started by sendCommand, each on its own
 * thread, with at most one of each kind held at a time. Starting either kind stops and replaces
 * the earlier session of that kind. sendCommand packs an opcode and up to two 16-bit values into a
 * byte buffer and records the command in the shared command data before starting its thread.
 * disconnect, stop and destroy stop both sessions, and destroy also detaches observers and resets
 * every model object.
 */
package com.zalronia.service;

import com.zalronia.model.ECGCommConstants;
import com.zalronia.model.ECGCommunicationAlertData;
import com.zalronia.model.ECGCommunicationBatteryData;
import com.zalronia.model.ECGCommunicationChannelData;
import com.zalronia.model.ECGCommunicationCommandData;
import com.zalronia.model.ECGCommunicationFileTransferControl;
import com.zalronia.model.ECGCommunicationLeadPayloadData;
import com.zalronia.model.ECGCommunicationServiceStatus;
import com.zalronia.model.ECGCommunicationSessionInfoData;
import com.zalronia.model.ECGDevice;
import com.zalronia.service.threads.DeviceCommandSession;
import com.zalronia.service.threads.DeviceDataSession;

import java.util.Calendar;

//creating a singleton
public class CommunicationManager {
	/**
	 * Built on the first getInstance call and reused afterwards; the private constructor keeps
	 * other code from building a second one.
	 */
	private static CommunicationManager instance = null;
	/**
	 * The eight model objects below are created once in the constructor, and this class afterwards
	 * only resets them rather than replacing them.
	 */
	private ECGCommunicationServiceStatus connectionStatus;
	private ECGCommunicationChannelData channelData;
	private ECGCommunicationLeadPayloadData leadPayloadData;
	private ECGCommunicationBatteryData batteryData;
	private ECGCommunicationAlertData alertData;
	private ECGCommunicationCommandData commandData;
	private ECGCommunicationSessionInfoData sessionInfoData;
	private ECGCommunicationFileTransferControl fileTransferControl;
	/**
	 * Current data session; while it is non-null, isDataConnectionRunning reports true.
	 */
	private DeviceDataSession client;
	/**
	 * Current command session; each sendCommand or cancelCommand stops it before anything else
	 * happens.
	 */
	private DeviceCommandSession commandClient;
	private Thread ecgClientThread;
	private Thread ecgCommandThread;
	
	//data connection mode
	public static enum VALID_CONNECT_MODE {
		ONLINE_DATA_CONNECTION((byte) 0x01),
		FILE_TRANSFER_CONNECTION((byte) 0x02),
		ONLINE_DATA_CONNECTION_EXTENDED((byte) 0x03),
		FILE_TRANSFER_CONNECTION_PARTIAL_START_AT_SECOND((byte) 0x05),
		FILE_TRANSFER_CONNECTION_PARTIAL_START_AT_ADDRESS((byte) 0x06);
		
		private byte connMode;
		VALID_CONNECT_MODE(byte pConnMode) {
			connMode = pConnMode;
		}
		
		public byte getConnMode() {
			return connMode;
		}
	
	}

	/**
	 * Response codes a command can come back with, one byte each, running from 0x01 to 0x1D with
	 * no gaps.
	 */
	public static enum VALID_COMMAND_RESPONSE {
		COMMAND_OK((byte) 0x01),
		COMMAND_ERROR((byte) 0x02),
		COMMAND_INVALID((byte) 0x03),
		COMMAND_ERROR_NO_EXT_MEM_AVAIL((byte) 0x04),
		COMMAND_OK_SET_TO_MAX((byte) 0x05),
		COMMAND_ONGOING_CONN_SESSION_EXISTS((byte) 0x06),
		COMMAND_UNSUPPORTED_TARGET_MODE((byte) 0x07),
		COMMAND_DEVICE_NOT_READY((byte) 0x08),
		COMMAND_NOT_ENOUGH_MEMORY((byte) 0x09),
		COMMAND_MINI_HOLTER_RECORD_IN_PROGRESS((byte) 0x0A),
		COMMAND_NO_SUCH_RECORD_SESSION_ID((byte) 0x0B),
		COMMAND_NO_ACTIVE_RECORDING_SESSION((byte) 0x0C),
		COMMAND_ERROR_UNSUPPORTED_DUE_TO_FILE_TRANSFER_MODE((byte) 0x0D),
		COMMAND_ERROR_UNSUPPORTED_DUE_TO_REAL_TIME_CONNECTION_MODE((byte) 0x0E),
		COMMAND_RESP_ONGOING_RECORDING_SESSION_EXISTS((byte) 0x0F),
		COMMAND_RESP_ONGOING_FILE_TRANSFER_SESSION_EXISTS((byte) 0x10),
		COMMAND_RESP_ONGOING_DATA_CONNECTED_SESSION_EXISTS((byte) 0x11),
		COMMAND_RESP_ONGOING_SAMPLING_SESSION_EXISTS((byte) 0x12),
		COMMAND_RESP_COMMAND_NO_LONGER_SUPPORTED((byte) 0x13),
		COMMAND_RESP_DEVICE_NOT_IN_MINIHOLTER_MODE((byte) 0x14),
		COMMAND_RESP_FORCE_START_NOT_SUPPORTED_IN_MINIHOLTER_MODE((byte) 0x15),
		COMMAND_RESP_DEVICE_NOT_IN_FILE_TRANSFER_SESSION((byte) 0x16),
		COMMAND_RESP_COMMAND_NOT_SUPPORTED_IN_MEMORYLESS_MODE((byte) 0x17),
		COMMAND_RESP_COMMAND_ONLY_SUPPORTED_FOR_MRF24WG0MA_MODELS((byte) 0x18),
		COMMAND_RESP_DEVICE_IS_HOLTER_BUT_NOT_IN_RECORDING_SESSION((byte) 0x19),
		COMMAND_RESP_ERROR_DEVICE_MEMORY_IS_FULL((byte) 0x1A),
		COMMAND_RESP_ERROR_DEVICE_SESSIONS_LIMIT_REACHED((byte) 0x1B),
		COMMAND_RESP_ERROR_SESSION_INFO_AWRY_ON_DEVICE((byte) 0x1C),
		COMMAND_RESP_ERROR_INVALID_PARAMETERS_FOR_COMMAND((byte) 0x1D);
		
		private byte opCode;
		
		VALID_COMMAND_RESPONSE(byte pOpCode) {
			opCode = pOpCode;
		}
		
		public byte getOpCode() {
			return opCode;
		}
		
		/**
		 * Linear scan over all members for the raw byte: 0x05 gives COMMAND_OK_SET_TO_MAX, while a
		 * byte with no member, such as 0x00 or 0x1E, gives null, so callers must check for null.
		 */
		public static VALID_COMMAND_RESPONSE getValidCommand(byte pNumVal) {
			for (VALID_COMMAND_RESPONSE val : VALID_COMMAND_RESPONSE.values()) {
				if (val.opCode == pNumVal) {
					return val;
				}
			}
			return null;
		}
	}
	
	/**
	 * Opcodes that sendCommand writes into byte 0 of every buffer it builds.
	 */
	public static enum VALID_COMMAND {
		CHANGE_SAMPLE_RATE((byte)0xC1),
		CHANGE_NO_OF_CHANNELS((byte)0xC2),
		RESET_DATA_CONNECTION((byte)0xC3),
		RESET_COMMAND_CONNECTION((byte)0xC4),
		RETRIEVE_HOLTER_RECORDS((byte)0xC5),
		SWITCH_OPERATION_MODE((byte)0xC6),
		RESET_HOLTER_RECORDS((byte)0xC7),
		SEND_BAD_BLOCKS_NUM((byte)0xCA),
		OPEN_CONNECTION_SESSION((byte)0xCB),
		CLOSE_CONNECTION_SESSION((byte)0xCC),
		REMAINING_NAND_FLASH_MEM((byte)0xCD),
		NEW_MINIHOLTER_SESSION((byte)0xCE),
		STORED_SESSIONS_NUM((byte)0xCF),
		STORED_SESSION_BY_ID((byte)0xD0),
		STORED_SESSION_ACTIVE((byte)0xD1),
		FORCE_STOP_RECORD((byte)0xD2),
		FORCE_START_RECORD((byte)0xD3),
		GET_SESSION_INFO_BY_ID((byte)0xD4),
		GET_ALL_SESSION_INFO((byte)0xD5),
		GET_SESSION_INFO_ACTIVE((byte)0xD6),
		GET_CURRENT_BATTERY_READING((byte)0xD7),
		FILE_TRANSFER_CANCEL((byte)0xD8),
		GET_DEV_OPERATING_STATUS((byte)0xD9),
		ECG_PULSE_SIMULATION((byte)0xDA),
		ECG_WIFI_CONNECTIVITY_MODE((byte)0xDB),
		ECG_FORCE_SOFT_RESET((byte)0xDC),
		ECG_GRACEFUL_SHUTDOWN((byte)0xDD),
		ECG_RESTORE_FACTORY_DEFAULTS((byte)0xDE),
		NEW_CONNECTION_SESSION_EXT((byte)0xDF),
		FORCE_START_RECORD_EXT((byte)0xE0),
		STORED_SESSION_BY_ID_AND_SECONDS_EXT((byte)0xE1),
		STORED_SESSION_BY_ID_AND_ADDRESS_EXT((byte)0xE2),
		SWITCH_OPERATION_MODE_TO_HOLTER_EXT((byte)0xE4);
		
		private byte opCode;
		
		VALID_COMMAND(byte pOpCode) {
			opCode = pOpCode;
		}
		
		public byte getOpCode() {
			return opCode;
		}
		
		/**
		 * Same scan as the response lookup: 0xC1 gives CHANGE_SAMPLE_RATE, while unused values
		 * such as 0xC8 or 0xE3 give null.
		 */
		public static VALID_COMMAND getValidCommand(byte pNumVal) {
			for (VALID_COMMAND val : VALID_COMMAND.values()) {
				if (val.opCode == pNumVal) {
					return val;
				}
			}
			return null;
		}
	}

	public ECGCommunicationChannelData getChannelData() {
		return channelData;
	}

	public void setChannelData(ECGCommunicationChannelData channelData) {
		this.channelData = channelData;
	}

	public ECGCommunicationBatteryData getBatteryData() {
		return batteryData;
	}

	public void setBatteryData(ECGCommunicationBatteryData batteryData) {
		this.batteryData = batteryData;
	}
	
	public ECGCommunicationServiceStatus getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(ECGCommunicationServiceStatus connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public ECGCommunicationCommandData getCommandData() {
		return commandData;
	}

	public void setCommandData(ECGCommunicationCommandData commandData) {
		this.commandData = commandData;
	}

	public ECGCommunicationAlertData getAlertData() {
		return alertData;
	}

	public void setAlertData(ECGCommunicationAlertData alertData) {
		this.alertData = alertData;
	}

	public ECGCommunicationSessionInfoData getSessionInfoData() {
		return sessionInfoData;
	}

	public void setSessionInfoData(ECGCommunicationSessionInfoData sessionInfoData) {
		this.sessionInfoData = sessionInfoData;
	}
	
	public ECGCommunicationFileTransferControl getFileTransferControl() {
		return fileTransferControl;
	}

	public void setFileTransferControl(ECGCommunicationFileTransferControl fileTransferControl) {
		this.fileTransferControl = fileTransferControl;
	}
	
	public ECGCommunicationLeadPayloadData getLeadPayloadData() {
		return leadPayloadData;
	}

	public void setLeadPayloadData(ECGCommunicationLeadPayloadData leadPayloadData) {
		this.leadPayloadData = leadPayloadData;
	}



	/**
	 * Creates each model object once; connect and destroy later reset these same objects instead
	 * of creating new ones.
	 */
	private CommunicationManager() {
		setConnectionStatus(new ECGCommunicationServiceStatus());
		setChannelData(new ECGCommunicationChannelData());
		setLeadPayloadData(new ECGCommunicationLeadPayloadData());
		setBatteryData(new ECGCommunicationBatteryData());
		setAlertData(new ECGCommunicationAlertData());
		setCommandData(new ECGCommunicationCommandData());
		setFileTransferControl(new ECGCommunicationFileTransferControl());
		setSessionInfoData(new ECGCommunicationSessionInfoData());

	}
	
	/**
	 * Lazily builds the instance on the first call; every later call returns that same object.
	 */
	public static CommunicationManager getInstance() {
		if (instance == null) {
			instance = new CommunicationManager();
		}
		return instance;
	}
	
	public void disconnect() {
		// The command session goes first: stopping the data session sends its closing command
		// through a new command session, which must be left to reach the device.
		if (commandClient != null) {
			commandClient.stop(true);
			commandClient = null;
		}
		if (client != null) {
			client.stop(true);
			client = null;
		}
	}
	
	/**
	 * Reports false when no data session is held, without asking any session.
	 */
	public boolean isPaused() {
		return client != null ? client.isPaused() : false;
	}
	
	/**
	 * True as long as a session object is held, whether or not its thread is still alive;
	 * disconnect clears it and a new connect replaces it.
	 */
	public boolean isDataConnectionRunning() {
		return client != null;
	}
	
	public void connect(ECGDevice targetServerDevice, VALID_CONNECT_MODE connectMode, byte ecgSessionId) {
		// Does nothing unless the device is present, has a supported type and a known channel
		// count; a rejected device leaves any running session untouched.
		if ((targetServerDevice != null) && (targetServerDevice.getDeviceType() != ECGDevice.ECG_DEVICE_TYPE.UNSUPPORTED_DEV) && (targetServerDevice.getDeviceChannels() != ECGDevice.ECG_DEVICE_CHANNELS.ECG_UNKNOWN_CH)) {
			// Only one data session is kept, so an earlier one is stopped before its replacement
			// is built.
			if (client != null) {
				client.stop(true);
				client = null;
			}
			// Only the thread reference is dropped here, leaving the field free to hold the new
			// thread started below.
			if (ecgClientThread != null && ecgClientThread.isAlive()) {
				ecgClientThread = null;
			}
			// Every model object is reset before the new session is created, so values from the
			// previous connection are gone by the time its thread starts.
			getInstance().getConnectionStatus().reset();
			getInstance().getChannelData().reset();
			getInstance().getLeadPayloadData().reset();
			getInstance().getBatteryData().reset();
			getInstance().getAlertData().reset();
			getInstance().getCommandData().reset();
			getInstance().getSessionInfoData().reset();
			getInstance().getFileTransferControl().reset();
			client = new DeviceDataSession(targetServerDevice, connectMode, ecgSessionId);
			ecgClientThread = new Thread(client);
			ecgClientThread.start();
		}
	}
	
	public void sendCommand(ECGDevice targetServerDevice, VALID_COMMAND pCommand, short payload, short payload2) {
		// A null device makes the call a no-op; unlike connect, type and channel count are not
		// checked.
		if (targetServerDevice != null) {
			// Starting a command always stops the command session still in flight, so only the
			// latest command is being sent.
			if (commandClient != null) {
				commandClient.stop(true);
				commandClient = null;
			}
			if (ecgCommandThread != null && ecgCommandThread.isAlive()) {
				ecgCommandThread = null;
			}
			byte[] commandToSend = null;
			// These four commands use the long buffer carrying a timestamp; every other command
			// uses the short buffer.
			if ((pCommand == VALID_COMMAND.NEW_MINIHOLTER_SESSION) || (pCommand == VALID_COMMAND.NEW_CONNECTION_SESSION_EXT) ||
					(pCommand == VALID_COMMAND.FORCE_START_RECORD_EXT) || (pCommand == VALID_COMMAND.SWITCH_OPERATION_MODE_TO_HOLTER_EXT)) {
				commandToSend = new byte[ECGCommConstants.COMMAND_SEND_BUFFER_SIZE_MAX];
				switch (pCommand) {
				case NEW_MINIHOLTER_SESSION:
					commandToSend[0] = VALID_COMMAND.NEW_MINIHOLTER_SESSION.getOpCode();
					break;
				case NEW_CONNECTION_SESSION_EXT:
					commandToSend[0] = VALID_COMMAND.NEW_CONNECTION_SESSION_EXT.getOpCode();
					break;
				case FORCE_START_RECORD_EXT:
					commandToSend[0] = VALID_COMMAND.FORCE_START_RECORD_EXT.getOpCode();
					break;
				case SWITCH_OPERATION_MODE_TO_HOLTER_EXT:
					commandToSend[0] = VALID_COMMAND.SWITCH_OPERATION_MODE_TO_HOLTER_EXT.getOpCode();
					break;
				default:
					return;
				}
				// Byte 1 always holds the length of the buffer being sent.
				commandToSend[1] = (byte)ECGCommConstants.COMMAND_SEND_BUFFER_SIZE_MAX;
				// Local time at the moment the command is built; Calendar.MONTH counts from 0,
				// hence the +1, so January is sent as 1.
				Calendar now = Calendar.getInstance();
				byte dayNow = (byte) now.get(Calendar.DAY_OF_MONTH);
				byte monthNow = (byte) (now.get(Calendar.MONTH) + 1);
				short yearNow = (short) now.get(Calendar.YEAR);
				byte hourNow = (byte) now.get(Calendar.HOUR_OF_DAY);
				byte minNow = (byte) now.get(Calendar.MINUTE);
				byte secNow = (byte) now.get(Calendar.SECOND);
				byte flags = 0x00;
				// The flag byte is 1 only for NEW_MINIHOLTER_SESSION and
				// SWITCH_OPERATION_MODE_TO_HOLTER_EXT, and stays 0 for the other two long
				// commands.
				if ((pCommand == VALID_COMMAND.NEW_MINIHOLTER_SESSION) || (pCommand == VALID_COMMAND.SWITCH_OPERATION_MODE_TO_HOLTER_EXT)) {
					flags = 0x01;
				}
				
				commandToSend[2] = (byte) 0xFF;
				commandToSend[3] = (byte) 0xFF;
				commandToSend[4] = (byte) 0xFF;
				commandToSend[5] = (byte) 0xFF;
				commandToSend[6] = (byte) 0xFF;
				commandToSend[7] = (byte) 0xFF;
				commandToSend[8] = (byte) 0xFF;
				commandToSend[9] = (byte) 0xFF;
				// Date and time fill bytes 10 to 16; the year is the only two-byte field, stored
				// low byte first at 12 with the high byte at 13.
				commandToSend[10] = (byte) (dayNow & 0xFF);
				commandToSend[11] = (byte) (monthNow & 0xFF);
				commandToSend[12] = (byte) (yearNow & 0xFF);
				commandToSend[13] = (byte) ((yearNow >> 8) & 0xFF);
				commandToSend[14] = (byte) (hourNow & 0xFF);
				commandToSend[15] = (byte) (minNow & 0xFF);
				commandToSend[16] = (byte) (secNow & 0xFF);
				commandToSend[17] = (byte) 0xFF;
				commandToSend[18] = (byte) 0xFF;
				// Only payload is written in this layout, low byte first, so 0x1234 becomes 0x34
				// at 19 and 0x12 at 20; payload2 is recorded below but not placed in the buffer.
				commandToSend[19] = (byte) (payload & 0xFF);
				commandToSend[20] = (byte) ((payload >> 8) & 0xFF);
				commandToSend[21] = (byte) (flags & 0xFF);
				commandToSend[22] = 0;
			}
			else {
				commandToSend = new byte[ECGCommConstants.COMMAND_SEND_BUFFER_SIZE_MIN];
				commandToSend[0] = pCommand.getOpCode();
				commandToSend[1] = (byte) ECGCommConstants.COMMAND_SEND_BUFFER_SIZE_MIN; //always command size 7 bytes
				// Both values go low byte first; a negative short still splits into two bytes, for
				// example -2 gives 0xFE then 0xFF, because the mask keeps only the low eight bits
				// after the shift.
				commandToSend[2] = (byte) (payload & 0xFF);
				commandToSend[3] = (byte) ((payload >> 8) & 0xFF);
				commandToSend[4] = (byte) (payload2 & 0xFF);
				commandToSend[5] = (byte) ((payload2 >> 8) & 0xFF);
				commandToSend[6] = 0;
			}
			// The command and its values are stored in the shared command data before the thread
			// starts, so they are already in place when the session runs.
			getCommandData().reset();
			getCommandData().setSentCommand(pCommand);
			getCommandData().setPayload(payload);
			getCommandData().setPayload2(payload2);
			commandClient = new DeviceCommandSession(targetServerDevice, commandToSend);
			ecgCommandThread = new Thread(commandClient);
			ecgCommandThread.start();
		}
	}
	
	/**
	 * Stops the pending command and resets the shared command data; the data session is not
	 * touched.
	 */
	public void cancelCommand() {
		if (commandClient != null) {
			commandClient.stop(true);
			commandClient = null;
		}
		if (ecgCommandThread != null && ecgCommandThread.isAlive()) {
			ecgCommandThread = null;
		}
		getCommandData().reset();
	}

	public void start() {
		
	}

	public void pause() {
		
	}

	public void resume() {
		
	}

	/**
	 * Stops both sessions through disconnect, keeping the model objects and their observers.
	 */
	public void stop() {
		disconnect();
	}

	
	/**
	 * Removes observers before resetting the models, so no listener stays attached, then stops
	 * both sessions; the instance itself remains and can connect again.
	 */
	public void destroy() {
		getInstance().getChannelData().deleteObservers();
		getInstance().getLeadPayloadData().deleteObservers();
		getInstance().getConnectionStatus().deleteObservers();
		getInstance().getBatteryData().deleteObservers();
		getInstance().getAlertData().deleteObservers();
		getInstance().getCommandData().deleteObservers();
		getInstance().getSessionInfoData().deleteObservers();
		getInstance().getFileTransferControl().deleteObservers();
		getInstance().getConnectionStatus().reset();
		getInstance().getChannelData().reset();
		getInstance().getLeadPayloadData().reset();
		getInstance().getBatteryData().reset();
		getInstance().getAlertData().reset();
		getInstance().getCommandData().reset();
		getInstance().getSessionInfoData().reset();
		getInstance().getFileTransferControl().reset();
		disconnect();
	}

}
