/*
 * Shows the user's own page: a header with the avatar and name from the cached UserAccount, plus
 * rows that open the user's contact detail, favourites, circle messages and DownloadedFileActivity
 * in two modes. The account is read from CacheManager in onCreate and again in each onResume, so
 * the header is refreshed whenever the screen comes back to the front. Each row click only builds
 * an Intent or calls UiHelper, and nothing is returned to this screen. Both the title button and
 * the back key finish the activity.
 */
package com.welbefen.kit.internal.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.contact.WorkCircleMyFavActivity;
import com.welbefen.kit.internal.contact.WorkCircleMyMessageActivity;
import com.welbefen.kit.Constants;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

public class SystemMeActivity extends BaseActivity {

    private LinearLayout myDetailLayout = null;
    private LinearLayout myFavLayout = null;
    private LinearLayout myCircleMessageLayout = null;
    private LinearLayout myCircleFileLayout = null;
    private LinearLayout downloadedFileLayout = null;
    private ImageView myAvatarView = null;
    private TextView myNameView = null;
    private ImageButton backButton = null;
    /**
     * Null when CacheManager holds no account. The detail row and the header filling both check
     * for this.
     */
    private UserAccount currentUserInfo = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key, back included, so super.onKeyDown is never reached. Back
        // closes the screen through the explicit finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_me);
        // The field is read at click time by the detail row listener, so the refresh in onResume
        // also changes which identity that row opens.
        currentUserInfo = CacheManager.getInstance().getUserAccount();
        TextView title = (TextView) findViewById(R.id.title_name);
        title.setText(R.string.mx_more);
        backButton = (ImageButton) findViewById(R.id.title_left_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        myAvatarView = (ImageView) findViewById(R.id.my_avatar);
        myNameView = (TextView) findViewById(R.id.my_name);
        myDetailLayout = (LinearLayout) findViewById(R.id.my_detail_layout);
        myDetailLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap is ignored when no account is cached.
                if (currentUserInfo == null)
                    return;
                // Opens the detail of the account's current identity by its id.
                UiHelper.openMeContactDetail(SystemMeActivity.this, currentUserInfo.getCurrentIdentity().getId());
            }
        });
        myFavLayout = (LinearLayout) findViewById(R.id.my_fav);
        myFavLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SystemMeActivity.this, WorkCircleMyFavActivity.class);
                startActivity(intent);
            }
        });
        myCircleMessageLayout = (LinearLayout) findViewById(R.id.my_circle_message);
        myCircleMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SystemMeActivity.this, WorkCircleMyMessageActivity.class);
                startActivity(intent);
            }
        });
        myCircleFileLayout = (LinearLayout) findViewById(R.id.my_circle_file);
        downloadedFileLayout = (LinearLayout) findViewById(R.id.dowlonaded_file);
        myCircleFileLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SystemMeActivity.this, DownloadedFileActivity.class);
                // The request_type extra of 1 is what sets this row apart from the
                // downloaded-files row below, which starts the same activity with no extra.
                intent.putExtra("request_type", 1);//请求小组文件
                startActivity(intent);

            }
        });
        downloadedFileLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SystemMeActivity.this, DownloadedFileActivity.class);
                // No extras are passed, so DownloadedFileActivity runs in its default mode.
                startActivity(intent);

            }
        });
        // onResume always follows onCreate, so on first display the header is filled here and then
        // again in onResume.
        if (currentUserInfo != null) {
            // ImageLoader loads the avatar into the view using the kit's avatar display options
            // and the default loading listener.
            ImageLoader.getInstance().displayImage(currentUserInfo.getCurrentIdentity().getAvatar_url(), myAvatarView, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            myNameView.setText(currentUserInfo.getCurrentIdentity().getName());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the cached account so the avatar, name and detail-row target follow the latest
        // cached state.
        currentUserInfo = CacheManager.getInstance().getUserAccount();
        if (currentUserInfo != null) {
            ImageLoader.getInstance().displayImage(currentUserInfo.getCurrentIdentity().getAvatar_url(), myAvatarView, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
            myNameView.setText(currentUserInfo.getCurrentIdentity().getName());
        }
    }
}
