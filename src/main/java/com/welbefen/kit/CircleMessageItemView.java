/*
 * Renders one message row of a circle feed. The constructor inflates the row layout once and
 * caches every child view. bindMessage then refills those views for each message, and subclasses
 * draw type-specific content into attachmentContainer. A single click listener serves the avatar,
 * the comment button and the "more replies" link. It reads the message, threadId and older_than
 * stored by the last bindMessage, so a click always acts on the most recently bound message. The
 * loadingMore flag prevents a second reply page request from starting while one is already in
 * progress.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.TopicsDetailActivity;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.GraphAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.view.FlowLayout;
import com.welbefen.kit.internal.common.view.MessageReply;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.widget.FontStyle;

import java.util.ArrayList;
import java.util.List;
import com.welbefen.kit.Constants.IconSize;

class CircleMessageItemView {
    private Context mContext;
    private ImageView avatar;
    private TextView createdAtView;
    private ImageView commentButton;
    private MessageReply replyView;

    private MessageActionListener listener;
    protected View currentView;
    private SpannableTextView authorNameView;
    private LinearLayout groupLayout;
    private TextView groupNameView;
    private FlowLayout topicContainer;
    private View graphAttachmentView;
    private SpannableTextView graphNameView;
    private ImageView graphAvatarView;
    private GridView attachmentGrid;
    private LinearLayout moreReplyContainer;
    private TextView moreReplyView;
    private ProgressBar replyLoadingBar;
    protected RelativeLayout attachmentContainer;
    /**
     * A new popup is created each time the comment button is clicked; this field points at the
     * most recent one.
     */
    private QuickCommentPopup commentPopup = null;
    private LinearLayout likeAndReplyContainer;
    private LinearLayout likeContainer;
    private SpannableTextView likeTextView;
    private LinearLayout replyContainer;
    private TextView deleteButton;
    private MessagePO message;
    /**
     * Overwritten in the constructor and again on every successful bind. It is compared with the
     * sender id to decide whether the delete button shows, and matched as a string against
     * liked_by ids to set the popup's liked state.
     */
    private int currentUserID = -999;
    /**
     * Set during bindMessage only when the thread has replies, then passed to loadReplyList when
     * older replies are requested.
     */
    private int threadId = -999;
    /**
     * Paging cursor holding the id of the earliest reply already shown, or -1 when no replies are
     * loaded.
     */
    private int older_than = -1;
    /**
     * Guards against overlapping reply loads. It is cleared on failure and on the next
     * bindMessage, but not on success.
     */
    private boolean loadingMore = false;
    /**
     * Created lazily on the first bind that has attachments, then reused; later binds only swap
     * its data.
     */
    private AttachmentGridAdapter attachmentAdapter = null;
    private TextView popupLikeView = null;
    private LinearLayout popupMoreContainer;
    private LinearLayout popupLikeContainer;
    private LinearLayout popupShareContainer;
    private LinearLayout popupCommentContainer;
    private RelativeLayout newsMarkView = null;
    private View messageDividerView = null;
    private RelativeLayout contentContainer;
    private RelativeLayout errorContainer;
    private TextView errorText;

    /**
     * Dispatches on the clicked view's id. It is attached to the avatar and comment button in the
     * constructor, and to the more-replies view during bind.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.avatar) {
                UiHelper.openPersonDetail(mContext, message.getMessageItemPO().getSender_id());
            } else if (id == R.id.more_reply) {
                if (loadingMore) {
                    return;
                }
                // Set before the request starts so that a second tap while the request runs hits
                // the early return above.
                loadingMore = true;
                replyLoadingBar.setVisibility(View.VISIBLE);
                new CircleMessageService().loadReplyList(threadId, older_than, new ToastCallBack(mContext) {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void success(Object result) {
                        replyLoadingBar.setVisibility(View.GONE);
                        ArrayList<MessagePO> messages = (ArrayList<MessagePO>) result;
                        // Inserting at positions 0, 1, 2… puts the fetched batch ahead of the
                        // existing replies in the order received. For example, existing [r5, r6]
                        // plus fetched [r3, r4] becomes [r3, r4, r5, r6].
                        int pos = 0;
                        for (MessagePO msg : messages) {
                            message.getReplyList().add(pos, msg);
                            pos++;
                        }
                        // loadingMore stays true after this; only the next bindMessage resets it.
                        listener.messageDataChange(message);
                    }

                    @Override
                    public void failure(MXError error) {
                        replyLoadingBar.setVisibility(View.GONE);
                        // Cleared so that another tap can retry the load.
                        loadingMore = false;
                        super.failure(error);
                    }
                });
            } else if (id == R.id.comment_btn) {
                // The popup layout is inflated fresh on every tap, and the popup* fields are
                // repointed at this new copy.
                View popupwindowView = LayoutInflater.from(mContext).inflate(R.layout.mx_circle_comment_popupwindow, null);
                popupMoreContainer = (LinearLayout) popupwindowView.findViewById(R.id.more_container);
                popupLikeView = (TextView) popupwindowView.findViewById(R.id.like);
                popupLikeContainer = (LinearLayout) popupwindowView.findViewById(R.id.like_container);
                popupShareContainer = (LinearLayout) popupwindowView.findViewById(R.id.share_container);
                popupCommentContainer = (LinearLayout) popupwindowView.findViewById(R.id.comment_container);
                commentPopup = new QuickCommentPopup(popupwindowView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        new MessageActionListener2(mContext, message, listener));
                commentPopup.setOutsideTouchable(true);
                commentPopup.setTouchable(true);
                commentPopup.setFocusable(true);
                // The post counts as liked only when liked_by and its id list both exist and the
                // list contains the current user id as a string.
                commentPopup.setLiked(message.getMessageItemPO().getLiked_by() != null
                        && message.getMessageItemPO().getLiked_by().getIds() != null
                        && message.getMessageItemPO().getLiked_by().getIds().contains(String.valueOf(currentUserID)));
                commentPopup.init();
                // Measuring with UNSPECIFIED gives the popup's natural width and height before it
                // is shown; the offset math below needs both.
                popupwindowView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int popupHeight = popupwindowView.getMeasuredHeight();
                int width = popupwindowView.getMeasuredWidth();
                int x = 0;
                int y = 0;
                int dpOffset = getReplyPopupOffset();
                // A negative x shifts the popup left of the button by its own width, plus the
                // padding dimension and the font-size offset. For example, width 300, padding 10
                // and offset 0 give x = -310.
                x = -width - (int) mContext.getResources().getDimension(R.dimen.mx_reply_popupwindow_padding) - dpOffset;
                // showAsDropDown measures y from the button's bottom edge. For a 100px popup on a
                // 40px button, y = -100 + 30 = -70, which centres the two. For a 30px popup on a
                // 40px button, y = -20, which puts the popup's top at the button's middle.
                if (popupHeight > v.getHeight()) {
                    y = -popupHeight + (popupHeight - v.getHeight()) / 2;
                } else {
                    y = -(v.getHeight() / 2);
                }

                commentPopup.showAsDropDown(v, x, y);
                commentPopup.update();
            }
        }
    };

    /**
     * Returns extra horizontal pixels for the chosen UI font size: textSize × (fontScale /
     * SIZE_MEDIUM − 1) × 7, truncated to int. It is 0 for Base, or when there is no account, and
     * its sign follows whether the size is above or below medium. For example, textSize 14 with a
     * scale ratio of 1.25 gives 14 × 0.25 × 7 = 24.
     */
    protected int getReplyPopupOffset() {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        if (account == null) {
            return 0;
        }
        FontStyle uiFontSize = PreferenceEngine.getInstance(mContext).getUiFontSize(account.getAccount_id());
        float fontScale = IconSize.SIZE_MEDIUM;
        switch (uiFontSize) {
            case Small:
                fontScale = IconSize.SIZE_SMALL;
                break;
            case Base:
                fontScale = IconSize.SIZE_MEDIUM;
                break;
            case Big:
                fontScale = IconSize.SIZE_LARGE;
                break;
            case BigX:
                fontScale = IconSize.SIZE_XLARGE;
                break;
            // Any font style not listed falls back to the medium scale, which gives an offset of
            // 0.
            default:
                fontScale = IconSize.SIZE_MEDIUM;
                break;
        }

        // getDimension returns pixels, and the value is truncated to an int before scaling.
        int textSize = (int) mContext.getResources().getDimension(R.dimen.mx_circle_item_reply_popup_text_size);
        return (int) ((textSize) * (fontScale / IconSize.SIZE_MEDIUM - 1) * 7);
    }

    public CircleMessageItemView(Context context, MessageActionListener listener) {

        this.mContext = context;
        // Requires the cache to already hold a user account with a current identity; the
        // constructor does no null check here.
        this.currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        this.listener = listener;
        currentView = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_item, null);

        contentContainer = (RelativeLayout) currentView.findViewById(R.id.mx_message_content);
        errorContainer = (RelativeLayout) currentView.findViewById(R.id.mx_message_erroring);
        errorText = (TextView) currentView.findViewById(R.id.mx_message_error_text);

        attachmentContainer = (RelativeLayout) currentView.findViewById(R.id.attachment);

        avatar = (ImageView) currentView.findViewById(R.id.avatar);
        authorNameView = (SpannableTextView) currentView.findViewById(R.id.name);
        groupLayout = (LinearLayout) currentView.findViewById(R.id.group_layout);
        groupNameView = (TextView) currentView.findViewById(R.id.group_name);
        topicContainer = (FlowLayout) currentView.findViewById(R.id.topic_container);
        graphAttachmentView = currentView.findViewById(R.id.graph_attachment);
        // The link preview's avatar and name are looked up inside graph_attachment because they
        // reuse the ids R.id.avatar and R.id.name that the sender's header also uses.
        graphAvatarView = (ImageView) graphAttachmentView.findViewById(R.id.avatar);
        graphNameView = (SpannableTextView) graphAttachmentView.findViewById(R.id.name);
        attachmentGrid = (GridView) currentView.findViewById(R.id.attachement_file);
        replyView = (MessageReply) currentView.findViewById(R.id.message_reply);
        createdAtView = (TextView) currentView.findViewById(R.id.created_at);
        commentButton = (ImageView) currentView.findViewById(R.id.comment_btn);
        moreReplyContainer = (LinearLayout) currentView.findViewById(R.id.more_reply_container);
        moreReplyView = (TextView) currentView.findViewById(R.id.more_reply);
        replyLoadingBar = (ProgressBar) currentView.findViewById(R.id.reply_loading_pb);

        deleteButton = ((TextView) currentView.findViewById(R.id.mx_id_circel_delete));

        likeAndReplyContainer = ((LinearLayout) currentView.findViewById(R.id.message_like_and_reply_container));
        likeTextView = (SpannableTextView) currentView.findViewById(R.id.like_text);
        replyContainer = ((LinearLayout) currentView.findViewById(R.id.message_reply_container));
        likeContainer = ((LinearLayout) currentView.findViewById(R.id.message_like_container));
        avatar.setOnClickListener(clickListener);
        commentButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Passes the message from the most recent bind to the listener.
                listener.messageRemoved(message);
            }
        });
        newsMarkView = (RelativeLayout) currentView.findViewById(R.id.news_mark);
        messageDividerView = currentView.findViewById(R.id.message_divider);
    }

    /**
     * Every section below both shows and hides its views, because the row is reused and earlier
     * content must not leak through. Sections that only update on some branches, such as the
     * sender header, group-less delete visibility and the comment button, keep whatever state the
     * previous bind left them in.
     */
    public void bindMessage(final MessagePO message) {
        UserAccount account = CacheManager.getInstance().getUserAccount();
        // Without an account or identity, the method returns before touching any view, so the row
        // keeps its previous content.
        if (account == null) {
            return;
        }
        if (account.getCurrentIdentity() == null) {
            return;
        }
        currentUserID = account.getCurrentIdentity().getId();
        this.message = message;
        if (this.message == null || this.message.getMessageItemPO() == null || this.deleteButton == null) {
            return;
        }
        // For the sender's own post in a cached group, delete shows unless the group limits
        // posting and the user is not on the can-post list. In that case it becomes INVISIBLE, so
        // it keeps its space. Other people's posts hide it with GONE. An own post with no cached
        // group leaves the previous visibility as it was.
        if (currentUserID == message.getMessageItemPO().getSender_id()) {
            if (message.getGroupPO() != null) {
                GroupPO group = CacheManager.getInstance().getGroups().get(String.valueOf(message.getGroupPO().getId()));
                if (group != null) {
                    if (group.isLimit_post_reply()) {
                        String user_id = Integer.toString(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
                        if (group.getCan_post_user_ids().contains(user_id)) {
                            deleteButton.setVisibility(View.VISIBLE);
                        } else {
                            deleteButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        final MessageItemPO messageItemPO = message.getMessageItemPO();

        MessageAttributePO likedList = messageItemPO.getLiked_by();
        List<String> userIds = null;
        if (likedList != null) {
            // With no liked_by the message is treated as having no likers.
            userIds = likedList.getIds();
        }
        // count covers every liker id, including people missing from the person cache whose names
        // are skipped in the loop.
        int count = userIds != null ? userIds.size() : 0;
        StringBuffer sb = new StringBuffer();
        boolean showMore = MXKit.getInstance().getKitConfiguration().isCircleShowAllLikePerson();
        // Builds comma-separated HTML links of the form #users/<id> for cached likers only. When
        // the tenth name is added and show-all is off, the like-count text is appended with the
        // full count and the loop stops. For example, 15 cached likers give 10 links followed by a
        // count of 15.
        if (userIds != null && userIds.size() > 0) {
            int showCount = 0;
            for (int i = 0; i < userIds.size(); i++) {

                CachePerson cachePerson = PersonCache.getInstance().getPersonById(mContext, userIds.get(i));
                if (cachePerson != null) {
                    if (showCount > 0) {
                        sb.append(", ");
                    }
                    sb.append("<a href=\"#").append("users/").append(cachePerson.getPersonID()).append("\">").append(cachePerson.getName())
                            .append("</a>");
                    showCount++;
                    if (showCount == 10 && !showMore) {
                        sb.append(String.format(mContext.getString(R.string.mx_work_circle_message_item_likecount), count));
                        break;
                    }
                }
            }
            // If ids exist but none are cached, the container is shown with empty text.
            likeTextView.setText(sb.toString());
            likeContainer.setVisibility(View.VISIBLE);
        } else {
            likeContainer.setVisibility(View.GONE);
        }

        // If the sender is not cached, the name and avatar keep the previous bind's content.
        CachePerson person = PersonCache.getInstance().getPerson(mContext, message.getMessageItemPO().getSender_id());
        if (person != null) {
            String url = person.getAvatar_url();

            StringBuilder sb1 = new StringBuilder();
            String senderName = person.getName();
            sb1.append("<a href=\"#").append("users/").append(person.getPersonID()).append("\">").append(senderName).append("</a>");
            authorNameView.setText(sb1.toString());
            authorNameView.getPaint().setFakeBoldText(true);
            UiHelper.displayAvatar(url, avatar);
        }

        // The cached group's name takes priority over the name on the message. The text is empty
        // when there is no group, but the layout is always made visible.
        if (message.getGroupPO() != null) {
            GroupPO group = CacheManager.getInstance().getGroups().get(String.valueOf(message.getGroupPO().getId()));
            if (group != null) {
                groupNameView.setText(group.getName());
            } else {
                groupNameView.setText(message.getGroupPO().getName());
            }
        } else {
            groupNameView.setText("");
        }
        groupLayout.setVisibility(View.VISIBLE);

        avatar.setVisibility(View.VISIBLE);

        List<TopicAttachmentPO> topics = message.getThreadVO().getTopics();
        // Clearing first stops topic chips from piling up across binds of a reused row.
        topicContainer.removeAllViews();
        if (topics != null && !topics.isEmpty()) {
            final int len = topics.size();
            for (int i = 0; i < len; i++) {
                FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(5, 5);
                params.height = LayoutParams.WRAP_CONTENT;
                params.width = LayoutParams.WRAP_CONTENT;
                View vv = View.inflate(mContext, R.layout.mx_message_topic_item, null);
                TextView tv = (TextView) vv.findViewById(R.id.topic_btn);

                final TopicAttachmentPO topic = topics.get(i);
                tv.setText(topic.getName());
                // Opening a topic casts the context to Activity, so the row must be built with an
                // Activity context.
                tv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mContext, TopicsDetailActivity.class);
                        i.putExtra("topic_id", topic.getId());
                        i.putExtra("topic_name", topic.getName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ((Activity) mContext).startActivity(i);
                    }
                });
                topicContainer.addView(vv, i, params);
            }
            topicContainer.setVisibility(View.VISIBLE);
        } else {
            topicContainer.setVisibility(View.GONE);
        }

        // 处理小图片
        final GraphAttachmentPO graphVO = message.getMessageItemPO().getGraphVO();
        if (graphVO != null) {
            graphAttachmentView.setVisibility(View.VISIBLE);
            final String title = graphVO.getTitle();
            String thumbnailUrl = graphVO.getThumbnail_url();
            final String url = graphVO.getUrl();
            final String appUrl = graphVO.getApp_url();
            String thumbnailDescription = graphVO.getDescription();
            String source_id = graphVO.getSource_id();
            String source_type = graphVO.getSource_type();
            // The ShareLink bundles every field of the link preview. It is handed to the
            // share-link listener and passed to the web page as an extra.
            final ShareLink shareLink = new ShareLink();
            shareLink.setTitle(title);
            shareLink.setThumbnail(thumbnailUrl);
            shareLink.setUrl(url);
            shareLink.setAppUrl(appUrl);
            shareLink.setDesc(thumbnailDescription);
            shareLink.setSource_id(source_id);
            shareLink.setSource_type(source_type);

            // A missing or empty thumbnail hides the image. Paths that do not start with "http"
            // (which also covers https) get the server host prepended, so "/a.png" becomes host +
            // "/a.png".
            if (thumbnailUrl == null || "".equals(thumbnailUrl)) {

                graphAvatarView.setVisibility(View.GONE);
            } else {
                // 有缩略图
                if (thumbnailUrl.startsWith("http")) {
                    UiHelper.displayAvatar(thumbnailUrl, graphAvatarView);
                } else {
                    UiHelper.displayAvatar(MXKit.getInstance().getKitConfiguration().getServerHost() + thumbnailUrl, graphAvatarView);
                }

                graphAvatarView.setVisibility(View.VISIBLE);

            }

            graphNameView.setText(title);

            // Click handling is chosen in priority order: app_url first, then plain url, and
            // otherwise the preview is not clickable.
            if (appUrl != null && !"".equals(appUrl)) {
                OnClickListener clickListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        boolean result = false;
                        MXDataPlugin.MXShareLinkListener tl = MXDataPlugin.getInstance().getMXShareLinkListener();
                        if (tl != null) {
                            // When a registered listener returns true, it has handled the click
                            // and nothing else runs.
                            result = tl.onLinkClicked(mContext, shareLink);
                        }
                        if (!result) {
                            // 尝试进行app内部处理，当前的内部处理有两种：1、urlLaunch。2、native
                            NativeOperation op = new NativeOperation();
                            op.construct(shareLink.getAppUrl());
                            op.getExtParamMap().put("group_id", String.valueOf(messageItemPO.getGroup_id()));
                            // The URL launch helper is tried first, then the native handler. Only
                            // when both return false does the code open the web page for url. If
                            // url is empty, it instead turns off clicking on the preview. Both
                            // calls cast the context to BaseActivity.
                            if (!UrlAppLaunchHelper.getInstance().launch((BaseActivity) mContext, op, null)
                                    && !NativeOperationInvoker.getInstance().handleNativeInvoke((BaseActivity) mContext, op, null)) {
                                if (shareLink.getUrl() == null || "".equals(shareLink.getUrl())) {
                                    graphAttachmentView.setClickable(false);
                                } else {
                                    Intent i = new Intent(mContext, MXWebActivity.class);
                                    i.putExtra("MXKIT_WEB_LAUNCH_URL", shareLink.getUrl());
                                    i.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);
                                    i.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", op.getExtParamForUrl());
                                    ((Activity) mContext).startActivity(i);
                                }
                            }

                        }
                    }
                };
                graphAttachmentView.setClickable(true);
                graphAttachmentView.setOnClickListener(clickListener);
                graphNameView.setOnClickListener(clickListener);
            } else if (url != null && !"".equals(url)) {
                OnClickListener clickListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mContext, MXWebActivity.class);
                        i.putExtra("MXKIT_WEB_LAUNCH_URL", shareLink.getUrl());
                        i.putExtra("MXKIT_WEB_SHARE_GRAPH", shareLink);
                        // group_id is added only for URLs not on the whitelist. For example, group
                        // 12 sends "group_id=12".
                        if (!UiHelper.isWhiteListedUrl(mContext, url)) {
                            i.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", "group_id=" + String.valueOf(messageItemPO.getGroup_id()));
                        }
                        ((Activity) mContext).startActivity(i);
                    }
                };
                graphAttachmentView.setClickable(true);
                graphAttachmentView.setOnClickListener(clickListener);
                graphNameView.setOnClickListener(clickListener);
            } else {
                // With neither URL, the name's listener is removed and the preview is marked
                // unclickable.
                graphAttachmentView.setClickable(false);
                graphNameView.setOnClickListener(null);
            }
        } else {
            graphNameView.setText("");
            graphAttachmentView.setVisibility(View.GONE);
        }

        // 处理附件
        ArrayList attachments = messageItemPO.getAttachments();
        if (attachments == null || attachments.isEmpty()) {
            attachmentGrid.setVisibility(View.GONE);
        } else {
            attachmentGrid.setVisibility(View.VISIBLE);
            // The adapter is created once and gets the listener; each later bind only replaces the
            // list and notifies.
            if (attachmentAdapter == null) {
                attachmentAdapter = new AttachmentGridAdapter(mContext);
                attachmentAdapter.setListener(listener);
                attachmentGrid.setAdapter(attachmentAdapter);
            }
            attachmentAdapter.setAttachments(attachments);
            attachmentAdapter.notifyDataSetChanged();
        }

        // 处理回复
        List<MessagePO> replies = message.getReplyList();
        // The reply total is the thread's update count minus one. For example, 5 updates mean 4
        // replies.
        int total = message.getThreadVO().getStats().getUpdates() - 1;
        if (total == 0) {
            this.replyContainer.setVisibility(View.GONE);
            older_than = -1;
            moreReplyContainer.setVisibility(View.GONE);
            likeAndReplyContainer.setVisibility(View.GONE);
            // This depends on the like section above having already set likeContainer's
            // visibility. With no replies, the combined block shows only when likes are shown.
            if (this.likeContainer.getVisibility() == View.VISIBLE) {
                likeAndReplyContainer.setVisibility(View.VISIBLE);
            }
        } else {
            this.replyContainer.setVisibility(View.VISIBLE);
            likeAndReplyContainer.setVisibility(View.VISIBLE);
            threadId = this.message.getMessageItemPO().getThread_id();
            if (replies != null && !replies.isEmpty()) {
                // 第一条记录为最早的记录，为了传入older_than可获取更多记录
                older_than = this.message.getReplyList().get(0).getMessageItemPO().getId();
            } else {
                older_than = -1;
            }

            replyView.showReplies(message, replies, listener);

            int replySize = 0;
            if (replies != null && !replies.isEmpty()) {
                replySize = replies.size();
            }
            // Counts replies not yet loaded. For example, a total of 8 with 3 loaded shows "more"
            // with 5.
            if (total > replySize) {
                moreReplyContainer.setVisibility(View.VISIBLE);
                moreReplyView.setText(String.format(mContext.getString(R.string.mx_view_more_reply), total - replySize));
                // The more-replies view gets its listener only here, when older replies remain.
                moreReplyView.setOnClickListener(clickListener);
            } else {
                moreReplyContainer.setVisibility(View.GONE);
            }
        }

        // 处理创建时间
        String timeStr = DateUtils.formatDateString(messageItemPO.getCreated_at(), this.mContext.getString(R.string.mx_date_format_m_d_h_m));
        createdAtView.setText(timeStr);
        commentButton.setVisibility(View.VISIBLE);
        // Resets the reply-load guard, including one still set from an earlier successful load.
        loadingMore = false;

        // 显示新消息标记
        if (message.isNewsMarkItem()) {
            newsMarkView.setVisibility(View.VISIBLE);
            messageDividerView.setVisibility(View.GONE);
        } else {
            newsMarkView.setVisibility(View.GONE);
            messageDividerView.setVisibility(View.VISIBLE);
        }
        // Within a cached group that limits posting and also limits replies, the comment button is
        // shown only to users on the can-post list; in every other case it stays visible. Without
        // a cached group, it keeps the VISIBLE value set above.
        if (message.getGroupPO() != null) {
            GroupPO group = CacheManager.getInstance().getGroups().get(String.valueOf(message.getGroupPO().getId()));
            if (group != null) {
                if (!group.isLimit_post()) {
                    commentButton.setVisibility(View.VISIBLE);
                } else {
                    if (group.isLimit_post_reply()) {
                        String user_id = Integer.toString(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
                        if (group.getCan_post_user_ids().contains(user_id)) {
                            commentButton.setVisibility(View.VISIBLE);
                        } else {
                            commentButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        commentButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // This runs last so that an error state overrides the content visibility set by everything
        // above.
        showErrorState(message);
    }

    private void showErrorState(MessagePO message) {
        // State 1 hides all content and shows the error text; any other state shows the content.
        if (message.getMessageItemPO().getState() == 1) {
            contentContainer.setVisibility(View.GONE);
            errorContainer.setVisibility(View.VISIBLE);
            errorText.setText(mContext.getResources().getString(R.string.mx_work_circle_comment_error_text));
        } else {
            contentContainer.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.GONE);
        }
    }
}
