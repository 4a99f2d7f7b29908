/*
 * Shows the current user's name, avatar and a QR code image loaded from the server. onCreate only
 * calls initView, which reads the name and avatar from intent extras, loads the avatar through
 * ImageLoader, sizes the QR view to a square fraction of the screen width, then loads the QR image
 * with caching turned off. The back key and the title's left button both just finish the activity.
 */
package com.welbefen.kit.internal.contact;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.Constants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.mx.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

public class ContactDetailMeQRActivity extends BaseActivity {

    private ImageView avatarImage = null;
    private TextView userName = null;
    private ImageView qrImage = null;
    private ImageButton leftbutton = null;
    private TextView system_titleName = null;

    /**
     * Appended straight to the configured server host with no separator, so host H gives
     * H/qr_add_friend/get_qrcode.
     */
    private static final String QR_CODE_PATH = "/qr_add_friend/get_qrcode";

    /**
     * Both extras are optional: a missing or empty name leaves the layout's own text, and a
     * missing or empty avatar shows the default avatar drawable.
     */
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_USER_AVATAR = "user_avatar";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.mx_person_detail_me_qr);

        qrImage = (ImageView) findViewById(R.id.user_qr_image);
        system_titleName = (TextView) findViewById(R.id.title_name);
        system_titleName.setText(R.string.mx_current_user_qrcode_title);
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        userName = (TextView) findViewById(R.id.user_name);
        String strUserName = getIntent().getStringExtra(EXTRA_USER_NAME);
        // Null and empty names are both skipped, so the TextView keeps whatever text the layout
        // gives it.
        if(strUserName != null && !"".equals(strUserName)){
            userName.setText(strUserName);
        }
        String strUserAvatar = getIntent().getStringExtra(EXTRA_USER_AVATAR);
        avatarImage = (ImageView) findViewById(R.id.user_avatar);
        if(strUserAvatar != null && !"".equals(strUserAvatar)) {
            // A value starting with "/" is a server-relative path and gets the server host
            // prepended; any other value goes to the loader unchanged.
            if(strUserAvatar.startsWith("/")){
                ImageLoader.getInstance()
                        .displayImage(MXKit.getInstance().getKitConfiguration().getServerHost() + strUserAvatar, avatarImage, MXKit.getInstance()
                                .getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            }else{
                ImageLoader.getInstance().displayImage(strUserAvatar, avatarImage, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            }

        } else {
            avatarImage.setImageResource(R.drawable.mx_default_icon_avatar);
        }



        // Must come after setContentView and the qrImage lookup, because resizeQrImage reads and
        // rewrites qrImage's layout params.
        resizeQrImage(0.4);
        String qrCodeUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + QR_CODE_PATH;
        // With caching off in memory and on disk, every opening of this screen requests the QR
        // image from the server again instead of reusing a stored copy.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).build();
        ImageLoader.getInstance().displayImage(qrCodeUrl, qrImage, options, Constants.DEFAULT_IMAGE_LOADING_LISTENER);
    }

    private void resizeQrImage(double ratio) {
        // The width times ratio is cast to int, which truncates: a 1081-pixel display with ratio
        // 0.4 gives 432.4, so the view becomes 432 by 432.
        int width = (int) (this.getWindowManager().getDefaultDisplay().getWidth() * ratio);
        ViewGroup.LayoutParams params = qrImage.getLayoutParams();
        params.width = width;
        params.height = width;
        qrImage.setLayoutParams(params);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed here and finishes the activity; every other key goes to the default
            // handling.
            case KeyEvent.KEYCODE_BACK: {
                this.finish();
                return true;

            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
