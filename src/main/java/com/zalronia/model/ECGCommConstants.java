/*
 * Shared constants for talking to the ECG device: message labels, packet and buffer sizes, bit
 * masks, ports, retry limits, timeouts and three preset demo devices. As interface fields they are
 * all implicitly static and final, and implementing classes can use them unqualified.
 */
package com.zalronia.model;

public interface ECGCommConstants {	

	// ALERT MASKS
	
	public static final int ALERT_GENERIC = 0x17;
	public static final int ALERT_MEM_FULL = 0x13;	
		
	public static final int ALERT_DEBUG_GENERIC = 0x01;	
	public static final int ALERT_DEBUG_CURR_BLOCK_1 = 0x1B;
	public static final int ALERT_DEBUG_CURR_BLOCK_2 = 0x1F;
	public static final int ALERT_DEBUG_CURR_BLOCK_3 = 0x23;
	public static final int ALERT_DEBUG_CURR_BLOCK_4 = 0x27;
	public static final int ALERT_DEBUG_CURR_SESSION = 0x2B;
	public static final int ALERT_DEBUG_SEND_SESSION = 0x2F;
	
	// BATTERY 
	
	public static final int BATTERY_MASK = 0x3B;
	/**
	 * 0x0A is 10 in decimal; it is declared short, unlike the int alert and battery masks.
	 */
	public static final short BATTERY_AVG_WINDOW = 0x0A;
	
	// INVALID SESSION ID
	public static final byte INVALID_SESSION_ID = (byte)0xFF;
	
	// DATA TRANSMISSION ONLINE
	public static final int ONLINE_DATA_TRANSFER_END_OF_TRANSMISSION = 0x0B;
	
	// RECEIVE BUFFER SIZE
	public static final short RECV_BUFF_SIZE = 4 * 1024;
	
	// MESSAGE LABELS	
	public static final String LABEL_DiscoveryREQMsg = new String("AQ");
	/**
	 * Each label is built with new String, so it is a distinct object from an equal literal;
	 * compare received labels with equals(), because == against a literal gives false.
	 */
	public static final String LABEL_DiscoveryRESPMsg = new String("AD");
	public static final String LABEL_ADVReconnectPMsg = new String("DA");
	public static final String LABEL_SessionInfoRESPMsg = new String("SI");
	
	public static final String LABEL_ECGLeadDataMessage = new String("EL");
	public static final String LABEL_BatteryDataMessage = new String("BT");
	public static final String LABEL_AlertMessage = new String("AL");
	public static final String LABEL_DebugMessage = new String("DG");
	
	public static final String LABEL_FileTransferControlMessage = new String("FT");
	public static final String LABEL_OnlineDataTransmissionControlMessage = new String("DT");
	
	// SIZES
	public static final byte SIZE_OF_DATAPACKET_HEADER = 6;
	/**
	 * The header (6) plus the trailing characters (1) come to 7 bytes. These byte-typed sizes must
	 * stay at or below 127, or the declarations stop compiling without a cast.
	 */
	public static final byte SIZE_OF_DATAPACKET_TRAILING_CHARS = 1;
	public static final byte SIZE_OF_SESSION_INFO_SERIALIZED = 39;
	
	/**
	 * Single-bit tests: 0x01 is bit 0 and 0x08 is bit 3, so a flags byte of 0x09 matches both
	 * masks when ANDed with each.
	 */
	public static final byte IsHolterSessionBitMask = (byte)0x01;
	public static final byte IsCurrentlyActiveSessionBitMask = (byte)0x08;	
	
	/**
	 * Declared short like the buffer sizes below, so values up to 32767 fit; the receive buffer
	 * size above is 4 * 1024 = 4096, four times this limit.
	 */
	public static final short MAX_ALLOWED_SIZE_OF_VALID_PACKET = 1024;
	
