/*
 * Frames and validates packets read from a byte stream and rebuilds their wire bytes. A packet
 * starts with a two-byte label, a little-endian 16-bit total size, a session byte and a packet
 * byte, then carries a payload and ends with a zero byte. isEarlyPacketAValidCandidate classifies
 * buffered bytes as buildable, waiting for more data, or discardable. seekForNextCandidatePacket
 * finds the offset after the next zero byte to resync. The buffer constructor reruns the candidate
 * check and fills the fields only when it and the terminator check pass; getDataBinary writes the
 * same layout back out.
 */
package com.zalronia.model.compression;

import com.zalronia.ecg.helpers.ApiCompatibilityUtils;
import com.zalronia.model.ECGCommConstants;

public class ECGPacket {

    private String label;
    private int size;
    private byte sessionID;
    private byte packetID;
    private boolean validPacket;

    /**
     * Payload bytes between the header and the zero terminator; null until a buffer passes
     * validation.
     */
    private byte mainLoad[];

    private VALID_PACKET_TYPE detectedType;

    public VALID_PACKET_TYPE getDetectedType() {
        return detectedType;
    }

    /**
     * Default state marks an unparsed packet: sessionID -1, no payload, INVALID_TYPE and
     * validPacket false.
     */
    public ECGPacket() {
        label = "";
        size = 0;
        sessionID = -1;
        packetID = 0;
        validPacket = false;
        mainLoad = null;
        detectedType=VALID_PACKET_TYPE.INVALID_TYPE;
    }

    /**
     * Copies the header fields; mainLoad refers to the same array as copyB's, because getMainLoad
     * returns the field itself.
     */
    public ECGPacket(ECGPacket copyB) {
        label = copyB.getLabel();
        size = copyB.getSize();
        sessionID = copyB.getSessionID();
        packetID = copyB.getPacketID();
        validPacket = copyB.isValidPacket();
        mainLoad = copyB.getMainLoad();
        detectedType = copyB.getDetectedType();
    }

    /**
     * Parses a packet at startOffset, looking at no more than testLength bytes; when any check
     * fails, the object keeps the default, invalid state.
     */
    public ECGPacket(byte fullCandidatePacketBytesBuffer[],int startOffset,
                     int testLength) {
        label = "";
        size = 0;
        sessionID = -1;
        packetID = 0;
        validPacket = false;
        mainLoad = null;
        detectedType=VALID_PACKET_TYPE.INVALID_TYPE;
        int checkLength = testLength;
        // Be sure not to exceed bounds
        if ( (fullCandidatePacketBytesBuffer.length - startOffset) < testLength){
            checkLength = fullCandidatePacketBytesBuffer.length - startOffset;
        }
        if (isEarlyPacketAValidCandidate(fullCandidatePacketBytesBuffer,startOffset,checkLength) == CANDIDATE_VALIDITY.CANDIDATE_VALID) {
            // Build complete packet, given that last check was positive!
            size = (short)( ((fullCandidatePacketBytesBuffer[startOffset + 3]&0xff ))<<8 | (fullCandidatePacketBytesBuffer[startOffset + 2]&0xff));
            // The byte at size-1 must be the zero terminator; with size 16 that is startOffset+15.
            if ( (getSize()>0) && (checkLength >= getSize()) && (fullCandidatePacketBytesBuffer[getSize()-1+startOffset]==0)){
                // We have a valid packet of acceptable length
                // Packet copy is packet's length - 1 since ending byte (0) serves only as a sentry
                byte bufHeaderLabel[] = ApiCompatibilityUtils.arrayCopyOfRange(fullCandidatePacketBytesBuffer,startOffset,startOffset+2);
                label = new String(bufHeaderLabel);
                validPacket = true;
                // This cannot be INVALID_TYPE here, since the candidate check already rejected
                // unknown labels on these same bytes.
                detectedType = ECGPacket.checkValidLabel(fullCandidatePacketBytesBuffer, startOffset, checkLength);

                sessionID = fullCandidatePacketBytesBuffer[startOffset + 4];
                packetID = fullCandidatePacketBytesBuffer[startOffset + 5];
                // Also copy main body of data
                mainLoad = ApiCompatibilityUtils.arrayCopyOfRange(fullCandidatePacketBytesBuffer,startOffset + ECGCommConstants.SIZE_OF_DATAPACKET_HEADER, startOffset+getSize()-1);
            }
        }
    }

    public boolean isValidPacket() {
        return validPacket;
    }

    /**
     * Packet kinds with numeric codes; checkValidLabel maps labels to them, and INVALID_TYPE marks
     * an unknown or unparsed packet.
     */
    public enum VALID_PACKET_TYPE {
        INVALID_TYPE((byte) 0),
        LEAD_DATA((byte) 1),
        BATTERY_DATA((byte) 2),
        ALERT_DATA((byte) 3),
        DEBUG_DATA((byte) 4),
        SESSION_INFO((byte) 5),
        ADVERTISEMENT_RECONNECT((byte) 6),
        ADVERTISEMENT_DISCOVERY((byte) 7),
        FILE_TRANSFER_CONTROL ((byte) 8),
        ONLINE_DATA_TRANSFER_CONTROL ((byte) 9);
        private byte opCode;

