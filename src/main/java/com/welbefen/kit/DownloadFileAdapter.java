/*
 * List adapter for FilePO entries that carry a download time. getView reuses rows through a
 * ViewHolder stored as the view tag. It then fills each row with a thumbnail or type icon, the
 * name, a line naming where the file came from, a checkbox drawn from the selection list, and the
 * download date with size. The origin line depends on original_type and may look up the creator in
 * PersonCache, a group in CacheManager, or a conversation in DBStoreHelper for the current
 * identity. setSelectedFiles swaps the selection list and redraws the rows.
 */
package com.welbefen.kit;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadFileAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Held by reference, not copied, so getCount and getView always see the caller's current list.
     */
    ArrayList<FilePO> files;
    private boolean showCheckbox;
    /**
     * Starts empty, so every row shows the unchecked box until setSelectedFiles is called.
     */
    private List<FilePO> selectedFiles = new ArrayList<>();

    public DownloadFileAdapter(Context context, ArrayList<FilePO> files, boolean showCheckbox) {
        this.mContext = context;
        this.files = files;
        this.showCheckbox = showCheckbox;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilePO file = files.get(position);
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered; recycled views carry their
        // ViewHolder in the tag, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_download_file_plugin, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView
                    .findViewById(R.id.file_thumbnail);
            holder.creator = (TextView) convertView
                    .findViewById(R.id.file_creator);
            holder.createDate = (TextView) convertView.findViewById(R.id.file_create_date);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reset to the default attachment icon first because a recycled row may still show another
        // file's image; it stays when there is neither a URL nor a content type.
        holder.thumbnail.setImageResource(R.drawable.mx_default_icon_attach);

        if (showCheckbox) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        String thumbnail_url = file.getThumbnail_url();
        // 加载缩略图
        if (thumbnail_url != null && !"".equals(thumbnail_url)) {
            // A relative path is prefixed with the configured server host, e.g. "/t/1.png" becomes
            // host + "/t/1.png"; anything starting with "http", https included, is used as is.
            if (!thumbnail_url.startsWith("http")) {
                thumbnail_url = MXKit.getInstance().getKitConfiguration()
                        .getServerHost() + file.getThumbnail_url();
            }
            ImageLoader.getInstance().displayImage(
                    thumbnail_url,
                    holder.thumbnail,
                    null,
                    Constants.DEFAULT_IMAGE_LOADING_LISTENER
            );
        } else {
            if (!TextUtils.isEmpty(file.getContent_type())) {
                int resId = FileUtils.getFileIconResId(file.getContent_type());
                holder.thumbnail.setImageResource(resId);
            }
        }

        holder.fileName.setText(file.getName());
        // The current identity scopes the conversation lookups in cases 1 and 3.
        int currentIdentity = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        CachePerson person = PersonCache.getInstance().getPerson(mContext, file.getCreator_id());

        int orginal_type = 0;
        int orginal_id = 0;
        // A missing or non-numeric value is logged and parsing stops there; a failed type leaves
        // 0, which falls to the default case, and a failed id leaves 0 with the type kept.
        try {
            orginal_type = Integer.parseInt(file.getOriginal_type());
            orginal_id = Integer.parseInt(file.getOriginal_id());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Types 2 and default use the creator's name, 5 and 6 fixed texts, 4 a group name, 1 and 3
        // a conversation name; with no creator, type 2 shows empty text while default shows the
        // link text.
        switch (orginal_type) {
            case 2:
                if (person != null) {
                    holder.creator
                            .setText(String.format(mContext.getString(R.string.mx_conversation_file_pick_download_origin), person.getName()));
                } else {
                    holder.creator.setText("");
                }
                break;
            case 5:
                holder.creator
                        .setText(mContext.getString(R.string.mx_conversation_file_pick_download_origin_link));
                break;
            case 6:
                holder.creator
                        .setText(mContext.getString(R.string.mx_conversation_file_pick_download_origin_mail));
                break;
            case 4:
                // The group is found by the raw original id string, not the parsed integer.
                GroupPO groupPO = findGroup(file.getOriginal_id());
                if (groupPO != null) {
                    holder.creator
                            .setText(String.format(mContext.getString(R.string.mx_conversation_file_pick_download_origin_circle), groupPO.getName()));
                } else {
                    holder.creator
                            .setText(mContext.getString(R.string.mx_conversation_file_pick_download_origin_unkown_circle));
                }

                break;
            case 1:
                Conversation conversation = DBStoreHelper.getInstance(mContext).getConversationById(orginal_id, currentIdentity);
                if (conversation != null) {
                    // A conversation without its own name falls back to the other participant's
                    // user name.
                    if (TextUtils.isEmpty(conversation.getName())) {
                        holder.creator
                                .setText(String.format(mContext.getString(R.string.mx_conversation_file_pick_download_origin_multi), conversation.getInterlocutor_user_name()));
                    } else {
                        holder.creator
                                .setText(String.format(mContext.getString(R.string.mx_conversation_file_pick_download_origin_multi), conversation.getName()));
                    }
                } else {

                    holder.creator
                            .setText(mContext.getString(R.string.mx_conversation_file_pick_download_origin_unkown_chat));
                }
                break;

            case 3:
                conversation = DBStoreHelper.getInstance(mContext).getConversationById(orginal_id, currentIdentity);
                if (conversation != null) {
                    holder.creator
                            .setText(String.format(mContext.getString(R.string.mx_conversation_file_pick_download_origin_ocu), conversation.getName()));
                } else {
                    holder.creator
                            .setText(mContext.getString(R.string.mx_conversation_file_pick_download_origin_unkown_ocu));
                }
                break;
            default:
                if (person != null) {
                    holder.creator
                            .setText(String.format(mContext.getString(R.string.mx_conversation_file_pick_download_origin), person.getName()));
                } else {
                    holder.creator
                            .setText(mContext.getString(R.string.mx_conversation_file_pick_download_origin_link));
                }
                break;
        }

        // Selection is matched by file name, so two files sharing a name show the same checkbox
        // state.
        if (indexOfFile(selectedFiles, file) == -1) {
            holder.checkBox.setBackgroundResource(R.drawable.mx_icon_checkbox_normal);
        } else {
            holder.checkBox.setBackgroundResource(R.drawable.mx_icon_checkbox_selected);
        }

        String time = null;
        // A download time of 0 or less leaves time null, so the date text is cleared and no size
        // is shown.
        if (file.getDownload_at() > 0) {
            Date date = new Date(file.getDownload_at());
            SimpleDateFormat dateFormat = new SimpleDateFormat(mContext.getString(R.string.mx_date_format_y_m_d));
            time = dateFormat.format(date);
        }
        if (time != null) {
            time += "  " + UiHelper.formatFileSize(file.getSize());
        }
        holder.createDate.setText(time);
        return convertView;
    }

    private GroupPO findGroup(String group_id) {
        HashMap<String, GroupPO> allGroups = CacheManager.getInstance().getGroups();
        // Linear scan of the group map's keys; TextUtils.equals also matches when both strings are
        // null.
        for (String group : allGroups.keySet()) {
            if (TextUtils.equals(group, group_id)) {
                return allGroups.get(group);
            }
        }
        return null;
    }

    /**
     * Kept by reference; notifyDataSetChanged redraws the visible rows with the new checkbox
     * states.
     */
    public void setSelectedFiles(List<FilePO> selectedFiles) {
        this.selectedFiles = selectedFiles;
        notifyDataSetChanged();
    }

    public int indexOfFile(List<FilePO> selectedFiles, FilePO file) {
        for (int i = 0; i < selectedFiles.size(); i++) {
            if (TextUtils.equals(selectedFiles.get(i).getName(), file.getName())) {
                return i;
            }
        }
        return -1;
    }

    class ViewHolder {
        ImageView thumbnail;
        TextView creator;
        TextView createDate;
        TextView fileName;
        ImageView checkBox;
    }
}
