/*
 * Runs one UDP discovery session that finds ECG devices on the local networks. run turns each
 * local IP into a broadcast address, and udpAction binds a socket on the announce port and starts
 * a receive thread for each bound socket. waitForServer then broadcasts the request built in the
 * constructor a fixed number of times, pausing after each send. Receive threads pass each valid
 * reply to addDiscoveryEntry, which builds an ECGDevice stamped with the session start time and
 * adds it to the DiscoveryManager list. When the retries are used up, stop closes the sockets,
 * hands that start time to the device list and reports STOPPED.
 */
package com.zalronia.service.threads;

import com.zalronia.ecg.helpers.ConnectionUtils;
import com.zalronia.ecg.helpers.parseUtils;
import com.zalronia.model.ECGCommConstants;
import com.zalronia.model.ECGDevice;
import com.zalronia.model.ECGDiscoveryServiceStatus;
import com.zalronia.service.DiscoveryManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;


public class DeviceSearchSession implements Runnable {

    private final static String LOG_TAG="DeviceSearchSession";

    /**
     * Read by every receive thread's loop; each thread sets it true when it starts and
     * closeUDPConnection clears it.
     */
    private boolean udpAnnounceReceiveThreadRunning=false;

    private final String tokenStr=new String("AnnounceECGs");

    private final String delimiterStr=new String("\r\n");
    private final String rq_endDelimiterStr="\0\n";

    /**
     * Set once at the start of run; every device added in this session carries this value, and
     * stop passes it to the device list.
     */
    private long startOfSessionTS=0;

    /**
     * Request bytes, filled once by the constructor and sent unchanged on every broadcast; they
     * are copied to a byte array for each send.
     */
    private ArrayList<Byte> sendDiscoveryMsgBuff =new ArrayList<Byte>(ECGCommConstants.COMMAND_DISCOVERY_REQ_BUFFER_MAX_SIZE);

    //Map of the different UDP sockets we are using for the broadcast union of the different local IP addrs
    private HashMap<String,DatagramSocket> fromBroadcastIPtoUDPSocketMap=new HashMap<String,DatagramSocket>();
    /**
     * One receive thread per broadcast address that held a socket when udpAction ran.
     */
    private HashMap<String,Thread> fromBroadcastIPtoUDPReceiveThread=new HashMap<String,Thread>();

    /**
     * Lays out the request as the request label bytes, a two-byte size, CRLF, the token, and then
     * a NUL followed by a newline.
     */
    public DeviceSearchSession() {

        // The size counts the label, a delimiter, the two size bytes, the 12-character token and a
        // closing two-character delimiter, so it always equals the label length plus 18.
        int tmpRQSize=
                0
                + ECGCommConstants.LABEL_DiscoveryREQMsg.length()
                + delimiterStr.length()
                + 2
                + tokenStr.length()
                + delimiterStr.length()
        ;

        sendDiscoveryMsgBuff.clear();

        for (byte b:ECGCommConstants.LABEL_DiscoveryREQMsg.getBytes()) {
            sendDiscoveryMsgBuff.add(b);
        }
        // Add 2 for size of message
        sendDiscoveryMsgBuff.add((byte) ((tmpRQSize            ) & 0xFF));
        sendDiscoveryMsgBuff.add((byte) ((tmpRQSize       >> 8 ) & 0xFF));

        for (byte b:delimiterStr.getBytes()) {
            sendDiscoveryMsgBuff.add(b);
        }

        for (byte b:tokenStr.getBytes()) {
            sendDiscoveryMsgBuff.add(b);
        }
        // The message ends with the NUL and newline pair, which is the same length as the CRLF
        // counted in the size.
        for (byte b:rq_endDelimiterStr.getBytes()) {
            sendDiscoveryMsgBuff.add(b);
        }

    }

    @Override
    public void run() {

        // The timestamp is taken before any reply can arrive, so devices found in this run all
        // share it.
        startOfSessionTS=System.currentTimeMillis();

        //Create map of all socket interfaces to send udp broadcast packets
        //Populate map - sockets are created later in setupUDPSockets
        fromBroadcastIPtoUDPSocketMap.clear();

        // Keys are broadcast addresses, so local IPs on the same subnet collapse into one entry.
        ArrayList<String> IpAddresses=ConnectionUtils.getLocalIpAddresses();
        //likely there are several. We will try to send through all
        for(int i=0;i<IpAddresses.size();i++) {
            if(!IpAddresses.get(i).trim().equals("")) {
                String tmpBroadcastIP=ConnectionUtils.getIPv4BroadcastAddress(IpAddresses.get(i));
                // Addresses for which no broadcast address can be derived give an empty string and
                // are skipped.
                if(!tmpBroadcastIP.equals("")) {
                    fromBroadcastIPtoUDPSocketMap.put(tmpBroadcastIP,null);
                }
            }
        }

        DiscoveryManager.getInstance().getDiscoveryStatus().setValue(ECGDiscoveryServiceStatus.DISCOVERY_STATUS.RUNNING);

        // Blocks for the whole retry cycle in waitForServer; stop runs only after that returns.
        udpAction();

        stop();

    }

