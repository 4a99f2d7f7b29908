/*
 * Renders a third-party message inside a circle message view. setupViews inflates a web view and a
 * text view into the given container and must run before bindMessage, which uses both. When the
 * action view is to be shown, bindMessage loads the message's web URL, adding the bearer token and
 * network headers only when isServerUrl places the URL on the configured server; otherwise the web
 * view is hidden. The message's rich body text then goes into the text view.
 */
package com.welbefen.kit;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;

import java.util.HashMap;
import java.util.Map;

public class ThirdPartMessageHolder extends CircleMessageRenderer {

    public MessageActionListener  messageCallback;
    public View                   itemView;
    public Context                mContext;
    TextView                      contentView;
    WebView                       webView;

    public ThirdPartMessageHolder(Context ctx, MessageActionListener messageCallback) {
        mContext = ctx;
        this.messageCallback = messageCallback;
    }

    @Override
    public void setupViews(View detailView, RelativeLayout actionView_container) {
        itemView = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_thirdpart_item,
                null);
        webView = (WebView) itemView.findViewById(R.id.mx_webview);
        // Pages are always fetched from the network, never from the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        contentView = (TextView) itemView.findViewById(R.id.content);
        actionView_container.addView(itemView);
    }

    @Override
    public void bindMessage(MessagePO messageItem, boolean isShowActionView) {

        if (isShowActionView) {
            webView.setVisibility(View.VISIBLE);
            // Returning true after loadUrl keeps clicked links inside this same WebView; these
            // follow-up loads are sent without the headers map.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    view.loadUrl(url);
                    return true;
                }
            });

            String url = messageItem.getMessageItemPO().getWebVO().getM_url();
            UserAccount account = CacheManager.getInstance().getUserAccount();
            UserToken userToken = PreferenceEngine.getInstance(mContext).getUserToken();

            Map<String, String> headers = new HashMap<String, String>();
            // Headers go only to the configured server; any other URL is loaded with an empty
            // headers map. Authorization is added only for a non-empty access token.
            if (account != null && userToken != null && isServerUrl(url)) {
                if (userToken.getAccess_token() != null
                        && (!"".equals(userToken.getAccess_token()))) {
                    headers.put("Authorization", "Bearer " + userToken.getAccess_token());
                }
                headers.put("NETWORK_ID", String.valueOf(account.getCurrentIdentity()
                        .getNetwork_id()));
                headers.put("Content-Type", "application/x-www-form-urlencoded");
            }

            // The parameter is joined with "&" when the URL already contains "?" and with "?"
            // otherwise, so "p?a=1" becomes "p?a=1&auth_token=".
            webView.loadUrl(url + (url != null && url.contains("?") ? "&" : "?") + "auth_token=",
                    headers);
        } else {
            webView.setVisibility(View.GONE);
        }

        if (messageItem.getMessageItemPO().getBody().getRich() != null) {
            contentView.setText(messageItem.getMessageItemPO().getBody().getRich());
        }

    }

    private boolean isServerUrl(String url) {
        String serverHost = MXKit.getInstance().getKitConfiguration().getServerHost();
        if (url == null || serverHost == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri server = Uri.parse(serverHost);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(server.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(server.getHost())
                && target.getPort() == server.getPort();
    }
}
