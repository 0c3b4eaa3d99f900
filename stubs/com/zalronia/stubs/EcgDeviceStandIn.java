/*
 * Stand-in for the Wi-Fi ECG device (hardware these machines lack). It is not the device's
 * firmware: it was written only from the app's own protocol code (DeviceSearchSession,
 * CommunicationManager.sendCommand, DeviceCommandSession, DeviceDataSession, ECGPacket,
 * ECGLeadsDataPacket, ECGCommunicationSessionInfoData, ECGCommunicationFileTransferControl,
 * DeviceInfoView, ReconfigureDevice) so that discovery, device commands, live data and session
 * download can run on this machine.
 *
 * It answers UDP discovery ("AQ" -> "AD") on port 30303, one command per TCP connection on 6655
 * and the data connection on 6653. Settings, stored sessions and every reply and sample are
 * computed from its in-memory state; the ECG-like waveform is computed at its sample rate.
 *
 * Run:   java stubs/com/zalronia/stubs/EcgDeviceStandIn.java [key=value ...]
 * Keys:  ip (announced, default: bind or 127.0.0.1) bind (127.0.0.1) name mac fw type channels
 *        rate maxrate mode buffered wifi sim battery badblocks sessions (seconds, e.g. 4,10,25)
 *        record (true: start recording) cmdport dataport udpport replyport
 * Tests: EcgDeviceStandIn dev = new EcgDeviceStandIn("rate=250"); dev.start(); ... dev.stop();
 */
