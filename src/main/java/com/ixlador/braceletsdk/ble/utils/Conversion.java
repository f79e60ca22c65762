/*
 * Splits an int into its low and high bytes and joins two bytes back, masking with 0xFF so that a
 * negative byte adds no sign bits.
 */
package com.ixlador.braceletsdk.ble.utils;

/**
 * 16-bit values as the bracelet sends them, low byte first.
 */
public class Conversion {
	public static byte loUint16(int v) {
		return (byte) (v & 0xFF);
	}

	public static byte hiUint16(int v) {
		return (byte) ((v >> 8) & 0xFF);
	}

	public static int buildUint16(byte hi, byte lo) {
		return ((hi & 0xFF) << 8) | (lo & 0xFF);
	}
}
