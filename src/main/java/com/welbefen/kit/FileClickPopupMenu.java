/*
 * Builds a pop-up menu for a message attachment with two actions: open its online view in the
 * in-app web page, or download it. When the local file store already knows the download URL, the
 * download button is relabelled as viewing. All setup happens in the constructor. Each action
 * dismisses the menu afterwards, and tapping empty content, touching outside or pressing the menu
 * key also closes it.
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

import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.plugin.web.MXWebActivity;

public class FileClickPopupMenu extends PopupWindow {


    private Context mContext = null;

    private View contentView = null;
    private TextView remoteViewButton = null;
    private TextView downloadButton = null;


    public FileClickPopupMenu(Context context, final WBNormalMessageAttachmentPO attachment) {
        super(context);
        mContext = context;
        contentView = LayoutInflater.from(mContext).inflate(R.layout.mx_file_click_pop_menu_layout, null);

        remoteViewButton = (TextView) contentView.findViewById(R.id.remote_view_btn);
        downloadButton = (TextView) contentView.findViewById(R.id.download_btn);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.mx_popup_animation);
        setFocusable(true);
        setOutsideTouchable(true);
        setTouchable(true);
        // On older Android versions, PopupWindow needs a non-null background before touches
        // outside it can dismiss it.
        setBackgroundDrawable(new BitmapDrawable());

        contentView.setClickable(true);
        // Clicks on the content area that don't land on a button close the menu.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Only the label changes here. The click still calls downloadAttachment either way.
        if (FileDao.getInstance(mContext).existsByUrl(attachment.getDownload_url())) {
            downloadButton.setText(R.string.mx_chat_file_look);
        }

        // The content view must be focusable in touch mode to receive the menu-key events handled
        // below.
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_MENU) && FileClickPopupMenu.this.isShowing()) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        remoteViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The attachment's owa_url value is appended directly to the configured server
                // host, with no separator added.
                String loadUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + attachment.getOwa_url();
                MXWebActivity.loadUrl(mContext, loadUrl);
                FileClickPopupMenu.this.dismiss();
            }
        });


        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                UiHelper.downloadAttachment(mContext, attachment, true);
                FileClickPopupMenu.this.dismiss();
            }
        });

    }
}
