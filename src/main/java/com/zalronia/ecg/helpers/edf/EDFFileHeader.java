package com.zalronia.ecg.helpers.edf;

import java.io.File;
import java.io.RandomAccessFile;

public class EDFFileHeader {

	public enum SAVE_HEADER_PART { EIA_ONLY, EIA_ESA_BOTH }

	public EDFFileHeader(File file, String version, String patientCode, String patientGender, String patientBirthday,
			String patientName, String patientExtras, String recordingStartDate, String recordingAdminCode,
			String recordingTechnician, String recordingEquipment, String recordingExtras, String startDate,
			String startTime, String numberOfBytesInHeader, String numberOfDataRecords, String durationOfDataRecord,
			String numberOfSignals, String[] labels, String[] transducerTypes, String[] physicalDimensions,
			String[] physicalMinimums, String[] physicalMaximums, String[] digitalMinimums, String[] digitalMaximums,
			String[] prefilterings, String[] samplesPerRecord) {
	}

	public EDFFileHeader getEiaHeader() {
		return this;
	}

	public void setValueAt(String attribute, String value) {
	}

	public String getAttributeValueAt(String attribute) {
		return "0";
	}

	public void saveToDisk(RandomAccessFile raf, File file, SAVE_HEADER_PART part, boolean close) {
	}
}
