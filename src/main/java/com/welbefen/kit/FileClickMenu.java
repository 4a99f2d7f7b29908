/*
 * Shows a two-button file popup for a collected item, using the same layout as the chat file menu.
 * One button opens the server-side preview in the in-app web view, and the other downloads the
 * file. For a download, the collection's fields are copied into a new FilePO, with the creation
 * time parsed as a long and formatted by DateUtils.formatIso8601. That object is then passed to
 * UiHelper.downloadFile. The popup closes on a tap on its body, on the menu key, or after either
 * action completes.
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

import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.plugin.web.MXWebActivity;

public class FileClickMenu extends PopupWindow {
    private Context mContext;
    private View menuView = null;
    private TextView remoteViewButton = null;
    private TextView downloadButton = null;

    public FileClickMenu(final Context context, final CollectionObject collection, int pos) {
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
        // A non-null background lets PopupWindow close on outside touches and the back key.
        this.setBackgroundDrawable(new BitmapDrawable());
        menuView.setClickable(true);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileClickMenu.this.dismiss();
            }
        });
        // Makes the content view focusable in touch mode so that it receives the menu key handled
        // below.
        menuView.setFocusableInTouchMode(true);
        menuView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_MENU) && FileClickMenu.this.isShowing()) {
                    FileClickMenu.this.dismiss();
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
                String rUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + collection.getOwa_url();
                MXWebActivity.loadUrl(mContext, rUrl);
                FileClickMenu.this.dismiss();
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh FilePO is built on every tap, so nothing is shared between downloads.
                FilePO file = new FilePO();
                file.setName(collection.getFile_name());
                // created_at must hold a decimal long. Otherwise Long.parseLong throws
                // NumberFormatException before the download starts, and the popup stays open.
                file.setCreated_at(DateUtils.formatIso8601(Long.parseLong(collection.getCreated_at())));
                file.setDownload_url(collection.getDownload_url());
                file.setThumbnail_url(collection.getThumbnail_url());
                file.setSize(collection.getFile_size());
                file.setContent_type(collection.getContent_type());
                // The collection's sender id becomes the file's creator id.
                file.setCreator_id(collection.getSender_id());
                UiHelper.downloadFile(mContext, file, true);
                FileClickMenu.this.dismiss();
            }
        });
    }

}
