/*
 * Runs barcode decoding on its own looper thread. The constructor builds the decode hints: allowed
 * formats, an optional character set and the result-point callback. run prepares a looper, creates
 * a DecodeHandler with those hints and then processes its messages until the looper quits.
 * getHandler blocks callers until run has published the handler, so another thread can post
 * messages right after start.
 */
package com.welbefen.kit;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.welbefen.kit.internal.qr.CaptureActivity;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * This thread does all the heavy lifting of decoding the images.
 */
public final class DecodeThread extends Thread {

	public static final String BARCODE_BITMAP = "barcode_bitmap";
	private final CaptureActivity activity;
	private final Hashtable<DecodeHintType, Object> decodeHints;
	private Handler handler;
	/**
	 * Counted down once, after handler is assigned, to release every getHandler caller.
	 */
	private final CountDownLatch handlerLatch;

	public DecodeThread(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, 
	String characterSet, ResultPointCallback resultPointCallback) {
		this.activity = activity;
		handlerLatch = new CountDownLatch(1);

		decodeHints = new Hashtable<DecodeHintType, Object>(3);

		// Fall back to the default formats when none are given.
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
			decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
			decodeFormats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);
		}
		decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

		if (characterSet != null) {
			decodeHints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		decodeHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
				resultPointCallback);
	}

	public Handler getHandler() {
		try {
			// An interrupt ends the wait early and is swallowed, in which case the handler
			// returned may still be null.
			handlerLatch.await();
		} catch (InterruptedException ie) {
		}
		return handler;
	}

	@Override
	public void run() {
		// The looper must exist on this thread before the Handler is created, since a Handler
		// binds to the current thread's looper.
		Looper.prepare();
		handler = new DecodeHandler(activity, decodeHints);
		handlerLatch.countDown();
		// Blocks here processing decode messages until the looper is told to quit.
		Looper.loop();
	}

}
