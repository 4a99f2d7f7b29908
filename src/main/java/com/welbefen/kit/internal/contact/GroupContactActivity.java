/*
 * Shows the current user's multi-user conversations from the local store, and resyncs them from
 * the server before a reload when the session allows it. In normal mode a tap opens a
 * conversation, and a confirmed long press removes it on the server and then locally. When started
 * for sharing, a tap instead sends the payload cached in AppSessionState to the tapped
 * conversation: text, one image or several images. While a share runs, the sharing flag blocks
 * back and the title button, and the expected and completed counters decide when the success
 * dialog appears.
 */
package com.welbefen.kit.internal.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ConversationListAdapter;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MessageSendManager;
import com.welbefen.kit.MessageSendManager.FileProgressListener;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.UploadAttachment;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.ConversationActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupContactActivity extends BaseActivity {

	private ListView listView = null;
	private TextView emptyView = null;
	private TextView system_titleName = null;
	private ImageButton leftButton = null;

	private List<Conversation> conversations = new ArrayList<Conversation>();
	private ConversationListAdapter adapter;

	private int currentUserID = -999;

	/**
	 * Read from the intent extra; decides which click listeners onCreate installs.
	 */
	private boolean selectForShare = false;

	/**
	 * Kind of payload to share, as read by sendShareData: 0 is text, 1 is one image Uri, 2 is a
	 * list of image Uris.
	 */
	private int shareDataType = 0;

	/**
	 * True from the tap until the share ends; while it is set, tryFinish refuses to close the
	 * screen.
	 */
	private boolean sharing = false;

	private ProgressBar firstloading = null;

	public static final String selectForShareExtraKey = "isSelectForShare";
	private FileProgressListener shareListener = null;

	/**
	 * Number of replies a share waits for. Each successful reply raises completedShareCount, and
	 * the dialog shows when the two match.
	 */
	private int expectedShareCount = 0;
	private int completedShareCount = 0;

	private View footerView = null;
	private TextView contactCountView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_group_contact);

		UserAccount userAccount = CacheManager.getInstance().getUserAccount();
		if (userAccount != null && userAccount.getCurrentIdentity() != null) {
			currentUserID = userAccount.getCurrentIdentity().getId();
		}

		selectForShare = getIntent().getBooleanExtra(selectForShareExtraKey, false);

		emptyView = (TextView) findViewById(R.id.nodata);
		system_titleName = (TextView) findViewById(R.id.title_name);
		system_titleName.setText(R.string.mx_multi_chat);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);

		leftButton = (ImageButton) findViewById(R.id.title_left_button);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryFinish();
			}
		});

		listView = (ListView) findViewById(R.id.list);

		footerView = LayoutInflater.from(this).inflate(R.layout.mx_group_contact_footer, null);
		contactCountView = (TextView) footerView.findViewById(R.id.contact_count);

		adapter = new ConversationListAdapter(this, conversations);
		// The footer follows the conversation rows, so its position equals conversations.size(),
		// and each listener below ignores that position.
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		if (selectForShare) {
			// do nothing but only share the conversation selected
			shareDataType = getIntent().getIntExtra("app2app_data_type", 0);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> list_view, View currentItem, int position, long curItemID) {

					if (position == conversations.size()) {
						return;
					}

					Conversation selectedConversation = conversations.get(position);
					shareConversation(selectedConversation);

				}
			});
		} else {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> list_view, View currentItem, int position, long curItemID) {
					if (position == conversations.size()) {
						return;
					}
					Conversation selectedConversation = conversations.get(position);
					Intent intent = new Intent(GroupContactActivity.this, ConversationActivity.class);
					UiHelper.onConversationOpened(GroupContactActivity.this, selectedConversation, intent);
					intent.putExtra("conversation_object", selectedConversation);
					startActivity(intent);
				}
			});

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> list_view, View currentItem, int position, long curItemID) {

					if (position == conversations.size()) {
						// Returning true for the footer as well consumes the long press, so no
						// click follows it.
						return true;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(GroupContactActivity.this);
					final Conversation selectedConversation = conversations.get(position);
					builder.setMessage(R.string.mx_ask_delete_multi_conversation);
					builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int which) {
							// The server change comes first. The local restore, the list removal
							// and the count update run only on success, so a failed request leaves
							// the row in place.
							new ConversationService()
									.setMultiConversation(
											false,
											selectedConversation.getConversation_id(),
											new ToastCallBack(
													GroupContactActivity.this,
													true,
													getResources().getString(R.string.mx_warning_dialog_title),
													getResources().getString(
															R.string.mx_warning_dialog_in_progress)) {

												@Override
												public void success(Object data) {
													DBStoreHelper helper = DBStoreHelper
															.getInstance(mContext);
													helper.restoreConversation(selectedConversation);
													conversations.remove(selectedConversation);
													contactCountView.setText(getString(
															R.string.mx_group_contact_count, conversations.size()));
													onLoad();
													Intent intent = new Intent(
															"com.welbefen.action.conversationList.refresh");
													sendBroadcast(intent);
													dialog.dismiss();
												}

											});
						}
					});

					builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					builder.create().show();
					return true;
				}

			});

		}
		shareListener = new FileProgressListener() {

			@Override
			public void onNewConversationSuccess(final Conversation cvs) {
			}

			@Override
			public void onMessageSendFail(MXError error) {
				// Only a non-blank error message is toasted. In every case the share state and
				// counters are reset and the screen closes.
				if (error != null && error.getMessage() != null && error.getMessage().trim().length() > 0) {
					UiHelper.showToast(GroupContactActivity.this, String.valueOf(error.getMessage()), Toast.LENGTH_SHORT);
				}
				sharing = false;
				firstloading.setVisibility(View.GONE);
				completedShareCount = 0;
				expectedShareCount = 0;
				finish();
			}

			@Override
			public void onMessageReplySuccess(final Conversation cvs) {
				AppSessionState.getInstance().markInProgress();
				UiHelper.showToast(GroupContactActivity.this,
						getString(R.string.mx_toast_share_share_success), Toast.LENGTH_SHORT);
				// A toast shows for each reply, but the dialog shows only for the last. Sharing
				// three images sets expectedShareCount to 3, so the third reply brings the count
				// to 3 and opens the dialog.
				completedShareCount++;
				if (completedShareCount == expectedShareCount) {
					sharing = false;
					firstloading.setVisibility(View.GONE);
					showShareSuccessDialog();

				}
			}

			@Override
			public void onFileProgressUpdate(ConversationMessage message,
											 UploadAttachment uploadFile) {
			}

		};

		// Image shares pass no listener to sendAttachmentMessage, so their replies reach this
		// activity only through this registration on the shared singleton.
		MessageSendManager.getInstance().setListener(shareListener);
	}

	private void shareConversation(Conversation conv) {
		// Set before anything is sent, so back and the title button are refused while the send
		// runs; sendShareData runs only for a non-null conversation.
		sharing = true;
		firstloading.setVisibility(View.VISIBLE);
		if (conv != null) {
			sendShareData(conv);
		}
	}

	private void sendShareData(Conversation conv) {
		switch (shareDataType) {
			case 0:
				MessageSendManager msm = MessageSendManager.getInstance();
				// Here the cached object must be a String; it must be a Uri for type 1 and a List
				// of Uri for type 2, and any other type throws ClassCastException at the cast.
				String text = (String) AppSessionState.getInstance().getCachedObject();
				ConversationMessage m = new ConversationMessage();
				m.setConversation_id(conv.getConversation_id());
				m.setBody_text(text);
				// The counters are reset before sending, so replies from this share are measured
				// against a fresh total.
				expectedShareCount = 1;
				completedShareCount = 0;
				msm.sendMessage(this, conv, m, shareListener);
				break;
			case 1:
				Uri imgageUri = (Uri) AppSessionState.getInstance().getCachedObject();
				expectedShareCount = 1;
				completedShareCount = 0;
				shareUri(imgageUri, conv);

				break;
			case 2:
				List<Uri> imgUris = (List<Uri>) AppSessionState.getInstance().getCachedObject();
				// The total is set to the list size before any image is sent, so early replies
				// cannot match a smaller count.
				expectedShareCount = imgUris.size();
				completedShareCount = 0;
				for (int i = 0; i < imgUris.size(); i++) {
					Uri u = imgUris.get(i);
					if (i == imgUris.size() - 1) {
						shareUri(u, conv);
					} else {
						shareUri(u, conv);
					}
				}
				break;
		}

	}

	private void shareUri(Uri imgUri, Conversation conv) {
		String batchImg = null;
		if (imgUri.toString().startsWith("file://")) {
			batchImg = UiHelper.compressImage(imgUri.toString().replaceAll("file://", ""));
		} else if (imgUri.toString().startsWith("content://")) {
			String columns[] = {MediaStore.Images.Media.DATA};
			// For a content Uri the file path is read from the MediaStore DATA column of the first
			// row; when there is no row or the path is empty, batchImg stays null.
			Cursor cursor = managedQuery(Uri.parse(imgUri.toString()), columns, null, null, null);
			String path = null;
			if (cursor != null && cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(columns[0]);
				path = cursor.getString(column_index);
			}
			if (path != null && !"".equals(path)) {
				batchImg = UiHelper.compressImage(path);
			}
		}

		if (batchImg != null) {
			// 先发送一条消息
			if (!UiHelper.isFileSizeAllowed(this, batchImg)) {
				UiHelper.showToastResMaybeBackground(this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
				sharing = false;
				firstloading.setVisibility(View.GONE);
				return;
			}
			ConversationMessage cvsMessage = new ConversationMessage();
			if (conv != null) {
				cvsMessage.setConversation_id(conv.getConversation_id());
			}
			// The thumbnail points at the local compressed file.
			cvsMessage.setThumbnail_url("file://" + batchImg);

			List uploadFiles = new ArrayList();
			UploadFile thumbnailFile = new UploadFile(new File(batchImg));
			// The upload is named from the current time in milliseconds plus .jpg, for example
			// 12345.jpg.
			thumbnailFile.setFileName(System.currentTimeMillis() + ".jpg");
			uploadFiles.add(thumbnailFile);
			cvsMessage.setUploadFiles(uploadFiles);

			if (conv != null) {
				MessageSendManager.getInstance().sendAttachmentMessage(this, conv, cvsMessage);
			}

		} else {
			// A scheme other than file or content, or a path that could not be read, ends the
			// share without sending anything.
			sharing = false;
			firstloading.setVisibility(View.GONE);
		}
	}

	private void showShareSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(GroupContactActivity.this);
		builder.setMessage(getString(R.string.mx_share_message_success));
		builder.setPositiveButton(R.string.mx_share_message_success_return, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sharing = false;
				finish();
				dialog.dismiss();
			}
		});

		// The stay label is formatted with the app name.
		builder.setNegativeButton(getString(R.string.mx_share_message_success_stay, getString(R.string.mx_app_name)),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppSessionState.getInstance().markInProgress();
						sharing = false;
						MXKit.getInstance().switchToMainScreen(GroupContactActivity.this);
						finish();
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		// Not cancelable, so the user must pick either return or stay, and both choices clear
		// sharing and close this screen.
		dialog.setCancelable(false);
		dialog.show();
	}

	private List<ContactPeople> getInterlocutorPeople(Conversation conversation) {
		List<ContactPeople> peoples = null;
		// Interlocutor ids arrive as one comma-separated string, so "3,7" yields two ContactPeople
		// filled from PersonCache. A null or empty string returns null, not an empty list.
		String interlocutorUsersStr = conversation.getInterlocutor_user_ids();
		if (interlocutorUsersStr != null && !"".equals(interlocutorUsersStr)) {
			peoples = new ArrayList<ContactPeople>();
			String[] userArray = interlocutorUsersStr.split(",");
			for (int i = 0; i < userArray.length; i++) {
				ContactPeople people = new ContactPeople(IContact.ContactType.PEOPLE);
				CachePerson person = PersonCache.getInstance()
						.getPersonById(this, userArray[i]);
				people.setAvatar_url(person
						.getAvatarUrlForDB());
				people.setPerson_id(person.getPersonID());
				people.setPerson_name(person.getName());
				people.setPinyin(person.getPinyin());
				people.setShort_pinyin(person.getShort_pinyin());
				people.setLogin_name(person.getLogin_name());
				peoples.add(people);
			}
		}
		return peoples;
	}

	private List<Conversation> loadCurrentConversations() {
		// Retries the account lookup when onCreate found no identity; if it still finds none, the
		// query runs with -999.
		if (currentUserID == -999) {
			UserAccount userAccount = CacheManager.getInstance()
					.getUserAccount();
			if (userAccount != null && userAccount.getCurrentIdentity() != null) {
				currentUserID = userAccount.getCurrentIdentity().getId();
			}
		}
		DBStoreHelper helper = DBStoreHelper
				.getInstance(GroupContactActivity.this);
		return helper.getMultiUserConversations(currentUserID);
	}

	private void onLoad() {
		if (conversations != null && conversations.size() > 0) {
			emptyView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			footerView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			// The adapter is notified in both branches, so a list emptied by a removal redraws
			// without its last row.
			adapter.notifyDataSetChanged();
			footerView.setVisibility(View.GONE);
		}
	}

	private void refreshData() {
		conversations.clear();
		List<Conversation> cachedConversations = loadCurrentConversations();
		if (cachedConversations != null
				&& !cachedConversations.isEmpty()) {
			conversations.addAll(cachedConversations);
			contactCountView.setText(getString(
					R.string.mx_group_contact_count, conversations.size()));
		}
		// When chat sync is enabled, the cached rows are shown only after syncConversations
		// finishes; otherwise they are shown at once.
		if (AppSessionState.getInstance().isChatEnabled()) {
			syncConversations();
		} else {
			onLoad();
		}
	}

	private void syncConversations() {
		firstloading.setVisibility(View.VISIBLE);
		new ConversationService()
				.syncMultiConversations(new ToastCallBack(this) {
					@Override
					public void success(Object data) {
						// Disabling chat sync before refreshData makes that call take the onLoad
						// path; without this, each success would start another sync.
						AppSessionState.getInstance().disableChat();
						firstloading.setVisibility(View.GONE);
						refreshData();
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
						firstloading.setVisibility(View.GONE);
						// On failure the cached rows that refreshData already loaded are still
						// shown.
						onLoad();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// While sharing, back returns false and does not finish.
				return tryFinish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean tryFinish() {
		if (!sharing) {
			finish();
			return true;
		}
		return false;
	}
}
