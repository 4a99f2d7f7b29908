/*
 * Plays a video in a full-screen VideoView, either straight from a local file or after first
 * downloading it into the video cache directory. onCreate works out the target File from intent
 * extras and decides whether a download is needed. initView then starts the download, and the
 * TransferListener's completed() records the local path for the message and begins playback. The
 * back key either offers to delete a recording that was already local or cancels an unfinished
 * download before closing. A long press on the video opens a one-item menu that copies the file
 * into the configured camera folder, gated by canSave.
 */
package com.welbefen.kit.internal.im;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.TransferListener;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.MediaCacheUtil;
import com.welbefen.kit.OrientationHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConversationMessageRecordPreviewActivity extends BaseActivity implements View.OnTouchListener {

	private VideoView videoView = null;

	private LinearLayout downloadMask = null;

	private ImageView downloadingIcon = null;

	private String fileName = null;

	private File previewFile = null;

	private String downloadUrl = null;

	/**
	 * -999 means no message id was supplied; completed() writes the preview path to storage only
	 * when both this and conversationID differ from it.
	 */
	private int messageID = -999;

	private int conversationID = -999;

	/**
	 * When true, and the file was local at launch and the screen is not cancelable, the back key
	 * asks whether to delete the file instead of just closing.
	 */
	private boolean isPreview = true;

	private boolean needDownload = false;

	private boolean downloadCompleted = false;

	private boolean isAlreadySaved = false;

	private boolean needUpdate = true;

	/**
	 * A cancelable screen never allows saving and never shows the delete prompt on back.
	 */
	private boolean cancelable = false;

	private int fileIndex = -1;

	private FileDownloadManager2 dlManager;

	private int resultCode = RESULT_CANCELED;

	private OrientationHelper playerController;

	private GestureDetector gestureDetector;

	/**
	 * Set by updateSaveState from the intent flags, and cleared again if a download fails, so the
	 * long-press menu cannot copy a failed file.
	 */
	private boolean canSave = true;

	/**
	 * Milliseconds stored in onPause and restored in onResume, so playback continues where it
	 * stopped.
	 */
	private int playPosition = 0;

	/**
	 * Read from the "video_length" extra and passed to FilePO as its size after truncation to
	 * long; for example 12.9 becomes 12.
	 */
	private double videoLength;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.mx_video_recorder_preview);

		fileName = getIntent().getStringExtra("fileName");
		isPreview = getIntent().getBooleanExtra("is_preview", true);
		isAlreadySaved = getIntent().getBooleanExtra("is_already_saved", false);
		needUpdate = getIntent().getBooleanExtra("is_need_update", true);
		cancelable = getIntent().getBooleanExtra("INTENT_KEY_CANCELABLE", false);
		fileIndex = getIntent().getIntExtra("INTENT_KEY_FILE_INDEX", -1);
		String previewFilePath = getIntent().getStringExtra("previewFilePath");
		videoLength = getIntent().getDoubleExtra("video_length", 0);

		// A file name takes priority over a full path: the name "a.mp4" resolves to a.mp4 inside
		// the video cache directory. An empty name falls back to previewFilePath, and with neither
		// the screen closes before any view is set up.
		if (fileName != null && !"".equals(fileName)) {

			previewFile = new File(MediaCacheUtil.getVideoCacheDirectory() + File.separator + fileName);

		} else if (previewFilePath != null && !"".equals(previewFilePath)) {

			previewFile = new File(previewFilePath);

		} else {

			finish();
			return;
		}

		// needDownload is fixed for the life of the activity and is not cleared when a download
		// completes, so handleBackPress keeps taking its non-delete branch for downloaded files.
		if (previewFile != null && previewFile.exists()) {
			needDownload = false;
		} else {
			needDownload = true;
		}

		dlManager = FileDownloadManager2.getInstance(this);

		// initView reads needDownload, so it must run after the existence check above.
		initView();

		playerController = OrientationHelper.getInstance();

		videoView.setOnTouchListener(this);

		// A local file plays at once; otherwise playback waits for the download listener's
		// completed().
		if (!needDownload) {
			playVideo(previewFile);
		}
	}

	private void initView() {
		videoView = (VideoView) findViewById(R.id.surface_camera);
		downloadMask = (LinearLayout) findViewById(R.id.download_mask);
		downloadingIcon = (ImageView) findViewById(R.id.downloading);
		updateSaveState();

		// The download-only extras are read only when the file is missing locally, so downloadUrl
		// stays null for local files and back never tries to cancel a download for them.
		if (!needDownload) {
			return;
		}

		downloadUrl = getIntent().getStringExtra("video_donwload_url");
		messageID = getIntent().getIntExtra("message_id", -999);
		conversationID = getIntent().getIntExtra("conversation_id", -999);

		startDownload();
	}

	private void startDownload() {
		downloadMask.setVisibility(View.VISIBLE);
		Animation loading = AnimationUtils.loadAnimation(this, R.anim.mx_loading);
		downloadingIcon.startAnimation(loading);
		// A file reached only through previewFilePath is moved to the cache directory under its
		// own last path name. For example, a path ending in clip.mp4 becomes cache/clip.mp4, which
		// matches the directory and name given to the download manager below, so completed() plays
		// the file that was written.
		if (fileName == null || "".equals(fileName)) {
			fileName = previewFile.getName();
			previewFile = new File(MediaCacheUtil.getVideoCacheDirectory() + File.separator + fileName);
		}
		FilePO filePO = new FilePO();
		filePO.setDownload_url(downloadUrl);
		filePO.setName(fileName);
		filePO.setSize((long) videoLength);

		filePO.setListener(new TransferListener() {

			@Override
			public void start() {
				UiHelper.showToast(ConversationMessageRecordPreviewActivity.this,
						getString(R.string.mx_toast_video_loading), Toast.LENGTH_SHORT);
			}

			@Override
			public void progress(long transferedBytes, long totalBytes) {

			}

			@Override
			public void error(String errorMsg) {
				downloadingIcon.clearAnimation();
				downloadMask.setVisibility(View.GONE);
				// Stops a missing or partial file from being copied through the long-press menu.
				canSave = false;
				UiHelper.showToast(ConversationMessageRecordPreviewActivity.this, getResources().getString(
						R.string.mx_toast_load_data_fail), Toast.LENGTH_SHORT);
			}

			@Override
			public void completed() {
				downloadCompleted = true;
				ThumbnailUtils.createVideoThumbnail(previewFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
				if (needUpdate && messageID != -999 && conversationID != -999) {
					ConversationMessage conversationMessage = MessageCache.getInstance().findMessage(conversationID,
							messageID);
					// When the message is not in the in-memory cache, a bare message with only its
					// id and the new path is built, so the stored preview URL is still updated.
					if (conversationMessage != null) {
						conversationMessage.setPreview_url(previewFile.getAbsolutePath());
					} else {
						conversationMessage = new ConversationMessage();
						conversationMessage.setMessage_id(messageID);
						conversationMessage.setPreview_url(previewFile.getAbsolutePath());
					}
					DBStoreHelper.getInstance(ConversationMessageRecordPreviewActivity.this).updatePreviewUrl(
							conversationMessage);
				}

				downloadingIcon.clearAnimation();
				downloadMask.setVisibility(View.GONE);
				playVideo(previewFile);
			}
		});

		// Declining the download confirmation closes the screen; accepting needs no action because
		// the listener drives the rest.
		dlManager.downloadWithConfirmCallback(filePO, MediaCacheUtil.getVideoCacheDirectory() + File.separator, false,
				new FileDownloadManager2.DownloadConfirmCallback() {
					@Override
					public void positive() {
					}

					@Override
					public void cancel() {
						finish();
					}
				});
	}

	private void playVideo(File localFile) {
		videoView.setVideoPath(localFile.getAbsolutePath());
		videoView.setMediaController(new MediaController(this));
		videoView.start();
	}

	private void updateSaveState() {
		// Saving is allowed only when the file was not already saved and the screen is not
		// cancelable; either flag turns it off.
		if (!isAlreadySaved && !cancelable) {
			canSave = true;
		} else {
			canSave = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handleBackPress();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private void handleBackPress() {
		// Only a file that was local at launch, shown in preview mode and not cancelable gets the
		// delete prompt; choosing Cancel keeps the screen open.
		if (isPreview && !needDownload && !cancelable) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.mx_ask_delete_record);
			builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					previewFile.delete();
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

		} else {
			// A download is cancelled only when one was started and has not completed. The toast
			// uses the application context because the activity finishes right after.
			if (downloadUrl != null && !"".equals(downloadUrl) && !downloadCompleted) {
				dlManager.cancelDownload(downloadUrl);
				UiHelper.showToast(getApplicationContext(), getString(R.string.mx_toast_download_canceled),
						Toast.LENGTH_SHORT);
			}
			finish();
		}
	}

	private void finishWithOk() {
		resultCode = RESULT_OK;
		setResult(resultCode, null);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Orientation listening is paired with stop() in onStop, so it runs only while the
		// activity is visible.
		playerController.startListening(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// start comes before seekTo so the resumed video jumps to the saved position; on the first
		// resume that position is 0.
		videoView.start();
		videoView.seekTo(playPosition);
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoView.pause();
		// Read after pausing, so the stored value is the position where playback stopped.
		playPosition = videoView.getCurrentPosition();
	}

	@Override
	protected void onStop() {
		super.onStop();
		playerController.stop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector is created on the first touch and reused for all later events.
		if (gestureDetector == null) {

			gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onDown(MotionEvent e) {
					// Returning true on down lets the detector keep receiving the gesture, which
					// it needs in order to recognise a long press.
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					super.onLongPress(e);
					showSaveDialog();
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return super.onScroll(e1, e2, distanceX, distanceY);
				}

			});

			gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {

					return true;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}
			});
		}

		return gestureDetector.onTouchEvent(event);
	}

	private void showSaveDialog() {
		String[] items = {getResources().getString(R.string.mx_save)};
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The copy happens only when saving is allowed and the file exists with non-zero
				// length; otherwise the menu simply closes with no message.
				if (canSave && previewFile.exists() && previewFile.length() > 0) {
					SimpleDateFormat fd = new SimpleDateFormat("yyyyMMdd_HHmmss");
					// The copy is named Video_, then the current local date and time as
					// yyyyMMdd_HHmmss, then .mp4.
					String videoFileName = "Video_" + fd.format(new Date()) + ".mp4";

					String cameraroot = MXKit.getInstance().getKitConfiguration().getCameraroot();
					File storeFile = new File(cameraroot, videoFileName);

					UiHelper.copyFile(previewFile, storeFile);
					UiHelper.showToast(ConversationMessageRecordPreviewActivity.this,
							getString(R.string.mx_toast_file_saved_to) + storeFile.getAbsolutePath(), Toast.LENGTH_SHORT);
				}
				dialog.dismiss();
			}
		}).show();
	}

}
