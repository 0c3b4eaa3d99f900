/*
 * Runs on its own thread to stream ECG samples from a device over a TCP socket, reconnecting when
 * a read fails or times out. The constructor picks how many leads arrive per frame from the
 * device's channel count and sets battery bounds per device type. run announces a new session
 * through CommunicationManager, connects through connectWithRetries and setupConnection, and
 * decodes two-byte words in a read loop. Lead values are gathered until every expected lead has
 * arrived, then converted to channels and queued on the manager, while battery and alert words go
 * to the manager's battery and alert holders. stop clears isRunning, which ends both the read loop
 * and the retry loops, and closes the stream and socket.
 */
package com.zalronia.service.threads;

import com.zalronia.ecg.helpers.ApiCompatibilityUtils;
import com.zalronia.ecg.helpers.ECGLeadsToChannelsConversionUtils;
import com.zalronia.model.ECGCommConstants;
import com.zalronia.model.ECGCommunicationServiceStatus;
import com.zalronia.model.ECGData;
import com.zalronia.model.ECGDevice;
import com.zalronia.service.CommunicationManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceDataSessionLegacy implements Runnable{

    private static final String LOG_TAG = DeviceDataSessionLegacy.class.getSimpleName();
	//internal
	private volatile boolean isRunning = false;
	/**
	 * Number of leads carried per frame; bits 0 to incomingLeadNum-1 of the completion mask in run
	 * stand for leads 1 to incomingLeadNum.
	 */
	int incomingLeadNum;
	final ECGDevice connDevice;
	final String serverAddr;
    Socket socket;
    DataInputStream dis;
    /**
     * Counters kept for the life of this object and published to the manager's connection status
     * each time they grow; a reconnect does not reset them.
     */
    private long reconnectionsWithinSessionCount = 0;
    private long faultyReadAttemptsCount = 0;
    private long ignoredReadDataCount = 0;
    private long timeoutSocketCount = 0;

    /**
     * Latest 10-bit value for each incoming lead, indexed by lead number minus one; a lead seen
     * twice before its frame completes keeps only the newer value.
     */
    final short[] data;
    private final int numOfChannels;
    /**
     * Output buffer of numOfChannels entries, handed to the conversion helper together with data
     * for each completed frame.
     */
    int[] samples;
    private boolean paused;

    /**
     * Holds the last BATTERY_AVG_WINDOW battery readings, written in place at
     * batteryDataWindowIndex; run fills it with zeros before reading.
     */
    private final ArrayList<Integer> baterryWindowValuesList = new ArrayList<>(ECGCommConstants.BATTERY_AVG_WINDOW);

	public boolean isPaused() {
		return paused;
	}

    //Wifi Advertising block - first 6 Bytes of TCP stream. The first two bytes are "D" and "A".
    final byte[] advHeaderPrefix= {0x44 , 0x41 , 0x00 , 0x00 , 0x0D , 0x0A};

	/**
	 * Sizes data and samples from the device's channel count and precomputes the battery range;
	 * isRunning is set here so connectWithRetries and run can loop.
	 */
	public DeviceDataSessionLegacy(ECGDevice selectedDevice) {
        dis = null;
		incomingLeadNum = 0;
        connDevice = selectedDevice;
        numOfChannels = connDevice.getDeviceChannels().getNumVal();
        // 6 channels come from 2 incoming leads and 12 from 8; any other count is read as 2 leads.
        switch(numOfChannels){
            case 6:
                this.incomingLeadNum = 2;
                this.data = new short[incomingLeadNum];
                this.samples = new int[numOfChannels];
                break;
            case 12:
                this.incomingLeadNum = 8;
                this.data = new short[incomingLeadNum];
                this.samples = new int[numOfChannels];
                break;
            default:
                this.incomingLeadNum = 2;
                this.data = new short[incomingLeadNum];
                this.samples = new int[numOfChannels];

		}
        this.serverAddr = selectedDevice.getAddrIP();
        this.paused = false;
        this.isRunning = true;
        MAX_BATTERY_VALUE_HM = new HashMap<>();
        LOW_BATTERY_VALUE_HM = new HashMap<>();
        MAX_BATTERY_VALUE_HM.put(ECGDevice.ECG_DEVICE_TYPE.DEVELOPER_OLIMEX, 1020);
        LOW_BATTERY_VALUE_HM.put(ECGDevice.ECG_DEVICE_TYPE.DEVELOPER_OLIMEX, 100);

        MAX_BATTERY_VALUE_HM.put(ECGDevice.ECG_DEVICE_TYPE.ECG6_RevB_PIC32MX460F512L, 576);
        LOW_BATTERY_VALUE_HM.put(ECGDevice.ECG_DEVICE_TYPE.ECG6_RevB_PIC32MX460F512L, 480);

        MAX_BATTERY_VALUE_HM.put(ECGDevice.ECG_DEVICE_TYPE.ECG12_RevB_PIC32MX340F512H, 368);
        LOW_BATTERY_VALUE_HM.put(ECGDevice.ECG_DEVICE_TYPE.ECG12_RevB_PIC32MX340F512H, 290);

        MAX_BATTERY_VALUE_HM.put(ECGDevice.ECG_DEVICE_TYPE.WECG_REVB, 859);
        LOW_BATTERY_VALUE_HM.put(ECGDevice.ECG_DEVICE_TYPE.WECG_REVB, 696);

        MAX_BATTERY_VALUE_HM.put(ECGDevice.ECG_DEVICE_TYPE.WECG_REVC, 859);
        LOW_BATTERY_VALUE_HM.put(ECGDevice.ECG_DEVICE_TYPE.WECG_REVC, 696);

        // A percentage is only computed when the device type has both bounds; for WECG_REVB this
        // gives innerSpace 859 - 696 = 163 and a low boundary of 696.
        if(MAX_BATTERY_VALUE_HM.containsKey(selectedDevice.getDeviceType()) &&
                LOW_BATTERY_VALUE_HM.containsKey(selectedDevice.getDeviceType())){
            battery_innerSpace =
                    MAX_BATTERY_VALUE_HM.get(selectedDevice.getDeviceType()) -
                    LOW_BATTERY_VALUE_HM.get(selectedDevice.getDeviceType());
            battery_lowBoundaryFromHM =  LOW_BATTERY_VALUE_HM.get(selectedDevice.getDeviceType());
            batterySlotsValid = true;
        }else{
            batterySlotsValid = false;
        }
	}

    /**
     * Raw battery reading taken as full, per device type, filled in the constructor.
     */
    final HashMap<ECGDevice.ECG_DEVICE_TYPE, Integer> MAX_BATTERY_VALUE_HM;
    /**
     * Raw battery reading taken as empty, per device type; readings at or below it report 0
     * percent.
     */
    final HashMap<ECGDevice.ECG_DEVICE_TYPE, Integer> LOW_BATTERY_VALUE_HM;

    /**
     * Width of the raw range between empty and full, used as the divisor for the percentage.
     */
    private int battery_innerSpace;
    int battery_lowBoundaryFromHM;
    private boolean batterySlotsValid;

    /**
     * Mean of the list as a double, e.g. [2, 3, 7] gives 12 / 3 = 4.0; an empty list gives 0.
     */
    private double calculateAverage(List<Integer> marks) {
        Integer sum = 0;
        if(!marks.isEmpty()) {
            for (Integer mark : marks) {
                sum += mark;
            }
            return sum.doubleValue() / marks.size();
        }
        return sum;
    }

    /**
     * Each pass of the outer loop grants a fresh budget of MAX_DATA_CONNECTION_ATTEMPTS calls to
     * setupConnection. Running out reports ATTEMPT_FAILED and clears isRunning so run's loop ends;
     * getting a socket reports ESTABLISHED. A stop from another thread also ends the loops because
     * both test isRunning.
     */
    private void connectWithRetries() {
        while (socket == null && isRunning == true) {
            int connectionRetries = ECGCommConstants.MAX_DATA_CONNECTION_ATTEMPTS;
            if (socket != null) {
                if (socket.isConnected())
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                socket = null;
            }
            while (isRunning == true && socket == null && connectionRetries > 0) {
                connectionRetries--;
                this.setupConnection();
            }
            if (socket == null) {  //Failed to re-attach. Give-up
                CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.ATTEMPT_FAILED);
                isRunning = false;
                return;
            }

            CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.ESTABLISHED);
        }
        // The read timeout is what turns a silent device into a SocketTimeoutException in run; if
        // it cannot be set, the session is stopped.
        try {
            socket.setSoTimeout(ECGCommConstants.MILLISECONDS_FOR_DATA_WAIT_RESPONSE);
        } catch (SocketException e1) {
            this.stop();
        }
    }

	@Override
	public void run() {

        int minBattery =1024;
        int maxBattery =0;
        int minBatteryPartial =1024;
        int maxBatteryPartial =0;
        int batteryDataWindowIndex = 0;
        // The window must hold BATTERY_AVG_WINDOW entries before reading starts, since readings
        // are stored with set rather than add.
        for(int i = 0; i < ECGCommConstants.BATTERY_AVG_WINDOW; i ++) baterryWindowValuesList.add(i,0);

        //Tell manager that new session just started
		CommunicationManager.getInstance().sendCommand(connDevice, CommunicationManager.VALID_COMMAND.NEW_CONNECTION_SESSION_EXT, (short)0, (short)0);
        // If this gives up it clears isRunning, so the read loop below never starts.
        connectWithRetries();
        byte[] tmpBuff = new byte[ECGCommConstants.RECV_BUFF_SIZE];
        int tmpReadBytes = 0, channelsReceivedBinaryFlags = 0;
        // 1 while the last read ended in the first byte of a sample, kept at the buffer's front
        int carried = 0;

        int i;
        // Builds the mask of a complete frame, e.g. 2 leads give 0b11 = 3 and 8 leads give 0xFF =
        // 255.
        for(i = 0; i < incomingLeadNum; i++) {
            channelsReceivedBinaryFlags |= (1<<i);
        }

        int channelsReceived = 0;

        int leadNum;

        while (isRunning && !this.isPaused()) {
            try {
                // New bytes land after any carried byte, so a sample split across two reads is
                // joined again.
                tmpReadBytes = dis.read(tmpBuff, carried, ECGCommConstants.RECV_BUFF_SIZE - carried);

                if(tmpReadBytes <= 0 || tmpBuff == null)
                {
                    //this is called when on socket read we get -1
                    //putting just the stop of the connection will not help...
                    //the system needs to retry the connection...
                    this.faultyReadAttemptsCount++;
                    CommunicationManager.getInstance().getConnectionStatus().setFaultyReadAttemptsCount(this.faultyReadAttemptsCount);
                    CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.SERVER_LOST);

                    // Taken before stop, which clears isRunning, so a stop from another thread can
                    // be told apart from this read failure.
                    boolean stopRequested = !isRunning;
                    // Because SERVER_LOST was set just before, stop does not send
                    // CLOSE_CONNECTION_SESSION and then reports CLOSED.
                    this.stop(); // For WiFi
                    carried = 0;
                    // A session stopped by another thread ends here instead of reconnecting.
                    if (stopRequested)
                        break;

                    // stop cleared the flag; setting it again lets connectWithRetries loop for a
                    // new socket.
                    isRunning = true;//we want to retry
                    connectWithRetries();

                    continue;
                }
                // From here tmpReadBytes counts every valid byte in tmpBuff, including the carried
                // one.
                tmpReadBytes += carried;
                boolean match = true;
                int advHeaderLen = 0;

                // Only indices 0 and 1 are compared, because advHeaderPrefix holds zero at index 2
                // and the loop stops there; a buffer of fewer than two bytes never matches.
                for(i = 0; i < 10; i++) {
                    if(advHeaderPrefix[i] == 0)
                        break;

                    if(i >= tmpReadBytes ||
                            (advHeaderPrefix[i] != tmpBuff[i] && ((i == 0) || (i == 1) || (i == 5) || (i == 6))))
                    {
                        match = false;
                        break;
                    }
                }
                //Here we process the  Wifi Advertising Block, at the beginning of the return stream
                if(match == true)
                {
                    this.reconnectionsWithinSessionCount++;
                    CommunicationManager.getInstance().getConnectionStatus().setReconnectionsNumber(this.reconnectionsWithinSessionCount);
                    // The header length is little-endian in bytes 2 and 3, e.g. 0x10, 0x00 gives
                    // 16; it is clamped so the sample loop cannot start past the bytes read.
                    advHeaderLen = (((tmpBuff[3] & 0x00FF) << 8) | (tmpBuff[2] & 0x00FF));
                    if(advHeaderLen > tmpReadBytes)
                    {
                        advHeaderLen = tmpReadBytes;
                    }
                    handleHeaderTokens(tmpBuff, advHeaderLen);
                }
                else
                {
                    advHeaderLen = 0;
                }

                int m;
                // Each sample is two bytes: the low byte of a 10-bit value, then a byte whose top
                // six bits are the lead number and low two bits the value's top bits. For 0x34,
                // 0x06 the lead is 1 and the value 0x234 = 564.
                for(m = advHeaderLen; m + 1 < tmpReadBytes; m = m + 2) {
                    leadNum = ((tmpBuff[m+1] & 0x00FC) >> 2) & 0x003F;

                    if(leadNum == ECGCommConstants.BATTERY_MASK){

                        //if lead number is 59, the data comes from the battery
                        batteryData = ((tmpBuff[m+1] & 0x0003) << 8) | (tmpBuff[m] & 0x00FF);

                        //put mark in window
                        baterryWindowValuesList.set(batteryDataWindowIndex,batteryData);
                        // When the index reaches BATTERY_AVG_WINDOW, a percentage is reported and
                        // the index wraps to zero, so one report goes out per window of battery
                        // readings.
                        batteryDataWindowIndex++;

                        if(batteryData > maxBattery){
                            maxBattery = batteryData;
                        }

                        if(batteryData < minBattery){
                            minBattery = batteryData;
                        }

                        if(batteryData > maxBatteryPartial){
                            maxBatteryPartial = batteryData;
                        }

                        if(batteryData < minBatteryPartial){
                            minBatteryPartial = batteryData;
                        }

                        if(batteryDataWindowIndex >= ECGCommConstants.BATTERY_AVG_WINDOW){//this is our windows index.. simple average
                            calculateAverage(baterryWindowValuesList);
                            batteryDataWindowIndex = 0;

                            minBatteryPartial = 1023;
                            maxBatteryPartial = 0;

                            if(batterySlotsValid){
                                percentageBatteryValue = 0;

                                // The percentage uses the window's last reading in integer steps;
                                // for WECG_REVB, 778 gives (82 * 100) / 163 = 50, a reading at or
                                // below 696 gives 0, and one above 859 gives more than 100.
                                if(batteryData > battery_lowBoundaryFromHM) {
                                    percentageBatteryValue = (short)
                                            (((batteryData - battery_lowBoundaryFromHM) * 100) / (battery_innerSpace));
                                }

                                CommunicationManager.getInstance().getBatteryData().setBatteryValue(
                                        batteryData,
                                        percentageBatteryValue,
                                        ECGDevice.ECG_DEVICE_BATTERY_LEVEL_STATE.BATTERY_INIT_UNDEFINED_LEVEL_STATE,
                                        ECGDevice.ECG_DEVICE_BATTERY_CHARGING_STATE.BATTERY_CHARGE_INIT_UNDEFINED_CHARGING_STATE);
                            }else{
                                percentageBatteryValue = (short)(100);//because we don't know
                                CommunicationManager.getInstance().getBatteryData().setBatteryValue(
                                        batteryData,
                                        percentageBatteryValue,
                                        ECGDevice.ECG_DEVICE_BATTERY_LEVEL_STATE.BATTERY_INIT_UNDEFINED_LEVEL_STATE,
                                        ECGDevice.ECG_DEVICE_BATTERY_CHARGING_STATE.BATTERY_CHARGE_INIT_UNDEFINED_CHARGING_STATE);
                            }
                        }
                    }
                    else if(!((leadNum == ECGCommConstants.ALERT_MEM_FULL) || (leadNum == ECGCommConstants.ALERT_GENERIC) || (leadNum == ECGCommConstants.ALERT_DEBUG_CURR_BLOCK_1) || (leadNum == ECGCommConstants.ALERT_DEBUG_CURR_BLOCK_2) || (leadNum == ECGCommConstants.ALERT_DEBUG_CURR_BLOCK_3) || (leadNum == ECGCommConstants.ALERT_DEBUG_CURR_BLOCK_4) || (leadNum == ECGCommConstants.ALERT_DEBUG_CURR_SESSION) || (leadNum == ECGCommConstants.ALERT_DEBUG_SEND_SESSION))) {
                        // Only leads 1 to incomingLeadNum are stored; lead 0 or a higher lead is
                        // counted as ignored.
                        if(((leadNum - 1) < incomingLeadNum) && (leadNum > 0)) {
                            data[leadNum - 1] = (short) (((tmpBuff[m+1] & 0x0003) << 8) | (tmpBuff[m] & 0x00FF));
                            channelsReceived |= (1<< (leadNum-1));
                        }
                        else {
                            ignoredReadDataCount++;
                            CommunicationManager.getInstance().getConnectionStatus().setIgnoredReadDataCount(this.ignoredReadDataCount);
                            // Stepping back one byte makes the next pair start one byte later, so
                            // a stream that lost a byte can fall back into pair alignment.
                            m--;
                        }
                    }
                    else {
                        //alert leads
                        alertData = ((tmpBuff[m+1] & 0x0003) << 8) | (tmpBuff[m] & 0x00FF);
                        CommunicationManager.getInstance().getAlertData().setAlert(leadNum, alertData);
                    }
                    // Once every expected lead bit is set, the mask is cleared and one ECGData
                    // frame is built from data and queued; with 2 leads, lead 1 sets 1 and lead 2
                    // sets 2, giving 3.
                    if (!isPaused() && (channelsReceived == channelsReceivedBinaryFlags)) {
                        channelsReceived = 0;
                        ECGData ecgDatum = ECGLeadsToChannelsConversionUtils.produceChannelDataFromLeadValues(data, samples, incomingLeadNum, numOfChannels);
                        CommunicationManager.getInstance().getChannelData().addToIncomingData(ecgDatum);
                    }

                }
                // An odd byte left at the end starts the next sample, so it goes to the front of
                // the next read.
                carried = tmpReadBytes - m;
                // The loop leaves m at tmpReadBytes or one below it, so carried is 0 or 1; with 7
                // bytes and no header, pairs start at 0, 2 and 4, and byte 6 moves to index 0.
                if (carried == 1)
                    tmpBuff[0] = tmpBuff[m];
            } catch (SocketTimeoutException e) {
                // The timeout set in connectWithRetries lands here and takes the same
                // stop-and-reconnect path as a failed read, counted separately.
                this.timeoutSocketCount++;
                CommunicationManager.getInstance().getConnectionStatus().setTimeoutSocketCount(this.timeoutSocketCount);
                CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.SERVER_LOST);
                boolean stopRequested = !isRunning;
                this.stop(); //We need this for WiFi
                carried = 0;
                if (stopRequested)
                    break;

                isRunning = true;
                connectWithRetries();

                continue;
            } catch (Exception e) {
                // Any other failure stops the session for good, with no reconnect.
                this.stop();
                break;
            }
        }
	}



	/**
	 * Clearing isRunning first ends run's read loop and the loops in connectWithRetries. An
	 * IOException from closing the stream or socket skips the remaining steps and reports
	 * SOCKET_ERROR instead of CLOSED.
	 */
	public void stop() {
		isRunning = false;

        try {
            if (this.dis != null) {
                this.dis.close();
                this.dis = null;
            }

            if (socket != null) {
                if (socket.isConnected())
                    socket.close();
                socket = null;
            }

			// The device is told to close the session only while the status still reads
			// ESTABLISHED, so a stop after SERVER_LOST sends nothing.
			if (CommunicationManager.getInstance().getConnectionStatus().getValue() == ECGCommunicationServiceStatus.CONNECTION_STATUS.ESTABLISHED && connDevice != null) {
                CommunicationManager.getInstance().sendCommand(connDevice, CommunicationManager.VALID_COMMAND.CLOSE_CONNECTION_SESSION, (short)0, (short)0);
            }
			CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.CLOSED);
        } catch (IOException e) {
            CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.SOCKET_ERROR);
        }
    }

	/**
	 * Last decoded battery reading, alert value and reported percentage, written by run as it
	 * decodes.
	 */
	int batteryData;
    int alertData;
    short percentageBatteryValue;

	private void handleHeaderTokens(byte[] buff, int len) {
		ApiCompatibilityUtils.arrayCopyOfRange(buff, 0, len);
	}

    /**
	 * Set up the socket data connection.
	 */
	private void setupConnection() {
		try {
			socket = null;
			// Any connect failure, including an unknown host, leaves socket null, which
			// connectWithRetries counts as one spent attempt.
			try {
                socket = new Socket(serverAddr, ECGCommConstants.DEFAULT_ECG_DEVICE_SERVER_PORT);
			}
			catch (ConnectException ce) {
				socket = null;
			}
			catch (UnknownHostException uhe) {
				socket = null;
			}
			catch (IOException ioe) {
				socket = null;
			}
			if (socket != null) {
				// dis is only created together with a socket; if getInputStream fails, stop clears
				// isRunning, which also ends the retry loops.
				dis = new DataInputStream(socket.getInputStream());
			}
		} catch (IOException ioe) {
			this.stop();
		}
	}

}
