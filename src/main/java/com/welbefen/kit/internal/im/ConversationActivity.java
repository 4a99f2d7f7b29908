package com.welbefen.kit.internal.im;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.ChatConversation;
import com.welbefen.kit.MessageCache;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.ChatFileMenu;
import com.welbefen.kit.MessageMenu;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.MessageListAdapter2;
import com.welbefen.kit.SmileyGridAdapter;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.ConversationListView;
import com.welbefen.kit.internal.common.view.WrapContentHeightViewPager;
import com.welbefen.kit.internal.contact.ContactDetailPublicActivity;
import com.welbefen.kit.MessageSendManager;
import com.welbefen.kit.VoiceRecorder;
import com.welbefen.kit.ui.chat.ChatController;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.MXChatMessageInterceptor;
import com.welbefen.kit.ui.widget.MXButton;
import com.welbefen.kit.ui.widget.OcuMenuView;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConversationActivity extends BaseActivity implements SensorEventListener {

	// Reports the second-to-last message of the list as read when it differs from the last reported one
	class MarkReadTask extends TimerTask {
		private MarkReadTask() {
		}

		@Override
		public void run() {
			if (messages != null && !messages.isEmpty()) {
				// Taking size minus 2 skips the last entry, so with fewer than two messages
				// nothing is reported. With 5 messages the task looks at index 3.
				int index = messages.size() - 2;
				if (index >= 0) {
					ConversationMessage message = messages.get(index);
					// Both checks are needed: a message with no positive server id or a nonzero
					// send state is not reported, so an entry still being sent never marks the
					// conversation read.
					if (message != null && message.getMessage_id() > 0 && message.getMessageSendState() == 0) {
						final int messageId = message.getMessage_id();
						if (lastReadMessageId != messageId) {
							service.markAsRead(messageId, new ToastCallBack(ConversationActivity.this) {
								@Override
								public void success(Object obj) {
									// The reported id changes only on success, so a failed call is
									// tried again on the next run, and an id already reported is
									// not sent twice.
									lastReadMessageId = messageId;
								}
							});
						}
					}
				}
			}
		}
	}

	public static final String EXTRA_CONVERSATION = "conversation_object";
	public static final String EXTRA_BACK = "conversation_back";
	public static final String EXTRA_UNREAD = "conversation_unread";
	public static final String EXTRA_FORCE_REFRESH = "com.welbefen.action.message.refresh.force";

	private static int conversationType = -1;

	/**
	 * The mask keeps request codes within the lower 16 bits. 9991 already fits, so the value is
	 * unchanged.
	 */
	private static final int REQUEST_CODE_SETTING = (0x0000ffff & 9991);
	private static final int REQUEST_CODE_SETTING_VIP = (0x0000ffff & 9992);
	private static final int REQUEST_CODE_FILE = (0x0000ffff & 9993);
	private static final int REQUEST_CODE_IMAGE = (0x0000ffff & 9994);
	private final String TAG = "ConversationActivity";

	private Button recordButton = null;
	private ImageView recordVolumeView = null;
	private Dialog recordDialog;
	private String recordFilePath = null;
	private Handler uiHandler = null;
	private Handler messageHandler = null;
	private LinearLayout inputBarLayout = null;
	private ViewStub inputPanelStub = null;
	private ViewStub extraPanelStub = null;
	private RelativeLayout titleLayout = null;
	private ImageView titleIcon = null;
	private TextView graphNameText = null;
	private TextView subtitleText = null;
	private ImageView titleArrow = null;
	private RelativeLayout graphLayout = null;
	private RelativeLayout graphHeaderLayout = null;
	private TextView graphTitle = null;
	private View maskView = null;
	private LinearLayout ocuMenuBar = null;
	private ImageView switchToMenuButton = null;
	private ImageView switchToInputButton = null;
	private LinearLayout ocuMenuContainer = null;
	private LinearLayout subMenuContainer = null;
	private FrameLayout panelContainer = null;
	private LinearLayout appPanel = null;
	private WrapContentHeightViewPager appPager = null;
	private LinearLayout appDotContainer = null;
	private List<View> appPageViews = new ArrayList<View>();
	private List<ImageView> appDots = null;
	private LinearLayout headerContainer = null;
	private TextView headerTitle = null;
	private ImageButton backButton = null;
	private MXButton leftHeaderButton = null;
	private MXButton rightHeaderButton = null;
	private ImageButton voiceModeButton = null;
	private ImageButton keyboardModeButton = null;
	private boolean voiceMode = false;
	private String draftText = null;
	private ImageButton faceButton = null;
	private boolean facePanelShown = false;
	private int inputMode = 1;
	private ImageButton appButton = null;
	private ImageButton closeAppButton = null;
	private ImageButton ocuMenuButton = null;
	private LinearLayout inputBar = null;
	private ConversationEditText inputEditText = null;
	private Button sendButton = null;
	private ConversationListView messageListView = null;
	private GestureDetector mGestureDetector = null;
	private VoiceRecorder voiceRecorder = null;

	private static final int[] amplitudeFrames = { R.drawable.mx_amp1, R.drawable.mx_amp2, R.drawable.mx_amp3, R.drawable.mx_amp4,
		R.drawable.mx_amp5, R.drawable.mx_amp6, R.drawable.mx_amp7 };

	private boolean isFirstResume = true;
	private boolean canRecord = true;

	private int currentUserID = -999;
	private ConversationService service = null;

	private final Object messageLock = new Object();
	private List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
	private List<ConversationMessage> displayedMessages = new ArrayList<ConversationMessage>();
	private MessageListAdapter2 messageAdapter;

	private Conversation mConversation;
	private List<ContactPeople> orgPeople = null;
	private List<ContactPeople> vipPeople = new ArrayList<ContactPeople>();
	private ConversationOCUOwner ocuOwner = null;
	private ConversationOcuInfo ocuInfo = null;

	private FileDownloadManager2 dlManager;
	private BroadcastReceiver receiver;
	private ChatFileMenu chatFileMenu;
	private MessageMenu messageMenu;
	private AudioManager audioManager;
	private boolean earpieceMode = false;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private KeyguardManager keyguardManager;
	private KeyguardManager.KeyguardLock keyguardLock;
	private boolean proximityRegistered = false;

	private LinearLayout faceLayout = null;
	private ViewPager facePager = null;
	private LinearLayout faceDotContainer = null;
	private int currentFacePage = 0;
	private List<View> facePageViews = new ArrayList<View>();
	private List<SmileyGridAdapter> faceAdapters = null;
	private List<ImageView> faceDots = null;

	private boolean isLoading = false;
	private boolean autoScrollEnabled = true;
	private boolean hasMoreMessages = true;
	private static final int MESSAGE_PAGE_SIZE = 10;
	private boolean graphAvailable = false;
	private boolean graphExpanded;
	private Animation expandAnimation;
	private Animation collapseAnimation;
	private float touchStartY = -1.0F;
	private boolean recordCanceled = false;

	private ChatController chatController = new ChatController() {

		@Override
		public void setHeaderView(View headerView) {
			// A null view leaves the current header in place. A non-null view replaces every
			// existing child.
			if (headerView != null) {
				headerContainer.removeAllViews();
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				headerContainer.addView(headerView, params);
			}
		}

		@Override
		public void showSettingView() {
			if (mConversation.isOCUConversation()) {
				Intent intent = new Intent(ConversationActivity.this, ContactDetailPublicActivity.class);
				// An OCU conversation needs at least one org person here. Its first entry is the
				// account shown.
				intent.putExtra("person_id", orgPeople.get(0).getPerson_id());
				ConversationActivity.this.startActivity(intent);
			} else {
				Intent intent = new Intent(ConversationActivity.this, ConversationSettingActivity.class);
				intent.putExtra("setting_org_peoples", (Serializable) orgPeople);
				intent.putExtra("setting_vip_peoples", (Serializable) vipPeople);
				intent.putExtra("setting_org_conversation", mConversation);
				// Non-OCU settings return through REQUEST_CODE_SETTING_VIP.
				startActivityForResult(intent, REQUEST_CODE_SETTING_VIP);
			}
		}

		@Override
		public void finishChat() {
			exitConversation();
		}

	};

	private DialogInterface.OnDismissListener recordDialogDismissListener = new DialogInterface.OnDismissListener() {
		// The button is reset however the dialog closes, including a cancel.
		public void onDismiss(DialogInterface dialog) {
			recordButton.setBackgroundResource(R.drawable.mx_btn_chat_bar_press_to_talk);
			recordButton.setText(R.string.mx_conversation_record_btn_normal);
		}
	};

	private MessageSendManager.FileProgressListener messageCallback = null;

	private ChatManager.ChatStatesChangeListener chatStatesListener = null;

	private boolean backFlag = false;

	private Timer markReadTimer = null;
	private int lastReadMessageId = -1;
	private MarkReadTask markReadTask = null;
	private boolean descOrderFlag = false;
	private LinearLayout atPeopleLayout = null;
	private List<String> mentionedUserIds = new ArrayList<String>();
	private int unreadCount = 0;
	private int offset = 0;
	private static final String DOWNLOAD_FILE_SCHEME = "downloadFile://";
	private boolean isRecording = false;
	private boolean hideHeaderRightButton = false;
	private boolean ocuMenuShown = false;
	private ViewStub ocuMenuStub;
	private OcuMenuView ocuMenuView;
	private ViewStub unreadStub;
	private LinearLayout unreadContainer;
	private int selectedPosition = -9999;
	private long lastClickTime;

	public static void sendRefreshBroadcast(Context context, boolean forceRefresh) {
		Intent intent = new Intent("com.welbefen.action.message.refresh");
		intent.putExtra(EXTRA_FORCE_REFRESH, forceRefresh);
		context.sendBroadcast(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_conversation_message_list);

		// Resize mode shrinks the layout when the keyboard opens. The keyboard stays hidden when
		// the screen first appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
			| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		// Playback starts in normal mode rather than earpiece mode.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		sensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
		keyguardManager = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE));
		keyguardLock = keyguardManager.newKeyguardLock(getClass().getName());
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		unreadContainer = (LinearLayout) findViewById(R.id.unread_message_btn);

		messageHandler = new MessageHandler();
		service = new ConversationService();

		handleIntentData();
		// Saved state, when present, replaces the conversation, back flag and unread count taken
		// from the intent. offset keeps the intent's unread count.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}

		messageAdapter = new MessageListAdapter2(this, displayedMessages);
		messageAdapter.setHandler(messageHandler);
		// mConversation must be non-null here, whether it came from the intent or from saved
		// state.
		messageAdapter.setNeedSenderName(mConversation.isMultiUser());
		initConversationState();

		initView();

		dlManager = FileDownloadManager2.getInstance(ConversationActivity.this);

		// This needs the adapter created above and the chat states listener set by
		// initConversationState. It runs before the adapter is attached to the list.
		initMessageInterceptor();
		messageListView.setAdapter(messageAdapter);

		// set touch event processor
		messageListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Handle graph expand/collapse first
				if (graphAvailable) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchStartY = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						touchStartY = -1;
						break;
					case MotionEvent.ACTION_MOVE:
						// A positive delta means the finger moved down, which collapses the graph.
						// An upward move past 20 pixels expands it. Smaller moves change nothing.
						float delta = event.getY() - touchStartY;
						if (Math.abs(delta) > 20) {
							if (delta > 0) {
								if (graphExpanded)
									collapseGraph();
							} else {
								if (!graphExpanded)
									expandGraph();
							}
						}
						break;
					}
				}

				// Any touch on the list closes the input panels, even while the graph is toggling.
				hideInputPanels();

				if (mGestureDetector != null)
					return mGestureDetector.onTouchEvent(event);
				// Returning false leaves the event to the list, so normal scrolling still works
				// when there is no gesture detector.
				return false;
			}
		});

		// set on scroll listener
		messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Disable auto-scroll after user scrolls
				if (autoScrollEnabled)
					autoScrollEnabled = false;

				if (descOrderFlag) {
					// Hide unread badge once the first unread item is reached
					int firstVisible = messageListView.getFirstVisiblePosition();
					// offset starts as the unread count, so with 5 unread the sum is at least 5
					// and the badge stays. It hides only when offset plus the first visible
					// position is zero or less.
					if (offset + firstVisible <= 0) {
						unreadContainer.setVisibility(View.GONE);
						unreadContainer.invalidate();
					}

					// Load more when near bottom in desc mode
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && messageListView.getLastVisiblePosition() == (messageListView
						.getCount() - 1) && hasMoreMessages) {

						loadOlderMessages();
					}
				} else {
					// Hide unread badge once the first unread item is reached
					int firstVisible = messageListView.getFirstVisiblePosition();
					if (offset + firstVisible <= 0) {
						unreadContainer.setVisibility(View.GONE);
						unreadContainer.invalidate();
					}

					// Load more when near top in ascending mode
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && messageListView.getFirstVisiblePosition() == 0 && hasMoreMessages) {
						loadOlderMessages();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// set message receive broadcast receiver
		IntentFilter refreshIntentFilter = new IntentFilter();
		refreshIntentFilter.addAction("com.welbefen.action.message.refresh");
		refreshIntentFilter.addAction("call_ring_off");
		refreshIntentFilter.addAction("com.welbefen.action.conversation.update");

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.welbefen.action.message.refresh")) {
					boolean forceRefresh = intent.getBooleanExtra(EXTRA_FORCE_REFRESH, false);
					// A forced refresh resets the loading flag before reloading. A plain refresh
					// leaves it as it is.
					if (forceRefresh) {
						isLoading = false;
					}
					loadInitialMessages();
				} else if (intent.getAction().equals("com.welbefen.action.conversation.update")) {
					Conversation updatedConversation = (Conversation) intent.getSerializableExtra("updatedConversation");
					if (updatedConversation != null)
						updateConversation(updatedConversation);
				}
			}
		};

		// With a broadcast permission, only senders holding the app signature permission can
		// deliver these actions to this receiver.
		registerReceiver(receiver, refreshIntentFilter, MXKit.getInstance().getAppSignaturePermission(), null);

		// Cached messages for this conversation are dropped on creation.
		MessageCache.getInstance().removeConversation(mConversation.getConversation_id());

		messageCallback = new ConversationCallback(this);
	}

	private void updateConversation(Conversation conv) {

		boolean reload = false;

		// When the current conversation is a draft, the replacement triggers a full reload. Cached
		// messages are dropped under the old id here and under the new id before reloading, since
		// the two objects can carry different ids.
		if (mConversation != null && mConversation.isDraft()) {
			isLoading = false;
			MessageCache.getInstance().removeConversation(mConversation.getConversation_id());
			reload = true;
		}

		mConversation = conv;

		loadContactPeoples();

		if (mConversation.isMultiUser()) {
			mentionedUserIds.clear();
			List<String> peipleIDs = DBStoreHelper.getInstance(ConversationActivity.this).getVipPersonIds(currentUserID);
			List<String> convPeipleIDs = mConversation.getVipIDList();
			// Database VIP ids come first. Conversation VIP ids are appended only if not already
			// present, so the second list adds no duplicates.
			if (peipleIDs != null && !peipleIDs.isEmpty()) {
				mentionedUserIds.addAll(peipleIDs);
			}
			if (convPeipleIDs != null && !convPeipleIDs.isEmpty()) {
				for (String peopleID : convPeipleIDs) {
					if (!mentionedUserIds.contains(peopleID))
						mentionedUserIds.add(peopleID);
				}
			}
		}

		refreshTitleAndButtons();

		initHeaderView();

		// This drops the draft key set in initConversationState, so the session is tracked only by
		// conversation id from here on.
		AppSessionState.getInstance().clearCurrentKey();
		AppSessionState.getInstance().setCurrentConversationId(mConversation.getConversation_id());

		if (reload) {
			MessageCache.getInstance().removeConversation(mConversation.getConversation_id());
			loadInitialMessages();
		}
	}

	private void handleIntentData() {
		mConversation = (Conversation) getIntent().getSerializableExtra(EXTRA_CONVERSATION);
		backFlag = getIntent().getBooleanExtra(EXTRA_BACK, false);
		unreadCount = getIntent().getIntExtra(EXTRA_UNREAD, 0);
		// Unread badge tracking starts from the unread count passed in.
		offset = unreadCount;
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		// Keys carry the package name and a dot as a prefix, so they differ from the intent extra
		// names.
		mConversation = (Conversation) savedInstanceState.getSerializable(getPackageName() + "." + EXTRA_CONVERSATION);
		backFlag = savedInstanceState.getBoolean(getPackageName() + "." + EXTRA_BACK);
		unreadCount = savedInstanceState.getInt(getPackageName() + "." + EXTRA_UNREAD, 0);

	}

	private void initConversationState() {
		UserAccount userAccount = CacheManager.getInstance().getUserAccount();
		if (userAccount != null && userAccount.getCurrentIdentity() != null) {
			currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
		} else {
			// Without an account and identity, everything below is skipped and currentUserID stays
			// -999.
			return;
		}

		if (mConversation == null)
			return;

		loadContactPeoples();

		if (mConversation.isDraft()) {
			AppSessionState.getInstance().setCurrentKey(mConversation.getInterlocutor_user_ids());
		} else {
			AppSessionState.getInstance().setCurrentConversationId(mConversation.getConversation_id());
			// Starting from the conversation's last message id keeps MarkReadTask from reporting a
			// message the conversation already counts as read. Drafts keep -1.
			lastReadMessageId = mConversation.getLast_msg_id();
		}

		if (mConversation.isOCUConversation()) {
			// An OCU conversation with no org people returns here, which also skips the DESC order
			// flag, the chat states listener, the header button flag and the mention list set
			// below.
			if (orgPeople == null || orgPeople.isEmpty())
				return;
			if (orgPeople != null && !orgPeople.isEmpty()) {
				ContactPeople peo = orgPeople.get(0);
				if (peo != null) {
					ocuOwner = DBStoreHelper.getInstance(ConversationActivity.this).getOcuOwnerByPersonId(peo.getPerson_id(), currentUserID);
				}
			}
			if (ocuOwner != null) {
				ocuInfo = CacheManager.getInstance().getOcuInfo(String.valueOf(currentUserID), ocuOwner.getOcuID());
			}
		}

		// The match ignores case. Any other value, including null, keeps ascending order.
		if ("DESC".equalsIgnoreCase(mConversation.getMessage_order())) {
			descOrderFlag = true;
		}

		chatStatesListener = MXUIEngine.getInstance().getChatManager().getChatStatesChangeListener();
		hideHeaderRightButton = MXUIEngine.getInstance().getChatManager().isHideHeaderRightButton();
		if (mConversation.isMultiUser()) {
			mentionedUserIds.clear();
			List<String> peipleIDs = DBStoreHelper.getInstance(ConversationActivity.this).getVipPersonIds(currentUserID);
			List<String> convPeipleIDs = mConversation.getVipIDList();
			if (peipleIDs != null && !peipleIDs.isEmpty()) {
				mentionedUserIds.addAll(peipleIDs);
			}
			if (convPeipleIDs != null && !convPeipleIDs.isEmpty()) {
				for (String peopleID : convPeipleIDs) {
					if (!mentionedUserIds.contains(peopleID))
						mentionedUserIds.add(peopleID);
				}
			}
		}

	}

	private void initHeaderView() {
		if (chatStatesListener != null) {
			chatStatesListener.onInitHeaderView(ConversationActivity.this, this.buildChatConversation(), chatController);
		}
	}

	private void initMessageInterceptor() {
		if (chatStatesListener != null) {
			MXChatMessageInterceptor interceptor = chatStatesListener.onInitMessageAdapter(this, this.buildChatConversation());
			// An interceptor is always set: the listener's one when it returns one, otherwise a
			// default instance.
			if (interceptor != null) {
				messageAdapter.setMessageInterceptor(interceptor);
			} else {
				messageAdapter.setMessageInterceptor(new MXChatMessageInterceptor());
			}
		} else {
			messageAdapter.setMessageInterceptor(new MXChatMessageInterceptor());
		}
	}

	private ChatConversation buildChatConversation() {
		// Returns null when there is no conversation.
		if (this.mConversation != null) {
			ChatConversation chatConversation = new ChatConversation();
			chatConversation.setId(mConversation.getId());
			chatConversation.setChatID(mConversation.getConversation_id());
			chatConversation.setMultiUser(mConversation.isMultiUser());
			chatConversation.setDraft(mConversation.isDraft());
			// The OCU id is set only once ocuInfo has been loaded.
			if (mConversation.isOCUConversation() && this.ocuInfo != null) {
				chatConversation.setOcuID(ocuInfo.getOcu_id());
			}
			// A null or empty conversation name falls back to the interlocutor's user name.
			if (mConversation.getConversation_name() != null && !"".equals(mConversation.getConversation_name())) {
				chatConversation.setName(mConversation.getConversation_name());
			} else {
				chatConversation.setName(mConversation.getInterlocutor_user_name());
			}
			return chatConversation;
		}
		return null;
	}

}