    /**
     * Because the method is synchronized, wait releases this object's monitor, which lets the
     * synchronized addDiscoveryEntry run from receive threads during each pause. Each pass
     * broadcasts to every address and then waits, so a session lasts roughly retries times the
     * wait period. An interrupt only cuts the current pause short, because the counter was already
     * incremented.
     */
    public synchronized void waitForServer() {
        short retriesTillNow=0;
        final short waitForReplyPeriodMS =ECGCommConstants.MILLISECONDS_FOR_DISCOVERY_WAIT_RESPONSE;
        short maxRetries=ECGCommConstants.RETRIES_FOR_DISCOVERY;

        while (retriesTillNow < maxRetries)
        {
            try {
                sendUDPpackets();
                retriesTillNow++;
                wait(waitForReplyPeriodMS);
            } catch (InterruptedException e) {
            }
        }

    }

    public void udpAction()
    {

        // Sockets must exist before the receive threads start; addresses left with a null socket
        // get no thread.
        setupUDPSockets();

        //Start receive thread
        for (String ipOfMap : fromBroadcastIPtoUDPSocketMap.keySet()) {


            if (fromBroadcastIPtoUDPSocketMap.get(ipOfMap) != null) {
                final String ipBroadCast = ipOfMap;
                Thread udpRecvThread = new Thread(){
                    @Override
                    public void run() {

                        receiveUDPPacket(ipBroadCast);
                    }
                };
                fromBroadcastIPtoUDPReceiveThread.put(ipOfMap, udpRecvThread);
                udpRecvThread.start();
            }


        }

        // Receive threads are already listening before the first request goes out.
        waitForServer();

    }

    /**
     * Stops at the first address whose socket binds, so at most one socket is used; later entries
     * keep the null set in run. Each failed attempt before that sets the status to FAILED, and a
     * success sets it back to RUNNING.
     */
    private void setupUDPSockets() {
        boolean successfulSetupOfOneSocket=false;
        for (String ipOfMap : fromBroadcastIPtoUDPSocketMap.keySet()) {

            try {
                setupUDPSocket(ipOfMap);
                successfulSetupOfOneSocket=true;
                DiscoveryManager.getInstance().getDiscoveryStatus().setValue(ECGDiscoveryServiceStatus.DISCOVERY_STATUS.RUNNING);
            } catch (SocketException e) {
                // The socket that failed to bind is closed and its entry emptied, so it is neither
                // used for sending nor given a receive thread.
                DatagramSocket failedSocket = fromBroadcastIPtoUDPSocketMap.put(ipOfMap, null);
                if (failedSocket != null) failedSocket.close();
                DiscoveryManager.getInstance().getDiscoveryStatus().setValue(ECGDiscoveryServiceStatus.DISCOVERY_STATUS.FAILED);
            }
            if(successfulSetupOfOneSocket==true) break;

        }
    }

    /**
     * An existing socket is closed only if it is connected. DatagramSocket(null) creates an
     * unbound socket, so address reuse and broadcast can be set before binding to the announce
     * port on the wildcard address.
     */
    private void setupUDPSocket(String targetBroadcastIP) throws SocketException {

        if(fromBroadcastIPtoUDPSocketMap.get(targetBroadcastIP)!=null) {
            DatagramSocket tmpUdpSocket=fromBroadcastIPtoUDPSocketMap.get(targetBroadcastIP);
            if(tmpUdpSocket.isConnected()==true) {
                tmpUdpSocket.close();
            }
        }

        DatagramSocket tmpUdpSocket = null;

        tmpUdpSocket=new DatagramSocket(null);
        // Stored before the options are set; if a later call throws, setupUDPSockets closes it
        // and empties the entry.
        fromBroadcastIPtoUDPSocketMap.put(targetBroadcastIP,tmpUdpSocket);
        tmpUdpSocket.setReuseAddress(true);
        tmpUdpSocket.setBroadcast(true);
        tmpUdpSocket.bind(new InetSocketAddress(ECGCommConstants.UDP_ANNOUNCE_PORT));
    }

