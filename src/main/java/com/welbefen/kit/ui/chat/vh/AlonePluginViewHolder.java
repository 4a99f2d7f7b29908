/*
 * Provides a fixed row layout for standalone plugin messages and leaves the plugin's own view and
 * the init binding to subclasses. createCurrentView inflates the row and caches its parts in
 * protected fields, which init and addPluginView then use. addPluginView does nothing until
 * createCurrentView has filled pluginContent.
 */
package com.welbefen.kit.ui.chat.vh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welbefen.kit.R;
import com.welbefen.kit.ConversationItemHolder;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.List;

public abstract class AlonePluginViewHolder extends ConversationItemHolder {

    protected View currentView = null;

    protected LinearLayout pluginContent = null;

    protected LinearLayout mx_message_descript_header;

    protected Boolean isselected=false;

    @Override
    public final View createCurrentView(Context context) {
        // Inflated with a null parent, so the root's layout parameters are not resolved against a
        // container; the method is final, so every subclass shares this layout.
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_plugin_alone, null);
        mx_message_descript_header=(LinearLayout)currentView.findViewById(R.id.mx_message_descript_header);
        pluginContent = (LinearLayout)currentView.findViewById(R.id.plugin_content);

        imgbtn_message_selected = (ImageButton)currentView.findViewById(R.id.message_forward_selected);

        forwardView = currentView.findViewById(R.id.forward_click_view);

        return currentView;
    }


    protected void addPluginView(View pluginView) {

        // Replaces any earlier child, so the container holds at most one plugin view; a null view
        // leaves the old one in place.
        if (pluginContent != null && pluginView != null) {
            pluginContent.removeAllViews();
            pluginContent.addView(pluginView);

        }
    }

    protected ImageButton imgbtn_message_selected=null;

    protected OnSelectedListener mOnselectedListener;

    protected   View forwardView =null;

    public abstract void init(Context currentContext, int index, List<ConversationMessage> messages, final Boolean forwardflag);
}
