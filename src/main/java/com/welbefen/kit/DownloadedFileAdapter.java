/*
 * Binds a list of downloaded files to list rows, each showing a thumbnail or file-type icon, the
 * file name, a line saying where the file came from, and the download date with the file size.
 * getView reuses recycled rows through a view holder stored in each row's tag. It chooses the
 * origin text from the file's numeric original type, looking up conversations in the local store,
 * people in the person cache and circles through findGroupById. The adapter keeps the caller's
 * list object rather than a copy, so changes to that list appear once the list view redraws.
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
import java.util.Set;

public class DownloadedFileAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<FilePO> files;

    public DownloadedFileAdapter(Context context, ArrayList<FilePO> filePOs) {
        mContext = context;
        files = filePOs;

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
        FilePO fp = files.get(position);
        DownloadedFileViewHolder vh;
        // A new row is inflated and its child views are found once and stored in the tag; a
        // recycled row gets them back from the tag without calling findViewById again.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_downloaded_file_item, null);
            vh = new DownloadedFileViewHolder();
            vh.thumbnailView = (ImageView) convertView.findViewById(R.id.file_thumbnail);
            vh.creatorView = (TextView) convertView.findViewById(R.id.file_creator);
            vh.createDateView = (TextView) convertView.findViewById(R.id.file_create_date);
            vh.nameView = (TextView) convertView.findViewById(R.id.file_name);
            convertView.setTag(vh);
        } else {
            vh = (DownloadedFileViewHolder) convertView.getTag();
        }
        // The default attachment icon is set first so a recycled row never keeps the previous
        // file's image while the new thumbnail loads, or when this file has none.
        vh.thumbnailView.setImageResource(R.drawable.mx_default_icon_attach);
        String imageUrl = fp.getThumbnail_url();
        // With no thumbnail URL the icon comes from the content type; if the content type is also
        // empty, the default icon set above stays.
        if ((imageUrl == null || "".equals(imageUrl))) {
            if (!TextUtils.isEmpty(fp.getContent_type())) {
                int iconId = FileUtils.getFileIconResId(fp.getContent_type());
                vh.thumbnailView.setImageResource(iconId);
            }
        } else {
            // A relative thumbnail path is joined to the configured server host, while a URL that
            // starts with http is used as it is.
            if (!imageUrl.startsWith("http")) {
                imageUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + fp.getThumbnail_url();
            }
            ImageLoader.getInstance().displayImage(imageUrl, vh.thumbnailView, null,
                    Constants.DEFAULT_IMAGE_LOADING_LISTENER);
        }

        vh.nameView.setText(fp.getName());
        // The current identity's id scopes the conversation lookups below to the signed-in
        // account.
        int userId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        CachePerson p = PersonCache.getInstance().getPerson(mContext, fp.getCreator_id());
        int conversationId = 0;
        int orginalType = 0;
        String originalTypeStr = fp.getOriginal_type();
        // Both values are parsed in one try block. A bad type leaves orginalType at 0, which falls
        // to the default branch. A valid type with a bad id keeps the type and looks up
        // conversation 0.
        try {
            orginalType = Integer.parseInt(originalTypeStr);
            conversationId = Integer.parseInt(fp.getOriginal_id());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String createString = "";
        // Codes 1 and 3 name the conversation from the local store, 2 and the default use the
        // creator's name, 4 names the circle, and 5 and 6 show fixed texts; the lookup cases fall
        // back to an "unknown" text or an empty text when nothing is found.
        switch (orginalType) {
            case 1:
                Conversation conversation = DBStoreHelper.getInstance(mContext).getConversationById(conversationId,
                        userId);
                if (conversation == null) {
                    vh.creatorView.setText(mContext.getString(R.string.mx_conversation_file_pick_download_origin_unkown_chat));
                } else {
                    String conversationName = conversation.getName();
                    // A group conversation without its own name is labelled with the other
                    // participant's user name instead.
                    if (TextUtils.isEmpty(conversationName)) {
                        vh.creatorView.setText(String.format(mContext.getString(R.string.mx_conversation_file_pick_download_origin_multi),
                                conversation.getInterlocutor_user_name()));
                    } else {
                        vh.creatorView.setText(String.format(mContext.getString(R.string.mx_conversation_file_pick_download_origin_multi),
                                conversation.getName()));
                    }
                }
                break;
            case 2:
                if (p != null) {
                    createString = mContext.getString(R.string.mx_conversation_file_pick_download_origin);
                    createString = String.format(createString, p.getName());
                    vh.creatorView.setText(createString);
                } else {
                    // Code 2 with no cached creator leaves the origin line empty rather than
                    // showing a fallback text.
                    vh.creatorView.setText("");
                }
                break;
            case 3:
                Conversation ocuconversation = DBStoreHelper.getInstance(mContext).getConversationById(conversationId,
                        userId);
                if (ocuconversation == null) {
                    vh.creatorView.setText(mContext.getString(R.string.mx_conversation_file_pick_download_origin_unkown_ocu));
                } else {
                    vh.creatorView.setText(String.format(mContext.getString(R.string.mx_conversation_file_pick_download_origin_ocu),
                            ocuconversation.getName()));
                }
                break;
            case 4:
                GroupPO group = findGroupById(fp.getOriginal_id());
                if (group != null) {
                    vh.creatorView.setText(String.format(mContext.getString(R.string.mx_conversation_file_pick_download_origin_circle),
                            group.getName()));
                } else {
                    vh.creatorView.setText(mContext.getString(R.string.mx_conversation_file_pick_download_origin_unkown_circle));
                }
                break;
            case 5:
                vh.creatorView.setText(mContext.getString(R.string.mx_conversation_file_pick_download_origin_link));
                break;
            case 6:
                vh.creatorView.setText(mContext.getString(R.string.mx_conversation_file_pick_download_origin_mail));
                break;
            default:
                // Any other code shows the creator's name when it is cached, and otherwise the
                // same text as code 5.
                if (p != null) {
                    createString = mContext.getString(R.string.mx_conversation_file_pick_download_origin);
                    createString = String.format(createString, p.getName());
                    vh.creatorView.setText(createString);
                } else {
                    vh.creatorView.setText(mContext.getString(R.string.mx_conversation_file_pick_download_origin_link));
                }
        }

        String date = null;
        long downloadTime = fp.getDownload_at();
        // Only a positive download time is formatted. Otherwise date stays null, so the size is
        // not appended and the date view receives null.
        if (downloadTime > 0) {
            Date d = new Date(downloadTime);
            // The pattern comes from a localized string resource and is built again for every
            // bound row.
            SimpleDateFormat dateFormat = new SimpleDateFormat(mContext.getString(R.string.mx_date_format_y_m_d));
            date = dateFormat.format(d);
        }
        // The date and the formatted size are separated by two spaces.
        if (date != null)
            date = date + "  " + UiHelper.formatFileSize(fp.getSize());
        vh.createDateView.setText(date);

        return convertView;
    }

    /**
     * Returns a group only when its id is in the current identity's display groups and is also a
     * key in the cached group map. The key loop finds the same entry that a direct lookup by that
     * id would.
     */
    private GroupPO findGroupById(String groupId) {
        HashMap<String, GroupPO> displayableGroups = CacheManager.getInstance().getGroups();
        ArrayList<String> displaygroupIds = CacheManager.getInstance().getUserAccount().getCurrentIdentity()
                .getDisplayGroups();
        if (!displaygroupIds.contains(groupId)) return null;
        Set<String> keys = displayableGroups.keySet();
        for (String currentgroupId : keys) {
            if (TextUtils.equals(currentgroupId, groupId)) {
                return displayableGroups.get(currentgroupId);
            }
        }
        return null;
    }

    /**
     * Holds the row's child views so a recycled row can be rebound without searching its layout
     * again.
     */
    class DownloadedFileViewHolder {
        ImageView thumbnailView;
        TextView nameView;
        TextView creatorView;
        TextView createDateView;
    }
}
