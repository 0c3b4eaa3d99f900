/*
 * Copies part of a byte array through Arrays.copyOfRange, which zero-pads past the source's end.
 */
package com.zalronia.ecg.helpers;

import java.util.Arrays;

/**
 * Array helpers that behave the same on every API level.
 */
public class ApiCompatibilityUtils {

	/**
	 * The bytes from index from (inclusive) to to (exclusive), zero-padded past the source's end.
	 */
	public static byte[] arrayCopyOfRange(byte[] original, int from, int to) {
		return Arrays.copyOfRange(original, from, to);
	}
}
