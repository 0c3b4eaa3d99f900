/*
 * Sends one command to an ECG device over TCP and posts the device's reply to the command data
 * held by the CommunicationManager singleton. run obtains a socket through setupConnection,
 * retrying a fixed number of times, then writes the command. It reads the reply header and any
 * extra payload with readUpTo and records the outcome with setResponse. stop then closes the
 * streams and socket. Clearing isRunning in stop ends every loop in run, so each session handles a
 * single exchange.
 */
package com.zalronia.service.threads;

import com.zalronia.model.ECGCommConstants;
import com.zalronia.model.ECGCommunicationCommandData.COMMAND_FATE;
import com.zalronia.model.ECGDevice;
import com.zalronia.service.CommunicationManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class DeviceCommandSession implements Runnable {
    private static final String LOG_TAG = "DeviceCommandSession";
    private byte responseCommandID;
    private byte responseStatus;
    private short responseSize;
    /**
     * Rebuilt only when the reply declares more bytes than the header; other replies post a null
     * payload instead.
     */
    private ArrayList<Byte> responseExtraPayload;


    /**
     * Set false by the constructor and not changed elsewhere in this class.
     */
    boolean paused;
    /**
     * Volatile so a stop() called from another thread ends run's loops.
     */
    private volatile boolean isRunning = false;
    Socket socket;
    DataInputStream dis = null;
    DataOutputStream dos = null;

    final byte[] issuedCommand;
    final String serverAddr;

    public DeviceCommandSession(ECGDevice pDevice, byte[] pComm) {
        this.issuedCommand = pComm;
        this.serverAddr = pDevice.getAddrIP();
        this.paused = false;
    }


    @Override
    public void run() {
        isRunning = true;
        while (socket == null && isRunning) {
            int connectionRetries = ECGCommConstants.MAX_COMMAND_CONNECTION_ATTEMPTS;
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {}
                socket = null;
            }
            // Each pass makes one connection attempt; the loop ends on a socket, on stop, or once
            // the attempts are used up.
            while (isRunning && socket == null && connectionRetries > 0) {
                connectionRetries--;
                setupConnection();
            }
            // No socket after all attempts means the command is reported as TIMED_OUT with -1 for
            // id and status.
            if (socket == null) {
                isRunning = false;
                CommunicationManager.getInstance().getCommandData().setResponse(-1, -1, COMMAND_FATE.TIMED_OUT, null);
                break;
            }
            byte[] tmpBuff = new byte[ECGCommConstants.COMMAND_RCV_BUFFER_MAX_SIZE];
            if (isRunning) {
                // The & 0x00FF masking the length byte makes it unsigned, so 0xC8 writes 200 bytes
                // rather than a negative count.
                try {
                    // The second byte of the command holds its total length
                    dos.write(issuedCommand, 0, issuedCommand[1] & 0x00FF);
                    dos.flush();

                    // Response header: command id, size (little endian), status, one more byte
                    int tmpReadBytes = readUpTo(tmpBuff, ECGCommConstants.COMMAND_RCV_BUFFER_BASIC_HEADER_SIZE);
                    // A stream that ends before the whole header is reported as COMMAND_ERROR.
                    if (tmpReadBytes == ECGCommConstants.COMMAND_RCV_BUFFER_BASIC_HEADER_SIZE) {

                        responseCommandID = (byte) (tmpBuff[0] & 0xFF);
                        responseStatus = (byte) (tmpBuff[3] & 0xFF);

                        // Example: 0x34 at index 1 and 0x12 at index 2 give 0x1234 = 4660; the
                        // short cast turns a high byte of 0x80 or more into a negative size, which
                        // takes the no-payload branch.
                        responseSize = (short) (((tmpBuff[2] & 0xFF) << 8) | (tmpBuff[1] & 0xFF));

                        if (responseSize > ECGCommConstants.COMMAND_RCV_BUFFER_BASIC_HEADER_SIZE) {
                            responseExtraPayload = new ArrayList<>(responseSize - ECGCommConstants.COMMAND_RCV_BUFFER_BASIC_HEADER_SIZE);
                            // The payload overwrites the start of tmpBuff, which is fine because
                            // the header fields are already extracted.
                            tmpReadBytes = readUpTo(tmpBuff, responseSize - ECGCommConstants.COMMAND_RCV_BUFFER_BASIC_HEADER_SIZE);
                            if (tmpReadBytes == responseSize - ECGCommConstants.COMMAND_RCV_BUFFER_BASIC_HEADER_SIZE) {
                                for (int i = 0; i < tmpReadBytes - 1; i++) {
                                    responseExtraPayload.add(i, tmpBuff[i]);
                                }
                                CommunicationManager.getInstance().getCommandData().setResponse(responseCommandID, responseStatus, COMMAND_FATE.GOT_RESPONSE, responseExtraPayload);
                            } else {
                                // A payload cut short keeps the command id but reports
                                // COMMAND_ERROR instead of the device status.
                                CommunicationManager.getInstance().getCommandData().setResponse(responseCommandID, CommunicationManager.VALID_COMMAND_RESPONSE.COMMAND_ERROR.getOpCode(), COMMAND_FATE.GOT_RESPONSE, null);
                            }


                        } else {

                            CommunicationManager.getInstance().getCommandData().setResponse(responseCommandID, responseStatus, COMMAND_FATE.GOT_RESPONSE, null);
                        }
                    } else {

                        CommunicationManager.getInstance().getCommandData().setResponse(responseCommandID, CommunicationManager.VALID_COMMAND_RESPONSE.COMMAND_ERROR.getOpCode(), COMMAND_FATE.GOT_RESPONSE, null);
                    }
                    // Clears isRunning and the socket so the outer loop exits; false avoids
                    // overwriting the result just posted.
                    stop(false);
                } catch (Exception e) {
                    // Any exception, including a failed write, is posted with command id 0 as a
                    // GENERAL_SOCKET_ERROR.
                    CommunicationManager.getInstance().getCommandData().setResponse(0, CommunicationManager.VALID_COMMAND_RESPONSE.COMMAND_ERROR.getOpCode(), COMMAND_FATE.GENERAL_SOCKET_ERROR, null);
                    stop(false);
                }
            }
        }
    }

    /**
     * Reads until len bytes have come or the stream ends, as a reply may arrive in several TCP
     * segments, and returns how many came.
     */
    private int readUpTo(byte[] buff, int len) throws IOException {
        int total = 0, n;
        // Stops early when read returns -1 at end of stream, so the caller compares the total
        // against len.
        while (total < len && (n = dis.read(buff, total, len - total)) > 0)
            total += n;
        return total;
    }

    public boolean isPaused() {
        return paused;
    }

    public void stop(boolean updateStatus) {
        isRunning = false;
        try {
            if (dis != null) {
                dis.close();
                dis = null;
            }
            if (dos != null) {
                dos.close();
                dos = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
                socket = null;
            }
        } catch (IOException e) {
        }
        // OPERATION_STOPPED is posted only on request.
        if (updateStatus) {
            CommunicationManager.getInstance().getCommandData().setResponse(-1, -1, COMMAND_FATE.OPERATION_STOPPED, null);
        }
    }

    private void setupConnection() {
        try {
            socket = null;
            try {
                // A failed connect leaves socket null, which makes run's loop try again.
                socket = new Socket(serverAddr, ECGCommConstants.DEFAULT_ECG_DEVICE_COMMAND_PORT);
            } catch (ConnectException | UnknownHostException e) {
                socket = null;
            } catch (IOException e) {
                socket = null;
            }

            if (socket != null) {
                dis = new DataInputStream(socket.getInputStream());
                dos = new DataOutputStream(socket.getOutputStream());
            }

        } catch (IOException e) {
            // Failing to open the streams posts GENERAL_SOCKET_ERROR and stops the session; run
            // then finds no socket and also posts TIMED_OUT.
            CommunicationManager.getInstance().getCommandData().setResponse(-1, -1, COMMAND_FATE.GENERAL_SOCKET_ERROR, null);
            stop(false);
        }
    }
}
