/*
 * Decodes a fixed-length session-info packet, received as a list of bytes, into typed fields and
 * tells Observable listeners when a packet of the right shape arrives. setValues checks the list
 * length and the embedded size, reads little-endian multi-byte values at fixed offsets, then marks
 * the info valid only if leads, channels and data rate are positive. reset fills the fields with
 * -1 sentinels, which toNiceInfoString later shows as unknown or unspecified. Identity for
 * hashCode and equals is the session, client and patient ID triple, and the flag byte is read
 * through two bit masks.
 */
package com.zalronia.model;

import com.zalronia.ecg.helpers.ConnectionUtils;

import java.util.ArrayList;
import java.util.Observable;

public class ECGCommunicationSessionInfoData extends Observable {

	private final static String LOG_TAG = "ECGCommunicationSessionInfoData";

	// Session Info related fields
	private boolean sessionInfoValid;

	private int size;
	private byte sessionID;
	private byte packetID;
	private int clientID;
	/**
	 * Neither setValues nor reset assigns this field, so it keeps the Java default of 0.
	 */
	private int placeholder;
	private int patientID;

	// Time & date fields
	private byte dateDay;
	private byte dateMonth;
	private short dateYear;
	private byte timeHour;
	private byte timeMinutes;
	private byte timeSeconds;
	private short timeTimeZoneID;

	private short durationSpec;
	private short dataRate;
	private byte channelNumber;
	private byte leadsNumber;
	private byte flags;
	private int sessionReportedPageAddressStart;
	private int sessionReportedSize;

	// Some noticable bits in the flags
	public final byte IsHolterSessionBitMask = 0x01; // 00000001
	public final byte IsCurrentlyActiveSessionBitMask = 0x08; // 00001000

	/**
	 * Starting from reset means a new instance reports invalid, holds sentinels, and has not
	 * notified any observer.
	 */
	public ECGCommunicationSessionInfoData() {
		reset();
	}

	public static boolean tryParseSerializedString() {
		return true;
	}

