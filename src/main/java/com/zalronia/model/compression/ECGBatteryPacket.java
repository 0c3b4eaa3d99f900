/*
 * Extends ECGPacket with no extra fields, constructors or methods.
 */
package com.zalronia.model.compression;

public class ECGBatteryPacket extends ECGPacket {
}