    /**
     * A failed send marks the status FAILED, but the loop still tries the remaining addresses.
     */
    private void sendUDPpackets() {
        for (String ipOfMap : fromBroadcastIPtoUDPSocketMap.keySet()) {
            try {
                sendUDPpacket(ipOfMap);
            } catch (IOException e) {
                DiscoveryManager.getInstance().getDiscoveryStatus().setValue(ECGDiscoveryServiceStatus.DISCOVERY_STATUS.FAILED);
            }
        }
    }

    /**
     * The packet goes to the given broadcast address on the announce port, but it is sent through
     * the first non-null socket in the map, whatever the target. If no socket exists or that
     * socket is closed, nothing is sent.
     */
    private void sendUDPpacket(String targetBroadcastIP) throws IOException {

        DatagramSocket tmpUdpSocket = null;

        InetAddress address = InetAddress.getByName(targetBroadcastIP);
        DatagramPacket packet = new DatagramPacket(parseUtils.toByteArray(sendDiscoveryMsgBuff), sendDiscoveryMsgBuff.size(),
                address, ECGCommConstants.UDP_ANNOUNCE_PORT);

        //assuming all the UDP sockets (for different IPs) bind the same port - we can use any one
        for (String ipOfMap : fromBroadcastIPtoUDPSocketMap.keySet()) {

            if(fromBroadcastIPtoUDPSocketMap.get(ipOfMap)!=null) {
                tmpUdpSocket=fromBroadcastIPtoUDPSocketMap.get(ipOfMap);
                break;
            }
        }


        if(tmpUdpSocket!=null && !tmpUdpSocket.isClosed()) {
            tmpUdpSocket.send(packet);
        }
    }

    /**
     * Runs on its own thread for one broadcast address and loops until the flag is cleared or the
     * socket closes.
     */
    public void receiveUDPPacket(String broadcastIP)
    {
        String received="";
        udpAnnounceReceiveThreadRunning=true; //setting running status to true

        //declare udp receive "socket" and set timeout
        byte[] buf = new byte[ECGCommConstants.UDP_ANNOUNCE_RECEIVE_BUFFER_SIZE];
        DatagramPacket rcvPacket = null;

        DatagramSocket tmpUdpSocket=fromBroadcastIPtoUDPSocketMap.get(broadcastIP);

        if(tmpUdpSocket!=null) {

            try {
                //set the timeoutvalue for socket timeout
                tmpUdpSocket.setSoTimeout(ECGCommConstants.MILLISECONDS_FOR_DISCOVERY_WAIT_RESPONSE);
            } catch (SocketException e) {
                tmpUdpSocket.close();
                return;
            }

            while (udpAnnounceReceiveThreadRunning==true && tmpUdpSocket.isClosed()==false)
            {
                try {

                    // Refilling with spaces means leftover bytes from a longer earlier packet trim
                    // away instead of joining the new body.
                    for(int i=0;i<buf.length;i++) {
                        buf[i]=(byte)' ';
                    }

                    rcvPacket = new DatagramPacket(buf, buf.length);
                    tmpUdpSocket.receive(rcvPacket);


                    //does the received packet have the right size for its content - otherwise, avoid to throw core exception
                    if(rcvPacket.getLength()<ECGCommConstants.UDP_ANNOUNCE_RESPONSE_MIN_SIZE) {
                        continue;
                    }

                    // Bytes 0 and 1 hold the label, which is compared case-insensitively; packets
                    // with any other label are ignored.
                    byte[] bufHeaderLabel = new byte[]{ rcvPacket.getData()[0], rcvPacket.getData()[1] };
                    String labelString = new String(bufHeaderLabel);
                    if(labelString.compareToIgnoreCase(ECGCommConstants.LABEL_DiscoveryRESPMsg) != 0) continue; //error in messagehdr label
                    // Get size of UDP message body
                    int payloadLength = (0xFF & rcvPacket.getData()[3]) << 8 | (0xFF & rcvPacket.getData()[2]);

                    byte[] bufWithoutHeader=new byte[ECGCommConstants.UDP_ANNOUNCE_RECEIVE_BUFFER_SIZE];
                    // The body is copied from byte 6 to the end of the packet. The rest of the
                    // array stays zero, and trim removes those characters.
                    for(int byteIndex=6;byteIndex<rcvPacket.getLength();byteIndex++) {//starting from 6th byte up to the end of the package
                        bufWithoutHeader[byteIndex-6]=rcvPacket.getData()[byteIndex]; //put byte in new array
                    }

                    String receivedBody = new String(bufWithoutHeader);

                    // Empty bodies, or bodies whose first line is blank, are skipped without
                    // ending the loop, and nothing is added for them.
                    if(receivedBody.trim().length()==0 )   //we can keep on receiving despite any error
                        continue;

                    if(receivedBody.trim().compareToIgnoreCase("")==0) //we can keep on receiving despite any error
                        continue;
                    if(receivedBody.split("\n")[0].trim().equals("")) //we can keep on receiving despite any error
                        continue;

                    // The sender address is put first, so in addDiscoveryEntry lines[0] is the
                    // sender and the body's lines start at index 1.
                    received=rcvPacket.getAddress().getHostAddress()+"\n"+receivedBody.replace("\r\n","\n"); //make String from the package data

                }
                catch (SocketTimeoutException e) {
                    // Any failure clears the result and closes the socket, which ends the loop
                    // without adding an entry.
                    received="";
                    tmpUdpSocket.close(); //ends the receive loop

                } catch (IOException e) {
                    received="";
                    tmpUdpSocket.close(); //ends the receive loop

                } catch (Exception e) {
                    received="";
                    tmpUdpSocket.close(); //ends the receive loop
                }

                // A continue earlier in the loop bypasses this check, so only packets that passed
                // every check reach it.
                if(received.compareToIgnoreCase("")!=0)
                {
                    addDiscoveryEntry(broadcastIP,received);
                }

            }
        }
    }


