/*
 * Binds a notification-style conversation message from its first article: title, emoji-formatted
 * HTML description, an optional avatar and the creation time. createCurrentView must run before
 * init, since init writes into the views it caches. The four-argument init also shows a "new" mark
 * on the row whose message id equals the given id. The three-argument form passes -1, so the mark
 * then shows only for a message whose id is -1. Tapping the content tags the article's app URL as
 * coming from a notification before handing it to handleDetailEvent.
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
import com.welbefen.kit.ui.chat.vh.NotificationMessageViewHolder;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.joda.time.DateTime;

public final class NotificationMessageHolder extends NotificationMessageViewHolder {

    /**
     * Root view of the row. Its background is cleared on every init.
     */
    private View currentView = null;

    private LinearLayout notificationContent = null;
    private ImageView notificationAvatar = null;
    private TextView notificationTitle = null;
    private TextView notificationMessage = null;
    private TextView notificationTime = null;
    /**
     * Shown only when the bound message's id matches the id passed to init.
     */
    private LinearLayout notificationNewsMark = null;

    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_item_notification, null);
        this.notificationContent = (LinearLayout) currentView.findViewById(R.id.notification_content);
        this.notificationAvatar = (ImageView) currentView.findViewById(R.id.notification_avatar);
        this.notificationTitle = (TextView) currentView.findViewById(R.id.notification_title);
        this.notificationMessage = (TextView) currentView.findViewById(R.id.notification_message);
        this.notificationTime = (TextView) currentView.findViewById(R.id.notification_time);
        this.notificationNewsMark = (LinearLayout) currentView.findViewById(R.id.notification_news_mark);
        return this.currentView;
    }

    @Override
    public void init(final Context context, final int messageId, final int position,
                     final List<ConversationMessage> messages) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        final ConversationMessage message = messages.get(position);
        List<ConversationMessageArticle> articleList = message.getArticleList();
        // Only the first article is read. A message with an empty article list makes get(0) throw.
        final ConversationMessageArticle article = articleList.get(0);
        // With a description, the title ends in a full-width colon and the description follows,
        // formatted by EmojiFormatter and then rendered as HTML. Without one, the message text is
        // cleared.
        if (article.getDescription() != null && !"".equals(article.getDescription())) {
            this.notificationTitle.setText(article.getTitle() + "：");
            this.notificationMessage.setText(Html.fromHtml(EmojiFormatter.getInstance(context).format(
                    article.getDescription())));
        } else {
            this.notificationTitle.setText(article.getTitle());
            this.notificationMessage.setText("");
        }
        // This is the same picture rule as the article holders: non-empty and starting with "http"
        // or "/", with a leading "/" prefixed by the server host. The image loads with the kit's
        // avatar display options, and the avatar is hidden otherwise.
        if (article.getPic_url() != null && !"".equals(article.getPic_url())
                && (article.getPic_url().startsWith("http") || article.getPic_url().startsWith("/"))) {
            this.notificationAvatar.setVisibility(View.VISIBLE);
            if (article.getPic_url().startsWith("/")) {
                imageLoader.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost()
                                + article.getPic_url(), this.notificationAvatar,
                        MXKit.getInstance().getAvatarDisplayImageOptions(),
                        Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            } else {
                imageLoader.displayImage(article.getPic_url(), this.notificationAvatar,
                        MXKit.getInstance().getAvatarDisplayImageOptions(),
                        Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            }
        } else {
            this.notificationAvatar.setVisibility(View.GONE);
        }
        // created_at must be a decimal millisecond count, since a non-numeric or null value makes
        // parseLong throw. For example, "0" yields the epoch instant, formatted with the
        // mx_date_format_m_d_h_m pattern in the default time zone.
        long currentTime = Long.parseLong(message.getCreated_at());
        String timeStr = new DateTime(currentTime).toString(context.getString(R.string.mx_date_format_m_d_h_m));
        this.notificationTime.setText(timeStr);
        // Removes any background from the row root on each bind.
        this.currentView.setBackgroundDrawable(null);
        this.notificationContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String appUrl = article.getApp_url();
                // The suffix check makes the tag apply only once. "x?id=1" becomes
                // "x?id=1&notification=true" on the first tap and stays that way on later taps.
                // The article object itself is changed, so the tag stays on it, and a null app URL
                // is left untouched.
                if (appUrl != null && !appUrl.endsWith("&notification=true")) {
                    article.setApp_url(appUrl + "&notification=true");
                }
                handleDetailEvent(article);
            }

        });
        this.notificationContent.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position, message);
            }

        });

        // Example: init called with messageId 42 shows the mark only on the row whose message id
        // is 42, and every other row hides it.
        if (message.getMessage_id() == messageId) {
            this.notificationNewsMark.setVisibility(View.VISIBLE);
        } else {
            this.notificationNewsMark.setVisibility(View.GONE);
        }
    }

    @Override
    public void init(final Context context, final int position, final List<ConversationMessage> messages) {
        // Passing -1 keeps the mark hidden unless a message's id is itself -1.
        this.init(context, -1, position, messages);
    }
}
