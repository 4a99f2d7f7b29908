/*
 * Shows and edits the settings of one conversation, group or one-to-one, from the conversation,
 * member list and VIP list passed in the launching intent. handleIntentData fills the member and
 * VIP lists first, then initView reads mConversation and those lists to build two grids, the
 * switches and the click targets, so the order in onCreate matters. Grid taps reach SettingHandler
 * as numbered messages, and child screens report back through onActivityResult; each path edits
 * mConversation, the local database through DBStoreHelper and, where needed, the server through
 * ConversationService callbacks. Any such edit sets dataChanged, and leaving the screen then
 * returns the updated conversation with RESULT_OK.
 */
package com.welbefen.kit.internal.im;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.ConversationPeopleGridAdapter;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.view.ConversationSettingGridView;
import com.welbefen.kit.ui.contacts.MXContactsActivity;
import com.welbefen.kit.ui.widget.MXVariableTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Using to manage someone group chat or single chat setting.
 */
@SuppressLint("UseSparseArrays")
public class ConversationSettingActivity extends BaseActivity {

	/**
	 * Request codes for child screens; onActivityResult switches on these to decide how to merge
	 * each returned Intent.
	 */
	private static final int REQUEST_CONTACT_CHOICE = 1006;
	private static final int REQUEST_CHANGE_NAME = 1007;
	private static final int REQUEST_AT_PERSON = 1008;
	private static final int REQUEST_ALL_USERS = 1009;
	private static final int REQUEST_ANNOUNCE = 1010;
	private static final int REQUEST_MANAGEMENT = 1011;
	
	/**
	 * Negative person ids mark the add and remove tiles mixed into the grid lists; moveUserToFront
	 * keeps only ids above zero, so these never reach the stored member ids.
	 */
	public static int ADD_MEMBER_PLACEHOLDER_ID = -10001;
	public static int REMOVE_MEMBER_PLACEHOLDER_ID = -10002;

	public static int ADD_VIP_PLACEHOLDER_ID = -10003;
	public static int REMOVE_VIP_PLACEHOLDER_ID = -10004;

	/**
	 * Intent extra keys the caller uses to pass the full member list, the VIP list, the
	 * conversation and the read-only flag.
	 */
	public static final String EXTRA_ORG_PEOPLES_KEY = "setting_org_peoples";
	public static final String EXTRA_VIP_PEOPLES_KEY = "setting_vip_peoples";
	public static final String EXTRA_ORG_CONVERSATION_KEY = "setting_org_conversation";
	public static final String EXTRA_READONLY_KEY = "setting_readonly";

	/**
	 * Keys read from the announcement JSON returned by ConversationService.getAnnounce.
	 */
	public static final String EXTRA_NOTICE_ID_KEY = "notice_id";
	public static final String EXTRA_BODY_KEY = "body";
	public static final String EXTRA_UPDATED_AT_KEY = "updated_at";
	/**
	 * Grid of members plus add/remove tiles, backed by displayPeoples through memberAdapter.
	 */
	private ConversationSettingGridView memberGridView = null;

	private ImageButton leftbutton = null;

	private TextView system_titleName = null;
	private LinearLayout allUserLayout = null;
	private TextView allUserLabel = null;
	private LinearLayout nameChangeLayout = null;
	private LinearLayout fileImageLayout = null;
	private TextView nameText = null;

	private LinearLayout qrCodeLayout = null;
	private LinearLayout settingOneLayout = null;
	private LinearLayout settingTwoLayout = null;
	private RelativeLayout announceLayout;
	private LinearLayout groupManagementLayout;


	private MXVariableTextView announceDetailText = null;
	private MXVariableTextView announceNoneText = null;

	private LinearLayout topLayout = null;
	private Switch topSwitch = null;
	private LinearLayout notifyLayout = null;
	private Switch notifySwitch = null;

	private ConversationSettingGridView vipGridView = null;
	private TextView vipGridLabel = null;

	private LinearLayout addContactLayout = null;
	private Switch addContactSwitch = null;
	private LinearLayout exitBtnLayout = null;
	private TextView exitBtn = null;

	private Button enterGroupButton = null;

	/**
	 * displayPeoples is the list memberAdapter shows, at most 40 entries including tiles;
	 * orgPeoples is the full member list from the intent; orgPersonIds holds the same members as
	 * strings for contains checks.
	 */
	private List<ContactPeople> displayPeoples = new ArrayList<ContactPeople>();
	private List<ContactPeople> orgPeoples = null;
	private List<String> orgPersonIds = new ArrayList<String>();

	/**
	 * VIP counterparts of the member lists: vipDisplayPeoples adds the tiles, vipPeoples holds
	 * only VIPs who are still members, vipPersonIds their ids as strings.
	 */
	private List<ContactPeople> vipDisplayPeoples = new ArrayList<ContactPeople>();
	private List<ContactPeople> vipPeoples = null;
	private List<String> vipPersonIds = new ArrayList<String>();
	private ConversationPeopleGridAdapter memberAdapter = null;
	private ConversationPeopleGridAdapter vipAdapter = null;
	private ConversationService service = null;
	/**
	 * When true, editing controls stay hidden, the VIP list is never read and only the
	 * enter-conversation button is shown.
	 */
	private boolean readOnly = false;
	/**
	 * Set by every successful edit; the back button and the back key use it to choose between
	 * finishWithResult and a plain finish.
	 */
	private boolean dataChanged = false;

	private Conversation mConversation = null;

	/**
	 * Stays -999 when the cache has no account or identity, so creator checks against it then
	 * fail.
	 */
	private int currentUserID = -999;
	/**
	 * Result values handed back to the caller by finishWithResult.
	 */
	private int resultCode = RESULT_CANCELED;
	private Intent resultIntent = new Intent();

	private LinearLayout fileImageBellowLayout = null;
	private LinearLayout newMessageNoticeBellowLayout = null;