    /**
     * Synchronized on the session, so replies from several receive threads are parsed one at a
     * time. The expected layout is sender, firmware, friendly name, MAC, IP in hex tokens, and
     * dash-separated extra fields.
     */
    public synchronized void addDiscoveryEntry(String fromBCIP, String receivePacket)
    {

        String[] lines=receivePacket.split("\n");
        // Six lines are required, and lines[1] needs at least 6 characters for the three FW substrings
        // below.
        if(lines.length<6 || lines[1].length()<6) {
            return;
        }

        ECGDevice.ECG_DEVICE_TYPE detectedType= ECGDevice.ECG_DEVICE_TYPE.UNSUPPORTED_DEV;
        ECGDevice.ECG_DEVICE_CHANNELS detectedChannels= ECGDevice.ECG_DEVICE_CHANNELS.ECG_UNKNOWN_CH;

        int detectedSamplingRate=0;
        int detectedSendRate=0;
        ECGDevice.ECG_DEVICE_OPERATION_MODE detectedOperationMode= ECGDevice.ECG_DEVICE_OPERATION_MODE.ECG_UNKNOWN_OPERATION_MODE;
        int detectedBufferedModeDuration=0;
        int detectedSamplesPerADCInterval=0;
        ECGDevice.ECG_DEVICE_WIFI_CONNECTIVITY_STATUS detectedWifiConnectivityStatus= ECGDevice.ECG_DEVICE_WIFI_CONNECTIVITY_STATUS.DEV_STATUS_WIFI_CONN_INVALID;
        ECGDevice.ECG_DEVICE_SIMULATION_FUNCTION_STATUS detectedSimulationFunctionStatus= ECGDevice.ECG_DEVICE_SIMULATION_FUNCTION_STATUS.DEV_STATUS_SIM_FUNC_NO_SIMULATION;
        String detectedFW="";
        String detectedMAC="";
        String detectedFriendlyName="";
        String detectedIP="";

        //FW
        StringBuilder detectedFWStrBld = new StringBuilder();
        // Only the first six characters are used, split into pairs; for example, "010203" becomes
        // "01.02.03".
        for(int i=0;i<6;i+=2){
            detectedFWStrBld.append(lines[1].substring(i, i + 2));
            if(i < 4)
                detectedFWStrBld.append(".");
        }
        detectedFW = detectedFWStrBld.toString();

        //MAC
        detectedMAC =lines[3];

        //FriendlyName, TCP server name
        detectedFriendlyName=lines[2]; //we assume it is compulsory

        //IP
        String[] detectedIPTokensList=lines[4].split("-");
        StringBuilder detectedIPStrBld = new StringBuilder();
        int tmpPart;
        try {
            if(detectedIPTokensList.length>=4) // 4 = IP length
            {
                for(int i = 0;i<4;i++) {
                    tmpPart =Integer.parseInt(detectedIPTokensList[i], 16);
                    detectedIPStrBld.append(tmpPart);
                    if(i < 3)
                        detectedIPStrBld.append(".");
                }
            }
            detectedIP = detectedIPStrBld.toString();

            //Type of device, Number of channels
            String[] extraTokensList = lines[5].split("-");
            // With fewer than nine tokens, all these fields keep their defaults. Tokens 0, 1, 2
            // and 5 are read as hex; tokens 3, 4, 6, 7 and 8 are read as decimal.
            if(extraTokensList.length>=9) //optional
            {
                detectedType = ECGDevice.ECG_DEVICE_TYPE.getECGDeviceType(Integer.parseInt(extraTokensList[0], 16));  // 16 because we get HEX values not INT

                detectedChannels = ECGDevice.ECG_DEVICE_CHANNELS.getECGDeviceChannels(Integer.parseInt(extraTokensList[1], 16)); // 16 because we get HEX values not INT

                detectedSamplesPerADCInterval = Integer.parseInt(extraTokensList[2], 16);
                detectedSamplingRate = Integer.parseInt(extraTokensList[3]);
                detectedSendRate = Integer.parseInt(extraTokensList[4]);
                detectedOperationMode = ECGDevice.ECG_DEVICE_OPERATION_MODE.getECGDeviceOperationMode(Integer.parseInt(extraTokensList[5], 16));
                detectedBufferedModeDuration = Integer.parseInt(extraTokensList[6]);
                detectedWifiConnectivityStatus = ECGDevice.ECG_DEVICE_WIFI_CONNECTIVITY_STATUS.getECGDeviceWifiConnectivityStatus(Integer.parseInt(extraTokensList[7]));
                detectedSimulationFunctionStatus = ECGDevice.ECG_DEVICE_SIMULATION_FUNCTION_STATUS.getECGDeviceSimulationFunctionStatus(Integer.parseInt(extraTokensList[8]));
            }
        } catch (NumberFormatException e) {
            // Any malformed number drops the whole reply, so no device is added.
            return;
        }


        //sanity checks and defaults
        if(detectedType==null) detectedType= ECGDevice.ECG_DEVICE_TYPE.UNSUPPORTED_DEV;
        if(detectedChannels==null) detectedChannels= ECGDevice.ECG_DEVICE_CHANNELS.ECG_UNKNOWN_CH;


        ECGDevice discoveredDevice = new ECGDevice(detectedType, detectedChannels);
        discoveredDevice.setFriendlyName(detectedFriendlyName);
        discoveredDevice.setFWVersion(detectedFW);
        discoveredDevice.setAddrMAC(detectedMAC);
        discoveredDevice.setAddrIP(detectedIP);
        discoveredDevice.setSamplesPerADCInterval(detectedSamplesPerADCInterval);
        discoveredDevice.setSamplingRate(detectedSamplingRate);
        discoveredDevice.setSendRate(detectedSendRate);
        discoveredDevice.setOperationMode(detectedOperationMode);
        discoveredDevice.setBufferedModeDuration(detectedBufferedModeDuration);
        discoveredDevice.setWifi_connectivity_status(detectedWifiConnectivityStatus);
        discoveredDevice.setSimulation_function_status(detectedSimulationFunctionStatus);

        // Gets the session start time rather than the reply time, matching the value that stop
        // hands to the device list.
        discoveredDevice.setDiscoveredTimestampMS(startOfSessionTS);

        // Add the object to the list
        DiscoveryManager.getInstance().getDeviceList().addToList(discoveredDevice);

    }

