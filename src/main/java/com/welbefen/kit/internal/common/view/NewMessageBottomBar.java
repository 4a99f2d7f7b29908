/*
 * Bar of attachment buttons under a new-message editor, offering photo, video, mention and topic.
 * One click listener dispatches on view id, and every action starts an activity for result from
 * the host context, which must be an Activity, with its own request code (2 camera, 3 gallery, 9
 * mention, 14 topic). The host feeds the attachment count back through setAttachmentCount, which
 * disables photo and video at nine. For the camera, the bar first creates an empty timestamped
 * JPEG file and leaves it in the public targetFile, so the host can read the captured photo from
 * it when the result arrives.
 */
package com.welbefen.kit.internal.common.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.circle.CircleAtPersonActivity;
import com.welbefen.kit.internal.circle.MessageTopicChangeActivity;
import com.welbefen.kit.internal.common.GalleryGroupActivity;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewMessageBottomBar extends LinearLayout {

    /**
     * File the camera writes into; set by ready() only when external storage is mounted, and read
     * by the host after request code 2 returns.
     */
    public File targetFile;
    private String fileName;
    private View rootView = null;
    private Context mContext;
    private ImageView addAtButton = null;
    private ImageView addCameraButton;
    private ImageView addVideoButton;
    private ImageView addTopicButton;
    private LinearLayout addTopicLayout;
    /**
     * Latest count from the host, passed to the gallery so it can limit how many more images may
     * be picked.
     */
    private int attachmentCount = 0;
    private GroupPO sendGroup = null;
    /**
     * Topics passed to the topic picker; the setter replaces the list reference rather than
     * copying its contents.
     */
    private List<TopicAttachmentPO> selectedTopics = new ArrayList<TopicAttachmentPO>();

    public List<TopicAttachmentPO> getSelectTopics() {
        return selectedTopics;

    }

    public void setSelectTopics(List<TopicAttachmentPO> topics) {
        this.selectedTopics = topics;
    }

    public NewMessageBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Inflated without a parent, then added with full width and wrapping height so the
        // layout's own root params are not used.
        rootView = LayoutInflater.from(context)
                .inflate(R.layout.mx_new_message_bottombar, null);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        addView(rootView, layoutParams);

        addCameraButton = (ImageView) rootView.findViewById(R.id.add_camera);
        addVideoButton = (ImageView) rootView.findViewById(R.id.add_video);
        addTopicLayout = (LinearLayout) rootView.findViewById(R.id.add_topic_layout);
        addTopicButton = (ImageView) rootView.findViewById(R.id.add_topic);
        addAtButton = (ImageView) rootView.findViewById(R.id.add_at);

        // All four buttons share one listener, which branches on the clicked view's id.
        addCameraButton.setOnClickListener(clickListener);
        addVideoButton.setOnClickListener(clickListener);
        addTopicButton.setOnClickListener(clickListener);
        addAtButton.setOnClickListener(clickListener);

    }

    public void hideAtButton() {
        if (addAtButton != null) {
            addAtButton.setVisibility(GONE);
        }
    }

    public void hideTopicLayout(){
        if(addTopicLayout!=null){
            addTopicLayout.setVisibility(GONE);
        }
    }

    public void setSendGroup(GroupPO sendGroup) {
        this.sendGroup = sendGroup;
    }

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();
            // Choice index 0 takes a photo; any other index opens the gallery.
            if (id == R.id.add_camera) {// 选择照片
                new AlertDialog.Builder(mContext).setTitle(R.string.mx_dialog_title_send_photo)
                        .setItems(new String[] {
                                mContext.getResources()
                                        .getString(R.string.mx_dialog_content_send_photo_take),
                                mContext.getResources()
                                        .getString(R.string.mx_dialog_content_send_photo_gallery) },
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            openCamera();
                                        } else {
                                            openGallery();
                                        }
                                    }
                                })
                        .show();

            } else if (id == R.id.add_video) {// 选择视频
                UiHelper.showVideoSourceDialog(mContext);
            } else if (id == R.id.add_audio) {// 选择音频
                UiHelper.showVoiceSourceDialog(mContext);
            } else if (id == R.id.add_at) {
                // Inside a group that is neither the main group nor a public group, members are
                // picked from that group; otherwise the multi-choice contacts picker is used. Both
                // return under request code 9.
                if (sendGroup != null && !sendGroup.isMain() && !sendGroup.isPublic_group()) {
                    Intent intent = new Intent(mContext, CircleAtPersonActivity.class);
                    intent.putExtra("group_object", sendGroup);
                    ((Activity) mContext).startActivityForResult(intent, 9);
                } else {
                    MXContactsActivity.startContactActivityForResult((Activity) mContext, new ContactsParams.Builder()
                            .setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE)
                            .build(mContext), 9);
                }
            } else if (id == R.id.add_topic) {
                Intent intent = new Intent(mContext, MessageTopicChangeActivity.class);
                // The cast requires the stored list to be Serializable; the default ArrayList is.
                intent.putExtra("topics", (Serializable) getSelectTopics());
                intent.putExtra("current_page_type", 0);
                ((Activity) mContext).startActivityForResult(intent, 14);

            }
        }
    };

    /**
     * Names the file "<current millis>.<suffix>" inside the kit's image engine path. It returns
     * early, leaving targetFile unassigned, when storage is not mounted, and a failed
     * createNewFile is only logged.
     */
    private void ready(String suffix) {
        fileName = System.currentTimeMillis() + "." + suffix;
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) { return; }

        targetFile = new File(MXKit.getInstance()
                .getKitConfiguration()
                .getImageEnginePath(), fileName);

        try {
            targetFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 选择图片的流程
    private void openGallery() {
        // Passes the current attachment count under INTENT_KEY_CURRENT_ATTACHMENTS_SIZE; results
        // come back under request code 3.
        Intent intent = new Intent(mContext, GalleryGroupActivity.class);
        intent.putExtra("INTENT_KEY_CURRENT_ATTACHMENTS_SIZE", attachmentCount);
        ((Activity) mContext).startActivityForResult(intent, 3);
    }

    private void openCamera() {
        ready("jpg");
        // No file means no mounted storage, so the camera is not launched.
        if (targetFile == null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to targetFile through a file Uri instead of returning a
        // thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(targetFile));
        ((Activity) mContext).startActivityForResult(intent, 2);
    }

    /**
     * Disabling swaps in the grey icons as well, so the state is visible and clicks are ignored.
     */
    private void setPhotoVideoEnabled(boolean enabled) {
        if (addCameraButton != null) {
            addCameraButton.setEnabled(enabled);
            if (enabled) {
                addCameraButton.setImageResource(R.drawable.mx_new_message_bottom_camera);
            } else {
                addCameraButton.setImageResource(R.drawable.mx_icon_sns_photo_disable);
            }
        }

        if (addVideoButton != null) {
            addVideoButton.setEnabled(enabled);
            if (enabled) {
                addVideoButton.setImageResource(R.drawable.mx_new_message_bottom_video);
            } else {
                addVideoButton.setImageResource(R.drawable.mx_icon_sns_video_disable);
            }
        }

    }

    /**
     * Nine is the cap, e.g. a count of 9 or more disables photo and video, while 8 enables them
     * again.
     */
    public void setAttachmentCount(int attachment_count) {// 限制九张图
        this.attachmentCount = attachment_count;
        if (attachment_count >= 9) {
            setPhotoVideoEnabled(false);
        } else {
            setPhotoVideoEnabled(true);
        }
    }
}
