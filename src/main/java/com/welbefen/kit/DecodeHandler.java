package com.welbefen.kit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.welbefen.kit.internal.qr.CaptureActivity;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Runs on the DecodeThread looper and decodes what the capture screen sends it: camera preview
 * frames (DECODE), or a picture (DECODE_IMAGE, a content or file Uri). Each attempt answers the
 * screen's handler with DECODE_SUCCEEDED (obj = the zxing Result) or DECODE_FAILED.
 */
public final class DecodeHandler extends Handler {

	private static final String TAG = DecodeHandler.class.getSimpleName();

	/** obj: the NV21 preview frame (byte[]), arg1: width, arg2: height. */
	public static final int DECODE = 1;
	/** obj: the Uri of a picture holding a barcode. */
	public static final int DECODE_IMAGE = 2;
	/** Stops the decode thread's looper. */
	public static final int QUIT = 3;
	/** Sent to the capture screen with the Result as obj. */
	public static final int DECODE_SUCCEEDED = 4;
	/** Sent to the capture screen when a frame or picture held no barcode. */
	public static final int DECODE_FAILED = 5;

	/**
	 * Pictures are scaled down until neither side exceeds this, which keeps decoding fast.
	 */
	private static final int MAX_IMAGE_SIDE = 1280;

	private final CaptureActivity activity;
	private final MultiFormatReader multiFormatReader;

	public DecodeHandler(CaptureActivity activity, Hashtable<DecodeHintType, Object> hints) {
		this.activity = activity;
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			case DECODE:
				decode((byte[]) message.obj, message.arg1, message.arg2);
				break;
			case DECODE_IMAGE:
				decodeImage((Uri) message.obj);
				break;
			case QUIT:
				Looper.myLooper().quit();
				break;
			default:
				break;
		}
	}

	private void decode(byte[] data, int width, int height) {
		Result rawResult = null;
		if (data != null && width > 0 && height > 0) {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
					width, height, false);
			rawResult = decodeSource(source);
		}
		sendResult(rawResult);
	}

	private void decodeImage(Uri uri) {
		Result rawResult = null;
		Bitmap bitmap = loadBitmap(uri);
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			rawResult = decodeSource(new RGBLuminanceSource(width, height, pixels));
		}
		sendResult(rawResult);
	}

	private Result decodeSource(LuminanceSource source) {
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			return multiFormatReader.decodeWithState(bitmap);
		} catch (ReaderException re) {
			// No barcode in this frame.
			return null;
		} finally {
			multiFormatReader.reset();
		}
	}

	private Bitmap loadBitmap(Uri uri) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = activity.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sample = 1;
			while (options.outWidth / sample > MAX_IMAGE_SIDE || options.outHeight / sample > MAX_IMAGE_SIDE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = activity.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			Log.w(TAG, "cannot read the picture " + uri, e);
			return null;
		}
	}

	private void sendResult(Result rawResult) {
		Handler handler = activity.getHandler();
		if (handler == null) {
			return;
		}
		if (rawResult != null) {
			Message.obtain(handler, DECODE_SUCCEEDED, rawResult).sendToTarget();
		} else {
			Message.obtain(handler, DECODE_FAILED).sendToTarget();
		}
	}
}
