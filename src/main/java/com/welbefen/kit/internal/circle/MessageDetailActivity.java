/*
 * Shows one work-circle thread in full. It takes the message passed in the launching intent,
 * fetches the complete thread from the server, and fills the header, likes, group, topics, link
 * card, file grid, replies and type-specific body from it. The fetched MessagePO is the shared
 * state that every render path reads. Reply, delete, share and edit results change it in place and
 * then call renderMessage followed by refreshContentState. Older replies are paged in on demand by
 * an id cursor, and each change is recorded in pendingOperator, which finishWithResult hands back
 * to the caller along with the message.
 */
package com.welbefen.kit.internal.circle;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.MXDataPlugin;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.AttachmentGridAdapter;
import com.welbefen.kit.MessageActionListener;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.CircleMessageRenderer;
import com.welbefen.kit.ActionItemView;
import com.welbefen.kit.AnnounceItemView;
import com.welbefen.kit.TaskItemView;
import com.welbefen.kit.TextItemView;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.PersonCache;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.QuickCommentPopup;
import com.welbefen.kit.FileClickPopupMenu;
import com.welbefen.kit.MessageOptionMenu;
import com.welbefen.kit.ShareMenu;
import com.welbefen.kit.WorkCircleMenu;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.plugin.PluginPoll;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.GraphAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBThreadStatusPO;
import com.welbefen.kit.internal.common.view.FlowLayout;
import com.welbefen.kit.internal.common.view.MessageReply;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.MessageActionListener2;
import com.welbefen.kit.MessageShareActions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Passed as the listener to the attachment grid, reply view, content renderer and
 * MessageActionListener2, so their callbacks come back to the methods below.
 */
public class MessageDetailActivity extends BaseActivity implements MessageActionListener {

	/**
	 * Starts as the copy from the intent and is replaced by the server copy once loaded. Replies
	 * and shares then change it in place, and finishWithResult returns it to the caller.
	 */
	private MessagePO message = null;

	private UserAccount currentUserInfo = null;

	private CircleMessageService messageService = null;
	
	private List<MessagePO> shareList = null;
	
	private TextView titleText = null;

	private ImageButton title_left_button = null;

	private TextView deleteButton = null;

	private ImageView avatar = null;

	private SpannableTextView nameText = null;

	private View groupLayout = null;

	private TextView groupNameText = null;

	private TextView createdAtText = null;

	private RelativeLayout attachmentContainer = null;

	private FlowLayout topicContainer;

	private View graphAttachmentView;

	private ImageView graphAvatar;

	private SpannableTextView graphNameText;

	private GridView attachmentGrid = null;

	private ImageView commentButton = null;

	private SpannableTextView likeText = null;

	private LinearLayout likeContainer = null;

	private LinearLayout replyContainer = null;

	private MessageReply replyView = null;

	private TextView moreReplyText = null;

	private LinearLayout moreReplyContainer;

	private ProgressBar replyLoadingBar;

	private QuickCommentPopup commentPopup = null;

	private LinearLayout likeAndReplyContainer = null;

	/** "赞" 链接 **/
	private TextView popupLikeText = null;

	private LinearLayout popupMoreContainer;

	private LinearLayout popupLikeContainer;

	private LinearLayout popupShareContainer;

	private LinearLayout popupCommentContainer;

	private AttachmentGridAdapter attachmentAdapter = null;

	/**
	 * Id of the earliest loaded reply, used as the paging cursor for loadReplyList; -1 when no
	 * replies are loaded.
	 */
	private int older_than = -1;

	/**
	 * Thread id for paging replies; renderReplies sets it only when the thread has replies, so it
	 * stays -999 until then.
	 */
	private int threadId = -999;

	/**
	 * Blocks a second "more replies" request while one is running; cleared on failure and at the
	 * end of every renderReplies.
	 */
	private boolean loadingMoreReplies = false;

	/**
	 * Type-specific body view, created once by initContentRenderer and rebound on every
	 * refreshContentState.
	 */
	private CircleMessageRenderer messageRenderer;

	private ProgressBar firstloading = null;

	/** 活动上的未处理动作 **/
	private MessageOperator pendingOperator = null;

	private WorkCircleMenu popMenu;

	private ShareMenu sharePopMenu;

	private MessageOptionMenu optionPopMenu;

	private View rootView;

	private boolean hasLoaded;

	private View.OnClickListener popupClickListener;

	private RelativeLayout contentLayout;

	private RelativeLayout errorLayout;

	private TextView errorText;
	
