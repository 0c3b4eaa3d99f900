/*
 * Declares an empty utility class with no fields or methods.
 */
package com.zalronia.ecg.helpers;

public class ECGFileUtils {

}
