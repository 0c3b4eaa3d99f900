/*
 * Stand-in for the cloud service the app registers ECG devices with and publishes EDF files to.
 * An HTTP server on 127.0.0.1 that the app reaches as its HTTP proxy (http.proxyHost/http.proxyPort),
 * so the app's URLs stay. POST /ecg/register takes the form (ecgMac, phoneMac, user, password) and
 * answers with a new publish address under /ecg/publish/ on the host asked for; POST to such an
 * address takes multipart form data and keeps the "file" part in memory. Addresses it never gave
 * are refused (404).
 * Run alone: java stubs/com/zalronia/stubs/CloudServiceStandIn.java PORT
 */
package com.zalronia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServiceStandIn {

	private static final String PUBLISH_PATH = "/ecg/publish/";
	private final HttpServer server;
	private final Set<String> publishIds = ConcurrentHashMap.newKeySet();
	private final Map<String, byte[]> storedFiles = new ConcurrentHashMap<>();

	public CloudServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ecg/register", this::register);
		server.createContext(PUBLISH_PATH, this::publish);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Files taken so far, keyed by publish address + "/" + file name. */
	public Map<String, byte[]> storedFiles() {
		return storedFiles;
	}

	private void register(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(readBody(ex), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		if (!"POST".equals(ex.getRequestMethod()) || form.getOrDefault("ecgMac", "").isEmpty()) {
			reply(ex, 400, "ecgMac required");
			return;
		}
		String id = UUID.randomUUID().toString();
		publishIds.add(id);
		System.out.println("Registered " + form.get("ecgMac") + " (phone " + form.get("phoneMac") + ") as " + id);
		reply(ex, 200, "http://" + ex.getRequestHeaders().getFirst("Host") + PUBLISH_PATH + id);
	}

	private void publish(HttpExchange ex) throws IOException {
		byte[] body = readBody(ex);
		String id = ex.getRequestURI().getPath().substring(PUBLISH_PATH.length());
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		if (!publishIds.contains(id)) {
			reply(ex, 404, "unknown publish address");
			return;
		}
		if (!"POST".equals(ex.getRequestMethod()) || !type.startsWith("multipart/form-data") || b < 0) {
			reply(ex, 400, "multipart/form-data POST required");
			return;
		}
		// ISO-8859-1 maps every byte to one char and back, so the file's bytes survive.
		String delimiter = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
		String[] parts = new String(body, StandardCharsets.ISO_8859_1).split("\r\n" + java.util.regex.Pattern.quote(delimiter));
		for (String part : parts) {
			int headEnd = part.indexOf("\r\n\r\n");
			int fn = part.indexOf("filename=\"");
			if (headEnd < 0 || fn < 0 || fn > headEnd || !part.substring(0, headEnd).contains("name=\"file\"")) {
				continue;
			}
			String fileName = part.substring(fn + 10, part.indexOf('"', fn + 10));
			String address = "http://" + ex.getRequestHeaders().getFirst("Host") + PUBLISH_PATH + id;
			storedFiles.put(address + "/" + fileName, part.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
			System.out.println("Stored " + fileName + " at " + address);
			reply(ex, 200, "stored " + fileName);
			return;
		}
		reply(ex, 400, "no file part");
	}

	private static byte[] readBody(HttpExchange ex) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(bytes);
		}
		return bytes.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		CloudServiceStandIn standIn = new CloudServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Cloud service stand-in on 127.0.0.1:" + standIn.port());
	}
}
