/*
 * Binds network files to rows that show the thumbnail, name, size, where the file was shared, the
 * creation date and its download state. Binding also records an original type and id on each file,
 * using the same codes that DownloadedFileAdapter reads. A click opens the file's web preview,
 * passes the file to a registered listener, or starts a download. startDownload attaches a
 * TransferListener whose callbacks set the file's status and redraw the list. Follow toggling and
 * long clicks report back through notifyDataSetChanged and an optional Handler.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.util.FileStatus;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class NetFileComplexAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<FilePO> files;
    /**
     * Receives a message for each long click when long clicks are enabled; stays null until
     * setHandler is called.
     */
    private Handler handler = null;
    /**
     * When false, getView removes any long-click listener from recycled rows.
     */
    private boolean longClickEnabled = false;
    /**
     * When set, it handles clicks on files that have a web preview URL, provided downloads are
     * allowed.
     */
    private OnFileClickListener fileClickListener;

    public NetFileComplexAdapter(Context context, ArrayList<FilePO> filePOs) {
        mContext = context;
        files = filePOs;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setLongClickEnabled(boolean longClickEnabled) {
        this.longClickEnabled = longClickEnabled;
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

    //change file follow state
    public void toggleFollow(final FilePO file, final boolean isFollowed) {
        // The request asks for the opposite of the current state, and isFollowed is captured so
        // the callback knows which toast to show and which value to store.
        new FileApi().followFile(file.getId(), !isFollowed,
                new ToastCallBack(mContext, true, mContext.getString(R.string.mx_warning_dialog_title), mContext.getString(R.string.mx_warning_dialog_in_progress)) {
                    @Override
                    public void success(Object info) {
                        /*notify user about the operation complete*/
                        UiHelper.showToast(mContext, isFollowed ? mContext.getResources().getString(R.string.mx_circle_unfollowed) : mContext.getResources().getString(R.string.mx_circle_followed), Toast.LENGTH_SHORT);
                        // The local flag is changed only after the server reports success, and the
                        // redraw shows the new state.
                        file.setIs_followed_by(!isFollowed);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                        /*not retry operation*/
                    }
                });

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final FilePO fp = files.get(position);
        NetFileComplexViewHolder vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_net_file_complex_item, null);
            vh = new NetFileComplexViewHolder();
            vh.thumbnailView = (ImageView) convertView.findViewById(R.id.file_thumbnail);
            vh.nameView = (TextView) convertView.findViewById(R.id.file_name);
            vh.sizeView = (TextView) convertView.findViewById(R.id.file_size);

            vh.creatorView = (TextView) convertView.findViewById(R.id.file_creator);
            vh.createDateView = (TextView) convertView.findViewById(R.id.file_create_date);
            vh.checkView = (ImageView) convertView.findViewById(R.id.file_ischeck);
            vh.downloadedFlagView = (ImageView) convertView.findViewById(R.id.file_downloaded_flag);
            vh.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            convertView.setTag(vh);
        } else {
            vh = (NetFileComplexViewHolder) convertView.getTag();
        }
        // The default icon is reset before the async load so a recycled row does not flash the
        // previous thumbnail.
        vh.thumbnailView.setImageResource(R.drawable.mx_default_icon_attach);
        ImageLoader.getInstance().displayImage(
                MXKit.getInstance().getKitConfiguration().getServerHost() + fp.getThumbnail_url(),
                vh.thumbnailView,
                null,
                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
        vh.nameView.setText(fp.getName());
        vh.sizeView.setText(UiHelper.formatFileSize(fp.getSize()));
        CacheManager cm = CacheManager.getInstance();
        // The creator view is made visible on each bind because the layout may reuse a row whose
        // view was changed.
        vh.creatorView.setVisibility(View.VISIBLE);
        // A conversation id takes priority over a group id. Both set the original type and id on
        // the file, so a later download keeps its origin.
        if (!TextUtils.isEmpty(fp.getConversation_id())) {
            String strConversationId = fp.getConversation_id();
            fp.setOriginal_id(strConversationId);
            // The id string is parsed as an int, and the conversation is looked up for the current
            // identity.
            Conversation cn = DBStoreHelper.getInstance(mContext).getConversationById(Integer.parseInt(strConversationId), cm.getUserAccount().getCurrentIdentity().getId());
            if (cn != null) {
                if (cn.isMultiUser()) {
                    // Code 1 marks a group conversation; an unnamed group falls back to the other
                    // participant's user name.
                    fp.setOriginal_type(String.valueOf(1));
                    String conversationName = cn.getName();
                    if (TextUtils.isEmpty(conversationName)) {
                        vh.creatorView.setText(String.format(mContext.getString(R.string.mx_my_loadup_conversation_multi), cn.getInterlocutor_user_name()));
                    } else
                        vh.creatorView.setText(String.format(mContext.getString(R.string.mx_my_loadup_conversation_multi), cn.getName()));
                } else {
                    if (cn.isOCUConversation()) {
                        // Code 3 marks an OCU conversation, and code 2 below marks a one-to-one
                        // chat.
                        fp.setOriginal_type(String.valueOf(3));
                        vh.creatorView.setText(String.format(mContext.getString(R.string.mx_my_loadup_conversation_ocu), cn.getInterlocutor_user_name()));
                    } else {
                        fp.setOriginal_type(String.valueOf(2));
                        vh.creatorView.setText(String.format(mContext.getString(R.string.mx_my_loadup_conversation_to), cn.getInterlocutor_user_name()));
                    }
                }
            } else {
                // A conversation missing from the local store leaves the original type unchanged
                // and shows the unknown-conversation text.
                vh.creatorView.setText(mContext.getString(R.string.mx_my_loadup_unknow_conversation));
            }
        } else if (!TextUtils.isEmpty(fp.getGroup_id())) {
            // Code 4 marks a circle, and the group id doubles as the original id used for the
            // group lookup.
            fp.setOriginal_type(String.valueOf(4));
            fp.setOriginal_id(String.valueOf(fp.getGroup_id()));
            GroupPO group = findGroupById(fp.getOriginal_id());
            if (group != null) {
                vh.creatorView.setText(String.format(mContext.getString(R.string.mx_my_loadup_circle), group.getName()));
            } else
                vh.creatorView.setText(mContext.getString(R.string.mx_my_loadup_unknow_circle));
        } else {
            vh.creatorView.setText(mContext.getString(R.string.mx_my_loadup_unknow));
        }
        String date = DateUtils.formatDateString(fp.getCreated_at(), mContext.getString(R.string.mx_date_format_y_m_d));
        vh.createDateView.setText(date);

        FileDownloadManager2 fdm = FileDownloadManager2.getInstance(mContext);
        // The download manager's status decides which of the downloaded flag and the progress bar
        // is visible; any other status hides both.
        FileStatus fs = fdm.getFileStatus(fp);
        switch (fs) {
            case UNDOWNLOAD:
                vh.downloadedFlagView.setVisibility(View.GONE);
                vh.progressBar.setVisibility(View.GONE);
                break;
            case DOWNLOADING:
                vh.downloadedFlagView.setVisibility(View.GONE);
                vh.progressBar.setVisibility(View.VISIBLE);
                break;
            case DOWNLOADED:
                vh.downloadedFlagView.setVisibility(View.VISIBLE);
                vh.progressBar.setVisibility(View.GONE);
                break;
            default:
                vh.downloadedFlagView.setVisibility(View.GONE);
                vh.progressBar.setVisibility(View.GONE);
                break;
        }


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Worked cases: if downloads are forbidden, a file with a preview URL opens in the
                // web view and any other file does nothing. If downloads are allowed but there is
                // no preview URL or no listener, a preview URL still opens the web view, and
                // otherwise a download starts. Only when downloads are allowed, a preview URL
                // exists and a listener is set does the listener get the click.
                if (MXKit.getInstance().getKitConfiguration().isFileDownloadForbidden() ||
                        TextUtils.isEmpty(fp.getOwa_url()) ||
                        fileClickListener == null) {
                    if(!TextUtils.isEmpty(fp.getOwa_url())){
                        String url = MXKit.getInstance().getKitConfiguration().getServerHost() + fp.getOwa_url();
                        MXWebActivity.loadUrl(mContext, url);
                    }else if (!MXKit.getInstance().getKitConfiguration().isFileDownloadForbidden()) {
                        startDownload(vh.progressBar, fp);
                    }
                } else if (fileClickListener != null) {
                    fileClickListener.onFileClick(vh.progressBar, fp);
                }
            }
        });

        // The listener is set or cleared on every bind, because a recycled row keeps whatever
        // listener it was last given.
        if (longClickEnabled) {
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (handler != null) {
                        // The message has what 0 and the row position as a string in obj, so the
                        // handler must parse it back to find the file.
                        Message msg = handler.obtainMessage(0, String.valueOf(position));
                        handler.sendMessage(msg);
                    }
                    // Returning true consumes the long press so the normal click listener does not
                    // also fire.
                    return true;
                }
            });
        } else {
            convertView.setOnLongClickListener(null);
        }

        return convertView;
    }

    /**
     * 开始下载文件
     */
    public void startDownload(final ProgressBar progressBar, final FilePO fp) {
        // A file already downloaded is opened from the download root joined with its name; nothing
        // is downloaded again.
        FileStatus status = FileDownloadManager2.getInstance(mContext).getFileStatus(fp);
        if (status == FileStatus.DOWNLOADED) {
            String downloadUrl = fp.getDownload_url();

            FileViewer fv = new FileViewer(mContext);
            fv.open(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + fp.getName(), fp.getCatalog(),
                    fp.getContent_type(), downloadUrl, mContext);

        } else {

            // The listener is attached to the file before the download is requested, so that
            // start, progress, error and completion all reach this row's state.
            fp.setListener(new TransferListener() {

                @Override
                public void progress(long total, long size) {

                    Log.d("FileComplexAdapter", "total:" + total + ",size=" + size);
                    // A zero size returns early, so the division below never divides by zero.
                    if (size == 0) return;
                    progressBar.incrementProgressBy(1);
                    progressBar.setMax(100);
                    double percent = 0;
                    if (size != 0) {
                        // The percent uses long arithmetic, so total 50 with size 200 gives 25,
                        // and the bar is then set to 25 out of 100.
                        percent = ((total * 100) / size);
                    }
                    progressBar.setProgress((int) percent);

                }

                @Override
                public void error(String msg) {
                    // On failure the file goes back to not downloaded, and the redraw hides the
                    // progress bar again.
                    fp.setStatus(FileStatus.UNDOWNLOAD);
                    NetFileComplexAdapter.this.notifyDataSetChanged();

                }

                @Override
                public void completed() {
                    // On completion the status is marked first, a toast names the file, the file
                    // opens from the same local path used for downloaded files, and the list
                    // redraws to show the downloaded flag.
                    fp.setStatus(FileStatus.DOWNLOADED);
                    UiHelper.showToast(mContext, fp.getName()
                            + mContext.getResources().getString(R.string.mx_notification_file_download_complete_message), Toast.LENGTH_SHORT);

                    String downloadUrl = fp.getDownload_url();

                    FileViewer fv = new FileViewer(mContext);
                    fv.open(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + fp.getName(), fp.getCatalog(),
                            fp.getContent_type(), downloadUrl, mContext);
                    NetFileComplexAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void start() {
                    // Marking the file as downloading and redrawing makes getView show the
                    // progress bar on this row.
                    fp.setStatus(FileStatus.DOWNLOADING);
                    NetFileComplexAdapter.this.notifyDataSetChanged();
                }
            });
            // The download root is passed as the destination, which matches the path that
            // FileViewer opens afterwards.
            FileDownloadManager2.getInstance(mContext).downloadConfirmed(fp,
                    MXKit.getInstance().getKitConfiguration().getDownloadFileRoot());

        }
    }

    /**
     * Returns a group only when its id is both among the current identity's display groups and a
     * key in the cached group map.
     */
    private GroupPO findGroupById(String groupId) {
        HashMap<String, GroupPO> displayableGroups = CacheManager.getInstance().getGroups();
        ArrayList<String> displaygroupIds = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getDisplayGroups();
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
     * A listener set here takes over clicks on files with a web preview URL, but only while
     * downloads are allowed.
     */
    public void setOnFileClickListener(OnFileClickListener fileClickListener) {
        this.fileClickListener = fileClickListener;
    }

    /**
     * Caches each row's views in its tag; checkView is looked up but this adapter never changes
     * it.
     */
    class NetFileComplexViewHolder {
        ProgressBar progressBar;
        ImageView thumbnailView;
        TextView nameView;
        TextView sizeView;
        TextView creatorView;
        TextView createDateView;
        ImageView checkView;
        ImageView downloadedFlagView;
    }
}
