/*
 * Copies a list of boxed bytes into a new byte array of the same length and order.
 */
package com.zalronia.ecg.helpers;

import java.util.ArrayList;

/**
 * Conversions between the byte lists the protocol code builds and plain arrays.
 */
public class parseUtils {

	public static byte[] toByteArray(ArrayList<Byte> byteList) {
		byte[] bytes = new byte[byteList.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = byteList.get(i);
		}
		return bytes;
	}
}
