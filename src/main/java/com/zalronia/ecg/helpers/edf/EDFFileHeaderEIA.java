/*
 * Holds the ten values of an EDF header's general part, looked up by field name. It turns them
 * into, or back out of, the 256 bytes at the start of the file, each field at a fixed offset and
 * with its width from WIDTHS.
 */
package com.zalronia.ecg.helpers.edf;

import com.zalronia.ecg.helpers.EDFFileUtils;

import java.nio.charset.Charset;

/**
 * The general part of an EDF/EDF+ header: the first 256 bytes, ten fixed-width ASCII fields,
 * each left-justified and padded with spaces. A field is named as in the EDF specification, e.g.
 * "number of data records" or "number of bytes in header".
 */
public class EDFFileHeaderEIA {

	public static final int SIZE = 256;

	private static final String[] NAMES = { "version", "local patient identification",
			"local recording identification", "startdate of recording", "starttime of recording",
			"number of bytes in header", "reserved", "number of data records",
			"duration of a data record", "number of signals" };
	/**
	 * The widths follow NAMES order: 8+80+80+8+8+8+44+8+8+4 = 256 = SIZE, so "number of signals"
	 * starts at offset 252.
	 */
	private static final int[] WIDTHS = { 8, 80, 80, 8, 8, 8, 44, 8, 8, 4 };

	private final String[] values = new String[NAMES.length];

	/**
	 * Every value starts as "" and setValueAt maps null to "", so toBytes always has a string to
	 * write.
	 */
	public EDFFileHeaderEIA() {
		for (int i = 0; i < values.length; i++) {
			values[i] = "";
		}
	}

	private static int indexOf(String attribute) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(attribute))
				return i;
		}
		// An unknown or misspelt name throws at once instead of reading or writing nothing.
		throw new IllegalArgumentException("No EDF header field " + attribute);
	}

	/**
	 * A value longer than its field is cut to the field's width when saved.
	 */
	public void setValueAt(String attribute, String value) {
		values[indexOf(attribute)] = value == null ? "" : value;
	}

	/**
	 * The value as set, or as read from a file without its padding.
	 */
	public String getAttributeValueAt(String attribute) {
		return values[indexOf(attribute)];
	}

	byte[] toBytes() {
		byte[] bytes = new byte[SIZE];
		int offset = 0;
		for (int i = 0; i < NAMES.length; i++) {
			EDFFileUtils.writeStringToBytes(bytes, offset, values[i], WIDTHS[i]);
			offset += WIDTHS[i];
		}
		return bytes;
	}

	static EDFFileHeaderEIA fromBytes(byte[] bytes) {
		EDFFileHeaderEIA eia = new EDFFileHeaderEIA();
		int offset = 0;
		for (int i = 0; i < NAMES.length; i++) {
			// Fields are read back to back at the same offsets toBytes writes, and trimming strips
			// their space padding.
			eia.values[i] = new String(bytes, offset, WIDTHS[i], Charset.forName("US-ASCII")).trim();
			offset += WIDTHS[i];
		}
		return eia;
	}
}
