/*
 * Renders a conversation message that carries several articles as one card. The first article
 * fills a header, the last fills a bottom row, and each article in between is inflated into its
 * own middle slot. createCurrentView must run first, because it inflates the card layout and
 * caches the child views that init later fills. init picks each section's cover with one shared
 * URL rule, and a leading "/" is resolved against the kit's server host. Every section's tap goes
 * to handleDetailEvent for that article, and every long press goes to handleLongClickEvent for the
 * whole message.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.ui.chat.vh.ArticleMultiViewHolder;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 多图文消息holder
 */
public final class MultiArticleMessageHolder extends ArticleMultiViewHolder {

    /**
     * Root view of the inflated card. It and all the view fields below stay null until
     * createCurrentView runs.
     */
    private View currentView = null;

    /**
     * Container passed to displayMessageDescriptHeader as the final step of init.
     */
    private LinearLayout mx_message_descript_header = null;

    /**
     * Clickable header section, bound to the first article in the list.
     */
    private LinearLayout headerContainer = null;
    /**
     * The header has two alternative layouts: the cover container, with the title drawn over the
     * image, and the no-cover container, with a plain title. init shows exactly one of them on
     * each bind.
     */
    private RelativeLayout headerCoverContainer = null;
    private ImageView headerCover = null;
    private ImageView headerMask = null;
    private TextView headerTitleInImage = null;
    private RelativeLayout headerNoCoverContainer = null;
    private TextView headerTitleWithoutCover = null;

    /**
     * Holds one inflated slot per middle article. It is emptied and refilled on every init call.
     */
    private LinearLayout middleContainer = null;

    /**
     * Clickable bottom section, bound to the last article in the list.
     */
    private LinearLayout bottomContainer = null;
    private TextView bottomTitle = null;
    private ImageView bottomCover = null;
    private ImageView bottomMask = null;

    /**
     * Wraps the bottom cover so the whole picture area can be hidden when the last article has no
     * usable picture.
     */
    private RelativeLayout bottomCoverArea;