	/**
	 * Reads the intent before building views, then attaches memberAdapter to the displayPeoples
	 * list filled by handleIntentData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = new ConversationService();
		handleIntentData();
		initView();
		// The adapter holds the same list object, so later in-place changes to displayPeoples
		// followed by notifyDataSetChanged redraw the grid.
		memberAdapter = new ConversationPeopleGridAdapter(this, displayPeoples);
		// Grid taps are posted to this handler; see SettingHandler for the message codes.
		memberAdapter.setHandler(new SettingHandler());
		memberGridView.setAdapter(memberAdapter);
		memberAdapter.notifyDataSetChanged();

		AppSessionState.getInstance().markInProgress();
	}

	/**
	 * Loads the current user id, member list, conversation and VIP list from the intent, drops
	 * VIPs who are no longer members, and adds the add/remove tiles to both grid lists.
	 */
	@SuppressWarnings("unchecked")
	private void handleIntentData() {
		// currentUserID is later compared with the creator id to decide who may remove members or
		// edit an empty announcement.
		if (CacheManager.getInstance().getUserAccount() != null
				&& CacheManager.getInstance().getUserAccount().getCurrentIdentity() != null)
			currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();

		// Without a member list the method stops here, before mConversation and readOnly are read.
		orgPeoples = (List<ContactPeople>) this.getIntent().getSerializableExtra(EXTRA_ORG_PEOPLES_KEY);
		if(orgPeoples == null)
			return;

		// Null entries are skipped, so orgPersonIds may be shorter than orgPeoples.
		for (int i =0; i < orgPeoples.size(); i++){
			ContactPeople people = orgPeoples.get(i);
			if (people != null) {
				orgPersonIds.add(String.valueOf(people.getPerson_id()));
			}
		}

		// The grid shows at most the first 40 members; with 55 members only entries 0 to 39 are
		// copied.
		if(orgPeoples.size() >= 40)
			displayPeoples.addAll(orgPeoples.subList(0, 40));
		else
			displayPeoples.addAll(orgPeoples);

		mConversation = (Conversation) this.getIntent().getSerializableExtra(EXTRA_ORG_CONVERSATION_KEY);
		readOnly = this.getIntent().getBooleanExtra(EXTRA_READONLY_KEY, false);
		// VIP pruning and all tile insertion happen only on an editable screen; a read-only grid
		// shows plain members.
		if (!readOnly) {
			boolean needSave = false;
			List<ContactPeople> toBeRemoved = new ArrayList<ContactPeople>();
			vipPeoples = (List<ContactPeople>) getIntent().getSerializableExtra(EXTRA_VIP_PEOPLES_KEY);
			if (vipPeoples == null)
				return;

			// A VIP whose id is not among the members is queued for removal and needSave is set,
			// so the pruned list is written back below.
			for (int i =0; i < vipPeoples.size(); i++) {
				ContactPeople people = vipPeoples.get(i);
				if (people != null) {
					if (orgPersonIds.contains(String.valueOf(people.getPerson_id())))
						vipPersonIds.add(String.valueOf(people.getPerson_id()));
					else {
						needSave = true;
						toBeRemoved.add(people);
					}
				}
			}

			// Removal happens after the loop so vipPeoples is not changed while being indexed.
			vipPeoples.removeAll(toBeRemoved);

			vipDisplayPeoples.addAll(vipPeoples);


			// If displayPeoples is full(40) should remove the last item
			ContactPeople addMemberPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
			addMemberPlaceholder.setPerson_id(ADD_MEMBER_PLACEHOLDER_ID);
			// With 40 members, index 39 is dropped so that adding the add tile keeps the size at
			// 40.
			if(displayPeoples.size() == 40)
				displayPeoples.remove(39);
			displayPeoples.add(addMemberPlaceholder);

			// A remove tile is added only for the creator and only when the grid holds more than
			// the add tile and one member. Example with 40 members: 39 members plus add tile make
			// 40, so index 38 (the last member) is dropped and the remove tile brings the size
			// back to 40.
			if(displayPeoples.size() > 2 && mConversation.getCreator_id() == currentUserID) {
				if(displayPeoples.size() == 40)
					displayPeoples.remove(38);
				ContactPeople removeMemberPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
				removeMemberPlaceholder.setPerson_id(REMOVE_MEMBER_PLACEHOLDER_ID);
				displayPeoples.add(removeMemberPlaceholder);
			}



			// The VIP grid always has an add tile, and gets a remove tile only when at least one
			// VIP is listed before it.
			ContactPeople addVipPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
			addVipPlaceholder.setPerson_id(ADD_VIP_PLACEHOLDER_ID);
			vipDisplayPeoples.add(addVipPlaceholder);

			if (vipDisplayPeoples.size() > 1) {
				ContactPeople removeVipPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
				removeVipPlaceholder.setPerson_id(REMOVE_VIP_PLACEHOLDER_ID);
				vipDisplayPeoples.add(removeVipPlaceholder);
			}

			// Stores the pruned VIP ids. Passing -1 drops no id from the joined string in this
			// call, so ["5","9"] becomes "5,9", which is saved with the conversation.
			if(needSave) {
				dataChanged = true;
				String[] vipIds = vipPersonIds.toArray(new String[vipPersonIds.size()]);
				mConversation.setVip_ids(removeVipFromIds(vipIds, -1));
				DBStoreHelper.getInstance(this).saveConversation(mConversation, false);
			}
		}
	}

