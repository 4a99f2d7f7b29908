/*
 * A test screen with one button that deletes every conversation the chat manager returns. On
 * success it clears the session's conversation cache, broadcasts a refresh of the conversation
 * list and shows a success toast; on failure it shows a failure toast.
 */
package com.welbefen.kit.plugin.android.dev;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.widget.MXButton;

import java.util.List;

public class MXTestActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_activity_test);
        MXButton clear_chat = (MXButton) findViewById(R.id.clear_chat_list);

        clear_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list returned here is passed unchanged as the set of conversations to
                // delete.
                List conversationList = MXUIEngine.getInstance().getChatManager().queryConversationList(MXTestActivity.this);
                new ConversationService().deleteConversations(MXTestActivity.this, conversationList, new ToastCallBack(MXTestActivity.this, true, getResources().getString(R.string.mx_warning_dialog_title), getString(R.string.mx_dialog_delete_inprogress_please_wait)) {
                    @Override
                    public void success(Object object) {
                        // The cache is cleared before the broadcast, so any receiver that rebuilds
                        // the list reads it after the clear.
                        AppSessionState.getInstance().clearConversationCache();
                        Intent intent = new Intent("com.welbefen.action.conversationList.refresh");
                        // Only receivers that hold the app signature permission receive this
                        // refresh broadcast.
                        context.sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
                        UiHelper.showToastRes(mContext, R.string.mx_tip_handle_success, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void failure(MXError error) {
                        UiHelper.showToastRes(mContext, R.string.mx_tip_fail, Toast.LENGTH_SHORT);
                    }
                });

            }
        });


    }


}
