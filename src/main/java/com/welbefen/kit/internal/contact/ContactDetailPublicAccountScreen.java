/*
 * Builds the body of the public-account detail screen for one account owner. The constructor
 * stores the owner, an optional conversation and a followed flag, reads cached account info for
 * the auto-subscribed flag and account id, then inflates and binds the layout. Which buttons
 * appear depends on followed and autoSubscribed, and each button leads to opening the chat, the
 * message history, or a subscribe or unsubscribe request. When the notify switch changes, it
 * writes conversationModified and modifiedConversation on the host activity, and after a subscribe
 * it either opens the chat or calls the activity's sendSuccessIntent.
 */
package com.welbefen.kit.internal.contact;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.Constants;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

public class ContactDetailPublicAccountScreen extends LinearLayout {

	private ContactDetailPublicActivity activity;

	private ConversationService service = null;

	private ConversationOCUOwner owner;
	private Conversation conversation;
	private View content = null;

	private ImageView avatar = null;
	private TextView nameView = null;
	private TextView function = null;
	private Switch notifySwitch = null;
	private LinearLayout notifyLayout = null;
	private RelativeLayout historyLayout = null;

	private Button operationButton = null;
	private Button enterButton = null;
	private boolean followed = false;
	/**
	 * Defaults to true, so with no cached account info the subscribe and unsubscribe button stays
	 * hidden in both the followed and unfollowed branches.
	 */
	private boolean autoSubscribed = true;
	/**
	 * Set only from cached account info and used only to build the message-history URL.
	 */
	private String ocuId = null;

	/**
	 * Read inside click callbacks rather than during binding, so the host activity can set it
	 * after the constructor has already bound the views.
	 */
	private boolean needBackToRoot;

	public void setNeedBackToRoot(boolean backToRoot) {
		this.needBackToRoot = backToRoot;
	}

