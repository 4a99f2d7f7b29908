/*
 * Collects the incoming mail server settings (username, password, host, port, connection security)
 * for an account found by the UUID in the launching intent, and lets the user toggle between IMAP
 * and POP3. onCreate decodes the stored store URI to fill the fields, and onPostCreate then
 * attaches the listeners that gate the Next button. Toggling protocol rewrites the URI schemes,
 * swaps the default port pair and keeps separate server text per protocol. Next encodes the fields
 * into a new store URI and starts a settings check; a successful result either saves and finishes
 * (edit intent) or copies the credentials into an SMTP transport URI and moves on to outgoing
 * setup.
 */
package com.welbefen.kit.mail.account;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.activity.K9Activity;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupCheckSettings;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupOutgoing;
import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;
import com.welbefen.kit.mail.k9.service.MailService;
import com.welbefen.kit.CursorUtils;
import com.welbefen.kit.ServerSettings;
import com.welbefen.kit.StoreUris;
import com.welbefen.kit.TransportUris;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class AccountSetupActivity extends K9Activity implements View.OnClickListener {
    /**
     * The account extra and saved-state key carry the account UUID, not the account itself;
     * createEditIntent writes the same literal key "account".
     */
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_MAKE_DEFAULT = "makeDefault";
    private static final String EXTRA_STATE_SECURITY_TYPE_POSITION = "stateSecurityTypePosition";
    private static final String EXTRA_AUTH_TYPE_POSITION = "authTypePosition";

    /**
     * Default ports are kept as strings because they are written straight into the port field;
     * plainPort and sslPort hold whichever pair matches the current protocol.
     */
    private static final String POP3_PORT = "110";
    private static final String POP3_SSL_PORT = "995";

    private static final String IMAP_PORT = "143";
    private static final String IMAP_SSL_PORT = "993";
    private EditText mUsernameView;

    private EditText mPasswordView;
    private EditText mServerView;

    private EditText mPortView;

    private Spinner mSecurityTypeView;

    /**
     * Holds "IMAP" or "POP3"; saveIncomingAndCheck uses it as the type of the new store URI and to
     * decide whether to add IMAP extras.
     */
    private String storeType;

    /**
     * Last spinner position seen; the item-selected listener compares against it, and
     * updateNextButtonState refreshes it.
     */
    private int mSecurityTypePosition;

    private Button mNextButton;

    private Account mAccount;

    private boolean mMakeDefault;

    private ArrayAdapter<AuthType> mAuthTypeAdapter;

    /**
     * Empty until a protocol is chosen or decoded, so defaultPortFor would return an empty string
     * before that.
     */
    private String plainPort = "";

    private String sslPort = "";

    /**
     * The order of this array fixes spinner positions, which saved state stores as plain ints.
     */
    private ConnectionSecurity[] mConnectionSecurityChoices = ConnectionSecurity.values();

    private Button mIMAPButton, mPOP3Button;

    /**
     * Server text is kept per protocol so toggling restores what was last shown for the other
     * protocol; onCreate seeds both with the decoded host.
     */
    private String popServerCache = "";

    private String imapServerCache = "";

    private ActionBar actionBar;

    private ImageButton backButton;

    private TextView titleView;

    /**
     * Starts the new-account flow; without ACTION_EDIT, a successful check continues to outgoing
     * setup in onActivityResult.
     */
    public static void start(Activity activity, Account account, boolean makeDefault) {
        Intent i = new Intent(activity, AccountSetupActivity.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putExtra(EXTRA_MAKE_DEFAULT, makeDefault);
        activity.startActivity(i);
    }

    /**
     * The edit intent carries ACTION_EDIT, so a successful check saves the account and finishes
     * instead of moving to outgoing setup.
     */
    public static void startEditing(Activity activity, Account account) {
        activity.startActivity(createEditIntent(activity, account));
    }

    public static Intent createEditIntent(Context context, Account account) {
        Intent intent = new Intent(context, AccountSetupActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra("account", account.getUuid());
        return intent;
    }

    /**
     * Parses and writes back both URIs, so a malformed URI throws and is reported by showError
     * before the server field is touched; otherwise the current server text is cached as POP3 text
     * and the IMAP text is shown with the cursor at its end.
     */
    private void switchToImap() {
        try {
            storeType = "IMAP";

            URI uri = new URI(mAccount.getStoreUri());
            mAccount.setStoreUri(uri.toString());

            uri = new URI(mAccount.getTransportUri());
            mAccount.setTransportUri(uri.toString());

            popServerCache = mServerView.getText().toString();

            mServerView.setText(imapServerCache);
            mServerView.setSelection(imapServerCache.length());

        } catch (Exception e) {
            showError(e);
        }
    }

    private void switchToPop3() {
        try {
            // pop3 ssl
            storeType = "POP3";
            URI uri = new URI(mAccount.getStoreUri());
            // Keeps only user info, host and port under the "pop3+ssl+" scheme; a URI without a
            // port gives -1, which the constructor treats as undefined.
            URI newUri = new URI("pop3+ssl+", uri.getUserInfo(), uri.getHost(), uri.getPort(), null, null, null);
            mAccount.setStoreUri(newUri.toString());

            uri = new URI(mAccount.getTransportUri());
            // The transport URI is rebuilt the same way under the "smtp+tls+" scheme.
            newUri = new URI("smtp+tls+", uri.getUserInfo(), uri.getHost(), uri.getPort(), null, null, null);
            mAccount.setTransportUri(newUri.toString());

            // Mirrors switchToImap: the current server text becomes the IMAP cache and the POP3
            // cache is shown.
            imapServerCache = mServerView.getText().toString();

            mServerView.setText(popServerCache);
            mServerView.setSelection(popServerCache.length());

        } catch (Exception e) {
            showError(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_activity_account_setup);
        initTitleBar();
        mUsernameView = (EditText) findViewById(R.id.account_username);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mServerView = (EditText) findViewById(R.id.account_server);
        mPortView = (EditText) findViewById(R.id.account_port);
        mSecurityTypeView = (Spinner) findViewById(R.id.account_security_type);
        mNextButton = (Button) findViewById(R.id.next_btn);
        mNextButton.setOnClickListener(this);
        mAuthTypeAdapter = AuthType.getArrayAdapter(this);

        mIMAPButton = (Button) findViewById(R.id.mail_protocol_imap);
        mPOP3Button = (Button) findViewById(R.id.mail_protocol_pop3);
        mIMAPButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: the switch updates storeType and the server text first, then the
                // port pair is set so applyDefaultPort can pick from it; for example IMAP with
                // SSL_TLS_REQUIRED selected puts "993" in the port field.
                switchToImap();
                mIMAPButton.setSelected(true);
                mPOP3Button.setSelected(false);
                plainPort = IMAP_PORT;
                sslPort = IMAP_SSL_PORT;
                // Same delete policy value onCreate assigns when the decoded type is IMAP.
                mAccount.setDeletePolicy(2);
                applyDefaultPort();
            }
        });
        mPOP3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToPop3();
                mIMAPButton.setSelected(false);
                mPOP3Button.setSelected(true);
                plainPort = POP3_PORT;
                sslPort = POP3_SSL_PORT;
                // Same delete policy value onCreate assigns when the decoded type is POP3.
                mAccount.setDeletePolicy(0);
                applyDefaultPort();
            }
        });

        // Only digits can be typed, but an empty or very long number still makes Integer.parseInt
        // throw in saveIncomingAndCheck, which showError reports.
        mPortView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        String accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);
        mAccount = MailAccountManager.getInstance(this).getAccount(accountUuid);
        mMakeDefault = getIntent().getBooleanExtra(EXTRA_MAKE_DEFAULT, false);

        // Matches a stored URI whose scheme starts with "pop3". An empty or null URI is treated as
        // IMAP.
        boolean isPOP3 = !TextUtils.isEmpty(mAccount.getStoreUri()) && mAccount.getStoreUri().startsWith("pop3");

        // Both caches start empty here, so the switch blanks the server field; the decoded host
        // refills it below.
        if (isPOP3) {
            mIMAPButton.setSelected(false);
            mPOP3Button.setSelected(true);
            switchToPop3();
        } else {
            mIMAPButton.setSelected(true);
            mPOP3Button.setSelected(false);
            switchToImap();
        }

        // A saved UUID replaces the account looked up from the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_ACCOUNT)) {
            String uuid = savedInstanceState.getString(EXTRA_ACCOUNT);
            mAccount = MailAccountManager.getInstance(this).getAccount(uuid);
        }

        try {
            // Any decoding failure, or the unknown-type exception thrown below, is caught and
            // shown, leaving the fields filled only up to that point.
            ServerSettings settings = StoreUris.decodeStoreUri(mAccount.getStoreUri());

            if (settings.username != null) {
                mUsernameView.setText(settings.username);
            }
            if (settings.password != null) {
                mPasswordView.setText(settings.password);
            }
            // Overwrites the storeType set by the switch calls with the decoded type, which then
            // decides the port pair and delete policy.
            storeType = settings.type;
            if ("POP3".equals(settings.type)) {
                plainPort = POP3_PORT;
                sslPort = POP3_SSL_PORT;

                mAccount.setDeletePolicy(0);
            } else if ("IMAP".equals(settings.type)) {
                plainPort = IMAP_PORT;
                sslPort = IMAP_SSL_PORT;

                mAccount.setDeletePolicy(2);

            } else {
                throw new Exception("Unknown account type: " + mAccount.getStoreUri());
            }

            // Select currently configured security type
            ArrayAdapter<ConnectionSecurity> securityTypesAdapter = ConnectionSecurity
                    .getArrayAdapter(this, mConnectionSecurityChoices);
            mSecurityTypeView.setAdapter(securityTypesAdapter);
            if (savedInstanceState == null) {
                mSecurityTypePosition = securityTypesAdapter.getPosition(settings.connectionSecurity);
            } else {
                mSecurityTypePosition = savedInstanceState.getInt(EXTRA_STATE_SECURITY_TYPE_POSITION);
            }
            // Listeners are bound only in onPostCreate, so this selection and the setText calls
            // below do not trigger applyDefaultPort or the input watcher.
            mSecurityTypeView.setSelection(mSecurityTypePosition, false);

            updateAuthTypeForSecurity(settings.connectionSecurity);

            if (settings.host != null) {
                mServerView.setText(settings.host);
                // Seeding both caches with the decoded host keeps it in the field when the user
                // first toggles protocol.
                imapServerCache = settings.host;
                popServerCache = settings.host;
            }
            // A port of -1 means none was stored, so the default for the selected security type is
            // used instead.
            if (settings.port != -1) {
                mPortView.setText(Integer.toString(settings.port));
            } else {
                applyDefaultPort();
            }
        } catch (Exception e) {
            showError(e);
        }

        setupActionBar();

    }

    private void initTitleBar() {
        backButton = (ImageButton) findViewById(R.id.btn_mx_mail_message_setup);
        titleView = (TextView) findViewById(R.id.tv_mx_message_setup);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setText(getString(R.string.mx_mail_account_setup_incoming_title));
    }

    /**
     * Called from onPostCreate after the fields hold their initial values, so filling them does
     * not fire these listeners.
     */
    private void bindListeners() {
        mSecurityTypeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a change from the last recorded position resets the port; a selection event
                // for the already-recorded position is ignored, and updateNextButtonState then
                // records the new position.
                if (mSecurityTypePosition != position) {
                    applyDefaultPort();
                    updateNextButtonState();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mUsernameView.addTextChangedListener(mInputWatcher);
        mPasswordView.addTextChangedListener(mInputWatcher);
        mServerView.addTextChangedListener(mInputWatcher);
        mPortView.addTextChangedListener(mInputWatcher);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads the UUID back, and the security position is restored from the same
        // bundle.
        outState.putString(EXTRA_ACCOUNT, mAccount.getUuid());
        outState.putInt(EXTRA_STATE_SECURITY_TYPE_POSITION, mSecurityTypePosition);
        outState.putInt(EXTRA_AUTH_TYPE_POSITION, 0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        /*
         * We didn't know the initial values of the widget when onCreate() ran.
         * Now we know what's in them so bind the TextWatchers and enable the
         * Next button.
         */
        bindListeners();
        updateNextButtonState();
    }

    TextWatcher mInputWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            updateNextButtonState();
        }

        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Next is enabled when the server passes the domain check, the port is filled, and either
     * username and password are both filled or a username is set with a security type other than
     * NONE. For example, username "a", empty password and SSL_TLS_REQUIRED enable it given a valid
     * host and port, while an empty username always disables it.
     */
    private void updateNextButtonState() {
        boolean hasSecurity = (ConnectionSecurity) mSecurityTypeView.getSelectedItem() != ConnectionSecurity.NONE;
        mSecurityTypePosition = mSecurityTypeView.getSelectedItemPosition();
        boolean usernameFilled = CursorUtils.isRequiredFieldValid(mUsernameView);
        // A password only counts when the username is also valid.
        boolean passwordFilled = usernameFilled &&
                CursorUtils.isRequiredFieldValid(mPasswordView);
        boolean passwordCheckPassed = passwordFilled;
        boolean hasSecurityWithUsername = usernameFilled && hasSecurity;

        mNextButton.setEnabled(
                // Ability to proceed
                CursorUtils.isDomainFieldValid(mServerView) && CursorUtils.isRequiredFieldValid(mPortView) &&
                        (passwordCheckPassed || hasSecurityWithUsername));
    }

    /**
     * Updates the port when the user changes the security type. This allows
     * us to show a reasonable default which the user can change.
     */
    private void applyDefaultPort() {
        ConnectionSecurity securityType = (ConnectionSecurity) mSecurityTypeView.getSelectedItem();
        // Auth type text is refreshed first, then the port is replaced by the default for the same
        // security type.
        updateAuthTypeForSecurity(securityType);

        /*
         * Remove our TextWatcher temporarily so that setting the default
         * port does not trigger it.
         */
        mPortView.removeTextChangedListener(mInputWatcher);
        // Because the watcher is detached, setting the port does not call updateNextButtonState;
        // the spinner listener calls it itself right after.
        mPortView.setText(defaultPortFor(securityType));
        mPortView.addTextChangedListener(mInputWatcher);
    }

    /**
     * NONE and STARTTLS_REQUIRED use the plain port and SSL_TLS_REQUIRED the SSL port, so POP3
     * with SSL_TLS_REQUIRED gives "995"; any other value logs and returns an empty string.
     */
    private String defaultPortFor(ConnectionSecurity securityType) {
        String port;
        switch (securityType) {
            case NONE:
            case STARTTLS_REQUIRED:
                port = plainPort;
                break;
            case SSL_TLS_REQUIRED:
                port = sslPort;
                break;
            default:
                Log.e("MXMail", "Unhandled ConnectionSecurity type encountered");
                port = "";
                break;
        }
        return port;
    }

    /**
     * Only NONE passes true to useInsecureText on the PLAIN auth type in the adapter; every other
     * security type passes false.
     */
    private void updateAuthTypeForSecurity(ConnectionSecurity securityType) {

        switch (securityType) {
            case NONE:
                AuthType.PLAIN.useInsecureText(true, mAuthTypeAdapter);
                break;
            default:
                AuthType.PLAIN.useInsecureText(false, mAuthTypeAdapter);
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves the user on this screen with the fields
        // unchanged.
        if (resultCode != RESULT_OK)
            return;
        if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            boolean isPushCapable = false;
            try {
                // A failure to get the remote store is logged and treated as not push capable.
                isPushCapable = mAccount.getRemoteStore().isPushCapable();
            } catch (Exception e) {
                Log.e("MXMail", "Could not get remote store", e);
            }
            // Pushers restart only when the store supports push and the folder push mode is not
            // NONE; the account is then updated and saved before finishing.
            if (isPushCapable && mAccount.getFolderPushMode() != Account.FolderMode.NONE) {
                MailService.restartPushers(this, null);
            }
            mAccount.update(this);
            mAccount.save(MailAccountManager.getInstance(this));
            finish();
        } else {
            /*
             * Set the username and password for the outgoing settings to the username and
             * password the user just set for incoming.
             */
            String username = null;
            String password = null;
            String clientCertificateAlias = null;
            try {

                username = mUsernameView.getText().toString();

                // authType is always PLAIN here, so the password is always read.
                AuthType authType = AuthType.PLAIN;
                if (AuthType.EXTERNAL != authType) {
                    password = mPasswordView.getText().toString();
                }

                // Host and port come from the existing transport URI; the new SMTP settings use
                // SSL_TLS_REQUIRED, PLAIN and the incoming credentials.
                URI oldUri = new URI(mAccount.getTransportUri());

                ServerSettings transportSettings = new ServerSettings(
                        "SMTP", oldUri.getHost(), oldUri.getPort(),
                        ConnectionSecurity.SSL_TLS_REQUIRED, AuthType.PLAIN, username,
                        password, clientCertificateAlias);
                String transportUri = TransportUris.createTransportUri(transportSettings);
                mAccount.setTransportUri(transportUri);
            } catch (URISyntaxException use) {
                /*
                 * If we can't set up the URL we just continue.
                 */
            }

            // Outgoing setup starts whether or not the transport URI could be rebuilt; a
            // URISyntaxException leaves the old transport URI in place.
            AccountSetupOutgoing.start(this, mAccount, mMakeDefault);
            finish();
        }
    }

    /**
     * Reads the fields, encodes them as the account's store URI, turns on compression and launches
     * the incoming check; its result returns through onActivityResult.
     */
    protected void saveIncomingAndCheck() {
        try {
            ConnectionSecurity securityType = (ConnectionSecurity) mSecurityTypeView.getSelectedItem();
            String username = mUsernameView.getText().toString();
            String password = null;
            String clientCertificateAlias = null;
            AuthType authType = AuthType.PLAIN;
            if (AuthType.EXTERNAL != authType) {
                password = mPasswordView.getText().toString();
            }
            String host = mServerView.getText().toString();
            // An empty port makes parseInt throw; the catch below reports it and no check is
            // started.
            int port = Integer.parseInt(mPortView.getText().toString());
            Map<String, String> extra = null;
            // Only IMAP gets the extras map with both flags set to "true"; POP3 passes null.
            if ("IMAP".equals(storeType)) {
                extra = new HashMap<String, String>();
                extra.put("autoDetectNamespace", "true");
                extra.put("pathPrefix", "true");
            }

            // The server is recorded on the account for the incoming direction before the store
            // URI is replaced.
            mAccount.setServer(host, port, AccountSetupCheckSettings.CheckDirection.INCOMING);

            ServerSettings incomingSettings = new ServerSettings(
                    storeType, host, port, securityType,
                    authType, username, password,
                    clientCertificateAlias, extra);
            mAccount.setStoreUri(StoreUris.createStoreUri(incomingSettings));

            // Compression is enabled for all three network keys.
            mAccount.setCompression("MOBILE", true);
            mAccount.setCompression("WIFI", true);
            mAccount.setCompression("OTHER", true);

            AccountSetupCheckSettings.actionCheckSettings(this, mAccount,
                    AccountSetupCheckSettings.CheckDirection.INCOMING, true);

        } catch (Exception e) {
            showError(e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Both the next and next_btn ids trigger the save and check.
            if (v.getId() == R.id.next || v.getId() == R.id.next_btn) {
                saveIncomingAndCheck();
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    private void showError(Exception e) {
        // Logs the failure, then toasts the exception message inside the bad-URI string, using the
        // application context.
        Log.e("MXMail", "Failure", e);

        String errorMessage = getString(
                R.string.mx_mail_account_setup_bad_uri, e.getMessage());
        Toast.makeText(getApplication(), errorMessage, Toast.LENGTH_LONG).show();
    }

    protected void setupActionBar() {
        // The action bar is configured with a custom title view and then hidden.
        actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(R.drawable.mx_btn_back);
        actionBar.setCustomView(R.layout.mx_mail_actionbar_custom);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.hide();
        TextView textView = (TextView) actionBar.getCustomView().findViewById(
                R.id.actionbar_title_first);
        textView.setText(getString(R.string.mx_mail_account_setup_incoming_title));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home cancels the setup through the account manager and finishes, the same as back; other
        // items are not handled.
        if (item.getItemId() == android.R.id.home) {
            MailAccountManager mailAccountManager = MailAccountManager.getInstance(this);
            mailAccountManager.cancelSetup();
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Setup is cancelled before the default back handling finishes the activity.
        MailAccountManager mailAccountManager = MailAccountManager.getInstance(this);
        mailAccountManager.cancelSetup();
        super.onBackPressed();
    }
}
