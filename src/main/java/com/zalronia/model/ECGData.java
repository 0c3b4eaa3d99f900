/*
 * Holds one int sample per channel and converts it to an int array or to two little-endian bytes
 * per channel.
 */
package com.zalronia.model;

import com.zalronia.ecg.helpers.AppState;

public class ECGData {

    private int[] value;

    /**
     * Sizes the array from the signal count of the AppState singleton's ECG context, so that chain
     * must be set up; otherwise use the int constructor.
     */
    public ECGData() {
        this.value = new int[AppState.getInstance().getecgActivity()
                .getECGContext().getNumOfSignals()];
    }

    public ECGData(int numOfChannels) {
        this.value = new int[numOfChannels];
    }

    public int size() {
        return this.value.length;
    }

    public int getValue(int channel) {
        return this.value[channel];
    }

    public void setValue(int channel, int value) {
        this.value[channel] = value;
    }

    /**
     * Copies points.length entries: a longer array throws ArrayIndexOutOfBoundsException, and a
     * shorter one leaves the remaining channels unchanged.
     */
    public void fromArray(int[] points) {
        for (int channel = 0; channel < points.length; channel++) {
            this.value[channel] = points[channel];
        }
    }

    public int[] toArray() {
        int[] points;
        points = new int[this.value.length];

        for (int channel = 0; channel < this.value.length; channel++) {
            points[channel] = this.value[channel];
        }

        return points;
    }

    /**
     * Keeps only the low 16 bits, low byte first: 0x1234 becomes 0x34, 0x12, and -1 becomes 0xFF,
     * 0xFF.
     */
    public byte[] toByteArray() {
        byte[] points;
        points = new byte[this.value.length * 2];

        for (int channel = 0; channel < this.value.length; channel++) {

            points[channel * 2] = (byte) (value[channel] & 0xff);
            points[channel * 2 + 1] = (byte) ((value[channel] & 0xff00) >> 8);
        }

        return points;
    }

    public int byteArraySize() {
        return this.value.length * 2;
    }

}