	public ContactDetailPublicAccountScreen(ContactDetailPublicActivity activity, ConversationOCUOwner owner,
			Conversation conversation, boolean followed) {
		super(activity);

		this.activity = activity;
		service = new ConversationService();

		this.owner = owner;
		this.conversation = conversation;
		this.followed = followed;

		// The cache is keyed by the current user id as a string plus the owner's OCU id; a miss
		// keeps the default autoSubscribed and ocuId.
		ConversationOcuInfo cacheOcuInfo = CacheManager.getInstance().getOcuInfo(owner.getCurrent_user_id() + "",
				owner.getOcuID());
		if (cacheOcuInfo != null) {
			autoSubscribed = cacheOcuInfo.isAuto_subscribed();
			ocuId = cacheOcuInfo.getOcu_id();
		}
		// init creates content, so it has to run before content is added to this layout.
		init();
		this.addView(content, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	private void init() {
		// Inflated with no parent, so the root's layout params come from the addView call in the
		// constructor.
		content = LayoutInflater.from(activity).inflate(R.layout.mx_person_detail_simple_public, null);
		avatar = (ImageView) content.findViewById(R.id.avatar);
		nameView = (TextView) content.findViewById(R.id.name);
		function = (TextView) content.findViewById(R.id.function);
		historyLayout = (RelativeLayout) content.findViewById(R.id.history_layout);

		operationButton = (Button) content.findViewById(R.id.operation_btn);
		enterButton = (Button) content.findViewById(R.id.enter_btn);

		notifyLayout = (LinearLayout) content.findViewById(R.id.conversatin_notify_layout);
		notifySwitch = (Switch) content.findViewById(R.id.conversatin_notify_check);

		bindData();
	}

	private void bindData() {
		displayAvatar(owner.getAvatar_url(), avatar);
		nameView.setText(owner.getPerson_name());
		function.setText(owner.getSignature());
		// Followed accounts get the enter button, the history row and possibly unsubscribe and
		// notify; unfollowed accounts get either enter or subscribe, never both.
		if (followed) {
			enterButton.setVisibility(View.VISIBLE);
			enterButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openConversation();
				}
			});

			historyLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// For ocuId 42 this gives H/ocus/42/messages?mxLayout=5 on server host H,
					// which is opened in the kit's web activity.
					String url = MXKit.getInstance().getKitConfiguration().getServerHost() + "/ocus/" + ocuId
							+ "/messages?mxLayout=5";
					Intent toMessageIntent = new Intent(activity, MXWebActivity.class);
					toMessageIntent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
					activity.startActivity(toMessageIntent);
				}
			});

			// Auto-subscribed accounts offer no unsubscribe here; otherwise the operation button
			// becomes a red unsubscribe button.
			if (autoSubscribed) {
				operationButton.setVisibility(View.GONE);
			} else {
				operationButton.setVisibility(View.VISIBLE);
				operationButton.setBackgroundResource(R.drawable.mx_comm_red_button);
				operationButton.setText(R.string.mx_delete_star_to_personal_contact);
				operationButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// On success, the local conversation with this account is deleted and the
						// app switches to the main screen; failure goes to ToastCallBack's default
						// handling.
						service.setOcuSubscribedSync(false,
								owner.getPublic_person_id(), new ToastCallBack(activity,true,activity.getResources().getString(R.string.mx_warning_dialog_title),activity.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
							@Override
							public void success(Object result) {
								service.deleteConversationById(activity,  owner.getCurrent_user_id(), owner.getPublic_person_id());
								MXKit.getInstance().switchToMainScreen(activity);
							}

							@Override
							public void failure(MXError error) {
								super.failure(error);
							}
						});
					}
				});
			}
			// The notify switch appears only for an existing, non-draft conversation, because its
			// handler updates that conversation's stored record.
			if (conversation != null && !conversation.isDraft()) {
				notifyLayout.setVisibility(View.VISIBLE);
				notifySwitch.setChecked(conversation.isNotify());
				notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (!UiHelper.isNetworkAvailable(activity)) {
							UiHelper.showToastRes(activity,R.string.mx_error_no_network,Toast.LENGTH_SHORT);
							// Offline, the switch is flipped back; the listener is removed around
							// setChecked so the revert does not call this handler again, then it
							// is attached again.
							buttonView.setOnCheckedChangeListener(null);
							buttonView.setChecked(!isChecked);
							buttonView.setOnCheckedChangeListener(this);
						} else {
							// These flags make the host activity's back handling return the
							// conversation as a RESULT_OK result; only the first conversation
							// stored is kept.
							activity.conversationModified = true;
							if (activity.modifiedConversation == null) {
								activity.modifiedConversation = conversation;
							}
							// The notify value is kept as the string "true" or "false", taken from
							// the switch's current state.
							String checkContent = String.valueOf(notifySwitch.isChecked());
							// A new Conversation that carries only the conversation id, user id
							// and notify value is passed to the database update; after that, the
							// in-memory conversation is changed and the server sync is sent.
							Conversation uiConversation = new Conversation();
							uiConversation.setConversation_id(conversation.getConversation_id());
							uiConversation.setCurrent_user_id(conversation.getCurrent_user_id());
							uiConversation.setNotify(checkContent);
							DBStoreHelper.getInstance(activity).updateNotify(uiConversation);
							AppSessionState.getInstance().markInProgress();
							conversation.setNotify(checkContent);
							service.syncNotify(checkContent, conversation.getConversation_id(),
									new ToastCallBack(activity));
						}
					}
				});
			} else {
				notifyLayout.setVisibility(View.GONE);
			}
		} else {
			historyLayout.setVisibility(View.GONE);
			notifyLayout.setVisibility(View.GONE);
			// When the account is not followed but is auto-subscribed, the user can only enter the
			// chat, so the history row and notify switch stay hidden.
			if (autoSubscribed) {
				enterButton.setVisibility(View.VISIBLE);
				enterButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openConversation();
					}
				});
				operationButton.setVisibility(GONE);
			} else {
				enterButton.setVisibility(GONE);
				operationButton.setVisibility(View.VISIBLE);
				operationButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
				operationButton.setText(R.string.mx_add_star_to_personal_contact);
				operationButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// On success the owner is stored locally; then either the chat opens when
						// needBackToRoot is set, or the host activity finishes with RESULT_OK.
						service.setOcuSubscribedSync(true, owner.getPublic_person_id(),
								new ToastCallBack(activity,true,activity.getResources().getString(R.string.mx_warning_dialog_title),activity.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
									@Override
									public void success(Object result) {
										DBStoreHelper.getInstance(activity).insertOcuOwner(owner);
										if (needBackToRoot)
											openConversation();
										else
											activity.sendSuccessIntent();

									}

									@Override
									public void failure(MXError error) {
										super.failure(error);
									}
								});
					}
				});
			}
		}
	}

	/**
	 * Returns without doing anything if no user account is cached. With no owner it opens the star
	 * query screen. Otherwise it looks up the local conversation for the owner's public person id
	 * and the current identity: if found, it opens that conversation with FLAG_ACTIVITY_CLEAR_TOP;
	 * if not, it asks the server and opens the fetched conversation, and a null result opens
	 * nothing.
	 */
	protected void openConversation() {
		UserAccount userAccount = CacheManager.getInstance().getUserAccount();
		if (userAccount == null) {
			return;
		}
		int userID = userAccount.getCurrentIdentity().getId();
		if (owner == null) {
			Intent toContactQuery = new Intent(activity, ContactQueryByStarActivity.class);
			activity.startActivity(toContactQuery);
		} else {
			final Conversation personConv = DBStoreHelper.getInstance(activity.getBaseContext())
					.getConversationByGraphId(owner.getPublic_person_id(), userID, null);
			final Intent intent = new Intent(activity, ConversationActivity.class);
			// Passes needBackToRoot on to the conversation screen under the "conversation_back"
			// extra.
			intent.putExtra("conversation_back", needBackToRoot);
			if (personConv != null) {
				intent.putExtra("conversation_object", personConv);
				UiHelper.onConversationOpened(activity, personConv, intent);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			} else {
				new ConversationService().queryConversationByOcu(owner.getPublic_person_id(), new ToastCallBack(activity,false,activity.getResources().getString(R.string.mx_warning_dialog_title),activity.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
					@Override
					public void success(Object result) {
						Conversation fetchedConversation = (Conversation) result;
						if (fetchedConversation != null) {
							// This conversation came from the server, not the local database, so
							// it is flagged as a draft before it is opened; this path does not set
							// CLEAR_TOP.
							fetchedConversation.setDraft("true");
							intent.putExtra("conversation_object", fetchedConversation);
							activity.startActivity(intent);
						}
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
					}
				});
			}
		}
	}

	
	/**
	 * Uses the url exactly as given, with the kit's avatar display options and no server-host
	 * prefix.
	 */
	private void displayAvatar(String url, ImageView iv) {

		ImageLoader.getInstance().displayImage(url, iv, MXKit.getInstance().getAvatarDisplayImageOptions(),
				Constants.DEFAULT_IMAGE_LOADING_LISTENER);
	}

}
