/*
 * Lets the user switch the call reminder on or off for the current identity, and download, check
 * and install the contact lookup database that the reminder uses. The switch stores its flag in
 * PreferenceEngine under the identity id. Turning it on calls loadUpdateInfo, which asks
 * ContactApi for update info against the stored data version, then shows either the installed-data
 * state or the download panel. The download button checks the network, and startDownload hands a
 * FilePO to FileDownloadManager2. Its TransferListener callbacks drive the progress bar and, on
 * completion, check the MD5 and copy the file over the local database. The downloadState field,
 * set from the four state codes, decides whether getFileStatus answers by itself or asks the
 * download manager.
 */
package com.welbefen.kit.internal.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ContactApi;
import com.welbefen.kit.ContactLookupManager;
import com.welbefen.kit.FileDigest;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.TransferListener;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.ContactsDataUpdateInfo;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.FileStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ContactsConfigActivity extends BaseActivity
{

	private Switch callRemindSwitch;

	private LinearLayout callRemindDownloadContainer;

	private TextView dataSizeText;

	private TextView progressText;

	private Button downloadButton;

	private ProgressBar downloadProgressBar;

	private ContactApi contactsRequest = null;

	private ContactsDataUpdateInfo updateInfo;

	private String fileName;

	private String dbName = null;

	private TextView updateDateText;

	private ProgressBar firstloading;

	/**
	 * These four codes are plain values compared against downloadState; its initial 0 matches none
	 * of them, so until showDownloadInfo runs, getFileStatus defers to the download manager.
	 */
	private int errorState = 99;

	private int readyState = 100;

	private int downloadingState = 101;

	private int completedState = 102;

	private int downloadState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		contactsRequest = new ContactApi();
		// The database name is per identity, for example id 42 gives LOCALCONTACT_42.db;
		// showDownloadInfo appends the server version to it to name the downloaded file.
		dbName = "LOCALCONTACT_" + CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId() + ".db";
		initView();
		// Update info is fetched here only when the reminder is already on; otherwise the switch
		// listener fetches it once the user enables it.
		if (PreferenceEngine.getInstance(this)
				.isCallRemindEnable(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId()))
		{
			loadUpdateInfo();
		}

	}

	private void initView()
	{
		setContentView(R.layout.mx_activity_contacts_config);
		TextView titleName = (TextView) findViewById(R.id.title_name);
		titleName.setText(R.string.mx_settings_contacts_call_remind_tittle);
		ImageButton backButton = (ImageButton) findViewById(R.id.title_left_button);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (updateInfo != null)
				{
				}
				finish();
			}
		});
		callRemindSwitch = (Switch) findViewById(R.id.call_remind_state);
		boolean isOPen = PreferenceEngine.getInstance(ContactsConfigActivity.this).isCallRemindEnable(
				CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
		callRemindSwitch.setChecked(isOPen);
		LinearLayout stateContainer = (LinearLayout) findViewById(R.id.call_remind_state_container);
		callRemindDownloadContainer = (LinearLayout) findViewById(R.id.call_remind_download_container);
		// The panel's visibility follows the stored flag before any server data arrives; its
		// contents are filled in later by loadUpdateInfo's callbacks.
		if (isOPen)
		{
			callRemindDownloadContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			callRemindDownloadContainer.setVisibility(View.GONE);
		}
		dataSizeText = (TextView) findViewById(R.id.contacts_data_size);
		progressText = (TextView) findViewById(R.id.contacts_downloading_progress);
		downloadButton = (Button) findViewById(R.id.call_remind_download);
		downloadProgressBar = (ProgressBar) findViewById(R.id.contacts_pb_download);
		updateDateText = (TextView) findViewById(R.id.call_remind_date);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		stateContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Tapping the whole row toggles the switch, which fires the listener below, so the
				// row and the switch store the preference the same way.
				callRemindSwitch.setChecked(!callRemindSwitch.isChecked());
			}
		});
		callRemindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				// Enabling stores the flag and fetches update info, and the panel appears only
				// when the response comes back. Disabling hides the panel and cancels any download
				// of the last known file URL.
				if (b)
				{
					callRemindSwitch.setChecked(true);
					PreferenceEngine
							.getInstance(ContactsConfigActivity.this).setCallRemindEnable(
									CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId(), true);
					loadUpdateInfo();
				}
				else
				{
					PreferenceEngine
							.getInstance(ContactsConfigActivity.this).setCallRemindEnable(
									CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId(), false);
					callRemindDownloadContainer.setVisibility(View.GONE);
					if (updateInfo != null)
					{
						FileDownloadManager2.getInstance(ContactsConfigActivity.this).cancelDownload(updateInfo.getFile_url());
					}
				}
			}
		});
	}

	private void refreshContactsView()
	{
		if (PreferenceEngine
				.getInstance(ContactsConfigActivity.this).isCallRemindEnable(
						CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId()))
		{
			showDownloadedState();
		}
		else
		{
			callRemindDownloadContainer.setVisibility(View.GONE);
		}
	}

	private void setupDownloadButton()
	{
		// The listener is attached only while the reminder is enabled. It is installed from
		// showDownloadInfo after fileName and updateInfo are set, and the click handler relies on
		// both.
		if (PreferenceEngine.getInstance(ContactsConfigActivity.this)
				.isCallRemindEnable(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId()))
		{
			downloadButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FilePO filePO = new FilePO();
					filePO.setName(fileName);
					filePO.setDownload_url(updateInfo.getFile_url());
					FileStatus fileStatus = getFileStatus(filePO, updateInfo);
					// A file that is not downloaded starts the network check, and one that is
					// downloading is cancelled by URL; any other status leaves the tap without
					// effect.
					if (fileStatus == FileStatus.UNDOWNLOAD)
					{
						checkNetworkAndDownload();
					}
					else if (fileStatus == FileStatus.DOWNLOADING)
					{
						if (updateInfo != null)
						{
							FileDownloadManager2.getInstance(ContactsConfigActivity.this)
									.cancelDownload(updateInfo.getFile_url());
						}
						downloadButton.setText(getString(R.string.mx_button_pause));
					}
				}

			});
		}
	}

	protected FileStatus getFileStatus(FilePO filePO, ContactsDataUpdateInfo callRemindInfo)
	{
		// showDownloadInfo sets the ready state, which forces UNDOWNLOAD whatever the download
		// manager reports, so the first tap after the panel appears always starts a download.
		if (downloadState == readyState)
		{
			return FileStatus.UNDOWNLOAD;//未下载
		}
		else
		{
			return FileDownloadManager2.getInstance(ContactsConfigActivity.this).getFileStatus(filePO);
		}
	}

	private void loadUpdateInfo()
	{
		firstloading.setVisibility(View.VISIBLE);
		// The stored data version is sent so the server can answer relative to what is already
		// installed; after a successful install startDownload stores the new version.
		String version = PreferenceEngine.getInstance(ContactsConfigActivity.this)
				.getContactsDataVersion(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
		contactsRequest.getContactsUpdateInfo(version, new ToastCallBack(this)
		{
			@Override
			public void success(Object object)
			{
				firstloading.setVisibility(View.GONE);
				// A null result only hides the spinner. If the switch was turned off while the
				// request was running, the info is kept but nothing is shown.
				if (object == null)
				{
					return;
				}
				updateInfo = (ContactsDataUpdateInfo) object;
				if (!callRemindSwitch.isChecked())
				{
					return;
				}
				// No URL or a zero size means there is nothing to fetch, so the installed state is
				// shown. This branch also guarantees a non-zero size before getDownloadProgress
				// divides by it.
				if (updateInfo.getFile_url() == null || updateInfo.getFile_size() == 0)
				{
					refreshContactsView();
				}
				else
				{
					showDownloadInfo();
				}
			}

			@Override
			public void failure(MXError error)
			{
				// ToastCallBack's own failure handling runs first, then the screen falls back to
				// whatever data is installed.
				super.failure(error);
				firstloading.setVisibility(View.GONE);
				refreshContactsView();
			}
		});
	}

	// Asks for confirmation when the network is up but not over Wi-Fi
	private void checkNetworkAndDownload()
	{

		ConnectivityManager conMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean netState = false;
		if (UiHelper.isNetworkAvailable(this))
		{
			netState = true;
		}
		boolean wifiState = false;
		// Wi-Fi counts only when it is both available and in the CONNECTED state.
		if (wifiNInfo.isAvailable() && wifiNInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
		{
			wifiState = true;
		}
		// With no network at all, netState stays false and the download starts without a prompt;
		// only a working non-Wi-Fi connection triggers the warning.
		if (netState && !wifiState)
		{
			showMobileNetworkWarning();
			return;
		}
		startDownload();
	}

	private void showMobileNetworkWarning()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ContactsConfigActivity.this);
		builder.setTitle(R.string.mx_system_tip);
		builder.setMessage(R.string.mx_ask_update_contacts_warning);
		builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				startDownload();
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
		AlertDialog alertDialog = builder.create();
		// The dialog cannot be dismissed by tapping outside it, so the user must choose. OK starts
		// the download, and Cancel leaves the panel in its ready state.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	private void showDownloadInfo()
	{
		// For example, LOCALCONTACT_42.db with version 7 gives LOCALCONTACT_42.db7; a partial
		// download sits beside it with .tmp appended.
		fileName = dbName + updateInfo.getVersion();
		int progress = getDownloadProgress();
		callRemindDownloadContainer.setVisibility(View.VISIBLE);
		String version = PreferenceEngine.getInstance(ContactsConfigActivity.this)
				.getContactsDataVersion(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
		// When no partial file exists and a version is stored, the update-available message
		// replaces a bare 0%.
		if (progress == 0 && version != null)
		{
			progressText.setText(getString(R.string.mx_lable_contacts_download_update_package_exist));
		}
		else
		{
			progressText.setText(progress + "%");
		}
		downloadProgressBar.setProgress(progress);

		String size = FileUtils.formatFileSize(updateInfo.getFile_size());
		dataSizeText.setText(getString(R.string.mx_contacts_db_size, String.valueOf(size)));
		// The ready state makes the next tap start a fresh download, whatever state the download
		// manager holds for this file.
		downloadState = readyState;
		setupDownloadButton();
	}

	private void showDownloadedState()
	{
		String version = PreferenceEngine.getInstance(ContactsConfigActivity.this)
				.getContactsDataVersion(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
		// A missing or empty version means nothing is installed yet, so the panel stays hidden.
		if (version == null || "".equals(version))
		{
			callRemindDownloadContainer.setVisibility(View.GONE);
			return;
		}
		else
		{
			callRemindDownloadContainer.setVisibility(View.VISIBLE);
			downloadProgressBar.setProgress(100);
			progressText.setText("100%");
			// The data is current, so the button is hidden and its listener removed to stop a
			// stray tap from re-downloading.
			downloadButton.setVisibility(View.GONE);
			downloadButton.setOnClickListener(null);
			String date = PreferenceEngine.getInstance(ContactsConfigActivity.this)
					.getContactsDataDate(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
			long size = PreferenceEngine.getInstance(ContactsConfigActivity.this)
					.getContactsDataSize(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
			String data_size = FileUtils.formatFileSize(size);
			dataSizeText.setText(getString(R.string.mx_contacts_db_size, data_size));
			updateDateText.setVisibility(View.VISIBLE);
			updateDateText.setText(getString(R.string.mx_contacts_update_date, date));
		}
	}

	private int getDownloadProgress()
	{
		File file = new File(MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/databases/", fileName + ".tmp");
		if (file.exists() && file.isFile())
		{
			// Progress is the size of the .tmp file over the advertised size, multiplied before
			// dividing to keep integer precision; for example 3,000,000 of 12,000,000 bytes gives
			// 25.
			return (int) ((file.length() * 100) / updateInfo.getFile_size());
		}
		else
		{
			return 0;
		}
	}

	protected void hideDownloadContainer()
	{
		callRemindDownloadContainer.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// The back key finishes the screen the same way as the title bar's back button.
			case KeyEvent.KEYCODE_BACK:
				if (updateInfo != null)
				{
				}
				finish();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	private void startDownload()
	{
		// Leaving the ready state makes getFileStatus defer to the download manager from now on.
		downloadState = downloadingState;
		downloadButton.setText(getString(R.string.mx_button_download));
		final FilePO filePO = new FilePO();
		filePO.setDownload_url(updateInfo.getFile_url());
		filePO.setName(fileName);
		filePO.setListener(new TransferListener()
		{
			@Override
			public void start()
			{
				filePO.setStatus(FileStatus.DOWNLOADING);
			}

			@Override
			public void progress(long current, long total)
			{
				filePO.setStatus(FileStatus.DOWNLOADING);
				int progress = 0;
				// A zero or negative total reports 0% instead of dividing by it; for example 512
				// of 2048 gives 25.
				if (total <= 0)
				{
					progress = 0;
				}
				else
				{
					progress = (int) ((current * 100) / total);
				}
				downloadProgressBar.setProgress(progress);
				progressText.setText(progress + "%");
				Log.d("progress", "totel=" + current + ",size=" + total);
			}

			@Override
			public void error(String message)
			{
				filePO.setStatus(FileStatus.UNDOWNLOAD);
				// The error state is not the ready state, so the next tap asks the download
				// manager for the file's status.
				downloadState = errorState;
			}

			@Override
			public void completed()
			{
				filePO.setStatus(FileStatus.DOWNLOADED);
				ContactsConfigActivity.this.downloadState = completedState;//下载状态改写为完成
				// The finished download has no .tmp suffix and sits in the SD card databases
				// folder; it replaces dbName in the app ROM cache databases folder.
				File file = new File(MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/databases/", fileName);
				File localFile = new File(
						MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases/", dbName);

				if (!file.exists())
				{
					return;
				}
				else if (verifyMd5(file))
				{
					// The lookup manager is closed before the old database is deleted and
					// overwritten, so that it does not keep the old file open during the swap.
					ContactLookupManager.getInstance(ContactsConfigActivity.this).close();
					if (localFile.exists())
					{
						localFile.delete();
					}
					InputStream instream = null;
					OutputStream outstream = null;
					try
					{
						instream = new FileInputStream(file);
						File f = new File(MXKit.getInstance().getKitConfiguration().getAppRomCache() + "/databases");
						if (!f.isDirectory())
						{
							f.mkdirs();
						}
						outstream = new FileOutputStream(new File(f, dbName));
						byte[] buffer = new byte[1024];
						int len;
						// The copy uses 1 KB chunks; read returns -1 at end of stream, which ends
						// the loop.
						while ((len = instream.read(buffer)) > 0)
						{
							outstream.write(buffer, 0, len);
						}
						outstream.flush();
						outstream.close();
						instream.close();
						file.delete();
						// Version, date and size are stored per identity. The next loadUpdateInfo
						// then sends the new version, and showDownloadedState can show the date
						// and size.
						PreferenceEngine
								.getInstance(ContactsConfigActivity.this).setContactsDataVersion(updateInfo.getVersion(),
										CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
						SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.mx_date_format_y_m_d));
						String date = sdf.format(new Date());
						PreferenceEngine
								.getInstance(ContactsConfigActivity.this).setContactsDataDate(date,
										CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
						PreferenceEngine
								.getInstance(ContactsConfigActivity.this).setContactsDataSize(updateInfo.getFile_size(),
										CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
						downloadButton.setVisibility(View.GONE);
						updateDateText.setVisibility(View.VISIBLE);
						updateDateText.setText(getString(R.string.mx_contacts_update_date, date));
						downloadButton.setOnClickListener(null);
					}
					catch (Exception ne)
					{
						ne.printStackTrace();
					}
					finally
					{
						// Both streams are closed here as well, so an exception during the copy
						// does not leave them open.
						FileUtils.close(outstream);
						FileUtils.close(instream);
					}
				}
				else if (file.exists())
				{
					// A file whose MD5 does not match is deleted, so a retry downloads it again.
					file.delete();
				}
			}
		});
		File downloadfile = new File(MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/databases");
		// The download folder is created before the manager starts writing into it.
		if (!downloadfile.isDirectory())
		{
			downloadfile.mkdirs();
		}
		FileDownloadManager2.getInstance(ContactsConfigActivity.this).downloadWithFlags(filePO,
				MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/databases/", true, false);
	}

	/**
	 * Returns true only when the digest is non-null and equals the server's MD5 exactly; the
	 * string comparison is case-sensitive. An IOException while hashing also yields false.
	 */
	private boolean verifyMd5(File file)
	{
		try
		{
			String fileMD5 = FileDigest.getFileMD5(file);
			if (fileMD5 == null || !fileMD5.equals(updateInfo.getMd5()))
			{
				return false;
			}
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		FileDownloadManager2.getInstance(getApplicationContext());
	}
}
