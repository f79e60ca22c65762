/*
 * Stand-in for com.ilmen.commonlib.utils.LogUtils, a library that no registry serves: written from
 * the app's calls. It keeps the logged lines per tag in memory (Activity_Debug shows them) and
 * writes them to android.util.Log too while DEBUG is on.
 */
package com.ilmen.commonlib.utils;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogUtils {
	public static boolean DEBUG = false;
	static final String DEFAULT_TAG = "LogUtils";

	private static LogUtils instance = null;
	private final Map<String, StringBuilder> lines = new LinkedHashMap<String, StringBuilder>();

	public static LogUtils getInstance() {
		if (instance == null) {
			instance = new LogUtils();
		}
		return instance;
	}

	public void log(String msg) {
		log(DEFAULT_TAG, msg);
	}

	public synchronized void log(String tag, String msg) {
		StringBuilder sb = lines.get(tag);
		if (sb == null) {
			sb = new StringBuilder();
			lines.put(tag, sb);
		}
		sb.append(msg).append('\n');
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}

	public synchronized String[] getTags() {
		return lines.keySet().toArray(new String[0]);
	}

	public synchronized String flush(String tag) {
		StringBuilder sb = lines.get(tag);
		return sb == null ? "" : sb.toString();
	}

	public synchronized void clear(String tag) {
		lines.remove(tag);
	}

	public synchronized void clear() {
		lines.clear();
	}
}
