/*
 * Holds one short value per signal, tagged with the record index in the file and the sample index
 * within that record; each constructor sets both indices, using -1 wherever one is unspecified.
 */
package com.zalronia.ecg.helpers.edf;

public class EDFFileSignalData {
	
	public final long UNSPECIFIED_RECORD_INDEX = -1;
	public final long UNSPECIFIED_SAMPLE_INDEX = -1;
	private short[] signals;
	long recordInFileIndex;
	long sampleInRecordIndex;
	
	
	
	public EDFFileSignalData(int numOfSignals) {
		setSignals(new short[numOfSignals]);
		recordInFileIndex = UNSPECIFIED_RECORD_INDEX;
		sampleInRecordIndex = UNSPECIFIED_SAMPLE_INDEX;
	}
	
	
	
	// Derives the record index and the sample index within that record from the elapsed recording time
	public EDFFileSignalData(int numOfSignals, int durationOfRecordInSeconds, int samplesPerSignalInRecord, long timeSinceStartOfRecordingInMicroSeconds) {
		setSignals(new short[numOfSignals]);
		// Integer division gives the whole records elapsed; a zero duration or sample count throws
		// ArithmeticException here or below.
		recordInFileIndex = timeSinceStartOfRecordingInMicroSeconds / (durationOfRecordInSeconds * 1000000);
		long timeSinceStartOfRecordInMicroSeconds = timeSinceStartOfRecordingInMicroSeconds - (recordInFileIndex * durationOfRecordInSeconds * 1000000L);
		// Example: 1-second records, 250 samples, 2,004,000 µs gives record 2, remainder 4000 µs,
		// sample period 4000 µs, so sample 1.
		sampleInRecordIndex = timeSinceStartOfRecordInMicroSeconds / ((durationOfRecordInSeconds * 1000000) / samplesPerSignalInRecord);
	}
	
	
	
	public EDFFileSignalData(int numOfSignals, long lRecordInFileIndex) {
		setSignals(new short[numOfSignals]);
		recordInFileIndex = lRecordInFileIndex;
		sampleInRecordIndex = UNSPECIFIED_SAMPLE_INDEX;
	}



	public short[] getSignals() {
		return signals;
	}



	public void setSignals(short[] signals) {
		this.signals = signals;
	}
	
	

}
