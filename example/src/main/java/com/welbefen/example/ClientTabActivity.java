/*
 * Shows a status line above a row of equal-width buttons, one per entry of TABS, and starts the
 * matching kit screen when a button is pressed. Login waits for the application's resource
 * preparation: loginWhenPrepared polls HostApplication.prepared on the main looper and then signs
 * in with the intent's extras. A successful sign-in updates the status and opens the first tab.
 * The activity also registers as the UI engine's view switch listener, so a kit request for the
 * circle screen opens tab 2.
 */
package com.welbefen.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.ui.appcenter.MXAppCenterActivity;
import com.welbefen.kit.ui.chat.MXChatActivity;
import com.welbefen.kit.ui.circle.MXCircleActivity;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

/**
 * The example host's main screen: a tab bar over the kit's four tab screens. It logs in with the
 * user and password of its intent (extras "user", "password") and then opens the chat tab.
 */
public class ClientTabActivity extends Activity implements MXUIEngine.ViewSwitchListener {

    /**
     * TABS and TAB_NAMES are read by the same index: button i is labelled TAB_NAMES[i] and starts
     * TABS[i]. switchToCircle depends on MXCircleActivity being at index 2, so the order and
     * lengths must stay in step.
     */
    static final Class<?>[] TABS = {MXChatActivity.class, MXContactsActivity.class,
            MXCircleActivity.class, MXAppCenterActivity.class};
    static final String[] TAB_NAMES = {"Chat", "Contacts", "Circle", "Apps"};

    TextView status;
    /**
     * Set to true only by the sign-in success callback.
     */
    boolean loggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText("Signing in...");
        root.addView(status);
        LinearLayout bar = new LinearLayout(this);
        for (int i = 0; i < TABS.length; i++) {
            // A final copy of the loop index, so that each anonymous listener keeps its own tab
            // number.
            final int tab = i;
            Button button = new Button(this);
            button.setText(TAB_NAMES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
            // Width 0 with weight 1 splits the bar evenly, so four buttons get a quarter of the
            // width each.
            bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(bar);
        setContentView(root);
        MXUIEngine.getInstance().setViewSwitchListener(this);
        loginWhenPrepared();
    }

    /**
     * Re-posts itself every 100 ms on a Handler of the calling thread's looper until prepared is
     * true, with no retry limit. If preparation takes 350 ms, checks run at about 0, 100, 200, 300
     * and 400 ms, and sign-in starts at the last one. A test driving this activity must keep
     * idling that looper, or the check never runs again.
     */
    private void loginWhenPrepared() {
        if (!HostApplication.prepared) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loginWhenPrepared();
                }
            }, 100);
            return;
        }
        MXKit.getInstance().loginMXKit(this, getIntent().getStringExtra("user"),
                getIntent().getStringExtra("password"), new MXKit.MXKitLoginListener() {
                    @Override
                    public void onSuccess() {
                        loggedIn = true;
                        status.setText("Signed in as " + getIntent().getStringExtra("user"));
                        showTab(0);
                    }

                    @Override
                    public void onSMSVerify() {
                        status.setText("SMS verification needed");
                    }

                    @Override
                    public void onFail(MXError error) {
                        // A null error gives just "Sign-in failed".
                        status.setText("Sign-in failed" + (error == null ? "" : ": " + error.getMessage()));
                    }
                });
    }

    void showTab(int tab) {
        Intent intent = new Intent(this, TABS[tab]);
        // REORDER_TO_FRONT brings an already running instance of the tab screen forward instead of
        // stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void switchToCircle(Context context) {
        showTab(2);
    }
}
