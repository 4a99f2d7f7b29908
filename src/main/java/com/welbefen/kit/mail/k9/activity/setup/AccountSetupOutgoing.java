/*
 * Builds an SMTP form in code and fills it from the account's current transport URI. On Next it
 * encodes the fields into a new transport URI and starts AccountSetupCheckSettings for the
 * outgoing side, keeping the account on failure. The check's outcome arrives in onActivityResult.
 * For an edit, opened through startEditing with ACTION_EDIT, it only updates and saves the
 * account. For a new account, opened through start, it initializes and saves the account, may make
 * it the default, turns mail services on, and then names it from the current user or through
 * AccountSetupNames. Any result other than RESULT_OK leaves the form open for another try.
 */
package com.welbefen.kit.mail.k9.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.CursorUtils;
import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.MailPreferences;
import com.welbefen.kit.R;
import com.welbefen.kit.ServerSettings;
import com.welbefen.kit.TransportUris;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.activity.K9Activity;
import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;

/**
 * The outgoing (SMTP) server of an account: user, password, server, port and security. Next
 * checks the settings; a new account is then saved and named, an edited one saved.
 */
public class AccountSetupOutgoing extends K9Activity implements View.OnClickListener {

    private static final String EXTRA_ACCOUNT = "account";

    private static final String EXTRA_MAKE_DEFAULT = "makeDefault";

    private static final String SMTP_PORT = "587";

    private static final String SMTP_SSL_PORT = "465";

    private Account mAccount;

    /**
     * Read only from the intent. startEditing never sets it, so an edit reads false.
     */
    private boolean mMakeDefault;

    private EditText mUsernameView;

    private EditText mPasswordView;

    private EditText mServerView;

    private EditText mPortView;

    private Spinner mSecurityTypeView;

    private Button mNextButton;

    public static void start(Activity context, Account account, boolean makeDefault) {
        Intent i = new Intent(context, AccountSetupOutgoing.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_MAKE_DEFAULT, makeDefault);
        context.startActivity(i);
    }

