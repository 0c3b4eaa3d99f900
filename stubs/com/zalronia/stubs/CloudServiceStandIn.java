/*
 * Stand-in for the cloud service the app registers ECG devices with and publishes EDF files to.
 * An HTTPS server on 127.0.0.1 that the app reaches through this stand-in's port as its HTTPS proxy
 * (https.proxyHost/https.proxyPort; the port answers CONNECT and tunnels to the server), so the
 * app's URLs stay. Its certificate, made with the JDK's keytool on each start, names the app's hosts;
 * clients trust it through trustStore() (a PKCS12 file, password "standin") or clientContext().
 * POST /ecg/register takes the form (ecgMac, phoneMac, user, password) and answers with a new publish
 * address under /ecg/publish/ on the host asked for; POST to such an address takes multipart form
 * data and keeps the "file" part in memory. Addresses it never gave are refused (404).
 * Run alone: java stubs/com/zalronia/stubs/CloudServiceStandIn.java PORT
 */
package com.zalronia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CloudServiceStandIn {

	private static final String PUBLISH_PATH = "/ecg/publish/";
	private static final char[] PASSWORD = "standin".toCharArray();
	private final HttpsServer server;
	private final ServerSocket proxy;
	private final File trustStore;
	private final SSLContext clientContext;
	private final Set<String> publishIds = ConcurrentHashMap.newKeySet();
	private final Map<String, byte[]> storedFiles = new ConcurrentHashMap<>();

	public CloudServiceStandIn(int port) throws IOException, GeneralSecurityException, InterruptedException {
		File keys = File.createTempFile("cloud-standin-key", ".p12");
		trustStore = File.createTempFile("cloud-standin-trust", ".p12");
		keys.delete();
		keys.deleteOnExit();
		trustStore.deleteOnExit();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=ecg-cloud.example",
				"-ext", "SAN=dns:ecg-cloud.example,dns:legacy-cloud.example", "-storetype", "PKCS12",
				"-keystore", keys.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool could not make the certificate");
		KeyStore key = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			key.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(key, PASSWORD);
		SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
		serverContext.init(kmf.getKeyManagers(), null, null);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("cloud", key.getCertificate("cloud"));
		try (OutputStream out = new FileOutputStream(trustStore)) {
			trust.store(out, PASSWORD);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(trust);
		clientContext = SSLContext.getInstance("TLS", "SunJSSE");
		clientContext.init(null, tmf.getTrustManagers(), null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.createContext("/ecg/register", this::register);
		server.createContext(PUBLISH_PATH, this::publish);
		server.start();
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client), "cloud-tunnel").start();
				}
			} catch (IOException e) {
				// stopped
			}
		}, "cloud-proxy");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return proxy.getLocalPort();
	}

	/** The PKCS12 trust store (password "standin") holding this stand-in's certificate. */
	public File trustStore() {
		return trustStore;
	}

	/** A TLS context that trusts this stand-in's certificate. */
	public SSLContext clientContext() {
		return clientContext;
	}

	public void stop() {
		try {
			proxy.close();
		} catch (IOException e) {
			// already closed
		}
		server.stop(0);
	}

	/** Answers a CONNECT (its headers end at a blank line) and then relays bytes both ways to the server. */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0;)
				head.append((char) b);
			if (!head.toString().startsWith("CONNECT ")) {
				c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			Thread up = new Thread(() -> relay(in, s), "cloud-tunnel-up");
			up.start();
			relay(s.getInputStream(), c);
			up.join();
		} catch (IOException | InterruptedException e) {
			// the connection ended
		}
	}

	private static void relay(InputStream from, Socket to) {
		try {
			from.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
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
		reply(ex, 200, "https://" + ex.getRequestHeaders().getFirst("Host") + PUBLISH_PATH + id);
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
			String address = "https://" + ex.getRequestHeaders().getFirst("Host") + PUBLISH_PATH + id;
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

	public static void main(String[] args) throws Exception {
		CloudServiceStandIn standIn = new CloudServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Cloud service stand-in on 127.0.0.1:" + standIn.port() + ", trust store " + standIn.trustStore());
	}
}
