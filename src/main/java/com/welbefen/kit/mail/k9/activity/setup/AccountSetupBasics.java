/*
 * Collects an email address and password and turns them into a configured mail account, either by
 * editing the credentials of an account named in the launch intent or by creating a new one. For a
 * new address, attemptSetup looks up provider settings for the email's domain. A found provider is
 * turned into store and transport URIs by configureWithProvider, possibly after a confirmation
 * dialog; otherwise setupManually builds IMAP and SMTP defaults and passes the account to another
 * setup screen. Settings checks report back through onActivityResult, which uses checkedIncoming
 * to run the incoming check, then the outgoing check, then save the account and leave. The fields
 * mAccount, provider and checkedIncoming are the state these steps share, and all three survive
 * recreation through the saved instance state.
 */
package com.welbefen.kit.mail.k9.activity.setup;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.MailServerConfigFetcher;
import com.welbefen.kit.EmailAddressValidator;
import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.account.AccountSetupActivity;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.activity.K9Activity;
import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;
import com.welbefen.kit.mail.k9.view.ClientCertificateSpinner;
import com.welbefen.kit.CursorUtils;
import com.welbefen.kit.ServerSettings;
import com.welbefen.kit.StoreUris;
import com.welbefen.kit.TransportUris;
import com.welbefen.kit.MailPreferences;
import com.welbefen.kit.Logger2;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Every text, checkbox and certificate callback this class receives does the same thing: it
 * recomputes whether the setup button is enabled. Button clicks are routed through onClick.
 */
public class AccountSetupBasics extends K9Activity implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, ClientCertificateSpinner.OnClientCertificateChangedListener {

    /**
     * Used both as the launch extra and as the saved-state key for an account UUID; a non-empty
     * value found in the intent switches attemptSetup to the edit path.
     */
    private final static String EXTRA_ACCOUNT = "com.fsck.k9.AccountSetupBasics.account";

    /**
     * Only written to and read from the saved instance state, never taken from the launch intent.
     */
    private final static String EXTRA_PROVIDER = "com.fsck.k9.AccountSetupBasics.provider";

    /**
     * Saved-state key for checkedIncoming; a missing key restores as false.
     */
    private final static String EXTRA_CHECKED_INCOMING = "com.fsck.k9.AccountSetupBasics.checkedIncoming";

    /**
     * Read once in onCreate, and shown as a long toast when non-empty.
     */
    private final static String EXTRA_TOAST_INFO = "com.fsck.k9.AccountSetupBasics.toast.info";

    /**
     * Takes precedence over the email stored in the named account when onCreate fills the email
     * field.
     */
    private static final String EXTRA_ACCOUNT_EMAIL = "com.fsck.k9.AccountSetupBasics.account.email";

    /**
     * Launches the screen without extras, so attemptSetup sees an empty account id and never takes
     * the edit path.
     */
    public static void start(Context activity) {
        Intent intent = new Intent(activity, AccountSetupBasics.class);
        activity.startActivity(intent);
    }

    /**
     * A null account is replaced by the default account, and whichever account results must be
     * non-null because its UUID is read directly.
     */
    public static void actionEdit(Context activity, Account account) {
        Intent intent = new Intent(activity, AccountSetupBasics.class);
        if (account == null) {
            account = MailAccountManager.getInstance(activity).getDefaultAccount();
        }
        intent.putExtra(EXTRA_ACCOUNT, account.getUuid());
        activity.startActivity(intent);
    }