        VALID_PACKET_TYPE(byte pOpCode) {
            opCode = pOpCode;
        }

        public byte getOpCode() {
            return opCode;
        }

        /**
         * Searches the constants by code and returns null, not INVALID_TYPE, when none matches.
         */
        public static VALID_PACKET_TYPE getValidPacketType(byte pNumVal) {
            VALID_PACKET_TYPE retVal = null;
            for (VALID_PACKET_TYPE x : VALID_PACKET_TYPE.values()) {
                if (x.opCode == pNumVal) {
                    retVal = x;
                    break;
                }
            }
            return retVal;
        }
    }

    /**
     * Matches the first two bytes, read with the platform default charset, against the known label
     * constants, ignoring case. The first match wins, and fewer than two bytes or no match give
     * INVALID_TYPE.
     */
    private static VALID_PACKET_TYPE checkValidLabel(byte fullCandidatePacketBuffer[],int startOffset,
                                                     int testLength) {
        VALID_PACKET_TYPE retVal = VALID_PACKET_TYPE.INVALID_TYPE;
        int checkLength = testLength;

        if ( (fullCandidatePacketBuffer.length - startOffset) < testLength){
            checkLength = fullCandidatePacketBuffer.length - startOffset;
        }
        // Verify it's long enough, almost a packet
        if (checkLength >= 2) {
            // Detect label
            byte bufHeaderLabel[] = ApiCompatibilityUtils.arrayCopyOfRange(fullCandidatePacketBuffer, startOffset, startOffset + 2);
            String labelString = new String(bufHeaderLabel);
            if (labelString.compareToIgnoreCase(ECGCommConstants.LABEL_ECGLeadDataMessage) == 0) {
                retVal = VALID_PACKET_TYPE.LEAD_DATA;
            }else
                if (labelString.compareToIgnoreCase(ECGCommConstants.LABEL_BatteryDataMessage) == 0) {
                retVal = VALID_PACKET_TYPE.BATTERY_DATA;
            }else
                if (labelString.compareToIgnoreCase(ECGCommConstants.LABEL_SessionInfoRESPMsg) == 0) {
                retVal = VALID_PACKET_TYPE.SESSION_INFO;
            }else
                if (labelString.compareToIgnoreCase(ECGCommConstants.LABEL_AlertMessage) == 0) {
                retVal = VALID_PACKET_TYPE.ALERT_DATA;
            }else
                if (labelString.compareToIgnoreCase(ECGCommConstants.LABEL_DebugMessage) == 0) {
                retVal = VALID_PACKET_TYPE.DEBUG_DATA;
            }else
                if (labelString.compareToIgnoreCase(ECGCommConstants.LABEL_FileTransferControlMessage) == 0) {
                retVal = VALID_PACKET_TYPE.FILE_TRANSFER_CONTROL;
            }else
                if (labelString.compareToIgnoreCase(ECGCommConstants.LABEL_OnlineDataTransmissionControlMessage) == 0) {
                retVal = VALID_PACKET_TYPE.ONLINE_DATA_TRANSFER_CONTROL;
            }else
            if (labelString.compareToIgnoreCase(ECGCommConstants.LABEL_ADVReconnectPMsg) == 0) {
                retVal = VALID_PACKET_TYPE.ADVERTISEMENT_RECONNECT;
            }else
                if (labelString.compareToIgnoreCase(ECGCommConstants.LABEL_DiscoveryRESPMsg) == 0) {
                retVal = VALID_PACKET_TYPE.ADVERTISEMENT_DISCOVERY;
            }

        }

        return retVal;
    }

    /**
     * Outcome of checking buffered bytes: build a packet, wait for more bytes, or discard.
     */
    public enum CANDIDATE_VALIDITY {
        CANDIDATE_VALID((byte) 0),
        INCOMPLETE((byte) 1),
        INVALID((byte) 2);
        private byte opCode;

        CANDIDATE_VALIDITY(byte pOpCode) {
            opCode = pOpCode;
        }

        public byte getOpCode() {
            return opCode;
        }

        /**
         * Returns null when no constant has the given code.
         */
        public static CANDIDATE_VALIDITY getCandidateValidity(byte pNumVal) {
            CANDIDATE_VALIDITY retVal = null;
            for (CANDIDATE_VALIDITY x : CANDIDATE_VALIDITY.values()) {
                if (x.opCode == pNumVal) {
                    retVal = x;
                    break;
                }
            }
            return retVal;
        }
    }

