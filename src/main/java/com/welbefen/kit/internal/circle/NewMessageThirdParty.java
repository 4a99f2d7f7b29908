/*
 * Creates a circle group message whose body and story come from a page in a WebView, talking to it
 * through a JavaScript bridge. After the inherited upload finishes, appendUploadedIds stores the
 * file ids and asks the page first to validate and then to send its content. The page answers
 * through JsBridge.handleBridgeCall: a passed "validate" sets contentValid, which "getContent"
 * requires before posting. Contacts picked with request code 9 are written as a JavaScript array
 * and sent into the page as a "native.selectUsers" event.
 */
package com.welbefen.kit.internal.circle;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.circle.MiniApp;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageThirdParty extends NewMessageActivity {
    WebView webView;
    MiniApp miniApp;
    CircleMessageService messageSender;
    /**
     * Collects uploaded file ids across every call to appendUploadedIds, and all of them are sent
     * with the message.
     */
    ArrayList<String> attachmentPaths = new ArrayList<String>();
    /**
     * Written by the "validate" answer and read by the "getContent" answer. The two are requested
     * in that order.
     */
    boolean contentValid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void commit() {
        // Uploads attachments first. The message is built later from the page's answers.
        checkAndUpload(false);
    }

    /**
     * 选择联系人
     *
     * @param mode 选择联系人模式 multi:多选
     */
    public void pickContacts(String mode) {
        // Only the "multi" mode opens the picker, and any other mode does nothing. Request code 9
        // matches onActivityResult.
        if("multi".equals(mode)) {
            ContactsParams params = new ContactsParams.Builder().setMode(ContactsParams.CONTACT_MULTI_COHICE_MODE).build(this);
            MXContactsActivity.startContactActivityForResult(this, params, 9);
        }
    }

    @Override
    public void appendUploadedIds(ArrayList<String> uploadFileIds) {
        super.appendUploadedIds(uploadFileIds);
        attachmentPaths.addAll(uploadFileIds);
        webView.loadUrl("javascript:Bridge.validate()");

        webView.loadUrl("javascript:Bridge.getContent()");

        onAttachmentsChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A picker closed without a result delivers no intent and is ignored.
        if (intent == null) {
            return;
        }

        switch (requestCode) {
            case 9: {
                ContactsResult result = (ContactsResult) intent.getSerializableExtra("result_for_choice");
                List<WBPersonPO> personList = result.getPersonResult();
                // The result is a JavaScript literal with unquoted keys, for example
                // [{id:5,name:"A",avr_url:"u"}]. JSONObject.quote escapes quotes in the values,
                // and String.valueOf writes a null value as "null".
                StringBuilder jsonTxt = new StringBuilder();
                jsonTxt.append("[");
                int length = personList.size();
                final String personListText;
                // An empty selection sends nothing to the page.
                if (length > 0) {
                    for (int i = 0; i < length - 1; i++) {
                        WBPersonPO person = personList.get(i);
                        int id = person.getId();
                        String name = person.getName();
                        String avatarUrl = person.getAvatar_url();
                        jsonTxt.append("{" + "id:").append(id).append(",").append("name:").append(JSONObject.quote(String.valueOf(name))).append(",").append("avr_url:").append(JSONObject.quote(String.valueOf(avatarUrl))).append("},");
                    }
                    jsonTxt.append("{" + "id:").append(personList.get(length - 1).getId()).append(",").append("name:").append(JSONObject.quote(String.valueOf(personList.get(length - 1).getName()))).append(",").append("avr_url:").append(JSONObject.quote(String.valueOf(personList.get(length - 1).getAvatar_url()))).append("}");
                    jsonTxt.append("]");
                    personListText = jsonTxt.toString();
                    final String trigger = "javascript:Bridge.trigger(\"native.selectUsers\"," + personListText + ")";
                    webView.loadUrl(trigger);
                }
            }
        }
    }
    /**
     * "validate" returns "true" when the form passes, or else a message shown as a toast.
     * "getContent" returns JSON with "body" and a "story" object, sent only after a passed
     * validation.
     */
    class JsBridge {

        public void handleBridgeCall(String func, String data) {
            if (func.equals("validate")) {
                // Any answer other than "true" counts as failure, and its text is shown as the
                // toast message.
                contentValid = data.equals("true");
                if (!contentValid) {
                    UiHelper.showToast(NewMessageThirdParty.this, data, Toast.LENGTH_SHORT);
                }
            }
            if (func.equals("getContent")) {
                if (data != null && contentValid) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        final String body = jsonObject.optString("body");
                        // The story object is posted as its JSON string.
                        final String story = jsonObject.optJSONObject("story").toString();
                        final int receiverId;
                        if (needSendContact && null != selectedGroup) {
                            receiverId = selectedGroup.getId();
                        } else {
                            receiverId = selectedGroupId;
                        }

                        // -1 means no receiver has been chosen, so the page's content is dropped
                        // and a toast asks for one.
                        if (receiverId != -1) {
                            messageSender.createGroupMessage(receiverId,
                                    body,
                                    story,
                                    attachmentPaths,
                                    topics, new ToastCallBack(NewMessageThirdParty.this, true, getResources().getString(
                                    R.string.mx_warning_dialog_title), getResources().getString(
                                    R.string.mx_warning_dialog_in_progress)) {

                                @Override
                                public void success(Object result) {
                                    rememberSendGroup();
                                    ArrayList messages = (ArrayList) result;
                                    Intent intent = new Intent();
                                    // The first created message goes back to the caller as the
                                    // "messagePO" extra.
                                    intent.putExtra("messagePO", (Serializable) messages.get(0));
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }

                                @Override
                                public void failure(MXError error) {
                                    super.failure(error);
                                }
                            });
                        } else {
                            UiHelper.showToast(NewMessageThirdParty.this, getResources().getString(R.string.mx_toast_receiver_select), Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        // Content that is not valid JSON is only printed, and nothing is sent.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
