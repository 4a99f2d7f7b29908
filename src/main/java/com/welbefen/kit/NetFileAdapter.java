/*
 * Binds a list of network files to selectable list rows showing a thumbnail, the name with a size
 * in KB, the creator's cached name and the creation date. A check mark is shown for each file
 * found in the caller's selectedFiles list. The adapter keeps both list objects, so the caller
 * changes the selection and then refreshes the view to update the check marks.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class NetFileAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<FilePO> files;
    ArrayList<FilePO> selectedFiles;

    public NetFileAdapter(Context context, ArrayList<FilePO> filePOs, ArrayList<FilePO> selectedFiles) {
        mContext = context;
        files = filePOs;
        this.selectedFiles = selectedFiles;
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
        NetFileViewHolder vh;
        if (convertView == null) {
            // A new row is inflated and its views are cached in the tag; a recycled row reuses
            // that holder.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_net_file_item, null);
            vh = new NetFileViewHolder();
            vh.thumbnailView = (ImageView) convertView.findViewById(R.id.file_thumbnail);
            vh.nameView = (TextView) convertView.findViewById(R.id.file_name);
            vh.creatorView = (TextView) convertView.findViewById(R.id.file_creator);
            vh.createDateView = (TextView) convertView.findViewById(R.id.file_create_date);
            vh.checkView = (ImageView) convertView.findViewById(R.id.file_ischeck);
            convertView.setTag(vh);
        } else {
            vh = (NetFileViewHolder) convertView.getTag();
        }
        // The default icon is set before the async load so a recycled row does not show the old
        // thumbnail.
        vh.thumbnailView.setImageResource(R.drawable.mx_default_icon_attach);

        // The thumbnail path is always prefixed with the server host here, without checking
        // whether it is empty or already absolute.
        ImageLoader.getInstance().displayImage(
                MXKit.getInstance().getKitConfiguration().getServerHost() + fp.getThumbnail_url(),
                vh.thumbnailView,
                null,
                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
        // The size is divided by 1000 using long division, so 1500 bytes shows as 1KB and 999
        // bytes shows as 0KB.
        vh.nameView.setText(fp.getName() + "(" + (fp.getSize() / 1000L) + "KB)");
        CachePerson p = PersonCache.getInstance().getPerson(mContext, fp.getCreator_id());
        if (p != null) vh.creatorView.setText(p.getName());
        else vh.creatorView.setText("");
        String date = DateUtils.formatDateString(fp.getCreated_at(), mContext.getString(R.string.mx_date_format_y_m_d));
        vh.createDateView.setText(date);
        // Selection is tested with List.contains, which compares with equals, so the check mark
        // depends on how FilePO defines equality.
        if (selectedFiles.contains(fp)) {
            vh.checkView.setVisibility(View.VISIBLE);
        } else {
            vh.checkView.setVisibility(View.GONE);
        }
        return convertView;
    }

    class NetFileViewHolder {
        ImageView thumbnailView;
        TextView nameView;
        TextView creatorView;
        TextView createDateView;
        ImageView checkView;
    }
}
