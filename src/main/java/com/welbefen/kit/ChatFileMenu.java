/*
 * Shows a full-width popup for a chat file message with two actions: opening the file's
 * server-side preview in the in-app web view, or downloading it. The constructor sets up the whole
 * popup at once. The second button's label switches to the "look" text only when FileDao knows the
 * message's download URL and a file with the message's name exists under the configured download
 * root. Tapping the popup body, pressing the menu key, using the remote view or starting a remote
 * download closes the popup.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.plugin.web.MXWebActivity;

import java.io.File;

public class ChatFileMenu extends PopupWindow {
    private Context mContext;
    private View menuView = null;
    private TextView remoteViewButton = null;
    private TextView downloadButton = null;

    public ChatFileMenu(Context context, final ConversationMessage message, int theMsgKey) {
        super(context);
        mContext = context;
        menuView = LayoutInflater.from(mContext).inflate(R.layout.mx_file_click_pop_menu_layout, null);
        remoteViewButton = (TextView) menuView.findViewById(R.id.remote_view_btn);
        downloadButton = (TextView) menuView.findViewById(R.id.download_btn);
        this.setContentView(menuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setAnimationStyle(R.style.mx_popup_animation);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        // A non-null background is what lets PopupWindow close on outside touches and the back
        // key. The empty BitmapDrawable adds nothing visible.
        this.setBackgroundDrawable(new BitmapDrawable());
        // Both checks must pass. A FileDao record for the URL alone keeps the default label when
        // the file is missing from disk.
        if (FileDao.getInstance(mContext).existsByUrl(message.getDownload_url()) && isFileExists(message.getName())) {
            downloadButton.setText(R.string.mx_chat_file_look);
        }
        menuView.setClickable(true);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatFileMenu.this.dismiss();
            }
        });
        // The content view must be able to take focus in touch mode to receive the menu key in the
        // listener below.
        menuView.setFocusableInTouchMode(true);
        menuView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_MENU) && ChatFileMenu.this.isShowing()) {
                    ChatFileMenu.this.dismiss();
                    return true;
                }
                return false;
            }
        });
        remoteViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host and owa_url are joined as plain strings with no separator added, so
                // host "H" and path "/p" give "H/p".
                String rUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + message.getOwa_url();
                MXWebActivity.loadUrl(mContext, rUrl);
                ChatFileMenu.this.dismiss();
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileViewer fileViewer = new FileViewer(mContext);
                // A local file is opened directly instead of being downloaded
                if (message.getDownload_url().startsWith("file://")) {
                    fileViewer.openMessageFile(message.getDownload_url().replaceFirst("file://", ""), message, mContext);
                } else {
                    // Remote files are handed to UiHelper with the flag true, and then the popup
                    // closes.
                    UiHelper.downloadConversationFile(mContext, message, true);
                    ChatFileMenu.this.dismiss();
                }
            }
        });
    }

    private boolean isFileExists(String mFileName) {
        // The root and the name are concatenated directly, so the root is expected to end with a
        // path separator.
        File f = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + mFileName);
        if (!f.exists()) {
            return false;
        }
        return true;
    }

}