	/**
	 * Passed through unchanged to the thread load request.
	 */
	private boolean fromNotification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(this).inflate(R.layout.mx_message_detail, null);
		setContentView(rootView);
		messageService = new CircleMessageService();
		// Must run before loadMessageDetail, which reads the thread id from the intent's message,
		// so the launching intent has to carry a "message" extra.
		readIntentExtras();
		attachmentContainer = (RelativeLayout) findViewById(R.id.attachment);

		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		contentLayout = (RelativeLayout) findViewById(R.id.mx_message_content);
		errorLayout = (RelativeLayout) findViewById(R.id.mx_message_erroring);
		errorText = (TextView) findViewById(R.id.mx_message_error_text);

		avatar = (ImageView) findViewById(R.id.avatar);
		nameText = (SpannableTextView) findViewById(R.id.name);
		groupLayout = findViewById(R.id.group_layout);
		groupNameText = (TextView) findViewById(R.id.group_name);
		topicContainer = (FlowLayout) findViewById(R.id.topic_container);

		graphAttachmentView = findViewById(R.id.graph_attachment);
		graphAvatar = (ImageView) graphAttachmentView.findViewById(R.id.avatar);
		graphNameText = (SpannableTextView) graphAttachmentView.findViewById(R.id.name);

		attachmentGrid = (GridView) findViewById(R.id.attachement_file);

		replyView = (MessageReply) findViewById(R.id.message_reply);
		createdAtText = (TextView) findViewById(R.id.created_at);

		commentButton = (ImageView) findViewById(R.id.comment_btn);
		moreReplyText = (TextView) findViewById(R.id.more_reply);
		moreReplyContainer = (LinearLayout) findViewById(R.id.more_reply_container);
		replyLoadingBar = (ProgressBar) findViewById(R.id.reply_loading_pb);
		deleteButton = (TextView) findViewById(R.id.mx_id_circel_delete);

		likeAndReplyContainer = (LinearLayout) findViewById(R.id.message_like_and_reply_container);
		likeText = (SpannableTextView) findViewById(R.id.like_text);
		replyContainer = (LinearLayout) findViewById(R.id.message_reply_container);
		likeContainer = (LinearLayout) findViewById(R.id.message_like_container);

		findViewById(R.id.message_divider).setVisibility(View.GONE);

		titleText = (TextView) findViewById(R.id.title_name);
		titleText.setText(R.string.mx_message_detail);

		title_left_button = (ImageButton) findViewById(R.id.title_left_button);

