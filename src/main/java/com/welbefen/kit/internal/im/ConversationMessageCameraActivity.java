/*
 * Records a short video clip with the device camera and MediaRecorder, then lets the user keep it,
 * save a copy, preview it, or send it back to the calling activity. The surface callback opens and
 * unlocks the camera and prepares the recorder once the preview surface exists. The control button
 * starts a take and, once the counter reaches MIN_RECORD_SECONDS, ends it. RecordTimerHandler adds
 * one to recordedSeconds each second while recording is true, and finishRecording turns that count
 * into recordedLength and shows the thumbnail, size and action buttons. Because stopRecording
 * releases the recorder, pendingStart makes the next startRecording reopen the camera and prepare
 * a new recorder.
 */
package com.welbefen.kit.internal.im;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.UiHelper;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MediaCacheUtil;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录制视频
 */
public class ConversationMessageCameraActivity extends BaseActivity
{

	private ImageButton cancelButton = null;

	private Button saveButton = null;

	private ImageButton controlButton = null;

	private Button sendButton = null;

	private ImageView recordingIcon = null;

	private TextView recordedTimeText = null;

	private TextView startHintText = null;

	private TextView timeLimitText = null;

	private ImageButton playButton = null;

	private LinearLayout sizeContainer = null;

	private TextView lengthText = null;

	private TextView sizeText = null;

	private SurfaceView cameraSurfaceView = null;

	private ImageView playPreviewView = null;

	private MediaRecorder recorder = null;

	private SurfaceHolder surfaceHolder = null;

	/**
	 * Set just before recorder.start and cleared by stopRecording or a failed start; the timer
	 * handler and confirmCancel both read it.
	 */
	private boolean recording = false;

	private Handler handler = new RecordTimerHandler();

	private Bitmap thumbnailBitmap = null;

	/**
	 * Counted up by the timer handler, shown by refreshRecordingUi, and reset to 0 by
	 * finishRecording after it is copied into recordedLength.
	 */
	private int recordedSeconds = 0;

	/**
	 * Flipped on each refresh so the recording icon alternates between its light and normal
	 * drawables.
	 */
	private boolean iconLight = true;

	private Camera camera = null;

	/**
	 * The current take in the video cache directory; prepareRecorder deletes the previous file and
	 * names a new one by current millis.
	 */
	private File videoFile = null;

	/**
	 * Null while no finished take is kept; finishRecording sets it to text such as "0:07", which
	 * surfaceCreated, the control button and confirmCancel use to detect a kept take.
	 */
	private String recordedLength = null;

	/**
	 * Set when a take finishes, cleared at the end of prepareRecorder; when true, startRecording
	 * reopens the camera and prepares a new recorder.
	 */
	private boolean pendingStart = false;

	private int resultCode = 0;

	/**
	 * Carries the send_file_path and thumbail_path extras back to the caller.
	 */
	private Intent resultIntent = new Intent();

	/**
	 * Request code for the preview activity, matched in onActivityResult.
	 */
	private static final int REQUEST_PREVIEW = 0X2711;

	/**
	 * True once the current take has been copied out; passed to the preview as is_already_saved
	 * and reset by finishRecording.
	 */
	private boolean alreadySaved = false;