    /**
     * True when at least 7 bytes remain in the clamped window, the same minimum that
     * isEarlyPacketAValidCandidate demands of the size field.
     */
    private static boolean isAtLeastSizeOfCandidatePacket(byte aCandidatePacketBuffer[],int startOffset,
                                                          int testLength) {
        boolean retVal = false;
        int checkLength = testLength;

        if ( (aCandidatePacketBuffer.length - startOffset) < testLength){
            checkLength = aCandidatePacketBuffer.length - startOffset;
        }
        if (checkLength >= 7) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Classifies the bytes at startOffset without building a packet, and does not check the
     * terminator. With 20 bytes available, a known label and size 16 give CANDIDATE_VALID, and
     * size 32 gives INCOMPLETE. Size 5 or an unknown label gives INVALID. With only 5 bytes the
     * result is INCOMPLETE whatever they hold, since label and size are not examined below 7
     * bytes.
     */
    public static CANDIDATE_VALIDITY isEarlyPacketAValidCandidate(byte aCandidatePacketBuffer[],int startOffset,
                                                           int testLength) {
        CANDIDATE_VALIDITY retVal = CANDIDATE_VALIDITY.INVALID;
        int checkLength = testLength;

        if ( (aCandidatePacketBuffer.length - startOffset) < testLength){
            checkLength = aCandidatePacketBuffer.length - startOffset;
        }
            // Case 1: Invalid
        // At least 7 bytes available, but bad label or bad size field
        if ( (isAtLeastSizeOfCandidatePacket(aCandidatePacketBuffer, startOffset,checkLength)) && (
                // Verify there is a valid label here!
                (ECGPacket.checkValidLabel(aCandidatePacketBuffer, startOffset,checkLength) == VALID_PACKET_TYPE.INVALID_TYPE)
                        // Promised packet size is smaller than 7
                || ((ECGPacket.getEarlyPacketSizeField(aCandidatePacketBuffer, startOffset,checkLength) < 7)) ) ) {
            retVal = CANDIDATE_VALIDITY.INVALID;
        } else {
            // Case: Incomplete
            // (less than 7 bytes || Claims it's longer)
            if ((checkLength >= 0) && ((!isAtLeastSizeOfCandidatePacket(aCandidatePacketBuffer, startOffset,checkLength)) || (checkLength < (ECGPacket.getEarlyPacketSizeField(
                    aCandidatePacketBuffer, startOffset,checkLength))))) {
                retVal = CANDIDATE_VALIDITY.INCOMPLETE;
            } else {

                // Case: Valid
                retVal = CANDIDATE_VALIDITY.CANDIDATE_VALID;
            }
        }

        return retVal;
    }

    /**
     * Scans the window for a zero byte, the packet terminator, and returns the offset just after
     * it, or -1 if there is none. The window's last byte is not examined: for bytes 5, 0, 7 from
     * offset 0 with length 3 it returns 2, but a zero only in the last position gives -1.
     */
    public static int seekForNextCandidatePacket(byte incReadBuffer[],int startOffset,
                                                 int testLength) {
        int returnOffset = -1;
        int checkLength = testLength;

        if ( (incReadBuffer.length - startOffset) < testLength){
            checkLength = incReadBuffer.length - startOffset;
        }
        for (int candOffset = startOffset; candOffset < (startOffset + checkLength)-1; candOffset++) {
            if (incReadBuffer[candOffset] == 0) {
                // We return the probable start of next packet, as returned offset always points to the next byte to be examined...
                returnOffset = candOffset + 1;
                break;
            }
        }

        return returnOffset;
    }

    /**
     * Reads the little-endian size field through a short cast, so it can be negative, and a
     * negative size counts as below 7. It returns 0 when fewer than 7 bytes are available.
     */
    private static int getEarlyPacketSizeField(byte aCandidatePacketBuffer[],int startOffset,
                                        int testLength) {
        int checkLength = testLength;

        if ( (aCandidatePacketBuffer.length - startOffset) < testLength){
            checkLength = aCandidatePacketBuffer.length - startOffset;
        }
        return (isAtLeastSizeOfCandidatePacket(aCandidatePacketBuffer,startOffset,checkLength)? (short)( ((aCandidatePacketBuffer[2 + startOffset+ 1]&0xff ))<<8 | (aCandidatePacketBuffer[startOffset+2 + 0]&0xff)):0);


    }

    public String getLabel() {
        return label;
    }

    public int getSize() {
        return size;
    }

    public byte getSessionID() {
        return sessionID;
    }

    public byte getPacketID() {
        return packetID;
    }

    public byte[] getMainLoad() {
        return mainLoad;
    }

    /**
     * Rebuilds the wire bytes from the fields, or returns null for an invalid packet. The label is
     * encoded with the platform default charset and the size is written low byte first, matching
     * the layout the parsing constructor reads. The result is getSize() bytes long, and its last
     * byte is set to 0.
     */
    public byte[] getDataBinary(){
        byte[] retByteArray = null;
        if(isValidPacket()){
            retByteArray = new byte[getSize()];
            byte[] labelB = getLabel().getBytes();
            retByteArray[0] = labelB[0];
            retByteArray[1] = labelB[1];
            retByteArray[2] =(byte)(getSize()&0xff);
            retByteArray[3] =(byte)((getSize()>>8)&0xff);
            retByteArray[4] =getSessionID();
            retByteArray[5] =getPacketID();
            for(int j=0;j<getMainLoad().length;j++){
                retByteArray[j+ECGCommConstants.SIZE_OF_DATAPACKET_HEADER] = getMainLoad()[j];
            }
            retByteArray[getSize()-1] = 0;
        }
        return retByteArray;
    }
}
