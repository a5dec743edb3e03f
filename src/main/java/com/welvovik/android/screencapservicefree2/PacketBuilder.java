/*
 * Builds and checks the fixed 24-byte packets exchanged with the server. Outgoing packets start
 * with 0x75 and a type byte, and a reply is recognised by a leading 0x74. The four screen sizes in
 * the config packet are static state that VideoLib.setEncodeSize sets through setSizes, so they
 * apply to every later buildConfigPacket call. Integers are written as four little-endian bytes
 * through intToBytes and copyInto.
 */
package com.welvovik.android.screencapservicefree2;

import java.math.BigInteger;

public final class PacketBuilder {

	private static String lastValue = "";
	public static final int PACKET_SIZE = 24;

	/**
	 * Returns bytes 3 and 4 of a full-size buffer as four lowercase hex digits; for example, 0x0A
	 * and 0xFF give "0aff". A null or short buffer gives an empty string.
	 */
	public static String bytesToHex(byte[] buffer) {
		if (buffer == null || buffer.length < PACKET_SIZE)
			return "";


		byte[] bytes = new byte[2];
		for (int i = 3, j = 0; i <= 4; i++, j++)
			bytes[j] = buffer[i];

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF maps the signed byte to 0..255, so a negative byte prints as two
			// digits rather than as ffffffxx.
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * Defaults for buildConfigPacket until setSizes is called.
	 */
	private static int width1 = 300;
	private static int height1 = 500;
	private static int width2 = 500;
	private static int height2 = 300;

	public static void setSizes(int w1, int h1, int w2, int h2) {
		width1 = w1;
		height1 = h1;
		width2 = w2;
		height2 = h2;
	}

	/**
	 * Copies exactly four bytes into dest from startIndex onward and ignores any source that is
	 * not four bytes long. The caller must keep startIndex + 4 within dest.
	 */
	private static void copyInto(byte[] dest, int startIndex, byte[] arr) {
		if (dest == null || startIndex < 0)
			return;
		if (arr == null || arr.length != 4)
			return;

		for (int i = 0, endIndex = startIndex + 4; startIndex < endIndex; startIndex++, i++)
			dest[startIndex] = arr[i];
	}

	/**
	 * A reply counts only if exactly PACKET_SIZE bytes were read and byte 0 is 0x74. The type byte
	 * at index 1 is left for the caller to check.
	 */
	public static boolean isReplyPacket(byte[] buffer, int count) {
		if (buffer == null || count != PACKET_SIZE)
			return false;

		if (buffer[0] == 0x74)
			return true;

		return false;
	}

	public static byte[] buildDiscoveryRequest() {
		byte[] request = new byte[PACKET_SIZE];
		request[0] = 0x75;
		request[1] = 0x27;
		return request;
	}

	/**
	 * Bytes 2-5, 6-9, 10-13 and 14-17 hold width1, height1, width2 and height2, each
	 * little-endian. Byte 18 is the display rotation and the rest stays zero.
	 */
	public static byte[] buildConfigPacket(int orientation) {
		byte[] packet = new byte[PACKET_SIZE];
		packet[0] = 0x75;
		packet[1] = 0x29;

		byte[] w1a, h1a, w2a, h2a;
		w1a = intToBytes(width1);
		h1a = intToBytes(height1);
		w2a = intToBytes(width2);
		h2a = intToBytes(height2);
		copyInto(packet, 2, w1a);
		copyInto(packet, 6, h1a);
		copyInto(packet, 10, w2a);
		copyInto(packet, 14, h2a);
		// The cast keeps only the low 8 bits, which is enough for rotations 0..3.
		packet[18] = (byte) orientation;
		return packet;
	}

	/**
	 * Byte 2 is the display rotation and bytes 3-6 hold updateCount, little-endian.
	 */
	public static byte[] buildOrientationPacket(int orientation, int updateCount) {
		byte[] packet = new byte[PACKET_SIZE];
		packet[0] = 0x75;
		packet[1] = 0x26;
		packet[2] = (byte) orientation;
		byte[] ba = intToBytes(updateCount);
		copyInto(packet, 3, ba);
		return packet;
	}

	/**
	 * Rotations 0..3; ServiceController.updateOrientation ignores any other value.
	 */
	public static boolean isValidOrientation(int orientation) {
		return ((orientation >= 0) && (orientation <= 3));
	}

	/**
	 * Sent by ServiceController.checkConnection; a reply with type 0x25 resets the controller's
	 * failure count.
	 */
	public static byte[] buildStatusPacket() {
		byte[] packet = new byte[PACKET_SIZE];
		packet[0] = 0x75;
		packet[1] = 0x28;
		packet[2] = 0x03;
		return packet;
	}

	/**
	 * Type 0x24 is the same type byte that ServiceController treats as ServerStopped when it
	 * arrives in a reply.
	 */
	public static byte[] buildDisconnectPacket() {
		byte[] packet = new byte[PACKET_SIZE];
		packet[0] = 0x75;
		packet[1] = 0x24;
		return packet;
	}


	// little-endian 4-byte form of n
	private static byte[] intToBytes(int n) {

		byte[] bytes = new byte[4];

		byte iByte;

		int bitMask = 0xff;

		// toByteArray gives the minimal big-endian form, which the loop reverses. For example, 300
		// gives {0x01, 0x2C}, which becomes {0x2C, 0x01, 0, 0}.
		byte[] byteArr = BigInteger.valueOf(n).toByteArray();

		int byteArrLength = byteArr.length;

		if (byteArr.length > bytes.length) {

			byteArrLength = bytes.length;

		}

		for (int i = 0; i < byteArrLength; i++) {

			// Reading from the end of byteArr puts the least significant byte at index 0.
			iByte = byteArr[byteArrLength - i - 1];

			bytes[i] = (byte) (iByte & bitMask);

		}

		return bytes;

	}

}
