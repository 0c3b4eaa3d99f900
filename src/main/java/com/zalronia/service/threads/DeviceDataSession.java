/*
 * Runs a TCP data session with an ECG device on its own thread. It first asks CommunicationManager
 * to send a session-opening command chosen from the connect mode and waits for the reply. Only a
 * matching OK reply leads to opening the data socket. It then reads the socket into a buffer,
 * splits the bytes into packets with ECGPacket, and carries incomplete trailing bytes over to the
 * next read. Each packet goes by type to counters and to shared CommunicationManager state:
 * session info, lead samples, battery and file transfer control. Read timeouts, or too many
 * end-of-stream reads, close the socket and reconnect, while stop closes the stream and socket and
 * may tell the device to close or cancel.
 */
package com.zalronia.service.threads;

import android.util.Log;

import com.zalronia.ecg.helpers.ApiCompatibilityUtils;
import com.zalronia.ecg.helpers.ConnectionUtils;
import com.zalronia.model.ECGCommConstants;
import com.zalronia.model.ECGCommunicationCommandData;
import com.zalronia.model.ECGCommunicationFileTransferControl;
import com.zalronia.model.ECGCommunicationServiceStatus;
import com.zalronia.model.ECGData;
import com.zalronia.model.ECGDevice;
import com.zalronia.model.compression.ECGLeadsDataPacket;
import com.zalronia.model.compression.ECGPacket;
import com.zalronia.service.CommunicationManager;
import com.zalronia.service.CommunicationManager.VALID_COMMAND;
import com.zalronia.service.CommunicationManager.VALID_COMMAND_RESPONSE;
import com.zalronia.service.CommunicationManager.VALID_CONNECT_MODE;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Meant to be executed by a thread: the constructor only stores settings and marks the session
 * running, and run does all network work until isRunning becomes false or the session is paused.
 */
public class DeviceDataSession implements Runnable {

    private static final String LOG_TAG = "DeviceDataSession";
    /**
     * Volatile so that a stop(true) called from another thread is seen by the read loop and by the
     * retry loops in connectWithRetries.
     */
    private volatile boolean isRunning = false;
    Socket socket;
    final String serverAddr;
    final ECGDevice connDevice;
    byte batteryState;
    int alertData, batteryData;
    /**
     * Holds the last BATTERY_AVG_WINDOW battery readings; run fills it with zeros first so that
     * set(batteryWindowIndex, ...) always hits an existing slot.
     */
    private final ArrayList<Integer> baterryWindowValuesList = new ArrayList<>(ECGCommConstants.BATTERY_AVG_WINDOW);

    final byte[] advHeaderPrefix = {0x44, 0x41, 0, 0, 0x0D, 0x0A};

    int debugPacketCounter = 0;
    int fileTransferControlPacketCounter = 0;
    int onlineDataTransferControlPacketCounter = 0;
    int alertPacketCounter = 0;
    int dataPacketCounter = 0;
    int batteryPacketCounter = 0;
    int advReconnectPacketCounter = 0;
    int sessionInfoPacketCounter = 0;
    int invalidPacketCounter = 0;
    int partialPacketCounter = 0;
    /**
     * Counts down once per negative read result; at zero the session reconnects, and
     * setupConnection resets it to the maximum each time a socket opens.
     */
    private short toleratedFaultyReads = ECGCommConstants.MAX_DATA_TOLERATED_FAULTY_SOCKET_READS;
    private long reconnectionsWithinSessionCount = 0;
    private long faultyReadAttemptsCount = 0;
    private long ignoredReadDataCount = 0;
    private long timeoutSocketCount = 0;
    /**
     * Keeps the tail bytes of a packet that was cut off at the end of a read;
     * remainderFromPreviousRead tells run to copy them to the front of the read buffer before the
     * next read.
     */
    private byte[] remainderPacketBuffer = new byte[1024];
    private int remainderLength = 0;
    private boolean remainderFromPreviousRead = false;

