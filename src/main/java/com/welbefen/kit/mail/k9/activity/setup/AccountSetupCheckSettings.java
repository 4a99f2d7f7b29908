/*
 * Runs one server login check for an account on a worker thread while a progress view shows, then
 * ends the screen with a result code for its caller. The caller passes an account uuid, a
 * direction and a keep flag through actionCheckSettings. onCreate reads them back, starts the
 * check, and posts onCheckPassed or onCheckFailed to the main thread. The mCanceled flag is set by
 * Back and makes both handlers do nothing, so a late outcome can no longer change the result code
 * or delete the account.
 */
package com.welbefen.kit.mail.k9.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.R;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.activity.K9Activity;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.transport.SmtpTransport;

/**
 * Logs in to the account's incoming (IMAP/POP3) or outgoing (SMTP) server once and returns
 * RESULT_OK when that works. A failure is shown and returns RESULT_CANCELED; unless the account
 * is to be kept, a failed check also drops the account being set up.
 */
public class AccountSetupCheckSettings extends K9Activity {

    public enum CheckDirection {
        INCOMING,
        OUTGOING
    }

    /**
     * The request code given to startActivityForResult, so the starting screen gets the outcome in
     * its onActivityResult.
     */
    public static final int ACTIVITY_REQUEST_CODE = 1;

    private static final String EXTRA_ACCOUNT = "account";

    private static final String EXTRA_CHECK_DIRECTION = "checkDirection";

    private static final String EXTRA_KEEP_ACCOUNT = "keepAccount";

    private Account mAccount;

    private CheckDirection mDirection;

    private boolean mKeepAccount;

    /**
     * Set only by onBackPressed. Once it is true, the check's outcome is ignored.
     */
    private volatile boolean mCanceled;

    /**
     * Only the uuid travels in the intent, and onCreate looks the account up again. If that lookup
     * gives null, the screen ends canceled without any check.
     */
    public static void actionCheckSettings(Activity context, Account account, CheckDirection direction, boolean keepAccount) {
        Intent i = new Intent(context, AccountSetupCheckSettings.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_CHECK_DIRECTION, direction);
        i.putExtra(EXTRA_KEEP_ACCOUNT, keepAccount);
        context.startActivityForResult(i, ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(this));
        TextView message = new TextView(this);
        message.setText(getString(R.string.mx_warning_dialog_in_progress));
        layout.addView(message);
        setContentView(layout);

        mAccount = MailAccountManager.getInstance(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        // getSerializableExtra gives null when the direction extra is missing, which also ends the
        // screen canceled before any network work.
        mDirection = (CheckDirection) getIntent().getSerializableExtra(EXTRA_CHECK_DIRECTION);
        mKeepAccount = getIntent().getBooleanExtra(EXTRA_KEEP_ACCOUNT, false);
        if (mAccount == null || mDirection == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The login does network work, so it runs on its own thread. Both outcomes go back through
        // runOnUiThread because the handlers finish the activity and may show a dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mDirection == CheckDirection.INCOMING) {
                        mAccount.getRemoteStore().checkSettings();
                    } else {
                        // A fresh SmtpTransport is built from the account's current transport URI,
                        // so the check tests whatever URI the account holds at this moment.
                        new SmtpTransport(mAccount.getTransportUri()).checkSettings();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCheckPassed();
                        }
                    });
                } catch (final MessagingException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCheckFailed(e);
                        }
                    });
                }
            }
        }, "AccountSetupCheckSettings").start();
    }

    private void onCheckPassed() {
        if (mCanceled) {
            return;
        }
        // Only a passed outgoing check marks the account as setup-checked. A passed incoming check
        // just returns RESULT_OK.
        if (mDirection == CheckDirection.OUTGOING) {
            mAccount.setSetupChecked(true);
        }
        setResult(RESULT_OK);
        finish();
    }

    private void onCheckFailed(MessagingException e) {
        // Skipping when the screen is already finishing avoids showing a dialog on an activity
        // that is closing.
        if (mCanceled || isFinishing()) {
            return;
        }
        // With keepAccount false, the account is removed from MailAccountManager before the error
        // is even shown.
        if (!mKeepAccount) {
            MailAccountManager.getInstance(this).deleteAccount(mAccount);
        }
        // Because the dialog is not cancelable, its OK button is the only way out, and that button
        // always returns RESULT_CANCELED.
        new AlertDialog.Builder(this).setTitle(getString(R.string.mx_warning_dialog_title))
                .setMessage(e.getMessage())
                .setCancelable(false)
                .setPositiveButton(getString(R.string.mx_mail_okay_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }).show();
    }

    @Override
    public void onBackPressed() {
        // Setting the flag before leaving turns a later outcome from the worker into a no-op. The
        // thread itself runs on until its login ends.
        mCanceled = true;
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