	/**
	 * Accepts exactly 38 bytes whose bytes 2 and 3, read low byte first, equal
	 * ECGCommConstants.SIZE_OF_SESSION_INFO_SERIALIZED; bytes 0 and 1 are never read. Any other
	 * input only clears the valid flag, keeps earlier field values and sends no notification. Each
	 * byte is masked with 0xFF before shifting so a negative byte does not sign-extend: 0xF0 at
	 * offset 2 and 0x01 at offset 3 give 0x01F0 = 496 instead of -16.
	 */
	public void setValues(ArrayList<Byte> inputList) {
		byte[] tmpBytes = new byte[4];

		if (inputList.size() == 38
				&& Integer.valueOf((0x000000FF & inputList.get(3).byteValue())
						<< 8
						| (0x000000FF & inputList.get(2).byteValue())) == ECGCommConstants.SIZE_OF_SESSION_INFO_SERIALIZED) {
			setSize((0x000000FF & inputList.get(3).byteValue()) << 8
					| (0x000000FF & inputList.get(2).byteValue()));
			setSessionID(inputList.get(4).byteValue());
			setPacketID(inputList.get(5).byteValue());

			// since it's little endian we'll swap the offsets over bytes
			tmpBytes[0] = inputList.get(6).byteValue();
			tmpBytes[1] = inputList.get(7).byteValue();
			tmpBytes[2] = inputList.get(8).byteValue();
			tmpBytes[3] = inputList.get(9).byteValue();
			// Offset 6 is least significant: bytes 0x01, 0x00, 0x00, 0x00 at offsets 6 to 9 give
			// 1, while 0xFF in all four gives -1, the same value reset uses.
			setClientID((0x000000FF & tmpBytes[3]) << 24
					| (0x000000FF & tmpBytes[2]) << 16
					| (0x000000FF & tmpBytes[1]) << 8
					| (0x000000FF & tmpBytes[0]));

			// since it's little endian we'll swap the offsets over bytes
			tmpBytes[0] = inputList.get(10).byteValue();
			tmpBytes[1] = inputList.get(11).byteValue();
			tmpBytes[2] = inputList.get(12).byteValue();
			tmpBytes[3] = inputList.get(13).byteValue();
			setPatientID((0x000000FF & tmpBytes[3]) << 24
					| (0x000000FF & tmpBytes[2]) << 16
					| (0x000000FF & tmpBytes[1]) << 8
					| (0x000000FF & tmpBytes[0]));

			setDateDay(inputList.get(14).byteValue());
			setDateMonth(inputList.get(15).byteValue());
			// The cast to short makes results above 0x7FFF negative, so 0xFF, 0xFF yields -1,
			// matching the unset sentinel.
			setDateYear((short) ((0x000000FF & inputList.get(17).byteValue())
					<< 8 | (0x000000FF & inputList.get(16).byteValue())));

			setTimeHour(inputList.get(18).byteValue());
			setTimeMinutes(inputList.get(19).byteValue());
			setTimeSeconds(inputList.get(20).byteValue());
			setTimeTimeZoneID((short) ((0x000000FF & inputList.get(22)
					.byteValue()) << 8 | (0x000000FF & inputList.get(21)
					.byteValue())));

			setDurationSpec((short) ((0x000000FF & inputList.get(24)
					.byteValue()) << 8 | (0x000000FF & inputList.get(23)
					.byteValue())));
			// Low byte at 25, high at 26: 0xF4, 0x01 decodes to 500.
			setDataRate((short) ((0x000000FF & inputList.get(26).byteValue()) << 8 | (0x000000FF & inputList
					.get(25).byteValue())));
			setChannelNumber(inputList.get(27).byteValue());
			setLeadsNumber(inputList.get(28).byteValue());

			setFlags(inputList.get(29).byteValue());

			// since it's little endian we'll swap the offsets over bytes
			tmpBytes[0] = inputList.get(30).byteValue();
			tmpBytes[1] = inputList.get(31).byteValue();
			tmpBytes[2] = inputList.get(32).byteValue();
			tmpBytes[3] = inputList.get(33).byteValue();
			// The last field ends at offset 37, which is why the list must hold exactly 38 bytes.
			setSessionReportedPageAddressStart((0x000000FF & tmpBytes[3]) << 24
					| (0x000000FF & tmpBytes[2]) << 16
					| (0x000000FF & tmpBytes[1]) << 8
					| (0x000000FF & tmpBytes[0]));

			// since it's little endian we'll swap the offsets over bytes
			tmpBytes[0] = inputList.get(34).byteValue();
			tmpBytes[1] = inputList.get(35).byteValue();
			tmpBytes[2] = inputList.get(36).byteValue();
			tmpBytes[3] = inputList.get(37).byteValue();
			setSessionReportedSize((0x000000FF & tmpBytes[3]) << 24
					| (0x000000FF & tmpBytes[2]) << 16
					| (0x000000FF & tmpBytes[1]) << 8
					| (0x000000FF & tmpBytes[0]));

			//
			// Checks for default/non-working case - invalidate Session Info if
			// it is the case
			//

			if (getLeadsNumber() <= 0 || getChannelNumber() <= 0
					|| getDataRate() <= 0) {
				sessionInfoValid = false;
			} else {
				sessionInfoValid = true;
			}

			// Observable ignores notifyObservers unless setChanged was called first; observers are
			// told even when the info was just marked invalid, so they need to check
			// isSessionInfoValid.
			setChanged();
			notifyObservers(this);
		} else {
			sessionInfoValid = false;
		}
	}

	/**
	 * Sends no notification. The -1 values equal the 0xFF, 0xFFFF and 0xFFFFFFFF patterns that
	 * toNiceInfoString tests, and size 0 makes it return the no-valid-data message.
	 */
	public void reset() {
		sessionInfoValid = false;

		setSize(0);
		setSessionID((byte) -1);
		setPacketID((byte) -1);
		setClientID(-1);
		setPatientID(-1);
		setDateDay((byte) -1);
		setDateMonth((byte) -1);
		setDateYear((short) -1);
		setTimeHour((byte) -1);
		setTimeMinutes((byte) -1);
		setTimeSeconds((byte) -1);
		setTimeTimeZoneID((short) -1);
		setDurationSpec((short) -1);
		setDataRate((short) -1);
		setChannelNumber((byte) -1);
		setLeadsNumber((byte) -1);
		setFlags((byte) 0x00);
		setSessionReportedPageAddressStart(0);
		setSessionReportedSize(0);
	}

	//
	//
	// Private setters
	//
	//

	private void setClientID(int clientID) {
		this.clientID = clientID;
	}

	private void setFlags(byte flags) {
		this.flags = flags;
	}

	private void setPlaceholder(int placeholder) {
		this.placeholder = placeholder;
	}

	private void setSize(int size) {
		this.size = size;
	}

	private void setSessionID(byte sessionID) {
		this.sessionID = sessionID;
	}

	private void setPacketID(byte packetID) {
		this.packetID = packetID;
	}

	private void setSessionReportedSize(int sessionReportedSize) {
		this.sessionReportedSize = sessionReportedSize;
	}

	private void setSessionReportedPageAddressStart(
			int sessionReportedPageAddressStart) {
		this.sessionReportedPageAddressStart = sessionReportedPageAddressStart;
	}

	private void setPatientID(int patientID) {
		this.patientID = patientID;
	}

	private void setDateDay(byte dateDay) {
		this.dateDay = dateDay;
	}

