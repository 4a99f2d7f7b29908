/*
 * Robolectric tests that drive the kit's mail screens end to end against a GreenMail server
 * reached through the shared test support. Each test first calls signIn, which sets the mail field
 * that account, inbox and the port reads depend on; most tests then store an account with account.
 * A test starts a screen through its static starter, takes the started intent with nextStarted and
 * builds that activity itself. The check helper stands in for the settings-check screen that setup
 * screens start for a result, and hands its result code back. Server-side effects are confirmed by
 * reading GreenMail's mailboxes directly with inbox.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.CustomConversationCreater;
import com.welbefen.kit.api.bean.MailMessage;
import com.welbefen.kit.api.internal.App2AppBlankActivity;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.account.AccountSetupActivity;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.activity.FolderList;
import com.welbefen.kit.mail.k9.activity.MailSearchActivity;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.mail.k9.activity.MessageList;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupBasics;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupCheckSettings;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupNames;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupOutgoing;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.setting.MailSettingActivity;
import com.welbefen.kit.mail.setting.MailSettingInfoActivity;
import com.welbefen.kit.server.MailServer;
import com.welbefen.kit.ui.chat.MXChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.Flags;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

/**
 * The mail jobs against the stand-in's GreenMail: opening mail, automatic and manual account
 * setup, folder and message lists, reading, sending, background sync, search and the settings.
 * The stand-in refuses the mail licence: each test signs in behind that gate, where the kit's
 * mailto routes stay with outside mail apps and mail is reached through its own entry points.
 */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest extends KitTestSupport {

    /**
     * Null until signIn runs; every helper and test that reads ports or GreenMail mailboxes goes
     * through it, so signIn must come first in each test.
     */
    private MailServer mail;

    /** Signs in as a host does (its Application tracks the foreground; the mail licence is refused), with the mail server running. */
    private void signIn(String user, String password) throws Exception {
        mail = server.getMail();
        // The mail server is started only when it has no GreenMail instance yet, so a server
        // already running is reused rather than started twice.
        if (mail.getGreenMail() == null) {
            server.startMail(0, 0, 0);
        }
        assertEquals("success", login(user, password).outcome);
        // Confirms the licence refusal that each test depends on, so a licensed run fails here
        // instead of taking other routes later.
        assertFalse(ModuleLicenseChecker.getInstance(app).isMailLicensed());
    }

    /** An account stored as the automatic setup leaves it (IMAP and SMTP of the stand-in, plain). */
    private Account account(String email, String password) {
        MailAccountManager manager = MailAccountManager.getInstance(app);
        Account account = manager.newAccount();
        account.setEmail(email);
        account.setDescription(email);
        account.setName(MXAPI.getInstance(app).currentUser().getName());
        account.setStoreUri(StoreUris.createStoreUri(new ServerSettings("IMAP", "127.0.0.1", mail.getImapPort(),
                ConnectionSecurity.NONE, AuthType.PLAIN, email, password, null)));
        account.setTransportUri(TransportUris.createTransportUri(new ServerSettings("SMTP", "127.0.0.1",
                mail.getSmtpPort(), ConnectionSecurity.NONE, AuthType.PLAIN, email, password, null)));
        account.setSentFolderName("Sent");
        account.setTrashFolderName("Trash");
        account.setDraftsFolderName("Drafts");
        // Initialized before save so that the stored account already carries its initialized
        // state.
        account.initialize(app);
        account.save(manager);
        // Switches the kit's mail services on, matching the state that the automatic setup test
        // checks with isMailAppEnable after a finished setup.
        MXMail.setMailServices(app, true);
        return account;
    }

    /**
     * Each call takes the next intent from the application's started queue, so calls must follow
     * the order in which screens were started. A wrong class fails the test on the spot.
     */
    private Intent nextStarted(Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Advances the main looper's clock, so posts delayed by up to this many milliseconds run; idle
     * alone would not run them.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the settings check that the screen started for a result and hands its result back;
     * returns the check screen (an error shows in its dialog, which is left open).
     */
    private AccountSetupCheckSettings check(Activity screen) throws Exception {
        // A one-slot array lets the lambda below store the request it finds.
        final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // Polls until the setup screen has started something for a result, because the screen
        // starts the check only after its own work finishes.
        waitFor(() -> (request[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
        assertEquals(AccountSetupCheckSettings.class.getName(), request[0].intent.getComponent().getClassName());
        // Clears earlier dialogs so that the wait and the caller's getLatestAlertDialog only see a
        // dialog raised by this check.
        ShadowAlertDialog.reset();
        AccountSetupCheckSettings check = Robolectric.buildActivity(AccountSetupCheckSettings.class, request[0].intent)
                .setup().get();
        // The check ends one of two ways: it finishes once the settings pass or are dismissed, or
        // it shows an error dialog and stays open.
        waitFor(() -> check.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        // Only a finished check has a result code worth returning. On an error the dialog stays
        // up, and the caller decides what to tap and what result to feed back, as the
        // wrong-password test does.
        if (check.isFinishing()) {
            shadowOf(screen).receiveResult(request[0].intent, shadowOf(check).getResultCode(), null);
        }
        return check;
    }

    /**
     * Collects matches depth first, parent before children, so the list follows layout order. The
     * tests rely on that when they pick fields by index, such as fields.get(2) for the outgoing
     * server.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static <T extends View> List<T> views(Activity screen, Class<T> type) {
        return views(screen.getWindow().getDecorView(), type, new ArrayList<T>());
    }

    /** The list's own rows, without the header and footer rows of an XListView. */
    private static ListAdapter rows(ListView list) {
        // A ListView with header or footer rows wraps its adapter in a HeaderViewListAdapter.
        // Unwrapping it makes position 0 the first real row and keeps header rows out of the
        // count.
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static List<String> texts(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Each row is built fresh with no convertView. All of its TextViews are joined with '|',
        // so one contains check can match a subject or sender anywhere in the row.
        for (int i = 0; i < rows(list).getCount(); i++) {
            View row = rows(list).getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (TextView view : views(row, TextView.class, new ArrayList<TextView>())) {
                text.append(view.getText()).append('|');
            }
            rows.add(text.toString());
        }
        return rows;
    }

    private static MimeMessage[] inbox(GreenMail greenMail, String email) throws Exception {
        // Reads the user's inbox from GreenMail's IMAP store, without going through the kit, and
        // returns the messages in the order the store keeps them.
        return greenMail.getManagers().getImapHostManager()
                .getInbox(greenMail.getUserManager().getUserByEmail(email)).getMessages().stream()
                .map(m -> m.getMimeMessage()).toArray(MimeMessage[]::new);
    }

    @Test
    public void openMailGoesToSetupFirstAndThenToTheInbox() throws Exception {
        // Each test signs in as a different or repeated user; the accounts it creates are checked
        // by email, so the user must own that address on the server.
        signIn("alice", "alice123");
        // the chat list's mail row is behind the licence: refused, it only says so
        CustomConversationCreater row = new CustomConversationCreater();
        // The key uses the mxmail scheme with the address, which makes the chat list treat this
        // conversation as the mail row.
        row.setUniqueKey("mxmail://alice@welbefen.test");
        row.setName("alice@welbefen.test");
        MXUIEngine.getInstance().getChatManager().createOrUpdateCustomConversation(app, row);
        MXChatActivity chats = Robolectric.buildActivity(MXChatActivity.class).setup().get();
        ListView lv = chats.findViewById(R.id.lv_mx_tab_chat);
        // Holds the row position found inside the lambda; -1 means not found yet.
        final int[] at = {-1};
        // Rows appear asynchronously, so the adapter is scanned again on each poll until the
        // conversation with this name shows up.
        waitFor(() -> {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                View v = lv.getAdapter().getView(i, null, lv);
                TextView name = v == null ? null : (TextView) v.findViewById(R.id.conversation_name);
                if (name != null && "alice@welbefen.test".contentEquals(name.getText())) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        // The click is followed by an idle so the click handler's toast is posted before the two
        // assertions read it.
        lv.performItemClick(null, at[0], lv.getAdapter().getItemId(at[0]));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.mx_license_content), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // the host (or the app center) opens mail directly
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A null argument is passed through as it stands; only the route taken is checked here.
        AppLoadingActivity.loadApp(host, null);
        Robolectric.buildActivity(AppLoadingActivity.class, nextStarted(AppLoadingActivity.class)).setup();
        // The loading screen routes after a short delay. With no account stored yet it sends the
        // user to AccountSetupBasics.
        idleFor(50);
        nextStarted(AccountSetupBasics.class);

        // With an account stored, loading for that address routes to MessageList. Its search extra
        // names the INBOX of exactly this account's uuid.
        Account account = account("alice@welbefen.test", "alice123");
        AppLoadingActivity.loadAppForAccount(host, null, "alice@welbefen.test");
        Robolectric.buildActivity(AppLoadingActivity.class, nextStarted(AppLoadingActivity.class)).setup();
        idleFor(50);
        Intent list = nextStarted(MessageList.class);
        MessageReference2 search = (MessageReference2) list.getSerializableExtra("search");
        assertEquals("INBOX", search.getFolderName());
        assertEquals(account.getUuid(), search.getAccountUuid());
    }

    @Test
    public void automaticSetupFetchesTheServerAndChecksBothLogins() throws Exception {
        signIn("bob", "bob123");
        AccountSetupBasics setup = Robolectric.buildActivity(AccountSetupBasics.class).setup().get();
        EditText email = setup.findViewById(R.id.account_email);
        // The address is filled in from the signed-in user before anything is typed; only the
        // password is entered here.
        assertEquals("bob@welbefen.test", email.getText().toString());
        ((EditText) setup.findViewById(R.id.account_password)).setText("bob123");
        tap(setup.findViewById(R.id.init_btn));
        // The first check result is handed back to the setup screen, which then starts a second
        // check. The name says both logins are checked, and the second check follows the first.
        check(setup);
        // Lets the setup screen act on the first result and start the second check before check
        // waits for it.
        idleFor(1000);
        check(setup);
        assertTrue(setup.isFinishing());
        Account[] accounts = MailAccountManager.getInstance(app).getAccounts();
        assertEquals(1, accounts.length);
        assertEquals("bob@welbefen.test", accounts[0].getEmail());
        // The account's display name comes from the signed-in user, not from anything typed on the
        // screen.
        assertEquals("Bob Li", accounts[0].getName());
        ServerSettings incoming = StoreUris.decodeStoreUri(accounts[0].getStoreUri());
        assertEquals(mail.getImapPort(), incoming.port);
        assertEquals("bob@welbefen.test", incoming.username);
        assertEquals(mail.getSmtpPort(), TransportUris.decodeTransportUri(accounts[0].getTransportUri()).port);
        assertTrue(MXMail.isMailAppEnable(app));
        // The extra key is spelled as the loading screen reads it. Its value is the new account's
        // address, so mail opens on that account.
        assertEquals("bob@welbefen.test", nextStarted(AppLoadingActivity.class).getStringExtra("mail_accout_id"));

        // A second setup with an address that already has an account is refused with a toast
        // before any check starts, so the count stays at 1.
        AccountSetupBasics again = Robolectric.buildActivity(AccountSetupBasics.class).setup().get();
        ((EditText) again.findViewById(R.id.account_email)).setText("bob@welbefen.test");
        ((EditText) again.findViewById(R.id.account_password)).setText("bob123");
        tap(again.findViewById(R.id.init_btn));
        assertEquals(app.getString(R.string.mx_mail_account_exist_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MailAccountManager.getInstance(app).getAccounts().length);
    }

    @Test
    public void aWrongPasswordIsReportedAndNoAccountIsKept() throws Exception {
        signIn("carol", "carol123");
        AccountSetupBasics setup = Robolectric.buildActivity(AccountSetupBasics.class).setup().get();
        ((EditText) setup.findViewById(R.id.account_password)).setText("wrong");
        tap(setup.findViewById(R.id.init_btn));
        // check returns with the error dialog still open, because the check screen has not
        // finished.
        AccountSetupCheckSettings check = check(setup);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String shown = shadowOf(dialog).getMessage().toString();
        // The dialog carries the server's own login error text, so the assertion matches only that
        // phrase.
        assertTrue(shown, shown.contains("Invalid login/password"));
        // No account is kept while the check fails, so nothing has to be cleaned up after a bad
        // password.
        assertEquals(0, MailAccountManager.getInstance(app).getAccounts().length);
        // Dismissing the error closes the check with RESULT_CANCELED, which the next assertions
        // confirm.
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
        // back on the setup screen: it closes, and mail starts over at the setup
        shadowOf(setup).receiveResult(check.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(setup.isFinishing());
        nextStarted(AppLoadingActivity.class);
    }

    @Test
    public void anUnknownDomainGoesToManualSetupOfPop3SmtpAndTheName() throws Exception {
        signIn("dave", "dave123");
        AccountSetupBasics setup = Robolectric.buildActivity(AccountSetupBasics.class).setup().get();
        ((EditText) setup.findViewById(R.id.account_email)).setText("dave@example.test");
        ((EditText) setup.findViewById(R.id.account_password)).setText("dave123");
        tap(setup.findViewById(R.id.init_btn));
        // An unknown domain sends the setup screen straight on to manual setup without running a
        // check.
        waitFor(setup::isFinishing);

        AccountSetupActivity incoming = Robolectric.buildActivity(AccountSetupActivity.class,
                nextStarted(AccountSetupActivity.class)).setup().get();
        EditText server = incoming.findViewById(R.id.account_server);
        // The incoming server is guessed from the address's domain, here example.test, becoming
        // mail.example.test.
        assertEquals("mail.example.test", server.getText().toString());
        tap(incoming.findViewById(R.id.mail_protocol_pop3));
        ((Spinner) incoming.findViewById(R.id.account_security_type)).setSelection(ConnectionSecurity.NONE.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        EditText port = incoming.findViewById(R.id.account_port);
        // After POP3 with no security is chosen and the looper idles, the port field is updated to
        // the value shown here.
        assertEquals("110", port.getText().toString());
        ((EditText) incoming.findViewById(R.id.account_username)).setText("dave@welbefen.test");
        server.setText("127.0.0.1");
        // The guessed host is replaced so the check reaches the local POP3 server on its real
        // port.
        port.setText(String.valueOf(mail.getPop3Port()));
        tap(incoming.findViewById(R.id.next_btn));
        check(incoming);

        AccountSetupOutgoing outgoing = Robolectric.buildActivity(AccountSetupOutgoing.class,
                nextStarted(AccountSetupOutgoing.class)).setup().get();
        // The outgoing screen's spinner and fields have no looked-up ids here, so they are taken
        // by position in layout order: the first spinner is security.
        views(outgoing, Spinner.class).get(0).setSelection(ConnectionSecurity.NONE.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        List<EditText> fields = views(outgoing, EditText.class);
        // Field 0 is the user name carried over from the incoming step; fields 2 and 3 are the
        // server and port.
        assertEquals("dave@welbefen.test", fields.get(0).getText().toString());
        fields.get(2).setText("127.0.0.1");
        fields.get(3).setText(String.valueOf(mail.getSmtpPort()));
        // The first button in layout order is the one that moves on and starts the outgoing check.
        tap(views(outgoing, Button.class).get(0));
        check(outgoing);
        // The screen closes only after the outgoing check passes, which is when the account is
        // saved.
        assertTrue(outgoing.isFinishing());

        Account account = MailAccountManager.getInstance(app).getAccounts()[0];
        assertEquals("dave@example.test", account.getEmail());
        assertEquals("POP3", StoreUris.decodeStoreUri(account.getStoreUri()).type);
        // The account made by manual setup is also the default, since it is the only one.
        assertEquals(account, MailAccountManager.getInstance(app).getDefaultAccount());
        nextStarted(AppLoadingActivity.class);

        // the name shown as sender, asked for when no user is signed in
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The name screen is started from a host screen here, to show how a sender name is set for
        // an existing account.
        AccountSetupNames.actionSetNames(host, account);
        AccountSetupNames names = Robolectric.buildActivity(AccountSetupNames.class,
                nextStarted(AccountSetupNames.class)).setup().get();
        views(names, EditText.class).get(0).setText("Dave at home");
        tap(views(names, Button.class).get(0));
        // Reloads from storage so the name read back is the saved one and not a copy kept in
        // memory.
        MailAccountManager.getInstance(app).loadAccounts();
        assertEquals("Dave at home", MailAccountManager.getInstance(app).getAccounts()[0].getName());
    }

    @Test
    public void folderListShowsTheServersFolders() throws Exception {
        signIn("erin", "erin123");
        Account account = account("erin@welbefen.test", "erin123");
        FolderList.showFolders(app, account);
        FolderList folders = Robolectric.buildActivity(FolderList.class, nextStarted(FolderList.class)).setup().get();
        ListView list = views(folders, ListView.class).get(0);
        // Trash is waited for as the sign that the server's folder list has been fetched and
        // shown.
        waitFor(() -> texts(list).toString().contains("Trash"));
        String rows = texts(list).toString();
        for (String name : new String[] {"Inbox", "Sent", "Drafts"}) {
            assertTrue(rows, rows.contains(name));
        }
    }

    @Test
    public void messageListSyncsTheInboxAndAnOpenedMessageIsReadOnTheServer() throws Exception {
        signIn("alice", "alice123");
        Account account = account("alice@welbefen.test", "alice123");
        // The reference's name is the label Inbox, while its folder is the server's INBOX, and it
        // is tied to this account's uuid.
        MessageReference2 inbox = new MessageReference2("Inbox");
        inbox.setFolderName("INBOX");
        inbox.setAccountUuid(account.getUuid());
        MessageList.showMessages(app, inbox, false, true);
        MessageList screen = Robolectric.buildActivity(MessageList.class, nextStarted(MessageList.class)).setup().get();
        ListView list = views(screen, ListView.class).get(0);
        // The list fills as the inbox syncs; two rows are expected for alice's inbox.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // In the list the lunch mail is row 0 and the report is row 1.
        assertTrue(texts(list).get(0).contains("Team lunch on Friday"));
        assertTrue(texts(list).get(1).contains("Quarterly report"));

        // Position 1 opens the report; its subject and body then appear among the screen's text
        // views.
        list.performItemClick(null, 1, 0);
        List<String> lines = new ArrayList<String>();
        for (TextView view : views(screen, TextView.class)) {
            lines.add(view.getText().toString());
        }
        assertTrue(lines.toString(), lines.contains("Quarterly report"));
        assertTrue(lines.toString(), lines.contains("Hi Alice, the quarterly report is ready for review. Bob"));
        // The report is the first message in the server's inbox, even though it is the second row
        // of the list.
        MimeMessage report = inbox(mail.getGreenMail(), "alice@welbefen.test")[0];
        // Opening the message marks it seen on the server, and that happens asynchronously, hence
        // the wait.
        waitFor(() -> report.isSet(Flags.Flag.SEEN));
    }

    @Test
    public void shareToMailComposesWithAddressChipsAndSendsWithTheAttachment() throws Exception {
        signIn("carol", "carol123");
        account("carol@welbefen.test", "carol123");
        // The attachment file is written to the app's cache dir, and sharing its file Uri opens
        // MessageCompose with it attached.
        File file = new File(app.getCacheDir(), "report.txt");
        Files.write(file.toPath(), "figures".getBytes("UTF-8"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MXAPI.getInstance(app).shareToMail(host, Uri.fromFile(file));
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, nextStarted(MessageCompose.class))
                .setup().get();
        List<EditText> fields = views(compose, EditText.class);
        List<Button> buttons = views(compose, Button.class);
        // The send button is taken as the last button in layout order.
        Button send = buttons.get(buttons.size() - 1);
        // a typed address ends with a separator and becomes a chip; a wrong one is refused on send
        EditText toInput = fields.get(0);
        // The trailing space acts as the separator that turns bob into a chip. Because bob is not
        // an address, the send that follows is refused with a parse error toast.
        toInput.setText("bob ");
        idleFor(50);
        tap(send);
        assertEquals(app.getString(R.string.mx_common_format_parse_err), ShadowToast.getTextOfLatestToast());
        // backspace on the empty input selects the last chip, a second one removes it
        toInput.requestFocus();
        // The first backspace on the empty input only selects the last chip, and the second
        // removes it. After both, the input's parent holds no chip buttons.
        compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(0, views((View) toInput.getParent(), Button.class, new ArrayList<Button>()).size());
        // the drop-down's last row picks people in the kit's contact picker; each becomes a chip
        android.widget.AutoCompleteTextView toBox = (android.widget.AutoCompleteTextView) toInput;
        // A throwaway ListView only carries the adapter into the listener call; the last position
        // is the row that opens the contact picker.
        ListView rows = new ListView(compose);
        rows.setAdapter(toBox.getAdapter());
        toBox.getOnItemClickListener().onItemClick(rows, null, toBox.getAdapter().getCount() - 1, 0);
        // The picker is reached through App2AppBlankActivity, which relays the result back to
        // compose.
        Intent relay = shadowOf(compose).getNextStartedActivity();
        App2AppBlankActivity blank = Robolectric.buildActivity(App2AppBlankActivity.class, relay).setup().get();
        WBPersonPO bob = new WBPersonPO();
        bob.setId(102);
        bob.setName("Bob Li");
        bob.setEmail("bob@welbefen.test");
        ContactsResult choice = new ContactsResult();
        choice.setPersonResult(new ArrayList<WBPersonPO>(java.util.Arrays.asList(bob)));
        // The callbackIndex must equal the relay's callbackKey; that is how the relay finds the
        // compose callback waiting for this choice.
        shadowOf(blank).receiveResult(shadowOf(blank).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("result_for_choice", choice).putExtra("callbackIndex", relay.getStringExtra("callbackKey")));
        // The picked person becomes a chip labelled with the name, while the address goes into the
        // mail.
        assertEquals("Bob Li", views((View) toInput.getParent(), Button.class, new ArrayList<Button>()).get(0).getText().toString());
        // Field 1 gets a typed address, and fields 2 and 3 the subject and body, going by their
        // order in the layout.
        fields.get(1).setText("dave@welbefen.test");
        fields.get(2).setText("Figures for May");
        fields.get(3).setText("See the attached figures.");
        tap(send);
        waitFor(compose::isFinishing);

        // Both recipients, one picked and one typed, must have the mail with the sender's address
        // and the file as the second part.
        for (String to : new String[] {"bob@welbefen.test", "dave@welbefen.test"}) {
            MimeMessage sent = null;
            for (MimeMessage m : inbox(mail.getGreenMail(), to)) {
                if ("Figures for May".equals(m.getSubject())) {
                    sent = m;
                }
            }
            assertNotNull(to, sent);
            assertEquals("carol@welbefen.test", ((jakarta.mail.internet.InternetAddress) sent.getFrom()[0]).getAddress());
            Multipart parts = (Multipart) sent.getContent();
            // Part 0 holds the typed body and part 1 the attachment, named after the shared file.
            assertEquals("See the attached figures.", parts.getBodyPart(0).getContent());
            assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        }
        GreenMail greenMail = mail.getGreenMail();
        // Sending also stores exactly one copy in the sender's Sent folder on the server.
        assertEquals(1, greenMail.getManagers().getImapHostManager().getFolder(
                greenMail.getUserManager().getUserByEmail("carol@welbefen.test"), "Sent").getMessageCount());
        // the recipients are the address suggestions of the next message
        assertEquals("dave@welbefen.test", DBStoreHelper.getInstance(app).getMailContacts(
                CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId(), "dave").get(0).getEmail());
    }

    @Test
    public void mailtoStaysWithOutsideMailAppsBehindTheGate() throws Exception {
        signIn("carol", "carol123");
        account("carol@welbefen.test", "carol123");
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@welbefen.test"));
        // An outside mail activity is registered so that the mailto intent resolves without the
        // kit's own compose screen.
        ResolveInfo outside = new ResolveInfo();
        outside.activityInfo = new ActivityInfo();
        outside.activityInfo.packageName = "com.example.mail";
        outside.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mailto, outside);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        MXUIEngine.getInstance().getContactManager().sendEmail(screen, "bob@welbefen.test");
        Intent started = shadowOf(app).getNextStartedActivity();
        // No component means an implicit intent is handed to the system, not routed into the kit's
        // compose screen.
        assertNull(started.getComponent());
        assertEquals("mailto:bob@welbefen.test", started.getDataString());
    }

    @Test
    public void backgroundCheckStoresNewMailAndTellsTheHost() throws Exception {
        signIn("erin", "erin123");
        final List<MailMessage> told = new ArrayList<MailMessage>();
        // The host's callback collects each new-mail notice so the test can check what was
        // reported.
        MXKit.getInstance().setupMailNotification((context, message) -> told.add(message));
        Account account = account("erin@welbefen.test", "erin123");
        MimeMessage news = new MimeMessage(jakarta.mail.Session.getInstance(new java.util.Properties()));
        news.setFrom("dave@welbefen.test");
        news.setRecipients(jakarta.mail.Message.RecipientType.TO, "erin@welbefen.test");
        news.setSubject("Parking from Monday");
        news.setText("The car park opens at seven.");
        // Delivered straight into GreenMail after the account exists, so only a background check
        // can bring it into the local store.
        mail.getGreenMail().getUserManager().getUserByEmail("erin@welbefen.test").deliver(news);

        // Advances the clock by the account's check interval in milliseconds; for example 30
        // minutes becomes 30 × 60000 = 1,800,000 ms, enough for the scheduled check to fire.
        idleFor(account.getAutomaticCheckIntervalMinutes() * 60000L);
        waitFor(() -> !told.isEmpty());
        assertEquals("erin@welbefen.test", told.get(0).getEmail());
        assertEquals("Parking from Monday", told.get(0).getSubject());
        List<String> stored = new ArrayList<String>();
        // The new mail must also be stored locally, not only reported to the host.
        for (Message m : account.getLocalStore().getFolder("INBOX").getMessages()) {
            stored.add(m.getSubject());
        }
        assertTrue(stored.toString(), stored.contains("Parking from Monday"));
    }

    @Test
    public void searchFindsSyncedMailBySubjectAndBodyLeavingTrashAside() throws Exception {
        signIn("alice", "alice123");
        Account account = account("alice@welbefen.test", "alice123");
        // an older mail in the trash: its uid there is the inbox report's uid (uids count per folder)
        MimeMessage old = new MimeMessage(jakarta.mail.Session.getInstance(new java.util.Properties()));
        old.setFrom("bob@welbefen.test");
        old.setSubject("Old report draft");
        old.setText("superseded");
        // Dated one day earlier, since 86,400,000 ms is 24 hours, so it is older than the inbox
        // mail.
        old.setSentDate(new java.util.Date(System.currentTimeMillis() - 86400000L));
        mail.getGreenMail().getManagers().getImapHostManager().getFolder(
                mail.getGreenMail().getUserManager().getUserByEmail("alice@welbefen.test"), "Trash").store(old);
        final Object[] synced = new Object[1];
        // The callback stores either the synced count n or the error e, so a failed sync ends the
        // wait as well and then fails the count assertion.
        MessagingController.getInstance(app).synchronizeMailbox(account, "Trash", (n, e) -> synced[0] = e == null ? n : e);
        waitFor(() -> synced[0] != null);
        assertEquals(1, synced[0]);
        MessageReference2 inbox = new MessageReference2("Inbox");
        inbox.setFolderName("INBOX");
        inbox.setAccountUuid(account.getUuid());
        MessageList.showMessages(app, inbox, false, true);
        MessageList list = Robolectric.buildActivity(MessageList.class, nextStarted(MessageList.class)).setup().get();
        // The inbox is synced as well, so both folders are local before searching.
        waitFor(() -> views(list, ListView.class).get(0).getAdapter().getCount() == 2);

        // The search button has no id here, so it is found by its label.
        for (Button button : views(list, Button.class)) {
            if (button.getText().toString().equals(app.getString(R.string.mx_common_search))) {
                tap(button);
            }
        }
        MailSearchActivity search = Robolectric.buildActivity(MailSearchActivity.class,
                nextStarted(MailSearchActivity.class)).setup().get();
        EditText input = search.findViewById(R.id.search_input);
        ListView results = search.findViewById(R.id.search_result_list);
        // The term does not appear in the lunch mail's subject, so the single match has to come
        // from the body.
        input.setText("canteen");
        // Lets the delayed search run after typing before the results are checked.
        idleFor(500);
        waitFor(() -> rows(results).getCount() == 1);
        assertTrue(texts(results).get(0).contains("Team lunch on Friday"));
        // This tab limits the search, after which report matches only the inbox report and not the
        // Trash draft that also has report in its subject.
        tap(search.findViewById(R.id.rl_mx_activity_mail_search_tab_folder_present));
        input.setText("report");
        idleFor(500);
        waitFor(() -> texts(results).size() == 1 && texts(results).get(0).contains("Quarterly report"));
        // The reference passed to MessageList must name INBOX; the loop then checks that its uid
        // is the report's own uid.
        results.performItemClick(null, 0, 0);
        MessageReference opened = (MessageReference) nextStarted(MessageList.class).getSerializableExtra("message_reference");
        assertEquals("INBOX", opened.folderName);
        for (Message m : account.getLocalStore().getFolder("INBOX").getMessages()) {
            // The uid alone is shared with the Trash copy, so only together with the folder does
            // the reference point at exactly one message.
            assertEquals(m.getSubject(), "Quarterly report".equals(m.getSubject()), m.getUid().equals(opened.uid));
        }
    }

    @Test
    public void settingsMuteSetTheCheckFrequencyAndEditTheServers() throws Exception {
        signIn("dave", "dave123");
        // stored with an old password, typed anew below
        Account account = account("dave@welbefen.test", "popcorn1");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The settings screen lists accounts, and tapping the first row opens that account's info
        // screen.
        MailSettingActivity.start(host);
        MailSettingActivity settings = Robolectric.buildActivity(MailSettingActivity.class,
                nextStarted(MailSettingActivity.class)).setup().get();
        ViewGroup accounts = settings.findViewById(R.id.accounts_container);
        assertEquals("dave@welbefen.test", ((TextView) accounts.getChildAt(0).findViewById(R.id.account_name)).getText());
        tap(accounts.getChildAt(0));
        MailSettingInfoActivity info = Robolectric.buildActivity(MailSettingInfoActivity.class,
                nextStarted(MailSettingInfoActivity.class)).setup().get();

        tap(info.findViewById(R.id.mail_setting_mute));
        tap(info.findViewById(R.id.mx_mail_account_setting_mail_check_frequency));
        // Item 5 is the sixth choice, which the label shows as every 30 minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals("Every 30 minutes", ((TextView) info.findViewById(R.id.folder_check_frequency)).getText());
        // Reloaded so the mute and interval are read from storage, proving they were saved and not
        // only shown.
        MailAccountManager.getInstance(app).loadAccounts();
        Account saved = MailAccountManager.getInstance(app).getAccount(account.getUuid());
        assertFalse(saved.isNotifyNewMail());
        assertEquals(30, saved.getAutomaticCheckIntervalMinutes());

        tap(info.findViewById(R.id.mx_mail_account_settings_outgoing));
        Intent editOutgoing = nextStarted(AccountSetupOutgoing.class);
        // The outgoing editor is opened in edit mode; only the intent is checked and the screen is
        // not built.
        assertEquals(Intent.ACTION_EDIT, editOutgoing.getAction());
        tap(info.findViewById(R.id.mx_mail_account_settings_incoming));
        AccountSetupActivity editIncoming = Robolectric.buildActivity(AccountSetupActivity.class,
                nextStarted(AccountSetupActivity.class)).setup().get();
        // The editor opens on the stored protocol, IMAP, because the account was stored with an
        // IMAP store URI.
        assertTrue(editIncoming.findViewById(R.id.mail_protocol_imap).isSelected());
        ((EditText) editIncoming.findViewById(R.id.account_password)).setText("dave123");
        tap(editIncoming.findViewById(R.id.next_btn));
        // The check passes only with the new password, and passing it saves the settings; the port
        // stays at the IMAP port.
        check(editIncoming);
        waitFor(editIncoming::isFinishing);
        assertEquals(mail.getImapPort(), StoreUris.decodeStoreUri(
                MailAccountManager.getInstance(app).getAccount(account.getUuid()).getStoreUri()).port);
    }

    @Test
    public void deletingTheAccountAndLogoutCloseTheSettings() throws Exception {
        signIn("erin", "erin123");
        Account account = account("erin@welbefen.test", "erin123");
        // The settings screen is built first so the logout below has an open settings screen to
        // close.
        MailSettingActivity settings = Robolectric.buildActivity(MailSettingActivity.class).setup().get();
        MailSettingInfoActivity.start(settings, account);
        MailSettingInfoActivity info = Robolectric.buildActivity(MailSettingInfoActivity.class,
                nextStarted(MailSettingInfoActivity.class)).setup().get();
        tap(info.findViewById(R.id.mail_setting_account_remove));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MailAccountManager.getInstance(app).getAccounts().length);
        // Removing the account also deletes its local database, named after its uuid.
        assertFalse(app.getDatabasePath(account.getUuid() + ".db").exists());
        // After removal the user is sent to a message list.
        nextStarted(MessageList.class);

        final boolean[] out = new boolean[1];
        MXKit.getInstance().logout(app, () -> out[0] = true);
        // Waits for both the logout callback and the settings screen closing, since they are not
        // ordered against each other.
        waitFor(() -> out[0] && settings.isFinishing());
        assertTrue(info.isFinishing());
        // Logout also switches the kit's mail services off, undoing what account switched on.
        assertFalse(MXMail.isMailAppEnable(app));
    }
}