    /**
     * Sockets are closed first so receive threads stop before the list is updated and STOPPED is
     * reported.
     */
    public void stop()
    {
        closeUDPConnection();

        DiscoveryManager.getInstance().getDeviceList().invalidateListAndNotifyObservers(startOfSessionTS);

        DiscoveryManager.getInstance().getDiscoveryStatus().setValue(ECGDiscoveryServiceStatus.DISCOVERY_STATUS.STOPPED);
    }

        private void closeUDPConnection()
    {
        // Clearing the flag ends loops between packets, and closing the sockets makes any blocked
        // receive throw, which ends the loop as well.
        udpAnnounceReceiveThreadRunning=false; //this will stop the receive thread while loop

        for (String ipOfMap : fromBroadcastIPtoUDPSocketMap.keySet()) {
            if(fromBroadcastIPtoUDPSocketMap.get(ipOfMap)!=null) {
                DatagramSocket tmpUdpSocket=fromBroadcastIPtoUDPSocketMap.get(ipOfMap);
                tmpUdpSocket.close(); //to stop receive
            }
        }

        fromBroadcastIPtoUDPReceiveThread.clear();

        for (String ipOfMap : fromBroadcastIPtoUDPReceiveThread.keySet()) {
            Thread udpRecvThread=fromBroadcastIPtoUDPReceiveThread.get(ipOfMap);
            if(udpRecvThread!=null) {
                if(udpRecvThread.isAlive()) {
                }
            }
        }

        fromBroadcastIPtoUDPReceiveThread.clear();

    }

}