    /**
     * CLEAR_TOP closes any activities above an existing instance of this screen in the task. The
     * email extra prefills the field in place of the account's stored address.
     */
    public static void actionEditEmail(Context activity, Account account, String email) {
        Intent intent = new Intent(activity, AccountSetupBasics.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (account == null) {
            account = MailAccountManager.getInstance(activity).getDefaultAccount();
        }
        intent.putExtra(EXTRA_ACCOUNT, account.getUuid());
        intent.putExtra(EXTRA_ACCOUNT_EMAIL, email);
        activity.startActivity(intent);
    }

    private EditText emailView;

    private EditText passwordView;

    private Button initButton;

    /**
     * Used only by updateNextButton.
     */
    private EmailAddressValidator emailValidator = new EmailAddressValidator();

    /**
     * Set by the provider lookup callback and read by the note dialog and configureWithProvider; a
     * null value means the lookup found nothing and setup goes manual.
     */
    private Provider provider;

    /**
     * False until the first successful settings check returns; after that, the next successful
     * result finishes setup instead of starting another check.
     */
    private boolean checkedIncoming = false;

    /**
     * The account being edited or built. configureWithProvider and setupManually can replace it,
     * and onActivityResult saves it.
     */
    private Account mAccount;

    /**
     * Serializable so it can be stored in the instance-state bundle. configureWithProvider fills
     * the username templates by replacing $email, $user and $domain, and takes only the scheme,
     * host and port from the URI templates. A non-null note is shown as a dialog before
     * configuration, and a null outgoingUsernameTemplate yields an outgoing URI with no
     * credentials.
     */
    public static class Provider implements Serializable {

        private static final long serialVersionUID = 8511656164616538989L;

        public String id;

        public String label;

        public String domain;

        public URI incomingUriTemplate;

        public String incomingUsernameTemplate;

        public URI outgoingUriTemplate;

        public String outgoingUsernameTemplate;

        public String note;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_mail_account_setup_basics);
        // initViews has to run after setContentView because it looks up the in-layout back button
        // and title.
        initViews();
        emailView = (EditText) findViewById(R.id.account_email);
        passwordView = (EditText) findViewById(R.id.account_password);

        initButton = (Button) findViewById(R.id.init_btn);
        initButton.setOnClickListener(this);
        String email = null;
        // Any exception raised while reading the extras or looking up the account is printed and
        // ignored, so the screen still opens, possibly with an empty email field.
        try {
            accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);

            email = getIntent().getStringExtra(EXTRA_ACCOUNT_EMAIL);
            if (!TextUtils.isEmpty(email)) {
                emailView.setText(email);
            } else if (!TextUtils.isEmpty(accountUuid)) {
                mAccount = MailAccountManager.getInstance(this).getAccount(accountUuid);
                if (mAccount != null) {
                    emailView.setText(mAccount.getEmail());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When no email extra was given and no mail accounts exist yet, the cached user's email is
        // offered instead, and focus moves to the password field.
        if (TextUtils.isEmpty(email) && MailAccountManager.getInstance(this).getAccounts().length < 1) {
            UserAccount account = CacheManager.getInstance().getUserAccount();
            if (account != null && !TextUtils.isEmpty(account.getEmail())) {
                emailView.setText(account.getEmail());
                passwordView.requestFocus();
            }
        }
        String toast = getIntent().getStringExtra(EXTRA_TOAST_INFO);
        if (!TextUtils.isEmpty(toast)) {
            Toast.makeText(AccountSetupBasics.this, toast, Toast.LENGTH_LONG).show();
        }
        // The action bar is configured here and then hidden by initActionBar, so the in-layout
        // back button and title are what the user sees.
        initActionBar();
    }

    private ImageButton backButton;

    private TextView titleView;

    private String accountUuid;

    /**
     * The in-layout back button simply finishes the activity, with no result set.
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.btn_mx_mail_message_setup_basics_back);
        titleView = (TextView) findViewById(R.id.tv_mx_message_setup_basics_title);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView.setText(getString(R.string.mx_mail_option_add_mail_account));
    }

    private ActionBar actionBar;

    /**
     * Also re-run from onConfigurationChanged, so each call sets the custom view and title again
     * and hides the bar again.
     */
    private void initActionBar() {

        actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(R.drawable.mx_btn_back);
        actionBar.setCustomView(R.layout.mx_mail_actionbar_custom);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.hide();
        TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_first);
        titleView.setText(getString(R.string.mx_mail_option_add_mail_account));
        super.applyActionBarStyle();
    }

    /**
     * Called from onPostCreate, which runs after onCreate's setText calls and after restoration of
     * the view state, and updateNextButton is then called once so the prefilled text is reflected.
     */
    private void addTextListeners() {
        emailView.addTextChangedListener(this);
        passwordView.addTextChangedListener(this);
    }

    /**
     * accountUuid itself is not saved, because attemptSetup reads it from the intent again on
     * every attempt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mAccount != null) {
            outState.putString(EXTRA_ACCOUNT, mAccount.getUuid());
        }

        if (provider != null) {
            outState.putSerializable(EXTRA_PROVIDER, provider);
        }

        outState.putBoolean(EXTRA_CHECKED_INCOMING, checkedIncoming);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The account is looked up again by UUID through the manager instead of being stored in
        // the bundle.
        if (savedInstanceState.containsKey(EXTRA_ACCOUNT)) {
            String accountUuid = savedInstanceState.getString(EXTRA_ACCOUNT);
            mAccount = MailAccountManager.getInstance(this).getAccount(accountUuid);
        }

        if (savedInstanceState.containsKey(EXTRA_PROVIDER)) {
            provider = (Provider) savedInstanceState.getSerializable(EXTRA_PROVIDER);
        }

        checkedIncoming = savedInstanceState.getBoolean(EXTRA_CHECKED_INCOMING);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        addTextListeners();
        updateNextButton();
    }

    /**
     * Every edit to either field re-evaluates the setup button.
     */
    public void afterTextChanged(Editable s) {
        updateNextButton();
    }

    /**
     * Required by TextWatcher; only afterTextChanged does anything.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onClientCertificateChanged(String selectedAlias) {
        updateNextButton();
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateNextButton();
    }

    /**
     * The button is enabled only when both fields pass isRequiredFieldValid and the email passes the
     * address validator.
     */
    private void updateNextButton() {
        String email = emailView.getText().toString();
        boolean enable = CursorUtils.isRequiredFieldValid(emailView) && CursorUtils.isRequiredFieldValid(passwordView)
                && emailValidator.isValid(email);

                initButton.setEnabled(enable);
    }

    /**
     * Never returns null: an empty string is returned when there is no default account or when
     * reading its name throws.
     */
    private String getDefaultAccountName() {
        String accountName = null;
        try {
            accountName = readDefaultAccountName();
        } catch (Exception e) {
            Log.e("MXMail", "Could not get default account name", e);
        }
        if (accountName == null) {
            accountName = "";
        }

        return accountName;
    }

    /**
     * Returns null when there is no default account, and otherwise that account's name, which may
     * itself be null.
     */
    private String readDefaultAccountName() {
        String name = null;
        Account account = MailAccountManager.getInstance(this).getDefaultAccount();
        if (account != null) {
            name = account.getName();
        }
        return name;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Only DIALOG_NOTE with a provider note produces a dialog. OK continues with
        // configureWithProvider, while Cancel just dismisses the dialog and no setup follows.
        if (id == DIALOG_NOTE && provider != null && provider.note != null) {
            return new AlertDialog.Builder(this).setMessage(provider.note)
                    .setPositiveButton(getString(R.string.mx_mail_okay_action), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            configureWithProvider();
                        }
                    }).setNegativeButton(getString(R.string.mx_mail_cancel_action), null).create();
        }
        return null;
    }

    public static final int DIALOG_NOTE = 1;

    private void configureWithProvider() {
        String domain = null;
        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();
        String[] emailParts = splitEmail(email);
        // The domain is the text between the first and second '@', or empty when there is no '@'.
        domain = emailParts[1];

        try {
            String userEnc = URLEncoder.encode(email, "UTF-8");
            String passwordEnc = URLEncoder.encode(password, "UTF-8");

            String incomingUsername = provider.incomingUsernameTemplate;
            incomingUsername = incomingUsername.replaceAll("\\$email", email);
            incomingUsername = incomingUsername.replaceAll("\\$user", userEnc);
            incomingUsername = incomingUsername.replaceAll("\\$domain", domain);

            URI incomingUriTemplate = provider.incomingUriTemplate;
            // Only the scheme, host and port are taken from the template, and the port is -1 if
            // the template has none. Path, query and fragment are dropped.
            URI incomingUri = new URI(incomingUriTemplate.getScheme(), incomingUsername + ":" + passwordEnc, incomingUriTemplate.getHost(),
                    incomingUriTemplate.getPort(), null, null, null);

            // Credentials are left out of the log
            Logger2.log("mxmail", "[AccountSetupBasics] incomingUri: " + incomingUri.getScheme() + "://" + incomingUri.getHost() + ":"
                    + incomingUri.getPort());
            String outgoingUsername = provider.outgoingUsernameTemplate;

            URI outgoingUri = null;
            URI outgoingUriTemplate = provider.outgoingUriTemplate;

            // Without an outgoing username template, the transport URI has no user info, so no
            // credentials are sent for outgoing mail.
            if (outgoingUsername != null) {
                outgoingUsername = outgoingUsername.replaceAll("\\$email", email);
                outgoingUsername = outgoingUsername.replaceAll("\\$user", userEnc);
                outgoingUsername = outgoingUsername.replaceAll("\\$domain", domain);
                outgoingUri = new URI(outgoingUriTemplate.getScheme(), outgoingUsername + ":" + passwordEnc, outgoingUriTemplate.getHost(),
                        outgoingUriTemplate.getPort(), null, null, null);
            } else {
                outgoingUri = new URI(outgoingUriTemplate.getScheme(), null, outgoingUriTemplate.getHost(), outgoingUriTemplate.getPort(), null,
                        null, null);
            }

            Logger2.log("mxmail", "[AccountSetupBasics] outgoingUri: " + outgoingUri.getScheme() + "://" + outgoingUri.getHost() + ":"
                    + outgoingUri.getPort());

            // Any account held from an earlier attempt or from restored state is deleted, so each
            // configuration starts from a newly created account.
            if (mAccount != null) {
                MailAccountManager.getInstance(this).deleteAccount(mAccount);
                mAccount = null;
            }
            if (mAccount == null) {

                mAccount = MailAccountManager.getInstance(this).newAccount();

            }

            mAccount.setName(getDefaultAccountName());
            mAccount.setEmail(email);

            mAccount.setStoreUri(incomingUri.toString());
            mAccount.setTransportUri(outgoingUri.toString());
            mAccount.setDraftsFolderName(getString(R.string.mx_mail_special_mailbox_name_drafts));
            mAccount.setDeletedFolderName(getString(R.string.mx_mail_special_mailbox_name_trash));
            mAccount.setTrashFolderName(getString(R.string.mx_mail_special_mailbox_name_trash));
            mAccount.setArchiveFolderName(getString(R.string.mx_mail_special_mailbox_name_archive));

            // Yahoo! has a special folder for Spam, called "Bulk Mail".
            if (incomingUriTemplate.getHost().toLowerCase(Locale.US).endsWith(".yahoo.com")) {
                mAccount.setSpamFolderName("Bulk Mail");
            } else {
                mAccount.setSpamFolderName(getString(R.string.mx_mail_special_mailbox_name_spam));
            }
            mAccount.setSentFolderName(getString(R.string.mx_mail_special_mailbox_name_sent));

            String incomingUriString = incomingUri.toString();

            // The delete policy depends only on the scheme prefix of the finished URI; any other
            // scheme keeps the policy that newAccount set.
            if (incomingUriString.startsWith("imap")) {
                mAccount.setDeletePolicy(2);
            } else if (incomingUriString.startsWith("pop3")) {
                mAccount.setDeletePolicy(0);
            }

            // The result comes back through onActivityResult, where checkedIncoming being false
            // leads to the outgoing check.
            AccountSetupCheckSettings.actionCheckSettings(this, mAccount, AccountSetupCheckSettings.CheckDirection.INCOMING, false);
        } catch (UnsupportedEncodingException enc) {
            // This really shouldn't happen since the encoding is hardcoded to
            // UTF-8
            Log.e("MXMail", "Couldn't urlencode username or password.", enc);
            MailAccountManager.getInstance(this).deleteAccount(mAccount);
        }
        catch (URISyntaxException use) {
            /*
             * If there is some problem with the URI we give up and go on to manual setup.
             */
            MailAccountManager.getInstance(this).deleteAccount(mAccount);
            // The account has just been deleted, so setupManually will not find it again and
            // creates a fresh one.
            setupManually();
        }
    }

    /**
     * Rebuilds the existing account's store and transport URIs from their decoded settings, with
     * the trimmed email and the untrimmed password as credentials for both directions. Nothing is
     * saved at this point; saving happens in onActivityResult after both checks pass. Any
     * exception is printed, and the screen stays open without starting a check.
     */
    private void updateExistingAccount() {
        try {

            String email = emailView.getText().toString();
            String password = passwordView.getText().toString();
            if (!email.isEmpty()) {
                email = email.trim();
            }
            String incomingUserName = email;

            String incomingPassword = password;

            String outgoingUserName = email;

            String outgoingPassword = password;

            ServerSettings newIncomingSettings = StoreUris.decodeStoreUri(mAccount.getStoreUri()).newCredentials(incomingUserName, incomingPassword);
            String newIncomingUri = StoreUris.createStoreUri(newIncomingSettings);
            mAccount.setStoreUri(newIncomingUri);

            ServerSettings newOutgoingSettings = TransportUris.decodeTransportUri(mAccount.getTransportUri()).newCredentials(outgoingUserName, outgoingPassword);
            String newOutgoingUri = TransportUris.createTransportUri(newOutgoingSettings);
            mAccount.setTransportUri(newOutgoingUri);
            AccountSetupCheckSettings.actionCheckSettings(this, mAccount, AccountSetupCheckSettings.CheckDirection.INCOMING, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void attemptSetup() {
        // The UUID is read from the intent again on every attempt, so the edit path depends only
        // on how the screen was launched.
        accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);

        mAccount = MailAccountManager.getInstance(this).getAccount(accountUuid);

        // edit account
        if (!TextUtils.isEmpty(accountUuid) && mAccount != null) {

            updateExistingAccount();
            return;
        }

        String email = emailView.getText().toString();

        Logger2.log("mxmail", "[AccountSetupBasics] input email: " + email);

        boolean addedAccountChecked = false;

        if (mAccount != null) {
            addedAccountChecked = mAccount.isSetupChecked();
        }

        // The address is compared exactly, so a duplicate blocks setup unless the held account
        // reports its setup as already checked.
        if (accountExists(email) && !addedAccountChecked) {

            Toast.makeText(AccountSetupBasics.this, getString(R.string.mx_mail_account_exist_toast), Toast.LENGTH_LONG).show();
            return;
        }
        // gets domain from email
        String domain = splitEmail(email)[1];

        Logger2.log("mxmail", "[AccountSetupBasics] domain: " + domain);

        // The lookup result arrives through the callback below, and every success path ends in the
        // note dialog, configureWithProvider or setupManually.
        MailServerConfigFetcher.getInstance().loadProvider(this, domain, new ToastCallBack(AccountSetupBasics.this, true, getResources().getString(R.string.mx_warning_dialog_title),
                getResources().getString(R.string.mx_warning_dialog_in_progress)) {

            @Override
            public void success(Object sr) {
                // A null result clears the field, so setup goes manual.
                provider = (Provider) sr;

                if (provider == null) {
                    setupManually();
                } else {
                    // Showing the dialog is posted to the UI thread; configuration then continues
                    // only if the user presses OK.
                    if (provider.note != null) {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                showDialog(DIALOG_NOTE);
                            }
                        });
                    } else {
                        configureWithProvider();
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                Logger2.log("mxmail", "[AccountSetupBasics] find domain failed: " + error.getMessage());
                // An error code of 404 means no provider is known for the domain and leads to
                // manual setup; other errors go to the superclass handler.
                if (error.getErrors() == 404) {
                    setupManually();
                } else {
                    super.failure(error);
                }
            }

        });

    }

    private boolean accountExists(String email) {
        Account[] accounts = MailAccountManager.getInstance(this).getAccounts();
        for (int i = 0; i < accounts.length; i++) {
            if (email.equals(accounts[i].getEmail())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A successful result is not checked against the request code. The first success starts the
     * outgoing check, and the second saves the account and leaves. A non-OK result always finishes
     * the screen, and opens the app first when the request code matches REQUEST_CHECK_SETTINGS.
     * mAccount must be non-null on every path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            if (!checkedIncoming) {
                Logger2.log("mxmail", "checked incoming finished, Now check outgoing");
                checkedIncoming = true;

                // The outgoing check starts 1000 ms later on the main looper, and its result comes
                // back to this same method with checkedIncoming now true.
                new Handler(getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        AccountSetupCheckSettings.actionCheckSettings(AccountSetupBasics.this, mAccount, AccountSetupCheckSettings.CheckDirection.OUTGOING, false);
                    }
                }, 1 * 1000);
            } else {
                Logger2.log("mxmail", "checked outgoing finished");
                // The description is set to the email before saving, and saveLastAccount records
                // that description.
                mAccount.setDescription(mAccount.getEmail());
                mAccount.initialize(this);
                mAccount.save(MailAccountManager.getInstance(this));
                MXMail.setMailServices(this, true);
                MXMail.setServicesEnabled(this);
                MailPreferences.saveLastAccount(this, mAccount.getDescription());
                MXCurrentUser user = MXAPI.getInstance(this).currentUser();
                Log.i("Robin_mail", "[AccountSetupBasics][onActivityResult]currentUser:" + user);
                // With a current API user, the account takes that user's name and is saved again
                // before the app opens; otherwise the user is sent to the naming screen.
                if (user != null) {
                    mAccount.setName(user.getName());
                    mAccount.save(MailAccountManager.getInstance(this));
                    AppLoadingActivity.loadAppForAccount(this, null, mAccount.getEmail());

                } else {
                    AccountSetupNames.actionSetNames(this, mAccount);
                }
                finish();
            }
        } else {
            if (requestCode == REQUEST_CHECK_SETTINGS) {
                AppLoadingActivity.loadAppForAccount(this, null, mAccount.getEmail());
            }
            finish();
        }
    }

    /**
     * Compared only with the request code of a non-OK result.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    private void setupManually() {

        String email = emailView.getText().toString();
        String[] emailParts = splitEmail(email);
        String user = emailParts[0];
        String domain = emailParts[1];
        String password = null;
        String clientCertificateAlias = null;
        AuthType authenticationType = AuthType.PLAIN;
        password = passwordView.getText().toString();

        // Create the account if we don't already have one.
        if (mAccount == null || MailAccountManager.getInstance(this).getAccount(mAccount.getUuid()) == null) {

            mAccount = null;

            mAccount = MailAccountManager.getInstance(AccountSetupBasics.this).newAccount();

        }
        mAccount.setName(getDefaultAccountName());
        mAccount.setEmail(email);

        ServerSettings incomingSettings = new ServerSettings("IMAP", "mail." + domain, -1, ConnectionSecurity.SSL_TLS_REQUIRED, authenticationType,
                user, password, clientCertificateAlias);
        ServerSettings outgoingSettings = new ServerSettings("SMTP", "mail." + domain, -1, ConnectionSecurity.SSL_TLS_REQUIRED, authenticationType,
                user, password, clientCertificateAlias);
        String incomingUri = StoreUris.createStoreUri(incomingSettings);
        String outgoingUri = TransportUris.createTransportUri(outgoingSettings);
        mAccount.setStoreUri(incomingUri);
        mAccount.setTransportUri(outgoingUri);

        mAccount.setDraftsFolderName(getString(R.string.mx_mail_special_mailbox_name_drafts));
        mAccount.setTrashFolderName(getString(R.string.mx_mail_special_mailbox_name_trash));
        mAccount.setDeletedFolderName(getString(R.string.mx_mail_special_mailbox_name_trash));
        mAccount.setSentFolderName(getString(R.string.mx_mail_special_mailbox_name_sent));
        mAccount.setArchiveFolderName(getString(R.string.mx_mail_special_mailbox_name_archive));
        // Yahoo! has a special folder for Spam, called "Bulk Mail".
        if (domain.endsWith(".yahoo.com")) {
            mAccount.setSpamFolderName("Bulk Mail");
        } else {
            mAccount.setSpamFolderName(getString(R.string.mx_mail_special_mailbox_name_spam));
        }

        AccountSetupActivity.start(this, mAccount, true);
        finish();
    }

    public void onClick(View v) {
        int id = v.getId();
        // Both the next and the init button ids start the same attempt.
        if (id == R.id.next || id == R.id.init_btn) {
            attemptSetup();
        } else if (id == R.id.manual_setup) {
            setupManually();
        }
    }

    private String[] splitEmail(String email) {
        String[] retParts = new String[2];
        String[] emailParts = email.split("@");
        retParts[0] = emailParts.length > 0 ? emailParts[0] : "";
        retParts[1] = emailParts.length > 1 ? emailParts[1] : "";
        return retParts;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items return false without being passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-runs the whole action bar setup, which hides the bar and resets its title again.
        initActionBar();
    }

}
