/*
 * Reads fall back from the in-memory map to the key's file, and a bitmap decoded from a file is
 * kept in memory afterwards. Writes touch only memory and mark the key as changed. flush then
 * writes each changed bitmap as a PNG, or deletes the file for a null bitmap. All public methods
 * are synchronized on the cache.
 */
package com.teldenia.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Bitmaps by key (a picture's url, or "cached_baby_pic"), in memory and, once flushed, as PNG files
 * in the app's files folder, so that they outlive a restart.
 */
public class BitmapCache {
	private final File dir;
	private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private final Set<String> changed = new HashSet<String>();

	public BitmapCache(Context context) {
		dir = new File(context.getFilesDir(), "bitmapcache");
		dir.mkdirs();
	}

	/** The file of a key: its MD5, in hex. */
	File fileOf(String key) {
		try {
			// The hex digest names the file, so any key, including one with a url's characters,
			// gives a 36-character file name.
			byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			return new File(dir, String.format("%032x", new BigInteger(1, md5)) + ".png");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized Bitmap getBitmap(String key) {
		// containsKey, not a null check, so a key put as null reads as null without its old file
		// being loaded.
		if (bitmaps.containsKey(key)) {
			return bitmaps.get(key);
		}
		File file = fileOf(key);
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
		if (bitmap != null) {
			bitmaps.put(key, bitmap);
		}
		return bitmap;
	}

	/** A null bitmap removes the key. */
	public synchronized void putBitmap(String key, Bitmap bitmap) {
		bitmaps.put(key, bitmap);
		changed.add(key);
	}

	public synchronized void flush() {
		for (String key : changed) {
			Bitmap bitmap = bitmaps.get(key);
			File file = fileOf(key);
			if (bitmap == null) {
				// Removed only now, so until flush a null put hides the file that is still on
				// disk.
				bitmaps.remove(key);
				file.delete();
				continue;
			}
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		changed.clear();
	}
}
