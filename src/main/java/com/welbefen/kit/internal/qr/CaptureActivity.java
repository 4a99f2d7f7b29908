/*
 * Ties the camera, a worker DecodeThread and a main-thread CaptureHandler together. onResume
 * starts the decode thread. It then sends the intent's image to it, or opens the camera once the
 * preview surface exists. Frames are requested one at a time through a one-shot preview callback.
 * A new frame is requested only when CaptureHandler gets DECODE_FAILED, so frames are decoded one
 * after another. DECODE_SUCCEEDED reaches handleDecodeText, which the handled flag limits to one
 * result per resume. onPause closes the camera before stopping the thread and drops queued
 * results, so nothing is handled while paused.
 */
package com.welbefen.kit.internal.qr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.welbefen.kit.DecodeHandler;
import com.welbefen.kit.DecodeThread;
import com.welbefen.kit.FinishActivityListener;
import com.welbefen.kit.InactivityTimer;
import com.welbefen.kit.MXDataPlugin;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.ui.web.WebManager;

import java.util.List;

/**
 * QR / barcode scanner. Camera preview frames go to a DecodeThread; a picture given as the
 * intent's data Uri is decoded the same way, for devices without a camera. The decoded text goes,
 * in this order, to the web page's WebManager.ScanListener, to the host's
 * MXDataPlugin.MXScanListener (when it returns true), or is handled here: a native:// operation
 * is invoked, a web address is opened, anything else is shown. Back reports onScanCancel to the
 * web page's listener. The screen closes itself after five idle minutes.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String TAG = "CaptureActivity";

    /**
     * prepareScan asks on the calling activity, so the permission result goes to that activity,
     * not to this one.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 0x5CA;

    /**
     * Created in onCreate on the main thread, so the decode results are handled there.
     */
    private Handler handler;
    private DecodeThread decodeThread;
    /**
     * Null while no decode thread runs; the preview callback checks this before it sends a frame.
     */
    private Handler decodeHandler;
    private InactivityTimer inactivityTimer;
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    /**
     * The camera needs a surface to preview on, so onResume either opens it at once or waits for
     * surfaceCreated.
     */
    private boolean hasSurface = false;
    private Camera camera;
    private boolean previewing = false;
    /**
     * Limits delivery to one result; reset in onResume.
     */
    private boolean handled = false;

    /**
     * Called by a page before it opens the scanner: asks for the camera permission on the calling
     * screen if the app does not hold it yet.
     */
    public static void prepareScan(Activity activity) {
        // Below Android 6.0 the permission is granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added second, so FrameLayout draws the viewfinder over the preview.
        viewfinderView = new ViewfinderView(this);
        root.addView(viewfinderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        handler = new CaptureHandler();
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handled = false;
        // Must come before the image message, which needs decodeHandler.
        startDecodeThread();
        Uri image = getIntent().getData();
        if (image != null) {
            // A picture was handed in: decode it instead of opening the camera.
            Message.obtain(decodeHandler, DecodeHandler.DECODE_IMAGE, image).sendToTarget();
            return;
        }
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            openCamera(surfaceHolder);
        } else {
            // surfaceCreated opens the camera once the surface is ready.
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // The camera closes first, so no frame is sent to a thread that is being stopped.
        closeCamera();
        stopDecodeThread();
        // A pending callback is removed so that a late surfaceCreated does not open the camera
        // while paused.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Paired with the timer created in onCreate.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        WebManager.ScanListener scanListener = getScanListener();
        if (scanListener != null) {
            // The web page learns that the scan was cancelled before the screen closes.
            scanListener.onScanCancel();
        }
        finish();
    }

    /**
     * The handler of this screen's thread, which receives the decode results.
     */
    public Handler getHandler() {
        return handler;
    }

    private void startDecodeThread() {
        // onResume can run many times; only one decode thread exists at a time.
        if (decodeThread != null) {
            return;
        }
        decodeThread = new DecodeThread(this, null, null, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint point) {
                // postInvalidate works from any thread; the frame is redrawn when the decoder
                // reports a candidate point.
                viewfinderView.postInvalidate();
            }
        });
        decodeThread.start();
        decodeHandler = decodeThread.getHandler();
    }

    private void stopDecodeThread() {
        if (decodeThread == null) {
            return;
        }
        Message.obtain(decodeHandler, DecodeHandler.QUIT).sendToTarget();
        try {
            // Waits at most 500 ms so that onPause does not block for long.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // Leave it to end on its own.
        }
        decodeThread = null;
        decodeHandler = null;
        // Results already queued from the old thread are dropped, so none is handled after pause.
        handler.removeMessages(DecodeHandler.DECODE_SUCCEEDED);
        handler.removeMessages(DecodeHandler.DECODE_FAILED);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes here; the camera is released in onPause.
        hasSurface = false;
    }

    private void openCamera(SurfaceHolder holder) {
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none.
            camera = Camera.open();
            if (camera == null) {
                throw new RuntimeException("no back-facing camera");
            }
            camera.setPreviewDisplay(holder);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Turns the landscape sensor image upright on a portrait screen.
                camera.setDisplayOrientation(90);
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // The mode is set only if the device lists it, because setParameters rejects
            // unsupported values.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.startPreview();
            previewing = true;
            requestPreviewFrame();
        } catch (Exception e) {
            // Any failure (no camera, no permission, camera busy) releases what was opened and
            // shows a toast; the screen stays open.
            Log.w(TAG, "cannot open the camera", e);
            closeCamera();
            UiHelper.showToast(this, getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone),
                    Toast.LENGTH_SHORT);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            try {
                // The pending callback is cleared before stopping, so no frame arrives after
                // release.
                camera.setOneShotPreviewCallback(null);
                if (previewing) {
                    camera.stopPreview();
                }
            } catch (Exception e) {
                Log.w(TAG, "cannot stop the preview", e);
            }
            // Release runs even if stopping the preview failed.
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /**
     * Hands the next preview frame to the decode thread.
     */
    private void requestPreviewFrame() {
        if (camera == null || !previewing) {
            return;
        }
        // A one-shot callback fires for a single frame and then has to be set again;
        // CaptureHandler does that on DECODE_FAILED.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                // Read once into a local because onPause can null the field; a null camera means
                // the preview has been closed.
                Handler target = decodeHandler;
                if (target == null || camera == null) {
                    return;
                }
                Camera.Size size = cam.getParameters().getPreviewSize();
                // Width and height go as arg1 and arg2, and the frame bytes as obj.
                Message.obtain(target, DecodeHandler.DECODE, size.width, size.height, data).sendToTarget();
            }
        });
    }

    /**
     * A barcode was read: delivers its text.
     */
    public void handleDecode(Result rawResult) {
        // A successful read counts as activity for the idle timeout.
        inactivityTimer.restartTimer();
        handleDecodeText(rawResult.getText());
    }

    private void handleDecodeText(String text) {
        if (handled) {
            return;
        }
        handled = true;
        // Closing the camera stops further frames while the result is dealt with.
        closeCamera();

        WebManager.ScanListener scanListener = getScanListener();
        if (scanListener != null) {
            // A web page waiting for a scan takes precedence, and the screen closes right after.
            scanListener.onScanResult(text);
            finish();
            return;
        }
        MXDataPlugin.MXScanListener hostListener = MXDataPlugin.getInstance().getMXScanListener();
        // A host listener that returns false leaves the text to the handling below.
        if (hostListener != null && hostListener.onScanSuccessed(this, text)) {
            finish();
            return;
        }
        if (!TextUtils.isEmpty(text) && text.startsWith("native://")) {
            NativeOperation nativeOperation = new NativeOperation();
            // The operation is built from the scanned text and invoked with this screen as
            // context.
            nativeOperation.construct(text);
            NativeOperationInvoker.getInstance().handleNativeInvoke(this, nativeOperation, null);
            finish();
        } else if (!TextUtils.isEmpty(text)
                && (text.startsWith("http://") || text.startsWith("https://"))) {
            // BaseActivity opens web addresses in the kit's web view.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
            finish();
        } else {
            // The same listener handles OK and cancel, so both end the dialog the same way.
            FinishActivityListener finishListener = new FinishActivityListener(this);
            new AlertDialog.Builder(this)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, finishListener)
                    .setOnCancelListener(finishListener)
                    .show();
        }
    }

    private WebManager.ScanListener getScanListener() {
        WebManager webManager = MXUIEngine.getInstance().getWebManager();
        // No web manager means no page listener.
        return webManager != null ? webManager.getScanListener() : null;
    }

    private class CaptureHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case DecodeHandler.DECODE_SUCCEEDED:
                    handleDecode((Result) message.obj);
                    break;
                case DecodeHandler.DECODE_FAILED:
                    // Nothing in that frame: try the next one. A picture without a code leaves
                    // the screen waiting for back.
                    if (getIntent().getData() != null) {
                        Log.i(TAG, "no barcode in " + getIntent().getData());
                    }
                    // requestPreviewFrame does nothing without an open camera, so in image mode a
                    // failure only logs.
                    requestPreviewFrame();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Darkens the preview outside a centred square frame, the area to hold the code in.
     */
    private static class ViewfinderView extends View {

        private final Paint maskPaint = new Paint();
        private final Paint framePaint = new Paint();

        ViewfinderView(Context context) {
            super(context);
            // Alpha 0x60 gives a translucent black that dims the preview.
            maskPaint.setColor(0x60000000);
            framePaint.setColor(Color.GREEN);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // Square of three fifths of the shorter side: on 1080×1920 it is 648 px, at left 216
            // and top 636.
            int side = Math.min(width, height) * 3 / 5;
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            Rect frame = new Rect(left, top, left + side, top + side);
            // Four strips around the frame (top, left, right, bottom) cover the rest of the view
            // without overlapping.
            canvas.drawRect(0, 0, width, frame.top, maskPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
            canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
            canvas.drawRect(0, frame.bottom, width, height, maskPaint);
            canvas.drawRect(frame, framePaint);
        }
    }
}
