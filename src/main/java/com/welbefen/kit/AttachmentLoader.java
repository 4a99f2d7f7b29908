/*
 * Copies an attachment's content URI into a temporary file in the app cache directory on a
 * background thread. It then marks the same Attachment object COMPLETE with the file path, or
 * CANCELLED with a null path if any I/O step throws. onStartLoading decides whether to reuse that
 * state or start loadInBackground, which delegates to loadAttachment.
 */
package com.welbefen.kit;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.misc.Attachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Lifecycle-aware loader for Attachments.
 */
public class AttachmentLoader extends AsyncTaskLoader<Attachment> {
	private final Attachment attachment;
	private static final String TEMP_PREFIX = "attachment";

	public AttachmentLoader(Context context, Attachment attachment) {
		super(context);
		this.attachment = attachment;
	}

	@Override
	protected void onStartLoading() {
		// A finished attachment is handed back at once; only METADATA state or a pending content
		// change starts a new copy.
		if (attachment.loadingState == Attachment.LoadingState.COMPLETE) {
			deliverResult(attachment);
		}
		if (takeContentChanged() || attachment.loadingState == Attachment.LoadingState.METADATA) {
			forceLoad();
		}
	}

	public Attachment loadAttachment() {

		Context context = getContext();

		File filesDir = context.getCacheDir();

		try {
			File tempAttachmentFile = File.createTempFile(
				TEMP_PREFIX, null, filesDir);
			// The copy lives in the cache directory and is scheduled for deletion when the VM
			// exits.
			tempAttachmentFile.deleteOnExit();

			if (MXMail.DEBUG) {
				Log.v("MXMail","Saving attachment to " + tempAttachmentFile.getAbsolutePath());
			}

			InputStream in = context.getContentResolver().
				openInputStream(attachment.uri);
			try {
				FileOutputStream out = new FileOutputStream(
					tempAttachmentFile);
				try {
					IOUtils.copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			attachment.filename = tempAttachmentFile.getAbsolutePath();
			attachment.loadingState = Attachment.LoadingState.COMPLETE;

			return attachment;
		} catch (IOException e) {
			e.printStackTrace();
			attachment.filename = null;
			attachment.loadingState = Attachment.LoadingState.CANCELLED;
			return attachment;
		}
	}

	@Override
	public Attachment loadInBackground() {
		return loadAttachment();
	}
}