	public static final short	COMMAND_SEND_BUFFER_SIZE_MIN = 7;		
	public static final short	COMMAND_SEND_BUFFER_SIZE_MID = 13;		
	public static final short	COMMAND_SEND_BUFFER_SIZE_MAX = 23;		
	public static final short 	COMMAND_RCV_BUFFER_BASIC_HEADER_SIZE = 5;
	public static final short 	COMMAND_RCV_BUFFER_MAX_SIZE = 44;
	public static final short 	COMMAND_DISCOVERY_REQ_BUFFER_MAX_SIZE = 20;
	
	// NUMBER OF SAMPLES PER LEAD IN A PACKET LEADS BATCH
	public static final int SAMPLES_PER_PACKET_LEADS_BATCH = 8;
	
	// NUMBER OF BYTES PER BATCH OF RAW ECG SIGNALS RECEIVED BY THE DEVICE
	public static final int BYTES_PER_PACKET_LEADS_BATCH = 10;	
	
	// DEFAULT ECG DEVICE IP ADDRESS //	
	
	public static final String DEFAULT_SERV_IP4_ADDR = "192.168.1.1";
	
	// DEFAULT ECG DEVICE DATA SERVER PORT //
	public static final int DEFAULT_ECG_DEVICE_SERVER_PORT = 6653;
	public static final int DEFAULT_ECG_DEVICE_COMMAND_PORT = 6655;
	
	public static final short MAX_DATA_CONNECTION_ATTEMPTS = 3;
	public static final short MAX_COMMAND_CONNECTION_ATTEMPTS = 2;
	
	public static final int ecgLeadsBaseLine = 388;
	
	public static final String CURRENT_ECG_DEVICE_FIRMWARE = "00.07.03";
	
	/**
	 * Both waits are in milliseconds: 4000 is 4 seconds and 20000 is 20 seconds.
	 */
	public static final int MILLISECONDS_FOR_DATA_WAIT_RESPONSE = 4000;
	public static final int MILLISECONDS_FOR_DISCOVERY_WAIT_RESPONSE = 20000;
	
	// Discovery REQ and Response messages flavor
	public static final short UDP_ANNOUNCE_PORT = 30303;	
	
	public static final short ECG_SIGNAL_NUM_FOR_12CH = 8;
	public static final short ECG_SIGNAL_NUM_FOR_6CH = 2;
	
	public static final short MAX_DATA_TOLERATED_FAULTY_SOCKET_READS = 3;
	/**
	 * 2000 ms, so the default gap between periodic scans is 2 seconds.
	 */
	public static final int DEFAULT_MILLISECONDS_BETWEEN_PERIODIC_SCANS = 2000;
	
	public static final short UDP_ANNOUNCE_RECEIVE_BUFFER_SIZE = 106;
	
	/**
	 * The 88-byte minimum is 18 bytes below the 106-byte announce receive buffer size.
	 */
	public static final short UDP_ANNOUNCE_RESPONSE_MIN_SIZE = 88;
		
	public static final short RETRIES_FOR_DISCOVERY = 1;
	
	/* Default ECG Devices */
	public static final ECGDevice DEMO_DEVICE_1CH = new ECGDevice(ECGDevice.ECG_DEVICE_TYPE.ECG_DEMO, 
																ECGDevice.ECG_DEVICE_CHANNELS.ECG_1CH, 1000);
	
	/**
	 * Each demo device is created once, when the interface is initialised, and every read of the
	 * constant yields that same instance.
	 */
	public static final ECGDevice DEMO_DEVICE_6CH = new ECGDevice(ECGDevice.ECG_DEVICE_TYPE.ECG_DEMO, 
																ECGDevice.ECG_DEVICE_CHANNELS.ECG_6CH, 400);
	
	public static final ECGDevice DEMO_DEVICE_12CH = new ECGDevice(ECGDevice.ECG_DEVICE_TYPE.ECG_DEMO, 
																ECGDevice.ECG_DEVICE_CHANNELS.ECG_12CH, 400);
}
