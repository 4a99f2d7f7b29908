/*
 * Renders an incoming plugin message whose body text is JSON holding a "key" that names a
 * registered chat plugin and a "data" payload. The plugin turns that payload into the content
 * view. init resets the sender header, clears the content container, parses the body, and looks up
 * the plugin through MXUIEngine's chat manager. It then styles the container by key: "red_packet"
 * gets labels, an icon, a tap that launches a URL, and a pressed/normal background built once two
 * asynchronous image loads have both finished; "contact_card", "chat_video_status" and every other
 * key each get their own background and width. getDisableItems reads the same key to choose which
 * item labels to disable.
 */
package com.welbefen.kit;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.RedPacketMessage;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.chat.vh.receive.ReceivePluginViewHolder;
import com.mx.google.gson.Gson;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public final class ReceivePluginHolder extends ReceivePluginViewHolder {
  private View currentView = null;

  private LinearLayout mx_message_descript_header = null;

  private ImageView avatarView = null;

  private TextView senderNameView = null;

  private LinearLayout pluginDetailsLayout = null;

  private LinearLayout pluginContentLayout = null;

  private ImageButton imgbtn_message_selected = null;

  private Boolean isselected = false;

  private View forwardView = null;

  public ConversationItemHolder.OnSelectedListener mOnselectedListener;

  @Override
  public View createCurrentView(Context context) {
    currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_plugin_from, null);
    mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
    avatarView = (ImageView) currentView.findViewById(R.id.user_avatar);
    senderNameView = (TextView) currentView.findViewById(R.id.sender_name);
    pluginDetailsLayout = (LinearLayout) currentView.findViewById(R.id.ll_mx_conversation_message_plugin_from_details);
    pluginContentLayout = (LinearLayout) currentView.findViewById(R.id.plugin_content);
    imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
    forwardView = currentView.findViewById(R.id.forward_click_view);
    return currentView;
  }

  /**
   * Deprecation is suppressed for BitmapDrawable(Bitmap) and Resources.getDrawable(int).
   * TargetApi(16) covers View.setBackground, which first appeared in API level 16.
   */
  @SuppressWarnings("deprecation")
  @Override
  @TargetApi(16)
  public void init(final Context context, final int position, final List<ConversationMessage> conversationMessages, Boolean isStartForwarding) {
    final ConversationMessage message = conversationMessages.get(position);
    // Avatar, long-press and name are reset first so a sender missing from PersonCache cannot
    // inherit the previous binding's values.
    avatarView.setImageResource(R.drawable.mx_default_icon_avatar);
    avatarView.setOnLongClickListener(null);
    senderNameView.setVisibility(View.GONE);
    final CachePerson person = PersonCache.getInstance().getPerson(context, message.getSender_id());
    if (person != null) {
      displayUserAvatar(avatarView, person.getAvatar_url(), position);
      final String userName = person.getName();
      if (userName != null && !"".equals(userName)) {
        avatarView.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            return handleAtEvent(userName);
          }
        });
        displayUserName(senderNameView, userName);
      }
    }
    // Clearing the container first keeps plugin views from earlier bindings from stacking up in
    // the same row.
    pluginContentLayout.removeAllViews();
    JSONObject bodyJson = null;
    // A malformed body is caught and printed, leaving bodyJson null; the row then shows no plugin
    // content.
    try {
      bodyJson = JSONObject.parseObject(message.getBody_text());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A null result leaves the key unset, so only the header and forward-selection binding run.
    String key = bodyJson == null ? null : bodyJson.getString("key");
    if (key != null && !"".equals(key)) {
      // An unregistered key returns no plugin, which skips all styling and leaves the container
      // empty.
      MXChatPlugin mxChatPlugin = MXUIEngine.getInstance().getChatManager().getChatPlugin(key);
      if (mxChatPlugin != null) {
        String data = bodyJson.getString("data");
        // The plugin decides the view from the raw data string; the result is added to the
        // container only when non-null.
        View pluginView = mxChatPlugin.getPluginView(context, data);
        if (key.equals("red_packet")) {
          Gson gson = new Gson();
          // The same data string is also parsed into a RedPacketMessage to fill in the red
          // packet's labels, icon, backgrounds and launch URL.
          final RedPacketMessage redPacket = gson.fromJson(data, RedPacketMessage.class);
          final LinearLayout customBackground = (LinearLayout) pluginView.findViewById(R.id.ll_custom_bg);
          TextView tv_title = (TextView) pluginView.findViewById(R.id.tv_red_title);
          TextView tv_description = (TextView) pluginView.findViewById(R.id.tv_red_description);
          TextView tv_trademark = (TextView) pluginView.findViewById(R.id.tv_red_trademark);
          ImageView iv_icon = (ImageView) pluginView.findViewById(R.id.iv_red_icon);
          View filterView = pluginView.findViewById(R.id.filter_indicator);

          // Resource 0 removes the container's own background, so only the red packet's layout
          // supplies the look.
          pluginContentLayout.setBackgroundResource(0);
          filterView.setBackgroundResource(R.drawable.mx_pic_message_mask_from);
          if (!TextUtils.isEmpty(redPacket.getRed_packet_icon_url())) { // icon图片
            ImageLoader.getInstance().displayImage(redPacket.getRed_packet_icon_url(), iv_icon);
          }
          if (!TextUtils.isEmpty(redPacket.getRed_packet_bg_normal_url()) && !TextUtils.isEmpty(redPacket.getRed_packet_bg_selected_url())) {// 设置两种状态的背景图片
            // Slot 0 holds the normal image and slot 1 the selected one. Each load fills its slot
            // and calls applyRedPacketBackground, which waits for both, so the two loads may
            // finish in either order.
            final Drawable[] bg = {null, null};
            ImageLoader.getInstance().loadImage(redPacket.getRed_packet_bg_normal_url(), new SimpleImageLoadingListener() {
              @Override
              public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                bg[0] = new BitmapDrawable(loadedImage);
                applyRedPacketBackground(customBackground, bg);
                super.onLoadingComplete(imageUri, view, loadedImage);
              }
            });

            ImageLoader.getInstance().loadImage(redPacket.getRed_packet_bg_selected_url(), new SimpleImageLoadingListener() {
              @Override
              public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                bg[1] = new BitmapDrawable(loadedImage);
                applyRedPacketBackground(customBackground, bg);
                super.onLoadingComplete(imageUri, view, loadedImage);
              }
            });

          }
          tv_title.setText(redPacket.getRed_packet_title());
          tv_description.setText(redPacket.getRed_packet_description());
          tv_trademark.setText(redPacket.getRed_packet_trademark());

          customBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // On tap, the conversation id is appended as a query parameter to the packet's
              // launch URL before ChatController launches it.
              String url = UrlBuilder.appendQuery(redPacket.getLaunch_url(),
                      "conversation_id=" + message.getConversation_id(), false);
              ChatController.getInstance().launchPluginByUrl(context, url);
            }
          });

          // Long press is set on the custom background as well as on the plugin view added below.
          customBackground.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              return handleLongClickEvent(v.getContext(), position, message);
            }
          });
        } else if (key.equals("contact_card")) {
          // Only the background changes for contact cards. The details layout params and container
          // clickability keep whatever an earlier binding of this holder set.
          pluginContentLayout.setBackgroundResource(R.drawable.mx_chatfrom_bg_app);
        } else if(key.equals("chat_video_status")){
          Drawable drawable = context.getResources().getDrawable(R.drawable.mx_chatfrom_bg);
          pluginContentLayout.setBackground(drawable);
          // Wrap-content width lets the video status bubble size itself to its content; the
          // container is made clickable.
          LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          pluginDetailsLayout.setLayoutParams(linearParams); //使设置好的layout参数应用到控件
          pluginContentLayout.setClickable(true);
        }else {
          Drawable drawable = context.getResources().getDrawable(R.drawable.mx_chatfrom_bg_app);
          pluginContentLayout.setBackground(drawable);
          // Any other key gets a fixed width of 260 dp, converted to pixels for this device's
          // density, and a non-clickable container.
          LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(DisplayUtils.dip2px(context, 260.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
          pluginDetailsLayout.setLayoutParams(linearParams); //使设置好的layout参数应用到控件
          pluginContentLayout.setClickable(false);
        }

        if (pluginView != null) {
          pluginContentLayout.addView(pluginView);
          // Long press on the plugin view goes to the same handler as the other long-press
          // targets, using this bind's position and message.
          pluginView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              return handleLongClickEvent(v.getContext(), position, message);
            }
          });
        }
      }
    }
    displayMessageDescriptHeader(mx_message_descript_header, position, conversationMessages);
    setSelectedView(imgbtn_message_selected, forwardView, isStartForwarding);
    // Seeding from the stored forward flag makes the first tap toggle relative to the message's
    // saved state.
    isselected = conversationMessages.get(position).isForward();
    forwardView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap flips the flag, mirrors it on the button, then notifies the listener, which
        // must be set through setOnSelectedListener beforehand.
        isselected = !isselected;
        imgbtn_message_selected.setSelected(isselected);
        mOnselectedListener.onSelectedChanged(isselected);
      }
    });
  }

  /** Sets the two-state background on the target once both images have loaded. */
  @SuppressWarnings("deprecation")
  private static void applyRedPacketBackground(View target, Drawable[] bg) {
    // The first callback to arrive returns here; only the second, with both slots filled, builds
    // the drawable.
    if (bg[0] == null || bg[1] == null)
      return;
    // StateListDrawable uses the first entry whose state set matches, so order matters. Pressed
    // shows the selected image; unfocused and unpressed shows the normal one; focused shows the
    // selected one; the last entry catches any remaining unfocused state. For example, focused but
    // not pressed skips the first two entries and shows bg[1].
    StateListDrawable bacgroud = new StateListDrawable();
    bacgroud.addState(new int[]{android.R.attr.state_pressed}, bg[1]);
    bacgroud.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_pressed}, bg[0]);
    bacgroud.addState(new int[]{android.R.attr.state_focused}, bg[1]);
    bacgroud.addState(new int[]{-android.R.attr.state_focused}, bg[0]);
    target.setBackgroundDrawable(bacgroud);
  }

  public void setOnSelectedListener(ConversationItemHolder.OnSelectedListener onselectedListener) {
    this.mOnselectedListener = onselectedListener;
  }

  public void setSelectState(Boolean selectionMode, Boolean selected) {
    // This updates only the button, not isselected, so a later forward tap toggles from the value
    // seeded in init.
    if (selectionMode)
      imgbtn_message_selected.setSelected(selected);
  }

  @Override
  protected List<String> getDisableItems(Context context, ConversationMessage message) {
    // Builds the list of labels to disable from the message body; entries are matched as strings
    // from the localized resources.
    List<String> disableItems = new ArrayList<String>();
    JSONObject bodyJson = JSONObject.parseObject(message.getBody_text());
    // An unparseable body yields null rather than a list, and the superclass items are not
    // consulted in that case.
    if (bodyJson == null)
      return null;
    // Collect and copy are disabled for every plugin message whose body parses.
    disableItems.add(context.getResources().getString(R.string.mx_ask_collection_conversation_message));
    disableItems.add(context.getResources().getString(R.string.mx_ask_copy_conversation_message));
    String key = bodyJson.getString("key");
    // Red packet and "walking" messages also disable forward, cancel and more, leaving none of
    // those actions available.
    if (!TextUtils.isEmpty(key) && (key.equals("red_packet") || key.equals("walking"))) {
      disableItems.add(context.getResources().getString(R.string.mx_ask_forward_conversation_message));
      disableItems.add(context.getResources().getString(R.string.mx_ask_cancel_conversation_message));
      disableItems.add(context.getResources().getString(R.string.mx_ask_more_conversation_message));
    }
    // The superclass labels are appended after this holder's own, with no removal of duplicates.
    disableItems.addAll(super.getDisableItems(context, message));
    return disableItems;
  }
}
