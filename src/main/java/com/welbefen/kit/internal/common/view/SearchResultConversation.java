/*
 * Shows one section of conversation search results: a caption, a list of result rows and a "more"
 * button. showLabel must run first, because it inflates the layout that holds the row container
 * and the more button. showResults then builds one row for each non-null Conversation, or hides
 * the whole section when the list is null or empty. A tap on a row is forwarded to the Handler
 * given to setHandler as a message with the Conversation as obj and a what of 1 or 0, chosen by
 * the forceOpen flag passed to showResults.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.Constants;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.EmojiFormatter;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SearchResultConversation extends LinearLayout {
    private Context mContext;
    private View content = null;
    private TextView labelView = null;
    private LinearLayout resultContainer = null;
    private LinearLayout moreButton = null;
    /**
     * Receives row-tap messages; while it is null, tapping a row does nothing.
     */
    private Handler mHandler = null;

    /**
     * This constructor stores the context in mContext, as the attribute constructor does.
     */
    public SearchResultConversation(Context context) {
        super(context);
        this.mContext = context;
    }

    public SearchResultConversation(Context mContext,
                                    AttributeSet attrs) {
        super(mContext, attrs);
        this.mContext = mContext;
        this.setOrientation(LinearLayout.VERTICAL);
        // The section itself takes no clicks or focus, so touches go to the rows and the more
        // button inside it.
        this.setClickable(false);
        this.setLongClickable(false);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    public void showLabel(String label, OnClickListener listener) {

        // Calling showLabel again discards the previous layout, together with any rows already
        // shown in it.
        this.removeAllViews();

        content = LayoutInflater.from(mContext).inflate(
                R.layout.mx_conversation_search_result, null);
        labelView = (TextView) content.findViewById(R.id.search_result_label);
        resultContainer = (LinearLayout) content
                .findViewById(R.id.search_result_container);
        moreButton = (LinearLayout) content.findViewById(R.id.search_more_btn);

        labelView.setText(label);
        // The caller's listener decides what "more" does; this view only shows or hides the
        // button.
        moreButton.setOnClickListener(listener);

        this.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

    }

    public void showResults(final List<Conversation> conversations, final boolean forceOpen) {
        // Clears the rows from an earlier call; resultContainer stays null until showLabel has
        // inflated the layout.
        if (resultContainer != null)
            resultContainer.removeAllViews();
        if (conversations != null && !conversations.isEmpty()) {
            for (final Conversation result : conversations) {
                if (result == null)
                    continue;
                View item = LayoutInflater.from(mContext).inflate(
                        R.layout.mx_conversation_search_result_item, null);
                ImageView avataImageView = (ImageView) item
                        .findViewById(R.id.avatar);
                TextView conversationNameTextView = (TextView) item
                        .findViewById(R.id.conversation_name);
                TextView searchResultTextView = (TextView) item
                        .findViewById(R.id.search_result);

                TextView mMessageTimeTextView = (TextView) item
                        .findViewById(R.id.search_message_time);

                ImageView muteImageView = (ImageView) item
                        .findViewById(R.id.image_mute);

                if (result.getAvatar_url() != null
                        && !"".equals(result.getAvatar_url())) {
                    // The avatar URL is relative and is appended to the configured server host
                    // before loading.
                    ImageLoader.getInstance()
                            .displayImage(
                                    MXKit.getInstance().getKitConfiguration()
                                            .getServerHost()
                                            + result.getAvatar_url(),
                                    avataImageView,
                                    MXKit.getInstance()
                                            .getAvatarDisplayImageOptions(),
                                    Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                } else {
                    avataImageView.setImageResource(R.drawable.mx_default_icon_avatar);
                }

                // Name fallback order: the search-hit name first, then the conversation name, both
                // parsed as HTML, then the interlocutor user name as plain text.
                if (result.getSearchHitName() != null && !"".equals(result.getSearchHitName())) {
                    conversationNameTextView.setText(Html.fromHtml(result.getSearchHitName()));
                } else if (result.getConversation_name() != null &&
                        !"".equals(result.getConversation_name())) {
                    conversationNameTextView.setText(Html.fromHtml(result.getConversation_name()));
                } else {
                    if (result.getInterlocutor_user_name() == null ||
                            "".equals(result.getInterlocutor_user_name())) {
                        // When the interlocutor name is missing it is derived on the Conversation
                        // and written back through DBStoreHelper, so later renders find it already
                        // set.
                        result.convertInterlocutor_user_name(mContext);
                        DBStoreHelper.getInstance(mContext).updateInterlocutorUserNames(result);
                    }
                    conversationNameTextView.setText(result.getInterlocutor_user_name());
                }

                if (result.getUpdate_at() != null &&
                        !"".equals(result.getUpdate_at())) {
                    // update_at holds a number as a string; Long.parseLong throws
                    // NumberFormatException on anything non-numeric.
                    mMessageTimeTextView.setText(DateUtils.formatRelativeDate(mContext, Long.parseLong(result.getUpdate_at())));
                } else {
                    mMessageTimeTextView.setVisibility(View.GONE);
                }

                if (result.getLast_msg_text() != null) {
                    // The cast relies on Html.fromHtml returning a SpannableStringBuilder, which
                    // formatEmoji takes as input.
                    searchResultTextView.setText(EmojiFormatter.getInstance(mContext)
                            .formatEmoji(mContext, (SpannableStringBuilder) Html.fromHtml(result.getLast_msg_text())));
                    searchResultTextView.setVisibility(View.VISIBLE);
                } else {
                    searchResultTextView.setVisibility(View.GONE);
                }

                // isNotify true means notifications are on, so the mute icon is hidden; false
                // shows it.
                if (result.isNotify()) {
                    muteImageView.setVisibility(View.GONE);
                } else {
                    muteImageView.setVisibility(View.VISIBLE);
                }

                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mHandler != null) {
                            if (forceOpen) {
                                Message msg = mHandler.obtainMessage(1,
                                        result);
                                mHandler.sendMessage(msg);
                            } else {
                                Message msg = mHandler.obtainMessage(0,
                                        result);
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                });
                resultContainer.addView(item);
            }
            this.setVisibility(View.VISIBLE);
            // The size counts null entries that were skipped. For example, 4 entries hide the more
            // button and 5 show it.
            if (conversations.size() < 5) {
                moreButton.setVisibility(View.GONE);
            } else {
                moreButton.setVisibility(View.VISIBLE);
            }
        } else {
            // With no results the whole section, caption included, is hidden.
            this.setVisibility(View.GONE);
        }
    }

}
