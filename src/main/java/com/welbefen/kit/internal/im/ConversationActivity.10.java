package com.welbefen.kit.internal.im;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MessageListAdapter2;
import com.welbefen.kit.MessageSendManager;
import com.welbefen.kit.UploadAttachment;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuMenu;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.ui.widget.OcuMenuView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConversationActivity extends BaseActivity implements SensorEventListener {

    private Conversation mConversation;

    private ImageView addIcon = null;

    private ConversationEditText inputEditText = null;

    private List<ConversationMessage> messages = new ArrayList<ConversationMessage>();

    private MessageListAdapter2 messageAdapter;

    private List<ConversationMessage> displayedMessages = new ArrayList<ConversationMessage>();

    private long lastSendTime;

    // Holds the activity weakly so pending send callbacks do not keep it alive.
    static final class ConversationCallback implements MessageSendManager.FileProgressListener {

        private WeakReference<ConversationActivity> weakReference;

        public ConversationCallback(ConversationActivity conversationActivity) {
            weakReference = new WeakReference<ConversationActivity>(conversationActivity);
        }

        @Override
        public void onNewConversationSuccess(Conversation conversation) {
            long sendSuccessTime = System.currentTimeMillis();
            HashMap eventAttributes = new HashMap();
            // Send duration measured from lastSendTime, which must be set when the send starts,
            // and reported as the "mx_im_send" event.
            long spendTime = DateUtils.differenceMillis(Long.valueOf(sendSuccessTime),
                    Long.valueOf(weakReference.get().lastSendTime));
            MXKit.getInstance().callBackCountDurationEvent(weakReference.get(),
                    "mx_im_send", eventAttributes, spendTime);
            // The new conversation is stored before its id is published to AppSessionState and
            // before messages reload, since both read mConversation.
            weakReference.get().mConversation = conversation;
            weakReference.get().forceRefreshFlag = false;
            // The current key is cleared before the new conversation id is set, so it is not left
            // holding the key of the previous state.
            AppSessionState.getInstance().clearCurrentKey();
            AppSessionState.getInstance().setCurrentConversationId(
                    weakReference.get().mConversation.getConversation_id());
            weakReference.get().loadInitialMessages();
            // Marked in progress only after the reload has been started.
            AppSessionState.getInstance().markInProgress();
        }

        @Override
        public void onMessageSendFail(final MXError mxError) {
            // Send callbacks can arrive off the UI thread, so the toast and adapter refresh are
            // posted to it.
            weakReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Toasts only when the error carries a non-empty message; the list is
                    // refreshed either way.
                    if (mxError != null && mxError.getMessage() != null &&
                            !"".equals(mxError.getMessage())) {
                        UiHelper.showToast(weakReference.get(), mxError.getMessage(),
                                Toast.LENGTH_SHORT);
                    }
                    if (weakReference.get().messageAdapter != null) {
                        // Rebuilds the visible list as a copy of messages, so entries that exist
                        // only in displayedMessages are dropped after a failed send.
                        weakReference.get().displayedMessages.clear();
                        weakReference.get().displayedMessages.addAll(
                                weakReference.get().messages);
                        weakReference.get().messageAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onMessageReplySuccess(Conversation conversation) {
            long sendSuccessTime = System.currentTimeMillis();
            HashMap eventAttributes = new HashMap();
            long spendTime = DateUtils.differenceMillis(Long.valueOf(sendSuccessTime),
                    Long.valueOf(weakReference.get().lastSendTime));
            MXKit.getInstance().callBackCountDurationEvent(weakReference.get(),
                    "mx_im_send", eventAttributes, spendTime);
            // A reply keeps the existing mConversation and session id; only the message list is
            // reloaded.
            weakReference.get().loadInitialMessages();
            AppSessionState.getInstance().markInProgress();
        }

        @Override
        public void onFileProgressUpdate(ConversationMessage message, UploadAttachment uploadFileInfo) {
            weakReference.get().messageAdapter.notifyDataSetChangedDelayed(message,
                    uploadFileInfo);
        }
    }

    private boolean forceRefreshFlag = false;

    /**
     * Handles taps in an OCU submenu; position indexes menu.getSubMenus() directly, so that list
     * must match the order shown.
     */
    class SubMenuItemClickListener implements AdapterView.OnItemClickListener {

        private ConversationOcuMenu menu;

        private OcuMenuView subMenuView;

        public SubMenuItemClickListener(ConversationOcuMenu menu, OcuMenuView view) {
            this.menu = menu;
            this.subMenuView = view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ConversationOcuMenu subMenu = menu.getSubMenus().get(position);
            // Types other than 1, 2 and 3 do nothing, but the submenu is still hidden.
            switch (subMenu.getMenu_type()) {
                case 1:
                    requestOcuMenu(subMenu);
                    break;
                case 2:
                    openMenuUrl(subMenu);
                    break;
                case 3:
                    // Text menu: open the input area and prefill it with the menu's content
                    if (subMenu.getContent() != null) {
                        if (addIcon != null) {
                            addIcon.performClick();
                        }
                        if (inputEditText != null) {
                            inputEditText.setText("");
                            inputEditText.setText(subMenu.getContent());
                            // Puts the cursor after the prefilled text.
                            inputEditText.setSelection(subMenu.getContent().length());
                        }
                    }
                    break;
            }
            subMenuView.hideSubMenu();
        }
    }
}
