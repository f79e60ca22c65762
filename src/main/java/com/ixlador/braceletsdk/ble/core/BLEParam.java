/*
 * Turns a param's public fields into a frame and back by reflection, driven by the "name:width"
 * layout strings that each subclass passes in. encode and decode walk the same layout, so one
 * layout describes both the writing and the reading of a frame. setResponse also rejects a reply
 * whose echoed fields differ from what this param sent. Every value passes through a long, which
 * valueOf and setValue convert to and from the field's Java type.
 */
package com.ixlador.braceletsdk.ble.core;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * The base of every param: a request written to the serial characteristic and the reply that comes
 * back as its notification. Both frames are the command byte, then the fields that the param's
 * layout names, in order, each of the width it gives, low byte first. A String field carries a
 * whole number, a Date its seconds since 1970, a boolean[] a bit per day, a boolean 0 or 1.
 * The same layout serves both ends of the link: the app makes the request and takes the reply,
 * the bracelet takes the request and makes the reply.
 */
public abstract class BLEParam {
	/**
	 * The frame's first byte; encode writes its low eight bits, and decode accepts a frame only
	 * when its first byte, read unsigned, equals it.
	 */
	private final int command;
	private final String[] request;
	private final String[] response;

	/**
	 * @param request  the request's fields after the command, as "name:width"
	 * @param response the reply's fields after the command; a field that the request has too is
	 *                 echoed, and a reply that echoes another value is not this request's
	 */
	protected BLEParam(int command, String[] request, String[] response) {
		this.command = command;
		this.request = request;
		this.response = response;
	}

	public int getCommand() {
		return command;
	}

	/** The request's bytes, made from this param's fields. */
	public byte[] getRequest() {
		return encode(request);
	}

	/** Takes a reply into this param's fields; false where it is not the reply to this request. */
	public boolean setResponse(byte[] reply) {
		return decode(reply, response, true);
	}

	/** The bracelet's side: takes a request's bytes into this param's fields. */
	public boolean setRequest(byte[] frame) {
		return decode(frame, request, false);
	}

	/** The bracelet's side: the reply's bytes, made from this param's fields. */
	public byte[] getResponse() {
		return encode(response);
	}

	private byte[] encode(String[] layout) {
		// One byte for the command plus the sum of the widths; for GetParamData's request that is
		// 1 + 2 = 3 bytes.
		byte[] out = new byte[1 + width(layout)];
		out[0] = (byte) command;
		int pos = 1;
		for (String item : layout) {
			int w = Integer.parseInt(item.split(":")[1]);
			long v = valueOf(field(item));
			for (int i = 0; i < w; i++) {
				// Low byte first: a param_index of 300 with width 2 gives 0x2C, then 0x01; bits
				// beyond the width are dropped.
				out[pos++] = (byte) (v >> (8 * i));
			}
		}
		return out;
	}

	private boolean decode(byte[] frame, String[] layout, boolean checkEcho) {
		// Extra trailing bytes are allowed; a short frame or one with another command is rejected
		// before any field changes.
		if (frame == null || frame.length < 1 + width(layout) || (frame[0] & 0xFF) != command) {
			return false;
		}
		// Values are gathered first and stored only after the whole frame passes, so a rejected
		// frame leaves every field as it was.
		long[] values = new long[layout.length];
		int pos = 1;
		for (int k = 0; k < layout.length; k++) {
			int w = Integer.parseInt(layout[k].split(":")[1]);
			for (int i = 0; i < w; i++) {
				values[k] |= (long) (frame[pos++] & 0xFF) << (8 * i);
			}
			// The echo is compared with the field's current value, which is what this param sent;
			// a reply for index 4 to a request for index 3 returns false.
			if (checkEcho && contains(request, layout[k]) && values[k] != valueOf(field(layout[k]))) {
				return false;
			}
		}
		for (int k = 0; k < layout.length; k++) {
			setValue(field(layout[k]), values[k]);
		}
		return true;
	}

	private static int width(String[] layout) {
		int w = 0;
		for (String item : layout) {
			w += Integer.parseInt(item.split(":")[1]);
		}
		return w;
	}

	private static boolean contains(String[] layout, String item) {
		for (String i : layout) {
			if (i.equals(item)) {
				return true;
			}
		}
		return false;
	}

	private Field field(String item) {
		try {
			// getField finds only public fields, inherited ones included, so each layout name must
			// match a public field, or an IllegalStateException follows.
			return getClass().getField(item.split(":")[0]);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	private long valueOf(Field f) {
		try {
			Object v = f.get(this);
			if (v instanceof Date) {
				return ((Date) v).getTime() / 1000;
			} else if (v instanceof String) {
				return Long.parseLong((String) v);
			} else if (v instanceof boolean[]) {
				long bits = 0;
				boolean[] days = (boolean[]) v;
				for (int i = 0; i < days.length; i++) {
					bits |= days[i] ? 1L << i : 0;
				}
				return bits;
			} else if (v instanceof Boolean) {
				return (Boolean) v ? 1 : 0;
			}
			return v == null ? 0 : ((Number) v).longValue();
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private void setValue(Field f, long v) {
		try {
			Class<?> t = f.getType();
			if (t == Date.class) {
				f.set(this, new Date(v * 1000));
			} else if (t == String.class) {
				f.set(this, Long.toString(v));
			} else if (t == boolean[].class) {
				// The array already in the field is filled in place, so its length sets how many
				// bits are read.
				boolean[] days = (boolean[]) f.get(this);
				for (int i = 0; i < days.length; i++) {
					days[i] = (v & (1L << i)) != 0;
				}
			} else if (t == boolean.class) {
				f.setBoolean(this, v != 0);
			} else if (t == long.class) {
				f.setLong(this, v);
			} else {
				// Every other type is written as an int, so a value wider than 32 bits keeps only
				// its low bits.
				f.setInt(this, (int) v);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