	/**
	 * The control button stays disabled during a take until the counter reaches this value, so a
	 * take cannot be ended earlier.
	 */
	private static final int MIN_RECORD_SECONDS = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mx_video_recorder);
		initView();
		// Called once before any take, so the counter reads "0:00" and the icon starts on the
		// light drawable, leaving iconLight false.
		refreshRecordingUi();
	}

	private void initView()
	{
		cancelButton = (ImageButton) findViewById(R.id.videorecord_cancel);
		saveButton = (Button) findViewById(R.id.videorecord_save_btn);
		controlButton = (ImageButton) findViewById(R.id.videorecord_control_btn);
		sendButton = (Button) findViewById(R.id.videorecord_send);
		recordingIcon = (ImageView) findViewById(R.id.video_recorder_recording_icon);
		recordedTimeText = (TextView) findViewById(R.id.video_recorder_recorded_time);
		startHintText = (TextView) findViewById(R.id.videorecord_start_hint);
		timeLimitText = (TextView) findViewById(R.id.videorecord_time_limit_tv);
		playButton = (ImageButton) findViewById(R.id.video_play_btn);

		cameraSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);

		playPreviewView = (ImageView) findViewById(R.id.video_recorder_play_view);

		lengthText = (TextView) findViewById(R.id.video_recorder_length);

		sizeText = (TextView) findViewById(R.id.video_recorder_size);
		sizeContainer = (LinearLayout) findViewById(R.id.video_recorder_size_container);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmCancel();
			}

		});

		// The camera's life follows the preview surface: creating it opens the camera and prepares
		// the recorder, destroying it stops the recorder and releases the camera.
		surfaceHolder = cameraSurfaceView.getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// The recorder is stopped and released first so it no longer uses the camera when
				// the camera is released below.
				stopRecording();

				if (camera != null) {
					camera.release();
					camera = null;
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// A kept take stays as it is; startRecording reopens the camera because pendingStart
				// is set.
				if (recordedLength != null) {
					return;
				}

				try {

					// The surface can be recreated, for example after the app was left during a take.
					// Any camera still held is released first so Camera.open can take it again.
					if (camera != null) {
						camera.release();
						camera = null;
					}

					camera = Camera.open();
					// 依据开始时指定的角度（竖屏、横屏等角度）翻转图片的角度
					camera.setDisplayOrientation(90);
					Camera.Parameters parameters = camera.getParameters();
					// 设置聚焦模式
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					camera.setParameters(parameters);

					// 解除相机锁定，让MediaRecorder能够操作相机
					camera.unlock();
				} catch (Exception e) {
					e.printStackTrace();
					UiHelper.showToast(getApplicationContext(), getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
					finish();
					return;
				} catch (Throwable e) {
					e.printStackTrace();
					UiHelper.showToast(getApplicationContext(), getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
					finish();
					return;
				}

				// The recorder needs the unlocked camera from the block above, so this only runs
				// when that block succeeded; prepareRecorderPreview must follow prepareRecorder.
				try {
					// 处理MediaRecorder准备数据
					prepareRecorder();

					// 处理预览
					prepareRecorderPreview();
				} catch (Exception e) {
					e.printStackTrace();
					UiHelper.showToast(getApplicationContext(), getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
					finish();
				}

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			}

		});
		// 设置发生老版本中需要手动设置才有的缓冲区
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// While recording this ends the take; otherwise it starts a new one, asking first when a
		// kept take would be replaced.
		controlButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (recording) {
					finishRecording();

					// 下次开始录制前重新打开相机
					pendingStart = true;
				} else {

					if (recordedLength == null || "".equals(recordedLength)) {
						startRecording();
					} else {
						Builder builder = new AlertDialog.Builder(ConversationMessageCameraActivity.this);

						builder.setMessage(R.string.mx_ask_delete_record);
						builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// A kept take means pendingStart was set when it finished, so
								// startRecording reopens the camera and prepares a new recorder,
								// which also deletes the old take's file.
								if (camera != null) {
									camera.release();
									camera = null;
								}

								startRecording();
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						builder.create().show();

					}

				}

			}
		});

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Copies the cached take to the camera root under "Video_" plus a yyyyMMdd_HHmmss
				// timestamp plus ".mp4"; the button is disabled after one click whether or not a
				// copy was made, and finishRecording enables it again for the next take.
				if (videoFile.exists() && videoFile.length() > 0) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

					String fileName = "Video_" + dateFormat.format(new Date()) + ".mp4";
					File outputFile = new File(MXKit.getInstance().getKitConfiguration().getCameraroot(), fileName);

					UiHelper.copyFile(videoFile, outputFile);
					UiHelper.showToast(ConversationMessageCameraActivity.this, getString(R.string.mx_toast_file_saved_to) + outputFile.getAbsolutePath(), Toast.LENGTH_SHORT);

					alreadySaved = true;
				}
				saveButton.setEnabled(false);
			}

		});

		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				returnResult();
			}

		});
	}

	private void startRecording() {
		// After a finished take the recorder has been released, so the same open, unlock and
		// prepare steps as in surfaceCreated run again here.
		if (pendingStart) {
			try {

				if (camera != null) {
					camera.release();
					camera = null;
				}

				camera = Camera.open();
				// 依据开始时指定的角度（竖屏、横屏等角度）翻转图片的角度
				camera.setDisplayOrientation(90);
				Camera.Parameters parameters = camera.getParameters();
				// 设置聚焦模式
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				camera.setParameters(parameters);

				// 解除相机锁定，让MediaRecorder能够操作相机
				camera.unlock();
			} catch (Exception e) {
				e.printStackTrace();
				UiHelper.showToast(getApplicationContext(), getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
				finish();
				return;
			} catch (Throwable e) {
				e.printStackTrace();
				UiHelper.showToast(getApplicationContext(), getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
				finish();
				return;
			}

			try {
				// 处理MediaRecorder准备数据
				prepareRecorder();

				// 处理预览
				prepareRecorderPreview();
			} catch (Exception e) {
				e.printStackTrace();
				UiHelper.showToast(getApplicationContext(), getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
				finish();
				return;
			}
		}

		// Set before start; if start throws, the flag is cleared below and the activity finishes.
		recording = true;

		// 接上放开镜头
		try {
			// The one-second wait comes between preparing the recorder and calling start.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		try {
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			recording = false;
			UiHelper.showToast(getApplicationContext(), getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
			finish();
			return;
		}

		// Cancel and control are disabled for the take; refreshRecordingUi enables control again
		// at MIN_RECORD_SECONDS and stopRecording enables cancel.
		cancelButton.setEnabled(false);

		startHintText.setVisibility(View.GONE);

		controlButton.setEnabled(false);

		if (recordedSeconds < RECORD_SECONDS_LIMIT) {
			// The first tick arrives after 1500 ms; each later tick is scheduled 1000 ms apart by
			// the handler itself.
			handler.sendEmptyMessageDelayed(0, 1500);
		}

		sendButton.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);

		saveButton.setVisibility(View.GONE);

	}

	private long getElapsedTime() {
		long currentTime = System.currentTimeMillis();

		long elapsedTime = 0l;
		if (recordedSeconds == 1500) {
			elapsedTime = System.currentTimeMillis() - currentTime;
		}
		return elapsedTime;
	}

	/**
	 * 刷新录制提示UI
	 */
	private void refreshRecordingUi() {
		recordedTimeText.setText(formatTime());

		if (iconLight) {
			recordingIcon.setImageResource(R.drawable.mx_recording_icon_light);
			iconLight = false;
		} else {
			recordingIcon.setImageResource(R.drawable.mx_recording_icon_nor);
			iconLight = true;
		}

		// From 15 seconds on the remaining time is shown, for example 30 - 22 = 8 at 22 seconds;
		// below that the hint is hidden.
		if (recordedSeconds >= 15) {
			String infoText = String.format(getString(R.string.mx_videorecord_time_limit), (RECORD_SECONDS_LIMIT - recordedSeconds));
			timeLimitText.setText(infoText);
			timeLimitText.setVisibility(View.VISIBLE);
		} else {
			timeLimitText.setVisibility(View.GONE);
		}

		// With ticks at 1.5 s and then every second, the count reaches 2 at about 2.5 s, and the
		// button then switches to its stop image.
		if (recordedSeconds >= MIN_RECORD_SECONDS && !controlButton.isEnabled()) {
			controlButton.setEnabled(true);
			controlButton.setImageResource(R.drawable.mx_btn_video_recording);
		}
	}

	/**
	 * Can be called with nothing recording: stop runs only while recording, reset and release only
	 * when a recorder exists, and recorder ends up null; a failing stop is logged so release still
	 * happens.
	 */
	private void stopRecording() {
		try {
			if (recording) {
				if (recorder != null) {
					try {
						recorder.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				recording = false;
			}
			if (recorder != null) {
				recorder.reset();
				recorder.release();
				recorder = null;
			}
			cancelButton.setEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends a take and shows the result view; the recorder is stopped before the file is read for
	 * its thumbnail and size.
	 */
	private void finishRecording() {
		stopRecording();

		controlButton.setImageResource(R.drawable.mx_video_recorder_start_btn);

		iconLight = true;

		// The length is captured before the counter is reset, for example 7 seconds gives "0:07";
		// the refresh then shows "0:00" with the light icon and hides the time-limit hint.
		recordedLength = formatTime();
		recordedSeconds = 0;

		refreshRecordingUi();

		sendButton.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.VISIBLE);

		saveButton.setEnabled(true);
		alreadySaved = false;

		// The previous take's thumbnail is recycled before a new one is made from the finished
		// file.
		if (thumbnailBitmap != null) {
			thumbnailBitmap.recycle();
		}

		thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);

		playPreviewView.setImageBitmap(thumbnailBitmap);

		recordedTimeText.setVisibility(View.GONE);
		recordingIcon.setVisibility(View.GONE);
		sizeContainer.setVisibility(View.VISIBLE);

		lengthText.setText(recordedLength);
		sizeText.setText(UiHelper.formatFileSize(videoFile.length()));

		// Registered again after each take, replacing the earlier listener so the preview gets the
		// current file, length and saved flag.
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The recorder and camera are freed before the preview activity plays the file.
				// The next start reopens them.
				stopRecording();

				if (camera != null) {
					camera.release();
					camera = null;
				}

				Intent intent = new Intent(ConversationMessageCameraActivity.this, ConversationMessageRecordPreviewActivity.class);

				intent.putExtra("previewFilePath", videoFile.getAbsolutePath());
				intent.putExtra("previewFileLength", recordedLength);
				intent.putExtra("is_already_saved", alreadySaved);
				startActivityForResult(intent, REQUEST_PREVIEW);
			}

		});

	}

	/**
	 * 保存缩略图
	 */
	private String saveThumbnail() {
		// Writes thumbnailBitmap as a quality-30 JPEG named "thumbail_" plus current millis,
		// recycles the bitmap, and returns the path, or null if any step throws.
		File thumbnail = new File(MediaCacheUtil.getVideoThumbnailDirectory(), "thumbail_" + System.currentTimeMillis());

		String path = null;
		FileOutputStream out = null;

		try {
			thumbnail.createNewFile();

			out = new FileOutputStream(thumbnail);
			thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
			out.flush();
			out.close();

			thumbnailBitmap.recycle();

			path = thumbnail.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on the error path too, so a stream left open by a failed write is closed.
			FileUtils.close(out);
		}

		return path;
	}

	/**
	 * Puts the screen back into its before-recording state, clears recordedLength and builds a new
	 * recorder; MediaRecorder needs its sources set before the output format, and the format
	 * before the encoders and sizes.
	 */
	private void prepareRecorder() {
		playPreviewView.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		sizeContainer.setVisibility(View.GONE);

		saveButton.setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);

		startHintText.setVisibility(View.VISIBLE);
		recordedTimeText.setVisibility(View.VISIBLE);
		recordingIcon.setVisibility(View.VISIBLE);

		recordedLength = null;

		// 初始化
		recorder = new MediaRecorder();

		// 相机
		recorder.setCamera(camera);

		// 音源
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		// 视频源
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// 输出格式：MPEG_4
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		recorder.setAudioSamplingRate(16000);

		recorder.setAudioEncodingBitRate(24000);

		recorder.setVideoEncodingBitRate(1300000);

		recorder.setVideoFrameRate(30);

		recorder.setVideoSize(640, 480);

		// The previous take's file is deleted before a new file replaces it.
		if (videoFile != null && videoFile.exists()) {
			videoFile.delete();
		}

		videoFile = new File(MediaCacheUtil.getVideoCacheDirectory(), System.currentTimeMillis() + ".mp4");

		try {
			videoFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		recorder.setOutputFile(videoFile.getAbsolutePath());

		// 30000 ms matches RECORD_SECONDS_LIMIT of 30 seconds; 5242880 bytes is 5 × 1024 × 1024.
		recorder.setMaxDuration(30000);
		recorder.setMaxFileSize(5242880);

		// Only the duration limit is handled here, ending the take the same way as the control
		// button.
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

			@Override
			public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
				// 达到最长录制时间
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					finishRecording();

					// 下次开始录制前重新打开相机
					pendingStart = true;
				}
			}
		});

		pendingStart = false;
	}

	/**
	 * 此方法必须在prepareRecorder之后执行
	 */
	private void prepareRecorderPreview() {

		try {
			recorder.setPreviewDisplay(surfaceHolder.getSurface());
		} catch (Exception e) {
			e.printStackTrace();
			UiHelper.showToast(getApplicationContext(), getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
			finish();
		}

		try {
			recorder.setOrientationHint(90);

			recorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			finish();
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Ignored while recording; with no kept take it deletes any cache file and finishes at once,
	 * otherwise it asks before deleting the take.
	 */
	private void confirmCancel() {
		if (!recording) {

			if (recordedLength == null) {
				if (videoFile != null && videoFile.exists()) {
					videoFile.delete();
				}
				finish();
			} else {
				Builder builder = new AlertDialog.Builder(ConversationMessageCameraActivity.this);

				builder.setMessage(R.string.mx_ask_delete_record);
				builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (videoFile != null && videoFile.exists()) {
							videoFile.delete();
						}
						finish();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.create().show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back is consumed and routed to confirmCancel, so it has no effect during a take.
			case KeyEvent.KEYCODE_BACK:
				confirmCancel();
				return true;

		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds minutes-and-seconds text with minutes fixed at 0, for example 7 gives "0:07" and 23
	 * gives "0:23", which covers the 30-second limit.
	 */
	private String formatTime() {
		String time;
		if (recordedSeconds < 10) {
			time = "0:0" + recordedSeconds;
		} else {
			time = "0:" + recordedSeconds;
		}

		return time;
	}

	/**
	 * The thumbnail is written first; its extra is null when writing failed, and the key keeps the
	 * spelling the caller reads.
	 */
	private void returnResult() {

		resultIntent.putExtra("send_file_path", videoFile.getAbsolutePath());
		resultIntent.putExtra("thumbail_path", saveThumbnail());

		resultCode = RESULT_OK;

		setResult(resultCode, resultIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A preview that returns RESULT_OK sends the take just as the send button does.
		if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK) {
			returnResult();
		}
	}

	private static final int RECORD_SECONDS_LIMIT = 30;

	/**
	 * Drives the once-a-second counter through a chain of delayed messages that each tick
	 * schedules for the next.
	 */
	class RecordTimerHandler extends Handler
	{

		private RecordTimerHandler() {
		}

		@Override
		public void handleMessage(Message msg) {

			// A tick arriving after recording stopped is dropped and not rescheduled, which ends
			// the chain.
			if (msg.what == 0 && recording) {
				recordedSeconds++;
				refreshRecordingUi();

				// At 30 no further tick is scheduled; the recorder's max duration then ends the
				// take through onInfo.
				if (recordedSeconds < RECORD_SECONDS_LIMIT) {
					handler.sendEmptyMessageDelayed(0, 1000);
				}
			}
		}
	}
}