		title_left_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title back button goes through finishWithResult like the hardware back key,
				// so the caller receives the result extras either way.
				finishWithResult();
			}
		});

		// Only the loading spinner is shown until the server answers; the views found above are
		// filled by renderMessage in the success callback.
		loadMessageDetail();
		UiHelper.setWatermarkBackground(findViewById(R.id.detail_layout), DisplayUtils.getDisplayMetrics(MessageDetailActivity.this).density);
		// Builds popupClickListener, which dispatches quick-comment popup choices by view id.
		initPopupClickListener();

	}

	private void readIntentExtras() {
		message = (MessagePO) getIntent().getSerializableExtra("message");
		fromNotification = getIntent().getBooleanExtra("notification", false);
		// The current identity from the cache later decides delete rights, liked state and comment
		// permission.
		currentUserInfo = CacheManager.getInstance().getUserAccount();
	}

	/**
	 * Rebuilds the views from the current message. It runs after the first load and again after
	 * each change, so most branches set visibility both ways. A null message returns without
	 * touching any view.
	 */
	private void renderMessage() {
		if (message == null)
			return;

		// Only the sender's own identity sees the delete button, and its click runs messageRemoved
		// on this message.
		if (message.getMessageItemPO().getSender_id() != currentUserInfo.getCurrentIdentity().getId()) {
			deleteButton.setVisibility(View.GONE);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					messageRemoved(message);
				}
			});
		}

		MessageItemPO messageItemPO = message.getMessageItemPO();
		ArrayList attachmentList = messageItemPO.getAttachments();
		MessageAttributePO messageAttributePO = message.getMessageItemPO().getLiked_by();
		// likeCount is the total number of liker ids, not the number of names that resolve in the
		// cache.
		int likeCount = 0;
		List<String> likeList = null;

		if (null != messageAttributePO) {
			likeCount = messageAttributePO.getIds().size();
			likeList = messageAttributePO.getIds();
		}

		if (likeList != null && likeList.size() > 0) {
			StringBuffer likeNames = new StringBuffer();
			int matched = 0;
			boolean circleShowAllLikePerson = MXKit.getInstance().getKitConfiguration().isCircleShowAllLikePerson();
			// 替换id 为 name
			for (int i = 0; i < likeList.size(); i++) {
				// Ids missing from the person cache are skipped, so the separator is keyed on
				// matched names rather than on the loop index.
				CachePerson person = PersonCache.getInstance().getPersonById(MessageDetailActivity.this, likeList.get(i));
				if (person != null) {
					if (matched > 0) {
						likeNames.append(", ");
					}
					// Names are written as anchor markup with a "#users/" href for the
					// SpannableTextView to show as links.
					likeNames.append("<a href=\"#users/" + person.getPersonID() + "\">").append(person.getName()).append("</a>");
					matched++;
					// Unless the kit config asks for all likers, the list stops after ten resolved
					// names and appends the total. For example, 15 cached liker ids give 10 links
					// followed by the count string formatted with 15.
					if (matched == 10 && !circleShowAllLikePerson) {
						likeNames.append(String.format(getString(R.string.mx_work_circle_message_item_likecount), likeCount));
						break;
					}
				}
			}
			likeText.setText(likeNames.toString());
			likeContainer.setVisibility(View.VISIBLE);
		} else {
			likeContainer.setVisibility(View.GONE);
		}

		// If the sender is not in the person cache, the name and avatar keep whatever they showed
		// before.
		CachePerson person = PersonCache.getInstance().getPerson(MessageDetailActivity.this, message.getMessageItemPO().getSender_id());
		if (person != null) {
			StringBuilder titleBuilder = new StringBuilder();
			titleBuilder.append("<a href=\"#users/" + person.getPersonID() + "\">").append(person.getName()).append("</a>");
			nameText.setText(titleBuilder.toString());
			TextPaint tp = nameText.getPaint();
			tp.setFakeBoldText(true);
			UiHelper.displayAvatar(person.getAvatar_url(), avatar);
			avatar.setVisibility(View.VISIBLE);
		}

		if (message.getGroupPO() != null) {
			// The cached group's name is preferred over the name carried in the message; the cache
			// is keyed by the group id as a string.
			GroupPO groupPO = CacheManager.getInstance().getGroups().get(String.valueOf(message.getGroupPO().getId()));
			if (groupPO != null) {
				groupNameText.setText(groupPO.getName());
			} else {
				groupNameText.setText(message.getGroupPO().getName());
			}
		}

		// The group row is hidden for the main group and shown in every other case, including when
		// the message has no group at all.
		if (message.getGroupPO() != null && message.getGroupPO().isMain()) {
			groupLayout.setVisibility(View.GONE);
		} else {
			groupLayout.setVisibility(View.VISIBLE);
		}

		List<TopicAttachmentPO> topics = this.message.getThreadVO().getTopics();

		// Cleared first because renderMessage runs again after every change, and topic views would
		// otherwise pile up.
		topicContainer.removeAllViews();

		if (topics != null && !topics.isEmpty()) {
			for (int i = 0; i < topics.size(); i++) {
				FlowLayout.FlowLayoutParams topicCellLp = new FlowLayout.FlowLayoutParams(5, 5);
				topicCellLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				topicCellLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				View topicView = View.inflate(MessageDetailActivity.this, R.layout.mx_message_topic_item, null);
				TextView topicButton = (TextView) topicView.findViewById(R.id.topic_btn);
				final TopicAttachmentPO topic = topics.get(i);
				topicButton.setText(topic.getName());
				topicButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MessageDetailActivity.this, TopicsDetailActivity.class);
						intent.putExtra("topic_id", topic.getId());
						intent.putExtra("topic_name", topic.getName());
						// If a topic screen is already in the task, CLEAR_TOP brings it forward
						// and closes the screens above it.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
				// Inserting at index i keeps the topics in list order.
				topicContainer.addView(topicView, i, topicCellLp);
			}
			topicContainer.setVisibility(View.VISIBLE);
		} else {
			topicContainer.setVisibility(View.GONE);
		}

		GraphAttachmentPO graphAttachmentPO = message.getMessageItemPO().getGraphVO();
		// The link card is copied into a ShareLink so the click handlers and the web screen work
		// from one object.
		if (graphAttachmentPO != null) {
			graphAttachmentView.setVisibility(View.VISIBLE);
			String title = graphAttachmentPO.getTitle();
			String thumbnail = graphAttachmentPO.getThumbnail_url();
			final String url = graphAttachmentPO.getUrl();
			final String appUrl = graphAttachmentPO.getApp_url();
			String desc = graphAttachmentPO.getDescription();
			String source_id = graphAttachmentPO.getSource_id();
			String source_type = graphAttachmentPO.getSource_type();

			final ShareLink shareLink = new ShareLink();
			shareLink.setTitle(title);
			shareLink.setThumbnail(thumbnail);
			shareLink.setUrl(url);
			shareLink.setAppUrl(appUrl);
			shareLink.setDesc(desc);
			shareLink.setSource_id(source_id);
			shareLink.setSource_type(source_type);


			if (thumbnail != null && !"".equals(thumbnail)) {
				// Thumbnails that do not start with "http" are treated as server-relative and
				// prefixed with the configured server host.
				if (thumbnail.startsWith("http"))
					UiHelper.displayAvatar(thumbnail, graphAvatar);
				else
					UiHelper.displayAvatar(MXKit.getInstance().getKitConfiguration().getServerHost() + thumbnail, graphAvatar);
				graphAvatar.setVisibility(View.VISIBLE);
			} else {
				graphAvatar.setVisibility(View.GONE);
			}

			graphNameText.setText(title);

			// There are three click modes: an app url wins over a plain url, and with neither the
			// card does not take clicks.
			if (appUrl != null && !"".equals(appUrl)) { // loadMode2: open app
				View.OnClickListener onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MXDataPlugin.MXShareLinkListener listener = MXDataPlugin.getInstance().getMXShareLinkListener();
						boolean handled = false;
						if (null != listener) {
							handled = listener.onLinkClicked(MessageDetailActivity.this, shareLink);
						}

						// The host app's share-link listener gets the first chance. If none is set
						// or it returns false, the app url is tried as a URL app launch, then as a
						// native invoke, and only then does the code fall back to the web screen.
						if (!handled) {
							NativeOperation nativeOperation = new NativeOperation();
							nativeOperation.construct(shareLink.getAppUrl());
							// group_id is added as an extra parameter so whichever handler runs
							// can see the message's group.
							nativeOperation.getExtParamMap().put("group_id", String.valueOf(messageItemPO.getGroup_id()));
							if (UrlAppLaunchHelper.getInstance().launch(MessageDetailActivity.this, nativeOperation, null)) {

							} else if (NativeOperationInvoker.getInstance().handleNativeInvoke(MessageDetailActivity.this, nativeOperation, null)) {

							} else {
								if (shareLink.getUrl() != null && !"".equals(shareLink.getUrl())) {
									Intent intent = new Intent(MessageDetailActivity.this, MXWebActivity.class);
									intent.putExtra("MXKIT_WEB_LAUNCH_URL", shareLink.getUrl());
									intent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);
									intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", nativeOperation.getExtParamForUrl());
									startActivity(intent);
								} else {
									// With no web url either, the card stops taking clicks after
									// this first attempt.
									graphAttachmentView.setClickable(false);
								}

							}
						}
					}
				};
				graphAttachmentView.setClickable(true);
				graphAttachmentView.setOnClickListener(onClickListener);
				graphNameText.setOnClickListener(onClickListener);
			} else if (url != null && !"".equals(url)) { //loadMode1: h5 loadurl
				View.OnClickListener onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MessageDetailActivity.this, MXWebActivity.class);
						intent.putExtra("MXKIT_WEB_LAUNCH_URL", shareLink.getUrl());
						intent.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);

						// The group_id parameter is attached only for urls that are not
						// white-listed.
						if (UiHelper.isWhiteListedUrl(MessageDetailActivity.this, url) == false) {
							intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS",
									"group_id=" + String.valueOf(messageItemPO.getGroup_id()));
						}

						startActivity(intent);
					}
				};
				graphAttachmentView.setClickable(true);
				graphAttachmentView.setOnClickListener(onClickListener);
				graphNameText.setOnClickListener(onClickListener);
			} else {// loadMode3: no click
				graphAttachmentView.setClickable(false);
			}
		} else {
			// Clears the title so a card from an earlier render does not linger.
			graphNameText.setText("");
			graphAttachmentView.setVisibility(View.GONE);
		}

		if (attachmentList != null && !attachmentList.isEmpty()) {
			attachmentGrid.setVisibility(View.VISIBLE);
			// The adapter is created once and reused, with only its data replaced on later
			// renders.
			if (attachmentAdapter == null) {
				attachmentAdapter = new AttachmentGridAdapter(this);
				attachmentAdapter.setAttachments(attachmentList);
				attachmentAdapter.setListener(this);
				attachmentGrid.setAdapter(attachmentAdapter);
			}
			attachmentAdapter.setAttachments(attachmentList);
			attachmentAdapter.notifyDataSetChanged();

		} else {
			attachmentGrid.setVisibility(View.GONE);
		}

		// Replies are rendered after the like row because renderReplies reads likeContainer's
		// visibility.
		renderReplies();

		String dateString = DateUtils.formatDateString(messageItemPO.getCreated_at(), getString(R.string.mx_date_format_m_d_h_m));
		createdAtText.setText(dateString);
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UiHelper.openPersonDetail(MessageDetailActivity.this, message.getMessageItemPO().getSender_id());
			}
		});

		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh popup and action listener are built on every tap, so they reflect the
				// current message and liked state.
				View popupWindow = LayoutInflater.from(MessageDetailActivity.this).inflate(R.layout.mx_circle_comment_popupwindow, null);

				popupLikeText = (TextView) popupWindow.findViewById(R.id.like);
				popupMoreContainer = (LinearLayout) popupWindow.findViewById(R.id.more_container);
				popupLikeContainer = (LinearLayout) popupWindow.findViewById(R.id.like_container);
				popupShareContainer = (LinearLayout) popupWindow.findViewById(R.id.share_container);
				popupCommentContainer = (LinearLayout) popupWindow.findViewById(R.id.comment_container);

				commentPopup = new QuickCommentPopup(popupWindow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						new MessageActionListener2(MessageDetailActivity.this, message, MessageDetailActivity.this));
				commentPopup.setOutsideTouchable(true);
				commentPopup.setTouchable(true);
				commentPopup.setFocusable(true);
				boolean isLiked = false;
				if (message.getMessageItemPO().getLiked_by() != null && message.getMessageItemPO().getLiked_by().getIds() != null) {
					// Liked ids are strings, so the current identity id is converted before the
					// lookup.
					isLiked = message.getMessageItemPO().getLiked_by().getIds().contains(String.valueOf(currentUserInfo.getCurrentIdentity().getId()));
				}

				commentPopup.setLiked(isLiked);

				commentPopup.init();

				int buttonHeight = v.getHeight();

				popupWindow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int popupHeight = popupWindow.getMeasuredHeight();
				int popupWidth = popupWindow.getMeasuredWidth();

				int x = 0;
				int y = 0;

				// show the popup to the left of the button, vertically centered on it
				y = -buttonHeight / 2;
				// showAsDropDown offsets from the anchor's lower-left corner, so this x places the
				// popup's right edge one padding to the left of the button.
				x = -popupWidth - (int) MessageDetailActivity.this.getResources().getDimension(R.dimen.mx_reply_popupwindow_padding);

				// When the popup is taller than the button, y centers it on the button. With a 40
				// px button and a 100 px popup, y = -100 + 30 = -70, so the popup spans from 30 px
				// above the button's top to 30 px below its bottom. Otherwise y = -buttonHeight/2
				// puts the popup's top at the button's vertical center.
				if (popupHeight > buttonHeight) {
					y = -popupHeight + ((popupHeight - buttonHeight) / 2);
				}

				commentPopup.showAsDropDown(v, x, y);
				commentPopup.update();

			}
		});

		// Visible by default. Only a cached group with limit_post_reply can hide it, and a group
		// missing from the cache leaves it visible.
		commentButton.setVisibility(View.VISIBLE);

		if (message.getGroupPO() != null) {
			GroupPO groupPO = CacheManager.getInstance().getGroups().get(String.valueOf(message.getGroupPO().getId()));
			if (groupPO != null) {
				if (groupPO.isLimit_post_reply()) {
					String currentUserId = Integer.toString(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
					// Allowed poster ids are strings, hence the Integer.toString of the current
					// identity id.
					if (groupPO.getCan_post_user_ids().contains(currentUserId)) {
						commentButton.setVisibility(View.VISIBLE);
					} else {
						commentButton.setVisibility(View.GONE);
					}
				} else {
					commentButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Derives the reply total from the thread stats, shows the loaded replies, and offers the rest
	 * behind a "more" link that fetches older replies.
	 */
	private void renderReplies() {

		ArrayList<MessagePO> replyList = message.getReplyList();
		// The reply total is the thread's update count minus one. For example, 8 updates with 3
		// replies loaded gives a total of 7 and a "4 more" link.
		int totalNum = message.getThreadVO().getStats().getUpdates() - 1;

		// Only a total of exactly zero hides the reply area; the like-and-reply block then stays
		// visible only if the like row is shown.
		if (totalNum == 0) {
			replyContainer.setVisibility(View.GONE);
			older_than = -1;
			moreReplyContainer.setVisibility(View.GONE);
			likeAndReplyContainer.setVisibility(View.GONE);
			if (likeContainer.getVisibility() == View.VISIBLE) {
				likeAndReplyContainer.setVisibility(View.VISIBLE);
			}
		} else {
			replyContainer.setVisibility(View.VISIBLE);
			likeAndReplyContainer.setVisibility(View.VISIBLE);
			threadId = message.getMessageItemPO().getThread_id();
			if (replyList == null || replyList.isEmpty()) {
				older_than = -1;
			} else {
				// Older pages are inserted at the front, so the first reply is the earliest loaded
				// one and its id is the cursor for the next page.
				older_than = message.getReplyList().get(0).getMessageItemPO().getId();
			}
			replyView.showReplies(message, replyList, MessageDetailActivity.this);
			int currentNum = 0;
			if (replyList != null && !replyList.isEmpty()) {
				currentNum = replyList.size();
			}
			if (totalNum > currentNum) {
				moreReplyContainer.setVisibility(View.VISIBLE);
				moreReplyText.setText(String.format(getString(R.string.mx_view_more_reply), (totalNum - currentNum)));
				// The listener is reassigned on each render and reads older_than and threadId when
				// tapped, so it always pages from the current cursor.
				moreReplyText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (loadingMoreReplies)
							return;
						loadingMoreReplies = true;
						replyLoadingBar.setVisibility(View.VISIBLE);
						CircleMessageService req = new CircleMessageService();
						req.loadReplyList(threadId, older_than, new ToastCallBack(MessageDetailActivity.this) {

							@Override
							public void success(Object data) {
								replyLoadingBar.setVisibility(View.GONE);
								ArrayList<MessagePO> messages = (ArrayList<MessagePO>) data;
								int i = 0;
								if (message.getReplyList() == null) {
									message.setReplyList(new ArrayList<MessagePO>());
								}
								// Fetched replies go in at indices 0, 1, 2 and so on. The batch
								// keeps its own order and sits ahead of the replies already
								// loaded.
								for (final MessagePO messagePOObj : messages) {
									message.getReplyList().add(i, messagePOObj);
									i++;
								}
								// Re-rendering moves the cursor to the new first reply, recomputes
								// the remaining count and clears loadingMoreReplies.
								renderReplies();
							}

							@Override
							public void failure(MXError error) {
								replyLoadingBar.setVisibility(View.GONE);
								// The flag is reset here so the link can be tapped again after an
								// error.
								loadingMoreReplies = false;
								super.failure(error);
							}
						});
					}
				});

			} else {
				moreReplyContainer.setVisibility(View.GONE);
			}

		}
		// Clears the guard on every render, including the one that follows a successful page load.
		loadingMoreReplies = false;
	}

	/**
	 * Requests the full thread for the message from the intent; the server copy replaces message
	 * before anything is drawn.
	 */
	private void loadMessageDetail() {
		int threadId = message.getMessageItemPO().getThread_id();
		ToastCallBack callback = new ToastCallBack(MessageDetailActivity.this) {

			@Override
			public void success(Object data) {
				firstloading.setVisibility(View.GONE);
				// With no data the spinner is hidden and the content views stay unfilled.
				if (data == null)
					return;
				message = (MessagePO) data;
				renderMessage();
				// The body renderer depends on the loaded message type, so it is set up only after
				// the first successful load.
				initContentRenderer();

			}

			@Override
			public void failure(MXError error) {
				firstloading.setVisibility(View.GONE);
				super.failure(error);
			}
		};
		messageService.loadGroupActivityThread(threadId, fromNotification, callback);
		firstloading.setVisibility(View.VISIBLE);
	}

	private void initContentRenderer() {
		// Created only once, and later calls go straight to refreshContentState. Unknown types
		// fall back to the text view.
		if (messageRenderer == null) {
			switch (message.getType()) {
				case MESSAGE_TYPE_TEXT:
					messageRenderer = new TextItemView(this, this, true);
					break;
				case MESSAGE_TYPE_ACTIVITY:
					messageRenderer = new ActionItemView(this, this);
					break;
				case MESSAGE_TYPE_POLL:
					messageRenderer = new PluginPoll(this, this);
					break;
				case MESSAGE_TYPE_TASK:
					messageRenderer = new TaskItemView(this, false, this);
					break;
				case MESSAGE_TYPE_ANNOUCEMENT:
					messageRenderer = new AnnounceItemView(this, this, false);
					break;
				default:
					messageRenderer = new TextItemView(this, this, true);
					break;
			}

			messageRenderer.setupViews(rootView, attachmentContainer);
		}

		refreshContentState();
	}

	private void refreshContentState() {
		// Runs after renderMessage so that, for state 1, it can hide the comment button, delete
		// button and like-and-reply area that renderMessage may have just shown, and lock the task
		// against edits. It relies on messageRenderer already existing.
		if (message.getMessageItemPO().getState() == 1) {
			commentButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			likeAndReplyContainer.setVisibility(View.GONE);
			if (message.getMessageItemPO() != null && message.getMessageItemPO().getTaskVO() != null) {
				message.getMessageItemPO().getTaskVO().setCan_modify(false);
			}
		}
		// Third-party messages are bound with the flag set to true, and every other type with
		// false.
		if (message.getType() == MessageType.MESSAGE_TYPE_THIRDPART) {
			messageRenderer.bindMessage(message, true);
		} else {
			messageRenderer.bindMessage(message, false);
		}

	}

	@Override
	public void messageDataChange(Object object) {
		// Uses the same two-step refresh as the other change paths and reports the change to the
		// caller as an update.
		renderMessage();
		refreshContentState();
		pendingOperator = MessageOperator.UPDATE;
	}

	@Override
	public void messageRemoved(final MessagePO target) {
		// Deletion goes through a confirmation menu, and the server call is made only when the
		// user confirms there.
		popMenu = new WorkCircleMenu(MessageDetailActivity.this);
		popMenu.setDeleteListener(new WorkCircleMenu.DeleteListener() {
			@Override
			public void updateDataAfterChange() {
				messageService.deleteMessage(target.getMessageItemPO().getId(),
						new ToastCallBack(MessageDetailActivity.this, true, MessageDetailActivity.this
								.getResources().getString(R.string.mx_warning_dialog_title),
								MessageDetailActivity.this.getResources().getString(
										R.string.mx_warning_dialog_in_progress)) {
							@Override
							public void success(Object data) {
								// On success the screen closes at once and tells the caller the
								// message was deleted.
								pendingOperator = MessageOperator.DELETE;
								finishWithResult();
							}

							@Override
							public void failure(MXError error) {
								super.failure(error);
							}
						});

			}
		});

		if (!popMenu.isShowing()) {
			popMenu.showAtLocation((View) findViewById(R.id.detail_layout), Gravity.BOTTOM, 0,
					UiHelper.getNavigationBarHeight(MessageDetailActivity.this));
		}
	}

	@Override
	public void messageReplyRemoved(final MessagePO parentMessage, final MessagePO reply) {
		popMenu = new WorkCircleMenu(MessageDetailActivity.this);
		popMenu.setTitle(R.string.mx_work_circle_delete_message_reply);
		popMenu.setDeleteListener(new WorkCircleMenu.DeleteListener() {
			@Override
			public void updateDataAfterChange() {
				messageService.deleteMessage(reply.getMessageItemPO().getId(),
						new ToastCallBack(MessageDetailActivity.this, true, MessageDetailActivity.this
								.getResources().getString(R.string.mx_warning_dialog_title),
								MessageDetailActivity.this.getResources().getString(
										R.string.mx_warning_dialog_in_progress)) {

							@Override
							public void success(Object data) {
								// The reply is dropped from the parent's list and the update count
								// lowered, clamped at zero: 0 updates would give -1 and is stored
								// as 0.
								parentMessage.getReplyList().remove(reply);
								WBThreadStatusPO wbThreadStatus = parentMessage.getThreadVO().getStats();
								int updateCount = wbThreadStatus.getUpdates() - 1;
								if (updateCount >= 0) {
									wbThreadStatus.setUpdates(updateCount);
								} else {
									wbThreadStatus.setUpdates(0);
								}
								renderMessage();
								refreshContentState();
								pendingOperator = MessageOperator.UPDATE;
							}

							@Override
							public void failure(MXError error) {
								super.failure(error);
							}
						});
			}
		});

		if (!popMenu.isShowing()) {
			popMenu.showAtLocation((View) findViewById(R.id.detail_layout), Gravity.BOTTOM, 0,
					UiHelper.getNavigationBarHeight(MessageDetailActivity.this));
		}
	}


	/**
	 * Every exit path builds its result here. The operator is included only when something
	 * changed, along with the current message and the share list, which stays null unless a share
	 * result arrived.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		if (pendingOperator != null) {
			intent.putExtra("operator", pendingOperator);
		}
		intent.putExtra("message", message);
		intent.putExtra("share", (Serializable)shareList);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The back key is handled here instead of by super, so the result is set before
				// the screen finishes.
				finishWithResult();
				return false;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// With no result data, the method returns before super.onActivityResult is called.
			if (data == null) {
				return;
			}
			// Request code 2 is the reply screen started from the quick-comment popup, and its
			// returned replies are appended to the list.
			if (requestCode == 2) {
				switch (resultCode) {
					case RESULT_OK:
						pendingOperator = MessageOperator.UPDATE;

						ArrayList<MessagePO> replies = (ArrayList<MessagePO>) data.getSerializableExtra("reply");
						int totalNum = message.getThreadVO().getStats().getUpdates();
						// The count rises by one however many replies came back.
						message.getThreadVO().getStats().setUpdates(totalNum + 1);

						if (message.getReplyList() == null) {
							message.setReplyList(new ArrayList<MessagePO>());
						}
						message.getReplyList().addAll(replies);
						renderMessage();
						refreshContentState();
						break;
					default:
						break;
				}
			}else if(requestCode == 3){
				switch (resultCode) {
					case RESULT_OK:
						// The share list is kept for finishWithResult, and the thread's share
						// count rises by its size: 2 shares plus a list of 3 gives 5.
						shareList = (ArrayList<MessagePO>) data.getSerializableExtra("share");
						if(shareList!=null && shareList.size()>0){
							WBThreadStatusPO wbThreadStatus = message.getThreadVO().getStats();
							wbThreadStatus.setShares(wbThreadStatus.getShares()+shareList.size());
							renderMessage();
							refreshContentState();
						}
						break;
					default:
						break;
				}
			} else if (requestCode == 1) {
				switch (resultCode) {
					case RESULT_OK:
						// Request code 1 marks an update and swaps in the whole returned message.
						pendingOperator = MessageOperator.UPDATE;
						MessagePO messagePO = (MessagePO) data.getSerializableExtra("message");
						// The returned message may be null. In that case the current message is
						// kept and nothing is re-rendered.
						if (messagePO != null) {
							this.message = messagePO;
							renderMessage();
							refreshContentState();
						}
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			// Any exception while applying a result is only logged, and views changed before it
			// stay changed.
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void messageShare(MessagePO messagePO) {

		// Each call builds a new menu, and shares go through MessageShareActions for the given
		// message.
		sharePopMenu = new ShareMenu(MessageDetailActivity.this);
		sharePopMenu.setShareListener(new MessageShareActions(this, messagePO));
		if (!sharePopMenu.isShowing()) {
			sharePopMenu.showAtLocation((View) findViewById(R.id.detail_layout), Gravity.BOTTOM, 0,
					UiHelper.getNavigationBarHeight(MessageDetailActivity.this));
		}

	}

	@Override
	public void messageMoreOption(MessagePO messagePO) {
		// The option menu receives the current identity id along with the message and a listener
		// that routes back to this activity.
		optionPopMenu = new MessageOptionMenu(MessageDetailActivity.this, currentUserInfo
				.getCurrentIdentity().getId(), messagePO, new MessageActionListener2(
				MessageDetailActivity.this, messagePO, MessageDetailActivity.this));
		if (!optionPopMenu.isShowing()) {
			optionPopMenu.showAtLocation((View) findViewById(R.id.detail_layout), Gravity.BOTTOM, 0,
					UiHelper.getNavigationBarHeight(MessageDetailActivity.this));
		}

	}


	@Override
	public void onMessageAttachClick(WBNormalMessageAttachmentPO attachment) {
		// Offers file actions for the tapped attachment from a bottom menu.
		FileClickPopupMenu fileClickPopupMenu = new FileClickPopupMenu(MessageDetailActivity.this, attachment);
		if (!fileClickPopupMenu.isShowing()) {
			fileClickPopupMenu.showAtLocation((View) findViewById(R.id.detail_layout), Gravity.BOTTOM, 0,
					UiHelper.getNavigationBarHeight(MessageDetailActivity.this));
		}
	}

	@Override
	public void onScrollTo(MessagePO forwardMessage) {

	}

	/**
	 * The like, reply and share entries are matched against string resource ids used as view ids,
	 * while the more entry uses its layout id.
	 */
	private void initPopupClickListener() {
		popupClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				if (id == R.string.circle_quick_comment_id_like) {
					UiHelper.toggleLike(MessageDetailActivity.this, message, MessageDetailActivity.this); // 点赞
					// commentPopup is null until the comment button is first tapped, so each
					// branch checks it before dismissing.
					if (null != commentPopup) {
						commentPopup.dismiss();
					}
				} else if (id == R.string.circle_quick_comment_id_reply) { // 评论
					Intent intent = new Intent(MessageDetailActivity.this, MessageReplyActivity.class);
					intent.putExtra("replied_to_id", String.valueOf(message.getMessageItemPO().getId()));
					intent.putExtra("send_group_key", message.getGroupPO());
					// Started with request code 2 so that onActivityResult appends the returned
					// replies.
					startActivityForResult(intent, 2);
					if (null != commentPopup) {
						commentPopup.dismiss();
					}
				} else if (id == R.string.circle_quick_comment_id_share) {
					messageShare(message);
					if (null != commentPopup) {
						commentPopup.dismiss();
					}
				} else if (id == R.id.more_container) {
					// In this branch the popup is dismissed before the options menu opens, unlike
					// the other branches.
					if (null != commentPopup) {
						commentPopup.dismiss();
					}
					messageMoreOption(message);
				}
			}
		};
	}
}
