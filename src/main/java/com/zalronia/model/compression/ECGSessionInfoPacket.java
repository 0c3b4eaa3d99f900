/*
 * Extends ECGPacket with an empty body, inheriting all its behavior.
 */
package com.zalronia.model.compression;

public class ECGSessionInfoPacket extends ECGPacket {
}
