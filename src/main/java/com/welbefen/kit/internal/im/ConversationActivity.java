/*
 * Runs the chat screen for one conversation. It reads the conversation from the launching intent,
 * builds the header, the input footer and the emoji and app panels, and keeps a message list in
 * step with the local database and the shared MessageCache. Each outgoing text, voice, image,
 * video, file or plugin message is stored with insertMessageRaw, recorded as the conversation's
 * last message, added to the cache and to the lock-guarded messages list, then handed to
 * MessageSendManager. The screen copies messages into displayedMessages on the UI thread before
 * the adapter is notified. The adapter and panels call back through MessageHandler using numeric
 * what codes, and picked media comes back through onActivityResult keyed by request code. A
 * proximity sensor moves voice playback to the voice-call stream, and a repeating timer reports
 * the newest message as read.
 */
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
import android.text.TextUtils;
import android.view.animation.AnimationUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.Constants;
import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.MXDataPlugin;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.ConversationGraph;
import com.welbefen.kit.internal.contact.GraphGroupConversationActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuMenu;
import com.welbefen.kit.MediaCacheUtil;
import com.welbefen.kit.EmojiFormatter;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import java.io.File;
import java.util.Map;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.GridView;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.MenuGridAdapter;
import com.welbefen.kit.ViewListPagerAdapter;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.internal.common.bean.im.ConversationSmiley;
import com.welbefen.kit.internal.common.view.NoScrollGridView;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.AudioPlayer;
import com.welbefen.kit.FileUtils;
import com.welbefen.kit.FileDownloadTask;
import com.welbefen.kit.DownloadCallback;
import com.welbefen.kit.internal.common.GalleryGroupActivity;
import com.welbefen.kit.internal.common.bean.UploadFile;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.Window;
import android.widget.ListView;
import com.welbefen.kit.CollectionApi;
import com.welbefen.kit.AppChooserAdapter;
import com.welbefen.kit.AppDataManager;
import com.welbefen.kit.MessageDeduplicator;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import java.util.Arrays;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.ChoiceItems;
import com.welbefen.kit.internal.circle.MessageOperator;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.ui.chat.MXChatPluginMessageSender;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import android.content.res.Configuration;
import android.hardware.SensorEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.welbefen.kit.StringResources;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.filepicker.FilePickerActivity;
import com.welbefen.kit.ui.contacts.MXContactsActivity;
import com.welbefen.kit.ui.widget.gallery.ConversationImageDetailActivity;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.UploadAttachment;
import java.lang.ref.WeakReference;
import java.util.HashMap;

// Conversation screen: builds outgoing messages, shows the voice-record hint,
// takes photos, plays voice messages and loads message history.
public class ConversationActivity extends BaseActivity implements SensorEventListener {

	// Reports the second-to-last message of the list as read when it differs from the last reported one
	class MarkReadTask extends TimerTask {
		private MarkReadTask() {
		}

		/**
		 * Looks at size() - 2, the slot just before a trailing placeholder in ascending order, so
		 * a list with fewer than two entries reports nothing. lastReadMessageId is updated only
		 * inside the success callback, so a failed request is tried again on the next run with the
		 * same id.
		 */
		@Override
		public void run() {
			if (messages != null && !messages.isEmpty()) {
				int index = messages.size() - 2;
				if (index >= 0) {
					ConversationMessage message = messages.get(index);
					// Ids of zero or below and messages outside the normal send state are skipped.
					// Messages built locally start in the sending state with a hashCode id, so
					// they are not reported while they remain in that state.
					if (message != null && message.getMessage_id() > 0 && message.getMessageSendState() == ConversationMessage.MESSAGE_STATE_NORMAL) {
						final int messageId = message.getMessage_id();
						if (lastReadMessageId != messageId) {
							service.markConversationRead(messageId, new ToastCallBack(ConversationActivity.this) {
								@Override
								public void success(Object obj) {
									lastReadMessageId = messageId;
								}
							});
						}
					}
				}
			}
		}
	}

	/**
	 * Intent extra keys read by handleIntentData. The same strings, prefixed with the package
	 * name, serve as the saved-state keys in onSaveInstanceState and restoreInstanceState.
	 */
	public static final String EXTRA_CONVERSATION = "conversation_object";
	public static final String EXTRA_BACK = "conversation_back";
	public static final String EXTRA_UNREAD = "conversation_unread";
	/**
	 * Boolean extra carried by the refresh broadcast built in sendRefreshBroadcast. When it is
	 * true, the receiver clears isLoading before it reloads, so the reload runs even if a send had
	 * set the flag.
	 */
	public static final String EXTRA_FORCE_REFRESH = "com.welbefen.action.message.refresh.force";

	/**
	 * Set in initInputViews to 4 for OCU chats, 1 for group chats and 2 for single chats, then
	 * matched as a bit mask against each app's show_in_flipper value. It is static, so every
	 * instance of this activity shares the last value written.
	 */
	private static int conversationType = -1;

	/**
	 * Masking with 0x0000ffff keeps each request code within 16 bits. The values 9991 to 9994 are
	 * already below 65536, so the mask leaves them unchanged, and onActivityResult compares
	 * against these same constants.
	 */
	private static final int REQUEST_CODE_AT_PERSON = (0x0000ffff & 9991);
	private static final int REQUEST_CODE_SETTING = (0x0000ffff & 9992);
	private static final int REQUEST_CODE_VIP_MESSAGE = (0x0000ffff & 9993);
	private static final int REQUEST_CODE_BUSINESS_CARD = (0x0000ffff & 9994);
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
	// 存储草稿
	private String draftText = null;
	private ImageButton faceButton = null;
	private boolean facePanelShown = false;
	/**
	 * Holds either INPUT_MODE_EMOJI (0) or INPUT_MODE_KEYPAD (1). The smiley button flips it with
	 * (++inputMode) % 2, which works only while the value stays within these two.
	 */
	private int inputMode = INPUT_MODE_KEYPAD;
	private ImageButton appButton = null;
	private ImageButton closeAppButton = null;
	private ImageButton ocuMenuButton = null;
	private LinearLayout inputBar = null;
	// 聊天EditText
	private ConversationEditText inputEditText = null;
	private Button sendButton = null;
	// 聊天会话列表
	private ConversationListView messageListView = null;
	private GestureDetector mGestureDetector = null;
	// 声音处理对象
	private VoiceRecorder voiceRecorder = null;

	/**
	 * Seven frames indexed directly by AmplitudeHandler's AMP_LEVEL_0 to AMP_LEVEL_6 codes. Level
	 * 3 shows the fourth frame, so the array length must match those seven levels.
	 */
	private static final int[] amplitudeFrames = { R.drawable.mx_amp1, R.drawable.mx_amp2, R.drawable.mx_amp3, R.drawable.mx_amp4,
		R.drawable.mx_amp5, R.drawable.mx_amp6, R.drawable.mx_amp7 };

	private boolean isFirstResume = true;
	private boolean canRecord = true;

	/**
	 * Placeholder value until a real user id is assigned; it is passed to updateLastMessage.
	 * -999 marks the current user as not yet known.
	 */
	private int currentUserID = -999;
	/**
	 * Shared by the read-receipt task, the OCU settings and menu requests, and the app-launch path
	 * in MessageHandler that fetches a missing conversation.
	 */
	private ConversationService service = null;

	/**
	 * Guards messages against concurrent change by the loader's timer thread, ReadReceiptTask and
	 * the UI-thread handlers that add sent messages. Every place that rebuilds or appends to
	 * messages takes it first.
	 */
	private final Object messageLock = new Object();
	/**
	 * a copy of queued messages, synchronized on messageLock
	 * Source list, guarded by messageLock. In ascending order it always ends with a placeholder
	 * from createPlaceHolderMessage, so the newest real message sits at size() - 2.
	 * The positions sent to MessageHandler refer to this list.
	 */
	private List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
	/**
	 * displayed messages
	 * Filled from messages on the UI thread before the adapter is notified.
	 * UI-thread copy of messages that backs the adapter. It is rebuilt from messages before every
	 * notifyDataSetChanged.
	 */
	//消息列表数据
	private List<ConversationMessage> displayedMessages = new ArrayList<ConversationMessage>();
	/**
	 * Backed by displayedMessages rather than messages, so the adapter sees a change only after a
	 * UI-thread copy followed by notifyDataSetChanged.
	 */
	private MessageListAdapter2 messageAdapter;

	// 当前会话
	private Conversation mConversation;
	/**
	 * Rebuilt by loadContactPeoples from interlocutor_user_ids. It stays null when the
	 * conversation lists no interlocutors, and ids missing from PersonCache are left out, so its
	 * size can be smaller than the id string suggests.
	 */
	private List<ContactPeople> orgPeople = null;
	/**
	 * Cleared and refilled in place by loadContactPeoples, so the same list object is kept and it
	 * is never set to null.
	 */
	private List<ContactPeople> vipPeople = new ArrayList<ContactPeople>();
	/**
	 * Found from the first entry of orgPeople for OCU conversations. When it is set, pages opened
	 * through openUrl get its person name as title, and it is passed along as the conversation_ocu
	 * extra.
	 */
	private ConversationOCUOwner ocuOwner = null;
	/**
	 * Its OCU type chooses the footer. BASIC gets no input footer at all, and ADVANCED with menus
	 * gets the menu footer as well as the normal one.
	 */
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

	/**
	 * Set before a photo, picked image, video or file is sent, so the next onResume only redraws
	 * the list held in memory instead of reloading from the database. onResume clears it again
	 * after the redraw.
	 */
	private boolean isLoading = false;
	// 列表有新内容时是否自动滚动到底部
	private boolean autoScrollEnabled = true;
	/**
	 * Cleared by loadOlderMessages once a non-empty page comes back with fewer than
	 * MESSAGE_PAGE_SIZE rows, which stops further scroll-triggered loads. Choosing a VIP message
	 * sets it again.
	 */
	private boolean hasMoreMessages = true;
	/**
	 * Number of rows in the first load done by fetchMoreMessages and in each older page fetched by
	 * loadOlderMessages.
	 */
	private static final int MESSAGE_PAGE_SIZE = 10;
	/**
	 * True only after setupGraph found both a graph id and graph info. The list's touch listener
	 * checks it before it expands or collapses the graph banner.
	 */
	private boolean graphAvailable = false;
	private boolean graphExpanded;
	private Animation expandAnimation;
	private Animation collapseAnimation;
	/**
	 * -1 means no touch is in progress. It is set on ACTION_DOWN and reset on ACTION_UP, and each
	 * move measures its distance from this value.
	 */
	private float touchStartY = -1.0F;
	private boolean recordCanceled = false;

	/**
	 * Given to the host app's ChatStatesChangeListener in initHeaderView so it can put in its own
	 * header view, open the settings screen or close the chat.
	 */
	private ChatController chatController = new ChatController() {

		@Override
		public void setHeaderView(View headerView) {
			// A null headerView keeps whatever header is already shown.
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
				// For OCU conversations orgPeople must hold at least one person here, because its
				// first entry supplies the id of the public account page.
				intent.putExtra("person_id", orgPeople.get(0).getPerson_id());
				ConversationActivity.this.startActivity(intent);
			} else {
				Intent intent = new Intent(ConversationActivity.this, ConversationSettingActivity.class);
				intent.putExtra("setting_org_peoples", (Serializable) orgPeople);
				intent.putExtra("setting_vip_peoples", (Serializable) vipPeople);
				intent.putExtra("setting_org_conversation", mConversation);
				// Non-OCU settings return through REQUEST_CODE_SETTING.
				startActivityForResult(intent, REQUEST_CODE_SETTING);
			}
		}