	/**
	 * Inflates the layout and binds every row; which rows appear depends on isMultiUser, readOnly,
	 * isDraft and the kit configuration.
	 */
	private void initView() {
		setContentView(R.layout.mx_conversation_message_setting);

		this.announceDetailText = (MXVariableTextView) findViewById(R.id.ll_mx_group_settings_announce_detail);
		this.announceNoneText = (MXVariableTextView) findViewById(R.id.ll_mx_group_settings_announce_none);

		memberGridView = (ConversationSettingGridView) findViewById(R.id.mx_gridview);

		leftbutton = (ImageButton) findViewById(R.id.title_left_button);
		this.fileImageBellowLayout = (LinearLayout) findViewById(R.id.mx_line_file_image_bellow);
		this.newMessageNoticeBellowLayout = (LinearLayout) findViewById(R.id.mx_line__new_message_notice_bellow);
		leftbutton.setVisibility(View.VISIBLE);
		// Same choice as onKeyDown for the back key, so both exits report edits to the caller.
		leftbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dataChanged)
					finishWithResult(mConversation);
				else
					finish();
			}
		});

		system_titleName = (TextView) findViewById(R.id.title_name);
		allUserLayout = (LinearLayout) findViewById(R.id.conversatin_alluser_layout);
		allUserLabel = (TextView) findViewById(R.id.conversatin_alluser_label);
		fileImageLayout = (LinearLayout) findViewById(R.id.conversatin_file_image_layout);
		fileImageLayout.setVisibility(View.VISIBLE);
		fileImageLayout.setSelected(true);

		// The files and images screen receives only the conversation id.
		fileImageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ConversationSettingActivity.this, ConversationFileAndImageActivity.class);
				intent.putExtra("Conversation_id", mConversation
						.getConversation_id());
				startActivity(intent);
			}
		});

		// Group chats show the member count in the title and the all-users label; with 12 ids in
		// orgPersonIds the title ends in "(12)".
		if (mConversation.isMultiUser()) {
			StringBuffer changeNameLabel = new StringBuffer(getString(R.string.mx_message_setting_title));
			changeNameLabel.append("(").append(orgPersonIds.size()).append(")");
			system_titleName.setText(changeNameLabel.toString());
			allUserLabel.setText(String.format(getString(R.string.mx_message_setting_alluser_label),
					orgPersonIds.size()));
			allUserLayout.setSelected(true);
			allUserLayout.setVisibility(View.VISIBLE);
			allUserLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(ConversationSettingActivity.this, ConversationSettingAllUserActivity.class);
					// The cast selects the Serializable overload of putExtra, since the field is
					// declared as a List.
					intent.putExtra("conversation_users_key", (Serializable) orgPeoples);
					intent.putExtra("conversation_key", mConversation);
					// The child screen is told whether the current user created the group.
					intent.putExtra("conversation_is_admin", mConversation.getCreator_id() == currentUserID);
					startActivityForResult(intent, REQUEST_ALL_USERS);
				}
			});

			// Loads the announcement asynchronously; on success the id, update time and body are
			// stored on mConversation and the detail or placeholder text is shown.
			this.service.getAnnounce(mConversation.getConversation_id(), new ToastCallBack(this, false, null, null) {
				@Override
				public void success(Object t) {
					super.success(t);
					// obtain & save announce to conversation
					JSONObject noticeJson = (JSONObject) t;
					String announceIdSerialized = noticeJson.getString(EXTRA_NOTICE_ID_KEY);
					// A missing id leaves the conversation's current announcement id unchanged.
					if(announceIdSerialized != null) {
						mConversation.setmConversationAnnounceId(Integer.parseInt(announceIdSerialized));
					}
					String lastUpdatedAt = noticeJson.getString(EXTRA_UPDATED_AT_KEY);
					mConversation.setmStrConversationUpdatedAt(lastUpdatedAt);
					String announceContent = noticeJson.getString(EXTRA_BODY_KEY);
					mConversation.setmStrConversationAnnounce(announceContent);

					// update UI
					if(announceContent != null && !"".equals(announceContent)) {
						ConversationSettingActivity.this.announceDetailText.setVisibility(View.VISIBLE);
						ConversationSettingActivity.this.announceDetailText.setText(announceContent);
					}
					else{
						ConversationSettingActivity.this.announceDetailText.setVisibility(View.GONE);
						announceNoneText.setText(R.string.mx_conversation_announce_unsettled);
					}
				}

				@Override
				public void failure(MXError error) {
					super.failure(error);
				}
			});
		} else {
			// One-to-one chats get the private title, no all-users row and no divider lines below
			// the files and notice rows.
			system_titleName.setText(R.string.mx_message_setting_title_private);
			allUserLayout.setVisibility(View.GONE);
			this.fileImageBellowLayout.setVisibility(View.GONE);
			this.newMessageNoticeBellowLayout.setVisibility(View.GONE);
		}

		// Renaming, QR code, announcement, group management and exit are offered only for editable
		// group chats.
		if (mConversation.isMultiUser() && !readOnly) {
			nameChangeLayout = (LinearLayout) findViewById(R.id.conversatin_name_change_layout);
			
			nameChangeLayout.setSelected(true);
			nameChangeLayout.setVisibility(View.VISIBLE);
			
			nameText = (TextView) findViewById(R.id.conversatin_name);
			// A conversation with no name shows the "unnamed" label instead.
			if(mConversation.getConversation_name() != null)
				nameText.setText(mConversation.getConversation_name());
			else
				nameText.setText(getString(R.string.mx_work_circle_setting_unname));

			nameChangeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(ConversationSettingActivity.this, ConversationSettingChangeNameActivity.class);
					if (mConversation.getConversation_name() != null)
						intent.putExtra("Conversation_name", mConversation.getConversation_name());
					intent.putExtra("Conversation_id", mConversation.getConversation_id());
					startActivityForResult(intent, REQUEST_CHANGE_NAME);
				}
			});

			this.settingOneLayout = (LinearLayout) findViewById(R.id.mx_view_conversation_setting_one);
			this.settingOneLayout.setVisibility(View.VISIBLE);
			this.settingTwoLayout = (LinearLayout) findViewById(R.id.mx_view_conversation_setting_two);
			this.settingTwoLayout.setVisibility(View.VISIBLE);

			qrCodeLayout = (LinearLayout) findViewById(R.id.conversatin_qrcode_layout);
			
			qrCodeLayout.setSelected(true);
			qrCodeLayout.setVisibility(View.VISIBLE);
			qrCodeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(ConversationSettingActivity.this, ConversationSettingQRCodeActivity.class);
					intent.putExtra("conversation", mConversation);
					// With no group name the QR screen gets the other user's name.
					if (mConversation.getConversation_name() != null)
						intent.putExtra("Conversation_name", mConversation
								.getConversation_name());
					else
						intent.putExtra("Conversation_name", mConversation
								.getInterlocutor_user_name());

					intent.putExtra("Conversation_avatar", mConversation
							.getAvatar_url());
					intent.putExtra("Conversation_id", mConversation
							.getConversation_id());
					startActivity(intent);
				}
			});

			announceLayout = (RelativeLayout) findViewById(R.id.rl_mx_conversation_messagae_setting_announce);

			announceLayout.setSelected(true);
			announceLayout.setVisibility(View.VISIBLE);
			announceLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Only the creator may edit an empty announce
					if(announceDetailText.getText() != null && !"".equals(announceDetailText.getText())
							|| mConversation.getCreator_id() == currentUserID)
					{
						// The stored update time is reformatted for display before it is passed to
						// the announcement screen.
						String strAnnounceUpdatedAt = DateUtils.formatDateString(mConversation.getmStrConversationUpdatedAt(), "yyyy.MM.dd HH:mm");
						Intent intent = new Intent(ConversationSettingActivity.this, ConversationAnnounceActivity.class);
						intent.putExtra("Conversation_id", mConversation.getConversation_id());
						intent.putExtra("Conversation_creator_id", mConversation.getCreator_id());
						intent.putExtra("Conversation_updated_at", strAnnounceUpdatedAt);
						// The current announcement text is passed under the key
						// "Conversation_name".
						intent.putExtra("Conversation_name", announceDetailText.getText());
						startActivityForResult(intent, REQUEST_ANNOUNCE);
					}
					else {
						Toast.makeText(ConversationSettingActivity.this, R.string.mx_conversation_announce_modify_permission, Toast.LENGTH_LONG).show();
					}
				}
			});

			// Visibility of this row is not set here; onActivityResult shows or hides it after a
			// management result, by whether the current user is the creator.
			groupManagementLayout = (LinearLayout) findViewById(R.id.ll_mx_conversation_messagae_setting_group_mangagement);

			groupManagementLayout.setSelected(true);
			groupManagementLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(ConversationSettingActivity.this, ConversationManagementActivity.class);
					intent.putExtra("conversation", mConversation);
					intent.putExtra("contact_peoples", (Serializable)orgPeoples);
					startActivityForResult(intent, REQUEST_MANAGEMENT);
				}
			});

			exitBtnLayout = (LinearLayout) findViewById(R.id.exit_btn_layout);
			exitBtnLayout.setVisibility(View.VISIBLE);
			
			exitBtn = (TextView) findViewById(R.id.exit_btn);
			// Exit goes through a confirmation dialog before anything is deleted.
			exitBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showExitDialog();
				}
			});
		}

		// Read-only screens offer only a button that opens the conversation itself.
		if (readOnly) {
			enterGroupButton = (Button) findViewById(R.id.enter_group_conversation);
			findViewById(R.id.enter_group_conversation_container).setVisibility(View.VISIBLE);
			enterGroupButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					openConversation(mConversation);
				}
			});
		} else {
			topLayout = (LinearLayout) findViewById(R.id.conversatin_top_layout);
			notifyLayout = (LinearLayout) findViewById(R.id.conversatin_notify_layout);
			// Draft conversations hide the pin and notify rows; their switches and the VIP grid
			// are then never bound.
			if (mConversation.isDraft()) {
				topLayout.setVisibility(View.GONE);
				notifyLayout.setVisibility(View.GONE);
			} else {
				topLayout.setVisibility(View.VISIBLE);
				topSwitch = (Switch) findViewById(R.id.conversatin_top_check);

				if (mConversation.isTop())
					topSwitch.setChecked(true);

				// The new checked value is not passed on; DBStoreHelper.toggleTop receives only
				// the conversation.
				topSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						dataChanged = true;
						DBStoreHelper.getInstance(ConversationSettingActivity.this).toggleTop(mConversation);
					}
				});

				notifyLayout.setVisibility(View.VISIBLE);

				notifySwitch = (Switch) findViewById(R.id.conversatin_notify_check);
				// The switch starts from the stored notify flag before its listener is attached,
				// so this initial setChecked does not fire it.
				notifySwitch.setChecked(mConversation.isNotify());

				// vipAdapter is created only on this path, so VIP handler messages rely on a
				// non-draft editable screen.
				vipGridView = (ConversationSettingGridView) findViewById(R.id.vip_grid);
				vipGridLabel = (TextView) findViewById(R.id.vip_grid_label);
				vipAdapter = new ConversationPeopleGridAdapter(this, vipDisplayPeoples);
				vipAdapter.setHandler(new SettingHandler());
				// Select mode is enabled on the VIP adapter only, not on the member grid.
				vipAdapter.setSelectMode(true);
				vipGridView.setAdapter(vipAdapter);
				vipAdapter.notifyDataSetChanged();

				notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						// Offline, the switch is put back to its previous state. The listener is
						// detached first because setChecked would otherwise call it again and
						// repeat the toast; it is reattached afterwards.
						if (!UiHelper.isNetworkAvailable(ConversationSettingActivity.this)) {
							UiHelper.showToastRes(ConversationSettingActivity.this, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
							arg0.setOnCheckedChangeListener(null);
							arg0.setChecked(!arg1);
							arg0.setOnCheckedChangeListener(this);
							return;
						}

						// The VIP grid is only shown for muted group conversations
						dataChanged = true;
						// The flag is stored as the string "true" or "false"; the same string goes
						// to the conversation, the database and the server.
						String notifyString = String.valueOf(notifySwitch.isChecked());
						// Turning notifications off in a group shows the VIP grid; turning them
						// on, or any one-to-one chat, hides it.
						if (Boolean.parseBoolean(notifyString) == false && mConversation.isMultiUser()) {
							vipGridView.setVisibility(View.VISIBLE);
							vipGridLabel.setVisibility(View.VISIBLE);
						} else {
							vipGridView.setVisibility(View.GONE);
							vipGridLabel.setVisibility(View.GONE);
						}

						// Local state and database are updated before the server request is sent;
						// the request result only surfaces through ToastCallBack.
						mConversation.setNotify(notifyString);
						DBStoreHelper.getInstance(ConversationSettingActivity.this).updateNotify(mConversation);
						AppSessionState.getInstance().markInProgress();
						service.syncNotify(notifyString, mConversation.getConversation_id(),
								new ToastCallBack(ConversationSettingActivity.this));
					}
				});
				// The add-to-contacts switch appears only for group chats when the kit
				// configuration enables contact multi-chat.
				if (mConversation.isMultiUser() && MXKit.getInstance().getKitConfiguration().isContactMultiChat()) {
					addContactLayout = (LinearLayout) findViewById(R.id.conversatin_add_contact_layout);
					addContactLayout.setVisibility(View.VISIBLE);
					addContactSwitch = (Switch) findViewById(R.id.conversatin_add_contact_check);
					// Any state above 1 shows as checked; the listener writes 3 when checked and 1
					// when unchecked, so state 3 reads back as on and state 1 as off.
					addContactSwitch.setChecked(mConversation.getState() > 1);
					addContactSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
							// Same offline revert as the notify switch, with the listener detached
							// during the reset.
							if (!UiHelper.isNetworkAvailable(ConversationSettingActivity.this)) {
								UiHelper.showToastRes(ConversationSettingActivity.this, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
								arg0.setOnCheckedChangeListener(null);
								arg0.setChecked(!arg1);
								arg0.setOnCheckedChangeListener(this);
								return;
							}
							dataChanged = true;
							if (arg1) {
								mConversation.setState(3);
								service.setMultiConversation(true, mConversation.getConversation_id(), new ToastCallBack(ConversationSettingActivity.this));
							} else {
								mConversation.setState(1);
								service.setMultiConversation(false, mConversation.getConversation_id(), new ToastCallBack(ConversationSettingActivity.this));
							}

							// The database is updated right after the server request is started,
							// without waiting for its result.
							DBStoreHelper.getInstance(ConversationSettingActivity.this).updateState(mConversation);
						}
					});

					// The only place that shows the VIP grid at start-up: a muted conversation
					// with the multi-chat option on.
					if (!mConversation.isNotify()) {
						vipGridView.setVisibility(View.VISIBLE);
						vipGridLabel.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Confirms leaving the group; on OK the conversation is deleted through the service and, on
	 * success, the kit returns to its main screen.
	 */
	private void showExitDialog() {
		new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.mx_conversation_muti_exit))
				.setPositiveButton(getResources().getString(R.string.mx_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						service.deleteConversationLocally(mConversation, new ToastCallBack(
								ConversationSettingActivity.this, true,
								getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(
										R.string.mx_warning_dialog_in_progress)) {

							@Override
							public void success(Object result) {
								MXKit.getInstance().switchToMainScreen(mContext);
							}

							@Override
							public void failure(MXError error) {
								super.failure(error);
							}
						});
					}
				}).setNegativeButton(getResources().getString(R.string.mx_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Cancel only closes the dialog; nothing is changed.
						arg0.dismiss();
					}
				}).show();
	}

	private void openPersonDetail(int personId) {
		UiHelper.openPersonDetail(this, personId);
	}

	/**
	 * Rebuilds the title and all-users label from a count; with count 7 in a group the title
	 * becomes the group title followed by "(7)".
	 */
	private void updateMemberCount(int count) {
		StringBuffer changeNameLabel = new StringBuffer();
		if (mConversation.isMultiUser())
			changeNameLabel.append(getString(R.string.mx_message_setting_title));
		else
			changeNameLabel.append(getString(R.string.mx_message_setting_title_private));
		changeNameLabel.append("(").append(count).append(")");
		system_titleName.setText(changeNameLabel.toString());
		allUserLabel.setText(String.format(getString(R.string.mx_message_setting_alluser_label), count));
	}

	/**
	 * Drops the first orgPeoples entry with userId and returns the other ids joined by commas;
	 * ["3","7","9"] with 7 gives "3,9". Every id string must parse as an int.
	 */
	private String removeUserFromIds(String[] userIds, int userId) {
		for (int i = 0; i < orgPeoples.size(); i++) {
			if (orgPeoples.get(i).getPerson_id() == userId) {
				orgPeoples.remove(i);
				break;
			}
		}

		StringBuffer interlocutorUserIds = new StringBuffer();
		for (int i = 0; i < userIds.length; i++) {
			if (userId != Integer.parseInt(userIds[i])) {
				interlocutorUserIds.append(userIds[i]).append(",");
			}
		}

		String interlocutors = interlocutorUserIds.toString();
		// Trims the trailing comma; when no id is kept the result is the empty string.
		if (interlocutors.indexOf(",") != -1)
			interlocutors = interlocutors.substring(0, interlocutors.length() - 1);
		return interlocutors;
	}

	/**
	 * Same as removeUserFromIds but for vipPeoples; ["5","9"] with 9 gives "5" and removes that
	 * VIP entry.
	 */
	private String removeVipFromIds(String[] vipIds, int userId) {
		for (int i = 0; i < vipPeoples.size(); i++) {
			if (vipPeoples.get(i).getPerson_id() == userId) {
				vipPeoples.remove(i);
				break;
			}
		}

		StringBuffer interlocutorUserIds = new StringBuffer();
		for (int i = 0; i < vipIds.length; i++) {
			if (userId != Integer.parseInt(vipIds[i])) {
				interlocutorUserIds.append(vipIds[i]).append(",");
			}
		}

		String interlocutors = interlocutorUserIds.toString();
		if (interlocutors.indexOf(",") != -1)
			interlocutors = interlocutors.substring(0, interlocutors.length() - 1);
		return interlocutors;
	}

	/**
	 * Merges the result of each child screen into mConversation, the grids and the database; a
	 * result without data is ignored whatever its code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data == null) {
			return;
		}
		switch (requestCode) {
			// An empty or missing name leaves the current name untouched.
			case REQUEST_CHANGE_NAME:
				String changedName = data.getStringExtra("Conversation_name");
				if (changedName != null && !"".equals(changedName)) {
					nameText.setText(changedName);
					dataChanged = true;
					mConversation.setConversation_name(changedName);
				}
				break;

			// Keeps only chosen persons who are not already members; if every choice is a member
			// nothing happens.
			case REQUEST_CONTACT_CHOICE:
				ContactsResult contactsResult = (ContactsResult) data
						.getSerializableExtra("result_for_choice");
				List<WBPersonPO> persons = contactsResult.getPersonResult();
				List<String> onlyNewPersonIds = new ArrayList<String>();
				final List<WBPersonPO> onlyNewPersons = new ArrayList<WBPersonPO>();
				for (int i = 0; i < persons.size(); i++) {
					String id = String.valueOf(persons.get(i).getId());
					if (!orgPersonIds.contains(id)) {
						onlyNewPersonIds.add(id);
						onlyNewPersons.add(persons.get(i));
					}
				}

				if (onlyNewPersonIds.isEmpty()) {
					return;
				}
				// A draft has no server group yet, so a new group is created from the current
				// user, the new picks and the existing members; with user 1, new ["8"] and members
				// ["4"] the id string is "1,8,4".
				if (mConversation.isDraft()) {
					onlyNewPersonIds.addAll(orgPersonIds);
					StringBuffer strPersonIds = new StringBuffer(
							String.valueOf(currentUserID));
					for (String personId : onlyNewPersonIds)
						strPersonIds.append(",").append(personId);

					service.createMultiConversation(strPersonIds.toString(), null,
							new ToastCallBack(this, true, getString(R.string.mx_warning_dialog_title),
									getString(R.string.mx_dialog_group_chat_creating)) {

								@Override
								public void success(Object t) {
									// A null result counts as a failed creation and shows a toast.
									if (t == null) {
										UiHelper.showToast(ConversationSettingActivity.this, getString(
												R.string.mx_dialog_group_chat_creat_fail_warnning), Toast.LENGTH_SHORT);
										return;
									}
									Conversation conv = (Conversation) t;

									// Should not include current conversation.
									if (conv.getConversation_id() != mConversation.getConversation_id()) {
										DBStoreHelper.getInstance(mContext).saveConversation(conv, true);
										openConversation(conv);
									}
								}

								@Override
								public void failure(MXError error) {
									super.failure(error);
								}
							});
				} else {
					// An existing group gets only the new ids invited.
					service.inviteMembers(mConversation.getConversation_id(), onlyNewPersonIds, new ToastCallBack(
							this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources()
									.getString(R.string.mx_warning_dialog_in_progress)) {

						@Override
						public void success(Object t) {
							if(t == null)
								return;

							Conversation convers = ((Conversation) t);
							// If the server answers with a different conversation, that one is
							// saved and opened instead of updating this screen.
							if (convers.getConversation_id() != mConversation.getConversation_id()) {
								DBStoreHelper.getInstance(mContext).saveConversation(convers, true);
								openConversation(convers);
							} else {
								dataChanged = true;
								// The returned object replaces mConversation, so the current
								// notify, pin and state values are copied onto it first.
								convers.setNotify(mConversation.getNotify());
								convers.setTop_at(mConversation.getTop_at());
								convers.setState(mConversation.getState());
								mConversation = convers;
								
								// The member lists are rebuilt from the returned id string through
								// PersonCache, so members missing from the cache are not shown.
								List<ContactPeople> membersPeoples = parseContactPeoples(mConversation
										.getInterlocutor_user_ids());
								
								orgPeoples.clear();
								orgPeoples.addAll(membersPeoples);
								displayPeoples.clear();

								// At most 39 members here, leaving room for the add tile. For the
								// creator with 39 or more members the size reaches 40 and index 38
								// is dropped for the remove tile: 38 members, add tile, remove
								// tile.
								if(orgPeoples.size() >= 39)
									displayPeoples.addAll(orgPeoples.subList(0, 39));
								else
									displayPeoples.addAll(orgPeoples);

								ContactPeople addMemberPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
								addMemberPlaceholder.setPerson_id(ADD_MEMBER_PLACEHOLDER_ID);
								displayPeoples.add(addMemberPlaceholder);

								if(mConversation.getCreator_id() == currentUserID) {
									if(displayPeoples.size() == 40)
										displayPeoples.remove(38);
									ContactPeople removeMemberPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
									removeMemberPlaceholder.setPerson_id(REMOVE_MEMBER_PLACEHOLDER_ID);
									displayPeoples.add(removeMemberPlaceholder);
								}
								memberAdapter.notifyDataSetChanged();
								if (mConversation.isMultiUser()) {
									updateMemberCount(membersPeoples.size());
								}
								
								// orgPersonIds is extended only by the new ids rather than rebuilt
								// from the returned member list.
								orgPersonIds.addAll(onlyNewPersonIds);

								// Add audit message.
								if(mConversation.isInvite() && mConversation.getCreator_id() != currentUserID)
									sendAuditMessage(mConversation, onlyNewPersons);
							}

							// Drops the cached image at server host plus avatar URL so the group
							// avatar is loaded again.
							UiHelper.removeImageCache(MXKit.getInstance().getKitConfiguration().getServerHost()
									+ mConversation.getAvatar_url());
						}

						@Override
						public void failure(MXError error) {
							super.failure(error);
						}
					});
				}
				break;
			// A person already listed as VIP is ignored without a server call.
			case REQUEST_AT_PERSON:
				final ContactPeople selectedPerson = (ContactPeople) data.getSerializableExtra("conversation_people_result");
				if (vipPersonIds.contains(String.valueOf(selectedPerson.getPerson_id())))
					return;

				service.addVip(mConversation.getConversation_id(), selectedPerson.getPerson_id(),
						new ToastCallBack(this, true, getResources().getString(R.string.mx_warning_dialog_title),
								getResources().getString(R.string.mx_warning_dialog_in_progress)) {
							@Override
							public void success(Object t) {
								// On success the VIP grid is rebuilt; the remove tile is always
								// added here because at least one VIP now exists.
								vipPeoples.add(selectedPerson);
								vipDisplayPeoples.clear();
								vipDisplayPeoples.addAll(vipPeoples);
								ContactPeople addVipPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
								addVipPlaceholder.setPerson_id(ADD_VIP_PLACEHOLDER_ID);
								vipDisplayPeoples.add(addVipPlaceholder);
								
								ContactPeople removeVipPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
								removeVipPlaceholder.setPerson_id(REMOVE_VIP_PLACEHOLDER_ID);
								vipDisplayPeoples.add(removeVipPlaceholder);
								
								vipPersonIds.add(String.valueOf(selectedPerson.getPerson_id()));
								vipAdapter.notifyDataSetChanged();
								dataChanged = true;
								// The VIP is added to the conversation's own id list and the
								// conversation is saved so the database matches the grid.
								mConversation.addVip(String.valueOf(selectedPerson.getPerson_id()));
								DBStoreHelper.getInstance(mContext).saveConversation(mConversation, false);
							}

							@Override
							public void failure(MXError error) {
								super.failure(error);
							}
						});
				break;
			// The all-users screen counts only with RESULT_OK; a returned conversation replaces
			// the current one before the member lists are rebuilt from its ids.
			case REQUEST_ALL_USERS:
				if(resultCode == RESULT_OK)
				{
					this.dataChanged = true;
					final Serializable conversationSt = data.getSerializableExtra("conversation_result_key");
					if(conversationSt != null) {
						this.mConversation = (Conversation) conversationSt;
					}
					final List<ContactPeople> membersPeoples = this.parseContactPeoples(mConversation.getInterlocutor_user_ids());

					this.orgPeoples.clear();
					this.orgPeoples.addAll(membersPeoples);
					this.displayPeoples.clear();

					// Same 39-member cap and creator remove-tile rule as after an invite.
					if(this.orgPeoples.size() >= 39)
						this.displayPeoples.addAll(this.orgPeoples.subList(0, 39));
					else
						this.displayPeoples.addAll(this.orgPeoples);

					ContactPeople addMemberPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
					addMemberPlaceholder.setPerson_id(ADD_MEMBER_PLACEHOLDER_ID);
					displayPeoples.add(addMemberPlaceholder);

					if(this.mConversation.getCreator_id() == currentUserID) {
						if(displayPeoples.size() == 40)
							displayPeoples.remove(38);
						ContactPeople removeMemberPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
						removeMemberPlaceholder.setPerson_id(REMOVE_MEMBER_PLACEHOLDER_ID);
						displayPeoples.add(removeMemberPlaceholder);
					}
					this.memberAdapter.notifyDataSetChanged();
					if(this.mConversation.isMultiUser())
						updateMemberCount(membersPeoples.size());
				}
				break;
			// A non-empty announcement is shown, stored on the conversation and broadcast for
			// message views; an empty one only resets the views and sets no dataChanged.
			case ConversationSettingActivity.REQUEST_ANNOUNCE:
				// save the returned announce to the conversation and update the UI
				final String announce_body = data.getStringExtra("Conversation_announce");
				if(announce_body != null && !"".equals(announce_body)) {
					this.announceDetailText.setText(announce_body);
					this.dataChanged = true;
					this.mConversation.setmStrConversationAnnounce(announce_body);
					this.announceDetailText.setVisibility(View.VISIBLE);
					this.announceNoneText.setText("");
					Intent intent = new Intent("com.welbefen.action.message.refresh");
					sendBroadcast(intent);
				}
				else{
					this.announceDetailText.setVisibility(View.GONE);
					this.announceDetailText.setText("");
					this.announceNoneText.setText(R.string.mx_conversation_announce_unsettled);
				}
				break;
			case REQUEST_MANAGEMENT:
				// Both extras default to 0. The conversation is reloaded from the database, and
				// the management row is shown only if the current user is still the creator.
				int conversationId = data.getIntExtra("conversation_id", 0);
				int userId = data.getIntExtra("contact_user_id", 0);

				mConversation = DBStoreHelper.getInstance(this).getConversationById(conversationId, currentUserID);
				if(mConversation.getCreator_id() == currentUserID)
					groupManagementLayout.setVisibility(View.VISIBLE);
				else
					groupManagementLayout.setVisibility(View.GONE);

				// With no user id in the result only the conversation and the management row are
				// refreshed.
				if (userId == 0)
					return;

				// Remove tiles are taken out of the grid list before one member is moved to the
				// front.
				for (int i = 0; i < displayPeoples.size(); i++) {
					int personId = displayPeoples.get(i).getPerson_id();
					if (personId == REMOVE_MEMBER_PLACEHOLDER_ID || personId == REMOVE_VIP_PLACEHOLDER_ID)
						displayPeoples.remove(i);
				}

				moveUserToFront(userId);
				break;
		}
	}

	/**
	 * Moves one member to the grid's first slot and stores the resulting member order as the
	 * conversation's id list.
	 */
	private void moveUserToFront(int userId) {
		int currentPos = 0;

		// If userId is not in the grid, currentPos stays 0 and the swap leaves the list unchanged.
		for (int i = 0; i < displayPeoples.size(); i++) {
			if (displayPeoples.get(i).getPerson_id() == userId) {
				currentPos = i;
				break;
			}
		}

		// A swap, not a shift: grid [3,7,9,add] with userId 9 becomes [9,7,3,add].
		Collections.swap(displayPeoples, 0, currentPos);
		memberAdapter.setData(displayPeoples);
		memberAdapter.notifyDataSetChanged();
		List<Integer> userIds = new ArrayList<Integer>();
		for (ContactPeople people: displayPeoples) {
			// Tiles carry negative ids, so only real members are collected here.
			if (people.getPerson_id() > 0) {
				userIds.add(people.getPerson_id());
			}
		}
		// Members beyond the grid are appended so that none are lost.
		for (ContactPeople people: orgPeoples) {
			if (people != null && people.getPerson_id() > 0 && !userIds.contains(people.getPerson_id())) {
				userIds.add(people.getPerson_id());
			}
		}

		// Continuing the example with members [3,7,9,12], the ids joined are 9,7,3,12; the new
		// order is written to the database and reported on exit.
		mConversation.setInterlocutor_user_ids(StringUtils.joinList(userIds));
		DBStoreHelper.getInstance(this).updateInterlocutorUserIds(mConversation);
		dataChanged = true;
	}

	/**
	 * Builds a system message naming the persons awaiting approval and adds it to the database and
	 * the in-memory cache.
	 */
	private void sendAuditMessage(Conversation conv, List<WBPersonPO> auditPersons) {
		DBStoreHelper dbStore = DBStoreHelper.getInstance(this);
		ConversationMessage mes = MXUIEngine.getInstance().getChatManager().createSystemMessage(this, conv,
				String.format(getString(R.string.mx_label_group_wait_audit), joinPersonNames(auditPersons)));

		// The id returned by the insert is set on the message before it becomes the conversation's
		// last message and is cached.
		int currentMessageId = dbStore.insertMessageRaw(mes);
		mes.setId(currentMessageId);
		dbStore.updateLastMessage(mes, mes.getConversation_id(), currentUserID);
		MessageCache.getInstance().addMessageToEnd(mes);
		AppSessionState.getInstance().markInProgress();
	}

	/**
	 * Returns null for a null list; otherwise the names in list order, joined by
	 * StringUtils.joinList.
	 */
	private String joinPersonNames(List<WBPersonPO> list) {
		if (list == null)
			return null;

		List<String> names = new ArrayList<String>();
		for (WBPersonPO person: list) {
			names.add(person.getName());
		}

		return StringUtils.joinList(names);
	}
	/**
	 * Puts the conversation in the result Intent, broadcasts a conversation-list refresh and
	 * closes the screen.
	 */
	private void finishWithResult(Conversation conv) {
		resultCode = RESULT_OK;
		resultIntent.putExtra("conversation_object", conv);
		setResult(resultCode, resultIntent);

		Intent intent = new Intent("com.welbefen.action.conversationList.refresh");
		sendBroadcast(intent);

		finish();
	}

	/**
	 * Opens the chat for a conversation; FLAG_ACTIVITY_CLEAR_TOP closes the activities above an
	 * existing instance of that chat screen in the task.
	 */
	private void openConversation(Conversation conversation) {
		Intent intent = new Intent(this, ConversationActivity.class);
		UiHelper.onConversationOpened(this, conversation, intent);
		intent.putExtra("conversation_object", conversation);
		intent.putExtra("conversation_back", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Returns null for a null or empty string. An id missing from PersonCache is skipped, so the
	 * list may hold fewer entries than ids.
	 */
	private List<ContactPeople> parseContactPeoples(String interlocutors) {
		if (interlocutors == null || "".equals(interlocutors))
			return null;

		List<ContactPeople> membersPeoples = new ArrayList<ContactPeople>();
		// Members are returned in the order of the id string, which moveUserToFront and the invite
		// path rely on for grid order.
		String[] members = interlocutors.split(",");
		for (int i = 0; i < members.length; i++) {
			ContactPeople user = null;
			CachePerson cp = PersonCache.getInstance().getPersonById(this, members[i]);
			if (cp != null) {
				user = new ContactPeople(IContact.ContactType.PEOPLE);
				user.setAvatar_url(cp.getAvatarUrlForDB());
				user.setPerson_id(cp.getPersonID());
				user.setPerson_name(cp.getName());
				membersPeoples.add(user);
			}
		}

		return membersPeoples;
	}

	/**
	 * Receives grid taps: 0 opens the contact picker, 1 opens a person's details, 2 removes a
	 * member, 3 opens the VIP picker and 4 removes a VIP. For codes 1, 2 and 4, msg.obj holds the
	 * person id as a String.
	 */
	class SettingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Multi-choice picker with current members preselected; the choice returns as
					// REQUEST_CONTACT_CHOICE.
					ContactsParams params = new ContactsParams.Builder()
										.setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE)
										.setSelectedPersons(orgPersonIds)
										.setJudgeImPermission(true)
										.build(ConversationSettingActivity.this);

					MXContactsActivity.startContactActivityForResult(
							ConversationSettingActivity.this,
							params,
							REQUEST_CONTACT_CHOICE );
					break;
				case 1:
					int personId = Integer.parseInt((String) msg.obj);
					openPersonDetail(personId);
					break;
				case 2:
					final int personId_delete = Integer.parseInt((String) msg.obj);
					// The current user cannot remove themselves; leaving is done through the exit
					// dialog.
					if (personId_delete == currentUserID) {
						UiHelper.showToast(ConversationSettingActivity.this, getString(R.string.mx_toast_cannot_remove_self), Toast.LENGTH_SHORT);
						return;
					}

					service.deletePeople(mConversation.getConversation_id(), personId_delete,
							new ToastCallBack(ConversationSettingActivity.this, true, getString(R.string.mx_warning_dialog_title), getString(R.string.mx_warning_dialog_in_progress)) {
								@Override
								public void success(Object result) {
									dataChanged = true;
									// Ids are read before the removal; removeUserFromIds then
									// drops the person from orgPeoples and returns the new id
									// string.
									String[] userIds = mConversation.getInterlocutor_user_ids().split(",");
									orgPersonIds.remove(String.valueOf(personId_delete));
									
									mConversation.setInterlocutor_user_ids(removeUserFromIds(userIds, personId_delete));
									mConversation.convertInterlocutor_user_name(mContext);
									// The count comes from orgPersonIds, which just lost the
									// removed id.
									updateMemberCount(orgPersonIds.size());
									displayPeoples.clear();
									
									// Same 39-member cap and creator remove-tile rule as the other
									// rebuild paths.
									if(orgPeoples.size() >= 39)
										displayPeoples.addAll(orgPeoples.subList(0, 39));
									else
										displayPeoples.addAll(orgPeoples);

									ContactPeople addMemberPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
									addMemberPlaceholder.setPerson_id(ADD_MEMBER_PLACEHOLDER_ID);
									displayPeoples.add(addMemberPlaceholder);

									if(mConversation.getCreator_id() == currentUserID) {
										if(displayPeoples.size() == 40)
											displayPeoples.remove(38);
										ContactPeople removeMemberPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
										removeMemberPlaceholder.setPerson_id(REMOVE_MEMBER_PLACEHOLDER_ID);
										displayPeoples.add(removeMemberPlaceholder);
									}

									memberAdapter.notifyDataSetChanged();
									UiHelper.removeImageCache(MXKit.getInstance().getKitConfiguration().getServerHost()
											+ mConversation.getAvatar_url());
									
									if (vipPersonIds.contains(String.valueOf(personId_delete))) { // user really added as a Vip
										
										// The id is removed from vipPersonIds first, so vipIds no
										// longer contains it; removeVipFromIds still drops the
										// matching vipPeoples entry by id.
										vipPersonIds.remove(String.valueOf(personId_delete));
										String[] vipIds = vipPersonIds.toArray(new String[vipPersonIds.size()]);
										mConversation.setVip_ids(removeVipFromIds(vipIds, personId_delete));
										
										ContactPeople removedVip = new ContactPeople(IContact.ContactType.PEOPLE);
										removedVip.setPerson_id(personId_delete);
										vipPeoples.remove(removedVip);
										
										vipDisplayPeoples.clear();
										vipDisplayPeoples.addAll(vipPeoples);
										
										ContactPeople addVipPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
										addVipPlaceholder.setPerson_id(ADD_VIP_PLACEHOLDER_ID);
										vipDisplayPeoples.add(addVipPlaceholder);

										// More than one entry means at least one VIP remains next
										// to the add tile, so the remove tile is shown.
										if (vipDisplayPeoples.size() > 1) {
											ContactPeople removeVipPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
											removeVipPlaceholder.setPerson_id(REMOVE_VIP_PLACEHOLDER_ID);
											vipDisplayPeoples.add(removeVipPlaceholder);
										}
										
										vipAdapter.notifyDataSetChanged();
										
										DBStoreHelper.getInstance(mContext).saveConversation(mConversation, false);
									}
								}

								@Override
								public void failure(MXError error) {
									super.failure(error);
								}
							});
					break;

				case 3:
					// The VIP picker lists the full member list rather than the 40-entry grid.
					Intent intent = new Intent(ConversationSettingActivity.this, ConversationAtPersonActivity.class);
					intent.putExtra("contact_peoples", (Serializable) orgPeoples);
					intent.putExtra("contact_peoples_title", getString(R.string.mx_title_add_attention));
				
					startActivityForResult(intent, REQUEST_AT_PERSON);
					break;

				case 4:
					// The current user cannot remove their own VIP entry.
					final int vipId_delete = Integer.parseInt((String) msg.obj);
					if (vipId_delete == currentUserID) {
						UiHelper.showToast(ConversationSettingActivity.this, getString(R.string.mx_toast_cannot_remove_self), Toast.LENGTH_SHORT);
						return;
					}
					
					service.deleteVip(mConversation.getConversation_id(), vipId_delete,
							new ToastCallBack(ConversationSettingActivity.this, true, getString(R.string.mx_warning_dialog_title), getString(R.string.mx_warning_dialog_in_progress)) {
								@Override
								public void success(Object result) {
									dataChanged = true;
									// vipIds is taken before the removal so the array still holds
									// the id; removeVipFromIds then leaves it out, so ["5","9"]
									// with 9 stores "5" and drops 9 from vipPeoples.
									String[] vipIds = vipPersonIds.toArray(new String[vipPersonIds.size()]);
									vipPersonIds.remove(String.valueOf(vipId_delete));
									mConversation.setVip_ids(removeVipFromIds(vipIds, vipId_delete));
									vipDisplayPeoples.clear();
									vipDisplayPeoples.addAll(vipPeoples);
									
									ContactPeople addVipPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
									addVipPlaceholder.setPerson_id(ADD_VIP_PLACEHOLDER_ID);
									vipDisplayPeoples.add(addVipPlaceholder);

									if (vipDisplayPeoples.size() > 1) {
										ContactPeople removeVipPlaceholder = new ContactPeople(IContact.ContactType.PEOPLE);
										removeVipPlaceholder.setPerson_id(REMOVE_VIP_PLACEHOLDER_ID);
										vipDisplayPeoples.add(removeVipPlaceholder);
									}
									
									vipAdapter.notifyDataSetChanged();

									// The new VIP list is persisted with the conversation after
									// the grid is redrawn.
									DBStoreHelper.getInstance(mContext).saveConversation(mConversation, false);
								}

								@Override
								public void failure(MXError error) {
									super.failure(error);
								}
							});
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (dataChanged)
					finishWithResult(mConversation);
				else
					finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
