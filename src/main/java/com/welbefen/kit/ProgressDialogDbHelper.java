/*
 * Base SQLCipher open helper that keeps the Context and can show a non-cancelable progress dialog
 * from any thread; subclasses supply onCreate and onUpgrade and read progressDialog to dismiss it.
 */
package com.welbefen.kit;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ProgressDialogDbHelper extends SQLiteOpenHelper {
	protected Context context;

	public ProgressDialogDbHelper(Context context, String name,
			net.sqlcipher.database.SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	protected ProgressDialog progressDialog;

	/**
	 * Posted to the main looper because dialogs must be created on the UI thread, so
	 * progressDialog is set some time after this method returns and can still be null right after
	 * the call.
	 */
	protected void showProgressDialog(final String message) {
		Handler handler = new Handler(context.getApplicationContext()
				.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog = ProgressDialog
						.show(context,
								context.getString(R.string.mx_warning_dialog_title),
								message);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	@Override
	public void onCreate(net.sqlcipher.database.SQLiteDatabase sqLiteDatabase) {
	}

	@Override
	public void onUpgrade(
			net.sqlcipher.database.SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	}

}