		@Override
		public void finishChat() {
			exitConversation();
		}

	};

	/**
	 * Restores the record button's idle background and label when a record dialog closes.
	 */
	private DialogInterface.OnDismissListener recordDialogDismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			recordButton.setBackgroundResource(R.drawable.mx_btn_chat_bar_press_to_talk);
			recordButton.setText(R.string.mx_conversation_record_btn_normal);
		}
	};

	/**
	 * Created at the end of onCreate and registered with MessageSendManager on each onResume.
	 * Sends started before onCreate finishes would receive null.
	 */
	private MessageSendManager.FileProgressListener messageCallback = null;

	private ChatManager.ChatStatesChangeListener chatStatesListener = null;

	// 是否返回聊天群组主页
	private boolean backFlag = false;

	private Timer markReadTimer = null;
	/**
	 * Starts at -1 and is seeded with the conversation's last message id for non-draft chats, so
	 * the receipt task does not report a message that is already known.
	 */
	private int lastReadMessageId = -1;
	private MarkReadTask markReadTask = null;
	/**
	 * True when the conversation's message order is DESC. The newest message then sits at index 0
	 * with no trailing placeholder, and loading, unread markers and scrolling all work toward the
	 * top instead of the bottom.
	 */
	private boolean descOrderFlag = false;
	private LinearLayout atPeopleLayout = null;
	/**
	 * Union of the user's personal VIP ids and the conversation's VIP ids, without duplicates.
	 * setupVipMessageButton joins it with commas to search for unread messages from these senders.
	 */
	private List<String> mentionedUserIds = new ArrayList<String>();
	private int unreadCount = 0;
	/**
	 * Starts equal to unreadCount and is lowered by the size of each loaded page. A value of zero
	 * or below hides the unread badge once the first visible row is reached. For example, 25
	 * unread messages and a first page of 10 leave 15.
	 */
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

	private ImageView graphImage = null;
	private TextView graphContent = null;
	private ImageView cancelIcon = null;
	private View blackPlaceHolder = null;
	private TextView headerText = null;

	private MXButton cancelForwardButton = null;
	private MXButton forwardDoneButton = null;
	private ImageButton singleSettingButton = null;
	private ImageButton groupSettingButton = null;
	private ImageButton ocuSettingButton = null;
	private Animation slideInAnimation;
	private Animation slideDownAnimation;

	/**
	 * Set by loadContactPeoples when the user's own id is among a group's interlocutors.
	 * refreshTitleAndButtons uses it to show or hide the group settings button.
	 */
	private boolean currentUserInGroup = false;

	private LinearLayout unreadBar = null;
	private Dialog progressDialog;
	/**
	 * Voice directory with a trailing separator, passed to startRecording. While it is null, the
	 * record button ignores every touch.
	 */
	private String pendingFilePath = null;
	/**
	 * AmplitudeHandler to which VoiceRecorder posts volume levels, countdown updates and stop
	 * requests.
	 */
	private Handler chatHandler = null;
	private RelativeLayout cancelLayout = null;
	private RelativeLayout recordCancelLayout = null;
	private FrameLayout facePanel = null;
	// 切换录音/文字输入
	private ImageButton modeSwitchButton = null;
	private ImageButton attachButton = null;
	private boolean isAttachMode = false;
	private ImageButton smileButton = null;
	/**
	 * True while the emoji panel was opened from the smiley button or by picking an emoji.
	 * switchInputMode and updateInputState reopen the emoji panel when it is set.
	 */
	private boolean inputChanged = false;
	/**
	 * True shows the text bar and false shows the hold-to-talk button. modeSwitchButton toggles
	 * it, and message 7 clicks that button to leave voice mode before it inserts a name.
	 */
	private boolean textInputShown = true;
	/* 正在录音 */
	private boolean recording = false;
	private LinearLayout bottomPanel = null;
	/**
	 * Stamped when the send button is pressed. ConversationCallback measures from it to the
	 * success time to report how long sending took.
	 */
	private long lastSendTime;

	private LinearLayout menuLoadingBar = null;

	// footer for normal conversation
	private ViewStub bottomBarStub = null;
	// footer for ocu conversation
	private ViewStub bottomBarAltStub = null;

	private LinearLayout inputContainer = null;
	private ImageView menuSwitchIcon = null;
	private ImageView inputSwitchIcon = null;

	private LinearLayout extraContainer = null;
	private WrapContentHeightViewPager appPanelFlipper = null;
	private LinearLayout appPanelDots = null;

	private List<View> appPanelViews = new ArrayList<View>();
	private List<ImageView> appPanelDotViews = null;

	/**
	 * Starts true, so an advanced OCU chat opens showing its menu footer. Both switch icons flip
	 * it, and each flip decides which of the two footers is visible.
	 */
	private boolean ocuMenuFooterShown = true;
	private ViewPager mainPager = null;
	private LinearLayout pagerContainer = null;
	/**
	 * Read by the emoji grid click handler to find which page's adapter holds the tapped item.
	 */
	private int currentPageIndex = 0;
	private List<View> pageViews = new ArrayList<View>();
	private List<SmileyGridAdapter> smileyAdapters = null;

	private ViewStub multiChoicePopStub;

	private List<ImageView> pageIndicators = null;
    // 录音中的音波
    private ImageView amplitudeImage = null;
    // 录音倒计时提示文本
    private TextView recordCountText = null;
    /**
     * Set after loadInitialMessages first reads from the database, so later runs skip the database
     * and rebuild from MessageCache only. ConversationCallback clears it when a draft becomes a
     * real conversation, so the next load reads the database again.
     */
    private boolean forceRefreshFlag = false;
    /**
     * Message id that received the new-message marker from the unread badge. loadOlderMessages
     * marks the same id again after it rebuilds the list from the cache. -9999 means no id has
     * been marked.
     */
    private int lastPosition = -9999;
    /**
     * Set on the record hint dialog, so every dismissal, whether from release, cancel or pause,
     * returns the record button to its idle look.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface paramAnonymousDialogInterface) {
            recordButton.setBackgroundResource(R.drawable.mx_btn_chat_bar_press_to_talk);
            recordButton.setText(R.string.mx_conversation_record_btn_normal);
        }
    };
    private boolean isMultiSelectMode = false;

	/**
	 * The two input modes. Their values 0 and 1 let the smiley button toggle between them with a
	 * modulo of 2.
	 */
	private static final int INPUT_MODE_EMOJI = 0;
	private static final int INPUT_MODE_KEYPAD = 1;
	/**
	 * Same strings as the EXTRA_ keys. onSaveInstanceState prefixes them with the package name,
	 * which is the form restoreInstanceState reads back.
	 */
	private final static String CONVERSATION_OBJECT = "conversation_object";
	private final static String CONVERSATION_BACK = "conversation_back";
	private static final String CONVERSATION_UNREAD = "conversation_unread";

	/**
	 * Restarted in onResume and stopped in onPause, so read receipts are sent only while the
	 * screen is in the foreground.
	 */
	private Timer pollTimer = null;

	private ReadReceiptTask pollTask = null;

	/**
	 * Set by exitConversation. onPause then clears the current conversation id from
	 * AppSessionState.
	 */
	private boolean exiting = false;

    private ChatFileMenu messageMenuPopup;

	/**
	 * Lets other screens make open conversation screens reload; the receiver registered in
	 * onCreate handles the action. With forceRefresh, that receiver clears isLoading before
	 * reloading.
	 */
	public static void sendRefreshBroadcast(Context context, boolean forceRefresh) {
		Intent intent = new Intent("com.welbefen.action.message.refresh");
		intent.putExtra(EXTRA_FORCE_REFRESH, forceRefresh);
		context.sendBroadcast(intent);
	}

	/**
	 * Order matters here. Intent data must be read before the adapter is built,
	 * initConversationState must set ocuInfo and descOrderFlag before initView builds the footer,
	 * and the send callback is created last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_conversation_message_list);

		// Adjust-resize lets the list shrink above the keyboard, and the keyboard stays hidden
		// when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
			| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		// Starts in normal audio mode. The proximity handler later moves playback between the
		// music and voice-call streams.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		sensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
		keyguardManager = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE));
		// The keyguard lock is named after this class and is used by lockScreen and unlockScreen
		// while the phone is held to the ear.
		keyguardLock = keyguardManager.newKeyguardLock(getClass().getName());
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		unreadContainer = (LinearLayout) findViewById(R.id.unread_message_btn);

		// MessageHandler must exist before the adapter is created, because setHandler gives the
		// adapter this instance to post taps and long presses to.
		messageHandler = new MessageHandler();
		service = new ConversationService();

		// Saved state, when present, replaces the conversation, back flag and unread count from
		// the intent. offset is set only from the intent.
		handleIntentData();
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}

		// mConversation must be set by now, because setNeedSenderName reads it. Sender names are
		// shown only in group chats.
		messageAdapter = new MessageListAdapter2(this, displayedMessages);
		messageAdapter.setHandler(messageHandler);
		messageAdapter.setNeedSenderName(mConversation.isMultiUser());
		// Fills currentUserID, contacts, ocuInfo, descOrderFlag and mentionedUserIds, all of which
		// initView and the footer listeners read.
		initConversationState();

		initView();

		dlManager = FileDownloadManager2.getInstance(ConversationActivity.this);

		// Runs after the adapter exists. A host interceptor is used when the listener returns one,
		// otherwise a default MXChatMessageInterceptor.
		initMessageInterceptor();
		messageListView.setAdapter(messageAdapter);

		// set touch event processor
		messageListView.setOnTouchListener(new View.OnTouchListener() {
			// Runs on every touch of the list. It toggles the graph banner, closes the panels and
			// keyboard, and passes the event to the fling detector.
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
						// A vertical move of more than 20 pixels from the down position toggles
						// the banner. A downward drag, with positive delta, collapses it, and an
						// upward drag expands it. For example, down at y 300 and a move to y 330
						// give delta 30 and collapse an expanded banner.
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

				// Called for every touch event, not only taps, so starting a scroll also hides the
				// keyboard and the panels.
				hideInputPanels();

				// Every callback of the detector returns false, so this listener returns false and
				// the list still scrolls normally.
				if (mGestureDetector != null)
					return mGestureDetector.onTouchEvent(event);
				return false;
			}
		});

		// set on scroll listener
		messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Any scroll state change turns auto-scroll off, and it stays off until onResume's
			// redraw branch turns it on again. After that, loading is triggered only when the list
			// comes to rest at the end that holds older messages.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Disable auto-scroll after user scrolls
				if (autoScrollEnabled)
					autoScrollEnabled = false;

				// In descending order older messages are below, so paging runs when the last row
				// is visible. In ascending order it runs when row 0 is visible.
				if (descOrderFlag) {
					// Hide unread badge once the first unread item is reached
					int firstVisible = messageListView.getFirstVisiblePosition();
					// offset is the count of unread messages not yet loaded. Adding the first
					// visible position lets the badge disappear once the unread range is on
					// screen.
					if (offset + firstVisible <= 0) {
						unreadContainer.setVisibility(View.GONE);
						unreadContainer.invalidate();
					}

					// Load more when near bottom in desc mode
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && messageListView.getLastVisiblePosition() == (messageListView
						.getCount() - 1) && hasMoreMessages) {

						// Runs on the UI thread while scrolling, and it includes a database read.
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
						// Ascending lists page upward, and the new rows are inserted above the
						// current first row.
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
		// Only the refresh and conversation-update actions have branches in onReceive.
		refreshIntentFilter.addAction("com.welbefen.action.message.refresh");
		refreshIntentFilter.addAction("call_ring_off");
		refreshIntentFilter.addAction("com.welbefen.action.conversation.update");

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A plain refresh reloads from the cache after the first load. A forced one also
				// clears isLoading.
				if (intent.getAction().equals("com.welbefen.action.message.refresh")) {
					boolean forceRefresh = intent.getBooleanExtra(EXTRA_FORCE_REFRESH, false);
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

		// Senders must hold the app's signature permission for their broadcasts to reach this
		// receiver.
		registerReceiver(receiver, refreshIntentFilter, MXKit.getInstance().getAppSignaturePermission(), null);

		// Drops any cached messages for this conversation, so the first load rebuilds the cache
		// from the database.
		MessageCache.getInstance().removeConversation(mConversation.getConversation_id());

		// Holds the activity weakly. onResume registers it with MessageSendManager.
		messageCallback = new ConversationCallback(this);
	}

	/**
	 * Replaces mConversation with a copy from the settings screen or a broadcast, then rebuilds
	 * contacts, mentioned ids, the title and the header. When the old conversation was a draft,
	 * the cache is dropped for both the old and the new id and the list is reloaded.
	 */
	private void updateConversation(Conversation conv) {

		boolean reload = false;

		// Checked before the swap, because it depends on the old conversation's draft state and
		// id.
		if (mConversation != null && mConversation.isDraft()) {
			isLoading = false;
			MessageCache.getInstance().removeConversation(mConversation.getConversation_id());
			reload = true;
		}

		// Everything below reads the new conversation.
		mConversation = conv;

		loadContactPeoples();

		// Same merge as in initConversationState: personal VIP ids first, then conversation VIP
		// ids not already present.
		if (mConversation.isMultiUser()) {
			mentionedUserIds.clear();
			List<String> personalVipIds = DBStoreHelper.getInstance(ConversationActivity.this).getVipPersonIds(currentUserID);
			List<String> conversationVipIds = mConversation.getVipIDList();
			if (personalVipIds != null && !personalVipIds.isEmpty()) {
				mentionedUserIds.addAll(personalVipIds);
			}
			if (conversationVipIds != null && !conversationVipIds.isEmpty()) {
				for (String peopleID : conversationVipIds) {
					if (!mentionedUserIds.contains(peopleID))
						mentionedUserIds.add(peopleID);
				}
			}
		}

		refreshTitleAndButtons();

		initHeaderView();

		// The current key identifies a draft. Now that a conversation id exists, the id replaces
		// it.
		AppSessionState.getInstance().clearCurrentKey();
		AppSessionState.getInstance().setCurrentConversationId(mConversation.getConversation_id());

		// The cache is cleared a second time under the new id, so loadInitialMessages starts empty
		// for this conversation.
		if (reload) {
			MessageCache.getInstance().removeConversation(mConversation.getConversation_id());
			loadInitialMessages();
		}
	}

	/**
	 * offset starts at the unread count. fetchMoreMessages and loadOlderMessages subtract each
	 * loaded page from it.
	 */
	private void handleIntentData() {
		mConversation = (Conversation) getIntent().getSerializableExtra(EXTRA_CONVERSATION);
		backFlag = getIntent().getBooleanExtra(EXTRA_BACK, false);
		unreadCount = getIntent().getIntExtra(EXTRA_UNREAD, 0);
		offset = unreadCount;
	}

	/**
	 * Keys are the EXTRA_ names prefixed with the package name, matching onSaveInstanceState.
	 * offset is not restored, so it keeps the value taken from the intent.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		mConversation = (Conversation) savedInstanceState.getSerializable(getPackageName() + "." + EXTRA_CONVERSATION);
		backFlag = savedInstanceState.getBoolean(getPackageName() + "." + EXTRA_BACK);
		unreadCount = savedInstanceState.getInt(getPackageName() + "." + EXTRA_UNREAD, 0);

	}

	/**
	 * Returns early when there is no signed-in identity or no conversation. In that case contacts,
	 * descOrderFlag, the chat listener and mentioned ids stay at their defaults.
	 */
	private void initConversationState() {
		UserAccount userAccount = CacheManager.getInstance().getUserAccount();
		if (userAccount != null && userAccount.getCurrentIdentity() != null) {
			currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
		} else {
			return;
		}

		if (mConversation == null)
			return;

		loadContactPeoples();

		// A draft has no server conversation yet, so it is tracked by its interlocutor ids as the
		// current key. A real conversation is tracked by its id and seeds lastReadMessageId.
		if (mConversation.isDraft()) {
			AppSessionState.getInstance().setCurrentKey(mConversation.getInterlocutor_user_ids());
		} else {
			AppSessionState.getInstance().setCurrentConversationId(mConversation.getConversation_id());
			lastReadMessageId = mConversation.getLast_msg_id();
		}

		if (mConversation.isOCUConversation()) {
			// An OCU conversation with no people it can resolve returns here, before message
			// order, the chat listener and the mentioned ids are read.
			if (orgPeople == null || orgPeople.isEmpty())
				return;
			if (orgPeople != null && !orgPeople.isEmpty()) {
				ContactPeople firstPerson = orgPeople.get(0);
				if (firstPerson != null) {
					ocuOwner = DBStoreHelper.getInstance(ConversationActivity.this).getOcuOwnerByPersonId(firstPerson.getPerson_id(), currentUserID);
				}
			}
			if (ocuOwner != null) {
				ocuInfo = CacheManager.getInstance().getOcuInfo(String.valueOf(currentUserID), ocuOwner.getOcuID());
			}
		}

		// Compared without case, so both "desc" and "DESC" turn on descending order.
		if ("DESC".equalsIgnoreCase(mConversation.getMessage_order())) {
			descOrderFlag = true;
		}

		// Both settings come from the host app's ChatManager. The listener can supply the header
		// and message interceptor, and the flag hides every settings button.
		chatStatesListener = MXUIEngine.getInstance().getChatManager().getChatStatesChangeListener();
		hideHeaderRightButton = MXUIEngine.getInstance().getChatManager().isHideHeaderRightButton();
		if (mConversation.isMultiUser()) {
			mentionedUserIds.clear();
			List<String> personalVipIds = DBStoreHelper.getInstance(ConversationActivity.this).getVipPersonIds(currentUserID);
			List<String> conversationVipIds = mConversation.getVipIDList();
			if (personalVipIds != null && !personalVipIds.isEmpty()) {
				mentionedUserIds.addAll(personalVipIds);
			}
			if (conversationVipIds != null && !conversationVipIds.isEmpty()) {
				for (String peopleID : conversationVipIds) {
					if (!mentionedUserIds.contains(peopleID))
						mentionedUserIds.add(peopleID);
				}
			}
		}

	}

	/**
	 * Lets the host app replace the header through chatController. Without a listener, the
	 * layout's default header stays.
	 */
	private void initHeaderView() {
		if (chatStatesListener != null) {
			chatStatesListener.onInitHeaderView(ConversationActivity.this, this.buildChatConversation(), chatController);
		}
	}

	/**
	 * The adapter always receives an interceptor: the host app's if it gives one, otherwise a
	 * default instance.
	 */
	private void initMessageInterceptor() {
		if (chatStatesListener != null) {
			MXChatMessageInterceptor interceptor = chatStatesListener.onInitMessageAdapter(this, this.buildChatConversation());
			if (interceptor != null) {
				messageAdapter.setMessageInterceptor(interceptor);
			} else {
				messageAdapter.setMessageInterceptor(new MXChatMessageInterceptor());
			}
		} else {
			messageAdapter.setMessageInterceptor(new MXChatMessageInterceptor());
		}
	}

	/**
	 * Copies the fields the host-app callbacks need into a ChatConversation. The name falls back
	 * to the interlocutor's name when the conversation has none, and the OCU id is added only when
	 * ocuInfo is known. Returns null without a conversation.
	 */
	private ChatConversation buildChatConversation() {
		if (this.mConversation != null) {
			ChatConversation chatConversation = new ChatConversation();
			chatConversation.setId(mConversation.getId());
			chatConversation.setChatID(mConversation.getConversation_id());
			chatConversation.setMultiUser(mConversation.isMultiUser());
			chatConversation.setDraft(mConversation.isDraft());
			if (mConversation.isOCUConversation() && this.ocuInfo != null) {
				chatConversation.setOcuID(ocuInfo.getOcu_id());
			}
			if (mConversation.getConversation_name() != null && !"".equals(mConversation.getConversation_name())) {
				chatConversation.setName(mConversation.getConversation_name());
			} else {
				chatConversation.setName(mConversation.getInterlocutor_user_name());
			}
			return chatConversation;
		}
		return null;
	}




	/**
	 * 获取会话中的成员及VIP联系人
	 */
	private void loadContactPeoples() {
		// Reset before the scan, so a user who was removed from a group loses the flag on the next
		// update.
		currentUserInGroup = false;

		if (orgPeople != null) {
			orgPeople.clear();
			orgPeople = null;
		}

		String peoples;
		String interlocutor_user_ids = mConversation.getInterlocutor_user_ids();//会话中其他对话人的user_id

		String[] peopleIDs = null;
		CachePerson cachePerson = null;
		int personID;
		if (interlocutor_user_ids != null && !"".equals(interlocutor_user_ids)) {
			orgPeople = new ArrayList<ContactPeople>();

			peoples = interlocutor_user_ids;
			// Ids are looked up one by one in PersonCache. For "12,15,20" where 15 is not cached,
			// orgPeople receives two entries, for 12 and 20.
			peopleIDs = peoples.split(",");

			for (int i = 0; i < peopleIDs.length; i++) {
				ContactPeople contactPeople;
				cachePerson = null;
				cachePerson = PersonCache.getInstance().getPersonById(this, peopleIDs[i]);

				if (cachePerson == null) {
					continue;
				}
				contactPeople = new ContactPeople(IContact.ContactType.PEOPLE);
				personID = cachePerson.getPersonID();

				// Membership is recorded only for group chats. In a single chat the flag stays
				// false.
				if (mConversation.isMultiUser()) {
					if (personID == currentUserID) {
						currentUserInGroup = true;
					}
				}

				contactPeople.setPerson_id(personID);
				contactPeople.setPerson_name(cachePerson.getName());
				contactPeople.setLogin_name(cachePerson.getLogin_name());
				contactPeople.setAvatar_url(cachePerson.getAvatarUrlForDB());
				contactPeople.setPinyin(cachePerson.getPinyin());
				contactPeople.setShort_pinyin(cachePerson.getShort_pinyin());

				orgPeople.add(contactPeople);
			}
		}

		// The VIP list is refilled from vip_ids with the same PersonCache lookup, skipping ids
		// that are not cached.
		if (vipPeople != null) {
			vipPeople.clear();
		}
		interlocutor_user_ids = mConversation.getVip_ids();
		if (interlocutor_user_ids != null && !"".equals(interlocutor_user_ids)) {
			peoples = interlocutor_user_ids;
			peopleIDs = peoples.split(",");

			for (int i = 0; i < peopleIDs.length; i++) {
				ContactPeople contactPeople;
				cachePerson = null;
				cachePerson = PersonCache.getInstance().getPersonById(this, peopleIDs[i]);

				if (cachePerson == null) {
					continue;
				}
				contactPeople = new ContactPeople(IContact.ContactType.PEOPLE);
				contactPeople.setAvatar_url(cachePerson.getAvatarUrlForDB());
				contactPeople.setPerson_id(cachePerson.getPersonID());
				contactPeople.setPerson_name(cachePerson.getName());
				contactPeople.setPinyin(cachePerson.getPinyin());
				contactPeople.setShort_pinyin(cachePerson.getShort_pinyin());
				contactPeople.setLogin_name(cachePerson.getLogin_name());
				vipPeople.add(contactPeople);
			}
		}

	}

	/**
	 *初始化界面
	 */
	private void initView() {

		// Full-screen cover that lockScreen shows while the phone is held to the ear during voice
		// playback.
		blackPlaceHolder = findViewById(R.id.black_place_holder);

		//获取到消息列表展示的控件
		messageListView = (ConversationListView) findViewById(R.id.listview);
		// The watermark is scaled by the display density.
		UiHelper.setWatermarkBackground(messageListView, DisplayUtils.getDisplayMetrics(this).density);

		//消息列表获取手势事件
		mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			// Only a left-to-right fling closes the chat. Every branch returns false, so the list
			// still receives the gesture.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// 手势结束时获取的参数
				if (e1 != null && e2 != null) {

					boolean swipedBack = false;
					//从右至左滑动不处理
					if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200)
					{
						swipedBack = false;
					}
					else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200)
					{
						// A left-to-right fling counts as a swipe back when it covers more than
						// 100 pixels at over 200 pixels per second and drifts less than 50 pixels
						// vertically. For example, a fling from x 50 to x 250 with y going from
						// 400 to 420 closes the chat.
						swipedBack = false;
						//无上下滑动
						if (e1.getY() - e2.getY() < 50 && e1.getY() - e2.getY() > -50)
						{
							swipedBack = true;
						}
						if (e2.getY() - e1.getY() < 50 && e2.getY() - e1.getY() > -50)
						{
							swipedBack = true;
						}
					}

					if (swipedBack) {
						exitConversation();
					}

				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

		});

		//头部布局
		headerContainer = (LinearLayout) findViewById(R.id.view_header);
		//标题栏左侧返回按键
		backButton = (ImageButton) findViewById(R.id.title_left_button);
		//标题栏右侧保存按钮
		forwardDoneButton = (MXButton) findViewById(R.id.title_right_save_button);
		//标题栏右侧取消按钮
		cancelForwardButton = (MXButton) findViewById(R.id.btn_mx_system_title_cancel);
		//设置回退点击事件
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				exitConversation();

			}
		});

		//标题栏显示会话标题
		headerText = (TextView) findViewById(R.id.title_name);
		//标题栏右侧单聊设置按钮
		singleSettingButton = (ImageButton) findViewById(R.id.right_btn_check_person_detail);
		//多人会话设置按钮
		groupSettingButton = (ImageButton) findViewById(R.id.right_btn_check_person_multi_detail);
		//OCU会话设置按钮
		ocuSettingButton = (ImageButton) findViewById(R.id.right_btn_check_person_ocu_detail);
		//设置标题栏与右侧按键图标显示与点击事件
		refreshTitleAndButtons();

		//初始化头部布局
		initHeaderView();

		//设置会话部分圖譜（G群）
		setupGraph();

		//初始化底部部分
		initFooter();
	}

	/**
	 * 设置标题栏与右侧按键图标显示与点击事件
	 */
	private void refreshTitleAndButtons() {
		// Returns before any view is touched when there is no conversation.
		if (mConversation == null) {
			return;
		}
		//标题栏展示的会话标题
		String title;
		String[] ids = null;

		String interlocutor_user_ids = mConversation.getInterlocutor_user_ids();
		if (interlocutor_user_ids != null && !"".equals(interlocutor_user_ids)) {
			ids = interlocutor_user_ids.split(",");
		}

		// The title is built by UiHelper from the conversation and the split interlocutor ids,
		// which may be null.
		title = UiHelper.getConversationTitle(this, mConversation, ids);

		headerText.setText(title);
		// The group button follows currentUserInGroup here. The raw-id check at the end of this
		// method can still change it.
		if (mConversation.isMultiUser()) {    // 多人会话
			groupSettingButton.setVisibility(View.VISIBLE);
			if (currentUserInGroup) {
				groupSettingButton.setVisibility(View.VISIBLE);
			} else {
				groupSettingButton.setVisibility(View.GONE);
			}
		} else if (mConversation.isOCUConversation()) {//OCU会话
			ocuSettingButton.setVisibility(View.VISIBLE);
		} else {// 普通的单聊
			singleSettingButton.setVisibility(View.VISIBLE);
		}
		//设置右侧按钮点击事件
		if (mConversation.isOCUConversation()) {
			// A host-provided custom settings screen is tried first through launchCustomSetting.
			// Only when the OCU id is empty or that call returns false does the public contact
			// page open, which needs a non-empty orgPeople.
			ocuSettingButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int ocu_id = mConversation.getOcu_id();
					ConversationOcuInfo ocuInfo = service.getOcuInfo(ConversationActivity.this, ocu_id, currentUserID);
					if (ocuInfo != null && !TextUtils.isEmpty(ocuInfo.getOcu_id())
						&& com.welbefen.kit.ui.chat.internal.ChatController.getInstance().launchCustomSetting(ConversationActivity.this, ocuInfo.getOcu_id(), mConversation.getConversation_id())) {

					} else {
						Intent intent = new Intent();
						intent.setClass(ConversationActivity.this, ContactDetailPublicActivity.class);
						intent.putExtra("person_id", orgPeople.get(0).getPerson_id());
						intent.putExtra("setting_org_conversation", mConversation);
						// All three settings screens use REQUEST_CODE_SETTING, so a result
						// cannot tell them apart by code.
						startActivityForResult(intent, REQUEST_CODE_SETTING);
					}
				}
			});
		} else {
			// Single and group settings open the same screen with the member list, VIP list and
			// conversation. All settings screens return under REQUEST_CODE_SETTING.
			singleSettingButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(ConversationActivity.this, ConversationSettingActivity.class);
					intent.putExtra("setting_org_peoples", (Serializable) orgPeople);
					intent.putExtra("setting_vip_peoples", (Serializable) vipPeople);
					intent.putExtra("setting_org_conversation", mConversation);
					startActivityForResult(intent, REQUEST_CODE_SETTING);

				}
			});
			groupSettingButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(ConversationActivity.this, ConversationSettingActivity.class);
					intent.putExtra("setting_org_peoples", (Serializable) orgPeople);
					intent.putExtra("setting_vip_peoples", (Serializable) vipPeople);
					intent.putExtra("setting_org_conversation", mConversation);
					startActivityForResult(intent, REQUEST_CODE_SETTING);

				}
			});
		}
		// hideHeaderRightButton overrides every other rule and hides all three settings buttons.
		if (hideHeaderRightButton) {
			singleSettingButton.setVisibility(View.GONE);
			groupSettingButton.setVisibility(View.GONE);
			ocuSettingButton.setVisibility(View.GONE);
		} else if (mConversation.isMultiUser() && !TextUtils.isEmpty(mConversation.getInterlocutor_user_ids())) {
			//Double Check if current user's id is listed
			if (Arrays.asList(mConversation.getInterlocutor_user_ids().split(",")).contains(String.valueOf(currentUserID))) {
				// Checks the raw comma-separated ids, so a member whose person record is missing
				// from PersonCache still gets the button.
				groupSettingButton.setVisibility(View.VISIBLE);
			} else {
				groupSettingButton.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * 设置会话部分圖譜（G群）
	 */
	private void setupGraph() {
		// Does nothing when the conversation has no graph id or no graph info, and graphAvailable
		// then stays false. Otherwise the banner starts visible and expanded.
		if (mConversation.getGraph_id() != null && !"".equals(mConversation.getGraph_id())) {
			final ConversationGraph graphInfo = mConversation.getGraphInfo();
			if (graphInfo == null) {
				return;
			}

			graphLayout = (RelativeLayout) findViewById(R.id.graph_layout);
			graphLayout.setVisibility(View.VISIBLE);
			graphExpanded = true;
			graphAvailable = true;

			initGraphAnimations();

			graphImage = (ImageView) findViewById(R.id.graph_image);
			graphTitle = (TextView) findViewById(R.id.graph_title);
			graphContent = (TextView) findViewById(R.id.graph_content);
			cancelIcon = (ImageView) findViewById(R.id.graph_btn);

			// Only values starting with "http" are loaded as images. Anything else hides the image
			// view.
			if (graphInfo.getImage() != null && !"".equals(graphInfo.getImage()) && graphInfo.getImage().startsWith("http")) {
				graphImage.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(graphInfo.getImage(), graphImage,
					Constants.PLACEHOLDER_IMAGE_OPTIONS, Constants.DEFAULT_IMAGE_LOADING_LISTENER);
			} else {
				graphImage.setVisibility(View.GONE);
			}

			graphTitle.setText(graphInfo.getTitle());
			graphContent.setText(graphInfo.getDescription());
			if (graphInfo.getUrl() != null && !"".equals(graphInfo.getUrl())) {
				// A graph without a URL gets no click handler. With one, a registered graph plugin
				// may handle the click, and otherwise the URL opens in MXWebActivity.
				graphLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean handled = false;
						//有插件
						MXDataPlugin.MXGraphClickListener listener = MXDataPlugin.getInstance().getGraphListener();
						if (listener != null) {
							handled = listener.onGraphClicked(ConversationActivity.this, graphInfo);
						}
						if (!handled) {
							Intent intent = new Intent(ConversationActivity.this, MXWebActivity.class);
							intent.putExtra("MXKIT_WEB_LAUNCH_URL", graphInfo.getUrl());
							intent.putExtra("conversation_webview_title", graphInfo.getTitle());
							if (mConversation.isOCUConversation() && ocuOwner != null) {
								intent.putExtra("conversation_ocu", ocuOwner);
							}
							startActivity(intent);
						}
					}
				});
			}

			// The corner icon opens the list of group conversations for this graph's id.
			cancelIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//跳转至G群列表
					Intent intent = new Intent(ConversationActivity.this, GraphGroupConversationActivity.class);
					intent.putExtra("intent_graph_id", graphInfo.getId());
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * 设置标题下方VIP消息提示
	 */
	private void setupVipMessageButton() {
		// Called from loadInitialMessages on its timer thread, so both database queries run off
		// the UI thread and only view changes go through runOnUiThread. When mentionedUserIds is
		// empty or no message is found, the bar is left unchanged.
		unreadBar = (LinearLayout) findViewById(R.id.vip_message_btn);
		final ConversationMessage lastMessage = DBStoreHelper.getInstance(this).getFirstMessageBefore(mConversation.getConversation_id(), currentUserID, unreadCount);
		if (!mentionedUserIds.isEmpty() && lastMessage != null) {
			// For example, the ids 3 and 8 become "3,8" for hasMessagesFromSenders and the VIP
			// list screen.
			final String vipIds = TextUtils.join(",", mentionedUserIds);
			if (DBStoreHelper.getInstance(this).hasMessagesFromSenders(mConversation.getConversation_id(), currentUserID, lastMessage.getMessage_id(), vipIds)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						unreadBar.setVisibility(View.VISIBLE);
						unreadBar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ConversationActivity.this, ConversationVipMessageListActivity.class);
								intent.putExtra("vip_message_conversation_id", mConversation.getConversation_id());
								intent.putExtra("vip_message_search_start_id", lastMessage.getMessage_id());
								intent.putExtra("vip_message_vip_ids", vipIds);
								startActivityForResult(intent, REQUEST_CODE_VIP_MESSAGE);
							}
						});
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						unreadBar.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	/**
	 * The slide-up ends by setting the banner to GONE, so a collapsed banner no longer takes
	 * space. expandGraph makes it visible before the slide-down starts.
	 */
	private void initGraphAnimations() {
		Animation.AnimationListener hideListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				graphLayout.setVisibility(View.GONE);
			}
		};
		Animation.AnimationListener showListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		};

		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.mx_slide_top_up);
		slideInAnimation.setAnimationListener(hideListener);

		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.mx_slide_top_down);
		slideDownAnimation.setAnimationListener(showListener);
	}

	/**
	 * graphExpanded changes at once, not when the animation ends, so a second drag during the
	 * animation is judged against the new state.
	 */
	private void collapseGraph() {
		graphLayout.startAnimation(slideInAnimation);
		graphExpanded = false;
	}

	private void expandGraph() {
		graphLayout.setVisibility(View.VISIBLE);
		graphLayout.startAnimation(slideDownAnimation);
		graphExpanded = true;
	}

	/**
	 * Selecting position size() moves to the end of the list. new Handler() binds to the calling
	 * thread's looper, so these helpers are called from the UI thread.
	 */
	private void scrollToBottomDelayed(long delay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				messageListView.setSelection(displayedMessages.size());
			}
		}, delay);
	}

	/**
	 * Same delayed pattern as scrollToBottomDelayed, aimed at row 0, which holds the newest
	 * message in descending order.
	 */
	private void scrollToTopDelayed(long delay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				messageListView.setSelection(0);
			}
		}, delay);
	}

	/**
	 * Animated version, used after the unread badge loads its range.
	 */
	private void smoothScrollToTopDelayed(long delay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				messageListView.smoothScrollToPosition(0);
			}
		}, delay);
	}

	/**
	 * Delayed selection of an arbitrary row, in the same pattern as the other scroll helpers.
	 */
	private void scrollToPositionDelayed(long delay, final int position) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				messageListView.setSelection(position);
			}
		}, delay);
	}

	/**
	 * Wires the text bar, the mode switch, the attach and smiley buttons, the send button and the
	 * record button, then builds the app and emoji panels. It runs only for chats that have an
	 * input footer.
	 */
	private void initInputViews() {

		modeSwitchButton = (ImageButton) findViewById(R.id.message_mode_switch_btn);
		if (textInputShown) {
			modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
		} else {
			modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_keyboard_btn);
		}
		inputBar = (LinearLayout) findViewById(R.id.text_panel);
		// An alpha of 100 out of 255 makes the bar's background about 39 percent opaque.
		inputBar.getBackground().setAlpha(100);
		inputEditText = (ConversationEditText) findViewById(R.id.message_content_et);

		if (mConversation.getDraftText() != null && !"".equals(mConversation.getDraftText())) {

			EmojiFormatter formatter = EmojiFormatter.getInstance(this);
			// A saved draft is put back with EmojiFormatter turning emoji codes into image spans.
			inputEditText.getEditableText().append(formatter.formatEmoji(this, new SpannableStringBuilder(mConversation.getDraftText())));
		}

		sendButton = (Button) findViewById(R.id.message_send_btn);
		// These listeners use attachButton, smileButton and recordButton, which are assigned later
		// in this method. That works only because clicks arrive after initInputViews returns.
		modeSwitchButton.setOnClickListener(new View.OnClickListener() {
			// Leaves attach and emoji mode, then flips between text and voice input. Showing text
			// forces the keyboard up, and showing voice hides it. Either way the list scrolls to
			// its newest end after 300 ms.
			@Override
			public void onClick(View v) {
				isAttachMode = false;
				inputChanged = false;
				smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
				inputMode = INPUT_MODE_KEYPAD;
				inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
				if (inputEditText.getText().toString().trim().equals("")
						|| inputEditText.getText().toString().trim() == "") {
					sendButton.setVisibility(View.GONE);
					attachButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					attachButton.setVisibility(View.GONE);
					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
					inputBar.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
				}
				if (facePanel.getVisibility() == View.VISIBLE) {
					facePanel.setVisibility(View.GONE);
					appPanel.setVisibility(View.VISIBLE);
					bottomPanel.setVisibility(View.GONE);
				}
				// When textInputShown is true here, the text bar and keyboard are shown. When it is
				// false, the record button replaces them.
				textInputShown = !textInputShown;
				// After the flip, true means the text bar and keyboard appear and false means the
				// record button replaces them.
				if (textInputShown) {
					inputEditText.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
					inputBar.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
				} else {
					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_keyboard_btn);
					inputBar.setVisibility(View.GONE);
					attachButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
					recordButton.setVisibility(View.VISIBLE);
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
				}
				// The 300 ms delay gives the keyboard or panel time to change the list's height
				// before the newest end is scrolled into view.
				if (descOrderFlag) {
					scrollToTopDelayed((long) 300);
				} else {
					scrollToBottomDelayed((long) 300);
				}
			}
		});
		attachButton = (ImageButton) findViewById(R.id.message_attach_btn);
		attachButton.setOnClickListener(new View.OnClickListener() {
			// Hides the keyboard and shows the app panel in the bottom area, with the emoji pages
			// hidden. If the voice button was showing, it switches back to the text bar first.
			@Override
			public void onClick(View v) {
				isAttachMode = true;
				smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
				inputChanged = false;
				inputMode = INPUT_MODE_KEYPAD;
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
				if (facePanel.getVisibility() == View.GONE) {
					facePanel.setVisibility(View.VISIBLE);
					appPanel.setVisibility(View.VISIBLE);
					bottomPanel.setVisibility(View.GONE);
				} else {
					appPanel.setVisibility(View.VISIBLE);
					bottomPanel.setVisibility(View.GONE);
				}

				// textInputShown is changed without a click on modeSwitchButton, so the views it
				// controls are updated here directly.
				if (!textInputShown) {
					textInputShown = !textInputShown;

					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
					inputBar.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
				}
				if (descOrderFlag) {
					scrollToTopDelayed((long) 300);
				} else {
					scrollToBottomDelayed((long) 300);
				}
			}
		});

		smileButton = (ImageButton) findViewById(R.id.message_smile_btn);
		smileButton.setOnClickListener(new View.OnClickListener() {
			// In keypad mode this opens the emoji pages and hides the keyboard. In emoji mode it
			// closes the bottom area and brings the keyboard back. Either way inputMode flips at
			// the end.
			@Override
			public void onClick(View v) {
				isAttachMode = false;
				if (inputMode == INPUT_MODE_KEYPAD) {
					inputEditText.requestFocus();
					inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
					inputChanged = true;
					smileButton.setBackgroundResource(R.drawable.mx_input_smile_blue);
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);

					if (facePanel.getVisibility() == View.GONE) {
						facePanel.setVisibility(View.VISIBLE);
						appPanel.setVisibility(View.GONE);
						bottomPanel.setVisibility(View.VISIBLE);

					} else {
						appPanel.setVisibility(View.GONE);
						bottomPanel.setVisibility(View.VISIBLE);

					}
					if (descOrderFlag) {
						scrollToTopDelayed((long) 300);
					} else {
						scrollToBottomDelayed((long) 300);
					}
				} else {
					inputEditText.requestFocus();
					inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
					inputChanged = false;
					smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
					if (facePanel.getVisibility() == View.VISIBLE) {
						facePanel.setVisibility(View.GONE);

						appPanel.setVisibility(View.GONE);
						bottomPanel.setVisibility(View.GONE);

					} else {
						appPanel.setVisibility(View.GONE);
						bottomPanel.setVisibility(View.GONE);
					}
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
					if (descOrderFlag) {
						scrollToTopDelayed((long) 300);
					} else {
						scrollToBottomDelayed((long) 300);
					}
				}
				// (++inputMode) % 2 turns 1 into 0 and 0 into 1.
				inputMode = (++inputMode) % 2;
			}
		});
		inputEditText.setOnTouchListener(new View.OnTouchListener() {
			// Any touch on the box returns to keypad mode and closes the emoji area. It returns
			// false so the box still handles cursor placement.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
				smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
				inputChanged = false;
				inputMode = INPUT_MODE_KEYPAD;
				if (inputEditText.getText().toString().trim().equals("")
						|| inputEditText.getText().toString().trim() == "") {
					sendButton.setVisibility(View.GONE);
					attachButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					attachButton.setVisibility(View.GONE);
					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
					inputBar.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (facePanel != null) {
						if (facePanel.getVisibility() == View.VISIBLE) {
							facePanel.setVisibility(View.GONE);
							appPanel.setVisibility(View.VISIBLE);
							bottomPanel.setVisibility(View.GONE);

						}
					}
					if (descOrderFlag) {
						scrollToTopDelayed((long) 300);
					} else {
						scrollToBottomDelayed((long) 300);
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		inputEditText.addTextChangedListener(new TextWatcher() {
			// Keeps the send and attach buttons in step with the text, and in group chats opens
			// the person picker when a single "@" is typed.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
				inputChanged = false;
				inputMode = INPUT_MODE_KEYPAD;
				if (inputEditText.getText().toString().trim().equals("")
						|| inputEditText.getText().toString().trim() == "") {
					sendButton.setVisibility(View.GONE);
					attachButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					attachButton.setVisibility(View.GONE);
					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
					inputBar.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
					inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
				}

				// Typing "@" in a group conversation opens the person picker
				try {
					if (mConversation != null) {
						if (mConversation.isMultiUser()) {
							// before > 0 means characters were replaced or deleted, so deleting
							// text never opens the picker.
							if (before > 0) {
								return;
							}
							if (s.toString().trim().length() != 0) {
								// count == 1 limits the check to a single typed or pasted
								// character.
								if (count == 1) {

									String atStr = s.toString().trim();
									// A box holding only "@" opens the picker without an index, so
									// the chosen name is later appended at the end.
									if (atStr.length() == 1) {
										if ("@".equals(atStr)) {
											Intent intent = new Intent(ConversationActivity.this,
													ConversationAtPersonActivity.class);

											intent.putExtra(
													"contact_peoples",
													(Serializable) orgPeople);
											startActivityForResult(intent, REQUEST_CODE_AT_PERSON);
											InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
										}
									} else {
										// Otherwise the character at start in the trimmed text
										// must be "@", and the picker opens only when
										// StringUtils.isValidLoginName accepts the one character
										// before it. The index is passed on so the name can be
										// inserted after that "@".
										if (start < atStr.length()) {
											String typedChar = new String(new char[] { atStr.charAt(start) });
											if ("@".equals(typedChar)
													&& StringUtils.isValidLoginName(atStr.substring(
															start - 1, start))) {
												Intent intent = new Intent(ConversationActivity.this,
														ConversationAtPersonActivity.class);
												intent.putExtra(
														"contact_peoples",
														(Serializable) orgPeople);
												// The picker gets the position of the typed "@".
												intent.putExtra("contact_at_index", start);
												startActivityForResult(intent, REQUEST_CODE_AT_PERSON);
												InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
												inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
											}
										}

									}

								}

							}
						}
					}
				} catch (Exception e) {
					// Any exception from the index checks is printed and swallowed, so typing goes
					// on.
					e.printStackTrace();
				}

			}

			// Runs with the text as it was before the edit. onTextChanged runs afterwards and sets
			// the final state of the buttons.
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (inputEditText.getText().toString().trim().equals("")
						|| inputEditText.getText().toString().trim() == "") {
					sendButton.setVisibility(View.GONE);
					attachButton.setVisibility(View.VISIBLE);
					inputBar.setBackgroundResource(R.drawable.mx_input_line_black);
				} else {
					inputEditText.requestFocus();
					inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
					sendButton.setVisibility(View.VISIBLE);
					attachButton.setVisibility(View.GONE);
					modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
					inputBar.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			// Sends the box's text. The message is saved, recorded as the last message, cached,
			// inserted into messages, drawn, and then handed to MessageSendManager.
			@Override
			public void onClick(View v) {
				DBStoreHelper helper;
				lastSendTime = System.currentTimeMillis();
				isAttachMode = false;
				// Text that is only whitespace is refused with a toast, though the text is sent
				// untrimmed when it is accepted.
				if (inputEditText.getText().toString().trim().length() == 0) {
					UiHelper.showToastRes(ConversationActivity.this, R.string.mx_send_empty_alert, Toast.LENGTH_SHORT);
					return;
				}
				ConversationMessage message = createTextMessage(inputEditText.getText().toString());
				helper = DBStoreHelper.getInstance(ConversationActivity.this);
				// id receives the database row key. message_id keeps the hashCode value set by
				// createTextMessage.
				int message_primary_id = helper.insertMessageRaw(message);
				message.setId(message_primary_id);
				helper.updateLastMessage(message, mConversation.getConversation_id(), currentUserID);
				updateConversationState(helper);
				AppSessionState.getInstance().markInProgress();
				// The cache gets the message at the same end the list uses: the front in
				// descending order, the end in ascending order.
				if (descOrderFlag) {
					MessageCache.getInstance().addMessageToFront(message);
				} else {
					MessageCache.getInstance().addMessageToEnd(message);
				}
				// In ascending order the message goes just before the trailing placeholder. An
				// empty list becomes [M, P]. A two-entry list [A, P] is rebuilt as [A, M, P'] with
				// a new placeholder, and longer lists insert at size() - 1.
				synchronized (messageLock) {
					if (descOrderFlag) {
						messages.add(0, message);
					} else {
						if (messages.size() == 0) {
							messages.add(message);
							messages.add(createPlaceHolderMessage());
						} else {
							if (messages.size() == 2) {
								messages.remove(1);
								messages.add(message);
								messages.add(createPlaceHolderMessage());
							} else {
								messages.add(messages.size() - 1, message);
							}
						}

					}

					// This click already runs on the UI thread, so runOnUiThread runs the copy at
					// once while messageLock is still held.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (messageAdapter != null) {
								displayedMessages.clear();
								displayedMessages.addAll(messages);
								messageAdapter.notifyDataSetChanged();// 界面显示更新adapter
								if (descOrderFlag) {
									scrollToTopDelayed(0);
									messageListView.setSelection(0);
								} else {
									scrollToBottomDelayed(0);
									messageListView.setSelection(displayedMessages.size());
								}

							}

						}
					});
					// Clearing the text fires the text watcher, which hides the send button and
					// shows attachButton again.
					inputEditText.setText("");// 清空文本输入框
					// The send starts while the lock is held, after the list and the screen are
					// updated.
					MessageSendManager.getInstance().sendMessage(ConversationActivity.this, mConversation, message,
							messageCallback);

				}
			}
		});
		// A trailing separator is added so the recorder can append its own file name.
		pendingFilePath = MediaCacheUtil.getVoiceDirectory() + File.separator;

		// Created on the UI thread, so the recorder's level and stop messages are handled there.
		chatHandler = new AmplitudeHandler();
		voiceRecorder = new VoiceRecorder(this, new VoiceRecorder.RecordFinishListener() {
			// Follows the same store, cache, list and send order as the text send button, using
			// sendVoiceMessage for the recorded file.
			@Override
			public void onRecordFinished(String path) {

				Log.i("RECORD!!!", "finished!!!!!!!!!! save to " + path);

				ConversationMessage message = createVoiceMessage(path);
				DBStoreHelper helper = DBStoreHelper.getInstance(ConversationActivity.this);
				int message_primary_id = helper.insertMessageRaw(message);
				message.setId(message_primary_id);
				helper.updateLastMessage(message, mConversation.getConversation_id(), currentUserID);

				updateConversationState(helper);
				AppSessionState.getInstance().markInProgress();
				if (descOrderFlag) {
					MessageCache.getInstance().addMessageToFront(message);
				} else {
					MessageCache.getInstance().addMessageToEnd(message);
				}
				synchronized (messageLock) {
					if (descOrderFlag) {
						messages.add(0, message);
					} else {
						if (messages.size() == 0) {
							messages.add(message);
							messages.add(createPlaceHolderMessage());
						} else {
							if (messages.size() == 2) {
								messages.remove(1);
								messages.add(message);
								messages.add(createPlaceHolderMessage());
							} else {
								messages.add(messages.size() - 1, message);
							}
						}

					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							displayedMessages.clear();
							displayedMessages.addAll(messages);
							messageAdapter.notifyDataSetChanged();// 界面显示更新adapter
							if (descOrderFlag) {
								scrollToTopDelayed(0);
								messageListView.setSelection(0);
							} else {
								scrollToBottomDelayed(0);
								messageListView.setSelection(displayedMessages.size());
							}

						}
					});
					MessageSendManager.getInstance().sendVoiceMessage(ConversationActivity.this, mConversation, message,
							messageCallback);

				}
			}
		}, chatHandler);
		// Hold to talk: pressing starts recording, sliding outside the button shows the cancel
		// hint, releasing outside cancels and releasing inside finishes.
		recordButton = (Button) findViewById(R.id.voice_record_bt);
		recordButton.setOnTouchListener(new View.OnTouchListener() {
			private Rect rect;

			// Every touch first closes an open emoji area. Returning true consumes the whole
			// gesture, so the button gets the move and up events.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (facePanel != null) {
					if (facePanel.getVisibility() == View.VISIBLE) {
						facePanel.setVisibility(View.GONE);
						appPanel.setVisibility(View.VISIBLE);
						bottomPanel.setVisibility(View.GONE);
						isAttachMode = false;
					}
				}
				if (pendingFilePath == null)
					return false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// Orientation is locked while recording, and setScreenOrientation runs again
					// on release.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
					// The button's bounds in its parent's coordinates, saved at press time for the
					// later inside or outside tests.
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					showVoiceRecordHint();
					if (descOrderFlag) {
						scrollToTopDelayed((long) 300);
					} else {
						scrollToBottomDelayed((long) 300);
					}
					break;
				case MotionEvent.ACTION_UP:
					// Event coordinates are relative to the button, so adding its left and top
					// puts them in the same parent coordinates as rect. A point outside the button
					// cancels with cancelRecording(true), and a point inside calls
					// finishRecording.
					if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {

						if (recording) {
							voiceRecorder.stopRecording();
							voiceRecorder.cancelRecording(true);
							recording = false;
						}
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} else {
						if (recording) {
							voiceRecorder.stopRecording();
							voiceRecorder.finishRecording();
							recording = false;
						}
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

					}
					setScreenOrientation();
					break;
				case MotionEvent.ACTION_MOVE:
					// Moving outside shows the cancel hint instead of the level animation, and
					// moving back inside restores it.
					if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
						if (cancelLayout != null) {
							cancelLayout.setVisibility(View.GONE);
						}
						if (recordCancelLayout != null) {
							recordCancelLayout.setVisibility(View.VISIBLE);
						}

					} else {
						if (cancelLayout != null) {
							cancelLayout.setVisibility(View.VISIBLE);
						}
						if (recordCancelLayout != null) {
							recordCancelLayout.setVisibility(View.GONE);
						}
					}
					break;
				// A cancelled gesture stops the recorder with cancelRecording(false) and closes
				// the hint.
				case MotionEvent.ACTION_CANCEL:
					if (recording) {
						voiceRecorder.stopRecording();
						voiceRecorder.cancelRecording(false);
						recording = false;
					}
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					break;
				default:
					break;
				}
				return true;
			}
		});// 录制语音
		// Three built-in entries for image, video and file come first, then plugins marked to show
		// in the footer, then apps whose flags match this chat type.
		List<ConversationMenuInfo> menuList = new ArrayList<ConversationMenuInfo>();
		// *************获取插件拓展菜单**********
		menuList.add(new ConversationMenuInfo(R.drawable.mx_icon_panel_image_normal));
		menuList.add(new ConversationMenuInfo(R.drawable.mx_icon_panel_video_normal));
		menuList.add(new ConversationMenuInfo(R.drawable.mx_icon_panel_file_normal));
		Map<String, MXChatPlugin> chatPlugins = MXUIEngine.getInstance().getChatManager().getChatPlugins();
		if (chatPlugins != null && !chatPlugins.isEmpty()) {
			for (Map.Entry<String, MXChatPlugin> chatPluginEntry : chatPlugins.entrySet()) {
				MXChatPlugin chatPlugin = chatPluginEntry.getValue();
				if (chatPlugin.isShowInIMFooter()) {
					ConversationMenuInfo menuInfo = new ConversationMenuInfo();
					String name = chatPlugin.getName();
					// A plugin with no name falls back to its string resource when that id is
					// non-zero. Otherwise the entry has a null or empty name.
					if (name == null || "".equals(name)) {
						if (chatPlugin.getNameResStringID() != 0) {
							name = getString(chatPlugin.getNameResStringID());
						}
					}
					menuInfo.setName(name);
					menuInfo.setResId(chatPlugin.getDrawableResID());
					menuInfo.setType(chatPlugin.getKey());
					menuList.add(menuInfo);
				}
			}
		}

		// Apps come from the host app's ChatManager and are filtered below by show_in_flipper.
		List<ConversationMenuInfo> apps = MXUIEngine.getInstance().getChatManager().getConversationMenuInfoList(this);

		// Bit flags matched against each app's show_in_flipper mask
		if (mConversation.isOCUConversation()) {
			conversationType = 4;
		} else {
			if (mConversation.isMultiUser()) {
				conversationType = 1;
			} else {
				conversationType = 2;
			}
		}

		// An app is shown when every bit of conversationType is set in its show_in_flipper. For
		// example, show_in_flipper 3 shows the app in group (1) and single (2) chats but not in
		// OCU chats (4).
		for (ConversationMenuInfo menuInfo : apps) {
			int show_in_flipper = menuInfo.getAppInfo().getShow_in_flipper();
			if (conversationType == (conversationType & show_in_flipper)) {
				menuList.add(menuInfo);
			}
		}
		// The app panel must be built before the emoji panel, because initAppPanel assigns
		// facePanel and appPanel, which the emoji handlers also toggle.
		initAppPanel(menuList);
		initSmileyPanel();

	}

	// 轻应用菜单点击处理
	class OcuMenuClickListener implements View.OnClickListener {

		/**
		 * The menu this button stands for. Its type selects the action when it is clicked.
		 */
		private ConversationOcuMenu menu;

		OcuMenuClickListener(ConversationOcuMenu menu) {
			this.menu = menu;
		}

		/**
		 * A menu type opens its submenu, a web menu opens its content as a URL, an API menu asks
		 * the server for its event, and a switch menu puts its content into the input box.
		 */
		@Override
		public void onClick(View v) {
			// A menu opens its submenu, a web menu opens its content as a URL, an API menu asks the
			// server for its event, and a switch menu puts its content into the input box.
			switch (menu.getMenu_type()) {
			case ConversationOcuMenu.OCU_MENU_TYPE_MENU:
				((OcuMenuView) v).showSubMenu();
				break;
			case ConversationOcuMenu.OCU_MENU_TYPE_WEB:
				openMenuUrl(menu);
				break;
			case ConversationOcuMenu.OCU_MENU_TYPE_API:
				requestOcuMenu(menu);
				break;
			// Clicking inputSwitchIcon toggles ocuMenuFooterShown. From the visible menu footer
			// this shows the text footer before the content is put in.
			case ConversationOcuMenu.OCU_MENU_TYPE_SWITCH:
				if (menu.getContent() != null) {
					if (inputSwitchIcon != null) {
						inputSwitchIcon.performClick();
					}

					if (inputEditText != null) {
						// Clearing first fires the text watcher once with empty text before the
						// content is set. The cursor then goes to the end of the content.
						inputEditText.setText("");
						inputEditText.setText(menu.getContent());
						inputEditText.setSelection(menu.getContent().length());
					}
				}
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Splits the menu entries into pages of eight, each shown as a four-column grid, with a
	 * transparent filler page at each end so a swipe past either end bounces back. For example, 11
	 * entries give pages of 8 and 3, and the pager holds four views: filler, 8, 3, filler.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initAppPanel(List<ConversationMenuInfo> org_list) {

		facePanel = (FrameLayout) findViewById(R.id.message_bottom_panel);
		appPanel = (LinearLayout) findViewById(R.id.app_panel);
		appPanelFlipper = (WrapContentHeightViewPager) findViewById(R.id.app_panel_flipper);
		appPanelDots = (LinearLayout) findViewById(R.id.app_panel_dot);

		int i = 0;
		List<ConversationMenuInfo> subMenuInfoList = null;
		List<List<ConversationMenuInfo>> menuInfo_pages = new ArrayList<List<ConversationMenuInfo>>();

		// i counts the entries on the current page. A page is closed when it reaches eight or when
		// the last entry is placed.
		for (int j = 0; j < org_list.size(); j++) {
			if (i == 0) {
				subMenuInfoList = new ArrayList<ConversationMenuInfo>();

			}
			if (i < 8 && subMenuInfoList != null) {
				subMenuInfoList.add(org_list.get(j));
				i++;
			}

			// The last-entry test also closes a short final page. The count resets so the next
			// entry starts a new list.
			if (i == 8
					|| (j == (org_list.size() - 1) && !subMenuInfoList
							.isEmpty())) {
				// n 分页
				menuInfo_pages.add(subMenuInfoList);
				i = 0;
			}
		}

		// The leading filler puts the first real page at pager index 1, which setCurrentItem
		// selects below.
		View emptyFillPage = new View(this);
		emptyFillPage.setBackgroundColor(Color.TRANSPARENT);
		appPanelViews.add(emptyFillPage);

		for (int m = 0; m < menuInfo_pages.size(); m++) {
			NoScrollGridView menuGridView = new NoScrollGridView(this);
			final List<ConversationMenuInfo> data = menuInfo_pages.get(m);
			MenuGridAdapter adapter = new MenuGridAdapter(this, data);
			adapter.setHandler(messageHandler);
			menuGridView.setAdapter(adapter);
			menuGridView.setNumColumns(4);
			menuGridView.setBackgroundColor(Color.TRANSPARENT);
			menuGridView.setHorizontalSpacing(1);
			menuGridView.setVerticalSpacing(1);
			menuGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			menuGridView.setCacheColorHint(0);
			menuGridView.setPadding(0, 20, 0, 20);
			menuGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			menuGridView.setLayoutParams(new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
			menuGridView.setGravity(Gravity.CENTER);
			appPanelViews.add(menuGridView);
		}

		View emptyFillPage2 = new View(this);
		emptyFillPage2.setBackgroundColor(Color.TRANSPARENT);
		appPanelViews.add(emptyFillPage2);

		appPanelDotViews = new ArrayList<ImageView>();
		ImageView dotView = null;
		// One dot per pager view. The two filler dots are hidden, and dot 1, for the first real
		// page, starts highlighted.
		for (int n = 0; n < appPanelViews.size(); n++) {
			dotView = new ImageView(this);
			dotView.setBackgroundResource(R.drawable.mx_d1);
			LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			// Margins and size are in raw pixels, so the dots look smaller on dense screens.
			dotParams.leftMargin = 10;
			dotParams.rightMargin = 10;
			dotParams.width = 8;
			dotParams.height = 8;
			appPanelDots.addView(dotView, dotParams);
			if (n == 0 || n == appPanelViews.size() - 1) {
				dotView.setVisibility(View.GONE);
			}
			if (n == 1) {
				dotView.setBackgroundResource(R.drawable.mx_d2);
			}
			appPanelDotViews.add(dotView);
		}

		ViewListPagerAdapter adapter = new ViewListPagerAdapter(appPanelViews);
		appPanelFlipper.setAdapter(adapter);
		// Starts on the first real page, not on the leading filler.
		appPanelFlipper.setCurrentItem(1);
		appPanelFlipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// Highlights the dot for the selected index before any bounce, and the bounce then
				// highlights the real page's dot.
				updateAppDots(arg0);
				if (appPanelViews == null || appPanelViews.size() == 0) {
					return;
				}
				// Selecting a filler moves back to the nearest real page: from 0 to 1, and from
				// the last index to the one before it.
				if (arg0 == appPanelDotViews.size() - 1 || arg0 == 0) {
					if (arg0 == 0) {
						appPanelFlipper.setCurrentItem(arg0 + 1);
						ImageView imageView = appPanelDotViews.get(1);
						imageView.setBackgroundResource(R.drawable.mx_d2);
					} else {
						appPanelFlipper.setCurrentItem(arg0 - 1);
						ImageView imageView = appPanelDotViews.get(arg0 - 1);
						imageView.setBackgroundResource(R.drawable.mx_d2);
					}
				}
			}
		});

	}

	/**
	 * Builds one seven-column grid for each page in EmojiFormatter's smileyPages, with the same
	 * filler pages and dot scheme as the app panel. Picking an emoji inserts its span at the
	 * cursor, and the delete cell removes the last emoji or character.
	 */
	@TargetApi(9)
	private void initSmileyPanel() {

		bottomPanel = (LinearLayout) findViewById(R.id.message_smiley_panel);
		mainPager = (ViewPager) findViewById(R.id.smiley_panel_flipper);
		pagerContainer = (LinearLayout) findViewById(R.id.smiley_panel_dot);

		View emptyFillPage = new View(this);
		emptyFillPage.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(emptyFillPage);

		List<List<ConversationSmiley>> smileyDataList = EmojiFormatter
				.getInstance(this).smileyPages;

		smileyAdapters = new ArrayList<SmileyGridAdapter>();

		// Each page's adapter is kept in smileyAdapters in page order, so currentPageIndex can
		// find it.
		for (int m = 0; m < smileyDataList.size(); m++) {
			GridView smileyGridView = new GridView(this);
			final List<ConversationSmiley> data = smileyDataList.get(m);
			SmileyGridAdapter adapter = new SmileyGridAdapter(this, data);
			smileyGridView.setAdapter(adapter);

			smileyAdapters.add(adapter);

			smileyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The adapter is chosen by currentPageIndex, so that value must match the
					// visible page. position is counted within that page's grid.
					ConversationSmiley smiley = (ConversationSmiley) smileyAdapters
							.get(currentPageIndex).getItem(position);
					int cursorIndex = inputEditText.getSelectionStart();
					// At the delete cell, findSmileyStart looks at the text before the cursor. An
					// index means the span from there to the cursor is removed as one emoji, and
					// -1 deletes the single character before the cursor. At cursor 0 nothing is
					// deleted.
					if (smiley.getImageID() == R.drawable.mx_del_btn) {
						String content = inputEditText.getText().toString();
						if (cursorIndex > 0) {
							int startIndex = EmojiFormatter.getInstance(
									ConversationActivity.this)
									.findSmileyStart(content.substring(0, cursorIndex));

							if (startIndex == -1) {
								inputEditText.getText().delete(cursorIndex - 1,
										cursorIndex);
							} else {
								inputEditText.getText().delete(startIndex,
										cursorIndex);

								inputChanged = true;
								smileButton
										.setBackgroundResource(R.drawable.mx_input_smile_blue);
								inputMode = INPUT_MODE_EMOJI;

								return;
							}

						}
					} else {
						// Items with an empty key insert nothing.
						if (!TextUtils.isEmpty(smiley.getKey())) {
							SpannableString spannableString = EmojiFormatter
									.getInstance(ConversationActivity.this)
									.buildSmileySpan(ConversationActivity.this,
											smiley.getImageID(),
											smiley.getKey());

							// 将选择的表情，插入到编辑框中
							inputEditText.getText().insert(cursorIndex,
									spannableString);
							inputChanged = true;
							smileButton
									.setBackgroundResource(R.drawable.mx_input_smile_blue);
							inputMode = INPUT_MODE_EMOJI;
						}
					}
				}
			});
			smileyGridView.setNumColumns(7);
			smileyGridView.setBackgroundColor(Color.TRANSPARENT);
			smileyGridView.setHorizontalSpacing(1);
			smileyGridView.setVerticalSpacing(1);
			smileyGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			smileyGridView.setCacheColorHint(0);
			smileyGridView.setPadding(5, 0, 5, 0);
			smileyGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			smileyGridView.setLayoutParams(new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
			smileyGridView.setGravity(Gravity.CENTER);
			pageViews.add(smileyGridView);
		}

		View emptyFillPage2 = new View(this);
		emptyFillPage2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(emptyFillPage2);

		pageIndicators = new ArrayList<ImageView>();
		ImageView dotView = null;
		for (int n = 0; n < pageViews.size(); n++) {
			dotView = new ImageView(this);
			dotView.setBackgroundResource(R.drawable.mx_d1);
			LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			dotParams.leftMargin = 10;
			dotParams.rightMargin = 10;
			dotParams.width = 8;
			dotParams.height = 8;
			pagerContainer.addView(dotView, dotParams);
			if (n == 0 || n == pageViews.size() - 1) {
				dotView.setVisibility(View.GONE);
			}
			if (n == 1) {
				dotView.setBackgroundResource(R.drawable.mx_d2);
			}
			pageIndicators.add(dotView);
		}

		ViewListPagerAdapter adapter = new ViewListPagerAdapter(pageViews);
		mainPager.setAdapter(adapter);
		mainPager.setCurrentItem(1);
		// Pager item 1 is the first real page, which is adapter index 0.
		this.currentPageIndex = 0;
		mainPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// Pager index minus one gives the adapter index in smileyAdapters, because of the
				// leading filler. While a filler is briefly selected this can be -1 or out of
				// range, until the bounce below corrects it.
				ConversationActivity.this.currentPageIndex = arg0 - 1;
				updateSmileyDots(arg0);
				// Same bounce rule as the app panel: a filler index moves to the neighbouring real
				// page.
				if (arg0 == pageIndicators.size() - 1 || arg0 == 0) {
					if (arg0 == 0) {
						mainPager.setCurrentItem(arg0 + 1);
						ImageView imageView = pageIndicators.get(1);
						imageView.setBackgroundResource(R.drawable.mx_d2);
					} else {
						mainPager.setCurrentItem(arg0 - 1);
						ImageView imageView = pageIndicators.get(arg0 - 1);
						imageView.setBackgroundResource(R.drawable.mx_d2);
					}
				}
			}
		});

	}

	/**
	 * Starts at index 1, so the leading filler's dot is never touched. The trailing filler's dot
	 * gets the idle image but stays hidden.
	 */
	private void updateSmileyDots(int selectItems) {
		ImageView imageView;
		for (int i = 1; i < pageIndicators.size(); i++) {
			if (selectItems == i) {
				imageView = pageIndicators.get(i);
				imageView.setBackgroundResource(R.drawable.mx_d2);
			} else {
				imageView = pageIndicators.get(i);
				imageView.setBackgroundResource(R.drawable.mx_d1);
			}
		}
	}

	/**
	 * Same rule as updateSmileyDots, for the app panel's dots.
	 */
	private void updateAppDots(int selectItems) {
		ImageView imageView;
		for (int i = 1; i < appPanelDotViews.size(); i++) {
			if (selectItems == i) {
				imageView = appPanelDotViews.get(i);
				imageView.setBackgroundResource(R.drawable.mx_d2);
			} else {
				imageView = appPanelDotViews.get(i);
				imageView.setBackgroundResource(R.drawable.mx_d1);
			}
		}
	}

	/**
	 * BASIC OCU chats skip the input footer, so inputEditText, facePanel and the input buttons
	 * stay null. Code that runs for every chat type, such as onKeyDown and hideInputPanels, checks
	 * facePanel or inputEditText for null first.
	 */
	private void initFooter() {

		// basic ocu conversations have no input footer
		if (ocuInfo == null
				|| ocuInfo.getOcuType() != ConversationOcuInfo.OCU_TYPE.BASIC) {
			// first show normal footer
			bottomBarStub = (ViewStub) findViewById(R.id.conversation_footer_normal);
			bottomBarStub.inflate();
			initInputViews();
			// Only ADVANCED OCU chats with at least one menu get the menu footer as well, and this
			// is the only path that assigns bottomBarAltStub.
			if (ocuInfo != null
					&& ocuInfo.getOcuType() == ConversationOcuInfo.OCU_TYPE.ADVANCED) {
				if (ocuInfo.getOcuMenus() != null
						&& ocuInfo.getOcuMenus().size() > 0) {
					bottomBarAltStub = (ViewStub) findViewById(R.id.conversation_footer_ocu);
					initOcuFooter();
				}
			}
		}
		// pop muti-choice
		multiChoicePopStub = (ViewStub) findViewById(R.id.conversation_pop_multichoice);
	}

	/**
	 * 初始化 OCU 的 footer
	 */
	private void initOcuFooter() {

		// Runs after the normal footer has been inflated, because it shows or hides bottomBarStub
		// to switch between the two footers.
		inputContainer = (LinearLayout) findViewById(R.id.footer_texttolist_container);
		inputContainer.setVisibility(View.VISIBLE);
		menuSwitchIcon = (ImageView) findViewById(R.id.footer_texttolist_switcher);

		bottomBarAltStub = (ViewStub) findViewById(R.id.conversation_footer_ocu);
		// After inflation, setVisibility on a ViewStub is applied to the inflated layout. Which
		// footer shows depends on ocuMenuFooterShown.
		bottomBarAltStub.inflate();
		// Once a ViewStub has been inflated, its setVisibility is applied to the inflated layout,
		// so these calls switch the two footers.
		if (ocuMenuFooterShown) {
			bottomBarAltStub.setVisibility(View.VISIBLE);
			bottomBarStub.setVisibility(View.GONE);
		} else {
			bottomBarAltStub.setVisibility(View.GONE);
			bottomBarStub.setVisibility(View.VISIBLE);
		}

		// Toggles between the footers. Switching to the menu footer also hides the keyboard.
		menuSwitchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching to the menu footer also hides the soft keyboard. The inputSwitchIcon toggle
				// below does not.
				ocuMenuFooterShown = !ocuMenuFooterShown;
				if (ocuMenuFooterShown) {
					bottomBarAltStub.setVisibility(View.VISIBLE);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							inputEditText.getWindowToken(), 0);
					bottomBarStub.setVisibility(View.GONE);
				} else {
					bottomBarAltStub.setVisibility(View.GONE);
					bottomBarStub.setVisibility(View.VISIBLE);
				}
			}
		});

		// 切换到普通输入模式的按钮
		inputSwitchIcon = (ImageView) findViewById(R.id.conversation_footer_switch2input);
		// Same toggle without touching the keyboard. OCU menu clicks of type switch also call it.
		inputSwitchIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ocuMenuFooterShown = !ocuMenuFooterShown;
				if (ocuMenuFooterShown) {
					bottomBarAltStub.setVisibility(View.VISIBLE);
					bottomBarStub.setVisibility(View.GONE);
				} else {
					bottomBarAltStub.setVisibility(View.GONE);
					bottomBarStub.setVisibility(View.VISIBLE);
				}
			}
		});

		extraContainer = (LinearLayout) findViewById(R.id.conversation_footer_menu_container);
		menuLoadingBar = (LinearLayout) findViewById(R.id.request_loading);

		int count = 0;
		// Without ocuOwner the switch icons still work, but no menu buttons are added.
		if (ocuOwner == null)
			return;

		// at most three top-level menus are shown
		count = ocuInfo.getOcuMenus().size();
		// Two or fewer menus set the weight sum to their count, and more are cut to three. For
		// example, five menus show the first three with a weight sum of 3.
		if (ocuInfo.getOcuMenus().size() <= 2) {
			extraContainer.setWeightSum(ocuInfo.getOcuMenus().size());
		} else {
			count = 3;
			extraContainer.setWeightSum(3.0f);
		}

		extraContainer.removeAllViews();

		subMenuContainer = (LinearLayout) findViewById(R.id.ocu_submenu_container);
		subMenuContainer.removeAllViews();

		View.OnClickListener menuBtnClickListener = null;
		for (int i = 0; i < count; i++) {
			final ConversationOcuMenu menu = ocuInfo.getOcuMenus().get(i);

			// ocuMenuView ends up holding the last button built, and onConfigurationChanged hides
			// only that button's submenu.
			ocuMenuView = new OcuMenuView(this, menu, i);
			menuBtnClickListener = new OcuMenuClickListener(menu);
			ocuMenuView.setOnClickListener(menuBtnClickListener);
			ocuMenuView
					.setOnSubMenuClickListener(new SubMenuItemClickListener(menu,
							ocuMenuView));
			extraContainer.addView(ocuMenuView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

		}

	}

	/**
	 * A web menu's content is used as the URL, with openUrl's rules for launchApp and web pages.
	 */
	private void openMenuUrl(ConversationOcuMenu menu) {
		String content = menu.getContent();

		openUrl(content);
	}

	/**
	 * menuCount must be positive, because the width is divided by it. The popup is centred over cell
	 * index, and its left edge is clamped so the popup stays on screen. For example, width 1080,
	 * left 120, menuCount 3 and w 200 give cellWidth 320, and index 1 gives 120+320+160-100 = 500.
	 * With w 400 and index 2 the raw value of 720 would overflow, so it becomes 1080-400-2 = 678.
	 */
	public int computePopupOffset(int menuCount, int index) {
		int left = getResources().getDimensionPixelSize(
				R.dimen.mx_footer_texttolist_switcher_width);
		int w = getResources().getDimensionPixelSize(
				R.dimen.mx_footer_tab_pop_width);
		int screenWidth = DisplayUtils.getScreenWidth(this);
		int cellWidth = (screenWidth - left) / menuCount;
		int anchorWidth = left + index * cellWidth + cellWidth / 2 - w / 2;
		if (anchorWidth + w > screenWidth) {
			anchorWidth = screenWidth - w - 2;
		}
		return anchorWidth;
	}

	/**
	 * Shows the loading bar until the server answers. Both callbacks hide it before
	 * ToastCallBack's default handling runs.
	 */
	private void requestOcuMenu(final ConversationOcuMenu menu) {

		menuLoadingBar.setVisibility(View.VISIBLE);

		service.getConversationApiEvent(mConversation.getConversation_id(),
				menu.getId(), new ToastCallBack(this){


					@Override
					public void success(Object result) {
						menuLoadingBar.setVisibility(View.GONE);
						super.success(result);
					}

					@Override
					public void failure(MXError error) {
						menuLoadingBar.setVisibility(View.GONE);
						super.failure(error);
					}

				});

	}

	/**
	 * A host listener may take the click by returning true. Otherwise an article without app_url
	 * opens its url, and one with app_url is launched as a NativeOperation that carries the
	 * conversation id unless the chat is a draft.
	 */
	private void handleArticleClick(ConversationMessageArticle data) {
		ChatManager.OnArticleMessageClickLstener articleClickListener = MXUIEngine.getInstance()
				.getChatManager().getOnArticleMessageClickLstener();

		boolean ret = false;
		if (articleClickListener != null) {
			ret = articleClickListener.onClick(data.getUrl(), data.getApp_url(),
					String.valueOf(mConversation.getConversation_id()));
		}

		// callback return true break
		if (ret) {
			return;
		}

		// When UrlAppLaunchHelper cannot launch the app URL, invokeArticleOperation tries it as a
		// native operation instead.
		if (data.getApp_url() == null || "".equals(data.getApp_url())) {
			openUrl(data.getUrl());
		} else {
			NativeOperation op = new NativeOperation();
			if (!mConversation.isDraft())
				op.getExtParamMap().put("conversation_id",
						String.valueOf(mConversation.getConversation_id()));
			op.construct(data.getApp_url());
			if (!UrlAppLaunchHelper.getInstance().launch(this, op, null)) {
				invokeArticleOperation(data);
			} else {
				handleFileDownloadUrl(data);
			}
		}

	}

	private boolean openUrl(String url) {

		if (url != null && !"".equals(url)) {

			if (url.startsWith("launchApp://")) {
				com.welbefen.kit.ui.chat.internal.ChatController.getInstance()
						.launchPluginByUrl(this, url);

			} else {
				Intent intent = new Intent(this, MXWebActivity.class);
				intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
				if (ocuOwner != null) {
					intent.putExtra("conversation_webview_title",
							ocuOwner.getPerson_name());
					intent.putExtra("conversation_ocu", ocuOwner);
				}
				this.startActivity(intent);
			}

			return true;
		}
		return false;

	}

    /**
     * The recording flag makes repeated ACTION_DOWN events start only one recording. The hint
     * window's views are kept in fields so AmplitudeHandler and the move handler can update them.
     */
    private void showVoiceRecordHint() {
        if (recording) {
            return;
        }

        recording = true;

        progressDialog = new Dialog(this, R.style.mx_like_toast_dialog_style);
        View hintView = LayoutInflater.from(this).inflate(R.layout.mx_voice_rcd_hint_window, null);
        this.amplitudeImage = ((ImageView) hintView.findViewById(R.id.voice_rcd_hint_anim));
        this.cancelLayout = ((RelativeLayout) hintView.findViewById(R.id.voice_rcd_hint_anim_area));
        this.recordCancelLayout = ((RelativeLayout) hintView.findViewById(R.id.voice_rcd_hint_cancel_area));
        this.recordCountText = ((TextView) hintView.findViewById(R.id.voice_rcd_hint_text));
        progressDialog.setContentView(hintView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        progressDialog.setOnDismissListener(this.dismissListener);

        WindowManager.LayoutParams windowParams = progressDialog.getWindow().getAttributes();
        windowParams.gravity = Gravity.CENTER;

        recordButton.setBackgroundResource(R.drawable.mx_btn_chat_bar_press_to_talk_selected);
        recordButton.setText(R.string.mx_conversation_record_btn_pressed);

        // The recorder receives the voice directory and reports the finished path through
        // onRecordFinished.
        voiceRecorder.startRecording(this.pendingFilePath);

        progressDialog.show();
    }

    /**
     * isPublicContact selects the public contact page; otherwise the person page opens for userId.
     */
    private void openContactDetail(int userId, boolean isPublicContact) {
        if (isPublicContact) {
            UiHelper.openPublicContactDetail(this, userId);
        } else {
            UiHelper.openPersonDetail(this, userId);
        }
    }

    /*
     * 拍照
     */
    private void takePhoto() {
        // Creates an empty file named with the current milliseconds in the image cache and saves
        // its path as AppSessionState's alternate key, which onActivityResult reads for request
        // code 2. Without mounted external storage, nothing happens.
        String photoname = System.currentTimeMillis() + "";

        Intent intent = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File img = new File(MediaCacheUtil.getImageCacheDirectory(), photoname);
            try {
                img.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            AppSessionState.getInstance().setAlternateKey(img.getAbsolutePath());
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(img));
            // The camera is asked to write into that file, and the result returns under request
            // code 2.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, 2);
        } else {
            return;
        }

    }

    /**
     * The gallery returns the picked paths under request code 3 as the all_path array.
     */
    private void openGallery() {
        Intent toGalleryIntent = new Intent(this, GalleryGroupActivity.class);
        startActivityForResult(toGalleryIntent, 3);
    }

    /**
     * Works as a toggle. While anything is playing, a tap stops playback instead of starting the
     * tapped message.
     */
    private void playVoiceMessage(final ConversationMessage message) {
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stopPlayback();
            messageAdapter.setPlaying(false);
            refreshMessageList();
        } else {
            // Voice files are cached as <file_id>.amr in the voice directory, the same name
            // downloadVoiceFile writes.
            File f = new File(MediaCacheUtil.getVoiceDirectory() + File.separator + message.getFile_id() + ".amr");
            // A file not in the voice cache can still be played when sending failed, using the
            // message's first upload file. Otherwise the file is downloaded first.
            if (f.exists() || message.getMessageSendState() == ConversationMessage.MESSAGE_STATE_FAIL) {
                if (!f.exists()) {
                    // A failed send may have no cached copy, so the message's first upload file,
                    // the local recording, is played instead. That message needs at least one
                    // upload file.
                    f = message.getUploadFiles().get(0).getFile();
                }
                final File file = f;
                // When a message finishes, the adapter is asked to move on to the next voice
                // message.
                AudioPlayer.getInstance().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        messageAdapter.setPlaying(false);
                        refreshMessageList();
                        messageAdapter.autoPlayNextVoice();
                    }
                });
                AudioPlayer.getInstance().setAudioFile(file);
                messageAdapter.setPlaying(true);
                AudioPlayer.getInstance().play(AudioManager.STREAM_MUSIC, 0);
            } else {
                // A missing file is downloaded first, and onComplete calls this method again to
                // play it.
                downloadVoiceFile(message);
            }
            refreshMessageList();
        }
    }

    private void downloadVoiceFile(final ConversationMessage message) {
        // Saved as "<file_id>.amr", the name playVoiceMessage looks for, whatever the server's file
        // name ends with; another suffix would start the download again on every play.
        final String suffix = ".amr";
        dlManager.downloadFromUrl(message.getDownload_url(), message.getFile_id() + suffix, MediaCacheUtil.getVoiceDirectory() + File.separator, new DownloadCallback() {

            @Override
            public void onStart(FileDownloadTask task) {

            }

            @Override
            public void onProgress(FileDownloadTask task) {

            }

            // Calls playVoiceMessage again, which now finds the file. If something else started
            // playing meanwhile, that call stops playback instead.
            @Override
            public void onComplete(FileDownloadTask task) {
                AudioPlayer.getInstance().setAudioFile(
                        new File(MediaCacheUtil.getVoiceDirectory() + File.separator + message.getFile_id() + suffix));
                playVoiceMessage(message);
            }

            // Errors and cancels end silently, leaving the message unplayed.
            @Override
            public void onError(FileDownloadTask task, Throwable e) {

            }

            @Override
            public void onCancel(FileDownloadTask task) {

            }
        });

    }

    /**
     * For a search result, loads messages from the result's row id and turns auto-scroll off so
     * the list stays at the hit. Otherwise loads the newest MESSAGE_PAGE_SIZE rows and lowers
     * offset by their count. May return null.
     */
    private List<ConversationMessage> fetchMoreMessages() {
        List<ConversationMessage> messages = null;
        if (mConversation.isSearchResult()) {
            autoScrollEnabled = false;
            messages = DBStoreHelper.getInstance(this)
                    .getMessagesFromId(mConversation.getConversation_id(), currentUserID, mConversation.getLast_msg_row_id());
        } else {
            messages = DBStoreHelper.getInstance(this)
                    .getLatestMessages(mConversation.getConversation_id(), currentUserID, MESSAGE_PAGE_SIZE);
            if (messages != null) {
                offset = offset - messages.size();
            }
        }
        return messages;
    }

    private void loadOlderMessages() {
        int conversation_id = mConversation.getConversation_id();

        // The value passed is the number of real messages already held: size() - 1 in ascending
        // order, leaving out the placeholder, and size() in descending order. For example, 10
        // messages plus a placeholder give 10.
        int offset = messages.size() - 1;
        if (descOrderFlag) {
            offset = messages.size();
        }
        List<ConversationMessage> newMessages = DBStoreHelper.getInstance(this).getMessagesPage(conversation_id, currentUserID,
                offset, MESSAGE_PAGE_SIZE);
        // A non-empty page shorter than a full page ends paging. An empty page leaves
        // hasMoreMessages set.
        if (newMessages != null && !newMessages.isEmpty() && newMessages.size() < MESSAGE_PAGE_SIZE) {
            hasMoreMessages = false;
        }

        if (newMessages != null && !newMessages.isEmpty()) {
            // 更新offset
            this.offset = this.offset - newMessages.size();
            if (descOrderFlag) {
                // rhs minus lhs orders by local id, largest first, matching the newest-first list.
                Collections.sort(newMessages, new Comparator<ConversationMessage>() {
                    @Override
                    public int compare(ConversationMessage lhs, ConversationMessage rhs) {
                        return rhs.getId() - lhs.getId();
                    }
                });
                // In descending order older rows go to the end, so they are appended to both the
                // cache and messages, and no placeholder is involved.
                MessageCache.getInstance().appendMessages(newMessages);
                synchronized (messageLock) {
                    int before = messages.size();
                    messages.addAll(newMessages);
                    int after = messages.size();
                    final int newMessageCount = after - before;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            displayedMessages.clear();
                            displayedMessages.addAll(messages);
                            messageAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return;
            }

            // In ascending order the page is put in front of the cache, and messages is rebuilt
            // from the whole cache plus a new placeholder.
            MessageCache.getInstance().prependMessages(newMessages);
            List<ConversationMessage> messages = MessageCache.getInstance().getMessages(conversation_id);

            // The message marked by the unread badge is marked again, because the rebuilt list
            // comes from the cache.
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMessage_id() == lastPosition) {
                    messages.get(i).setNewMessageIconShown(true);
                }
            }

            // 重新加载，需要加锁
            synchronized (messageLock) {
                if (messages == null || messages.isEmpty()) {
                    return;
                }

                // The message that was first before the rebuild is set to show its time, because
                // older rows now appear above it.
                if (!this.messages.isEmpty()) {
                    this.messages.get(0).setNeedTime(true);
                }
                this.messages.clear();

                this.messages.addAll(messages);
                this.messages.add(createPlaceHolderMessage());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Remembers the first visible row and its pixel offset, then after the
                        // refresh selects the same row shifted by the number of rows added above
                        // it. For example, row 0 at top -12 with 10 new rows gives
                        // setSelectionFromTop(10, -12).
                        int firstVisibleRow = messageListView.getFirstVisiblePosition();
                        View itemView = messageListView.getChildAt(0);
                        int previousTopVisibleRowY = 0;
                        if (itemView != null) {
                            previousTopVisibleRowY = itemView.getTop();
                        }
                        messageListView.setBlockLayoutChildren(true);
                        int newMessageCount = newMessages.size();
                        displayedMessages.clear();
                        displayedMessages.addAll(ConversationActivity.this.messages);
                        messageAdapter.notifyDataSetChanged();
                        messageListView.setBlockLayoutChildren(false);
                        // keep the previously visible row in place after older messages were inserted above it
                        messageListView.setSelectionFromTop(firstVisibleRow + newMessageCount, previousTopVisibleRowY);
                    }
                });
            }
        }
    }

    /**
     * Runs on a fresh one-shot Timer 300 ms after the call. The first run reads a page from the
     * database, resets this conversation's cache with it and marks the first unread message, and
     * later runs only rebuild from the cache until forceRefreshFlag is cleared.
     */
    private void loadInitialMessages() {
        final java.util.Timer loadTimer = new java.util.Timer();
        loadTimer.schedule(new java.util.TimerTask() {
                                           @Override
                                           public void run() {
                                               // The only run of this timer: its thread ends after it.
                                               loadTimer.cancel();

                                               // forceRefreshFlag decides whether the database is
                                               // read at all.
                                               if (!forceRefreshFlag) {
                                                   List<ConversationMessage> messages = fetchMoreMessages();
                                                   if (descOrderFlag) {
                                                       // Sorts the page by local id, largest first, for
                                                       // descending lists.
                                                       Collections.sort(messages, new Comparator<ConversationMessage>() {
                                                           @Override
                                                           public int compare(ConversationMessage lhs, ConversationMessage rhs) {
                                                               return rhs.getId() - lhs.getId();
                                                           }
                                                       });
                                                   }
                                                   // The cache for this conversation is replaced, not
                                                   // merged, with the page just read.
                                                   MessageCache.getInstance().removeConversation(mConversation.getConversation_id());

                                                   MessageCache.getInstance().appendMessages(messages);
                                                   // In ascending order the first unread row is size -
                                                   // unreadCount, so 10 loaded with 3 unread marks
                                                   // index 7. In descending order index unreadCount is
                                                   // marked when it exists.
                                                   if (unreadCount > 0) {
                                                       if (!messages.isEmpty()) {
                                                           if (descOrderFlag) {
                                                               if (messages.size() > unreadCount) {
                                                                   messageAdapter.setFirstUnreadMessageId(messages.get(unreadCount).getMessage_id());
                                                               }
                                                           } else {
                                                               int pos = messages.size() - unreadCount;
                                                               if (pos > -1) {
                                                                   messageAdapter.setFirstUnreadMessageId(messages.get(pos).getMessage_id());
                                                               }
                                                           }
                                                       }
                                                       // The VIP bar is looked for only when isNotify() is
                                                       // false, and the unread badge is updated in either
                                                       // case.
                                                       if (!mConversation.isNotify()) {
                                                           setupVipMessageButton();
                                                       }
                                                       updateUnreadBar();
                                                   }
                                                   // Set even when the page was empty, so later runs
                                                   // skip the database.
                                                   forceRefreshFlag = true;
                                               }
                                               // messages is rebuilt from the cache under the lock.
                                               // An empty or null cache leaves it empty, without a
                                               // placeholder.
                                               List<ConversationMessage> messages = MessageCache.getInstance().getMessages(mConversation.getConversation_id());
                                               // 加锁，刷新列表
                                               synchronized (messageLock) {
                                                   int messageCount = ConversationActivity.this.messages.size();
                                                   ConversationActivity.this.messages.clear();
                                                   if (messages != null && !messages.isEmpty()) {
                                                       for (int i = 0; i < messages.size(); i++) {
                                                           // convertPluginInfo runs on every message as it is
                                                           // copied into the shared list.
                                                           messages.get(i).convertPluginInfo();
                                                           ConversationActivity.this.messages.add(messages.get(i));
                                                       }
                                                       if (!descOrderFlag) {
                                                           ConversationActivity.this.messages.add(createPlaceHolderMessage());
                                                       }
                                                   }
                                                   runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           displayedMessages.clear();
                                                           displayedMessages.addAll(ConversationActivity.this.messages);
                                                           messageAdapter.notifyDataSetChanged();
                                                           if (!descOrderFlag) {
                                                               // In ascending order the view jumps to the end only
                                                               // when the user was within three rows of the bottom
                                                               // or auto-scroll is still on, so reading older
                                                               // messages is not interrupted by a refresh.
                                                               if (isNearBottom() || autoScrollEnabled) {
                                                                   messageListView.setSelection(displayedMessages.size());
                                                               }
                                                           } else {
                                                               scrollToTopDelayed(0L);
                                                           }
                                                       }
                                                   });
                                               }
                                           }
                                       }, 300L
        );
    }

    private boolean invokeArticleOperation(final ConversationMessageArticle article) {
        NativeOperation nativeOperation = new NativeOperation();
        nativeOperation.construct(article.getApp_url());
        return NativeOperationInvoker.getInstance().handleNativeInvoke(this, nativeOperation,
                new NativeOperationInvoker.NativeOperationInvokerListener() {

                    @Override
                    public void onNativeViewPlugin(View view) {

                    }

                    // When the native operation completes, the article's message is deleted from
                    // the database and the cache, and the conversation's last message is
                    // recomputed. An empty system message is used when no messages remain, and
                    // otherwise the latest one. Then the list reloads.
                    @Override
                    public void onNativeOperationInvoked() {

                        List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
                        ConversationMessage message = new ConversationMessage();
                        message.setConversation_id(article.getConversationID());
                        message.setMessage_id(article.getMessageID());
                        messages.add(message);
                        // 更新消息state
                        DBStoreHelper.getInstance(ConversationActivity.this).deleteMessages(messages, currentUserID);
                        // 更新cache中的tag
                        MessageCache.getInstance().removeMessage(message);
                        // update conv

                        List<ConversationMessage> latestMessages = DBStoreHelper.getInstance(ConversationActivity.this).getLatestMessages(
                                mConversation.getConversation_id(), currentUserID, 10);

                        // Ten messages are fetched here only to test whether any remain.
                        if (latestMessages == null || latestMessages.size() <= 0) {
                            message = new ConversationMessage();
                            message.setBody_text("");
                            message.setArticles_json(null);
                            message.setConversation_id(article.getConversationID());
                            message.setMessage_type("system_message");
                            DBStoreHelper.getInstance(ConversationActivity.this).updateLastMessage(message,
                                    article.getConversationID(), currentUserID);

                        } else {
                            message = DBStoreHelper.getInstance(ConversationActivity.this).getLatestMessage(
                                    article.getConversationID(), currentUserID);
                            DBStoreHelper.getInstance(ConversationActivity.this).updateLastMessage(message,
                                    article.getConversationID(), currentUserID);
                        }
                        loadInitialMessages();
                        AppSessionState.getInstance().markInProgress();
                    }

                    @Override
                    public void onNativeOperationCallBack(Object object) {
                    }

                });
    }

    private boolean handleFileDownloadUrl(ConversationMessageArticle article) {
        String appUrl = article.getApp_url();
        if (TextUtils.isEmpty(appUrl)) {
            return false;
        }
        if (!appUrl.startsWith("downloadFile://")) {
            return false;
        }
        appUrl.replace("downloadFile://", "");
        return false;
    }

    /**
     * The trailing row of ascending lists. It carries only the placeholder flag and no ids.
     */
    private ConversationMessage createPlaceHolderMessage() {
        ConversationMessage placeHolderMessage = new ConversationMessage();
        placeHolderMessage.setPlaceHolder(true);
        return placeHolderMessage;
    }

    /**
     * Used instead of the normal placeholder when a rebuilt ascending list holds a single message.
     */
    private ConversationMessage createBigPlaceHolderMessage() {
        ConversationMessage placeHolderMessage = new ConversationMessage();
        placeHolderMessage.setBigPlaceHolder(true);
        return placeHolderMessage;
    }

    /**
     * The message is created in the sending state, and its sender and current user are both the local
     * user.
     */
    private ConversationMessage createTextMessage(String msg) {
        ConversationMessage conversationMessage = new ConversationMessage();
        conversationMessage.setMessage_type("text_message");
        // A draft with id -999 is first saved as a conversation row, and the row id replaces -999,
        // so a later message does not insert the conversation again.
        if (this.mConversation.isDraft() && mConversation.getId() == -999) {
            int id = DBStoreHelper.getInstance(this).insertConversation(mConversation);
            mConversation.setId(id);
            AppSessionState.getInstance().markInProgress();
        }
        conversationMessage.setConversation_id(this.mConversation.getConversation_id());
        conversationMessage.setBody_text(msg);
        conversationMessage.setCurrent_user_id(currentUserID);
        conversationMessage.setSender_id(currentUserID);
        conversationMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
        conversationMessage.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        // The object's hashCode becomes message_id for the new local message, since no server id
        // exists yet.
        conversationMessage.setMessage_id(conversationMessage.hashCode());
        return conversationMessage;
    }


    /**
     * Same steps as createTextMessage with type plugin_message. The body is the plugin's JSON
     * text.
     */
    private ConversationMessage createPluginMessage(String msg) {
        ConversationMessage conversationMessage = new ConversationMessage();
        conversationMessage.setMessage_type("plugin_message");
        if (this.mConversation.isDraft() && mConversation.getId() == -999) {
            int id = DBStoreHelper.getInstance(this).insertConversation(mConversation);
            mConversation.setId(id);
            AppSessionState.getInstance().markInProgress();
        }
        conversationMessage.setConversation_id(this.mConversation.getConversation_id());
        conversationMessage.setBody_text(msg);
        conversationMessage.setCurrent_user_id(currentUserID);
        conversationMessage.setSender_id(currentUserID);
        conversationMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
        conversationMessage.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        conversationMessage.setMessage_id(conversationMessage.hashCode());
        return conversationMessage;
    }

    /**
     * The recorded file is attached as the only upload file, under its own file name, and
     * serialized into the message's upload JSON.
     */
    private ConversationMessage createVoiceMessage(String voiceFileName) {
        ConversationMessage voiceMessage = new ConversationMessage();
        voiceMessage.setMessage_type("voice_file");
        if (this.mConversation.isDraft() && mConversation.getId() == -999) {
            int id = DBStoreHelper.getInstance(this).insertConversation(mConversation);
            mConversation.setId(id);
            AppSessionState.getInstance().markInProgress();
        }
        voiceMessage.setConversation_id(this.mConversation.getConversation_id());
        // Only the file's name and path are used here, not its length.
        List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
        File file = new File(voiceFileName);
        uploadFiles.add(new UploadFile(file.getName(), file));
        voiceMessage.setUploadFiles(uploadFiles);
        voiceMessage.convertUploadFilesJson();
        voiceMessage.setCurrent_user_id(currentUserID);
        voiceMessage.setSender_id(currentUserID);
        voiceMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
        voiceMessage.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        voiceMessage.setMessage_id(voiceMessage.hashCode());
        return voiceMessage;
    }

    /**
     * type is stored as the message type, such as image or video. A non-empty oriFileName replaces
     * the upload name, as with the millisecond-based .jpg names that image sends pass.
     */
    private ConversationMessage createFileMessage(String type, String fileName, String oriFileName) {
        ConversationMessage fileMessage = new ConversationMessage();
        fileMessage.setMessage_type(type);
        if (this.mConversation.isDraft() && mConversation.getId() == -999) {
            int id = DBStoreHelper.getInstance(this).insertConversation(mConversation);
            mConversation.setId(id);
            AppSessionState.getInstance().markInProgress();
        }
        fileMessage.setConversation_id(this.mConversation.getConversation_id());
        List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
        File file = new File(fileName);
        UploadFile uploadFile = new UploadFile(file.getName(), file);
        // Without an original name, the upload keeps the file's own name.
        if (oriFileName != null && !"".equals(oriFileName))
            uploadFile.setFileName(oriFileName);
        uploadFiles.add(uploadFile);
        fileMessage.setUploadFiles(uploadFiles);
        fileMessage.convertUploadFilesJson();
        fileMessage.setCurrent_user_id(currentUserID);
        fileMessage.setSender_id(currentUserID);
        fileMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
        fileMessage.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        fileMessage.setMessage_id(fileMessage.hashCode());
        return fileMessage;
    }

    private ConversationMessage createAttachmentMessage(String type, String fileName, String oriFileName) {
        ConversationMessage attachmentMessage = new ConversationMessage();
        attachmentMessage.setMessage_type(type);
        if (this.mConversation.isDraft() && mConversation.getId() == -999) {
            int id = DBStoreHelper.getInstance(this).insertConversation(mConversation);
            mConversation.setId(id);
            AppSessionState.getInstance().markInProgress();
        }
        attachmentMessage.setConversation_id(this.mConversation.getConversation_id());
        List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
        File file = new File(fileName);
        UploadFile uploadFile = new UploadFile(file.getName(), file);
        if (oriFileName != null && !"".equals(oriFileName))
            uploadFile.setFileName(oriFileName);
        // The local path doubles as the download URL until the message is sent.
        attachmentMessage.setDownload_url("file://" + fileName);
        attachmentMessage.setContent_type(FileUtils.guessContentTypeFromName(oriFileName));
        uploadFiles.add(uploadFile);
        attachmentMessage.setName(oriFileName);
        attachmentMessage.setSize((int) file.length());
        attachmentMessage.setUploadFiles(uploadFiles);
        attachmentMessage.convertUploadFilesJson();
        attachmentMessage.setCurrent_user_id(currentUserID);
        attachmentMessage.setSender_id(currentUserID);
        attachmentMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
        attachmentMessage.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
        attachmentMessage.setMessage_id(attachmentMessage.hashCode());
        return attachmentMessage;
    }

	
	/**
	 * Posts to the main looper because it is called from the loader's timer thread.
	 */
	protected void updateUnreadBar() {
		Handler handler = new Handler(getMainLooper());

		handler.post(new Runnable() {

			@Override
			public void run() {
				// The badge shows only when more than 10 messages are unread, more than one page,
				// and shows the count.
				if (unreadCount > 10) {
					unreadContainer.setVisibility(View.VISIBLE);

					MXVariableTextView textView = (MXVariableTextView) findViewById(R.id.unread_message_btn_descript);
					textView.setText(getString(R.string.mx_btn_chat_unread,
							unreadCount));
				} else
					unreadContainer.setVisibility(View.GONE);

				// The listener is set even when the badge is hidden.
				unreadContainer.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 加载更多消息
						Log.i("unread", "unReadMessageCount:" + offset);
						// offset is the number of unread messages not yet loaded. A click loads
						// exactly that many rows, starting after the real messages already held,
						// and marks the new first row.
						int unReadMessageCount = offset;
						Log.i("unread", "offset:" + unReadMessageCount);
						// A negative offset does nothing.
						if (unReadMessageCount > 0) {
							List<ConversationMessage> result = DBStoreHelper
									.getInstance(ConversationActivity.this)
									.getMessagesPage(
											mConversation.getConversation_id(),
											currentUserID,
											descOrderFlag ? messages.size()
													: messages.size()
															- 1,
											unReadMessageCount);

							Log.i("unread", "result.size():" + result.size());

							MessageCache.getInstance().prependMessages(result);

							synchronized (messageLock) {
								messages.clear();
								List<ConversationMessage> msgs = MessageCache
										.getInstance().getMessages(
												mConversation
														.getConversation_id());
								if (msgs != null && !msgs.isEmpty()) {
									messages.addAll(msgs);
									if (!descOrderFlag) {
										// 追加一个占位消息
										if (messages.size() == 1) {
											// A list with one message gets the big placeholder,
											// and longer lists get the normal one.
											ConversationMessage ph = createBigPlaceHolderMessage();
											messages.add(ph);
										} else {
											ConversationMessage ph = createPlaceHolderMessage();
											messages.add(ph);
										}
									}
								}
								runOnUiThread(new Runnable() {
									public void run() {
										if (messages != null
												&& !messages.isEmpty()) {
											// Marks row 0 in either order and remembers its id in
											// lastPosition, so loadOlderMessages can mark it again
											// later.
											messages.get(0)
													.setNewMessageIconShown(
															true);
											lastPosition = messages.get(0)
													.getMessage_id();
										}
										displayedMessages.clear();
										displayedMessages.addAll(messages);
										messageAdapter.notifyDataSetChanged();
										isLoading = false;

										smoothScrollToTopDelayed(300L);
										unreadContainer
												.setVisibility(View.GONE);
									}
								});
							}
						} else if (unReadMessageCount == 0) {
							// With nothing left to load, the current first row is marked and the
							// badge is hidden.
							if (displayedMessages != null
									&& !displayedMessages.isEmpty()) {
								displayedMessages.get(0).setNewMessageIconShown(
										true);
								lastPosition = messages.get(0)
										.getMessage_id();
								messageAdapter.notifyDataSetChanged();
								unreadContainer.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		});

	}
	/**
	 * True when the last visible row is within the final three entries. With 20 rows displayed, a
	 * last visible position of 17 or more counts.
	 */
	private boolean isNearBottom() {
        if (messageListView.getLastVisiblePosition() >= (displayedMessages.size() - 3))
            return true;
        return false;
    }
	
	/**
	 * Items are compared by display text, so each string in unshowMenus removes the matching item.
	 * Copy appears only when the chat manager allows it.
	 */
	private CharSequence[] buildMenuItems(ConversationMessage message, String[] unshowMenus) {
		List<String> menuItems = new ArrayList<String>();
		List<String> unshowItems = new ArrayList<String>();
		if(unshowMenus != null)
		unshowItems.addAll(Arrays.asList(unshowMenus));
		if (MXUIEngine.getInstance().getChatManager().isAllowCopyMessageEnabled())
			menuItems.add(getResources().getString(R.string.mx_ask_copy_conversation_message));

		menuItems.add(getResources().getString(R.string.mx_ask_forward_conversation_message));
		menuItems.add(getResources().getString(R.string.mx_ask_delete_conversation_message));
		menuItems.add(getResources().getString(R.string.mx_ask_collection_conversation_message));
		menuItems.add(getResources().getString(R.string.mx_ask_cancel_conversation_message));
		menuItems.add(getResources().getString(R.string.mx_ask_more_conversation_message));

		// removeAll drops every copy of a matching string.
		menuItems.removeAll(unshowItems);
		CharSequence[] items = new CharSequence[menuItems.size()];
		for (int i = 0; i < menuItems.size(); i ++)
			items[i] = menuItems.get(i);

		return items;
	}

	/**
	 * Matching is by localized title, and any title not matched, which is the last item, enters
	 * multi-select with the tapped row chosen.
	 */
	private void onMenuItemSelected(final DialogInterface dialog, CharSequence itemTitle, final ConversationMessage message, final int position) {

		if (itemTitle.equals(getResources().getString(R.string.mx_ask_delete_conversation_message))) {
			deleteMessage(message, currentUserID);
		} else if (itemTitle.equals(getResources().getString(R.string.mx_ask_copy_conversation_message))) {
			copyMessage(message);
		} else if (itemTitle.equals(getResources().getString(R.string.mx_ask_forward_conversation_message))) {
			forwardMessage(message);
		} else if (itemTitle.equals(getResources().getString(R.string.mx_ask_collection_conversation_message))) {
			collectMessage(message);
		} else if (itemTitle.equals(getResources().getString(R.string.mx_ask_cancel_conversation_message))) {
			revokeMessage(message);
		} else {
			// The "more" item opens multi-select with the long-pressed position.
			enterMultiSelectMode(position);
		}

		dialog.dismiss();
	}

	/**
	 * Removes the row, recomputes the conversation's last message, drops the message from the
	 * cache, cancels any pending upload, then reloads the list and asks the chat list to refresh.
	 * The parameter hides the field of the same name.
	 */
	private void deleteMessage(ConversationMessage message, int currentUserID) {
		DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(this);
		List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
		messages.add(message);
		dbStoreHelper.deleteMessages(messages, currentUserID);
		ConversationMessage latestMessage = dbStoreHelper.getLatestMessage(message.getConversation_id(), currentUserID);
		dbStoreHelper.updateLastMessage(latestMessage, message.getConversation_id(), currentUserID);
		MessageCache.getInstance().removeMessage(message);
		MessageSendManager.getInstance().cancelUpload(message);
		loadInitialMessages();
		CacheManager.getInstance().triggerRefreshUnfinishedChats();
	}

	/**
	 * Links in the body are turned into plain text before copying.
	 */
	private void copyMessage(ConversationMessage message) {
		ClipboardManager cm = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE);
		cm.setText(StringUtils.linkToPlainText(message.getBody_text()));
		UiHelper.showToast(this, getString(
				R.string.mx_toast_have_copy_to_clipboard), Toast.LENGTH_SHORT);
		
	}

	/**
	 * A single forward runs with multi-select off, so the chooser gets ismultichoice false.
	 */
	private void forwardMessage(ConversationMessage message) {
		isMultiSelectMode = false;
		List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
		messages.add(message);
		forwardMessages(messages);
	}

	/**
	 * The cancel button is set up here, so it leaves multi-select with the same position that
	 * started it.
	 */
	private void enterMultiSelectMode(final int position) {
		isMultiSelectMode = true;
		setMultiSelectMode(isMultiSelectMode,position);
		// 添加转发取消按钮监听器
		cancelForwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isMultiSelectMode = false;
				setMultiSelectMode(isMultiSelectMode,position);
			}
		});
	}

	/**
	 * All selected messages travel as one serialized list, together with whether multi-select mode
	 * was on.
	 */
	private void forwardMessages(List<ConversationMessage> messages) {
		Intent intent = new Intent(ConversationActivity.this, ConversationSelecterActivity.class);
		intent.putExtra("app2app_data_type", 5);
		intent.putExtra("ismultichoice", isMultiSelectMode);
		Bundle data = new Bundle();
		data.putSerializable("forward_messages", (Serializable) messages);
		intent.putExtras(data);
		startActivity(intent);
	}

	/**
	 * ToastCallBack shows a progress dialog while the server call runs. Only success has its own
	 * toast.
	 */
	private void collectMessage(ConversationMessage message) {
		new CollectionApi().addCollectionByMessage(message.getMessage_id(),
				new ToastCallBack(ConversationActivity.this, true, "提示", "正在处理") {
					@Override
					public void success(Object obj) {

						UiHelper.showToastRes(mContext,
								R.string.mx_work_circle_message_fav,
								Toast.LENGTH_SHORT);

					}
				});
	}

	/**
	 * Asks the server to revoke the message. The local changes are made only in the success
	 * callback.
	 */
	private void revokeMessage(final ConversationMessage message) {
		new com.welbefen.kit.ConversationService().revokeMessage(
				message.getConversation_id(), message.getMessage_id(),
				new ToastCallBack(ConversationActivity.this, true, getResources()
						.getString(R.string.mx_warning_dialog_title),
						getResources().getString(R.string.mx_warning_dialog_in_progress)) {
					@Override
					public void success(Object obj) {
						DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(mContext);

						// The message becomes a local revoked_message whose body is the two revoke
						// labels joined.
						message.setMessage_type("revoked_message");
						message.setBody_text(context.getString(R.string.mx_conversation_message_revoke_label_by_me) + context.getString(R.string.mx_conversation_message_revoke_label));
						dbStoreHelper.updateMessageBody(message);
						MessageCache.getInstance().replaceMessage(message,
								message);
						ConversationMessage latestMessage = dbStoreHelper
								.getLatestMessage(message.getConversation_id(),
										currentUserID);
						dbStoreHelper.updateLastMessage(latestMessage,
								message.getConversation_id(), currentUserID);
						// Records the message id and user as a pair in MessageDeduplicator before
						// the list reloads.
						MessageDeduplicator.getInstance().addPairRecord(
								message.getMessage_id(),
								message.getCurrent_user_id());
						loadInitialMessages();
						CacheManager.getInstance().triggerRefreshUnfinishedChats();
					}
				});
	}

	/**
	 * Entering hides the back and settings buttons and both footers, marks the tapped row for
	 * forwarding and builds the action bar. Leaving clears every row's mark and restores the
	 * buttons and a footer.
	 */
	private void setMultiSelectMode(Boolean isMulti,int position) {
		if (isMulti) {
			backButton.setVisibility(View.GONE);
			cancelForwardButton.setVisibility(View.VISIBLE);
			// 隐藏工具按钮
			singleSettingButton.setVisibility(View.GONE);
			groupSettingButton.setVisibility(View.GONE);
			ocuSettingButton.setVisibility(View.GONE);

			messageAdapter.setSelectionMode(true);// enter the selection mode
			if (displayedMessages != null) {
				// position is an index into displayedMessages. Only that row starts marked, and -1
				// marks none.
				for (int i = 0; i < displayedMessages.size(); i++) {
					ConversationMessage item = displayedMessages.get(i);
					if (i == position) {
						item.setForward(true);
					}
				}

			}
			if (bottomBarStub != null) {
				bottomBarStub.setVisibility(View.GONE);
			}
			if (bottomBarAltStub != null) {
				bottomBarAltStub.setVisibility(View.GONE);
			}
			// The ViewStub is set to VISIBLE, which inflates it the first time.
			multiChoicePopStub.setVisibility(View.VISIBLE);

			List<AppInfo> apps = AppDataManager.getInstance().getAppsForConversation(ConversationActivity.this, mConversation);
			setupMultiSelectBar(apps);
			// Resets the stored send state, which onResume reads to leave multi-select.
			saveSendState(false);
		} else {
			messageAdapter.setSelectionMode(false);// exit the select mode
			if (displayedMessages != null) {
				for (int i = 0; i < displayedMessages.size(); i++) {
					displayedMessages.get(i).setForward(false);
				}
			}
			messageAdapter.notifyDataSetChanged();
			backButton.setVisibility(View.VISIBLE);
			// 显示工具按钮
			if (mConversation.isMultiUser()) {
				groupSettingButton.setVisibility(View.VISIBLE);
			} else if (mConversation.isOCUConversation()) {
				ocuSettingButton.setVisibility(View.VISIBLE);
			} else {
				singleSettingButton.setVisibility(View.VISIBLE);
			}

			// 隐藏转发取消按钮
			cancelForwardButton.setVisibility(View.GONE);
			forwardDoneButton.setVisibility(View.GONE);

			// When the OCU stub is set, the menu footer comes back instead of the text footer.
			if (bottomBarAltStub != null) {
				bottomBarAltStub.setVisibility(View.VISIBLE);
				bottomBarStub.setVisibility(View.GONE);
			} else if (bottomBarStub != null) {
				bottomBarStub.setVisibility(View.VISIBLE);
			}
			multiChoicePopStub.setVisibility(View.GONE);
		}
	}

	/**
	 * The more action appears only when AppDataManager offers apps for this chat. The adapter's
	 * selection listener greys out all three actions while nothing is selected.
	 */
	private void setupMultiSelectBar(final List<AppInfo> apps) {
		final TextView multi_forward = (TextView) findViewById(R.id.tv_multi_forward);
		final TextView multi_delete = (TextView) findViewById(R.id.tv_multi_delete);
		final TextView multi_more = (TextView) findViewById(R.id.tv_multi_more);
		ColorStateList csl_clickable = getResources()
				.getColorStateList(R.color.mx_chat_pop_muti_textcolor);

		multi_forward.setTextColor(csl_clickable);
		multi_delete.setTextColor(csl_clickable);
		multi_more.setTextColor(csl_clickable);

		Drawable d_multi_forward = this.getResources().getDrawable(
				R.drawable.mx_chat_muti_forward_icon);
		d_multi_forward.setBounds(0, 0,
				d_multi_forward.getMinimumWidth(),
				d_multi_forward.getMinimumHeight());
		multi_forward.setCompoundDrawables(null, d_multi_forward, null, null);
		Drawable d_multi_delete = this.getResources().getDrawable(
				R.drawable.mx_chat_muti_delete_icon);
		d_multi_delete.setBounds(0, 0,
				d_multi_delete.getMinimumWidth(),
				d_multi_delete.getMinimumHeight());
		multi_delete.setCompoundDrawables(null, d_multi_delete, null, null);
		Drawable d_multi_more = this.getResources().getDrawable(
				R.drawable.mx_chat_muti_more_icon);
		d_multi_more.setBounds(0, 0, d_multi_more.getMinimumWidth(),
				d_multi_more.getMinimumHeight());
		multi_more.setCompoundDrawables(null, d_multi_more, null, null);

		if (null == apps || apps.size() == 0) {
			multi_more.setVisibility(View.GONE);
		} else {
			multi_more.setVisibility(View.VISIBLE);
		}

		// 添加列表多选监听器
		messageAdapter.setForwardListener(new MessageListAdapter2.OnForwardChangeListener() {

			// Each change rebuilds the three actions' colours and icons, with active resources
			// when any row is selected and the normal greyed ones otherwise.
			@Override
			public void onSelectionChanged(Boolean hasSelection) {
				if (hasSelection) {
					multi_forward.setClickable(true);
					multi_delete.setClickable(true);
					multi_more.setClickable(true);
					ColorStateList csl_clickable = getResources()
							.getColorStateList(
									R.color.mx_chat_pop_muti_textcolor);

					multi_forward.setTextColor(csl_clickable);
					multi_delete.setTextColor(csl_clickable);
					multi_more.setTextColor(csl_clickable);

					Drawable d_multi_forward = ConversationActivity.this.getResources().getDrawable(
									R.drawable.mx_chat_muti_forward_icon);
					d_multi_forward.setBounds(0, 0,
							d_multi_forward.getMinimumWidth(),
							d_multi_forward.getMinimumHeight());
					multi_forward.setCompoundDrawables(null,
							d_multi_forward, null, null);
					Drawable d_multi_delete = ConversationActivity.this.getResources().getDrawable(
									R.drawable.mx_chat_muti_delete_icon);
					d_multi_delete.setBounds(0, 0,
							d_multi_delete.getMinimumWidth(),
							d_multi_delete.getMinimumHeight());
					multi_delete.setCompoundDrawables(null,
							d_multi_delete, null, null);
					Drawable d_multi_more = ConversationActivity.this.getResources().getDrawable(
									R.drawable.mx_chat_muti_more_icon);
					d_multi_more.setBounds(0, 0,
							d_multi_more.getMinimumWidth(),
							d_multi_more.getMinimumHeight());
					multi_more.setCompoundDrawables(null, d_multi_more, null,
							null);

				} else {
					multi_forward.setClickable(false);
					multi_delete.setClickable(false);
					multi_more.setClickable(false);

					multi_forward.setTextColor(ConversationActivity.this.getResources()
							.getColor(R.color.mx_text_common_dark_grey));
					multi_delete.setTextColor(ConversationActivity.this.getResources().getColor(
									R.color.mx_text_common_dark_grey));
					multi_more.setTextColor(ConversationActivity.this.getResources().getColor(
									R.color.mx_text_common_dark_grey));

					Drawable d_multi_forward = ConversationActivity.this.getResources().getDrawable(
							R.drawable.mx_muti_forward_normal);
					d_multi_forward.setBounds(0, 0,
							d_multi_forward.getMinimumWidth(),
							d_multi_forward.getMinimumHeight());
					multi_forward.setCompoundDrawables(null,
							d_multi_forward, null, null);

					Drawable d_multi_delete = ConversationActivity.this.getResources().getDrawable(
							R.drawable.mx_muti_delete_normal);
					d_multi_delete.setBounds(0, 0,
							d_multi_delete.getMinimumWidth(),
							d_multi_delete.getMinimumHeight());
					multi_delete.setCompoundDrawables(null,
							d_multi_delete, null, null);
					Drawable d_multi_more = ConversationActivity.this.getResources().getDrawable(
							R.drawable.mx_muti_more_normal);
					d_multi_more.setBounds(0, 0,
							d_multi_more.getMinimumWidth(),
							d_multi_more.getMinimumHeight());
					multi_more.setCompoundDrawables(null, d_multi_more,
							null, null);
				}

			}
		});

		// Forwards only when the adapter reports at least one selected message.
		multi_forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<ConversationMessage> fwdMsgs = messageAdapter.getForwardedMessages();
				if (null != fwdMsgs && fwdMsgs.size() > 0) {
					forwardMessages(fwdMsgs);
				}

			}
		});

		// Deletion happens only after the user confirms in a dialog.
		multi_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(ConversationActivity.this)
						.setMessage(
								ConversationActivity.this.getResources().getString(
										R.string.mx_sure_delete))
						.setPositiveButton(
								ConversationActivity.this.getResources().getString(
										R.string.mx_delete),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Each deleteMessage call reloads the list on its own
										// timer.
										for (ConversationMessage currentMsg : messageAdapter
												.getForwardedMessages()) {
											deleteMessage(currentMsg,
													currentUserID);
										}
										// quit the selecting model.
										isMultiSelectMode = false;
										setMultiSelectMode(isMultiSelectMode,
												-1);
										dialog.dismiss();
									}
								})
						.setNegativeButton(
								ConversationActivity.this.getResources().getString(
										R.string.mx_cancel_topic),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).create();
				dialog.show();
			}
		});

		// Opens a dialog listing the offered apps. Picking one launches it with the selected
		// message ids and leaves multi-select.
		multi_more.setOnClickListener(new View.OnClickListener() {
			StringBuilder mids = null;

			@Override
			public void onClick(View v) {
				List<ConversationMessage> fwdMsgs = messageAdapter
						.getForwardedMessages();
				mids = new StringBuilder();
				// Joins the selected message ids with commas, so ids 5, 9 and 12 give "5,9,12".
				for (int i = 0; i < fwdMsgs.size(); i++) {
					if (i < fwdMsgs.size() - 1) {
						mids.append(fwdMsgs.get(i).getMessage_id())
								.append(",");
					} else {
						mids.append(fwdMsgs.get(i).getMessage_id());
					}
				}

				final Dialog dlg = new Dialog(ConversationActivity.this);
				View view = LayoutInflater.from(ConversationActivity.this).inflate(
						R.layout.mx_dialog_cm_saveto, null);

				ListView appList = (ListView) view.findViewById(R.id.lv_dialog_saveto);
				appList.setAdapter(new AppChooserAdapter(ConversationActivity.this,
						apps));
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(view);

				Display display = getWindowManager().getDefaultDisplay();
				WindowManager.LayoutParams lp = dlg.getWindow()
						.getAttributes();
				// Caps the dialog height at 60 percent of the display. On a 1920-pixel display the
				// cap is 1152.
				lp.height = lp.height > (int) (display.getHeight() * 0.6) ? (int) (display
						.getHeight() * 0.6) : lp.height;

				dlg.getWindow().setAttributes(lp);

				appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
						AppInfo app = apps.get(position);
						NativeOperation op = new NativeOperation();
						op.construct("launchApp://"+app.getApp_id());
						
						// The conversation and message ids are passed only for non-draft chats.
						if (!mConversation.isDraft()) {
							op.getExtParamMap().put("conversation_id",
									String.valueOf(mConversation.getConversation_id()));

							op.getExtParamMap().put("mx_msg_ids", mids.toString());
						}
						UrlAppLaunchHelper.getInstance().launch(ConversationActivity.this,
								op, null);

						dlg.dismiss();
						isMultiSelectMode = false;
						setMultiSelectMode(isMultiSelectMode,
								-1);
					}
				});

				dlg.show();
			}

		});
	}
	
	/**
	 * Stored in the msg_state preferences. onResume reads it, and when it is true leaves
	 * multi-select and resets it to false.
	 */
	private void saveSendState(Boolean isEnd) {
		SharedPreferences pref = getSharedPreferences("msg_state",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("msg_sendstate_end", isEnd);
		editor.commit();
	}

    /**
     * 获得当前状态
     */
    private Boolean isSendStateEnded() {
        SharedPreferences msgstate = getSharedPreferences("msg_state", MODE_PRIVATE);
        return msgstate.getBoolean("msg_sendstate_end", false);
    }

    /**
     * Unregisters the receiver registered in onCreate. The download manager is released after the
     * activity's own teardown.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
        FileDownloadManager2.release(getApplicationContext());
    }

    /**
     * Back first closes an open emoji or app area, otherwise it leaves the chat. Volume keys
     * change the music stream, which voice playback uses away from the ear, and volume events of
     * other actions are consumed too.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (facePanel != null && facePanel.getVisibility() == View.VISIBLE) {
                    facePanel.setVisibility(View.GONE);
                    appPanel.setVisibility(View.VISIBLE);
                    bottomPanel.setVisibility(View.GONE);
                } else {
                    exitConversation();
                }
                return true;
            default:
                break;
        }

        // Only presses adjust the volume, and other keys return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    return true;
                default:
                    return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return false;
    }

    /**
     * The exit flag is set and the current conversation id and key are cleared before leaving.
     * With backFlag and a listener, the listener handles the return and finish is not called here.
     */
    private void exitConversation(){
        exiting = true;
        AppSessionState.getInstance().clearCurrentConversationId();
        AppSessionState.getInstance().clearCurrentKey();
        ChatManager.OnChatFinishListener onChatFinishListener = MXUIEngine.getInstance().getChatManager().getOnChatFinishListener();

        // With backFlag and a listener, the listener takes over the return. Otherwise the activity
        // finishes.
        if (backFlag && onChatFinishListener != null) {
          onChatFinishListener.onBackToChatRoot(this);
        } else {
            finish();
        }
    }

    /**
     * The current conversation id and key are cleared on every finish, not only through
     * exitConversation.
     */
    @Override
    public void finish() {
        AppSessionState.getInstance().clearCurrentConversationId();
        AppSessionState.getInstance().clearCurrentKey();
        super.finish();
    }

    /**
     * State 2 becomes 3 and is written back when a message is sent. Other states are left as they
     * are.
     */
    private void updateConversationState(DBStoreHelper dbstore) {
        if (mConversation.getState() == 2) {
            mConversation.setState(3);
            dbstore.updateState(mConversation);
        }
    }

    /**
     * Always closes the emoji area first. A successful camera result with a saved path sends the
     * photo and returns. For any other outcome, a non-empty alternate key's file is deleted before
     * the result is handled by request code.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The emoji area is closed before any result is handled.
        if (facePanel != null) {
            facePanel.setVisibility(View.GONE);
            appPanel.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.GONE);
        }

        // Holds the path written by takePhoto.
        String alternativeKey = AppSessionState.getInstance().getAlternateKey();

        // Request 2 is the camera started by takePhoto.
        if (requestCode == 2 && resultCode == RESULT_OK) { // 发送照片
            isLoading = true;
            if (alternativeKey != null && !"".equals(alternativeKey) && resultCode == RESULT_OK) {
                String mimeType = "image";
                String image = UiHelper.compressImage(alternativeKey);
                if (image != null) {
                    if (UiHelper.isFileSizeAllowed(ConversationActivity.this, image)) {
                        String filename = System.currentTimeMillis() + ".jpg";
                        ConversationMessage conversationMessage = createFileMessage(mimeType, image, filename);
                        conversationMessage.setThumbnail_url("file://" + image);
                        conversationMessage.setOpen_preview_url("file://" + image);
                        DBStoreHelper dbstore = DBStoreHelper.getInstance(this);
                        int id = dbstore.insertMessageRaw(conversationMessage);
                        conversationMessage.setId(id);
                        dbstore.updateLastMessage(conversationMessage, mConversation.getConversation_id(), currentUserID);
                        updateConversationState(dbstore);
                        AppSessionState.getInstance().markInProgress();
                        if (descOrderFlag) {
                            MessageCache.getInstance().addMessageToFront(conversationMessage);
                        } else {
                            MessageCache.getInstance().addMessageToEnd(conversationMessage);
                        }

                        addMessageToList(conversationMessage);
                    } else {
                        UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                    }
                }
                return;
            }
        }

        // 如果操作取消，则删除拍照生成的图片
        if (alternativeKey != null && !"".equals(alternativeKey)) {
            // The camera file is deleted whenever this point is reached with the key set.
            File alternativeFile = new File(alternativeKey);
            alternativeFile.delete();
        }

        // Results without data or that were cancelled stop here.
        if (data != null && resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // An operator result marks the session for reload and sets the circle unread
                    // flag for the current identity.
                    MessageOperator operator = (MessageOperator) data.getSerializableExtra("operator");
                    if (operator == null) {
                        return;
                    }
                    AppSessionState.getInstance().setNeedsReload();
                     PreferenceEngine.getInstance(this).setCircleUnread(String.valueOf(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId()));
                    break;
                // 添加图片时的返回项
                case 3:
                    isLoading = true;
                    // Each picked image path is compressed unless the original was requested, then
                    // sent one by one through addMessageToList.
                    String paths[] = data.getStringArrayExtra("all_path");
                    // 是否发送原图标致位
                    boolean isSendOriginImage = data.getBooleanExtra("IS_ORIGN_IMAGE_ENABLE", false);
                    for (String path : paths) {
                        if (!isSendOriginImage) {
                            path = UiHelper.compressImage(path);
                        }
                        if (path != null) {
                            if (UiHelper.isFileSizeAllowed(ConversationActivity.this, path)) {
                                String filename = System.currentTimeMillis() + ".jpg";
                                ConversationMessage conversationMessage = createFileMessage("image", path, filename);
                                conversationMessage.setThumbnail_url("file://" + path);
                                conversationMessage.setOpen_preview_url("file://" + path);
                                // 原始大小的图片不进行再次压缩

                                if (isSendOriginImage) {
                                    // An original image keeps its local path as the download URL.
                                    conversationMessage.setDownload_url("file://" + path);
                                }
                                conversationMessage.setOriginal_image(isSendOriginImage);
                                DBStoreHelper dbstore = DBStoreHelper.getInstance(this);
                                int id = dbstore.insertMessageRaw(conversationMessage);
                                conversationMessage.setId(id);
                                dbstore.updateLastMessage(conversationMessage, mConversation.getConversation_id(), currentUserID);
                                updateConversationState(dbstore);
                                AppSessionState.getInstance().markInProgress();
                                if (descOrderFlag) {
                                    MessageCache.getInstance().addMessageToFront(conversationMessage);
                                } else {
                                    MessageCache.getInstance().addMessageToEnd(conversationMessage);
                                }

                                addMessageToList(conversationMessage);
                            } else {
                                UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                            }
                        }
                    }
                    break;
                case 4:
                    // A video recorded by ConversationMessageCameraActivity comes with its
                    // thumbnail path and goes through checkSizeAndSend.
                    String videoPath = data.getStringExtra("send_file_path");
                    if (videoPath != null) {
                        if (UiHelper.isFileSizeAllowed(ConversationActivity.this, videoPath)) {
                            isLoading = true;
                            String thumbPath = data.getStringExtra("thumbail_path");

                            // 对于视频只提供原视频
                            ConversationMessage conversationMessage = createFileMessage("video", videoPath, null);
                            conversationMessage.setThumbnail_url("file://" + thumbPath);
                            conversationMessage.setPreview_url(videoPath);
                            checkSizeAndSend(conversationMessage);
                        } else {
                            UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                            return;
                        }
                    }

                    break;
                // Resolves a file path from the picked Uri. External-storage documents map primary
                // paths onto the SD card folder, download documents use a raw path or the public
                // downloads table, media documents query the video table by id, and plain content
                // or file Uris use their data column or path.
                case 5: {
                    Uri uri = data.getData();
                    String pickedVideoPath = null;
                    if (uri != null) {
                        isLoading = true;
                        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                        Bitmap thumbnail = null;
                        if (isKitKat && DocumentsContract.isDocumentUri(ConversationActivity.this, uri)) {
                            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                                String docId = DocumentsContract.getDocumentId(uri);
                                String[] split = docId.split(":");

                                if ("primary".equalsIgnoreCase(split[0])) {
                                    // For example, the document id "primary:DCIM/a.mp4" becomes
                                    // the SD card folder followed by "/DCIM/a.mp4".
                                    pickedVideoPath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/" + split[1];
                                }
                            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                                String id = DocumentsContract.getDocumentId(uri);
                                // A "raw:" id holds the path itself after its four-character
                                // prefix, so "raw:/storage/x.mp4" gives "/storage/x.mp4".
                                if (id != null && id.startsWith("raw:")) {
                                    pickedVideoPath = id.substring(4);
                                } else {
                                    try {
                                        // A numeric id is looked up in the public downloads table.
                                        // A non-numeric id throws NumberFormatException and leaves
                                        // the path null.
                                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                                        pickedVideoPath = getDataColumn(ConversationActivity.this, contentUri, null, null);
                                    } catch (NumberFormatException e) {
                                        pickedVideoPath = null;
                                    }
                                }
                            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {

                                String docId = DocumentsContract.getDocumentId(uri);
                                String[] split = docId.split(":");

                                // The part after the colon is used as the _id in the external
                                // video table.
                                pickedVideoPath = getDataColumn(ConversationActivity.this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[] { split[1] });
                            }
                        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                            pickedVideoPath = getDataColumn(ConversationActivity.this, uri, null, null);
                        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                            pickedVideoPath = uri.getPath();
                        }
                        // A size above the allowed limit ends the whole result with a toast.
                        if (pickedVideoPath != null && !"".equals(pickedVideoPath)) {
                            if (UiHelper.isFileSizeAllowed(ConversationActivity.this, pickedVideoPath)) {
                                thumbnail = ThumbnailUtils.createVideoThumbnail(pickedVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                            } else {
                                UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                                return;
                            }
                        }

                        // A missing path or a video that cannot be read leaves the thumbnail null,
                        // which ends here with a toast.
                        if (thumbnail == null) {
                            UiHelper.showToast(ConversationActivity.this, getString(R.string.mx_toast_video_read_fail_can_not_send), Toast.LENGTH_SHORT);
                            return;
                        }

                        String thumbPath = saveThumbnail(thumbnail);

                        // 对于视频只提供原视频
                        ConversationMessage conversationMessage = createFileMessage("video", pickedVideoPath, null);
                        conversationMessage.setThumbnail_url("file://" + thumbPath);
                        conversationMessage.setPreview_url(pickedVideoPath);
                        checkSizeAndSend(conversationMessage);
                    }
                    break;
                }
                case REQUEST_CODE_VIP_MESSAGE:
                    // Reloads the list starting at the chosen VIP message. The cache is reset to
                    // messages from its local id on, and the view jumps to the top.
                    ConversationMessage conversationMessage = (ConversationMessage) data.getSerializableExtra("selectedVipMessageResult");
                    if (conversationMessage != null) {
                        isLoading = true;
                        autoScrollEnabled = false;
                        hasMoreMessages = true;

                        DBStoreHelper dbStore = DBStoreHelper.getInstance(this);
                        // 载入从conversationMessage id开始到当前的记录
                        List<ConversationMessage> sourceMessages = dbStore.getMessagesFromId(mConversation.getConversation_id(),
                                currentUserID, conversationMessage.getId());
                        if (descOrderFlag) {
                            Collections.sort(sourceMessages, new Comparator<ConversationMessage>() {
                                @Override
                                public int compare(ConversationMessage lhs, ConversationMessage rhs) {
                                    return rhs.getId() - lhs.getId();
                                }
                            });
                        }
                        // The cache is emptied first, so it holds only the range just read.
                        MessageCache.getInstance().removeConversation(mConversation.getConversation_id());
                        MessageCache.getInstance().appendMessages(sourceMessages);
                        final List<ConversationMessage> cachedMessages = MessageCache.getInstance().getMessages(mConversation.getConversation_id());
                        synchronized (messageLock) {
                            messages.clear();
                            if (cachedMessages != null && !cachedMessages.isEmpty()) {
                                messages.addAll(cachedMessages);
                                // offset becomes the unread count minus what was loaded, so 25
                                // unread with 8 loaded leaves 17 for the badge.
                                offset = unreadCount - cachedMessages.size();
                                if (!descOrderFlag) {
                                    if (messages.size() == 1) {
                                        messages.add(createBigPlaceHolderMessage());
                                    } else {
                                        messages.add(createPlaceHolderMessage());
                                    }
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayedMessages.clear();
                                    displayedMessages.addAll(messages);
                                    messageAdapter.notifyDataSetChanged();
                                    isLoading = false;
                                    scrollToTopDelayed(0);
                                    messageListView.setSelection(0);
                                }
                            });
                        }
                    }
                    break;
                case REQUEST_CODE_BUSINESS_CARD:
                    // Each picked person becomes one plugin message JSON with a company card type.
                    // callbackIndex carries the plugin key set by message 100.
                    MXChatPluginMessageSender sender = new ChatPluginMessageSender();
                    ContactsResult resultData = (ContactsResult) data.getSerializableExtra("result_for_choice");
                    String callbackIndex = data.getStringExtra("callbackIndex");
                    List<WBPersonPO> persons = resultData.getPersonResult();
                    List<MXChatPluginMessge> chatPluginMessges = new ArrayList<MXChatPluginMessge>();
                    for (WBPersonPO person : persons) {
                        JSONObject json = new JSONObject();
                        json.put("businessCardType", "businessCardTypeCompany");
                        json.put("name", person.getName());
                        json.put("mobile", person.getCellvoice1());
                        json.put("avatar", person.getAvatar_url());
                        json.put("personID", person.getId());
                        // Name, mobile, avatar and person id are stored under fixed JSON keys.
                        MXChatPluginMessge chatPluginMessge = new MXChatPluginMessge(json.toJSONString(), callbackIndex);
                        chatPluginMessges.add(chatPluginMessge);
                    }
                    sender.sendMultiMessage(chatPluginMessges);
                    break;
                case REQUEST_CODE_AT_PERSON:
                    // The chosen name and the @ index go to message 7, which inserts the name into
                    // the box.
                    String atmsg = data.getStringExtra("conversation_at_result");
                    int index = data.getIntExtra("contact_at_index", -1);
                    if (atmsg != null && !"".equals(atmsg)) {
                        // A space is added after the name so typing can go on directly.
                        Message msg = messageHandler.obtainMessage(7, atmsg + " ");
                        msg.arg1 = index;
                        messageHandler.sendMessage(msg);
                    } else {
                        return;
                    }
                    break;
                case REQUEST_CODE_SETTING:
                    // The settings screen may hand back an updated conversation, and
                    // updateConversation then rebuilds the title, contacts and header.
                    Conversation conversation = (Conversation) data.getSerializableExtra("conversation_object");
                    if (conversation != null) {
                        updateConversation(conversation);
                    }
                    break;
                case 15:
                    // Files picked through FilePickerActivity. imageFlags comes from checkedStates
                    // and videoFlags from enabledStates, and any item with neither is sent as a
                    // file under its title.
                    ChoiceItems result = (ChoiceItems) data.getParcelableExtra(ChoiceItems.class.getCanonicalName());
                    if (result != null && result.count > 0) {
                        boolean[] imageFlags = result.checkedStates;
                        boolean[] videoFlags = result.enabledStates;
                        List<String> pickedPaths = result.items;
                        List<String> displayNames = result.titles;
                        for (int i = 0; i < pickedPaths.size(); i++) {
                            // Images are sent as originals, so the local path is used as the
                            // download URL.
                            if (imageFlags[i]) {
                                isLoading = true;
                                String path = pickedPaths.get(i);
                                if (path != null) {
                                    if (UiHelper.isFileSizeAllowed(ConversationActivity.this, path)) {
                                        String filename = System.currentTimeMillis() + ".jpg";
                                        ConversationMessage imageMessage = createFileMessage("image", path, filename);
                                        imageMessage.setThumbnail_url("file://" + path);
                                        imageMessage.setOpen_preview_url("file://" + path);
                                        imageMessage.setDownload_url("file://" + path);
                                        imageMessage.setOriginal_image(true);
                                        checkSizeAndSend(imageMessage);
                                    } else {
                                        UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                                    }
                                }
                            } else if (videoFlags[i]) { // 视频
                                isLoading = true;
                                String path = pickedPaths.get(i);

                                Bitmap bg = null;
                                if (path != null && !"".equals(path)) {
                                    if (UiHelper.isFileSizeAllowed(ConversationActivity.this, path)) {
                                        bg = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                                    } else {
                                        UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                                        continue;
                                    }
                                }
                                if (bg == null) {
                                    UiHelper.showToast(ConversationActivity.this, getString(R.string.mx_toast_video_read_fail_can_not_send), Toast.LENGTH_SHORT);
                                    continue;
                                }
                                String thumbPath = saveThumbnail(bg);

                                // 对于视频只提供原视频
                                ConversationMessage videoMessage = createFileMessage("video", path, null);
                                videoMessage.setThumbnail_url("file://" + thumbPath);
                                videoMessage.setPreview_url(path);
                                checkSizeAndSend(videoMessage);
                            } else {
                                // A plain file keeps its display title as the attachment name.
                                isLoading = true;
                                String path = pickedPaths.get(i);
                                if (UiHelper.isFileSizeAllowed(ConversationActivity.this, path)) {
                                    String title = displayNames.get(i);
                                    checkSizeAndSend(createAttachmentMessage("file", path, title));
                                } else {
                                    UiHelper.showToastResMaybeBackground(ConversationActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the first row's _data column, or null when there is no row. The cursor is closed in
     * every case.
     */
    private String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String columns[] = new String[] { MediaStore.Video.Media.DATA };
        try {
            cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Shows the text input when textInputShown is true, otherwise the voice input. This method does
     * not change textInputShown itself.
     */
    public void switchInputMode() {
        // With a saved draft, focus moves to the box, the panels close and the keyboard is
        // requested 300 ms later from a Timer thread.
        if (textInputShown) {
            modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
            inputBar.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.GONE);
            // The draft is read back and written unchanged before the text-mode views are set up.
            draftText = mConversation.getDraftText();
            if (draftText != null && !"".equals(draftText)) {
                mConversation.setDraftText(draftText);
                inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
                sendButton.setVisibility(View.VISIBLE);
                attachButton.setVisibility(View.GONE);
                inputChanged = false;
                smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
                inputMode = INPUT_MODE_KEYPAD;
                // 草稿消息应隐藏键盘滑动菜单
                facePanel.setVisibility(View.GONE);
                appPanel.setVisibility(View.GONE);
                bottomPanel.setVisibility(View.GONE);
                inputEditText.requestFocus();
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) inputEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(inputEditText, 0);
                    }
                }, 300);
                Log.i("ConversationActivity", "textContent");
            } else {
                // Without a draft, the face panel is opened only when inputChanged is already
                // true. The keyboard is hidden in either case.
                if (inputChanged) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
                    Log.i("ConversationActivity", "smile");
                    inputChanged = true;
                    smileButton.setBackgroundResource(R.drawable.mx_input_smile_blue);
                    inputMode = INPUT_MODE_EMOJI;
                    if (facePanel.getVisibility() == View.GONE) {
                        facePanel.setVisibility(View.VISIBLE);
                        appPanel.setVisibility(View.GONE);
                        bottomPanel.setVisibility(View.VISIBLE);
                    } else {
                        appPanel.setVisibility(View.GONE);
                        bottomPanel.setVisibility(View.VISIBLE);
                    }
                }
                modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
                inputBar.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
            }
        } else {
            // Voice mode hides the text bar, shows the record button and attach button, and hides
            // the keyboard.
            modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_keyboard_btn);
            inputBar.setVisibility(View.GONE);
            attachButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }
    }

	/**
	 * Called from onResume only for ADVANCED OCU chats with menus, where bottomBarAltStub is set.
	 * A non-empty draft forces text input and shows the normal footer over the menu footer.
	 */
	public void updateInputState() {
		draftText = mConversation.getDraftText();

		// A draft only ever turns text input on. Without a draft, the current mode is kept.
		if (draftText != null && !draftText.equals(""))
			textInputShown = true;

		if (textInputShown) {
			modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
			inputBar.setVisibility(View.VISIBLE);
			recordButton.setVisibility(View.GONE);
			if (draftText != null && !draftText.equals("")) {
				mConversation.setDraftText(draftText);
				// The menu footer is hidden here without changing ocuMenuFooterShown, so the next
				// switch click flips from the stored value.
				bottomBarAltStub.setVisibility(View.GONE);
				bottomBarStub.setVisibility(View.VISIBLE);
				inputBar.setBackgroundResource(R.drawable.mx_input_line_blue);
				sendButton.setVisibility(View.VISIBLE);
				attachButton.setVisibility(View.GONE);
				inputChanged = false;
				smileButton.setBackgroundResource(R.drawable.mx_input_smile_grey);
				inputMode = INPUT_MODE_KEYPAD;
				facePanel.setVisibility(View.GONE);
				appPanel.setVisibility(View.GONE);
				bottomPanel.setVisibility(View.GONE);
				inputEditText.requestFocus();
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) inputEditText.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(inputEditText, 0);
					}
				}, 300);
				Log.i("ConversationActivity", "textContent");
			} else {
				if (inputChanged) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
					Log.i("ConversationActivity", "smile");
					inputChanged = true;
					smileButton.setBackgroundResource(R.drawable.mx_input_smile_blue);
					inputMode = INPUT_MODE_EMOJI;
					if (facePanel.getVisibility() == View.GONE) {
						facePanel.setVisibility(View.VISIBLE);
						appPanel.setVisibility(View.GONE);
						bottomPanel.setVisibility(View.VISIBLE);
					} else {
						appPanel.setVisibility(View.GONE);
						bottomPanel.setVisibility(View.VISIBLE);
					}

				}
				modeSwitchButton.setImageResource(R.drawable.mx_chatting_setmode_voice_btn);
				inputBar.setVisibility(View.VISIBLE);
				recordButton.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Registers messageCallback and, for non-draft chats with a notification listener, dismisses
	 * the chat's notification and restores the input mode. Then it redraws or reloads the list,
	 * starts the proximity sensor and read polling, and leaves multi-select when a forward has
	 * finished.
	 */
	@Override
	protected void onResume() {
		// Marks this chat as current again, since onPause may have cleared it.
		AppSessionState.getInstance().setCurrentConversationId(mConversation.getConversation_id());

		// MessageSendManager holds one listener, so the chat shown last receives send results.
		MessageSendManager.getInstance().setListener(messageCallback);

		MXKit.MXChatNotificationListener notificationListener = MXKit.getInstance().getChatNotifyListener();
		if (notificationListener != null) {
			// 草稿会话不清除通知
			if (!mConversation.isDraft()) {
				// Only non-draft chats clear their notification and restore the input mode.
				notificationListener.dismissNotification(this, mConversation.getConversation_id());
				// BASIC OCU chats have no input views, so switchInputMode is skipped.
				if (ocuInfo != null && ocuInfo.getOcuType() == ConversationOcuInfo.OCU_TYPE.BASIC) {
					// NOTE: ignore for menus
				} else {
					switchInputMode();
				}
				// Advanced OCU chats with menus get updateInputState, which may show the text
				// footer when a draft exists.
				if (ocuInfo != null && ocuInfo.getOcuType() == ConversationOcuInfo.OCU_TYPE.ADVANCED) {
					if (null != ocuInfo.getOcuMenus() && ocuInfo.getOcuMenus().size() > 0) {

						updateInputState();
					}
				}
			}
		}

		// After a local send, the in-memory list is drawn and auto-scroll is turned back on.
		// Otherwise the list reloads.
		if (isLoading == true) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// 首先通知视图数据源发生了变化！
					// 重新加载信息
					autoScrollEnabled = true;
					displayedMessages.clear();
					displayedMessages.addAll(messages);
					messageAdapter.notifyDataSetChanged();

					// 逆序时滚动到顶部，否则滚动到底部
					if (descOrderFlag) {
						scrollToTopDelayed(0);
						messageListView.setSelection(0);
					} else {
						scrollToBottomDelayed(0);
						messageListView.setSelection(displayedMessages.size());
					}
				}
			});
			isLoading = false;
		} else {
			loadInitialMessages();
		}

		// The proximity listener is registered here and removed in onPause.
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

		// Restarts the 60-second read-receipt schedule.
		startPolling();

		// A finished forward leaves multi-select and resets the stored state.
		Boolean isSendEnd = isSendStateEnded();
		isMultiSelectMode = false;
		if (isSendEnd == true) {
			setMultiSelectMode(isMultiSelectMode, -1);
			saveSendState(false);
		}
		super.onResume();
	}

	/**
	 * Stops playback, cancels any recording without sending it, closes the record dialog, saves
	 * the draft, hides the keyboard and stops polling.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Clears the current conversation id only when the user is leaving the chat.
		if (exiting) {
			AppSessionState.getInstance().clearCurrentConversationId();
		}
		sensorManager.unregisterListener(this);
		// 停止播放语音文件
		AudioPlayer.getInstance().stopPlayback();
		unlockScreen();

		// 停止录音，但是不触发发送消息的操作
		if (recording) {
			// cancelRecording(true) stops without sending.
			voiceRecorder.stopRecording();
			voiceRecorder.cancelRecording(true);
			recording = false;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// 需要保存草稿
		if (mConversation != null && inputEditText != null) {
			// The trimmed text is saved when it differs from the stored draft, so emptying the box
			// clears a stored draft. An empty box with no stored draft writes nothing.
			String currentDraft = "";

			if (!TextUtils.isEmpty(inputEditText.getText())) {
				currentDraft = inputEditText.getText().toString().trim();
			}

			// Either change marks the session in progress so the chat list picks up the draft.
			String localDraft = mConversation.getDraftText();
			if (!TextUtils.isEmpty(localDraft)) {
				if (!localDraft.equals(currentDraft)) {
					// 草稿有变化时保存草稿
					mConversation.setDraftText(currentDraft);
					DBStoreHelper.getInstance(this).updateDraftText(mConversation);
					// 标记需要同步会话
					AppSessionState.getInstance().markInProgress();
				}
			} else {
				if (currentDraft.length() > 0) {
					// 没有已有草稿时保存新草稿
					mConversation.setDraftText(currentDraft);
					DBStoreHelper.getInstance(this).updateDraftText(mConversation);
					// 标记需要同步会话
					AppSessionState.getInstance().markInProgress();
				}
			}

			// 关闭键盘
			try {
				InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				// A false return from the first hide call leads to one more attempt with the same
				// token.
				if (!imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0)) {
					imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Polling stops on every pause, so no read receipts are sent from the background.
		stopPolling();
	}

	/**
	 * Writes the bitmap as JPEG at quality 30 to a millisecond-named file in the thumbnail
	 * directory and recycles the bitmap, so the caller must not use it afterwards. The path is
	 * returned even when the file could not be opened.
	 */
	private String saveThumbnail(Bitmap thumbnail) {
		String fileName = "thumbail_" + System.currentTimeMillis();

		File thumbnailFile = new File(MediaCacheUtil.getVideoThumbnailDirectory(), fileName);

		FileOutputStream fileOutputStream = null;
		try {
			thumbnailFile.createNewFile();
			fileOutputStream = new FileOutputStream(thumbnailFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (fileOutputStream != null) {
			// Quality 30 trades image detail for a small thumbnail file.
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 30, fileOutputStream);
			try {
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// 缩略图图片转换结束
		thumbnail.recycle();
		return thumbnailFile.getAbsolutePath();
	}

	/**
	 * Disables the keyguard, hides the keyboard and covers the screen with blackPlaceHolder while
	 * the phone is at the ear.
	 */
	private void lockScreen() {
		keyguardLock.disableKeyguard();
		if (getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		blackPlaceHolder.setVisibility(View.VISIBLE);
	}

	/**
	 * Errors from reenableKeyguard are ignored, so the cover is always removed.
	 */
	private void unlockScreen() {
		try {
			keyguardLock.reenableKeyguard();
		} catch (Exception ex) {

		} catch (Throwable t) {

		}
		blackPlaceHolder.setVisibility(View.GONE);
	}

	/**
	 * Acts only during playback. A reading at the sensor's maximum range means nothing is near, so
	 * sound returns unmuted to the music stream. A nearer reading covers the screen and moves
	 * playback to the voice-call stream.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float range = event.values[0];
		// When nothing is playing, any reading just removes the cover.
		if (!AudioPlayer.getInstance().isPlaying()) {
			unlockScreen();
		} else if (range >= proximitySensor.getMaximumRange()) {
			// 离开距离
			AudioPlayer.getInstance().setMuted(false);
			AudioPlayer.getInstance().play(AudioManager.STREAM_MUSIC, 0);
			unlockScreen();
		} else {
			// Any error while switching to the voice-call stream is printed and ignored.
			try {
				lockScreen();
				AudioPlayer.getInstance().setMuted(true);
				AudioPlayer.getInstance().play(AudioManager.STREAM_VOICE_CALL, 0);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Saves the conversation, back flag and unread count under package-prefixed keys, which
	 * restoreInstanceState reads.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putSerializable(getPackageName() + "." + CONVERSATION_OBJECT, mConversation);
		outState.putBoolean(getPackageName() + "." + CONVERSATION_BACK, backFlag);
		outState.putInt(getPackageName() + "." + CONVERSATION_UNREAD, unreadCount);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Copies messages into displayedMessages on the UI thread and notifies the adapter.
	 */
	private void refreshMessageList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayedMessages.clear();
				displayedMessages.addAll(messages);
				messageAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Resends a message already in the list, as posted by the adapter through message 8. Text and
	 * plugin messages go through sendMessage and share links through sendQuickReply. A message
	 * with a file_id above zero is passed to dispatchMessage, and the rest upload as voice or
	 * attachment.
	 */
	private void sendMessage(ConversationMessage message) {
		// Update the message
		message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
		// The message is moved back to the sending state and given the current conversation id,
		// which may have changed since a draft was sent.
		message.setConversation_id(mConversation.getConversation_id());

		// Update the message list
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayedMessages.clear();
				displayedMessages.addAll(messages);
				messageAdapter.notifyDataSetChanged();
			}
		});

		// Send the message
		// 发往服务器端。
		if (message.getMessage_type().equals("text_message")
				|| message.getMessage_type().equals("plugin_message")) {
			// A message of another type with file_id 0 is uploaded through sendVoiceMessage or
			// sendAttachmentMessage.
			MessageSendManager.getInstance().sendMessage(this, mConversation, message, messageCallback);
		} else if (message.getMessage_type().equals("share_link")) {
			MessageSendManager.getInstance().sendQuickReply(this, mConversation, message, messageCallback);
		} else {
			// file_id above zero means the file already has a server id.
			if (message.getFile_id() > 0) {
				MessageSendManager.getInstance().dispatchMessage(this, mConversation, message, messageCallback);
			} else {
				if (message.getMessage_type().equals("voice_file")) {
					MessageSendManager.getInstance().sendVoiceMessage(this, mConversation, message, messageCallback);
				} else {
					MessageSendManager.getInstance().sendAttachmentMessage(this, mConversation, message);
				}
			}
		}
	}

	/**
	 * Inserts the message using the same placeholder rules as the send button and starts the
	 * attachment upload while messageLock is held.
	 */
	private void addMessageToList(ConversationMessage message) {
		// 向列表增加消息
		synchronized (messageLock) {
			// The adapter is not refreshed here. Callers set isLoading, so the next onResume
			// copies the list to the screen.
			if (descOrderFlag) {
				messages.add(0, message);
			} else {
				if (messages.size() == 0) {
					messages.add(message);
					messages.add(createPlaceHolderMessage());
				} else if (messages.size() == 2) {
					messages.remove(1);
					messages.add(message);
					messages.add(createPlaceHolderMessage());
				} else {
					messages.add(messages.size() - 1, message);
				}
			}

			// The upload starts inside the lock, just after the list has the message.
			MessageSendManager.getInstance().sendAttachmentMessage(this, mConversation, message);
		}
	}

	/**
	 * On Wi-Fi every file is sent at once. Otherwise files whose total size exceeds the
	 * mx_down_file_size_limit string resource, read as bytes, ask for confirmation first. An empty
	 * or missing limit counts as 0, so any non-empty file needs confirmation off Wi-Fi.
	 */
	private void checkSizeAndSend(ConversationMessage message) {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Only the Wi-Fi network is checked, so mobile data counts as not connected.
		NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean isConnected = false;
		if (netInfo.isAvailable() && netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
			// it is connected
			isConnected = true;
		}
		// The limit is parsed with Integer.parseInt, so the resource must hold a plain integer
		// when present.
		String limitStr = StringResources.getStringByName(this, "mx_down_file_size_limit");
		int fileLimitMax = 0;
		if (TextUtils.isEmpty(limitStr) == false) {
			fileLimitMax = Integer.parseInt(limitStr);
		}
		// Files that no longer exist add nothing to the total.
		long totalSizeInByte = 0;
		List<UploadFile> files = message.getUploadFiles();
		for (UploadFile uf : files) {
			if (uf.getFile().exists()) {
				totalSizeInByte = totalSizeInByte + uf.getFile().length();
			}
		}
		// 1 判断wifi的有无，有则直接发送
		if (!isConnected) {
			// Declining the dialog sends nothing and leaves no trace of the message.
			if (totalSizeInByte > fileLimitMax) {
				UiHelper.showConfirmDialog(this, getString(R.string.mx_system_tip),
						getString(R.string.mx_file_to_server_no_wifi_confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								saveAndSendMessage(message);

							}
						}, null, true);
			} else {
				saveAndSendMessage(message);
			}
		} else {
			saveAndSendMessage(message);
		}
	}

	/**
	 * Stores the message, records it as the last message, marks the session, caches it and adds it
	 * to the list, which starts the upload.
	 */
	private void saveAndSendMessage(ConversationMessage message) {

		// 保存到数据库中
		DBStoreHelper storeHelper = DBStoreHelper.getInstance(this);
		int id = storeHelper.insertMessageRaw(message);
		message.setId(id);

		storeHelper.updateLastMessage(message, mConversation.getConversation_id(), currentUserID);

		updateConversationState(storeHelper);
		// 标记需要同步会话
		AppSessionState.getInstance().markInProgress();

		// 放入到缓存
		if (descOrderFlag) {
			MessageCache.getInstance().addMessageToFront(message);
		} else {
			MessageCache.getInstance().addMessageToEnd(message);
		}

		addMessageToList(message);
	}

	/**
	 * Cancels any earlier timer and task first, so repeated onResume calls keep a single schedule.
	 * The first receipt goes out after 60 seconds and then every 60 seconds.
	 */
	private void startPolling() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
		pollTask = new ReadReceiptTask();
		pollTimer = new Timer();
		// 60 * 1000 is 60000 ms, used for both the first delay and the period.
		pollTimer.schedule(pollTask, 60 * 1000, 60 * 1000);
	}

	/**
	 * Called from onPause. Cancelling both the timer and the task lets startPolling create fresh
	 * ones.
	 */
	private void stopPolling() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
	}

	/**
	 * 隐藏键盘和面板
	 */
	private void hideInputPanels() {

		// 隐藏额外面板
		if (facePanel != null && facePanel.getVisibility() == View.VISIBLE) {
			// Called on every list touch and on rotation. It leaves the app panel visible and the
			// emoji pages hidden inside the now-hidden bottom area.
			facePanel.setVisibility(View.GONE);
			appPanel.setVisibility(View.VISIBLE);
			bottomPanel.setVisibility(View.GONE);
		}

		// 隐藏键盘
		if (inputEditText != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
		}
	}

	/**
	 * The activity handles configuration changes itself here, so open panels and the last OCU
	 * submenu are closed instead of being rebuilt.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 旋转的时候隐藏输入组件
		hideInputPanels();
		// 隐藏轻应用的子菜单
		if (ocuMenuView != null) {
			ocuMenuView.hideSubMenu();
		}
	}

	// 标记消息为已读
	class ReadReceiptTask extends TimerTask {

		private ReadReceiptTask() {
		}

		/**
		 * Holds messageLock while it reads the list and starts the request. The success callback
		 * sets lastReadMessageId later, so a failed request is retried on the next run.
		 */
		@Override
		public void run() {
			synchronized (messageLock) {
				if (messages != null && !messages.isEmpty()) {
					// 找到最后一条不是作为占位符号的消息: in ascending order the one before the trailing
					// placeholder, in descending order (newest first, no placeholder) the first.
					int index = descOrderFlag ? 0 : messages.size() - 2;
					if (index >= 0) {
						ConversationMessage msg = messages.get(index);
						// Only messages with a positive id in the normal send state are reported,
						// and only when the id differs from the last one reported.
						if (msg != null && msg.getMessage_id() > 0 && msg.getMessageSendState() == ConversationMessage.MESSAGE_STATE_NORMAL) {
							final int currentRead = msg.getMessage_id();
							if (lastReadMessageId != currentRead) {
								service.markConversationRead(currentRead, new ToastCallBack(ConversationActivity.this) {
									@Override
									public void success(Object result) {
										lastReadMessageId = currentRead;
									}
								});
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Lets a chat plugin send messages into this chat. Each message is stored, cached at the end
	 * and placed before the placeholder whatever the message order, then sent.
	 */
	public class ChatPluginMessageSender implements MXChatPluginMessageSender {

		/**
		 * Follows the same store, cache, list and send order as the text send button.
		 */
		@Override
		public void sendSingleMessage(MXChatPluginMessge messge) {
			ConversationMessage message = createPluginMessage(messge.toJsonString());
			// 先插入数据库中
			final DBStoreHelper storeHelper = DBStoreHelper.getInstance(ConversationActivity.this);
			int id = storeHelper.insertMessageRaw(message);
			message.setId(id);

			// 更新本地缓存的lastmessage数据
			storeHelper.updateLastMessage(message, mConversation.getConversation_id(), currentUserID);
			updateConversationState(storeHelper);
			// 标记需要同步会话
			AppSessionState.getInstance().markInProgress();
			// 放入到缓存
			MessageCache.getInstance().addMessageToEnd(message);

			// The insert always uses the ascending placeholder rules, even in descending chats.
			synchronized (messageLock) {
				// 向列表增加消息
				if (messages.size() == 0) {
					messages.add(message);
					messages.add(createPlaceHolderMessage());
				} else if (messages.size() == 2) {
					messages.remove(1);
					messages.add(message);
					messages.add(createPlaceHolderMessage());
				} else {
					messages.add(messages.size() - 1, message);
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (messageAdapter != null) {
							// 首先通知视图数据源发生了变化！
							// 重新加载信息
							displayedMessages.clear();
							displayedMessages.addAll(messages);
							messageAdapter.notifyDataSetChanged();

							// 始终在添加新消息时滚动到底部
							scrollToBottomDelayed(0);
							messageListView.setSelection(displayedMessages.size());
						}
					}
				});
				// Clears the input box, which fires the text watcher and resets the send button.
				inputEditText.setText("");
				MessageSendManager.getInstance().sendMessage(ConversationActivity.this, mConversation, message,
						messageCallback);
			}

		}

		/**
		 * Null entries are skipped, and each other entry is sent as its own message.
		 */
		@Override
		public void sendMultiMessage(List<MXChatPluginMessge> messages) {
			for (MXChatPluginMessge message : messages) {
				if (null != message) {
					sendSingleMessage(message);
				}
			}
		}

	}

    /**
     * Created in initInputViews on the UI thread, so messages that VoiceRecorder posts from its
     * own thread are handled there.
     */
    public class AmplitudeHandler extends Handler {
        public static final int AMP_LEVEL_0 = 0;
        public static final int AMP_LEVEL_1 = 1;
        public static final int AMP_LEVEL_2 = 2;
        public static final int AMP_LEVEL_3 = 3;
        public static final int AMP_LEVEL_4 = 4;
        public static final int AMP_LEVEL_5 = 5;
        public static final int AMP_LEVEL_6 = 6;
        public static final int STOP_RECORDING = 99;
        public static final int UPDATE_RECORD_COUNT = 98;

        /**
         * Levels 0 to 6 pick an animation frame, 98 updates the countdown text and 99 ends the
         * recording.
         */
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case AMP_LEVEL_0:
                case AMP_LEVEL_1:
                case AMP_LEVEL_2:
                case AMP_LEVEL_3:
                case AMP_LEVEL_4:
                case AMP_LEVEL_5:
                case AMP_LEVEL_6:
                    // msg.what is used directly as the frame index, so level 3 shows the fourth
                    // frame.
                    amplitudeImage.setImageResource(amplitudeFrames[msg.what]);
                    break;
                case UPDATE_RECORD_COUNT:
                    // obj is the count as a decimal string, parsed before it is formatted into the
                    // countdown text.
                    if (recordCountText != null)
                        recordCountText.setText(getString(R.string.mx_chatfooter_rcd_count, Integer.parseInt((String) msg.obj)));
                    break;
                // A stop request finishes the recording, the same as releasing inside the button.
                case STOP_RECORDING:
                    if (recording) {
                        voiceRecorder.stopRecording();
                        voiceRecorder.finishRecording();
                        recording = false;
                    }
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Handles requests from the adapter and panels by what code. Most codes carry a position in
     * messages as a decimal string in obj, while others carry an article, an image message, menu
     * info or a plugin key.
     */
    class MessageHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            // 0 plays or stops a voice message.
            if (msg.what == 0) {
                int itemPosition = Integer.parseInt((String) msg.obj);
                ConversationMessage chatMessage = messages.get(itemPosition);
                playVoiceMessage(chatMessage);
            } else if (msg.what == 1) {
                int itemPosition = Integer.parseInt((String) msg.obj);
                ConversationMessage chatMessage = messages.get(itemPosition);
                DBStoreHelper.getInstance(ConversationActivity.this).markMessageRead(chatMessage);

                chatMessage.setNew_flag("false");
                playVoiceMessage(chatMessage);
            } else if (msg.what == 2) {
                // 2 opens an article through handleArticleClick.
                ConversationMessageArticle article = (ConversationMessageArticle) msg.obj;
                handleArticleClick(article);
            } else if (msg.what == 3) {
                // 3 opens the image viewer for the message in obj.
                Intent intent = new Intent(ConversationActivity.this, ConversationImageDetailActivity.class);
                ConversationMessage chatMessage = (ConversationMessage) msg.obj;
                intent.putExtra(ConversationImageDetailActivity.TARGET_CONVERSATION_MESSAGE, chatMessage);
                startActivity(intent);
            } else if (msg.what == 4) {
                // 4 opens a video: a local preview file plays directly, otherwise the preview
                // screen downloads it, and without a download URL nothing opens.
                int itemPosition = Integer.parseInt((String) msg.obj);
                ConversationMessage chatMessage = messages.get(itemPosition);
                Intent intent = new Intent(ConversationActivity.this, ConversationMessageRecordPreviewActivity.class);
                if (chatMessage.getPreview_url() != null && !"".equals(chatMessage.getPreview_url()) && new File(chatMessage.getPreview_url()).exists()) {

                    intent.putExtra("previewFilePath", chatMessage.getPreview_url());
                    intent.putExtra("is_preview", false);

                } else {
                    // The extension keeps its dot, so "clip.mp4" gives ".mp4", and a file_id of 42
                    // gives the file name "42.mp4". A name without a dot gives "42".
                    if (chatMessage.getDownload_url() != null && !"".equals(chatMessage.getDownload_url())) {

                        final String messageFileName = chatMessage.getName();
                        // The extension keeps its dot, so "clip.mp4" gives ".mp4", and a file_id
                        // of 42 gives the fileName "42.mp4". A name without a dot gives "42".
                        int lastIndex = messageFileName.lastIndexOf(".");
                        String fileFormat = lastIndex >= 0 ? messageFileName.substring(lastIndex, messageFileName.length()) : "";

                        intent.putExtra("fileName", chatMessage.getFile_id() + fileFormat);
                        intent.putExtra("is_preview", false);
                        intent.putExtra("message_id", chatMessage.getMessage_id());
                        intent.putExtra("conversation_id", mConversation.getConversation_id());
                        intent.putExtra("video_donwload_url", chatMessage.getDownload_url());
                        intent.putExtra("video_length", (double) chatMessage.getSize());
                    } else {
                        return;
                    }
                }
                startActivity(intent);
            } else if (msg.what == 5) {
                // 5 shows the long-press menu for a row. Its bundle may list item titles to leave
                // out.
                final int itemPosition = Integer.parseInt((String) msg.obj);
                Bundle data = msg.getData();
                String[] disableItems = null;
                if (data != null) {
                    disableItems = (String[]) data.get("disableItems");
                }
                final ConversationMessage targetMessage = messages.get(itemPosition);

                final CharSequence[] items = buildMenuItems(targetMessage, disableItems);
                new AlertDialog.Builder(ConversationActivity.this).setItems(
                        items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                onMenuItemSelected(
                                        dialog,
                                        items[item],
                                        targetMessage,
                                        itemPosition);
                            }
                        }
                ).setCancelable(true).show();

            } else if (msg.what == 6) {
                // 6 opens the sender's profile. Sent messages open the user's own page, and
                // received ones open the sender's page, the public page in OCU chats.
                int itemPosition = Integer.parseInt((String) msg.obj);
                ConversationMessage message = messages.get(itemPosition);
                int user_id = -999;
                // Message modes not listed open nothing.
                switch (message.getMessageMode()) {
                    case SENDER_TEXT:
                    case SENDER_VOICE:
                    case SENDER_IMAGE:
                    case SENDER_VIDEO:
                    case SENDER_FILE:
                    case SENDER_GRAPH:
                    case SENDER_PLUGIN:
                        user_id = currentUserID;
                        openContactDetail(user_id, false);
                        break;
                    case RECEIVE_TEXT:
                    case RECEIVE_VOICE:
                    case RECEIVE_IMAGE:
                    case RECEIVE_VIDEO:
                    case RECEIVE_FILE:
                    case RECEIVE_GRAPH:
                    case RECEIVE_PLUGIN:
                        int sendId = message.getSender_id();

                        if (mConversation.isOCUConversation()) {
                            openContactDetail(sendId, true);
                        } else {
                            openContactDetail(sendId, false);
                        }
                        break;
                    default:
                        break;
                }

            } else if (msg.what == 7) {
                // 7 inserts a picked name after closing the emoji area.
                if (facePanel != null) {
                    facePanel.setVisibility(View.GONE);
                    appPanel.setVisibility(View.VISIBLE);
                    bottomPanel.setVisibility(View.GONE);
                }

                // When textInputShown is false, the switch button is clicked, so the mode change runs
                // through the button's own handler instead of being duplicated here.
                if (textInputShown == false) {
                    // The mode change runs through the switch button's own click handler.
                    modeSwitchButton.performClick();
                }

                if (inputEditText != null) {
                    // arg1 is the @ position from the picker, or -1. A positive index inserts
                    // after the @, so index 3 puts the name at 4 and moves the cursor past it.
                    // Zero or -1 appends at the end.
                    if (msg.arg1 > 0) {
                        inputEditText.getText().insert(msg.arg1 + 1, (String) msg.obj);
                        inputEditText.requestFocus();
                        inputEditText.setSelection(msg.arg1 + 1 + ((String) msg.obj).length());
                    } else {
                        inputEditText.append((String) msg.obj);
                        inputEditText.requestFocus();
                        inputEditText.setSelection(inputEditText.getText().length());
                    }

                    // The keyboard is requested 200 ms later, once the returning screen has
                    // settled.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
                        }
                    }, 200);


                }

            } else if (msg.what == 8) {
                // 8 resends the message at the posted position.
                final ConversationMessage message = messages.get(Integer.parseInt((String) msg.obj));
                ConversationActivity.this.sendMessage(message);
            } else if (msg.what == 9) {
                // 9 opens a shared link. A link listener may take it, otherwise the app URL is
                // tried with UrlAppLaunchHelper, then NativeOperationInvoker, then the web page.
                ConversationMessage message = messages.get(Integer.parseInt((String) msg.obj));
                ShareLink link = message.getShareLink();
                if (link != null) {
                    MXDataPlugin.MXShareLinkListener linkListener = MXDataPlugin.getInstance().getMXShareLinkListener();
                    boolean linkDataHandled = false;

                    if (linkListener != null) {
                        linkDataHandled = linkListener.onLinkClicked(ConversationActivity.this, link);
                    }

                    if (!linkDataHandled) {
                        NativeOperation operation = new NativeOperation();

                        // The conversation id is added only for non-draft chats and URLs that are
                        // not whitelisted.
                        if (!mConversation.isDraft()) {
                            if (!UiHelper.isWhiteListedUrl(ConversationActivity.this, link.getUrl())) {
                                operation.getExtParamMap().put("conversation_id", String.valueOf(mConversation.getConversation_id()));
                            }
                        }

                        if (link.getAppUrl() != null && !"".equals(link.getAppUrl())) {
                            operation.construct(link.getAppUrl());

                            boolean launchRes = UrlAppLaunchHelper.getInstance().launch(ConversationActivity.this, operation, null);
                            if (!launchRes) {
                                launchRes = NativeOperationInvoker.getInstance().handleNativeInvoke(ConversationActivity.this, operation, null);
                            }

                            if (!launchRes) {
                                if (link.getUrl() != null && !"".equals(link.getUrl())) {
                                    Intent intent = new Intent(ConversationActivity.this, MXWebActivity.class);
                                    intent.putExtra("MXKIT_WEB_LAUNCH_URL", link.getUrl());
                                    intent.putExtra("MXKIT_WEB_SHARE_GRAPH", link);
                                    intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", operation.getExtParamForUrl());
                                    startActivity(intent);
                                }
                            }
                        } else if (link.getUrl() != null && !"".equals(link.getUrl())) {
                            Intent intent = new Intent(ConversationActivity.this, MXWebActivity.class);
                            intent.putExtra("MXKIT_WEB_LAUNCH_URL", link.getUrl());
                            intent.putExtra("MXKIT_WEB_SHARE_GRAPH", link);
                            intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", operation.getExtParamForUrl());
                            startActivity(intent);
                        }
                    }

                }
            } else if (msg.what == 10) {
                // 10 launches a panel app. A chat with no local row is first fetched with
                // getSingleConversation and saved, then the app is launched with the new id in the
                // URL.
                ConversationMenuInfo menuInfo = (ConversationMenuInfo) msg.obj;

                if (menuInfo.getAppInfo() != null) {
                    final AppInfo appInfo = menuInfo.getAppInfo();

                    DBStoreHelper dbHelper = DBStoreHelper.getInstance(ConversationActivity.this);

                    // The conversation fetched here replaces mConversation for the rest of the
                    // screen.
                    if (!dbHelper.hasConversation(mConversation.getConversation_id(), currentUserID)) {
                        service.getSingleConversation(mConversation.getInterlocutor_user_ids(),
                                new ToastCallBack(ConversationActivity.this) {
                                    @Override
                                    public void success(Object response) {
                                        super.success(response);
                                        if (response == null) return;
                                        mConversation = (Conversation) response;
                                        DBStoreHelper.getInstance(context).saveConversation(mConversation, true);
                                        String launchUrl = "launchApp://" + appInfo.getApp_id() + "?conversation_id=" + String.valueOf(mConversation.getConversation_id());

                                        com.welbefen.kit.ui.chat.internal.ChatController.getInstance().launchPluginByUrl(ConversationActivity.this, launchUrl);
                                    }

                                    @Override
                                    public void failure(MXError error) {
                                        super.failure(error);
                                    }
                                }
                        );
                    } else {
                        // A known chat launches the app directly, with its conversation id unless
                        // the chat is a draft.
                        NativeOperation operation = new NativeOperation();
                        operation.construct("launchApp://" + appInfo.getApp_id());
                        if (!mConversation.isDraft()) {
                            operation.getExtParamMap().put("conversation_id", String.valueOf(mConversation.getConversation_id()));
                        }
                        UrlAppLaunchHelper.getInstance().launch(ConversationActivity.this, operation, null);
                    }
                }

            } else if (msg.what == 11) {
                // 11 switches the bottom area from the app panel to the emoji pages.
                appPanel.setVisibility(View.GONE);
                bottomPanel.setVisibility(View.VISIBLE);
            } else if (msg.what == 12) {
                // 12 asks for the image source: camera (request 2) or gallery (request 3).
                new AlertDialog.Builder(ConversationActivity.this).setTitle(
                        getString(R.string.mx_dialog_title_please_select_pic_src))
                        .setItems(
                                new String[]{
                                        getString(R.string.mx_dialog_option_from_camera),
                                        getString(R.string.mx_dialog_option_from_media_library)
                                }
                                , new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di, int opId) {
                                        if (opId == 0) {
                                            takePhoto();
                                        } else {

                                            openGallery();
                                        }
                                    }
                                }
                        ).show();

            } else if (msg.what == 13) {

                // 13 asks for the video source: record with the in-app camera under request 4, or
                // pick any video under request 5.
                new AlertDialog.Builder(ConversationActivity.this).setTitle(
                        R.string.mx_dialog_title_send_video).setItems(
                        new String[]{
                                getResources().getString(
                                        R.string.mx_dialog_content_send_video_take),
                                getResources().getString(
                                        R.string.mx_dialog_content_send_photo_gallery)}

                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int opId) {
                                if (opId == 0) {
                                    Intent intent = new Intent(ConversationActivity.this, ConversationMessageCameraActivity.class);
                                    startActivityForResult(intent, 4);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("video/*");
                                    final Intent chooser = Intent.createChooser(intent, null);
                                    startActivityForResult(chooser, 5);
                                }
                            }
                        }).show();
            } else if (msg.what == 14) {
                // 14 opens the file picker, whose result returns under request 15.
                FilePickerActivity.startPicker(ConversationActivity.this, true, 15);
            } else if (msg.what == 15) {
                // 15 shows the file menu for a row at the bottom of the screen, above the
                // navigation bar.
                int itemPosition = Integer.parseInt((String) msg.obj);
                final ConversationMessage targetMessage = messages.get(itemPosition);

                messageMenuPopup = new ChatFileMenu(ConversationActivity.this, targetMessage, currentUserID);
                if (!messageMenuPopup.isShowing()) {
                    //在底部显示
                    messageMenuPopup.showAtLocation((View) findViewById(R.id.chatting_content),
                            Gravity.BOTTOM, 0, UiHelper.getNavigationBarHeight(ConversationActivity.this));
                }
            } else if (msg.what == 99) {
                // 99 moves to the end of the list unless auto-scroll has been turned off by
                // scrolling.
                if (!autoScrollEnabled) {
                    return;
                }
                messageListView.setSelection(displayedMessages.size());
            } else if (msg.what == 100) {
                // 100 starts a footer plugin by key. Only contact_card and red_packet have
                // branches here.
                final String chatPluginKey = (String) msg.obj;

                final MXChatPlugin chatPlugin = MXUIEngine.getInstance().getChatManager().getChatPlugin(chatPluginKey);
                if (chatPlugin != null) {
                    if (chatPlugin.getKey().equals("contact_card")) {
                        final CharSequence[] items = {
                                getString(R.string.mx_contact_card_mx_contacts),
                                getString(R.string.mx_contact_card_address)
                        };

                        new AlertDialog.Builder(ConversationActivity.this).setItems(
                                items,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        // The first choice opens the contact picker for business
                                        // cards, and the second lets the plugin build its own
                                        // message through pluginSender.
                                        switch (item) {
                                            // contacts
                                            case 0:
                                                // The plugin key travels as the callback index so the
                                                // result can find its plugin.
                                                ContactsParams params = new ContactsParams.Builder()
                                                        .setHeadTitle(getString(R.string.mx_title_send_business_card))
                                                        .setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE).setCallbackIndex(chatPluginKey).build(ConversationActivity.this);
                                                MXContactsActivity.startContactActivityForResult(ConversationActivity.this, params, REQUEST_CODE_BUSINESS_CARD);
                                                break;
                                            // address book
                                            case 1:

                                                final ChatPluginMessageSender pluginSender = new ChatPluginMessageSender();
                                                chatPlugin.createPluginMessage(ConversationActivity.this, pluginSender);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                        ).setCancelable(true).show();


                    } else if (chatPlugin.getKey().equals("red_packet")) {
                        // The plugin builds its message and sends it through
                        // ChatPluginMessageSender.
                        final ChatPluginMessageSender pluginSender = new ChatPluginMessageSender();
                        chatPlugin.createPluginMessage(ConversationActivity.this, pluginSender);
                    }
                }

            }
        }
    }

    // Holds the activity weakly so pending send callbacks do not keep it alive.
    static final class ConversationCallback implements MessageSendManager.FileProgressListener {

        /**
         * Every callback returns early once the activity has been collected.
         */
        private WeakReference<ConversationActivity> weakReference;

        public ConversationCallback(ConversationActivity conversationActivity) {
            weakReference = new WeakReference<ConversationActivity>(conversationActivity);
        }

        @Override
        public void onNewConversationSuccess(Conversation conversation) {
            // A draft's first successful send gives it a server conversation. The conversation is
            // adopted, forceRefreshFlag is cleared so the reload reads the database, and the
            // session state moves from key to id.
            if (weakReference.get() == null) {
                return;
            }
            long sendSuccessTime = System.currentTimeMillis();
            HashMap eventAttributes = new HashMap();
            // differenceMillis is given the success time and lastSendTime, and the result is
            // reported as the mx_im_send duration event.
            int spendTime = DateUtils.differenceMillis(Long.valueOf(sendSuccessTime),
                    Long.valueOf(weakReference.get().lastSendTime));
            MXKit.getInstance().callBackCountDurationEvent(weakReference.get(),
                    "mx_im_send", eventAttributes, spendTime);
            weakReference.get().mConversation = conversation;
            weakReference.get().forceRefreshFlag = false;
            AppSessionState.getInstance().clearCurrentKey();
            AppSessionState.getInstance().setCurrentConversationId(
                    weakReference.get().mConversation.getConversation_id());
            weakReference.get().loadInitialMessages();
            AppSessionState.getInstance().markInProgress();
        }

        @Override
        public void onMessageSendFail(final MXError mxError) {
            // A failure shows the error's message when it has one, then redraws the list so the
            // message's send state is shown again.
            if (weakReference.get() == null) {
                return;
            }
            weakReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mxError != null && mxError.getMessage() != null &&
                            !"".equals(mxError.getMessage())) {
                        UiHelper.showToast(weakReference.get(), mxError.getMessage(),
                                Toast.LENGTH_SHORT);
                    }
                    if (weakReference.get().messageAdapter != null) {
                        weakReference.get().displayedMessages.clear();
                        weakReference.get().displayedMessages.addAll(
                                weakReference.get().messages);
                        weakReference.get().messageAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onMessageReplySuccess(Conversation conversation) {
            // A reply in an existing conversation reports the same duration event and reloads the
            // list.
            if (weakReference.get() == null) {
                return;
            }
            long sendSuccessTime = System.currentTimeMillis();
            HashMap eventAttributes = new HashMap();
            int spendTime = DateUtils.differenceMillis(Long.valueOf(sendSuccessTime),
                    Long.valueOf(weakReference.get().lastSendTime));
            MXKit.getInstance().callBackCountDurationEvent(weakReference.get(),
                    "mx_im_send", eventAttributes, spendTime);
            weakReference.get().loadInitialMessages();
            AppSessionState.getInstance().markInProgress();
        }

        @Override
        public void onFileProgressUpdate(ConversationMessage message, UploadAttachment uploadFileInfo) {
            // Progress is passed to the adapter with notifyDataSetChangedDelayed.
            if (weakReference.get() == null) {
                return;
            }
            weakReference.get().messageAdapter.notifyDataSetChangedDelayed(message,
                    uploadFileInfo);
        }
    }

    /**
     * Handles a tap on a submenu row. There is no branch for the menu type, and the submenu is
     * hidden after every tap.
     */
    class SubMenuItemClickListener implements AdapterView.OnItemClickListener {

        private ConversationOcuMenu menu;

        private OcuMenuView subMenuView;

        public SubMenuItemClickListener(ConversationOcuMenu menu, OcuMenuView view) {
            this.menu = menu;
            this.subMenuView = view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position is an index into this menu's submenus, in the order the submenu view lists
            // them.
            ConversationOcuMenu subMenu = menu.getSubMenus().get(position);
            switch (subMenu.getMenu_type()) {
                case ConversationOcuMenu.OCU_MENU_TYPE_WEB:
                    openMenuUrl(subMenu);
                    break;
                case ConversationOcuMenu.OCU_MENU_TYPE_API:
                    requestOcuMenu(subMenu);
                    break;
                case ConversationOcuMenu.OCU_MENU_TYPE_SWITCH:
                    // Text menu: open the input area and prefill it with the menu's content
                    if (subMenu.getContent() != null) {
                        if (inputSwitchIcon != null) {
                            inputSwitchIcon.performClick();
                        }
                        if (inputEditText != null) {
                            inputEditText.setText("");
                            inputEditText.setText(subMenu.getContent());
                            inputEditText.setSelection(subMenu.getContent().length());
                        }
                    }
                    break;
            }
            // Hides the submenu after every tap, whatever the menu type.
            subMenuView.hideSubMenu();
        }
    }

}
