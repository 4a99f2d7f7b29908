/*
 * Renders video-call status messages and never sends any. The body is parsed as JSON, and a null
 * or unparsable body yields a null view. The creator id is compared with the current user from
 * MXAPI to choose a direction icon. The text shows the call duration if one is present, and
 * otherwise a status string chosen by chat_video_code together with that direction.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;

public class VideoCallStatusPlugin extends MXChatPlugin {
    @Override
    public View getPluginView(final Context context, String messageBody) {
        JSONObject jsonObject = null;
        try {
            // A parse failure is only logged. jsonObject then stays null and the method returns a
            // null view.
            jsonObject = JSONObject.parseObject(messageBody);
        } catch (Exception e) {
            e.printStackTrace();
        }
        View parentView = null;
        if (jsonObject != null) {
            parentView = LayoutInflater.from(context).inflate(R.layout.mx_video_status_from, null);
            TextView statusTV = (TextView) parentView.findViewById(R.id.tv_mx_video_status_name);
            ImageView fromIcon = (ImageView) parentView.findViewById(R.id.icon_mx_video_status_from);
            ImageView toIcon = (ImageView) parentView.findViewById(R.id.icon_mx_video_status_to);
            // getIntValue gives 0 when the key is missing, and getNameValue returns null for code
            // 0.
            int code = jsonObject.getIntValue("chat_video_code");
            String videoLength = jsonObject.getString("chat_video_duration");
            boolean showFrom = false;
            int currentUserId = MXAPI.getInstance(context).currentUser().getId();
            if (jsonObject.containsKey("chat_video_creator_id")) {
                int creatorId = jsonObject.getIntValue("chat_video_creator_id");
                // The repeated containsKey check is always true here. When the creator is the
                // current user, the "to" icon shows and showFrom is true.
                if (jsonObject.containsKey("chat_video_creator_id") && creatorId == currentUserId) {
                    fromIcon.setVisibility(View.GONE);
                    toIcon.setVisibility(View.VISIBLE);
                    showFrom = true;
                } else {
                    fromIcon.setVisibility(View.VISIBLE);
                    toIcon.setVisibility(View.GONE);
                    showFrom = false;
                }
            }
            // Without a creator id, both icons keep their layout visibility and showFrom stays
            // false. A duration such as 00:35 displays as the video-time string followed by 00:35,
            // and the code is not used.
            if (!TextUtils.isEmpty(videoLength)) {
                statusTV.setText(context.getString(R.string.chat_video_status_video_time) + " " + videoLength);
            } else {
                statusTV.setText(getNameValue(context, code, showFrom));
            }
            // The empty listener makes the row clickable and takes its taps without doing
            // anything.
            parentView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 点击状态消息不做处理
                }
            });
        }
        return parentView;
    }

    /**
     * Left empty because this plugin only displays status messages.
     */
    @Override
    public void createPluginMessage(Context context, MXChatPluginMessageSender sender) {
    }

    /**
     * createdByCurrentUser is true when the current user created the call. Codes 201 and 101 map to
     * the same pair of strings. For code 100 the "others" string is on the false branch instead.
     * Any other code returns null.
     */
    private String getNameValue(Context context, int code, boolean createdByCurrentUser) {
        // For example, code 200 from a call the current user created shows
        // chat_video_status_others_refused.
        if (code == 200) {
            if (createdByCurrentUser) {
                return context.getString(R.string.chat_video_status_others_refused);
            } else {
                return context.getString(R.string.chat_video_status_refused);
            }
        } else if (code == 201) {
            if (createdByCurrentUser) {
                return context.getString(R.string.chat_video_status_others_no_reply);
            } else {
                return context.getString(R.string.chat_video_status_no_reply);
            }
        } else if (code == 100) {
            if (createdByCurrentUser) {
                return context.getString(R.string.chat_video_status_canceled);
            } else {
                return context.getString(R.string.chat_video_status_others_canceled);
            }
        } else if (code == 101) {
            if (createdByCurrentUser) {
                return context.getString(R.string.chat_video_status_others_no_reply);
            } else {
                return context.getString(R.string.chat_video_status_no_reply);
            }
        }
        return null;
    }
}
