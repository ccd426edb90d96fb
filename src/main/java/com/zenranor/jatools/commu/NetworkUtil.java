package com.zenranor.jatools.commu;

public class NetworkUtil {

	/**
	 * True for a dotted IPv4 literal of four parts from 0 to 255; false for a host name or null.
	 */
	public static boolean isValidIp(String ip) {
		return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}
}
