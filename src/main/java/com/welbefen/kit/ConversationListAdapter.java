/*
 * Feeds a list of conversations to an Android list widget, one row per conversation showing an
 * avatar and a name. Rows are recycled through a holder stored in each view's tag. Avatars go
 * through AvatarLoader together with the current identity from CacheManager. A conversation
 * without a name gets its interlocutor name worked out and written back through DBStoreHelper
 * while its row is drawn.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The Class ConversationListAdapter.
 */
public class ConversationListAdapter extends BaseAdapter {

    /** The conversations. */
    private List<Conversation> conversations;

    /** The m context. */
    private Context mContext;

    /** The imageLoader. */
    private ImageLoader imageLoader = null;

    /**
     * Instantiates a new conversation list adapter.
     *
     * @param ctx the Context
     * @param conversations the conversations
     */
    public ConversationListAdapter(final Context ctx, final List<Conversation> conversations) {
        super();
        mContext = ctx;
        // Keeps the caller's list itself, so changes made to it show once the widget redraws its
        // rows.
        this.conversations = conversations;
        // Runs before ImageLoader.getInstance(), so any setup of the shared loader happens before
        // getView asks it for anything.
        UiHelper.initImageLoader(mContext);
        imageLoader = ImageLoader.getInstance();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return conversations.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(final int position) {
        return conversations.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(final int position) {
        // Positions double as ids, so an item's id shifts whenever the list changes.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ConversationHolder holder = null;
        final Conversation conversation = conversations.get(position);
        // A null convertView means no recycled row is available; the new row keeps its holder as
        // its tag, so later reuse skips findViewById.
        if (convertView == null) {
            holder = new ConversationHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_group_contact_item, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.conversation_name);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.conversation_avatar);

            convertView.setTag(holder);
        } else {
            holder = (ConversationHolder) convertView.getTag();
        }
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();

        // AvatarLoader needs the current identity id, so a missing account or identity falls to
        // the clearing branch, as does a null or empty URL.
        if (conversation.getAvatar_url() != null && !"".equals(conversation.getAvatar_url())
                && userAccount != null && userAccount.getCurrentIdentity() != null) {
            AvatarLoader.display(holder.avatarView, conversation.getAvatar_url(), userAccount
                    .getCurrentIdentity().getId());
        } else {
            // Cancelling the pending load and clearing the drawable stops a recycled row from
            // showing an earlier conversation's avatar.
            imageLoader.cancelDisplayTask(holder.avatarView);
            holder.avatarView.setImageDrawable(null);
        }
        if (conversation.getConversation_name() != null
                && !"".equals(conversation.getConversation_name())) {
            holder.nameView.setText(conversation.getConversation_name());
        } else {
            // A blank interlocutor name is derived on the Conversation object and saved, so later
            // binds find it set and skip the database write.
            if (conversation.getInterlocutor_user_name() == null
                    || "".equals(conversation.getInterlocutor_user_name())) {
                conversation.convertInterlocutor_user_name(mContext);
                DBStoreHelper.getInstance(mContext).updateInterlocutorUserNames(conversation);
            }
            holder.nameView.setText(conversation.getInterlocutor_user_name());
        }
        return convertView;
    }

    /**
     * The Class ConversationHolder.
     */
    class ConversationHolder {

        /** The avatar view. */
        ImageView avatarView;

        /** The name view. */
        TextView nameView;

        View dividerView;
    }

}