    /**
     * Both stay -1 until a valid SESSION_INFO packet arrives; they are then passed to
     * ECGLeadsDataPacket to decode lead samples.
     */
    private int numOfChannels;
    private int incomingLeadNum;

    VALID_CONNECT_MODE connectMode;
    byte targetEcgSessionId;
    private boolean paused;

    public boolean isPaused() {
        return paused;
    }

    /**
     * Sums the list with a boxed Integer and divides by its size, so [10, 20, 30] gives 60 / 3 =
     * 20.0; an empty list returns the zero sum as 0.0.
     */
    private double calculateAverage(List<Integer> marks) {
        Integer sum = 0;
        if (!marks.isEmpty()) {
            for (Integer mark : marks) {
                sum += mark;
            }
            return sum.doubleValue() / marks.size();
        }
        return sum;
    }

    /**
     * Set by setupConnection when a socket opens and set back to null by stop; run reads all
     * device data from it.
     */
    DataInputStream dis = null;

    /**
     * The outer loop runs only while there is no socket and the session is running, and each round
     * allows MAX_DATA_CONNECTION_ATTEMPTS calls to setupConnection. If all of them fail, the
     * status becomes ATTEMPT_FAILED and isRunning false, so the read loop in run ends.
     */
    private void connectWithRetries() {
        int connectionRetries;
        while (socket == null && isRunning ) {
            //setup connection here
            connectionRetries = ECGCommConstants.MAX_DATA_CONNECTION_ATTEMPTS;
            if (socket != null) {
                if (socket.isConnected()) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
                socket = null;
            }
            // Also checks isRunning so that a stop(true) from another thread ends the retries
            // early.
            while (isRunning && socket == null && connectionRetries > 0) {
                connectionRetries--;
                setupConnection();
            }
            if (socket == null) {
                //All communication attempts are failed. :(
                CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.ATTEMPT_FAILED);
                isRunning = false;
                return;
            }
            // Reached only with an open socket, so the shared status becomes ESTABLISHED; stop
            // later uses this status to decide whether to send a close command.
            CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.ESTABLISHED);