    /**
     * The ACTION_EDIT action is what onActivityResult uses to tell an edit from a new account.
     */
    public static void startEditing(Activity context, Account account) {
        Intent i = new Intent(context, AccountSetupOutgoing.class);
        i.setAction(Intent.ACTION_EDIT);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccount = MailAccountManager.getInstance(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        mMakeDefault = getIntent().getBooleanExtra(EXTRA_MAKE_DEFAULT, false);
        if (mAccount == null) {
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mUsernameView = addField(layout, "Username", InputType.TYPE_CLASS_TEXT);
        mPasswordView = addField(layout, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mServerView = addField(layout, "SMTP server", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        mPortView = addField(layout, "Port", InputType.TYPE_CLASS_NUMBER);
        mSecurityTypeView = new Spinner(this);
        final ArrayAdapter<ConnectionSecurity> securityAdapter = ConnectionSecurity.getArrayAdapter(this, ConnectionSecurity.values());
        mSecurityTypeView.setAdapter(securityAdapter);
        layout.addView(mSecurityTypeView);
        mNextButton = new Button(this);
        mNextButton.setText(getString(R.string.mx_mail_okay_action));
        mNextButton.setOnClickListener(this);
        layout.addView(mNextButton);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);

        try {
            // The stored URI prefills all fields. If decoding throws for any reason, the other
            // fields stay empty and only the port is set, from the spinner's first selection.
            ServerSettings settings = TransportUris.decodeTransportUri(mAccount.getTransportUri());
            mUsernameView.setText(settings.username);
            mPasswordView.setText(settings.password);
            mServerView.setText(settings.host);
            mSecurityTypeView.setSelection(securityAdapter.getPosition(settings.connectionSecurity), false);
            // A decoded port of -1 is replaced by the default for the decoded security type.
            // Example: SSL_TLS_REQUIRED with -1 shows "465".
            mPortView.setText(settings.port != -1 ? Integer.toString(settings.port) : defaultPort(settings.connectionSecurity));
        } catch (Exception e) {
            mPortView.setText(defaultPort((ConnectionSecurity) mSecurityTypeView.getSelectedItem()));
        }
        mSecurityTypeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // This starts at the position chosen during prefill. So when the spinner reports its
            // initial selection after layout, the stored port is kept.
            private int mLastPosition = mSecurityTypeView.getSelectedItemPosition();

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // only a real change of the security type resets the port
                if (position != mLastPosition) {
                    mLastPosition = position;
                    mPortView.setText(defaultPort(securityAdapter.getItem(position)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Appends a label and a single-line field that uses the same text as its hint. Fields
     * therefore appear in the order onCreate adds them.
     */
    private EditText addField(LinearLayout layout, String label, int inputType) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        layout.addView(labelView);
        EditText field = new EditText(this);
        field.setHint(label);
        field.setInputType(inputType);
        field.setSingleLine(true);
        layout.addView(field);
        return field;
    }

    /**
     * Example: SSL_TLS_REQUIRED gives "465"; any other value, null included, gives "587".
     */
    private static String defaultPort(ConnectionSecurity security) {
        return security == ConnectionSecurity.SSL_TLS_REQUIRED ? SMTP_SSL_PORT : SMTP_PORT;
    }

    @Override
    public void onClick(View v) {
        // If the server or port check fails, the toast shows the server text as entered.
        if (!CursorUtils.isDomainFieldValid(mServerView) || !CursorUtils.isRequiredFieldValid(mPortView)) {
            Toast.makeText(this, getString(R.string.mx_mail_account_setup_bad_uri, mServerView.getText().toString()),
                    Toast.LENGTH_LONG).show();
            return;
        }
        String host = mServerView.getText().toString().trim();
        int port;
        // Text that passes the required check can still fail here. For example, "99999999999" is
        // beyond int range, and the toast then shows the parse error's message.
        try {
            port = Integer.parseInt(mPortView.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, getString(R.string.mx_mail_account_setup_bad_uri, e.getMessage()), Toast.LENGTH_LONG).show();
            return;
        }
        String username = mUsernameView.getText().toString().trim();
        // An empty username is stored as null. The password is not trimmed, so surrounding spaces
        // stay part of it. The auth type is always PLAIN.
        ServerSettings settings = new ServerSettings("SMTP", host, port,
                (ConnectionSecurity) mSecurityTypeView.getSelectedItem(), AuthType.PLAIN,
                username.length() == 0 ? null : username, mPasswordView.getText().toString(), null);
        // Host, port and URI are set on the account object before the check, which reads the
        // transport URI of the account it looks up. This screen calls save only in
        // onActivityResult, after a passed check.
        mAccount.setTransportUri(TransportUris.createTransportUri(settings));
        mAccount.setServer(host, port, AccountSetupCheckSettings.CheckDirection.OUTGOING);
        // Because keepAccount is true, a failed check leaves the account in place, so the user can
        // correct the form and press Next again.
        AccountSetupCheckSettings.actionCheckSettings(this, mAccount, AccountSetupCheckSettings.CheckDirection.OUTGOING, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back or a failed check leaves the form as it was. The request code is not looked at.
        if (resultCode != RESULT_OK) {
            return;
        }
        MailAccountManager manager = MailAccountManager.getInstance(this);
        if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            mAccount.update(this);
            mAccount.save(manager);
            finish();
            return;
        }
        // A new account without a description takes its email as the description, and that
        // description is then stored as the last account.
        if (mAccount.getDescription() == null) {
            mAccount.setDescription(mAccount.getEmail());
        }
        mAccount.initialize(this);
        mAccount.save(manager);
        if (mMakeDefault) {
            manager.setDefaultAccount(mAccount);
        }
        MXMail.setMailServices(this, true);
        MailPreferences.saveLastAccount(this, mAccount.getDescription());
        // With a current user from MXAPI, the account takes that user's name and opens right away.
        // Without one, AccountSetupNames asks for a name. Either way this screen finishes.
        MXCurrentUser user = MXAPI.getInstance(this).currentUser();
        if (user != null) {
            mAccount.setName(user.getName());
            mAccount.save(manager);
            AppLoadingActivity.loadAppForAccount(this, null, mAccount.getEmail());
        } else {
            AccountSetupNames.actionSetNames(this, mAccount);
        }
        finish();
    }
}
