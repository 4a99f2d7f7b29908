/*
 * Exposes two Cordova actions to the web page: sending a text message to a group and switching the
 * app to another group. sendTextMessage hands the work to CircleMessageService with a
 * ToastCallBack. On success it shows a toast, remembers the group as selected and answers the page
 * with the result serialized by fastjson. switchToGroup acts at once and then broadcasts a refresh
 * intent.
 */
package com.welbefen.kit.plugin.web.circle;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Circle extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        // Expects args[0] as the int group id and args[1] as the text; a missing argument throws
        // JSONException out of execute before any message is created.
        if (action.equals("sendTextMessage")) {
            final int groupId = args.getInt(0);
            String message = args.getString(1);
            new CircleMessageService().createSharedTextMessage(groupId, null, null, message, null, null,
                    new ToastCallBack(this.cordova.getActivity(), false, this.cordova.getActivity().getString(R.string.mx_warning_dialog_title), this.cordova.getActivity().getString(R.string.mx_warning_dialog_in_progress)) {
                        @Override
                        public void success(Object o) {
                            UiHelper.showToastRes(Circle.this.cordova.getActivity().getBaseContext(), R.string.mx_message_create_complete_toast_text, Toast.LENGTH_SHORT);
                            // The group is stored as selected only after a successful send, so a
                            // failed send leaves the previous selection in place.
                            storeSelectedGroup(groupId);
                            callbackContext.success(JSON.toJSONString(o));
                        }

                        @Override
                        public void failure(MXError error) {
                            callbackContext.mxError(error.getMessage());
                        }
                    });
            return true;

        } else if (action.equals("switchToGroup")) {
            int groupId = args.getInt(0);
            MXUIEngine.getInstance().switchToCircle(this.cordova.getActivity(), groupId);
            // The broadcast uses the action com.welbefen.forcerefresh; this action never answers
            // callbackContext.
            this.cordova.getActivity().sendBroadcast(new Intent("com.welbefen.forcerefresh"));
            return true;
        }
        return false;
    }

    /**
     * Keys the saved group by the id of the current identity of the cached user account, so each
     * identity keeps its own selection.
     */
    protected void storeSelectedGroup(int groupId) {
        PreferenceEngine.getInstance(this.cordova.getActivity().getBaseContext()).setSelectedGroup(CacheManager
                .getInstance().getUserAccount().getCurrentIdentity().getId(), groupId);
    }
}
