/*
 * Lists a conversation's file messages as rows with a thumbnail, name, size, creator and creation
 * date, reusing rows through a FileHolder kept in the view's tag. The creator is the current
 * identity's name when the sender ID matches it; otherwise the name is looked up in PersonCache.
 * The date comes from reading the created_at string as a number and formatting it with the
 * year-month-day pattern from resources.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FileListAdapter2 extends BaseAdapter {

    private List<ConversationMessage> messages;
    private Context                   mContext;

    public FileListAdapter2(Context ctx, List<ConversationMessage> messages) {
        mContext = ctx;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows; getItem has no such guard.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        FileHolder holder;
        if (convertView == null) {
            holder = new FileHolder();
            convertView = View.inflate(mContext, R.layout.mx_net_file_complex_item, null);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.file_thumbnail);
            holder.downloadedFlag = (ImageView) convertView.findViewById(R.id.file_downloaded_flag);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            holder.nameView = (MXVariableTextView) convertView.findViewById(R.id.file_name);
            holder.sizeView = (MXVariableTextView) convertView.findViewById(R.id.file_size);
            holder.creatorView = (MXVariableTextView) convertView.findViewById(R.id.file_creator);
            holder.dateView = (MXVariableTextView) convertView.findViewById(R.id.file_create_date);

            convertView.setTag(holder);
        } else {
            holder = (FileHolder) convertView.getTag();
        }
        // The default icon is set before the load starts, so a recycled row does not show the
        // previous file's thumbnail while the new one loads.
        holder.thumbnail.setImageResource(R.drawable.mx_default_icon_attach);

        String url = null;
        // The URL is the configured server host with the message's thumbnail path appended
        // directly; no separator is added here.
        url = MXKit.getInstance().getKitConfiguration().getServerHost() + messages.get(position).getThumbnail_url();

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(url, holder.thumbnail, null, Constants.DEFAULT_IMAGE_LOADING_LISTENER);

        holder.nameView.setText(messages.get(position).getName());
        holder.sizeView.setText(UiHelper.formatFileSize(messages.get(position).getSize()));

        CacheManager cacheManager = CacheManager.getInstance();

        // Messages sent by the current identity show that identity's own name without a
        // PersonCache lookup.
        if (messages.get(position).getSender_id() == cacheManager.getUserAccount().getCurrentIdentity().getId()) {
            String myName = cacheManager.getUserAccount().getCurrentIdentity().getName();
            holder.creatorView.setText(myName);
        } else {
            CachePerson person = PersonCache.getInstance().getPerson(mContext, messages.get(position).getSender_id());
            if (person != null) {
                holder.creatorView.setText(person.getName());
                holder.creatorView.setVisibility(View.VISIBLE);
            } else {
                // An unknown sender leaves the creator text empty. Visibility is set only in the
                // branch where the person is found.
                holder.creatorView.setText("");
            }
        }

        // created_at must be a numeric string. Long.parseLong throws NumberFormatException on
        // anything else, including null, and nothing here catches it.
        long dateLong = Long.parseLong(messages.get(position).getCreated_at());
        String dateStr = DateUtils.formatDateString(DateUtils.formatIso8601(dateLong), mContext.getString(R.string.mx_date_format_y_m_d));
        holder.dateView.setText(dateStr);
        return convertView;
    }

    class FileHolder {
        public ImageView             thumbnail;
        public ImageView             downloadedFlag;
        public ProgressBar           progressBar;
        public MXVariableTextView    nameView;
        public MXVariableTextView    sizeView;
        public MXVariableTextView    creatorView;
        public MXVariableTextView    dateView;
    }

}
