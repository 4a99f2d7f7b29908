package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.Constants;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.MXDataPlugin;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationGraph;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.view.ConversationListView;
import com.welbefen.kit.internal.contact.ContactDetailPublicActivity;
import com.welbefen.kit.internal.contact.GraphGroupConversationActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.widget.MXButton;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConversationActivity extends BaseActivity implements SensorEventListener {
	private RelativeLayout graphLayout = null;
	private ImageView graphImage = null;
	private TextView graphTitle = null;
	private TextView graphContent = null;
	private ImageView cancelIcon = null;
	private View blackPlaceHolder = null;
	private LinearLayout headerContainer = null;
	private TextView headerText = null;
	private ImageButton backButton = null;

	private MXButton cancelForwardButton = null;
	private MXButton forwardDoneButton = null;
	private ImageButton addButton = null;
	private ImageButton cameraButton = null;
	private ImageButton fileButton = null;

	private ConversationListView messageListView = null;
	private GestureDetector mGestureDetector = null;

	private int currentUserID = -999;

	private ConversationService service = null;
	private List<ConversationMessage> displayedMessages = new ArrayList<ConversationMessage>();//消息列表数据

	private Conversation mConversation;                                // 当前会话
	private List<ContactPeople> orgPeople = null;
	private List<ContactPeople> vipPeople = new ArrayList<ContactPeople>();

	private ConversationOCUOwner ocuOwner = null;
	private boolean graphAvailable = false;
	private boolean graphExpanded;
	private Animation slideInAnimation;
	private Animation slideDownAnimation;

	private boolean currentUserInGroup = false;

	private LinearLayout unreadBar = null;

	private List<String> mentionedUserIds = new ArrayList<String>();
	private int unreadCount = 0;

	private boolean hideHeaderRightButton = false;


	/**
	 * 获取会话中的成员及VIP联系人
	 */
	private void loadContactPeoples() {
		// Reset on every load so a previous true does not survive a reload in which the current
		// user is absent.
		currentUserInGroup = false;

		// orgPeople is rebuilt from scratch and stays null when there are no interlocutor ids.
		// vipPeople is instead cleared in place and is never null.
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
			peopleIDs = peoples.split(",");

			for (int i = 0; i < peopleIDs.length; i++) {
				ContactPeople contactPeople;
				cachePerson = null;
				cachePerson = PersonCache.getInstance().getPersonByName(this, peopleIDs[i]);

				// Ids not found in PersonCache are skipped, so orgPeople and vipPeople can be
				// shorter than the id list, or empty.
				if (cachePerson == null) {
					continue;
				}
				contactPeople = new ContactPeople(IContact.ContactType.PEOPLE);
				personID = cachePerson.getPersonID();

				// Membership is only tracked for multi-user conversations; in other conversation
				// types currentUserInGroup stays false.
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
				cachePerson = PersonCache.getInstance().getPersonByName(this, peopleIDs[i]);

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

		blackPlaceHolder = findViewById(R.id.black_place_holder);

		//获取到消息列表展示的控件
		messageListView = (ConversationListView) findViewById(R.id.listview);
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

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// 手势结束时获取的参数
				if (e1 != null && e2 != null) {

					boolean backToBot = false;
					//从右至左滑动不处理
					if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200)
					{
						backToBot = false;
					}
					else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200)
					{
						// A left-to-right fling exits the conversation only if vertical drift
						// stays strictly within ±50 px. For example, a start at (10, 300) and an
						// end at (200, 330) exits, but an end at (200, 360) does not. Both checks
						// below test the same band.
						backToBot = false;
						//无上下滑动
						if (e1.getY() - e2.getY() < 50 && e1.getY() - e2.getY() > -50)
						{
							backToBot = true;
						}
						if (e2.getY() - e1.getY() < 50 && e2.getY() - e1.getY() > -50)
						{
							backToBot = true;
						}
					}

					if (backToBot) {
						exitConversation();
					}

				}
				// Returning false leaves the touch event for the list, so scrolling and taps keep
				// working after a fling.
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
		addButton = (ImageButton) findViewById(R.id.right_btn_check_person_detail);
		//多人会话设置按钮
		cameraButton = (ImageButton) findViewById(R.id.right_btn_check_person_multi_detail);
		//OCU会话设置按钮
		fileButton = (ImageButton) findViewById(R.id.right_btn_check_person_ocu_detail);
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

		// ids is null when the conversation lists no interlocutors.
		title = UiHelper.getConversationTitle(this, mConversation, ids);

		headerText.setText(title);
		// The VISIBLE set first is immediately overridden by currentUserInGroup. That flag comes
		// from loadContactPeoples, so it must run before this method for the button state to be
		// meaningful.
		if (mConversation.isMultiUser()) {    // 多人会话
			cameraButton.setVisibility(View.VISIBLE);
			if (currentUserInGroup) {
				cameraButton.setVisibility(View.VISIBLE);
			} else {
				cameraButton.setVisibility(View.GONE);
			}
		} else if (mConversation.isOCUConversation()) {//OCU会话
			fileButton.setVisibility(View.VISIBLE);
		} else {// 普通的单聊
			addButton.setVisibility(View.VISIBLE);
		}
		//设置右侧按钮点击事件
		if (mConversation.isOCUConversation()) {
			fileButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int ocu_id = mConversation.getOcu_id();
					// The per-OCU custom settings screen gets the first chance. Only when there is
					// no OCU id or launchCustomSetting returns false does the built-in public
					// contact screen open.
					ConversationOcuInfo ocuInfo = service.getOcuInfo(ConversationActivity.this, ocu_id, currentUserID);
					if (ocuInfo != null && !TextUtils.isEmpty(ocuInfo.getOcu_id())
						&& com.welbefen.kit.ui.chat.internal.ChatController.getInstance().launchCustomSetting(ConversationActivity.this, ocuInfo.getOcu_id(), mConversation.getConversation_id())) {

					} else {
						Intent intent = new Intent();
						intent.setClass(ConversationActivity.this, ContactDetailPublicActivity.class);
						// This relies on orgPeople being non-null and holding at least one entry,
						// the first of which is used as the account to show.
						intent.putExtra("person_id", orgPeople.get(0).getPerson_id());
						intent.putExtra("setting_org_conversation", mConversation);
						// All three settings screens use request code 9992, so a result cannot
						// tell them apart by code.
						startActivityForResult(intent, 9992);
					}
				}
			});
		} else {
			addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(ConversationActivity.this, ConversationSettingActivity.class);
					intent.putExtra("setting_org_peoples", (Serializable) orgPeople);
					intent.putExtra("setting_vip_peoples", (Serializable) vipPeople);
					intent.putExtra("setting_org_conversation", mConversation);
					startActivityForResult(intent, 9992);

				}
			});
			cameraButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(ConversationActivity.this, ConversationSettingActivity.class);
					intent.putExtra("setting_org_peoples", (Serializable) orgPeople);
					intent.putExtra("setting_vip_peoples", (Serializable) vipPeople);
					intent.putExtra("setting_org_conversation", mConversation);
					startActivityForResult(intent, 9992);

				}
			});
		}
		// hideHeaderRightButton overrides every visibility set above. Otherwise, multi-user
		// conversations recompute the group button from the raw id string, replacing the
		// currentUserInGroup result.
		if (hideHeaderRightButton) {
			addButton.setVisibility(View.GONE);
			cameraButton.setVisibility(View.GONE);
			fileButton.setVisibility(View.GONE);
		} else if (mConversation.isMultiUser() && !TextUtils.isEmpty(mConversation.getInterlocutor_user_ids())) {
			//Double Check if current user's id is listed
			if (mConversation.getInterlocutor_user_ids().contains(String.valueOf(currentUserID))) {
				cameraButton.setVisibility(View.VISIBLE);
			} else {
				cameraButton.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * 设置会话部分圖譜（G群）
	 */
	private void setupGraph() {
		// The banner is set up only when both a graph id and graph info exist. Otherwise
		// graphLayout stays null and graphAvailable false, so collapseGraph and expandGraph must
		// only run when graphAvailable is true.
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

			// Only values starting with "http", which includes "https", are loaded; anything else
			// hides the image view.
			if (graphInfo.getImage() != null && !"".equals(graphInfo.getImage()) && graphInfo.getImage().startsWith("http")) {
				graphImage.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(graphInfo.getImage(), graphImage,
					Constants.PLACEHOLDER_IMAGE_OPTIONS, Constants.DEFAULT_IMAGE_LOADING_LISTENER);
			} else {
				graphImage.setVisibility(View.GONE);
			}

			graphTitle.setText(graphInfo.getTitle());
			graphContent.setText(graphInfo.getDescription());
			// A tap handler is attached only when the graph has a URL; otherwise tapping the
			// banner does nothing.
			if (graphInfo.getUrl() != null && !"".equals(graphInfo.getUrl())) {
				graphLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A registered plugin listener sees the tap first. Returning true from it
						// suppresses the built-in web page.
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

			// This opens the group list for this graph id; it does not collapse the banner.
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
		unreadBar = (LinearLayout) findViewById(R.id.vip_message_btn);
		// The database lookups run on the calling thread, while view changes are posted with
		// runOnUiThread. If there are no mentioned users or no earlier message, the bar keeps
		// whatever visibility it already had.
		final ConversationMessage lastMessage = DBStoreHelper.getInstance(this).getFirstMessageBefore(mConversation.getConversation_id(), currentUserID, unreadCount);
		if (!mentionedUserIds.isEmpty() && lastMessage != null) {
			// For example, ["12", "34"] becomes "12,34".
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
								// Request code 9993 distinguishes this result from the settings
								// screens' 9992.
								startActivityForResult(intent, 9993);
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
				// The layout is hidden only when the slide-up finishes, so it stays visible while
				// animating out and takes no space afterwards.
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

	private void collapseGraph() {
		graphLayout.startAnimation(slideInAnimation);
		// The flag flips immediately, before the animation ends, so a check right after this call
		// already sees the banner as collapsed.
		graphExpanded = false;
	}

	private void expandGraph() {
		// Visibility is restored before animating, since a GONE view would not draw the
		// slide-down.
		graphLayout.setVisibility(View.VISIBLE);
		graphLayout.startAnimation(slideDownAnimation);
		graphExpanded = true;
	}

	private void scrollToBottomDelayed(long delay) {
		// A no-argument Handler binds to the calling thread's Looper. These helpers must be called
		// from a thread that has one, normally the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Passing the message count as the position moves the list to its end.
				messageListView.setSelection(displayedMessages.size());
			}
		}, delay);
	}

	private void scrollToTopDelayed(long delay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				messageListView.setSelection(0);
			}
		}, delay);
	}

	private void smoothScrollToTopDelayed(long delay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				messageListView.smoothScrollToPosition(0);
			}
		}, delay);
	}

	private void scrollToPositionDelayed(long delay, final int position) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				messageListView.setSelection(position);
			}
		}, delay);
	}
}
