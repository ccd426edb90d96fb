package com.zenranor.jatools.utils;

public class Utils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Reads the bytes as BCD, two decimal digits a byte, high nibble first: {0x01, 0x23} gives 123.
	 */
	public static int bcd2Int(byte[] bcd) {
		int value = 0;
		for (byte b : bcd) {
			value = value * 100 + ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
		}
		return value;
	}

	/**
	 * Two characters a byte, each nibble as 0-9 or A-F.
	 */
	public static String bcd2Asc(byte[] bcd) {
		StringBuilder asc = new StringBuilder(bcd.length * 2);
		for (byte b : bcd) {
			asc.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return asc.toString();
	}

	/**
	 * A new array holding first followed by second; a null second counts as empty.
	 */
	public static byte[] mergeBytes(byte[] first, byte[] second) {
		int secondLength = second == null ? 0 : second.length;
		byte[] merged = new byte[first.length + secondLength];
		System.arraycopy(first, 0, merged, 0, first.length);
		if (second != null) {
			System.arraycopy(second, 0, merged, first.length, secondLength);
		}
		return merged;
	}
}
