/*
 * Builds the app's paths once from the external storage root, then writes byte arrays and JPEG
 * bitmaps under them. Each writer creates its own parent folders, so a write does not depend on
 * createPath having run first. Failures are reported through return values, never by throwing.
 */
package com.teldenia.app.common;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's folders on the external storage: CACHE_PATH keeps the downloaded firmware images and
 * IMAGE_PATH the pictures saved for sharing.
 */
public class Storage {
	/**
	 * Resolved when the class loads, so a later change of the external storage root is not seen by
	 * these constants.
	 */
	public static final String APP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/teldenia";
	public static final String CACHE_PATH = APP_PATH + "/cache";
	public static final String IMAGE_PATH = APP_PATH + "/image";

	public static void createPath() {
		// The results are ignored: mkdirs returns false both when the folder already exists and
		// when it cannot be made.
		new File(CACHE_PATH).mkdirs();
		new File(IMAGE_PATH).mkdirs();
	}

	/**
	 * Replaces any file at path and returns false after printing the trace when opening or writing
	 * fails. path needs a parent, because getParentFile() is dereferenced.
	 */
	public static boolean saveFile(String path, byte[] data) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				// Closing in finally releases the stream even when write throws; an IOException
				// from close also ends in the catch and yields false.
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Saves the bitmap as IMAGE_PATH/name.jpg and returns that path, or null where it fails. */
	public static String saveJpgFile(String name, Bitmap bitmap) {
		File file = new File(IMAGE_PATH, name + ".jpg");
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// The JPEG is written at quality 90 of 100. A false from compress returns null,
				// and the finally block still closes the stream.
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
					return null;
				}
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean delFile(String path) {
		// A null path gives false without touching the file system; otherwise File.delete's result
		// is returned, which is false when nothing was there.
		return path != null && new File(path).delete();
	}
}
