/*
 * A dialog offers three upload sources. Camera opens a second chooser for either camera capture or
 * picking from the media library, while audio and video hand off to UiHelper dialogs. Results come
 * back through the hosting Activity's startActivityForResult, with request code 2 for the camera
 * and 3 for the multiple pick, so the context must be an Activity. Before launching the camera,
 * takePhoto calls ready, which creates the temporary target file.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class UploadTypeDialog extends Dialog {

	ImageView cameraButton;

	ImageView audioButton;

	ImageView videoButton;

	Context mContext;

	TextView titleView;

	final int QRCODE_REQUEST_CODE_LARGE = 77777;

	final int QRCODE_REQUEST_CODE_MAX = 99999;

	final int QRCODE_REQUEST_CODE_EIGHT = 8888;

	String tempFileName;

	final int QRCODE_REQUEST_CODE_MUTIL = 12;

	/**
	 * Assigned only by ready when external storage is mounted. If a later call to ready finds
	 * storage unmounted, the field keeps the previously created file.
	 */
	public File targetFile;

	public UploadTypeDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_select_uploadfile_type_dialog);
		cameraButton = (ImageView) findViewById(R.id.camera);
		audioButton = (ImageView) findViewById(R.id.audio);
		videoButton = (ImageView) findViewById(R.id.video);
		cameraButton.setOnClickListener(clickListener);
		audioButton.setOnClickListener(clickListener);
		videoButton.setOnClickListener(clickListener);

	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();
			if (id == R.id.camera) {

				// This chooser is separate from this dialog and survives the dismiss below. Index
				// 0 means camera capture, and any other index means the media library.
				new AlertDialog.Builder(mContext)
						.setTitle(
								mContext.getString(R.string.mx_dialog_title_please_select_pic_src))
						.setItems(
								new String[] {
										mContext.getString(R.string.mx_dialog_option_from_camera),
										mContext.getString(R.string.mx_dialog_option_from_media_library) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										if (which == 0) {
											takePhoto();
										} else {
											pickFromMedia();
										}
									}
								}).show();

			} else if (id == R.id.audio) {
				UiHelper.showVoiceSourceDialog(mContext);

			} else if (id == R.id.video) {
				UiHelper.showVideoSourceDialog(mContext);
			}

			// Runs after every click, including ids that match none of the branches.
			UploadTypeDialog.this.dismiss();

		}
	};

	public void ready(String prefix) {
		// A timestamp prefix keeps names distinct, for example ready("jpg") gives
		// "<millis>TEMP.jpg".
		tempFileName = System.currentTimeMillis() + "TEMP." + prefix;

		// check media
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Returns without assigning targetFile, which leaves it null or at its earlier value.
			return;
		}

		targetFile = new File(MXKit.getInstance().getKitConfiguration()
				.getImageEnginePath(), tempFileName);

		try {
			targetFile.createNewFile();
		} catch (IOException e) {
			// A failed createNewFile is only printed, and targetFile stays assigned to the path.
			e.printStackTrace();
		}

	}

	public void pickFromMedia() {
		// setPackage restricts the pick intent to this application's own activities.
		Intent intent = new Intent("luminous.ACTION_MULTIPLE_PICK");
		intent.setPackage(mContext.getPackageName());
		((Activity) mContext).startActivityForResult(intent, 3);
	}

	public void takePhoto() {
		ready("jpg");
		// Null only when ready has never seen mounted storage.
		if (targetFile == null) {
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera app write the full image into targetFile instead of
		// returning a thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(targetFile));
		((Activity) mContext).startActivityForResult(intent, 2);
	}

}
