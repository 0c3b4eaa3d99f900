/*
 * Extends ECG with EDF recording parameters: signal count, samples per second, patient ID and
 * maxData. The constructor starts them at 6 signals, 500 samples per second, patient ID "0" and
 * maxData 0, taken from ECGConstants, and the setters store any value without checks.
 */
package com.zalronia.model;

public class ECGedf extends ECG {
    private int numOfSignals;
    private int samplesPerSec;
    private String patientId;
    private long maxData;


    public ECGedf() {
        this.setNumOfSignals(ECGConstants.CHANNEL_NUMBER_DEF);
        this.setSamplesPerSec(ECGConstants.SAMPLES_PER_SEC_DEF);
        this.setPatientId(ECGConstants.PATIENT_ID_DEF);
        this.setMaxData(0);
    }

    public int getNumOfSignals() {
        return this.numOfSignals;
    }

    public void setNumOfSignals(int numOfSignals) {
        this.numOfSignals = numOfSignals;
    }

    public int getSamplesPerSec() {
        return this.samplesPerSec;
    }

    public void setSamplesPerSec(int samplesPerSec) {
        this.samplesPerSec = samplesPerSec;
    }

    public String getPatientId() {
        return this.patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public long getMaxData() {
        return this.maxData;
    }

    public void setMaxData(long maxData) {
        this.maxData = maxData;
    }

}
