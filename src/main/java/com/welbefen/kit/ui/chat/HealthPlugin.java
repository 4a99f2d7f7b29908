/*
 * Displays health-related chat messages. getPluginView reads a JSON payload whose "type" selects a
 * "like" card or a "ranking" card. It first requires a logged-in identity, then loads the
 * conversation named by conversation_id for that identity from the local database. It also looks
 * up the conversation's ocu info. Tapping either card launches the ocu's app and passes along the
 * raw payload. If no ocu id is known, the tap shows an install prompt instead. createPluginMessage
 * does nothing, so this plugin only renders messages.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.AvatarLoader;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.mx.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 发送健康消息.
 */
public class HealthPlugin extends MXChatPlugin {

    /**
     * Created once per plugin and shared by every view it builds. Avatars are cached in memory and
     * on disk, and the default avatar is shown for an empty URI or a failed load.
     */
    private DisplayImageOptions options;

    public HealthPlugin() {
        // The rounded displayer is given a radius of 200, which draws the avatars as rounded
        // images.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).showImageForEmptyUri(R.drawable.mx_default_icon_avatar)
                .showImageOnFail(R.drawable.mx_default_icon_avatar)
                .displayer(new RoundedBitmapDisplayer(200)).build();// 设置成圆角图片
    }

    @Override
    public View getPluginView(final Context context, final String param) {
        // 当前用户
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        // Without a logged-in identity there is no scope for the conversation lookup, so no view
        // is returned.
        if (userAccount == null || userAccount.getCurrentIdentity() == null) {
            return null;
        }
        // 获取当前用户的identifyId
        int identifyId = userAccount.getCurrentIdentity().getId();

        View view = null;

        JSONObject dataJson = null;

        try {
            dataJson = JSONObject.parseObject(param);
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed JSON gives a null view instead of throwing.
            return null;
        }

        String type = dataJson.getString("type");

        // conversation_id must be present, because getInteger returns an Integer that is unboxed
        // into an int here.
        int conversationId = dataJson.getInteger("conversation_id");

        DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);

        // The conversation is looked up for the current identity only. Its ocu id then drives the
        // ocu info lookup, which is held final for the click listeners below.
        Conversation conversation = dbHelper.getConversationById(conversationId, identifyId);
        ConversationService conversationService = new ConversationService();
        final ConversationOcuInfo ocuInfo = conversationService.getOcuInfo(context,
                conversation.getOcu_id(), identifyId);
        // Only "like" and "ranking" build a view, so any other type returns null.
        if (TextUtils.equals("like", type)) {
            view = View.inflate(context, R.layout.mx_chat_health_praise_msg_layout, null);
            ImageView userAvatar = (ImageView) view.findViewById(R.id.mx_praise_user_avatar);
            TextView tv = (TextView) view.findViewById(R.id.mx_praise_text);
            String like_avatar = dataJson.getString("like_avatar");
            String like_username = dataJson.getString("like_username");
            ImageLoader.getInstance()
                    .displayImage(AvatarLoader.getAvatarUrl(like_avatar), userAvatar, options);
            // The localized praise template is formatted with the liker's user name.
            tv.setText(String.format(context.getString(R.string.mx_chat_health_praise_text),
                    like_username));

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ocuInfo != null && !TextUtils.isEmpty(ocuInfo.getOcu_id())) {
                        NativeOperation nativeOpr = new NativeOperation();
                        nativeOpr.construct("launchApp://" + ocuInfo.getOcu_id());
                        nativeOpr.getExtParamMap().put("health_open_path", "health_ranking");
                        nativeOpr.getExtParamMap().put("ranking_param", param);
                        UrlAppLaunchHelper.getInstance().launch(context, nativeOpr, null);
                    } else {
                        UiHelper.showToast(
                                context,
                                context.getResources().getString(
                                        R.string.mx_app_store_app_install_alert), Toast.LENGTH_SHORT);
                    }
                }
            });
        } else if (TextUtils.equals("ranking", type)) {
            view = View.inflate(context, R.layout.mx_chat_health_ranking_msg_layout, null);
            TextView count = (TextView) view.findViewById(R.id.mx_chat_health_ranking_msg_num);
            TextView stepCount = (TextView) view
                    .findViewById(R.id.mx_chat_health_ranking_msg_step_count);
            ImageView userAvatar = (ImageView) view.findViewById(R.id.mx_ranking_champion_user_avatar);
            TextView tv = (TextView) view.findViewById(R.id.mx_ranking_champion_text);
            TextView tv_message = (TextView) view.findViewById(R.id.mx_chat_health_ranking_text);
            TextView tv_step = (TextView) view.findViewById(R.id.mx_chat_health_step_text);

            // The ranking card reads the keys "ranking", "step", "champion_avatar" and "date". The
            // ranking value is later trimmed, so it must be present.
            String rank_sort = dataJson.getString("ranking");
            String step_count = dataJson.getString("step");
            String champion_avatar = dataJson.getString("champion_avatar");
            String date = dataJson.getString("date");

            count.setText(rank_sort);
            stepCount.setText(step_count);

            ImageLoader.getInstance().displayImage(AvatarLoader.getAvatarUrl(champion_avatar), userAvatar, options);

            tv.setText(String.format(context.getString(R.string.mx_chat_health_ranking_text), date));

            // 判断字图片长度
            if (rank_sort.trim().length() > 4) {
                count.setTextColor(context.getResources().getColor(R.color.mx_health_bigger_text_color));
                stepCount.setTextColor(context.getResources().getColor(R.color.mx_health_bigger_text_color));
                tv.setTextColor(context.getResources().getColor(R.color.mx_health_bigger_text_color));
                tv_message.setTextColor(context.getResources().getColor(R.color.mx_health_bigger_text_color));
                tv_step.setTextColor(context.getResources().getColor(R.color.mx_health_bigger_text_color));
            } else {
                count.setTextColor(context.getResources().getColor(R.color.mx_health_smaller_text_color));
                stepCount.setTextColor(context.getResources().getColor(R.color.mx_health_smaller_text_color));
                tv.setTextColor(context.getResources().getColor(R.color.mx_health_smaller_text_color));
                tv_message.setTextColor(context.getResources().getColor(R.color.mx_health_smaller_text_color));
                tv_step.setTextColor(context.getResources().getColor(R.color.mx_health_smaller_text_color));
            }

            // The tap behaves exactly like the like card: it opens the health ranking page with
            // the same payload, or shows the install prompt.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ocuInfo != null && !TextUtils.isEmpty(ocuInfo.getOcu_id())) {
                        NativeOperation nativeOpr = new NativeOperation();
                        nativeOpr.construct("launchApp://" + ocuInfo.getOcu_id());
                        nativeOpr.getExtParamMap().put("health_open_path", "health_ranking");
                        nativeOpr.getExtParamMap().put("ranking_param", param);
                        UrlAppLaunchHelper.getInstance().launch(context, nativeOpr, null);
                    } else {
                        UiHelper.showToast(
                                context,
                                context.getResources().getString(
                                        R.string.mx_app_store_app_install_alert), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Left empty, so this plugin never creates outgoing messages and the sender is not used.
     */
    @Override
    public void createPluginMessage(Context context, MXChatPluginMessageSender sender) {
    }
}
