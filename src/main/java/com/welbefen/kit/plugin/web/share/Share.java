/*
 * A Cordova plugin that connects the page's share and favorite requests to native flows, and
 * connects native menu buttons back to the page. execute builds a ShareLink from the first
 * argument for four actions. It hands chat and circle sharing to MXAPI, whose result comes back
 * later through a listener placed on the MXUIEngine WebManager, so that listener is set before the
 * share starts. Auto-share uses its own callback, and saving to favorites goes through
 * CollectionApi. After each page finishes loading, onMessage registers click listeners on the
 * activity's WebManager that call the page's MXShare script functions.
 */
package com.welbefen.kit.plugin.web.share;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welbefen.kit.CollectionApi;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.ui.web.WebManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Share extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // This WebManager comes from the MXUIEngine singleton, not from the activity. Only the
        // shareToChat and shareToCircle branches use it.
        WebManager webManager = MXUIEngine.getInstance().getWebManager();

        if (TextUtils.isEmpty(action)) {
            return false;
        }
        if (action.equals("shareToChat") || action.equals("shareToCircle")
                || action.equals("shareToChatAuto")
                || action.equals("saveToFavorite")) {
            // getJSONObject(0) throws when the first argument is missing or not an object.
            // optString returns "" for absent keys, so every ShareLink field is a string, never
            // null.
            JSONObject json = args.getJSONObject(0);
            String title = json.optString("title");
            String image_url = json.optString("image_url");
            String url = json.optString("url");
            String app_url = json.optString("app_url");
            String description = json.optString("description");
            String source_id = json.optString("source_id");
            String source_type = json.optString("source_type");

            ShareLink shareLink = new ShareLink();
            shareLink.setTitle(title);
            shareLink.setThumbnail(image_url);
            shareLink.setUrl(url);
            shareLink.setAppUrl(app_url);
            shareLink.setDesc(description);
            shareLink.setSource_id(source_id);
            shareLink.setSource_type(source_type);

            // The listener must be in place before MXAPI opens the chat or circle screen, because
            // the outcome is delivered to it rather than returned from the share call.
            if (action.equals("shareToChat") || action.equals("shareToCircle")) {
                webManager.setShareJSListener(new MXJsonCallBack() {

                    @Override
                    public void onSuccess() {
                        Log.i("Share", "[onSuccess]");
                        callbackContext.success();
                    }

                    @Override
                    public void onLoading() {

                    }

                    @Override
                    public void onFail(MXError error) {
                        Log.i("Share", "[onFail]");
                        callbackContext.mxError(error.getMessage());
                        // After the page is answered, the listener is cleared so a later share
                        // outcome is not sent to this finished callbackContext. onSuccess above
                        // does not clear it.
                        MXUIEngine.getInstance().getWebManager().setShareJSListener(null);
                    }

                    @Override
                    public void onResult(String result) {
                        Log.i("Share", "[onResult]:" + result);
                        callbackContext.success(result);
                        MXUIEngine.getInstance().getWebManager().setShareJSListener(null);
                    }
                });
            }
            if (action.equals("shareToChat")) {
                MXAPI.getInstance(cordova.getActivity()).shareToChat(cordova.getActivity(), shareLink);
            } else if (action.equals("shareToCircle")) {
                MXAPI.getInstance(cordova.getActivity()).shareToCircle(cordova.getActivity(), shareLink);
            } else if (action.equals("shareToChatAuto")) {
                // optInt falls back to -1 when the key is missing or not numeric, and -1 is then
                // treated as absent. For example, {"conversation_id":"12"} yields 12, while
                // {"conversation_id":"x"} gets the "conversation_id is required" error.
                int conversation_id = json.optInt("conversation_id", -1);
                if (conversation_id != -1) {
                    // This callback answers the page directly. Its onResult body is empty, so only
                    // success or failure reaches the script.
                    MXAPI.getInstance(cordova.getActivity()).shareToChatAuto(cordova.getActivity(), shareLink, conversation_id, new MXJsonCallBack() {
                        @Override
                        public void onSuccess() {
                            callbackContext.success();
                        }

                        @Override
                        public void onLoading() {

                        }

                        @Override
                        public void onFail(MXError error) {
                            callbackContext.mxError(error.getMessage());
                        }

                        @Override
                        public void onResult(String jsonStr) {

                        }
                    });
                } else {
                    callbackContext.mxError("conversation_id is required");
                }
            } else if (action.equals("saveToFavorite")) {
                // Only success is overridden here. Any other outcome is left to ToastCallBack's
                // own handling, and this code sends nothing back to the page for it.
                CollectionApi api = new CollectionApi();
                api.addCollectionByShareLink(shareLink, new ToastCallBack(cordova.getActivity(),
                        true, cordova.getActivity().getString(R.string.mx_warning_dialog_title),
                        cordova.getActivity().getString(R.string.mx_warning_dialog_in_progress)) {

                    @Override
                    public void success(Object data) {
                        UiHelper.showToastRes(mContext, R.string.mx_work_circle_message_fav,
                                Toast.LENGTH_SHORT);
                        callbackContext.success();
                    }
                });
            }
            // True is returned for all four actions right away, even though the page's callback is
            // answered later, once the asynchronous work completes.
            return true;
        }
        return false;
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageStarted".equals(id)) {
        }
        // Listeners are registered again after each finished page, so the native buttons always
        // drive the page currently loaded.
        if ("onPageFinished".equals(id)) {
            initShareClickListener();
            initCollectionClickListener();
        }
        return super.onMessage(id, data);
    }

    /**
     * This does nothing unless the host activity is a CordovaActivity with a WebManager. The
     * native "share to circle" and "share to chat" buttons then run MXShare.shareToCircle() or
     * MXShare.shareToChat() inside the page.
     */
    private void initShareClickListener() {
        WebManager webManager = null;
        if (cordova.getActivity() instanceof CordovaActivity) {
            webManager = ((CordovaActivity) cordova.getActivity()).getWebManager();
        }

        if (webManager == null) {
            return;
        }
        webManager.setOnShareClickListener(new WebManager.OnShareClickListener() {
            @Override
            public void onShareToCircleClick() {
                ((CordovaActivity) cordova.getActivity()).sendJavascript("MXShare.shareToCircle()");
            }

            @Override
            public void onShareToChatClick() {
                ((CordovaActivity) cordova.getActivity()).sendJavascript("MXShare.shareToChat()");
            }
        });
    }


    /**
     * This follows the same pattern as the share listener. The native "collect link" button runs
     * MXShare.saveToFavorite() in the page.
     */
    private void initCollectionClickListener() {
        WebManager webManager = null;
        if (cordova.getActivity() instanceof CordovaActivity) {
            webManager = ((CordovaActivity) cordova.getActivity()).getWebManager();
        }

        if (webManager == null) {
            return;
        }
        webManager.setOnCollectionClickListener(new WebManager.OnCollectionClickListener() {
            @Override
            public void onLinkCollection() {
                ((CordovaActivity) cordova.getActivity()).sendJavascript("MXShare.saveToFavorite()");
            }
        });
    }
}
