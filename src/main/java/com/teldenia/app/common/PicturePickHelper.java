/*
 * Both pick methods store the listener and start an activity for a result. callOnActivityResult
 * later matches the request code and hands the listener a Uri, which the app may then pass to
 * performPictureCrop. Only the latest listener is kept, so a second pick replaces the first pick's
 * listener.
 */
package com.teldenia.app.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a picture with the camera or picks one from the gallery, and crops it square. The activity
 * hands its onActivityResult to callOnActivityResult.
 */
public class PicturePickHelper {
	static final int REQUEST_CAMERA = 0x5101;
	static final int REQUEST_GALLERY = 0x5102;

	public interface OnPicturePickListener {
		void onComplete(Uri uri);
	}

	public interface OnPictureCropListener {
		void onComplete(Bitmap bitmap);
	}

	private final Activity activity;
	private OnPicturePickListener pickListener;
	private final File cameraFile;

	public PicturePickHelper(Activity activity) {
		this.activity = activity;
		cameraFile = new File(Storage.IMAGE_PATH, "camera.jpg");
	}

	public void performCameraCapture(OnPicturePickListener listener) {
		pickListener = listener;
		cameraFile.getParentFile().mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its picture to cameraFile, so the result's Uri is built from that file
		// rather than read from the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		activity.startActivityForResult(intent, REQUEST_CAMERA);
	}

	public void performLocalPicturePick(OnPicturePickListener listener) {
		pickListener = listener;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_GALLERY);
	}

	/** Hands the centre square of the picture at uri to the listener; nothing where it can't be read. */
	public void performPictureCrop(Uri uri, OnPictureCropListener listener) {
		Bitmap picture = null;
		try {
			InputStream in = activity.getContentResolver().openInputStream(uri);
			try {
				picture = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (picture == null) {
			return;
		}
		// For a 400 by 300 picture, size is 300 and the square starts at x 50, y 0.
		int size = Math.min(picture.getWidth(), picture.getHeight());
		listener.onComplete(Bitmap.createBitmap(picture, (picture.getWidth() - size) / 2,
				(picture.getHeight() - size) / 2, size, size));
	}

	public void callOnActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results, and results that arrive with no listener set, are ignored.
		if (resultCode != Activity.RESULT_OK || pickListener == null) {
			return;
		}
		if (requestCode == REQUEST_CAMERA) {
			pickListener.onComplete(Uri.fromFile(cameraFile));
		} else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
			pickListener.onComplete(data.getData());
		}
	}
}
