package com.teldenia.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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

	File fileOf(String key) {
		return new File(dir, Integer.toHexString(key.hashCode()) + "_" + key.length() + ".png");
	}

	public synchronized Bitmap getBitmap(String key) {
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
