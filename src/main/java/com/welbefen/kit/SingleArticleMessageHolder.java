/*
 * Binds a single-article conversation message from the message's first article: action label,
 * title, creation time, an optional cover with a secrecy mask, and an HTML digest.
 * createCurrentView must run before init, since init writes into the views it caches and finds the
 * clickable content area through the cached root. A tap on that area opens the article through
 * handleDetailEvent, and a long press passes the whole message to handleLongClickEvent.
 */
package com.welbefen.kit;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.ui.chat.vh.ArticleSingleViewHolder;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.joda.time.DateTime;

public final class SingleArticleMessageHolder extends ArticleSingleViewHolder {

    private View currentView = null;

    private TextView singleTitle = null;
    private TextView singleTime = null;
    private ImageView singleCover = null;
    private ImageView singleMask = null;
    private TextView singleDigest = null;
    private TextView actionLabel = null;
    /**
     * Filled by displayMessageDescriptHeader as the last step of init.
     */
    private LinearLayout mx_message_descript_header = null;

    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_item_biz, null);
        this.mx_message_descript_header = (LinearLayout) currentView
                .findViewById(R.id.mx_message_descript_header);
        this.singleTitle = (TextView) currentView.findViewById(R.id.single_title);
        this.singleTime = (TextView) currentView.findViewById(R.id.single_time);
        this.singleCover = (ImageView) currentView.findViewById(R.id.single_cover);
        this.singleMask = (ImageView) currentView.findViewById(R.id.single_mask);
        this.singleDigest = (TextView) currentView.findViewById(R.id.single_digest);
        this.actionLabel = (TextView) currentView.findViewById(R.id.action_label);
        return this.currentView;
    }

    @Override
    public void init(final Context context, final int position, final List<ConversationMessage> messages) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        final ConversationMessage message = messages.get(position);
        List<ConversationMessageArticle> articleList = message.getArticleList();
        // The message must carry at least one article, or get(0) throws. Any further articles are
        // ignored.
        final ConversationMessageArticle article = articleList.get(0);

        // The label is always written, and blank when absent, so a reused holder never shows the
        // previous message's label.
        if (article.getAction_label() != null && !"".equals(article.getAction_label())) {
            actionLabel.setText(article.getAction_label());
        } else {
            actionLabel.setText("");
        }
        this.singleTitle.setText(article.getTitle());
        // created_at is parsed as epoch milliseconds. A non-numeric value throws
        // NumberFormatException before the cover, digest or listeners are bound.
        this.singleTime.setText(new DateTime(Long.parseLong(message.getCreated_at())).toString(context
                .getString(R.string.mx_date_format_m_d_h_m)));
        // A picture must be non-empty and start with "http" or "/". A leading "/" is joined to the
        // server host, so "/c/1.jpg" loads from host + "/c/1.jpg".
        if (article.getPic_url() != null && !"".equals(article.getPic_url())
                && (article.getPic_url().startsWith("http") || article.getPic_url().startsWith("/"))) {
            if (article.getPic_url().startsWith("/")) {
                imageLoader.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost()
                                + article.getPic_url(), this.singleCover,
                        Constants.THUMBNAIL_IMAGE_OPTIONS,
                        Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            } else {
                imageLoader.displayImage(article.getPic_url(), this.singleCover,
                        Constants.THUMBNAIL_IMAGE_OPTIONS,
                        Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            }
            this.singleCover.setVisibility(View.VISIBLE);
            if (article.isSecret()) {
                this.singleMask.setVisibility(View.VISIBLE);
            } else {
                this.singleMask.setVisibility(View.GONE);
            }
        } else {
            // Both cover and mask are hidden, so rebinding after a secret article leaves no mask
            // behind.
            this.singleCover.setVisibility(View.GONE);
            this.singleMask.setVisibility(View.GONE);
        }
        if (article.getDescription() != null && !"".equals(article.getDescription())) {
            // The description is parsed as HTML directly, without the emoji formatting that the
            // notification holder applies first.
            this.singleDigest.setText(Html.fromHtml(article.getDescription()));
        } else {
            this.singleDigest.setText("");
        }
        // The content area is looked up by id on each bind rather than cached in a field.
        this.currentView.findViewById(R.id.single_content).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleDetailEvent(article);
            }

        });
        this.currentView.findViewById(R.id.single_content).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position, message);
            }

        });
        displayMessageDescriptHeader(this.mx_message_descript_header, position, messages);
    }
}
