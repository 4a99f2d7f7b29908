/*
 * Debug screen that shows the SDK level, screen density and screen size, and edits two settings:
 * web debugging with an output address, and debug logging. Tapping the version row five times
 * opens a password dialog. The right password reveals a button that copies the conversation and
 * preference databases from the app ROM cache to the root of external storage. Web debug settings
 * are stored only when Save is pressed, while the debug-log checkbox writes its value at once.
 */
package com.welbefen.kit.internal.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.SharedPreferenceKeys;
import com.welbefen.kit.ui.RootActivity;

import java.io.File;
import java.io.IOException;

public class DebugActivity extends RootActivity
{

	private int clickCount = 0;

	/**
	 * The unlock dialog compares the typed text against this value to reveal the export button.
	 */
	private String unlockPassword = "sjk";

	private Button exportDbButton;

	private CheckBox webDebugCheck;

	private CheckBox debugLogCheck;

	private LinearLayout webDebugAddressContainer;

	private EditText webDebugAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_activity_debug);
		LinearLayout androidVersionContainer = (LinearLayout) findViewById(R.id.android_version_container);
		// Five taps on the version row open the unlock dialog
		androidVersionContainer.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				clickCount++;
				if (clickCount >= 5)
				{
					// Resetting the counter means every further five taps reopens the dialog.
					clickCount = 0;
					showUnlockDialog();
				}

			}
		});

		exportDbButton = (Button) findViewById(R.id.debug_export_db);

		Button saveButton = (Button) findViewById(R.id.debug_btn_save);

		TextView androidVersion = (TextView) findViewById(R.id.android_version);

		TextView screenDensity = (TextView) findViewById(R.id.screen_density);

		TextView screenWidth = (TextView) findViewById(R.id.screen_width);

		TextView screenHeight = (TextView) findViewById(R.id.screen_height);

		webDebugCheck = (CheckBox) findViewById(R.id.mx_web_debug);

		debugLogCheck = (CheckBox) findViewById(R.id.mx_debug_log);

		webDebugAddressContainer = (LinearLayout) findViewById(R.id.mx_web_debug_output_address_container);
		webDebugAddress = (EditText) findViewById(R.id.mx_web_debug_output_address);

		boolean webDebugCheckStatus = PreferenceEngine.getInstance(DebugActivity.this).isDebugWebDebug();

		boolean debugLogCheckStatus = SharedPreferenceKeys.isDebugEnable(DebugActivity.this);

		String webDebugAddressValue = PreferenceEngine.getInstance(DebugActivity.this).getDebugWebDebugOutputAddress();

		webDebugCheck.setChecked(webDebugCheckStatus);
		// The address row is shown only while web debugging is on; the checkbox listener below
		// keeps it in step.
		webDebugAddressContainer.setVisibility(webDebugCheckStatus ? View.VISIBLE : View.GONE);

		debugLogCheck.setChecked(debugLogCheckStatus);

		webDebugAddress.setText(webDebugAddressValue);

		exportDbButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// An existing copy is deleted first and then exported again, so each tap
				// overwrites the earlier export. A failed conversation export is only logged, and
				// the preference export is still attempted.
				File conversationDbFile = new File(Environment.getExternalStorageDirectory(), "CONVERSATION_CIPHERED.db");

				if (!conversationDbFile.exists())
				{
					try
					{
						exportConversationDb(DebugActivity.this);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					conversationDbFile.delete();
					try
					{
						exportConversationDb(DebugActivity.this);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				File localCacheDbFile = new File(Environment.getExternalStorageDirectory(), "PREFERENCE_CIPHERED.db");

				if (!localCacheDbFile.exists())
				{
					try
					{
						exportPreferenceDb(DebugActivity.this);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					localCacheDbFile.delete();
					try
					{
						exportPreferenceDb(DebugActivity.this);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With web debugging checked, an empty address is rejected with a toast and
				// nothing is saved, not even the flag. With it unchecked, the flag is cleared and
				// the stored address is left unchanged.
				boolean webDebugCheckStatus = webDebugCheck.isChecked();
				if (webDebugCheckStatus)
				{
					String webDebugOutputAddress = webDebugAddress.getText().toString();
					if (TextUtils.isEmpty(webDebugOutputAddress))
					{
						UiHelper.showToast(DebugActivity.this, "web检测输出地址不能为空", Toast.LENGTH_SHORT);
						return;
					}
					PreferenceEngine.getInstance(DebugActivity.this)
							.setDebugWebDebugOutputAddress(webDebugOutputAddress);
				}
				PreferenceEngine.getInstance(DebugActivity.this).setDebugWebDebug(webDebugCheckStatus);

				UiHelper.showToast(DebugActivity.this, "保存成功", Toast.LENGTH_SHORT);
				return;
			}
		});

		webDebugCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// This only changes visibility; the web debug flag is stored only by the Save
				// button.
				if (isChecked)
				{
					webDebugAddressContainer.setVisibility(View.VISIBLE);
				}
				else
				{
					webDebugAddressContainer.setVisibility(View.GONE);
				}
			}
		});

		debugLogCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Unlike web debugging, the log flag is stored the moment the box changes.
				SharedPreferenceKeys.setDebugEnable(DebugActivity.this, isChecked);
			}
		});

		int sdkInt = Build.VERSION.SDK_INT;
		androidVersion.setText(sdkInt + "");

		// Density comes from the resource display metrics, while width and height come from
		// DisplayUtils.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;

		screenDensity.setText(density + "");

		int screenWdt = DisplayUtils.getScreenWidth(this);
		int screenHght = DisplayUtils.getScreenHeight(this);

		screenWidth.setText(screenWdt + "");
		screenHeight.setText(screenHght + "");
	}

	private void showUnlockDialog()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
			builder.setTitle("任意门");
			builder.setMessage("请输入密码");
			View view = View.inflate(DebugActivity.this, R.layout.mx_action_dialog_dimensiondoor, null);
			final EditText passwordEditText = (EditText) view.findViewById(R.id.dimensiondoor_pwd);

			builder.setView(view);
			builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String password = passwordEditText.getText().toString();
					// Only an exact, non-empty match reveals the export button; anything else
					// shows a toast.
					if (!TextUtils.isEmpty(password) && password.equals(unlockPassword))
					{
						exportDbButton.setVisibility(View.VISIBLE);
						dialog.dismiss();
					}
					else
					{
						UiHelper.showToast(DebugActivity.this, "密码错误", Toast.LENGTH_SHORT);
					}
				}
			});
			builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{

					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void exportConversationDb(Context context)
			throws IOException
	{
		// Copies the conversation database under the same file name to the root of external
		// storage; a failed copy surfaces as IOException to the click handler. The Context
		// argument is not read.
		FileUtils.copyFile(new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases/CONVERSATION_CIPHERED.db"),
				new File(Environment.getExternalStorageDirectory(), "CONVERSATION_CIPHERED.db"));
	}

	private static void exportPreferenceDb(Context context)
			throws IOException
	{
		// Same copy as exportConversationDb, for the preference database.
		FileUtils.copyFile(new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases/PREFERENCE_CIPHERED.db"),
				new File(Environment.getExternalStorageDirectory(), "PREFERENCE_CIPHERED.db"));
	}
}
