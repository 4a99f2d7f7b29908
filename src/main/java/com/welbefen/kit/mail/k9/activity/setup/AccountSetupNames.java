/*
 * Shows an edit box prefilled with the account's current name and an OK button, both built in
 * code. On OK it saves the account, using the trimmed entry as its name unless that entry is
 * blank. It then hands over to AppLoadingActivity with the account's email and closes itself.
 */
package com.welbefen.kit.mail.k9.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.R;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.activity.K9Activity;

/**
 * Asks for the name shown as the sender of the account's mail, then opens the account.
 */
public class AccountSetupNames extends K9Activity implements View.OnClickListener {

    private static final String EXTRA_ACCOUNT = "account";

    private Account mAccount;

    private EditText mName;

    /**
     * Started with a plain startActivity, so no result goes back to the caller. Only the uuid is
     * passed, and onCreate looks the account up again.
     */
    public static void actionSetNames(Activity context, Account account) {
        Intent i = new Intent(context, AccountSetupNames.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccount = MailAccountManager.getInstance(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        // If the uuid lookup gives null, the screen ends at once and shows nothing.
        if (mAccount == null) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mName = new EditText(this);
        mName.setSingleLine(true);
        mName.setHint("Your name");
        mName.setText(mAccount.getName());
        layout.addView(mName);
        Button done = new Button(this);
        done.setText(getString(R.string.mx_mail_okay_action));
        done.setOnClickListener(this);
        layout.addView(done);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        String name = mName.getText().toString().trim();
        // A blank or spaces-only entry keeps the existing name. The account is still saved and
        // opened either way.
        if (!TextUtils.isEmpty(name)) {
            mAccount.setName(name);
        }
        mAccount.save(MailAccountManager.getInstance(this));
        AppLoadingActivity.loadAppForAccount(this, null, mAccount.getEmail());
        finish();
    }
}
