/*
 * Builds, writes and reads the fixed-width ASCII header of an EDF+ file. The general part lives in
 * an EDFFileHeaderEIA, and the per-signal part is a table of strings with one row per entry of
 * SIGNAL_FIELDS and one column per signal. Headers from the constructor and from readFromDisk
 * therefore share one layout. saveToDisk and readFromDisk both walk that table field by field,
 * then signal by signal, using the widths of SIGNAL_FIELD_WIDTHS.
 */
package com.zalronia.ecg.helpers.edf;

import com.zalronia.ecg.helpers.EDFFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * The header of an EDF+ file: the general (EIA) part of 256 bytes, then the per-signal (ESA)
 * part of 256 bytes per signal, the annotations signal included.
 * <p>
 * Writing a file: build the header with the constructor, number of data records "-1", and call
 * saveToDisk(raf, file, EIA_ESA_BOTH, false) before the data records (which start at "number of
 * bytes in header"). When done, getEiaHeader().setValueAt("number of data records", "" + count)
 * and saveToDisk(raf, file, EIA_ONLY, close) rewrite the general part in place.
 * <p>
 * Reading a file: readFromDisk(raf), then getEiaHeader().getAttributeValueAt(...) and
 * getSignalValuesAt(...) with the per-signal field names of SIGNAL_FIELDS.
 */
public class EDFFileHeader {

	public enum SAVE_HEADER_PART { EIA_ONLY, EIA_ESA_BOTH }

	public static final String ANNOTATIONS_LABEL = "EDF Annotations";

	/**
	 * The order of these names is the row order of signalValues and the order of the fields on
	 * disk, so it must stay in step with SIGNAL_FIELD_WIDTHS, entry by entry.
	 */
	public static final String[] SIGNAL_FIELDS = { "label", "transducer type", "physical dimension",
			"physical minimum", "physical maximum", "digital minimum", "digital maximum", "prefiltering",
			"nr of samples in each data record", "reserved" };
	/**
	 * Bytes per value of each field: 16+80+8+8+8+8+8+80+8+32 = 256, which is why both saveToDisk
	 * and readFromDisk size the per-signal part as signals × 256.
	 */
	private static final int[] SIGNAL_FIELD_WIDTHS = { 16, 80, 8, 8, 8, 8, 8, 80, 8, 32 };

	/**
	 * Used only by saveToDisk when neither a raf nor a file is passed; it is null for a header
	 * made by readFromDisk.
	 */
	private final File file;
	private final EDFFileHeaderEIA eiaHeader;
	// [field of SIGNAL_FIELDS][signal]
	private final String[][] signalValues;

	/**
	 * The patient subfields (code, sex, birthdate dd-MMM-yyyy, name) and the recording subfields
	 * (startdate dd-MMM-yyyy, administration code, technician, equipment) make up the EDF+ local
	 * identifications: a null subfield is written "X", a null extras is left out, spaces become
	 * '_'. startDate is dd.mm.yy and startTime hh.mm.ss. The arrays hold one entry per signal.
	 */
	public EDFFileHeader(File file, String version, String patientCode, String patientGender, String patientBirthday,
			String patientName, String patientExtras, String recordingStartDate, String recordingAdminCode,
			String recordingTechnician, String recordingEquipment, String recordingExtras, String startDate,
			String startTime, String numberOfBytesInHeader, String numberOfDataRecords, String durationOfDataRecord,
			String numberOfSignals, String[] labels, String[] transducerTypes, String[] physicalDimensions,
			String[] physicalMinimums, String[] physicalMaximums, String[] digitalMinimums, String[] digitalMaximums,
			String[] prefilterings, String[] samplesPerRecord) {
		this.file = file;
		eiaHeader = new EDFFileHeaderEIA();
		eiaHeader.setValueAt("version", version);
		// With patientCode "ab c", a null gender and the other two parts empty, subfields gives
		// "ab_c X X X", and a null patientExtras adds nothing.
		eiaHeader.setValueAt("local patient identification",
				subfields(patientCode, patientGender, patientBirthday, patientName) + extras(patientExtras));
		eiaHeader.setValueAt("local recording identification", "Startdate "
				+ subfields(recordingStartDate, recordingAdminCode, recordingTechnician, recordingEquipment)
				+ extras(recordingExtras));
		eiaHeader.setValueAt("startdate of recording", startDate);
		eiaHeader.setValueAt("starttime of recording", startTime);
		// The caller supplies this value. For readers to find the first data record, it has to
		// equal what saveToDisk writes, 256 + 256 × signals: for example 2048 for six ECG signals
		// plus the annotations signal.
		eiaHeader.setValueAt("number of bytes in header", numberOfBytesInHeader);
		// EDF+ with contiguous data records
		eiaHeader.setValueAt("reserved", "EDF+C");
		eiaHeader.setValueAt("number of data records", numberOfDataRecords);
		eiaHeader.setValueAt("duration of a data record", durationOfDataRecord);
		eiaHeader.setValueAt("number of signals", numberOfSignals);

		// Rows follow the order of SIGNAL_FIELDS. Every array must have at least as many entries
		// as labels, since saveToDisk takes the signal count from labels. The reserved row is made
		// here with every entry null.
		signalValues = new String[][] { labels, transducerTypes, physicalDimensions, physicalMinimums,
				physicalMaximums, digitalMinimums, digitalMaximums, prefilterings, samplesPerRecord,
				new String[labels.length] };
	}

	private EDFFileHeader(File file, EDFFileHeaderEIA eiaHeader, String[][] signalValues) {
		this.file = file;
		this.eiaHeader = eiaHeader;
		this.signalValues = signalValues;
	}

	private static String subfields(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0)
				sb.append(' ');
			// An empty or blank part still takes one slot as "X", so each subfield keeps its
			// position among the single-space separators.
			sb.append(part == null || part.trim().length() == 0 ? "X" : part.trim().replace(' ', '_'));
		}
		return sb.toString();
	}

	private static String extras(String extras) {
		return extras == null ? "" : " " + extras.trim().replace(' ', '_');
	}

	public EDFFileHeaderEIA getEiaHeader() {
		return eiaHeader;
	}

	/**
	 * One value per signal of a per-signal field named in SIGNAL_FIELDS.
	 */
	public String[] getSignalValuesAt(String attribute) {
		for (int i = 0; i < SIGNAL_FIELDS.length; i++) {
			if (SIGNAL_FIELDS[i].equals(attribute))
				return signalValues[i];
		}
		throw new IllegalArgumentException("No EDF signal field " + attribute);
	}

	/**
	 * Writes the header at the start of the file: EIA_ONLY the general 256 bytes, EIA_ESA_BOTH the
	 * per-signal part too. raf is left at the end of what was written; it is closed when close is
	 * true. With a null raf the header's file is opened and closed here.
	 */
	public void saveToDisk(RandomAccessFile raf, File file, SAVE_HEADER_PART part, boolean close) throws IOException {
		// A passed raf wins over file, and file wins over the header's own file. A header from
		// readFromDisk has no file of its own, so saving it with a null raf needs a file.
		RandomAccessFile out = raf != null ? raf : new RandomAccessFile(file != null ? file : this.file, "rw");
		try {
			// Writing always starts at offset 0. With EIA_ONLY this overwrites just the first 256
			// bytes and leaves the per-signal part and the data records in place, which is how the
			// final number of data records is put in after recording.
			out.seek(0);
			out.write(eiaHeader.toBytes());
			if (part == SAVE_HEADER_PART.EIA_ESA_BOTH) {
				int numOfSignals = signalValues[0].length;
				byte[] esa = new byte[numOfSignals * 256];
				int offset = 0;
				for (int field = 0; field < SIGNAL_FIELDS.length; field++) {
					for (int signal = 0; signal < numOfSignals; signal++) {
						// The layout is field-major: all labels first, then all transducer types,
						// and so on. With two signals, the second label starts at offset 16 and
						// the first transducer type at 32.
						EDFFileUtils.writeStringToBytes(esa, offset, signalValues[field][signal], SIGNAL_FIELD_WIDTHS[field]);
						offset += SIGNAL_FIELD_WIDTHS[field];
					}
				}
				out.write(esa);
			}
		} finally {
			if (close || raf == null)
				out.close();
		}
	}

	/**
	 * Reads a header from the start of raf, leaving it at the first data record. A file too short
	 * for its header throws EOFException, and a number of signals that is not a number
	 * NumberFormatException.
	 */
	public static EDFFileHeader readFromDisk(RandomAccessFile raf) throws IOException {
		byte[] eiaBytes = new byte[EDFFileHeaderEIA.SIZE];
		raf.seek(0);
		raf.readFully(eiaBytes);
		EDFFileHeaderEIA eia = EDFFileHeaderEIA.fromBytes(eiaBytes);
		int numOfSignals = Integer.parseInt(eia.getAttributeValueAt("number of signals"));
		byte[] esa = new byte[numOfSignals * 256];
		raf.readFully(esa);
		String[][] signalValues = new String[SIGNAL_FIELDS.length][numOfSignals];
		int offset = 0;
		for (int field = 0; field < SIGNAL_FIELDS.length; field++) {
			for (int signal = 0; signal < numOfSignals; signal++) {
				// Trimming drops the space padding, so values come back as they were set, less any
				// leading or trailing spaces.
				signalValues[field][signal] = new String(esa, offset, SIGNAL_FIELD_WIDTHS[field],
						Charset.forName("US-ASCII")).trim();
				offset += SIGNAL_FIELD_WIDTHS[field];
			}
		}
		return new EDFFileHeader(null, eia, signalValues);
	}
}