    @Override
    public View createCurrentView(Context context) {
        // Inflated with no parent view, so the XML root's layout parameters are not applied at
        // inflation time.
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_item_biz_multi, null);
        this.mx_message_descript_header = (LinearLayout) currentView
                .findViewById(R.id.mx_message_descript_header);
        this.headerContainer = (LinearLayout) currentView.findViewById(R.id.header);
        this.headerCoverContainer = (RelativeLayout) currentView.findViewById(R.id.header_cover_container);
        this.headerCover = (ImageView) currentView.findViewById(R.id.header_cover);
        this.headerMask = (ImageView) currentView.findViewById(R.id.header_mask);
        this.headerTitleInImage = (TextView) currentView.findViewById(R.id.header_title_textview_in_image);
        this.headerNoCoverContainer = (RelativeLayout) currentView.findViewById(R.id.header_nocover_container);
        this.headerTitleWithoutCover = (TextView) currentView.findViewById(R.id.header_title_without_conver);
        this.middleContainer = (LinearLayout) currentView.findViewById(R.id.middle_container);
        this.bottomContainer = (LinearLayout) currentView.findViewById(R.id.bottom);
        this.bottomTitle = (TextView) currentView.findViewById(R.id.bottom_title);
        this.bottomCover = (ImageView) currentView.findViewById(R.id.bottom_cover);
        this.bottomMask = (ImageView) currentView.findViewById(R.id.bottom_mask);
        this.bottomCoverArea = (RelativeLayout) currentView.findViewById(R.id.bottom_cover_area);
        return this.currentView;
    }

    @Override
    public void init(final Context context, final int position, final List<ConversationMessage> messages) {

        ImageLoader imageLoader = ImageLoader.getInstance();
        // messages.get(position) and articleList.get(0) throw IndexOutOfBoundsException when the
        // position is out of range or the message has no articles. A message must therefore carry
        // at least one article.
        final ConversationMessage message = messages.get(position);
        List<ConversationMessageArticle> articleList = message.getArticleList();
        final ConversationMessageArticle article = articleList.get(0);
        // A picture counts only when it is non-empty and starts with "http" or "/". For example,
        // "img/a.png" fails this test, and the header falls back to the title-only layout.
        if (article.getPic_url() != null && !"".equals(article.getPic_url())
                && (article.getPic_url().startsWith("http") || article.getPic_url().startsWith("/"))) {
            this.headerCoverContainer.setVisibility(View.VISIBLE);
            this.headerNoCoverContainer.setVisibility(View.GONE);
            // A relative path is joined to the server host, so pic_url "/p/1.jpg" makes the loader
            // fetch host + "/p/1.jpg". An absolute "http..." URL is passed through unchanged.
            if (article.getPic_url().startsWith("/")) {
                imageLoader.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost()
                                + article.getPic_url(), this.headerCover,
                        Constants.THUMBNAIL_IMAGE_OPTIONS,
                        Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            } else {
                imageLoader.displayImage(article.getPic_url(), this.headerCover,
                        Constants.THUMBNAIL_IMAGE_OPTIONS,
                        Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            }
            // Secret articles get a mask view shown over the cover image. Otherwise the mask is
            // hidden, so a reused header doesn't keep an earlier mask.
            if (article.isSecret()) {
                this.headerMask.setVisibility(View.VISIBLE);
            } else {
                this.headerMask.setVisibility(View.GONE);
            }
            this.headerTitleInImage.setText(article.getTitle());
        } else {
            this.headerCoverContainer.setVisibility(View.GONE);
            this.headerNoCoverContainer.setVisibility(View.VISIBLE);
            this.headerTitleWithoutCover.setText(article.getTitle());
        }
        // Listeners are set again on each init, replacing those from any earlier binding. This way
        // the closures always hold this call's article, position and message.
        this.headerContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleDetailEvent(article);
            }

        });
        this.headerContainer.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returns the handler's result, so the long press is consumed only when
                // handleLongClickEvent reports it as handled.
                return handleLongClickEvent(v.getContext(), position, message);
            }

        });

        // Clearing first keeps slots from piling up when the same holder is bound again. Without
        // it, a rebind would append a second set of middle rows after the old ones.
        this.middleContainer.removeAllViews();

        // Worked cases: size 3 gives header 0, one middle slot for index 1 and bottom 2. Size 2
        // gives no middle slots. With size 1 the loop runs zero times, and the header and bottom
        // both show article 0.
        int size = articleList.size();

        // every article between the first and the last gets a middle slot
        for (int i = 1; i < size - 1; i++) {
            final ConversationMessageArticle middleArticle = articleList.get(i);

            // Each slot is freshly inflated rather than recycled, so its views need no reset
            // before they are filled.
            LinearLayout middleSlot = (LinearLayout) LayoutInflater.from(context).inflate(
                    R.layout.mx_conversation_message_item_biz_slot_middle, null);
            RelativeLayout middleCoverArea = (RelativeLayout) middleSlot.findViewById(R.id.middle_cover_area);
            TextView middleTitle = (TextView) middleSlot.findViewById(R.id.middle_title);
            ImageView middleCover = (ImageView) middleSlot.findViewById(R.id.middle_cover);
            ImageView middleMask = (ImageView) middleSlot.findViewById(R.id.middle_mask);

            middleTitle.setText(middleArticle.getTitle());
            // This is the same picture rule as the header. Middle and bottom covers load with
            // PREVIEW_IMAGE_OPTIONS, while the header uses THUMBNAIL_IMAGE_OPTIONS.
            if (middleArticle.getPic_url() != null && !"".equals(middleArticle.getPic_url())
                    && (middleArticle.getPic_url().startsWith("http") || middleArticle.getPic_url().startsWith("/"))) {
                middleCoverArea.setVisibility(View.VISIBLE);
                if (middleArticle.getPic_url().startsWith("/")) {
                    imageLoader.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost()
                                    + middleArticle.getPic_url(), middleCover,
                            Constants.PREVIEW_IMAGE_OPTIONS,
                            Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                } else {
                    imageLoader.displayImage(middleArticle.getPic_url(), middleCover,
                            Constants.PREVIEW_IMAGE_OPTIONS,
                            Constants.DEFAULT_IMAGE_LOADING_LISTENER);
                }
                if (middleArticle.isSecret()) {
                    middleMask.setVisibility(View.VISIBLE);
                } else {
                    middleMask.setVisibility(View.GONE);
                }
            } else {
                // With no usable picture, the slot shows only its title.
                middleCoverArea.setVisibility(View.GONE);
            }
            middleSlot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleDetailEvent(middleArticle);
                }

            });
            middleSlot.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Every slot's long press targets the whole message at this position, not the
                    // single article in the slot.
                    return handleLongClickEvent(v.getContext(), position, message);
                }
            });
            this.middleContainer.addView(middleSlot);
        }

        // For a one-article message this is the same article as the header, since size - 1 is 0.
        final ConversationMessageArticle bottomArticle = articleList.get(size - 1);
        this.bottomTitle.setText(bottomArticle.getTitle());
        if (bottomArticle.getPic_url() != null && !"".equals(bottomArticle.getPic_url())
                && (bottomArticle.getPic_url().startsWith("http") || bottomArticle.getPic_url().startsWith("/"))) {
            this.bottomCoverArea.setVisibility(View.VISIBLE);
            if (bottomArticle.getPic_url().startsWith("/")) {
                imageLoader.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost()
                                + bottomArticle.getPic_url(), this.bottomCover,
                        Constants.PREVIEW_IMAGE_OPTIONS,
                        Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            } else {
                imageLoader.displayImage(bottomArticle.getPic_url(), this.bottomCover,
                        Constants.PREVIEW_IMAGE_OPTIONS,
                        Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            }
            if (bottomArticle.isSecret()) {
                this.bottomMask.setVisibility(View.VISIBLE);
            } else {
                this.bottomMask.setVisibility(View.GONE);
            }
        } else {
            // Without a usable picture, the bottom row shows only its title; the title itself is
            // always set above.
            this.bottomCoverArea.setVisibility(View.GONE);
        }

        // A tap on the bottom row opens the last article's detail. Its long press, like the other
        // sections', targets the whole message.
        this.bottomContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleDetailEvent(bottomArticle);
            }

        });
        this.bottomContainer.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position, message);
            }

        });

        // The descriptive header is filled last, from the same position and message list that init
        // received.
        displayMessageDescriptHeader(this.mx_message_descript_header, position, messages);

    }
}
