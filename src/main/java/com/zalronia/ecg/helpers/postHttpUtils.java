/*
 * Sends two kinds of POST over HttpURLConnection: a URL-encoded form that registers a device and
 * returns the reply text, and a hand-built multipart body that streams a file. Both go through
 * openPost for the method, user agent and content type. Both use fixed-length streaming, so the
 * body is not buffered whole. Any IOException is printed and reported as null or false, and the
 * connection is always disconnected.
 */
package com.zalronia.ecg.helpers;

import com.zalronia.ecg.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP POSTs to the cloud service: registering an ECG device and publishing EDF files. Plain
 * HttpURLConnection (HTTPS for the service's https addresses), so the JVM's proxy settings apply.
 */
public class postHttpUtils {

	/**
	 * Posts the ECG's MAC, the phone's Wi-Fi MAC, user and password as a form. Returns the
	 * publish address the service answers with, or null when the registration fails.
	 */
	public static String registerECGWithHttpPost(String url, String ecgMac, String phoneWifiMac, String user, String password) {
		HttpURLConnection conn = null;
		try {
			// Each value is URL-encoded and a null is sent as empty, so "a b&c" goes out as
			// a+b%26c and cannot break the field separators.
			byte[] form = new StringBuilder().append("ecgMac=").append(encode(ecgMac))
					.append("&phoneMac=").append(encode(phoneWifiMac))
					.append("&user=").append(encode(user))
					.append("&password=").append(encode(password)).toString().getBytes(Constants.ENCODING);
			conn = openPost(url, "application/x-www-form-urlencoded; charset=" + Constants.ENCODING);
			// The declared length is that of the encoded bytes and must match exactly what is
			// written.
			conn.setFixedLengthStreamingMode(form.length);
			OutputStream out = conn.getOutputStream();
			out.write(form);
			out.close();
			// Any status other than 200, 201 included, counts as a failed registration.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// The body is the publish address, with surrounding whitespace such as a trailing
			// newline removed.
			return new String(readAll(conn.getInputStream()), Constants.ENCODING).trim();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Posts the file as multipart form data (part "file", with "user" and "password" parts) and
	 * returns whether the service took it.
	 */
	public static boolean uploadECGEDFFileWithHttpPost(String url, String filePath, String user, String password) {
		HttpURLConnection conn = null;
		try {
			File file = new File(filePath);
			String boundary = "----ecg" + System.currentTimeMillis();
			// head holds the user and password parts, each value followed by CRLF, then the
			// headers of the file part; the raw file bytes follow head directly.
			byte[] head = new StringBuilder().append(formPart(boundary, "user", null)).append(user == null ? "" : user).append("\r\n")
					.append(formPart(boundary, "password", null)).append(password == null ? "" : password).append("\r\n")
					.append(formPart(boundary, "file", file.getName())).toString().getBytes(Constants.ENCODING);
			byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(Constants.ENCODING);
			conn = openPost(url, "multipart/form-data; boundary=" + boundary);
			// The declared length is head + file + tail, taken before sending, so the file must
			// not change size while it is sent.
			conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
			OutputStream out = conn.getOutputStream();
			out.write(head);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at end of file.
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			// Ends the file content with CRLF and the closing boundary, marked by the trailing
			// "--".
			out.write(tail);
			out.close();
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static HttpURLConnection openPost(String url, String contentType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("User-Agent", Constants.POST_USER_AGENT);
		conn.setRequestProperty("Content-Type", contentType);
		return conn;
	}

	/**
	 * Returns the delimiter line and headers of one part, ending in the blank line after which the
	 * part's content begins; a fileName adds the filename and an octet-stream content type.
	 */
	private static String formPart(String boundary, String name, String fileName) {
		StringBuilder sb = new StringBuilder().append("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"").append(name).append('"');
		if (fileName != null) {
			sb.append("; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream");
		}
		return sb.append("\r\n\r\n").toString();
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, Constants.ENCODING);
	}

	/**
	 * Reads the response to its end, then closes the stream.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