	private void setDateMonth(byte dateMonth) {
		this.dateMonth = dateMonth;
	}

	private void setDateYear(short dateYear) {
		this.dateYear = dateYear;
	}

	private void setTimeHour(byte timeHour) {
		this.timeHour = timeHour;
	}

	private void setTimeMinutes(byte timeMinutes) {
		this.timeMinutes = timeMinutes;
	}

	private void setTimeSeconds(byte timeSeconds) {
		this.timeSeconds = timeSeconds;
	}

	private void setTimeTimeZoneID(short timeTimeZoneID) {
		this.timeTimeZoneID = timeTimeZoneID;
	}

	private void setDurationSpec(short durationSpec) {
		this.durationSpec = durationSpec;
	}

	/**
	 * These three setters are public and, unlike setValues, neither recompute sessionInfoValid nor
	 * notify observers.
	 */
	public void setDataRate(short dataRate) {
		this.dataRate = dataRate;
	}

	public void setChannelNumber(byte channelNumber) {
		this.channelNumber = channelNumber;
	}

	public void setLeadsNumber(byte leadsNumber) {
		this.leadsNumber = leadsNumber;
	}

	//
	//
	// Public getters
	//
	//

	public int getClientID() {
		return clientID;
	}

	public int getPatientID() {
		return patientID;
	}

	public byte getDateDay() {
		return dateDay;
	}

	public byte getDateMonth() {
		return dateMonth;
	}

	public short getDateYear() {
		return dateYear;
	}

	public byte getTimeHour() {
		return timeHour;
	}

	public byte getTimeMinutes() {
		return timeMinutes;
	}

	public byte getTimeSeconds() {
		return timeSeconds;
	}

	public short getTimeTimeZoneID() {
		return timeTimeZoneID;
	}

	public short getDurationSpec() {
		return durationSpec;
	}

	public short getDataRate() {
		return dataRate;
	}

	public byte getChannelNumber() {
		return channelNumber;
	}

	public byte getLeadsNumber() {
		return leadsNumber;
	}

	public byte getFlags() {
		return flags;
	}