            // Drops any partial packet kept from the old connection, because its bytes cannot
            // continue on a new stream.
            remainderLength = 0;
            remainderFromPreviousRead = false;
        }
        try {
            if (socket != null) {
                // Without this read timeout, a silent device would block dis.read forever; with
                // it, run gets a SocketTimeoutException and reconnects.
                socket.setSoTimeout(ECGCommConstants.MILLISECONDS_FOR_DATA_WAIT_RESPONSE);
            } else {
                //Communication Attempt has failed!
                stop(true);
            }
        } catch (SocketException e) {
            //Cannot set socket timeout
            stop(true);
        }
    }

    /**
     * Takes the server address from the device. File transfer modes use pEcgSessionId as the
     * command payload; nothing connects until run.
     */
    public DeviceDataSession(ECGDevice pDevice, VALID_CONNECT_MODE pConnectMode, byte pEcgSessionId) {

        //Define server address from passed ECG Device
        connDevice = pDevice;

        numOfChannels = -1;
        incomingLeadNum = -1;

        connectMode = pConnectMode;

        targetEcgSessionId = pEcgSessionId;

        serverAddr = pDevice.getAddrIP();

        paused = false;
        isRunning = true;

    }

    public void run() {
        // Min and max track every battery reading, while the partial pair is reset each time the
        // battery window fills.
        int batteryWindowIndex = 0, minBattery = 1024, maxBattery = 0;
        int minBatteryPartial = 1024, maxBatteryPartial = 0;
        VALID_COMMAND tmpComm;
        short payload = 0, payload2 = 0;
        byte[] tmpBuff;
        int ftc_special_code;

        //Initialize Battery Readings Array
        for (int u = 0; u < ECGCommConstants.BATTERY_AVG_WINDOW; u++)
            baterryWindowValuesList.add(0);

        // The default label falls through into ONLINE_DATA_CONNECTION, so any mode not listed
        // opens a plain online session. File transfer modes send the session id as an unsigned
        // value: a byte of -56 becomes 0xC8, which is 200.
        switch(connectMode)
        {
            default:
            case ONLINE_DATA_CONNECTION:
                tmpComm = VALID_COMMAND.OPEN_CONNECTION_SESSION;
                break;
            case ONLINE_DATA_CONNECTION_EXTENDED:
                tmpComm = VALID_COMMAND.NEW_CONNECTION_SESSION_EXT;
                break;
            case FILE_TRANSFER_CONNECTION:
                tmpComm = VALID_COMMAND.STORED_SESSION_BY_ID;
                payload = (short) (targetEcgSessionId&0xFF);
                break;
            case FILE_TRANSFER_CONNECTION_PARTIAL_START_AT_SECOND:
                tmpComm = VALID_COMMAND.STORED_SESSION_BY_ID_AND_SECONDS_EXT;
                payload = (short) (targetEcgSessionId&0xFF);
                break;
            case FILE_TRANSFER_CONNECTION_PARTIAL_START_AT_ADDRESS:
                tmpComm = VALID_COMMAND.STORED_SESSION_BY_ID_AND_ADDRESS_EXT;
                payload = (short) (targetEcgSessionId&0xFF);
                break;
        }
        CommunicationManager.getInstance().sendCommand(connDevice, tmpComm, payload, payload2);

        // Polls every 10 ms and has no timeout of its own; the wait ends only when the command
        // data's fate moves away from INIT.
        while(CommunicationManager.getInstance().getCommandData().getCommandFate() == ECGCommunicationCommandData.COMMAND_FATE.INIT)
        {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        // Data is accepted only if the response equals the sent command, the response is one
        // listed for this connect mode, the fate is GOT_RESPONSE and the status byte maps to
        // COMMAND_OK; any other outcome goes to the failure branch below.
        if ((CommunicationManager.getInstance().getCommandData().getResponseCommand() != null) &&
                (CommunicationManager.getInstance().getCommandData().getResponseCommand() == CommunicationManager.getInstance().getCommandData().getSentCommand()) &&
                ((connectMode == VALID_CONNECT_MODE.ONLINE_DATA_CONNECTION && CommunicationManager.getInstance().getCommandData().getResponseCommand() == VALID_COMMAND.OPEN_CONNECTION_SESSION) ||
                        (connectMode == VALID_CONNECT_MODE.ONLINE_DATA_CONNECTION_EXTENDED && CommunicationManager.getInstance().getCommandData().getResponseCommand() == VALID_COMMAND.NEW_CONNECTION_SESSION_EXT) ||
                        (connectMode == VALID_CONNECT_MODE.FILE_TRANSFER_CONNECTION && CommunicationManager.getInstance().getCommandData().getResponseCommand() == VALID_COMMAND.STORED_SESSION_BY_ID) ||
                        (connectMode == VALID_CONNECT_MODE.FILE_TRANSFER_CONNECTION && CommunicationManager.getInstance().getCommandData().getResponseCommand() == VALID_COMMAND.STORED_SESSION_ACTIVE) ||
                        (connectMode == VALID_CONNECT_MODE.FILE_TRANSFER_CONNECTION_PARTIAL_START_AT_SECOND && CommunicationManager.getInstance().getCommandData().getResponseCommand() == VALID_COMMAND.STORED_SESSION_BY_ID_AND_SECONDS_EXT) ||
                        (connectMode == VALID_CONNECT_MODE.FILE_TRANSFER_CONNECTION_PARTIAL_START_AT_ADDRESS && CommunicationManager.getInstance().getCommandData().getResponseCommand() == VALID_COMMAND.STORED_SESSION_BY_ID_AND_ADDRESS_EXT) ) &&
                (CommunicationManager.getInstance().getCommandData().getCommandFate() == ECGCommunicationCommandData.COMMAND_FATE.GOT_RESPONSE) &&
                (VALID_COMMAND_RESPONSE.getValidCommand(((byte)CommunicationManager.getInstance().getCommandData().getResponseStatus())) == VALID_COMMAND_RESPONSE.COMMAND_OK))
        {
            // If every connection attempt fails, isRunning is false at this point, so the read
            // loop below never starts and dis stays null.
            connectWithRetries();
            tmpBuff = new byte[ECGCommConstants.RECV_BUFF_SIZE];
            while(isRunning && isPaused() == false)
            {
                try{
                    // Carry over the incomplete packet bytes left from the previous read
                    if (remainderFromPreviousRead) {
                        for(int i = 0; i < remainderLength ; i ++)
                        {
                            tmpBuff[i] = remainderPacketBuffer[i];
                        }
                    } else
                        remainderLength = 0;
                    int i;
                    int tmpThisTimeReadBytes = 0;
                    boolean invalidPacketFound = false;
                    // Returns -1 at end of stream; a timeout throws instead and is handled by the
                    // SocketTimeoutException catch below.
                    tmpThisTimeReadBytes = dis.read(tmpBuff, remainderLength, tmpBuff.length - remainderLength);
                    if (tmpThisTimeReadBytes > 0 && tmpBuff != null) {
                        // The usable length counts the carried bytes too: 30 carried plus 500 read
                        // gives 530 bytes to scan from offset 0.
                        tmpThisTimeReadBytes += remainderLength;
                        remainderFromPreviousRead = false;
                        remainderLength = 0;
                        int currectOffsetPos = 0;
                        ArrayList<Byte> packetBytesArrList;
                        while(currectOffsetPos < tmpThisTimeReadBytes)
                        {
                            // INCOMPLETE means the candidate runs past the bytes held so far. Its
                            // tail is saved and the scan stops: at offset 510 of 530, the last 20
                            // bytes are kept for the next read.
                            ECGPacket.CANDIDATE_VALIDITY resCandidateCheck = ECGPacket.isEarlyPacketAValidCandidate(tmpBuff, currectOffsetPos, tmpThisTimeReadBytes - currectOffsetPos);
                            if(resCandidateCheck == ECGPacket.CANDIDATE_VALIDITY.INCOMPLETE)
                            {
                                partialPacketCounter++;
                                remainderFromPreviousRead = true;
                                remainderLength = tmpThisTimeReadBytes - currectOffsetPos;
                                for(i = 0; i < remainderLength; i++)
                                    remainderPacketBuffer[i] = tmpBuff[currectOffsetPos+i];
                                break;
                            } else if(resCandidateCheck == ECGPacket.CANDIDATE_VALIDITY.INVALID)
                                invalidPacketFound = true;
                            else {
                                // A candidate that passes the early check is built into a full
                                // packet; only a packet that also passes isValidPacket is
                                // dispatched and skipped by its size.
                                ECGPacket anotherPacket = new ECGPacket(tmpBuff, currectOffsetPos, tmpThisTimeReadBytes - currectOffsetPos);
                                if(anotherPacket.isValidPacket())
                                {
                                    switch(anotherPacket.getDetectedType()) {
                                        case DEBUG_DATA:
                                            debugPacketCounter++;
                                            break;
                                        case FILE_TRANSFER_CONTROL:
                                            fileTransferControlPacketCounter++;
                                            // The first main-load byte, read as unsigned, picks
                                            // the file transfer control value that is published to
                                            // CommunicationManager.
                                            ftc_special_code = (anotherPacket.getMainLoad()[0] & 0xFF);
                                            CommunicationManager.getInstance().getFileTransferControl().setValue(ECGCommunicationFileTransferControl.FILE_TRANSFER_CTRL.getECGFileTransferCtrl(ftc_special_code));
                                            switch(ECGCommunicationFileTransferControl.FILE_TRANSFER_CTRL.getECGFileTransferCtrl(ftc_special_code))
                                            {
                                                case FILE_TRANSFER_CHECKSUM:
                                                    // Needs the code byte plus 16 more; those 16 bytes
                                                    // are turned into hex text one at a time.
                                                    if(anotherPacket.getMainLoad().length >= 17){
                                                        StringBuilder strMD5Checksum = new StringBuilder();
                                                        for(int jk=0; jk < 16; jk++)
                                                            strMD5Checksum.append(ConnectionUtils.byteToHex(anotherPacket.getMainLoad()[1+jk]));
                                                        //TODO: Verify generated MD5 Hash
                                                    }
                                                    break;
                                                case FILE_TRANSFER_COMPLETE:
                                                    if(anotherPacket.getMainLoad().length >= 3) {
                                                        //total packet count
                                                        int totalPacketCount = ((anotherPacket.getMainLoad()[2] & 0xFF) << 8) | (anotherPacket.getMainLoad()[1] & 0xFF);
                                                    }
                                                    break;
                                                default: break;
                                            }
                                            break;
                                        case ONLINE_DATA_TRANSFER_CONTROL:
                                            onlineDataTransferControlPacketCounter++;
                                            int odtc_special_code = (anotherPacket.getMainLoad()[0] & 0xFF);
                                            switch(odtc_special_code) {
                                                default: break;
                                            }
                                            break;
                                        case ALERT_DATA:
                                            alertPacketCounter++;
                                            break;
                                        case LEAD_DATA:
                                            dataPacketCounter++;
                                            // Lead packets are only counted until session info is
                                            // valid, because the channel and lead counts needed
                                            // for decoding come from it. After that, the main-load
                                            // size is added to the download total and the samples
                                            // go to channel data unless paused.
                                            if (CommunicationManager.getInstance().getSessionInfoData().isSessionInfoValid()) {
                                                ECGLeadsDataPacket anotherLeadsPacket = new ECGLeadsDataPacket(anotherPacket, incomingLeadNum, numOfChannels);
                                                CommunicationManager.getInstance().getLeadPayloadData().addToDownloadedSize(anotherLeadsPacket.getMainLoad().length);
                                                ArrayList<ECGData> resArr = anotherLeadsPacket.parseECGDataInLeadsPacket();
                                                if(!isPaused() && resArr.size() > 0)
                                                    for(ECGData ecgDatum : resArr)
                                                        CommunicationManager.getInstance().getChannelData().addToIncomingData(ecgDatum);
                                            }
                                            break;
                                        case BATTERY_DATA:
                                            batteryPacketCounter++;
                                            batteryData = anotherPacket.getMainLoad()[4];
                                            // Builds a 10-bit value: the low 2 bits of byte 4
                                            // become bits 8 and 9, and byte 0 supplies the low 8
                                            // bits. So 0x02 and 0x10 give (2 << 8) | 16 = 528,
                                            // always within 0..1023.
                                            batteryData = ((batteryData & 3) << 8) | (anotherPacket.getMainLoad()[0] & 0xFF);
                                            // Byte 5 holds the state from which ECGDevice derives
                                            // the level and charging states used in the log and in
                                            // the published value.
                                            batteryState = (byte)(anotherPacket.getMainLoad()[5] & 0xFF);
                                            Log.i(LOG_TAG, "Battery Found: " + Integer.toString(batteryData) + " state level: " + ECGDevice.getBatteryLevelState(batteryState).toString() + " state charge: " + ECGDevice.getBatteryChargingState(batteryState).toString());
                                            baterryWindowValuesList.set(batteryWindowIndex, batteryData);
                                            batteryWindowIndex++;
                                            if (batteryData > maxBattery)
                                                maxBattery = batteryData;
                                            if (batteryData < minBattery)
                                                minBattery = batteryData;
                                            if (batteryData > maxBatteryPartial)
                                                maxBatteryPartial = batteryData;
                                            if (batteryData < minBatteryPartial)
                                                minBatteryPartial = batteryData;
                                            // After BATTERY_AVG_WINDOW readings the index wraps to
                                            // 0 and the partial min and max reset. The latest
                                            // reading, its percentage from the device and its
                                            // states are then published, so shared battery data
                                            // changes once per window.
                                            if (batteryWindowIndex >= ECGCommConstants.BATTERY_AVG_WINDOW) {
                                                calculateAverage(baterryWindowValuesList);
                                                batteryWindowIndex = 0;
                                                minBatteryPartial = 0x3FF;
                                                maxBatteryPartial = 0;
                                                CommunicationManager.getInstance().getBatteryData().setBatteryValue(batteryData, connDevice.calculateBatteryPercentage(batteryData, batteryState), ECGDevice.getBatteryLevelState(batteryState), ECGDevice.getBatteryChargingState(batteryState));
                                            }
                                            break;
                                        case ADVERTISEMENT_RECONNECT:
                                            advReconnectPacketCounter++;
                                            break;
                                        case SESSION_INFO:
                                            sessionInfoPacketCounter++;
                                            // Session info is taken only once. All but the last
                                            // byte of the packet's binary are copied into a list
                                            // for the session info object. If that makes it valid,
                                            // the channel and lead counts are cached for LEAD_DATA
                                            // decoding.
                                            if (!CommunicationManager.getInstance().getSessionInfoData().isSessionInfoValid()) {
                                                packetBytesArrList = new ArrayList<>(anotherPacket.getDataBinary().length - 1);
                                                for(i=0; i < anotherPacket.getDataBinary().length-1;i++)
                                                    packetBytesArrList.add(i, anotherPacket.getDataBinary()[i]);
                                                CommunicationManager.getInstance().getSessionInfoData().setValues(packetBytesArrList);
                                                if (CommunicationManager.getInstance().getSessionInfoData().isSessionInfoValid())
                                                {
                                                    numOfChannels = CommunicationManager.getInstance().getSessionInfoData().getChannelNumber();
                                                    incomingLeadNum = CommunicationManager.getInstance().getSessionInfoData().getLeadsNumber();
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Moves past the whole packet so the next loop pass checks the
                                    // bytes that follow it.
                                    currectOffsetPos += anotherPacket.getSize();
                                }
                                else
                                    invalidPacketFound = true;
                            }
                            // After a bad candidate, the search restarts one byte later so the
                            // same offset is not checked again. A negative result means no
                            // candidate is left, and the rest of the buffer is dropped rather than
                            // carried over.
                            if (invalidPacketFound) {
                                invalidPacketFound = false;
                                invalidPacketCounter++;
                                currectOffsetPos = ECGPacket.seekForNextCandidatePacket(tmpBuff, currectOffsetPos+1, tmpThisTimeReadBytes - (currectOffsetPos + 1));
                                if (currectOffsetPos < 0)
                                    //No more candidates is found
                                    break;
                            }
                        }
                    }
                    else if(tmpThisTimeReadBytes < 0 && tmpBuff != null)
                    {
                        // A negative read is counted and published. When the tolerated count
                        // reaches zero, the status is set to SERVER_LOST before stop, so stop sees
                        // no ESTABLISHED status and sends no close command.
                        faultyReadAttemptsCount++;
                        CommunicationManager.getInstance().getConnectionStatus().setFaultyReadAttemptsCount(faultyReadAttemptsCount);
                        toleratedFaultyReads--;
                        if(toleratedFaultyReads == 0)
                        {
                            CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.SERVER_LOST);
                            stop(false);
                            // stop(false) has nulled the socket, and isRunning is set to true so
                            // the while condition in connectWithRetries holds and a new connection
                            // is tried.
                            isRunning = true;
                            connectWithRetries();
                        }
                    }
                }
                catch (SocketTimeoutException e)
                {
                    // A read timeout takes the same path as too many end-of-stream reads: publish
                    // the count, mark SERVER_LOST, close without ending the session, then
                    // reconnect.
                    timeoutSocketCount++;
                    CommunicationManager.getInstance().getConnectionStatus().setTimeoutSocketCount(timeoutSocketCount);
                    CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.SERVER_LOST);
                    stop(false);
                    isRunning = true;
                    connectWithRetries();
                } catch (Exception e) {
                    // Any other failure, such as dis being null, ends the session for good and
                    // leaves run.
                    stop(true);
                    return;
                }
            }
        }
        else
        {
            String strCommandExecResultDetailed = "";
            strCommandExecResultDetailed += CommunicationManager.getInstance().getCommandData().getResponseCommand() + ", ";
            strCommandExecResultDetailed += CommunicationManager.getInstance().getCommandData().getCommandFate() + ", ";
            strCommandExecResultDetailed += VALID_COMMAND_RESPONSE.getValidCommand(((byte)CommunicationManager.getInstance().getCommandData().getResponseStatus()));
            Log.e(LOG_TAG, ": Not a valid response to new session request!");
            // The handshake failed, so no socket is opened; the status becomes ATTEMPT_FAILED and
            // the session ends through stop(true).
            CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.ATTEMPT_FAILED);
            //All communication attempts are failed. :(
            stop(true);
        }
    }

    /**
     * With stopRunning false, isRunning is left as it was, which the reconnect paths in run rely
     * on. The stream and socket are closed and nulled so that connectWithRetries opens new ones.
     */
    public void stop(boolean stopRunning) {
        if (stopRunning)
            isRunning = false;
        VALID_COMMAND tmpComm;
        short payload = 0, payload2 = 0;

        try {
            if (dis != null) {
                dis.close();
                dis = null;
            }
            if (socket != null) {
                if (socket.isConnected()){
                    socket.close();
                }
                socket = null;
            }
            // The device is told to end the session only when the status is still ESTABLISHED:
            // FILE_TRANSFER_CONNECTION sends FILE_TRANSFER_CANCEL, and every other mode sends
            // CLOSE_CONNECTION_SESSION.
            if (CommunicationManager.getInstance().getConnectionStatus().getValue() == ECGCommunicationServiceStatus.CONNECTION_STATUS.ESTABLISHED && connDevice != null) {
                switch(connectMode)
                {
                    default:
                        /* This handles all cases in online data download session, or file transfer session before completing download */
                        tmpComm = VALID_COMMAND.CLOSE_CONNECTION_SESSION;
                        break;
                    case FILE_TRANSFER_CONNECTION:
                        tmpComm = VALID_COMMAND.FILE_TRANSFER_CANCEL;
                        break;
                }
                CommunicationManager.getInstance().sendCommand(connDevice, tmpComm, payload, payload2);
            }
            // CLOSED is set whether or not a command was sent; an IOException while closing sets
            // SOCKET_ERROR instead.
            CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.CLOSED);
        } catch (IOException e) {
            //Cannot close socket!
            CommunicationManager.getInstance().getConnectionStatus().setValue(ECGCommunicationServiceStatus.CONNECTION_STATUS.SOCKET_ERROR);
        }
    }

    private void handleHeaderTokens(byte[] pBuff, int len) {
        ApiCompatibilityUtils.arrayCopyOfRange(pBuff, 0, len+0);
    }

    /**
     * Makes one connection attempt to serverAddr on the default device port. A failing Socket
     * constructor leaves socket null so the caller's loop can retry.
     */
    private void setupConnection() {

        try {
            socket = null;
            try{
                socket = new Socket(serverAddr, ECGCommConstants.DEFAULT_ECG_DEVICE_SERVER_PORT);
            } catch (ConnectException e) {
                socket = null;
            } catch (UnknownHostException e) {
                socket = null;
            } catch (java.io.IOException e) {
                socket = null;
            }
            if (socket != null) {
                // The stream is opened only for a new socket, and the faulty-read budget starts
                // full for each connection; an IOException here ends the session through
                // stop(true).
                dis = new DataInputStream(socket.getInputStream());
                toleratedFaultyReads = ECGCommConstants.MAX_DATA_TOLERATED_FAULTY_SOCKET_READS;
            }
        } catch (IOException e) {
            stop(true);
        }
    }
}
