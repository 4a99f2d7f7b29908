/*
 * A dialog that shows a text message in the mx_progress_dialog layout, using the theme and message
 * given at construction.
 */
package com.welbefen.kit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingDialog extends Dialog {

	Context mContext;

	ImageView iconView;

	TextView contentTextView;

	String content;

	public LoadingDialog(Context context, int theme, String content) {
		super(context, theme);
		mContext = context;
		this.content = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_progress_dialog);
		contentTextView = (TextView) findViewById(R.id.content_tv);
		// The message is read only here, so changing content after the dialog is created does not
		// update the shown text.
		contentTextView.setText(content);
	}


}
