/*
 * Fills a list widget with conversations, one recycled row per conversation showing an avatar and
 * a name. Avatar paths are made absolute by prefixing the configured server host. They are then
 * loaded through the shared ImageLoader with the kit's avatar display options. Names use the
 * conversation name first, or else the interlocutor name, which is derived and saved through
 * DBStoreHelper when blank.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The Class ConversationServerAdapter.
 */
public class ConversationServerAdapter extends BaseAdapter {

    /** The conversations. */
    private List<Conversation> conversations;

    /** The m context. */
    private Context mContext;

    /** The image loader. */
    private ImageLoader imageLoader = null;

    /**
     * Instantiates a new conversation server adapter.
     *
     * @param mContext the m context
     * @param conversations the conversations
     */
    public ConversationServerAdapter(final Context mContext, final List<Conversation> conversations) {
        super();
        this.mContext = mContext;
        // The caller's list is held by reference, so later edits to it show up in getCount and
        // getView.
        this.conversations = conversations;
        UiHelper.initImageLoader(this.mContext);
        // Fetched after initImageLoader, so any setup of the shared loader comes before the first
        // display request in getView.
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
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ServerConversationHolder holder = null;
        final Conversation conversation = conversations.get(position);
        // Only a fresh inflate creates a holder; recycled rows hand theirs back through getTag.
        if (convertView == null) {
            holder = new ServerConversationHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_group_contact_item, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.conversation_name);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.conversation_avatar);

            convertView.setTag(holder);
        } else {
            holder = (ServerConversationHolder) convertView.getTag();
        }

        if (conversation.getAvatar_url() != null && !"".equals(conversation.getAvatar_url())) {
            // The URL is the configured host followed by the stored path, with nothing inserted
            // between them; for host H and path /a.png the request is H/a.png, so the path must
            // carry its own separator.
            imageLoader.displayImage(MXKit.getInstance().getKitConfiguration().getServerHost()
                    + conversation.getAvatar_url(), holder.avatarView, MXKit.getInstance()
                    .getAvatarDisplayImageOptions(), ImageListeners.animateFirstListener);
        } else {
            // Passing null still goes through the loader, which cancels the view's pending task
            // and shows the options' empty-URL image, so a recycled row loses its previous avatar.
            imageLoader.displayImage(null, holder.avatarView, MXKit.getInstance().getAvatarDisplayImageOptions());
        }

        if (conversation.getConversation_name() != null
                && !"".equals(conversation.getConversation_name())) {
            holder.nameView.setText(conversation.getConversation_name());
        } else {
            // Only an unnamed conversation needs the interlocutor name, and that name is computed
            // and persisted only when it is blank.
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
     * The Class ServerConversationHolder.
     */
    class ServerConversationHolder {

        /** The avatar view. */
        ImageView avatarView;

        /** The name view. */
        TextView nameView;

        /** The divider view. */
        View dividerView;
    }

}
