package com.zalronia.util;

import com.zalronia.model.ECGConstants;

import java.io.DataInputStream;
import java.io.IOException;

public class LoadECGSignalFromFile implements ECGConstants {

    // reads a little-endian unsigned 16-bit value
    private int readUnsignedShort(DataInputStream dis) throws IOException {

        byte[] pktInt = new byte[2];

        dis.readFully(pktInt, 0, 2);

        // Byte 0 is the low byte, so bytes 0x34, 0x12 give 0x1234 (4660). The 0xff masks stop sign
        // extension.
        return ((pktInt[1] & 0xff) << 8) | (pktInt[0] & 0xff);
    }

    // reads a little-endian 64-bit value, masking the most significant byte with 0x7f
    private long readUnsignedLong(DataInputStream dis) throws IOException {

        byte[] pktInt = new byte[8];
        int indx;

        dis.readFully(pktInt, 0, 8);

        long builtLong = 0;

        // Works from the most significant byte down, and skips the shift after byte 0 so that byte
        // ends in the low 8 bits.
        for (indx = 7; indx >= 0; indx--) {

            if (indx == 7) {
                // drop sign bit
                builtLong |= pktInt[indx] & 0x7f;
            } else {
                builtLong |= pktInt[indx] & 0xff;
            }

            if (indx != 0) {
                builtLong <<= 8;
            }
        }

        return builtLong;
    }
}