	public int getPlaceholder() {
		return placeholder;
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

	public boolean isHolterSession() {
		return (flags & IsHolterSessionBitMask) != 0;
	}

	public boolean isCurrentlyActiveSession() {
		return (flags & IsCurrentlyActiveSessionBitMask) != 0;
	}

	public int getSessionReportedSize() {
		return sessionReportedSize;
	}

	public int getSessionReportedPageAddressStart() {
		return sessionReportedPageAddressStart;
	}

	@Override
	public int hashCode() {
		// Builds "sessionID:clientID:patientID", for example "3:7:-1", and returns 31 plus that
		// string's hash, so objects equal under equals hash alike.
		final int prime = 31;
		int result = 1;
		StringBuilder strBld = new StringBuilder();
		strBld.append(getSessionID());
		strBld.append(":");
		strBld.append(getClientID());
		strBld.append(":");
		strBld.append(getPatientID());

		result = prime
				* result
				+ ((strBld.toString() == null) || strBld.toString().trim()
						.length() == 0 ? 0 : strBld.toString().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (this == obj) {
			isEqual = true;
		} else if (obj == null) {
		} else if (getClass() != obj.getClass()) {
		} else {
			// The same fields as hashCode
			ECGCommunicationSessionInfoData other = (ECGCommunicationSessionInfoData) obj;
			// Dates, rates, sizes and flags are ignored, so two packets differing only in those
			// compare equal.
			isEqual = getSessionID() == other.getSessionID() && getClientID() == other.getClientID()
					&& getPatientID() == other.getPatientID();
		}
		return isEqual;
	}

	/**
	 * Will be in the format
	 * SessionID"-"ClientID"-"PatientID"-"channelNumber"-"LeadsNumber
	 * "-"dataRate"-"durationSpec"-"sessionReportedSize" Bytes"-"
	 * sessionReportedPageAddressStart
	 * "-"dateDay"/"dateMonth"/"dateYear" "timeHour":"timeMinutes":"timeSeconds
	 * "["timeTimeZoneID"]"-"IsHolterSession"
	 */
	@Override
	public String toString() {
		if (this == null) {
			return "";
		}

		// Byte and short fields print signed, so a freshly reset instance begins "-1--1--1" and
		// shows "0 Bytes" for the size.
		StringBuilder strBld = new StringBuilder();
		strBld.append(getSessionID());
		strBld.append("-");
		strBld.append(getClientID());
		strBld.append("-");
		strBld.append(getPatientID());
		strBld.append("-");
		strBld.append(getChannelNumber());
		strBld.append("-");
		strBld.append(getLeadsNumber());
		strBld.append("-");
		strBld.append(getDataRate());
		strBld.append("-");
		strBld.append(getDurationSpec());
		strBld.append("-");
		strBld.append(getSessionReportedSize() + " Bytes");
		strBld.append("-");
		strBld.append(getSessionReportedPageAddressStart());
		strBld.append("-");
		strBld.append(getDateDay() + "/" + getDateMonth() + "/" + getDateYear()
				+ " " + getTimeHour() + ":" + getTimeMinutes() + ":"
				+ getTimeSeconds() + "[" + getTimeTimeZoneID() + "]");
		strBld.append("-");
		strBld.append(isHolterSession());
		return strBld.toString();
	}

	/**
	 * Builds a multi-line, human readable description of the session info.
	 * Unset values are shown as "unknown", "unspecified" or "N/A".
	 */
	public String toNiceInfoString() {
		if (this == null) {
			return "No data on info session.";
		} else if (getSize() == 0 || getSessionID() == (byte) 0xFF) {
			return "No valid data on info session.";
		}

		// Reaching here needs a nonzero size and a session ID other than the -1 sentinel.
		StringBuilder outputStrBld = new StringBuilder();
		outputStrBld.append("Session ID: ");
		outputStrBld.append(getSessionID());
		outputStrBld.append("\n");
		outputStrBld.append("Client ID: ");
		// 0xFFFFFFFF is int -1, the value reset stores.
		outputStrBld.append(getClientID() == 0xFFFFFFFF ? "unknown"
				: getClientID());
		outputStrBld.append(" Patient ID: ");
		outputStrBld.append(getPatientID() == 0xFFFFFFFF ? "unknown"
				: getPatientID());
		outputStrBld.append("\n");
		outputStrBld.append("Ch: ");
		outputStrBld.append(getChannelNumber());
		outputStrBld.append(" Leads: ");
		outputStrBld.append(getLeadsNumber());
		outputStrBld.append("\n");
		outputStrBld.append("Sample Rate: ");
		outputStrBld.append(getDataRate());
		outputStrBld.append("\n");
		outputStrBld.append("Duration Spec: ");
		outputStrBld.append(getDurationSpec() == (short) 0xFFFF ? "unspecified"
				: getDurationSpec());
		outputStrBld.append("\n");
		outputStrBld.append("Session Size: ");
		// Both 0 and -1 count as unspecified; other sizes are formatted by
		// ConnectionUtils.sizeInBytesToNiceInfoString.
		outputStrBld
				.append(getSessionReportedSize() == 0xFFFFFFFF
						|| getSessionReportedSize() == 0 ? "unspecified"
						: ConnectionUtils
								.sizeInBytesToNiceInfoString(getSessionReportedSize()));
		outputStrBld.append("\n");
		outputStrBld.append("Session Start: ");
		outputStrBld
				.append(getSessionReportedPageAddressStart() == 0xFFFFFFFF
						|| getSessionReportedPageAddressStart() == 0 ? "unspecified"
						: getSessionReportedPageAddressStart());
		outputStrBld.append("\n");
		outputStrBld.append("Date: ");
		// One sentinel among the six date and time parts hides the whole date, while the time zone
		// is still appended separately, giving for example "unspecified [N/A]".
		if (getDateDay() == (byte) 0xFF || getDateMonth() == (byte) 0xFF
				|| getDateYear() == (short) 0xFFFF
				|| getTimeHour() == (byte) 0xFF
				|| getTimeMinutes() == (byte) 0xFF
				|| getTimeSeconds() == (byte) 0xFF) {
			outputStrBld.append("unspecified");
		} else {
			outputStrBld.append(getDateDay());
			outputStrBld.append("/");
			outputStrBld.append(getDateMonth());
			outputStrBld.append("/");
			outputStrBld.append(getDateYear());
			outputStrBld.append(" ");
			outputStrBld.append(getTimeHour());
			outputStrBld.append(":");
			outputStrBld.append(getTimeMinutes());
			outputStrBld.append(":");
			outputStrBld.append(getTimeSeconds());
		}
		outputStrBld.append(" [");
		outputStrBld.append(getTimeTimeZoneID() == (short) 0xFFFF ? "N/A"
				: getTimeTimeZoneID());
		outputStrBld.append("]");
		outputStrBld.append("\n");
		outputStrBld.append("Is Holter: ");
		outputStrBld.append(isHolterSession());
		outputStrBld.append("\n");
		outputStrBld.append("Is Active: ");
		outputStrBld.append(isCurrentlyActiveSession());
		return outputStrBld.toString();
	}

	/**
	 * True only when the latest setValues call got a well-formed packet with positive leads,
	 * channels and data rate; reset and malformed packets clear it.
	 */
	public boolean isSessionInfoValid() {
		return sessionInfoValid;
	}
}
