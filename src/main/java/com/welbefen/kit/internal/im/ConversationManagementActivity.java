/*
 * Manages one group conversation passed in the intent. A switch sets whether invitations need
 * confirmation: each change is saved to the local store and then sent to the server. A row opens a
 * person picker for a result, and the chosen person is sent to the server as the new admin.
 * Leaving by the back button or the back key returns the conversation id as the result, and a
 * successful admin change also returns the chosen user id.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.im.Conversation;

import java.io.Serializable;
import java.util.List;

public class ConversationManagementActivity extends BaseActivity {

    /**
     * Request code that ties the picker's result in onActivityResult to the admin transfer.
     */
    private static final int REQUEST_NEW_ADMIN = 1001;
    private Conversation mConversation;
    private TextView titleView;
    private ImageButton backButton;
    private Switch inviteSwitch;
    private LinearLayout adminTransferLayout;
    /**
     * Taken from the intent and handed on unchanged to the person picker as the list to choose
     * from.
     */
    private List<ContactPeople> contactPeoples = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_conversation_management);
        handleIntentData();
        initViews();
    }

    private void handleIntentData() {
        mConversation = (Conversation) getIntent().getSerializableExtra("conversation");
        // The cast to a list of ContactPeople is unchecked; a wrong extra type would surface only
        // when an element is used.
        contactPeoples = (List<ContactPeople>) getIntent().getSerializableExtra("contact_peoples");
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_name);
        backButton = (ImageButton) findViewById(R.id.title_left_button);
        inviteSwitch = (Switch) findViewById(R.id.conversatin_invite_check);
        adminTransferLayout = (LinearLayout) findViewById(R.id.conversatin_admin_right_transfer);
        backButton.setVisibility(View.VISIBLE);
        // The switch is set from the conversation before its listener is attached at the next
        // step, so this first setChecked sends no sync.
        inviteSwitch.setChecked(mConversation.isInvite());
        titleView.setText(R.string.mx_label_group_management);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns the conversation id so the caller can reload that conversation.
                Intent data = new Intent();
                data.putExtra("conversation_id", mConversation.getConversation_id());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        inviteSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!UiHelper.isNetworkAvailable(ConversationManagementActivity.this)) {
                    UiHelper.showToastRes(ConversationManagementActivity.this, R.string.mx_error_no_network,
                            Toast.LENGTH_SHORT);
                    // With no network the switch is flipped back. The listener is removed around
                    // that flip, so reverting does not call onCheckedChanged again; "this" is this
                    // listener itself.
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(this);
                    return;
                }
                // The setting is kept as the string "true" or "false", and that same string is
                // stored locally and sent to the server.
                String inviteSwitchString = String.valueOf(inviteSwitch.isChecked());
                mConversation.setInvite_confirm(inviteSwitchString);
                // The local row is updated before the server call starts, so the store already
                // holds the new value even if the request later fails.
                DBStoreHelper.getInstance(ConversationManagementActivity.this)
                        .updateInviteConfirm(mConversation);
                AppSessionState.getInstance().markInProgress();
                new ConversationService().syncInvite(inviteSwitchString, mConversation.getConversation_id(),
                        new ToastCallBack(ConversationManagementActivity.this));
            }
        });
        adminTransferLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConversationManagementActivity.this, ConversationAtPersonActivity.class);
                intent.putExtra("conversation_id", mConversation.getConversation_id());
                intent.putExtra("new_admin", true);
                // Cast to Serializable so that putExtra takes the Serializable overload for the
                // list.
                intent.putExtra("contact_peoples", (Serializable) contactPeoples);
                intent.putExtra("contact_peoples_title",
                        getString(R.string.mx_label_group_select_new_admin));
                startActivityForResult(intent, REQUEST_NEW_ADMIN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without returning data changes nothing.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_NEW_ADMIN:
                // Both variables read the same extra, and a missing id gives 0; the final copy is
                // needed for use inside the callback.
                int userId = data.getIntExtra("contact_user_id", 0);
                final int selectedUserId = data.getIntExtra("contact_user_id", 0);
                new ConversationService().setNewAdmin(mConversation.getConversation_id(), Integer.toString(userId),
                        new ToastCallBack(this) {

                            @Override
                            public void success(Object result) {
                                // The parent's success handling runs first; the result then
                                // carries both the conversation id and the new admin's id.
                                super.success(result);

                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Intent data = new Intent();
                                data.putExtra("conversation_id", mConversation.getConversation_id());
                                data.putExtra("contact_user_id", selectedUserId);
                                setResult(RESULT_OK, data);
                                finish();
                            }

                            @Override
                            public void failure(MXError error) {
                                super.failure(error);
                                finish();
                            }
                        });
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns the same result as the title bar's back button; the method returns
        // false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            data.putExtra("conversation_id", mConversation.getConversation_id());
            setResult(RESULT_OK, data);
            finish();
        }
        return false;
    }

}
