/*
 * Static network helpers: listing this machine's IPv4 addresses, finding one address's broadcast
 * address, and formatting bytes and byte counts as text. They share no state; the address methods
 * report failures only as an empty list or an empty string.
 */
package com.zalronia.ecg.helpers;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Network helpers for the Wi-Fi setup, the discovery session and the device replies.
 */
public class ConnectionUtils {

	/**
	 * The IPv4 addresses of this machine's interfaces that are up, as dotted strings.
	 */
	public static ArrayList<String> getLocalIpAddresses() {
		ArrayList<String> ipAddresses = new ArrayList<String>();
		try {
			for (NetworkInterface netIf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Interfaces that are down and IPv6 addresses are skipped.
				if (!netIf.isUp())
					continue;
				for (InetAddress addr : Collections.list(netIf.getInetAddresses())) {
					if (addr instanceof Inet4Address)
						ipAddresses.add(addr.getHostAddress());
				}
			}
		} catch (SocketException e) {
			// no interfaces to report
		}
		return ipAddresses;
	}

	/**
	 * The broadcast address of the interface holding the given IPv4 address, or "" when it has
	 * none (loopback, point-to-point) or no interface holds it.
	 */
	public static String getIPv4BroadcastAddress(String ipAddress) {
		try {
			// A literal IPv4 string is parsed without a name lookup.
			NetworkInterface netIf = NetworkInterface.getByInetAddress(InetAddress.getByName(ipAddress));
			if (netIf != null) {
				for (InterfaceAddress ifAddr : netIf.getInterfaceAddresses()) {
					if (ifAddr.getAddress().getHostAddress().equals(ipAddress) && ifAddr.getBroadcast() != null)
						return ifAddr.getBroadcast().getHostAddress();
				}
			}
		} catch (Exception e) {
			// no broadcast address
		}
		return "";
	}

	/**
	 * Two lower-case hex digits, e.g. (byte) 0xA5 gives "a5".
	 */
	public static String byteToHex(byte b) {
		// The mask stops sign extension: (byte) 0xA5 becomes 165, not -91.
		return String.format(Locale.US, "%02x", b & 0xFF);
	}

	/**
	 * A byte count in the largest unit that keeps it at 1 or more, e.g. 1536 gives "1.50 KB".
	 */
	public static String sizeInBytesToNiceInfoString(int sizeInBytes) {
		final String[] units = { "B", "KB", "MB", "GB" };
		// The int is read as unsigned, so -1 counts as 4294967295 bytes and gives "4.00 GB"; GB is
		// the largest unit.
		double size = sizeInBytes & 0xFFFFFFFFL;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// Plain bytes show no decimals, e.g. 512 gives "512 B".
		return unit == 0 ? String.format(Locale.US, "%.0f %s", size, units[unit])
				: String.format(Locale.US, "%.2f %s", size, units[unit]);
	}
}
