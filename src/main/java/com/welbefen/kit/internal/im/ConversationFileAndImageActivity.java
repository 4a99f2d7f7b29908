/*
 * Loads a conversation's file messages from the local store off the main thread and shows them on
 * two tabs: images and videos in a grid, and all other files in a list. LoadMessagesTask shows a
 * blocking dialog, fills the two shared lists through loadMessages, then hides the dialog and
 * builds the adapters in refreshViews. The field currentType picks the tab, and
 * updateTabBackgrounds and updateTabVisibility both read it whenever it changes. A tap on an image
 * opens a detail viewer, and a tap on a video opens a preview screen. A tap on a file opens a
 * menu, a web page, a local viewer or a download, depending on its web URL and the
 * download-forbidden setting.
 */
package com.welbefen.kit.internal.im;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.FileViewer;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ChatFileMenu;
import com.welbefen.kit.FileListAdapter2;
import com.welbefen.kit.ImageListAdapter;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.widget.gallery.ConversationImageDetailActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConversationFileAndImageActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
	private ProgressDialog progressDialog;
	private ImageButton leftbutton;
	private TextView system_titleName;
	/**
	 * These lists are cleared and refilled only by loadMessages, and the adapters are built over
	 * these same instances, so a list position in onItemClick is an index into them.
	 */
	private List<ConversationMessage> fileMessages = new ArrayList<ConversationMessage>();
	private List<ConversationMessage> imageMessages = new ArrayList<ConversationMessage>();
	private RelativeLayout fileButtonLayout;
	private RelativeLayout imageButtonLayout;
	private View fileBackground;
	private View imageBackground;
	private RelativeLayout fileContentLayout;
	private RelativeLayout imageContentLayout;
	/**
	 * Tab keys held in currentType, which starts on FILE_TYPE, so the file tab is shown first.
	 */
	private static final String FILE_TYPE = "conversation_file";
	private static final String IMAGE_TYPE = "conversation_image";
	private String currentType = FILE_TYPE;
	private ImageView noFileIcon;
	private ImageView noImageIcon;
	private XListView fileListView;
	private GridView imageGridView;
	private FileListAdapter2 fileAdapter;
	private ImageListAdapter imageAdapter;
	private LinearLayout search_btn;

	/**
	 * Taken from the "Conversation_id" extra, with -999 when the extra is absent; it scopes the
	 * store query and is passed on to the search screen.
	 */
	private int conversationID;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.mx_conversation_file_imgae);
		// The conversation id must be read before the task queries the store, and the views must
		// be found before listeners are bound and tabs are painted.
		handleIntentData();
		initViews();
		bindListeners();
		updateTabBackgrounds();
		updateTabVisibility();
		new LoadMessagesTask().execute();
	}

	private void handleIntentData() {
		conversationID = this.getIntent().getIntExtra("Conversation_id", -999);
	}

	private void initViews() {
		leftbutton = (ImageButton) this.findViewById(R.id.title_left_button);
		leftbutton.setVisibility(View.VISIBLE);
		system_titleName = (TextView) this.findViewById(R.id.title_name);
		system_titleName.setText(this.getString(R.string.mx_conversation_file_image_title));

		fileButtonLayout = (RelativeLayout) this.findViewById(R.id.conversation_file_btn_layout);
		imageButtonLayout = (RelativeLayout) this.findViewById(R.id.conversation_image_btn_layout);
		fileBackground = this.findViewById(R.id.conversation_file_bg);
		imageBackground = this.findViewById(R.id.conversation_image_bg);
		fileContentLayout = (RelativeLayout) this.findViewById(R.id.conversation_file_content_layout);
		imageContentLayout = (RelativeLayout) this.findViewById(R.id.conversation_image_content_layout);
		search_btn = (LinearLayout) this.findViewById(R.id.search_btn);
		noFileIcon = (ImageView) this.findViewById(R.id.noFile);
		noImageIcon = (ImageView) this.findViewById(R.id.noImage);
		fileListView = (XListView) this.findViewById(R.id.conversation_file_listview);
		imageGridView = (GridView) this.findViewById(R.id.conversation_imgae_gridview);

		// The list holds every file message from one query, so pull-to-refresh and load-more are
		// turned off.
		fileListView.setPullRefreshEnable(false);
		fileListView.setPullLoadEnable(false);
	}

	private void bindListeners() {
		leftbutton.setOnClickListener(this);
		fileButtonLayout.setOnClickListener(this);
		imageButtonLayout.setOnClickListener(this);
		search_btn.setOnClickListener(this);
		imageGridView.setOnItemClickListener(this);
		fileListView.setOnItemClickListener(this);
	}

	/**
	 * The selected tab's underline gets the title bar color and the other gets the divider
	 * drawable; if currentType matches neither key, nothing is changed.
	 */
	private void updateTabBackgrounds() {
		if (TextUtils.equals(currentType, FILE_TYPE)) {
			fileBackground.setBackgroundColor(getResources().getColor(R.color.mx_title_bar_color));
			imageBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.mx_divider_variable));
		} else if (TextUtils.equals(currentType, IMAGE_TYPE)) {
			fileBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.mx_divider_variable));
			imageBackground.setBackgroundColor(getResources().getColor(R.color.mx_title_bar_color));
		}
	}

	/**
	 * The search button is shown only on the file tab, because the search screen looks up file
	 * messages.
	 */
	private void updateTabVisibility() {
		if (TextUtils.equals(currentType, FILE_TYPE)) {
			fileContentLayout.setVisibility(View.VISIBLE);
			imageContentLayout.setVisibility(View.GONE);
			search_btn.setVisibility(View.VISIBLE);
		} else if (TextUtils.equals(currentType, IMAGE_TYPE)) {
			fileContentLayout.setVisibility(View.GONE);
			imageContentLayout.setVisibility(View.VISIBLE);
			search_btn.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the background thread from doInBackground. Both lists are cleared first so that a
	 * second run does not duplicate rows. A message of type "image" or "video" goes to the grid,
	 * and any other type, null included, goes to the file list; for example, types image, pdf and
	 * video give two grid items and one file row.
	 */
	private void loadMessages() {
		int userID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
		List<ConversationMessage> allConversationMessages = DBStoreHelper.getInstance(this).getFileMessages(userID,
				conversationID);
		imageMessages.clear();
		fileMessages.clear();
		if (allConversationMessages.size() != 0) {
			for (ConversationMessage conversationMessage : allConversationMessages) {
				if (TextUtils.equals("image", conversationMessage.getMessage_type()) || TextUtils.equals("video",
						conversationMessage.getMessage_type())) {
					imageMessages.add(conversationMessage);
				} else {
					fileMessages.add(conversationMessage);
				}
			}
		}
	}

	/**
	 * Runs on the UI thread after loading. An empty list shows its placeholder icon and hides its
	 * view; otherwise a new adapter is bound over the shared list.
	 */
	private void refreshViews() {
		if (fileMessages.size() == 0) {
			noFileIcon.setVisibility(View.VISIBLE);
			fileListView.setVisibility(View.GONE);
		} else {
			noFileIcon.setVisibility(View.GONE);
			fileListView.setVisibility(View.VISIBLE);
			fileAdapter = new FileListAdapter2(this, fileMessages);
			fileListView.setAdapter(fileAdapter);
		}

		if (imageMessages.size() == 0) {
			noImageIcon.setVisibility(View.VISIBLE);
			imageGridView.setVisibility(View.GONE);
		} else {
			noImageIcon.setVisibility(View.GONE);
			imageGridView.setVisibility(View.VISIBLE);
			imageAdapter = new ImageListAdapter(this, imageMessages);
			imageGridView.setAdapter(imageAdapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View clickView) {
		if (clickView.getId() == R.id.title_left_button) {
			this.finish();
		} else if (clickView.getId() == R.id.conversation_file_btn_layout) {
			currentType = FILE_TYPE;
			updateTabBackgrounds();
			updateTabVisibility();

		} else if (clickView.getId() == R.id.conversation_image_btn_layout) {
			currentType = IMAGE_TYPE;
			updateTabBackgrounds();
			updateTabVisibility();
		} else if (clickView.getId() == R.id.search_btn) {
			// The search screen reads the same "Conversation_id" key, so it searches the same
			// conversation.
			Intent i = new Intent(this, ConversationFileSearchActivity.class);
			i.putExtra("Conversation_id", conversationID);
			this.startActivity(i);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterparentview, View view, int position, long id) {
		// The grid's adapter wraps imageMessages, so position indexes that list directly.
		if (adapterparentview.getId() == R.id.conversation_imgae_gridview) {
			if (TextUtils.equals(imageMessages.get(position).getMessage_type(), "image")) {
				Intent i = new Intent(this, ConversationImageDetailActivity.class);
				i.putExtra(ConversationImageDetailActivity.TARGET_CONVERSATION_MESSAGE, imageMessages.get(position));
				this.startActivity(i);
			} else if (TextUtils.equals(imageMessages.get(position).getMessage_type(), "video")) {
				final ConversationMessage message = imageMessages.get(position);
				Intent i = new Intent(this, ConversationMessageRecordPreviewActivity.class);
				// A preview_url naming a file on the device takes priority over download_url. If
				// neither can be used, the tap does nothing.
				if (message.getPreview_url() != null && !"".equals(message.getPreview_url()) && new File(message.getPreview_url()).exists()) {
					i.putExtra("previewFilePath", message.getPreview_url());
					i.putExtra("is_preview", false);
				} else if (message.getDownload_url() != null && !"".equals(message.getDownload_url())) {
					// The saved name is the file id plus the original extension: a name "clip.mp4"
					// gives the file id followed by ".mp4", and a name with no dot gives the bare
					// file id.
					String fileName = message.getName();
					int lastIndex = fileName.lastIndexOf(".");
					String suffixName = lastIndex >= 0 ? fileName.substring(lastIndex, fileName.length()) : "";
					i.putExtra("fileName", message.getFile_id() + suffixName);
					i.putExtra("is_preview", false);
					i.putExtra("message_id", message.getMessage_id());
					i.putExtra("conversation_id", conversationID);
					i.putExtra("video_donwload_url", message.getDownload_url());
					i.putExtra("video_length", (double) message.getSize());
				} else {
					return;
				}
				this.startActivity(i);
			}
		} else if (adapterparentview.getId() == R.id.conversation_file_listview) {

			final ConversationMessage message = fileMessages.get(position);
			// When downloads are forbidden, a file with a web URL opens as a web page and a file
			// without one only shows a toast. When they are allowed, a web URL opens the menu, and
			// otherwise the file is opened locally or downloaded.
			boolean isForbidden = MXKit.getInstance().getKitConfiguration().isFileDownloadForbidden();

			if (!isForbidden && TextUtils.isEmpty(message.getOwa_url()) == false) {
				int userID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
				ChatFileMenu menu = new ChatFileMenu(this, message, userID);
				if (!menu.isShowing()) {

					menu.showAtLocation((View) findViewById(R.id.conversation_file_content_layout), Gravity.BOTTOM, 0,
							UiHelper.getNavigationBarHeight(this));
				}
			} else {
				if (TextUtils.isEmpty(message.getOwa_url()) == false) {
					// The stored web URL is relative, so the configured server host is put in
					// front of it.
					MXWebActivity.loadUrl(this,
							MXKit.getInstance().getKitConfiguration().getServerHost() + message.getOwa_url());
				} else if (!isForbidden) {
					FileViewer fv = new FileViewer(this);
					if (message.getDownload_url().startsWith("file://")) {
						fv.openPath(message.getDownload_url().replaceFirst("file://", ""), message.getContent_type(),
								this);
					} else {
						UiHelper.downloadConversationFile(this, message, true);
					}
				} else {
					UiHelper.showToastRes(this, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread around the background load, so views are
	 * touched only before and after loadMessages.
	 */
	class LoadMessagesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			loadMessages();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideLoading();
			refreshViews();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

	}

	/**
	 * The dialog is built once and reused on later loads; it cannot be cancelled, so the screen
	 * stays blocked until hideLoading runs.
	 */
	private void showLoading() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("努力加载中...");
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	/**
	 * Cancels the dialog only while it is showing, so a second call does nothing.
	 */
	private void hideLoading() {
		if (progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}
}