package com.zalronia.stubs;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class EcgDeviceStandIn {

	// Reply status codes (CommunicationManager.VALID_COMMAND_RESPONSE)
	static final int OK = 0x01, INVALID = 0x03, SET_TO_MAX = 0x05, CONN_EXISTS = 0x06, UNSUPPORTED_MODE = 0x07,
			MINI_IN_PROGRESS = 0x0A, NO_SUCH_ID = 0x0B, NO_ACTIVE = 0x0C, RECORDING_EXISTS = 0x0F,
			TRANSFER_EXISTS = 0x10, DATA_EXISTS = 0x11, NO_LONGER_SUPPORTED = 0x13, NOT_MINIHOLTER = 0x14,
			FORCE_START_IN_MINIHOLTER = 0x15, NOT_IN_TRANSFER = 0x16, MEMORYLESS = 0x17, HOLTER_NOT_RECORDING = 0x19,
			MEMORY_FULL = 0x1A, SESSIONS_LIMIT = 0x1B, BAD_PARAMS = 0x1D;
	// Operation modes (ECGDevice.ECG_DEVICE_OPERATION_MODE)
	static final int HOLTER = 1, REAL_TIME = 2, BUFFERED = 3, MINIHOLTER = 4;
	// File transfer control codes (ECGCommunicationFileTransferControl.FILE_TRANSFER_CTRL)
	static final int FT_IDLE = 0x00, FT_STARTED = 0x0A, FT_COMPLETE = 0x0B;
	static final int BASELINE = 388, TICK_MS = 20, BATTERY_MS = 250, LOAD_BYTES = 500;
	static final int PAGE = 2048, BLOCK = 64 * PAGE, BLOCKS = 1024, MAX_SESSIONS = 32;
	// Ops that may clash with a data session: they first let a just-closed data connection end.
	static final Set<Integer> SETTLING_OPS = Set.of(0xC1, 0xC2, 0xC6, 0xC7, 0xCB, 0xD0, 0xD1, 0xDE, 0xDF, 0xE1, 0xE2, 0xE4);

	private final Map<String, String> initial;
	private String ip, bind, name, mac, fw;
	private int type, channels, rate, maxRate, mode, buffered, wifi, sim, battery, badBlocks;
	private int cmdPort, dataPort, udpPort, replyPort;
	private final List<Session> sessions = new ArrayList<>();
	private Session recording;
	private Job job;
	private long clockOffsetMs;
	private final long bootNanos = System.nanoTime();
	private int lastCommand = -1, lastStatus = -1;

	private volatile boolean running;
	private volatile CountDownLatch stopped = new CountDownLatch(0);
	private ServerSocket cmdServer, dataServer;
	private DatagramSocket udp;
	private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
	private final List<Thread> threads = new ArrayList<>();

	/** One recorded session; data is null while it is being recorded. */
	private static final class Session {
		int rate, channels, sim, duration = 0xFFFF;
		boolean holter;
		LocalDateTime start;
		long firstSample, recNanos;
		byte[] data;
	}

	/** A data session granted by a command, served on the next data connection. */
	private static final class Job {
		boolean live;
		int sid, skip, pid;
		Session session;
		byte[] data;
		long created = System.nanoTime();
		volatile Socket sock;
		volatile boolean ended;
	}

	public EcgDeviceStandIn(String... settings) {
		Map<String, String> m = new LinkedHashMap<>();
		String[][] defaults = { { "bind", "127.0.0.1" }, { "name", "ECG stand-in" }, { "mac", "02-00-00-EC-00-01" },
				{ "fw", "00.07.03" }, { "type", "6" }, { "channels", "6" }, { "rate", "500" }, { "maxrate", "1000" },
				{ "mode", "2" }, { "buffered", "10" }, { "wifi", "1" }, { "sim", "0" }, { "battery", "800" },
				{ "badblocks", "3" }, { "sessions", "4,10,25" }, { "record", "false" }, { "cmdport", "6655" },
				{ "dataport", "6653" }, { "udpport", "30303" }, { "replyport", "30303" } };
		for (String[] d : defaults)
			m.put(d[0], d[1]);
		for (String s : settings) {
			String kv = s.startsWith("--") ? s.substring(2) : s;
			int eq = kv.indexOf('=');
			String key = eq < 0 ? kv.toLowerCase(Locale.US) : kv.substring(0, eq).toLowerCase(Locale.US);
			if (eq < 0 || (!m.containsKey(key) && !key.equals("ip")))
				throw new IllegalArgumentException("unknown setting: " + s);
			m.put(key, kv.substring(eq + 1));
		}
		if (!m.containsKey("ip"))
			m.put("ip", m.get("bind").equals("0.0.0.0") ? "127.0.0.1" : m.get("bind"));
		initial = m;
		ip = m.get("ip");
		bind = m.get("bind");
		name = m.get("name").replaceAll("[\r\n]", " ");
		mac = m.get("mac");
		fw = m.get("fw");
		type = Integer.parseInt(m.get("type"));
		maxRate = Integer.parseInt(m.get("maxrate"));
		battery = Integer.parseInt(m.get("battery"));
		badBlocks = Integer.parseInt(m.get("badblocks"));
		cmdPort = Integer.parseInt(m.get("cmdport"));
		dataPort = Integer.parseInt(m.get("dataport"));
		udpPort = Integer.parseInt(m.get("udpport"));
		replyPort = Integer.parseInt(m.get("replyport"));
		restoreDefaults();
		if (channels != 6 && channels != 12 || rate < 1 || rate > maxRate || mode < HOLTER || mode > MINIHOLTER
				|| wifi < 0 || wifi > 2 || sim < 0 || sim > 3)
			throw new IllegalArgumentException("unsupported settings: " + m);
		LocalDateTime now = clock();
		String[] lengths = m.get("sessions").isEmpty() ? new String[0] : m.get("sessions").split(",");
		for (int i = 0; i < lengths.length; i++) {
			Session s = newSession(now.minusHours(lengths.length - i), 7919L * (i + 1));
			s.data = pack(s.sim, s.firstSample, Integer.parseInt(lengths[i].trim()) * rate, rate, leads(channels));
			sessions.add(s);
		}
		if (Boolean.parseBoolean(m.get("record")))
			startRecording(now, 0xFFFF);
	}

	/** Settings that reconfiguration changes, back to the values this device was made with. */
	private void restoreDefaults() {
		channels = Integer.parseInt(initial.get("channels"));
		rate = Integer.parseInt(initial.get("rate"));
		mode = Integer.parseInt(initial.get("mode"));
		buffered = Integer.parseInt(initial.get("buffered"));
		wifi = Integer.parseInt(initial.get("wifi"));
		sim = Integer.parseInt(initial.get("sim"));
	}

	public static void main(String[] args) throws Exception {
		EcgDeviceStandIn dev = new EcgDeviceStandIn(args);
		Runtime.getRuntime().addShutdownHook(new Thread(dev::stop));
		dev.start();
		System.out.println(dev.describe());
		dev.awaitStop();
	}

	// ---- life cycle ----

	public synchronized void start() throws IOException {
		if (running)
			return;
		InetAddress addr = InetAddress.getByName(bind);
		try {
			cmdServer = listen(addr, cmdPort);
			dataServer = listen(addr, dataPort);
			udp = new DatagramSocket(null);
			udp.setReuseAddress(true);
			udp.bind(new InetSocketAddress(addr, udpPort));
		} catch (IOException e) {
			closeAll();
			throw e;
		}
		running = true;
		stopped = new CountDownLatch(1);
		final ServerSocket cmd = cmdServer, data = dataServer;
		spawn("ecg-cmd-accept", () -> accept(cmd, true));
		spawn("ecg-data-accept", () -> accept(data, false));
		spawn("ecg-discovery", this::discovery);
	}

	public void stop() {
		List<Thread> toJoin;
		synchronized (this) {
			running = false;
			closeAll();
			for (Closeable c : open)
				quietClose(c);
			toJoin = new ArrayList<>(threads);
			threads.clear();
		}
		for (Thread t : toJoin) {
			try {
				if (t != Thread.currentThread())
					t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		stopped.countDown();
	}

	public void awaitStop() throws InterruptedException {
		stopped.await();
	}

	public boolean isRunning() {
		return running;
	}

	private void closeAll() {
		quietClose(cmdServer);
		quietClose(dataServer);
		quietClose(udp);
	}

	private static ServerSocket listen(InetAddress addr, int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(addr, port), 50);
		return s;
	}

	private synchronized void spawn(String threadName, Runnable r) {
		Thread t = new Thread(r, threadName);
		t.setDaemon(true);
		threads.removeIf(x -> !x.isAlive());
		threads.add(t);
		t.start();
	}

	private static void quietClose(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void accept(ServerSocket server, boolean commands) {
		while (running) {
			try {
				Socket s = server.accept();
				open.add(s);
				if (!running) {
					quietClose(s);
					break;
				}
				spawn(commands ? "ecg-cmd" : "ecg-data", () -> {
					try {
						if (commands)
							serveCommand(s);
						else
							serveData(s);
					} finally {
						quietClose(s);
						open.remove(s);
					}
				});
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	// ---- discovery (DeviceSearchSession) ----

	private void discovery() {
		byte[] buf = new byte[256];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
				if (p.getLength() >= 4 && text.regionMatches(true, 0, "AQ", 0, 2) && text.contains("AnnounceECGs")) {
					byte[] a = announcement();
					udp.send(new DatagramPacket(a, a.length, p.getAddress(), replyPort));
				}
			} catch (IOException e) {
				// closed by stop(), or a bad datagram
			}
		}
	}

	/**
	 * "AD", total size (LE), CRLF, then CRLF-ended lines: firmware digits, friendly name, MAC, own
	 * IP as hex bytes joined by '-', and type-channels-samples per batch-rate-send rate-mode-
	 * buffered minutes-Wi-Fi mode-simulation (hex, hex, hex, dec, dec, hex, dec, dec, dec). Zero
	 * padded to the 88 bytes the app requires, and at most the 106 it reads.
	 */
	synchronized byte[] announcement() throws IOException {
		StringBuilder ipHex = new StringBuilder();
		for (byte b : InetAddress.getByName(ip).getAddress())
			ipHex.append(ipHex.length() > 0 ? "-" : "").append(String.format(Locale.US, "%02X", b & 0xFF));
		String extras = String.format(Locale.US, "%02X-%02X-%02X-%d-%d-%02X-%d-%d-%d", type, channels, 8, rate,
				1000 / TICK_MS, mode, buffered, wifi, sim);
		String tail = "\r\n" + mac + "\r\n" + ipHex + "\r\n" + extras + "\r\n";
		String head = "AD\0\0\r\n" + fw.replace(".", "") + "\r\n";
		String shortName = name.substring(0, Math.max(0, Math.min(name.length(), 106 - head.length() - tail.length())));
		byte[] text = (head + shortName + tail).getBytes(StandardCharsets.ISO_8859_1);
		byte[] a = new byte[Math.max(88, text.length)];
		System.arraycopy(text, 0, a, 0, text.length);
		a[2] = (byte) a.length;
		a[3] = (byte) (a.length >> 8);
		return a;
	}

	// ---- commands (CommunicationManager.sendCommand -> DeviceCommandSession) ----

	private void serveCommand(Socket s) {
		try {
			s.setSoTimeout(3000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] f = new byte[23];
			in.readFully(f, 0, 2);
			int op = f[0] & 0xFF, len = f[1] & 0xFF;
			byte[] reply;
			if (len == 7 || len == 23) {
				in.readFully(f, 2, len - 2);
				if (SETTLING_OPS.contains(op))
					settle();
				reply = command(op, len, f);
			} else {
				reply = reply(op, INVALID, null);
			}
			OutputStream out = s.getOutputStream();
			out.write(reply); // one write, so the reply's two reads find it whole
			out.flush();
			if (op == 0xDD && reply[3] == OK)
				new Thread(this::stop, "ecg-shutdown").start();
		} catch (IOException e) {
			// the app gave up on this command
		}
	}

	/**
	 * Reply: command id, total size (LE, header included), status, a zero, then the payload and
	 * a trailing zero that DeviceCommandSession drops. No payload gives a 5-byte reply.
	 */
	static byte[] reply(int op, int status, byte[] payload) {
		int size = 5 + (payload == null ? 0 : payload.length + 1);
		byte[] r = new byte[size];
		r[0] = (byte) op;
		r[1] = (byte) size;
		r[2] = (byte) (size >> 8);
		r[3] = (byte) status;
		if (payload != null)
			System.arraycopy(payload, 0, r, 5, payload.length);
		return r;
	}

	/** Frames: 7 bytes (op, 7, payload LE, payload2 LE, 0) or 23 bytes with the phone's time. */
	synchronized byte[] command(int op, int len, byte[] f) {
		int p1 = u16(f, len == 23 ? 19 : 2), p2 = len == 23 ? 0 : u16(f, 4);
		LocalDateTime when = clock();
		if (len == 23) {
			try {
				when = LocalDateTime.of(u16(f, 12), f[11], f[10], f[14], f[15], f[16]);
				clockOffsetMs = Duration.between(LocalDateTime.now(), when).toMillis();
			} catch (RuntimeException e) {
				// no usable time in the frame: keep the device clock
			}
		}
		byte[] payload = null;
		int st = OK, busy = busyStatus();
		boolean memoryless = mode == REAL_TIME && buffered == 0;
		switch (op) {
		case 0xC1: // CHANGE_SAMPLE_RATE
			st = busy != 0 ? busy : recording != null ? RECORDING_EXISTS : p1 < 1 ? BAD_PARAMS : p1 > maxRate ? SET_TO_MAX : OK;
			if (st == OK || st == SET_TO_MAX)
				rate = Math.min(p1, maxRate);
			break;
		case 0xC2: // CHANGE_NO_OF_CHANNELS
			st = busy != 0 ? busy : recording != null ? RECORDING_EXISTS : p1 != 6 && p1 != 12 ? BAD_PARAMS : OK;
			if (st == OK)
				channels = p1;
			break;
		case 0xC3: // RESET_DATA_CONNECTION
			endJob(true);
			break;
		case 0xC4: // RESET_COMMAND_CONNECTION: every command has its own connection
			break;
		case 0xC5: // RETRIEVE_HOLTER_RECORDS
		case 0xD5: // GET_ALL_SESSION_INFO: one session info fills the app's reply buffer
			st = NO_LONGER_SUPPORTED;
			break;
		case 0xC6: // SWITCH_OPERATION_MODE
			st = busy != 0 ? busy : p1 < HOLTER || p1 > MINIHOLTER ? UNSUPPORTED_MODE : OK;
			if (st == OK)
				st = switchMode(p1, p1 == REAL_TIME || p1 == BUFFERED ? p2 : 0, when);
			break;
		case 0xE4: // SWITCH_OPERATION_MODE_TO_HOLTER_EXT
			st = busy != 0 ? busy : switchMode(HOLTER, 0, when);
			break;
		case 0xC7: // RESET_HOLTER_RECORDS
			st = busy != 0 ? busy : recording != null ? RECORDING_EXISTS : memoryless ? MEMORYLESS : OK;
			if (st == OK)
				sessions.clear();
			break;
		case 0xCA: // SEND_BAD_BLOCKS_NUM
			payload = le(badBlocks, 4);
			break;
		case 0xCB: // OPEN_CONNECTION_SESSION
		case 0xDF: // NEW_CONNECTION_SESSION_EXT
			st = grant(true, null, 0);
			break;
		case 0xCC: // CLOSE_CONNECTION_SESSION
			endJob(true);
			break;
		case 0xCD: // REMAINING_NAND_FLASH_MEM
			st = memoryless ? MEMORYLESS : OK;
			payload = st == OK ? le(remaining(), 4) : null;
			break;
		case 0xCE: // NEW_MINIHOLTER_SESSION
			st = mode != MINIHOLTER ? NOT_MINIHOLTER : recording != null ? MINI_IN_PROGRESS : startRecording(when, p1);
			break;
		case 0xCF: { // STORED_SESSIONS_NUM: count, then their total size
			st = memoryless ? MEMORYLESS : OK;
			long total = 0;
			for (Session s : sessions)
				total += size(s);
			payload = st == OK ? new byte[] { (byte) sessions.size(), 0, 0, 0, 0 } : null;
			if (payload != null)
				System.arraycopy(le((int) total, 4), 0, payload, 1, 4);
			break;
		}
		case 0xD0: // STORED_SESSION_BY_ID
		case 0xE1: // STORED_SESSION_BY_ID_AND_SECONDS_EXT
		case 0xE2: { // STORED_SESSION_BY_ID_AND_ADDRESS_EXT
			Session s = p1 < sessions.size() ? sessions.get(p1) : null;
			st = memoryless ? MEMORYLESS : s == null ? NO_SUCH_ID : OK;
			if (st == OK) {
				int skip = op == 0xE1 ? p2 * s.rate / (8 / leads(s.channels)) * 10 : op == 0xE2 ? p2 * PAGE / 10 * 10 : 0;
				st = skip > 0 && skip >= size(s) ? BAD_PARAMS : grant(false, s, skip);
			}
			break;
		}
		case 0xD1: // STORED_SESSION_ACTIVE
			st = memoryless ? MEMORYLESS : recording == null ? noActive() : grant(false, recording, 0);
			break;
		case 0xD2: // FORCE_STOP_RECORD
			st = recording == null ? noActive() : OK;
			stopRecording();
			break;
		case 0xD3: // FORCE_START_RECORD
		case 0xE0: // FORCE_START_RECORD_EXT
			st = memoryless ? MEMORYLESS : mode == MINIHOLTER ? FORCE_START_IN_MINIHOLTER
					: recording != null ? RECORDING_EXISTS : startRecording(when, 0xFFFF);
			break;
		case 0xD4: { // GET_SESSION_INFO_BY_ID
			Session s = p1 < sessions.size() ? sessions.get(p1) : null;
			st = memoryless ? MEMORYLESS : s == null ? NO_SUCH_ID : OK;
			payload = st == OK ? infoPayload(s) : null;
			break;
		}
		case 0xD6: // GET_SESSION_INFO_ACTIVE
			st = memoryless ? MEMORYLESS : recording == null ? noActive() : OK;
			payload = st == OK ? infoPayload(recording) : null;
			break;
		case 0xD7: // GET_CURRENT_BATTERY_READING: raw reading (LE), then level/charging state
			int raw = getBatteryReading();
			payload = new byte[] { (byte) raw, (byte) (raw >> 8), (byte) getBatteryState() };
			break;
		case 0xD8: // FILE_TRANSFER_CANCEL
			st = job == null || job.live || job.ended ? NOT_IN_TRANSFER : OK;
			if (st == OK)
				endJob(false);
			break;
		case 0xD9: // GET_DEV_OPERATING_STATUS: comm, sampling/recording, Wi-Fi mode, simulation
			payload = new byte[] { (byte) getCommStatus(), (byte) samplingStatus(), (byte) wifi, (byte) sim };
			break;
		case 0xDA: // ECG_PULSE_SIMULATION
			st = p1 > 3 ? BAD_PARAMS : OK;
			if (st == OK)
				sim = p1;
			break;
		case 0xDB: // ECG_WIFI_CONNECTIVITY_MODE
			st = p1 > 2 ? BAD_PARAMS : OK;
			if (st == OK)
				wifi = p1;
			break;
		case 0xDC: // ECG_FORCE_SOFT_RESET
			endJob(true);
			stopRecording();
			break;
		case 0xDD: // ECG_GRACEFUL_SHUTDOWN: the device stops once the reply is out
			endJob(true);
			stopRecording();
			break;
		case 0xDE: // ECG_RESTORE_FACTORY_DEFAULTS
			st = busy != 0 ? busy : recording != null ? RECORDING_EXISTS : OK;
			if (st == OK)
				restoreDefaults();
			break;
		default:
			st = INVALID;
		}
		lastCommand = op;
		lastStatus = st;
		return reply(op, st, st == OK ? payload : null);
	}

	private int noActive() {
		return mode == HOLTER ? HOLTER_NOT_RECORDING : NO_ACTIVE;
	}

	private int switchMode(int newMode, int minutes, LocalDateTime when) {
		if (newMode == HOLTER && recording != null)
			return RECORDING_EXISTS;
		if (newMode != mode)
			stopRecording();
		mode = newMode;
		buffered = minutes;
		return newMode == HOLTER ? startRecording(when, 0xFFFF) : OK;
	}

	// ---- sessions and memory ----

	private Session newSession(LocalDateTime start, long firstSample) {
		Session s = new Session();
		s.rate = rate;
		s.channels = channels;
		s.sim = sim;
		s.holter = mode == HOLTER || mode == MINIHOLTER;
		s.start = start;
		s.firstSample = firstSample;
		return s;
	}

	private int startRecording(LocalDateTime when, int duration) {
		if (sessions.size() >= MAX_SESSIONS)
			return SESSIONS_LIMIT;
		if (remaining() < BLOCK)
			return MEMORY_FULL;
		Session s = newSession(when, (System.nanoTime() - bootNanos) / 1000 * rate / 1_000_000);
		s.duration = duration;
		s.recNanos = System.nanoTime();
		sessions.add(s);
		recording = s;
		return OK;
	}

	private void stopRecording() {
		if (recording != null)
			recording.data = snapshot(recording);
		recording = null;
	}

	private static int leads(int channels) {
		return channels == 12 ? 8 : 2;
	}

	private static int recordedSamples(Session s) {
		return (int) ((System.nanoTime() - s.recNanos) / 1000 * s.rate / 1_000_000);
	}

	private static byte[] snapshot(Session s) {
		return s.data != null ? s.data : pack(s.sim, s.firstSample, recordedSamples(s), s.rate, leads(s.channels));
	}

	private static int size(Session s) {
		int perBlock = 8 / leads(s.channels);
		return s.data != null ? s.data.length : recordedSamples(s) / perBlock * 10;
	}

	private static int pages(int bytes) {
		return (bytes + PAGE - 1) / PAGE;
	}

	/** The session table takes page 0; sessions follow one another page-aligned. */
	private int firstPage(Session s) {
		int page = 1;
		for (Session x : sessions) {
			if (x == s)
				break;
			page += pages(size(x));
		}
		return page;
	}

	private int remaining() {
		long used = PAGE;
		for (Session s : sessions)
			used += (long) pages(size(s)) * PAGE;
		return (int) Math.max(0, (long) (BLOCKS - badBlocks) * BLOCK - used);
	}

	private static int infoFlags(boolean holter, boolean active) {
		return (holter ? 0x01 : 0) | (active ? 0x08 : 0);
	}

	/** The 38 bytes of a SESSION_INFO packet before its zero sentry, as the reply's payload. */
	private byte[] infoPayload(Session s) {
		byte[] p = sessionInfo(sessions.indexOf(s), 0, s.start, s.duration, s.rate, s.channels,
				infoFlags(s.holter, s == recording), firstPage(s), size(s));
		byte[] r = new byte[p.length - 1];
		System.arraycopy(p, 0, r, 0, r.length);
		return r;
	}

	// ---- data connection (DeviceDataSession) ----

	private int busyStatus() {
		Job j = job;
		boolean busy = j != null && !j.ended && (j.sock != null || System.nanoTime() - j.created < 5_000_000_000L);
		return !busy ? 0 : j.live ? DATA_EXISTS : TRANSFER_EXISTS;
	}

	/** A new data session: a granted one not yet joined by the app is replaced. */
	private int grant(boolean live, Session s, int skip) {
		Job j = job;
		if (j != null && !j.ended && j.sock != null)
			return live ? (j.live ? CONN_EXISTS : TRANSFER_EXISTS) : (j.live ? DATA_EXISTS : TRANSFER_EXISTS);
		endJob(true);
		Job n = new Job();
		n.live = live;
		n.session = s;
		n.skip = skip;
		n.sid = s == null ? (recording != null ? sessions.indexOf(recording) : 0xFF) : sessions.indexOf(s);
		n.data = s == null ? null : snapshot(s);
		job = n;
		return OK;
	}

	private synchronized void endJob(boolean close) {
		Job j = job;
		if (j != null) {
			j.ended = true;
			job = null;
			if (close)
				quietClose(j.sock);
		}
	}

	private synchronized void ended(Job j) {
		j.ended = true;
		if (job == j)
			job = null;
	}

	/** Lets a data connection the app has just closed end before a clashing command is judged. */
	private void settle() {
		long until = System.nanoTime() + 500_000_000L;
		Job j;
		while (running && (j = job) != null && !j.ended && j.sock != null && System.nanoTime() < until) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void serveData(Socket s) {
		Job j;
		synchronized (this) {
			j = job;
			if (j == null || j.ended || j.sock != null)
				j = null;
			else
				j.sock = s;
		}
		try {
			InputStream in = s.getInputStream();
			OutputStream out = new BufferedOutputStream(s.getOutputStream(), 8192);
			if (j != null && j.live)
				streamLive(j, s, in, out);
			else if (j != null)
				transfer(j, out);
			s.setSoTimeout(0);
			while (in.read() >= 0) {
				// the connection stays open until the app closes it
			}
		} catch (IOException e) {
			// closed by the app, a command or stop()
		} finally {
			if (j != null)
				ended(j);
		}
	}

	/** SESSION_INFO, then lead data and battery packets paced in real time until the session ends. */
	private void streamLive(Job j, Socket s, InputStream in, OutputStream out) throws IOException {
		int r, ch, flags;
		synchronized (this) {
			r = rate;
			ch = channels;
			flags = infoFlags(mode == HOLTER || mode == MINIHOLTER, recording != null);
		}
		int lds = leads(ch), perBlock = 8 / lds, maxRecords = LOAD_BYTES / 10 * perBlock;
		out.write(sessionInfo(j.sid, j.pid++, clock(), 0xFFFF, r, ch, flags, 0, 0));
		long t0 = System.nanoTime(), sent = 0, nextBattery = 0, first = (t0 - bootNanos) / 1000 * r / 1_000_000;
		s.setSoTimeout(TICK_MS);
		while (running && !j.ended) {
			long ms = (System.nanoTime() - t0) / 1_000_000, due = ms * r / 1000;
			due -= due % perBlock;
			int simMode = getPulseSimulation();
			while (sent < due) {
				int n = (int) Math.min(maxRecords, due - sent);
				byte[] load = pack(simMode, first + sent, n, r, lds);
				out.write(packet("EL", j.sid, j.pid++, load, 0, load.length));
				sent += n;
			}
			if (ms >= nextBattery) {
				int raw = getBatteryReading();
				byte[] load = { (byte) raw, 0, 0, 0, (byte) ((raw >> 8) & 3), (byte) getBatteryState() };
				out.write(packet("BT", j.sid, j.pid++, load, 0, load.length));
				nextBattery += BATTERY_MS;
			}
			out.flush();
			try {
				if (in.read() < 0)
					return;
			} catch (SocketTimeoutException e) {
				// one tick passed
			}
		}
	}

	/** FILE_TRANSFER_STARTED, SESSION_INFO with the size to come, lead data, FILE_TRANSFER_COMPLETE. */
	private void transfer(Job j, OutputStream out) throws IOException {
		Session s = j.session;
		int sent = 0, size = j.data.length - j.skip, page;
		boolean active;
		synchronized (this) {
			page = firstPage(s) + j.skip / PAGE;
			active = s == recording;
		}
		out.write(packet("FT", j.sid, j.pid++, new byte[] { FT_STARTED }, 0, 1));
		out.write(sessionInfo(j.sid, j.pid++, s.start, s.duration, s.rate, s.channels, infoFlags(s.holter, active), page, size));
		for (int off = j.skip; off < j.data.length; off += LOAD_BYTES) {
			if (j.ended || !running) {
				out.write(packet("FT", j.sid, j.pid++, new byte[] { FT_IDLE }, 0, 1));
				out.flush();
				return;
			}
			out.write(packet("EL", j.sid, j.pid++, j.data, off, Math.min(LOAD_BYTES, j.data.length - off)));
			sent++;
		}
		out.write(packet("FT", j.sid, j.pid++, new byte[] { FT_COMPLETE, (byte) sent, (byte) (sent >> 8) }, 0, 3));
		out.flush();
		ended(j);
	}

	// ---- packets (ECGPacket, ECGCommunicationSessionInfoData, ECGLeadsDataPacket) ----

	/** Label, total size (LE), session id, packet id, main load, zero sentry. */
	static byte[] packet(String label, int sid, int pid, byte[] load, int off, int len) {
		byte[] p = new byte[len + 7];
		p[0] = (byte) label.charAt(0);
		p[1] = (byte) label.charAt(1);
		p[2] = (byte) p.length;
		p[3] = (byte) (p.length >> 8);
		p[4] = (byte) sid;
		p[5] = (byte) pid;
		System.arraycopy(load, off, p, 6, len);
		return p;
	}

	/**
	 * The 39-byte SESSION_INFO packet: client and patient id (unset), date, time, time zone
	 * (unset), duration, rate, channels, leads, flags, first page and size, multi-byte values LE.
	 */
	static byte[] sessionInfo(int sid, int pid, LocalDateTime at, int duration, int rate, int channels, int flags,
			int page, int size) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(le(-1, 4));
		b.writeBytes(le(-1, 4));
		b.writeBytes(new byte[] { (byte) at.getDayOfMonth(), (byte) at.getMonthValue() });
		b.writeBytes(le(at.getYear(), 2));
		b.writeBytes(new byte[] { (byte) at.getHour(), (byte) at.getMinute(), (byte) at.getSecond() });
		b.writeBytes(le(-1, 2));
		b.writeBytes(le(duration, 2));
		b.writeBytes(le(rate, 2));
		b.writeBytes(new byte[] { (byte) channels, (byte) leads(channels), (byte) flags });
		b.writeBytes(le(page, 4));
		b.writeBytes(le(size, 4));
		byte[] load = b.toByteArray();
		return packet("SI", sid, pid, load, 0, load.length);
	}

	/**
	 * Lead data in 10-byte blocks of eight 10-bit samples, lead by lead within each record: bytes
	 * 0-7 hold the low 8 bits, byte 8 the upper 2 bits of samples 0-3 and byte 9 of samples 4-7,
	 * two bits each from bit 0. Records are whole blocks: 4 per block with 2 leads, 1 with 8.
	 */
	static byte[] pack(int sim, long first, int records, int rate, int leads) {
		records -= records % (8 / leads);
		byte[] out = new byte[records * leads / 8 * 10];
		int k = 0;
		for (int r = 0; r < records; r++) {
			for (int lead = 0; lead < leads; lead++, k++) {
				int v = sample(sim, first + r, rate, lead), block = k / 8 * 10, j = k % 8;
				out[block + j] = (byte) v;
				out[block + 8 + j / 4] |= (byte) (((v >> 8) & 3) << (2 * (j % 4)));
			}
		}
		return out;
	}

	/**
	 * Sample n of a lead, 0..1023 around the baseline. Simulation 0 is an ECG-like beat at 72 bpm
	 * (P, Q, R, S, T as Gaussians scaled per lead: I, II, V1..V6); 1 a 10 Hz triangle; 2 jagged
	 * debug data; 3 a triangle through every value.
	 */
	static int sample(int sim, long n, int rate, int lead) {
		double t = (double) n / rate;
		switch (sim) {
		case 1:
			return BASELINE + (int) Math.round(150 * (1 - 4 * Math.abs((t * 10) % 1 - 0.5)));
		case 2:
			return BASELINE + (int) ((n * 37 + lead * 11) % 241) - 120;
		case 3: {
			int m = (int) (n % 2046);
			return m <= 1023 ? m : 2046 - m;
		}
		default: {
			double[] gain = { 0.55, 1.0, -0.45, 0.3, 0.75, 1.1, 0.9, 0.6 };
			double x = t % (60.0 / 72);
			double v = g(x, 0.16, 0.025, 0.12) + g(x, 0.26, 0.008, -0.10) + g(x, 0.28, 0.010, 1.0)
					+ g(x, 0.30, 0.010, -0.22) + g(x, 0.50, 0.040, 0.30);
			return Math.max(0, Math.min(1023, BASELINE + (int) Math.round(200 * gain[lead] * v)));
		}
		}
	}

	private static double g(double x, double mu, double w, double amp) {
		double d = (x - mu) / w;
		return amp * Math.exp(-d * d / 2);
	}

	static byte[] le(int v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (v >> (8 * i));
		return b;
	}

	private static int u16(byte[] f, int i) {
		return (f[i] & 0xFF) | (f[i + 1] & 0xFF) << 8;
	}

	// ---- state computed for replies and for tests ----

	private LocalDateTime clock() {
		return LocalDateTime.now().plusNanos(clockOffsetMs * 1_000_000L);
	}

	/** Drains one step a minute from the battery setting. */
	public synchronized int getBatteryReading() {
		return (int) Math.max(0, battery - (System.nanoTime() - bootNanos) / 60_000_000_000L);
	}

	/** High nibble 1: no power cable, not charging; low nibble: 3 normal, 2 low, 1 ultra low. */
	public synchronized int getBatteryState() {
		int raw = getBatteryReading();
		return 0x10 | (raw > 511 ? 3 : raw > 255 ? 2 : 1);
	}

	/** 0 idle, 1 online ECG data, 2 file transfer (ECGDevice.ECG_DEVICE_COMM_STATUS). */
	public synchronized int getCommStatus() {
		int busy = busyStatus();
		return busy == 0 ? 0 : busy == DATA_EXISTS ? 1 : 2;
	}

	/** 3 recording, 1 sampling for live data, 2 battery only (ECG_DEVICE_SAMPLE_RECORD_STATUS). */
	private int samplingStatus() {
		return recording != null ? 3 : getCommStatus() == 1 ? 1 : 2;
	}

	public synchronized int getSampleRate() {
		return rate;
	}

	public synchronized int getChannels() {
		return channels;
	}

	public synchronized int getOperationMode() {
		return mode;
	}

	public synchronized int getBufferedMinutes() {
		return buffered;
	}

	public synchronized int getPulseSimulation() {
		return sim;
	}

	public synchronized int getWifiMode() {
		return wifi;
	}

	public synchronized int getSessionCount() {
		return sessions.size();
	}

	/** Bytes of lead data session id holds: the size its SESSION_INFO reports. */
	public synchronized int getSessionSize(int id) {
		return size(sessions.get(id));
	}

	/** Samples per lead that session id holds. */
	public synchronized int getSessionSamples(int id) {
		Session s = sessions.get(id);
		return size(s) / 10 * (8 / leads(s.channels));
	}

	public synchronized int getSessionRate(int id) {
		return sessions.get(id).rate;
	}

	public synchronized boolean isRecording() {
		return recording != null;
	}

	public synchronized int getRemainingMemory() {
		return remaining();
	}

	public synchronized int getBadBlocks() {
		return badBlocks;
	}

	/** Opcode and status of the last command answered, -1 before any. */
	public synchronized int getLastCommand() {
		return lastCommand;
	}

	public synchronized int getLastStatus() {
		return lastStatus;
	}

	public String getIp() {
		return ip;
	}

	public String getName() {
		return name;
	}

	public String getMac() {
		return mac;
	}

	public int getType() {
		return type;
	}

	public synchronized String describe() {
		return String.format(Locale.US, "ECG device stand-in '%s' (%s, type %d, fw %s): %d ch at %d Hz, mode %d, "
				+ "%d stored sessions; announces %s; listens on %s tcp %d (commands) %d (data) udp %d", name, mac, type,
				fw, channels, rate, mode, sessions.size(), ip, bind, cmdPort, dataPort, udpPort);
	}
}
