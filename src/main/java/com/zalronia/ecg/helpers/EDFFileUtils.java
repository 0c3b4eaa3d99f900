/*
 * Static helpers for the app's folders under external storage and for its EDF+ files. getEDFData
 * reads only a header through readHeader, setting the signal count and sample rate in an ECGedf.
 * loadEDF does the same and then reads every data record into that context's points, skipping the
 * annotation signal. Every read or copy closes its file in a finally block, and each failure is
 * logged and returned as false.
 */
package com.zalronia.ecg.helpers;

import android.os.Environment;
import android.util.Log;

import com.zalronia.ecg.helpers.edf.EDFFileHeader;
import com.zalronia.model.ECGData;
import com.zalronia.model.ECGedf;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's folders on external storage, and reading and writing its EDF+ files.
 */
public class EDFFileUtils {

	private static final String LOG_TAG = "EDFFileUtils";

	/**
	 * The folder of that name (it may hold a sub-folder, e.g. "ECG Viewer/myECGdownloads") under
	 * the external storage directory, the path DeviceInfoView builds too.
	 */
	public static String getAbsolutePathForAppFolder(String folderName) {
		// The path is joined as text; nothing checks whether it exists.
		return Environment.getExternalStorageDirectory() + File.separator + folderName;
	}

	/**
	 * Creates that folder, with its parents, where it is missing.
	 */
	public static boolean checkAndCreateAppDirectory(String folderName) {
		File appDir = new File(getAbsolutePathForAppFolder(folderName));
		// True when the folder exists or was created.
		return appDir.isDirectory() || appDir.mkdirs();
	}

	/**
	 * Writes text as ASCII into target[offset .. offset+length-1], cut to length and padded with
	 * spaces, as EDF header fields are. A null text writes only spaces.
	 */
	public static void writeStringToBytes(byte[] target, int offset, String text, int length) {
		// Characters outside ASCII become '?' under the US-ASCII encoding.
		byte[] bytes = (text == null ? "" : text).getBytes(Charset.forName("US-ASCII"));
		for (int i = 0; i < length; i++) {
			target[offset + i] = i < bytes.length ? bytes[i] : (byte) ' ';
		}
	}

	/**
	 * Reads an EDF/EDF+ file into ecgContext: its signal count and sample rate (getEDFData), then
	 * every sample of the signals other than the annotations as one ECGData per sample time, in
	 * points, with maxData the number of samples per signal. A "number of data records" of -1 (a
	 * recording never closed) counts the whole records in the file. False, with the points left
	 * empty, for a file it cannot read.
	 */
	public static boolean loadEDF(String fileName, ECGedf ecgContext) {
		// Cleared first, so a failure leaves no points.
		ecgContext.getPoints().clear();
		ecgContext.setMaxData(0);
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(fileName, "r");
			EDFFileHeader header = readHeader(raf, ecgContext);
			String[] labels = header.getSignalValuesAt("label");
			String[] samples = header.getSignalValuesAt("nr of samples in each data record");
			int numOfSignals = ecgContext.getNumOfSignals();
			// byte offset of each ECG signal within a data record
			int[] signalOffsets = new int[numOfSignals];
			int recordSize = 0;
			int signal = 0;
			// For example, labels I, II and the annotations with 500, 500 and 50 samples give
			// offsets 0 and 1000 and a record size of 2100.
			for (int i = 0; i < labels.length; i++) {
				if (!EDFFileHeader.ANNOTATIONS_LABEL.equals(labels[i]))
					signalOffsets[signal++] = recordSize;
				recordSize += Integer.parseInt(samples[i]) * 2;
			}
			// Every ECG signal is read at the first one's sample count, so all of them are
			// expected to share it.
			int samplesPerRecord = Integer.parseInt(samples[indexOfFirstECGSignal(labels)]);
			int headerSize = Integer.parseInt(header.getEiaHeader().getAttributeValueAt("number of bytes in header"));
			long records = Long.parseLong(header.getEiaHeader().getAttributeValueAt("number of data records"));
			if (records == -1)
				records = (raf.length() - headerSize) / recordSize;

			byte[] record = new byte[recordSize];
			List<ECGData> points = new ArrayList<ECGData>();
			raf.seek(headerSize);
			for (long r = 0; r < records; r++) {
				// A file shorter than the stated records throws here, and the whole load fails.
				raf.readFully(record);
				for (int j = 0; j < samplesPerRecord; j++) {
					ECGData ecgData = new ECGData(numOfSignals);
					for (int s = 0; s < numOfSignals; s++) {
						int at = signalOffsets[s] + j * 2;
						// 16-bit two's complement, low byte first
						ecgData.setValue(s, (short) ((record[at] & 0xff) | (record[at + 1] << 8)));
					}
					points.add(ecgData);
				}
			}
			// Points are added only after every record has been read.
			ecgContext.getPoints().addAll(points);
			ecgContext.setMaxData(points.size());
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot load " + fileName + ": " + e);
			return false;
		} finally {
			close(raf);
		}
	}

	/**
	 * Reads only the header of an EDF/EDF+ file into ecgContext: the number of signals other than
	 * the annotations, and the samples per second of the first of them. False for a file it cannot
	 * read.
	 */
	public static boolean getEDFData(String fileName, ECGedf ecgContext) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(fileName, "r");
			readHeader(raf, ecgContext);
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot read the header of " + fileName + ": " + e);
			return false;
		} finally {
			close(raf);
		}
	}

	private static EDFFileHeader readHeader(RandomAccessFile raf, ECGedf ecgContext) throws IOException {
		EDFFileHeader header = EDFFileHeader.readFromDisk(raf);
		String[] labels = header.getSignalValuesAt("label");
		int numOfSignals = 0;
		for (String label : labels) {
			if (!EDFFileHeader.ANNOTATIONS_LABEL.equals(label))
				numOfSignals++;
		}
		double duration = Double.parseDouble(header.getEiaHeader().getAttributeValueAt("duration of a data record"));
		int samplesPerRecord = Integer.parseInt(header.getSignalValuesAt("nr of samples in each data record")[indexOfFirstECGSignal(labels)]);
		ecgContext.setNumOfSignals(numOfSignals);
		// Samples per second is samples per record over the record's duration, e.g. 1250 over 2.5
		// s gives 500.
		ecgContext.setSamplesPerSec((int) Math.round(samplesPerRecord / duration));
		return header;
	}

	private static int indexOfFirstECGSignal(String[] labels) throws IOException {
		for (int i = 0; i < labels.length; i++) {
			if (!EDFFileHeader.ANNOTATIONS_LABEL.equals(labels[i]))
				return i;
		}
		// Thrown as IOException, so callers report the file as unreadable.
		throw new IOException("No signal other than the annotations");
	}

	/**
	 * Copies the temporary recording folder/tempFileName to targetFileName (a full path), keeping
	 * the temporary file. False when it cannot be copied.
	 */
	public static boolean saveMonitoringTempEDFToPermanent(String folder, String tempFileName, String targetFileName) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(new File(folder, tempFileName));
			out = new FileOutputStream(targetFileName);
			byte[] buffer = new byte[8192];
			int read;
			// Copies until end of stream; an existing target file is overwritten.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Cannot save " + tempFileName + " to " + targetFileName + ": " + e);
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				// A failing close is ignored, since the result has already been decided.
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
