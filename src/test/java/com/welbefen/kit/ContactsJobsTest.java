/*
 * Robolectric tests that drive the kit's contact screens and host-facing calls against a seeded
 * in-process server store. Each test signs in, builds activities from the intents that a host or
 * an earlier screen started, reads list rows by the text of their name views, taps rows and
 * buttons, and then checks both the UI and the server's lists. resetContacts and restoreServer
 * bracket every test: they clear the personal-contact, close-friend, subscription and group-chat
 * maps, and they restore user 101 and the message log. Pickers are opened through
 * startContactActivityForResult, and their choice is read as a ContactsResult from the finished
 * activity's result intent.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.CustomContactOption;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.common.view.MailAddressAutoComplete;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.mail.entity.MailContact;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.internal.common.bean.LocalContact;
import com.welbefen.kit.internal.common.bean.CallRemindContact;
import com.welbefen.kit.api.callback.MXDownLoaderCallback;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.EditAccountChangeItemActivity;
import com.welbefen.kit.internal.contact.AddPersonalContactActivity;
import com.welbefen.kit.internal.contact.ContactDetailActivity;
import com.welbefen.kit.internal.contact.ContactDetailMeActivity;
import com.welbefen.kit.internal.contact.ContactDetailMeQRActivity;
import com.welbefen.kit.internal.contact.ContactDetailPublicActivity;
import com.welbefen.kit.internal.contact.ContactPublicGridActivity;
import com.welbefen.kit.internal.contact.ContactQueryByMobileActivity;
import com.welbefen.kit.internal.contact.ContactQueryByNameActivity;
import com.welbefen.kit.internal.contact.ContactQueryByStarActivity;
import com.welbefen.kit.internal.contact.ContactSearchActivity;
import com.welbefen.kit.internal.contact.LargeAvatarActivity;
import com.welbefen.kit.internal.contact.GroupContactActivity;
import com.welbefen.kit.internal.contact.GraphGroupConversationActivity;
import com.welbefen.kit.internal.contact.LocalContactListActivity;
import com.welbefen.kit.internal.contact.NewCircleChoiceContactsActivity;
import com.welbefen.kit.internal.contact.WorkCircleMyFavActivity;
import com.welbefen.kit.internal.contact.WorkCircleMyMessageActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** The contacts jobs: home screen, pickers, person and public-account screens, host calls. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest extends KitTestSupport {

    /**
     * Snapshot of user 101's JSON taken before each test, so restoreServer can put back the fields
     * that tests edit, such as signature and avatar_url.
     */
    private JSONObject alice;
    /**
     * Size of the server's message list before the test. restoreServer trims every message
     * appended after this index, such as the one the share-mode test sends.
     */
    private int messageCount;

    /** Every test starts from the seeded contact lists (the server lives for the whole JVM). */
    @Before
    public void resetContacts() {
        // clone gives a separate JSONObject, so top-level puts on the live user during the test do
        // not reach the snapshot.
        alice = server.getStore().userBy("id", "101").clone();
        messageCount = server.getStore().messages().size();
        // Each map is keyed by an integer that serverList reads as 101. Clearing the maps drops
        // whatever an earlier test added to or removed from those lists.
        server.getStore().personalContacts.clear();
        server.getStore().closeFriends.clear();
        server.getStore().ocuSubscriptions.clear();
        server.getStore().groupChats.clear();
    }

    /** And leaves the server as it found it for the other test classes. */
    @After
    public void restoreServer() {
        server.getStore().personalContacts.clear();
        server.getStore().closeFriends.clear();
        server.getStore().ocuSubscriptions.clear();
        server.getStore().groupChats.clear();
        JSONObject user = server.getStore().userBy("id", "101");
        // The live user object is emptied and refilled in place rather than replaced, so any
        // holder of the object returned by userBy sees the restored fields.
        user.clear();
        user.putAll(alice);
        // Repeatedly removes the element at index messageCount, and each removal shifts later
        // messages down. The loop stops once the list is back to its recorded size, and it does
        // nothing if the list did not grow.
        while (server.getStore().messages().size() > messageCount) {
            server.getStore().messages().remove(messageCount);
        }
    }

    /**
     * Asserting the outcome makes a failed login stop the test at once, instead of surfacing later
     * as a row that never appears.
     */
    private void signIn() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
    }

    /**
     * Returns user 101's set from one of the server's lists. Tests read it to check the server
     * after UI actions, and some add to or remove from it to change what the server reports.
     */
    private static Set<Integer> serverList(java.util.Map<Integer, Set<Integer>> lists) {
        return server.getStore().contactsOf(lists, 101);
    }

    /** The names the list shows, row by row (option, department and person rows). */
    private static List<String> rows(ListView lv) {
        // Each row is built fresh with getView(i, null, lv), not taken from the laid-out children.
        // The first of option_name, name or conversation_name found supplies the text, and rows
        // with none of them are skipped.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView name = (TextView) row.findViewById(R.id.option_name);
            if (name == null) {
                name = (TextView) row.findViewById(R.id.name);
            }
            if (name == null) {
                name = (TextView) row.findViewById(R.id.conversation_name);
            }
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The list's laid-out row that shows the name, as the user sees it. */
    private static View row(ListView lv, String name) {
        // When the name is missing, the assertion message lists every shown name, which makes
        // failures readable.
        int i = rows(lv).indexOf(name);
        assertTrue(name + " in " + rows(lv), i >= 0);
        return shownRow(lv, i);
    }

    private static void tap(ListView lv, String name) {
        int i = rows(lv).indexOf(name);
        assertTrue(name + " in " + rows(lv), i >= 0);
        // The position is the name's index in rows, which equals the adapter position as long as
        // every earlier row has one of the name views. The listener receives a fresh row view,
        // that position and the adapter's item id.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
    }

    private static ListView contactList(Activity a) {
        return (ListView) a.findViewById(R.id.mx_contact_list);
    }

    /**
     * containsAll checks presence only, so extra rows or a different order still pass. Tests that
     * care about order follow up with assertEquals. The adapter null check comes first because
     * rows would fail on a list whose adapter is not set yet.
     */
    private static ListView waitForRows(Activity a, String... names) throws Exception {
        ListView lv = contactList(a);
        waitFor(() -> lv.getAdapter() != null && rows(lv).containsAll(Arrays.asList(names)));
        return lv;
    }

    @Test
    public void homeShowsOptionsSyncedContactsAndDepartmentsLevelByLevel() throws Exception {
        signIn();
        // setup() drives the activity through create, start and resume, and loading continues in
        // the background, so rows are awaited rather than read at once.
        MXContactsActivity home = Robolectric.buildActivity(MXContactsActivity.class).setup().get();
        ListView lv = waitForRows(home, "Bob Li");
        // Multi-chat and VIP need the IM licence, which is refused: public accounts and company remain.
        assertEquals(Arrays.asList(app.getString(R.string.mx_service_contact),
                app.getString(R.string.mx_all_person_contact), "Bob Li"), rows(lv));
        // Tapping the all-persons row drills into the company tree. Each level replaces the rows
        // of the same ListView, so lv stays valid throughout.
        tap(lv, app.getString(R.string.mx_all_person_contact));
        waitForRows(home, "Headquarters");
        tap(lv, "Headquarters");
        waitForRows(home, "Engineering", "Sales");
        tap(lv, "Sales");
        waitForRows(home, "Carol Wang");
        // Only members of Sales show at this level. The signed-in user, who is listed under
        // Engineering in the multi-picker test, must not appear.
        assertFalse(rows(lv).contains("Alice Chen"));
        // Back steps up one department level instead of leaving the activity, and the list returns
        // to Headquarters' two children in their order.
        home.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(Arrays.asList("Engineering", "Sales"), rows(lv));
    }

    @Test
    public void rowQuickButtonsDialAndStayBehindTheMailAndImLicences() throws Exception {
        signIn();
        ContactManager manager = MXUIEngine.getInstance().getContactManager();
        // Both quick buttons are switched on, yet below the e-mail and chat icons stay hidden
        // because their licences are refused, while the call icon shows.
        manager.setQuickBtnMailEnable(true);
        manager.setQuickBtnSmsEnable(true);
        final String[] dialed = new String[2];
        // The listener records the name and number that the row hands to the host when dialing.
        manager.setDialListener((ctx, name, avatar, number) -> {
            dialed[0] = name;
            dialed[1] = number;
        });
        MXContactsActivity home = Robolectric.buildActivity(MXContactsActivity.class).setup().get();
        ListView lv = waitForRows(home, "Bob Li");
        View bob = row(lv, "Bob Li");
        assertEquals(View.GONE, bob.findViewById(R.id.email_icon).getVisibility());
        assertEquals(View.GONE, bob.findViewById(R.id.chat_icon).getVisibility());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.call_icon).getVisibility());
        tap(bob.findViewById(R.id.call_icon));
        // The click's effect may come later, so the test waits until a number has been captured
        // before checking both values.
        waitFor(() -> dialed[1] != null);
        assertEquals("Bob Li", dialed[0]);
        assertEquals("13800000002", dialed[1]);
        tap(bob.findViewById(R.id.sms_icon));
        // The SMS button starts an smsto: intent carrying the row's mobile number, read here from
        // the next activity the home screen started.
        assertEquals("smsto:13800000002", shadowOf(home).getNextStartedActivity().getDataString());
    }

    /** Opens the picker as a host does, from its own activity, and returns the picker. */
    private MXContactsActivity picker(int mode) throws Exception {
        // Starting at department 0 shows Headquarters at the top, which is the first row the
        // picker tests tap.
        return picker(new ContactsParams.Builder().setMode(mode).setStartDeptID(0));
    }

    private MXContactsActivity picker(ContactsParams.Builder builder) throws Exception {
        // startContactActivityForResult only records the intent under Robolectric, so the picker
        // is then built from that recorded intent and receives the same params.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Every picker gets the title "Pick" and callback index "7". The search test checks that
        // "7" comes back in the picker's result intent.
        ContactsParams params = builder.setHeadTitle("Pick").setCallbackIndex("7").build(host);
        MXContactsActivity.startContactActivityForResult(host, params, 18881);
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(MXContactsActivity.class, started).setup().get();
    }

    private static ContactsResult result(Activity picker) {
        // A picker that has chosen must be finishing with RESULT_OK. The choice travels as a
        // serializable ContactsResult under RESULT_FOR_CHOICE.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return (ContactsResult) shadowOf(picker).getResultIntent()
                .getSerializableExtra(MXContactsActivity.RESULT_FOR_CHOICE);
    }

    @Test
    public void singlePickerReturnsTheTappedPerson() throws Exception {
        signIn();
        MXContactsActivity picker = picker(102);
        ListView lv = waitForRows(picker, "Headquarters");
        tap(lv, "Headquarters");
        waitForRows(picker, "Sales");
        tap(lv, "Sales");
        waitForRows(picker, "Carol Wang");
        tap(lv, "Carol Wang");
        ContactsResult result = result(picker);
        // In mode 102 a single tap both chooses and finishes the picker. The id string lists the
        // signed-in user 101 first and then the picked person, 103.
        assertEquals("101,103", result.getUseridSB().toString());
        assertEquals("Carol Wang", result.getPersonResult().get(0).getName());
    }

    @Test
    public void multiPickerReturnsEveryCheckedPerson() throws Exception {
        signIn();
        MXContactsActivity picker = picker(101);
        ListView lv = waitForRows(picker, "Headquarters");
        tap(lv, "Headquarters");
        waitForRows(picker, "Engineering");
        tap(lv, "Engineering");
        waitForRows(picker, "Bob Li");
        tap(lv, "Bob Li");
        tap(lv, "Alice Chen"); // oneself can't be picked
        // Back returns to Headquarters so Sales can be opened next. The tick on person 102 in
        // Engineering is kept, as the final result shows.
        picker.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        tap(lv, "Sales");
        waitForRows(picker, "Carol Wang");
        // select-all fails while offline; the list stays on Sales, so a tap still picks from it
        android.net.ConnectivityManager net = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = net.getActiveNetworkInfo();
        // A null active network makes the kit see no connection. The saved NetworkInfo is put back
        // right after the toast, so the later select-all can load.
        shadowOf(net).setActiveNetworkInfo(null);
        tap(picker.findViewById(R.id.select_all_btn));
        waitFor(() -> app.getString(R.string.mx_error_no_network).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(net).setActiveNetworkInfo(online);
        tap(lv, "Carol Wang");
        // Ticked people are held in ContactOptionManager's map under "user" plus their id, which
        // lets the test see the tap without reading the row's checkbox.
        assertTrue(ContactOptionManager.getInstance().getContactMap().containsKey("user103"));
        tap(picker.findViewById(R.id.select_all_btn)); // everyone in Sales, loaded in full
        waitFor(() -> ContactOptionManager.getInstance().getContactMap().containsKey("user104"));
        tap(picker.findViewById(R.id.select_finish_btn));
        ContactsResult result = result(picker);
        // The ids are compared as sorted sets because their order in the string follows the picks:
        // 101 is the signed-in user, 102 comes from Engineering, and 103 and 104 come from Sales.
        assertEquals(new java.util.TreeSet<String>(Arrays.asList("101", "102", "103", "104")),
                new java.util.TreeSet<String>(Arrays.asList(result.getUseridSB().toString().split(","))));
    }

    @Test
    public void pickerOverGivenDepartmentsShowsOnlyThose() throws Exception {
        signIn();
        // as a web page's Contacts.selectUser with department codes asks for it
        MXContactsActivity picker = picker(new ContactsParams.Builder().setMode(102).setCustomDept(true)
                .setCustomDeptIDs("001002").setStartDeptID(-2).setJudgeImPermission(false));
        ListView lv = waitForRows(picker, "Sales");
        // Only the given department appears at the top level; Headquarters does not.
        assertEquals(Arrays.asList("Sales"), rows(lv));
        tap(picker.findViewById(R.id.search_btn)); // its search stays inside them too
        ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.search_input)).setText("o");
        // Person 102's name also contains "o", but it is left out because that person is outside
        // the given department.
        waitForRows(search, "Carol Wang", "Dave Zhao");
        assertEquals(Arrays.asList("Carol Wang", "Dave Zhao"), rows(contactList(search)));
        // The search screen is left open. The test returns to the picker's own list and drills
        // into Sales there.
        tap(lv, "Sales");
        waitForRows(picker, "Carol Wang", "Dave Zhao");
        tap(lv, "Dave Zhao");
        // In mode 102 the tap finishes the picker, and the id string is the signed-in user
        // followed by 104.
        assertEquals("101,104", result(picker).getUseridSB().toString());
    }

    @Test
    public void personDetailAddsAndRemovesAPersonalContact() throws Exception {
        signIn();
        // person_id selects whose detail opens. Person 103 is not among the signed-in user's
        // contacts, so the button offers adding.
        Intent intent = new Intent(app, ContactDetailActivity.class).putExtra("person_id", 103);
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        // Both the button and its container's visibility are awaited because the detail fills in
        // after its data loads.
        waitFor(() -> detail.findViewById(R.id.confirm_add) != null
                && detail.findViewById(R.id.btn_layout).getVisibility() == View.VISIBLE);
        // Chat and VIP need the IM licence, which is refused.
        assertEquals(View.GONE, detail.findViewById(R.id.send_sms_layout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.change_vip_layout).getVisibility());
        // The messages and files tabs need the work-circle licence, which is refused.
        assertEquals(View.GONE, detail.findViewById(R.id.person_detail_switcher).getVisibility());
        // Adding finishes the detail. Person 103 must then be on the server list and in the local
        // table that hasContact reads for user 101.
        tap(detail.findViewById(R.id.confirm_add));
        waitFor(detail::isFinishing);
        assertTrue(serverList(server.getStore().personalContacts).contains(103));
        assertTrue(new ContactApi().hasContact(app, 101, 103));
    }

    @Test
    public void hostDownloadsTheCallerIdDatabaseAfterItsMd5Check() throws Exception {
        signIn();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ContactManager manager = MXUIEngine.getInstance().getContactManager();
        // A boxed Boolean, so that null means no answer yet. It is reset to null before each later
        // check so the wait cannot see the previous answer.
        final Boolean[] needUpdate = new Boolean[1];
        ContactManager.MXUpdateCallBack check = new ContactManager.MXUpdateCallBack() {
            @Override
            public void success(boolean need) {
                needUpdate[0] = need;
            }

            @Override
            public void fail(MXError error) {
            }
        };
        manager.checkContactUpdateOut(app, 101, check);
        waitFor(() -> needUpdate[0] != null);
        // Before any download, the check reports that an update is needed.
        assertTrue(needUpdate[0]);
        // The first file changes on its way (Carol moves as it starts), so it fails the MD5 check.
        JSONObject carol = server.getStore().userBy("id", "103");
        String title = carol.getString("title");
        // retitle holds the title that onStart writes to person 103. Setting it to null switches
        // that edit off for the second download.
        final String[] retitle = {"Moved"};
        final boolean[] done = new boolean[1];
        MXDownLoaderCallback download = new MXDownLoaderCallback() {
            @Override
            public void onStart() {
                if (retitle[0] != null) {
                    carol.put("title", retitle[0]);
                }
            }

            @Override
            public void onCompelte() {
                done[0] = true;
            }

            @Override
            public void onError(String msg) {
            }

            @Override
            public void onProgress(long total, long current) {
            }
        };
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // This overload, called with an activity, asks for confirmation first. The dialog is
            // accepted with its positive button so the download can run.
            manager.downLoadContact(host, 101, false, download);
            // Not on Wi-Fi: the host's user is asked first.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            waitFor(() -> done[0]);
        } finally {
            // The title is restored in finally even if a wait fails, so later checks and later
            // tests see the seeded title.
            carol.put("title", title);
        }
        needUpdate[0] = null;
        manager.checkContactUpdateOut(app, 101, check);
        waitFor(() -> needUpdate[0] != null);
        assertTrue(needUpdate[0]); // the dropped file's version was not kept
        retitle[0] = null;
        done[0] = false;
        // The five-argument overload on the application context finishes without any dialog being
        // tapped. retitle is now null, so this file passes its check.
        manager.downLoadContact(app, 101, false, false, download);
        waitFor(() -> done[0]);
        // The downloaded database maps mobile 13800000003 to person 103's name and department,
        // while an unknown number yields null.
        CallRemindContact caller = ContactLookupManager.getInstance(app).findCallRemindContact(app, "13800000003", null, null);
        assertEquals("Carol Wang", caller.getName());
        assertEquals("Sales", caller.getDept_name());
        assertNull(ContactLookupManager.getInstance(app).findCallRemindContact(app, "13899999999", null, null));
        needUpdate[0] = null;
        manager.checkContactUpdateOut(app, 101, check);
        waitFor(() -> needUpdate[0] != null);
        // After this file's version has been kept, a third check reports that no update is needed.
        assertFalse(needUpdate[0]);
    }

    @Test
    public void pickersSearchFindsPeopleAsTheUserTypesAndThePickerHandsThePickOn() throws Exception {
        signIn();
        MXContactsActivity picker = picker(102);
        tap(picker.findViewById(R.id.search_btn));
        Intent started = shadowOf(picker).getNextStartedActivity();
        // The search screen is built from the intent the picker started, so it gets the picker's
        // params, including mode 102.
        ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class, started).setup().get();
        ((EditText) search.findViewById(R.id.search_input)).setText("wang");
        ListView lv = waitForRows(search, "Carol Wang");
        assertEquals(Arrays.asList("Carol Wang"), rows(lv));
        tap(lv, "Carol Wang");
        // The search screen finishes with its own ContactsResult, in the same shape the picker
        // returns.
        assertEquals("101,103", result(search).getUseridSB().toString());
        // Delivering that result to the picker makes the picker finish with the same ids, and its
        // result intent carries the callback index "7" set in picker(builder).
        shadowOf(picker).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("101,103", result(picker).getUseridSB().toString());
        assertEquals("7", shadowOf(picker).getResultIntent().getStringExtra("callbackIndex"));
    }

    @Test
    public void newGroupChooserNeedsAGroupName() throws Exception {
        signIn();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NewCircleChoiceContactsActivity.startContactActivityForResult(host,
                new ContactsParams.Builder().setMode(101).setStartDeptID(2).build(host), 7);
        NewCircleChoiceContactsActivity chooser = Robolectric.buildActivity(NewCircleChoiceContactsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // A pick made on the search screen meets the name check once.
        tap(chooser.findViewById(R.id.mx_search_parent));
        // The returned result is empty, yet it still runs the group-name check, because no name
        // has been typed.
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(MXContactsActivity.RESULT_FOR_CHOICE, new ContactsResult()));
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // Exactly one toast, so a single returned pick must not raise the check more than once.
        assertEquals(1, ShadowToast.shownToastCount());
        ListView lv = waitForRows(chooser, "Bob Li");
        tap(lv, "Bob Li");
        // With a person ticked but the name field empty, finishing is refused with the
        // name-missing toast and the chooser stays open.
        tap(chooser.findViewById(R.id.select_finish_btn));
        assertFalse(chooser.isFinishing());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.mx_message_group_name_null), ShadowToast.getTextOfLatestToast());
        ((EditText) chooser.findViewById(R.id.new_group_name)).setText("Launch");
        // Once a name is typed, the chooser returns the ids and puts the name under "group_name".
        tap(chooser.findViewById(R.id.select_finish_btn));
        assertEquals("101,102", result(chooser).getUseridSB().toString());
        assertEquals("Launch", shadowOf(chooser).getResultIntent().getStringExtra("group_name"));
    }

    @Test
    public void addContactHubSearchesByNameAndOpensTheDetail() throws Exception {
        signIn();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // addContacts starts the hub from the host, and the hub is then built from that recorded
        // intent.
        MXUIEngine.getInstance().getContactManager().addContacts(host);
        AddPersonalContactActivity hub = Robolectric.buildActivity(AddPersonalContactActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        tap(hub.findViewById(R.id.find_more_star_friend));
        // The star-friend entry opens the public-account search, checked by class name only; that
        // screen is not built here.
        assertEquals(ContactQueryByStarActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        tap(hub.findViewById(R.id.search_contacts));
        // The company search carries its params under "mxkit_contact_params" and starts at
        // department 0.
        ContactsParams company = (ContactsParams) shadowOf(hub).getNextStartedActivity().getSerializableExtra("mxkit_contact_params");
        assertEquals(0, company.getStartDeptID());
        tap(hub.findViewById(R.id.search_by_name));
        ContactQueryByNameActivity byName = Robolectric.buildActivity(ContactQueryByNameActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        ((EditText) byName.findViewById(R.id.searchName)).setText("13800000002");
        tap(byName.findViewById(R.id.title_right_button));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.mx_toast_please_input_name_to_search), ShadowToast.getTextOfLatestToast());
        ((EditText) byName.findViewById(R.id.searchName)).setText("li");
        tap(byName.findViewById(R.id.title_right_button));
        ListView lv = (ListView) byName.findViewById(R.id.contact_list);
        waitFor(() -> lv.getAdapter() != null && rows(lv).contains("Bob Li"));
        // Searching again drops the old rows and tells the list so, before the new answer comes.
        tap(byName.findViewById(R.id.title_right_button));
        // This is checked right after the tap, before any waiting. ListView.getCount returns the
        // count from the last data-set notification, so the two counts agree only if the list was
        // told when the old rows were dropped.
        assertEquals(lv.getAdapter().getCount(), lv.getCount());
        waitFor(() -> rows(lv).contains("Bob Li"));
        tap(lv, "Bob Li");
        // Tapping a result opens the person's detail with "person_id" 102.
        assertEquals(102, shadowOf(byName).getNextStartedActivity().getIntExtra("person_id", 0));
    }

    @Test
    public void searchByMobileOpensTheFirstMatch() throws Exception {
        signIn();
        ContactQueryByMobileActivity byMobile = Robolectric.buildActivity(ContactQueryByMobileActivity.class).setup().get();
        ((EditText) byMobile.findViewById(R.id.contact_search_account_et)).setText("13800000003");
        tap(byMobile.findViewById(R.id.title_right_button));
        // peek waits without consuming the intent, so getNextStartedActivity below still returns
        // the opened detail.
        waitFor(() -> shadowOf(byMobile).peekNextStartedActivity() != null);
        assertEquals(103, shadowOf(byMobile).getNextStartedActivity().getIntExtra("person_id", 0));
    }

    @Test
    public void findAndSubscribeAPublicAccount() throws Exception {
        signIn();
        ContactPublicGridActivity grid = Robolectric.buildActivity(ContactPublicGridActivity.class).setup().get();
        GridView gv = (GridView) grid.findViewById(R.id.mx_gridview);
        // The grid starts with the single seeded subscription.
        waitFor(() -> gv.getAdapter() != null && cells(gv).equals(Arrays.asList("IT Helpdesk")));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MXUIEngine.getInstance().getContactManager().addOcu(host);
        ContactQueryByStarActivity find = Robolectric.buildActivity(ContactQueryByStarActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView lv = (ListView) find.findViewById(R.id.contact_list);
        waitFor(() -> lv.getAdapter() != null && rows(lv).contains("Company News"));
        assertEquals(Arrays.asList("Company News"), rows(lv)); // IT Helpdesk is subscribed already
        tap(lv, "Company News");
        Intent open = shadowOf(find).getNextStartedActivity();
        // The row carries the account's id 901 under "person_id" into the public detail.
        assertEquals(901, open.getIntExtra("person_id", 0));
        ContactDetailPublicActivity detail = Robolectric.buildActivity(ContactDetailPublicActivity.class, open).setup().get();
        waitFor(() -> detail.findViewById(R.id.operation_btn) != null
                && detail.findViewById(R.id.operation_btn).getVisibility() == View.VISIBLE);
        // The operation button follows the account, after which the detail finishes with
        // RESULT_OK.
        tap(detail.findViewById(R.id.operation_btn));
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(serverList(server.getStore().ocuSubscriptions).contains(901));
        // Passing the detail's result back makes the search screen finish with RESULT_OK too.
        shadowOf(find).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
        assertTrue(find.isFinishing());
        waitFor(() -> cells(gv).size() == 2); // my grid heard of it
    }

    @Test
    public void myPublicAccountsGridSyncsAndDeletes() throws Exception {
        signIn();
        ContactPublicGridActivity grid = Robolectric.buildActivity(ContactPublicGridActivity.class).setup().get();
        GridView gv = (GridView) grid.findViewById(R.id.mx_gridview);
        waitFor(() -> gv.getAdapter() != null && cells(gv).equals(Arrays.asList("IT Helpdesk")));
        View cell = gv.getAdapter().getView(0, null, gv);
        // Tapping the cell opens the chat whose interlocutor is the account's user 902.
        gv.performItemClick(cell, 0, 0);
        assertEquals("902", chatOpenedBy(grid).getInterlocutor_user_ids());
        gv.getOnItemLongClickListener().onItemLongClick(gv, cell, 0, 0);
        // The delete button is taken from the grid's first laid-out child, the cell the long press
        // acted on, rather than from the fresh view built above.
        tap(gv.getChildAt(0).findViewById(R.id.del_btn));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming removes 902 from the server's subscriptions. The grid then empties and shows
        // its no-data view.
        waitFor(() -> !serverList(server.getStore().ocuSubscriptions).contains(902));
        waitFor(() -> cells(gv).isEmpty());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void signInKeepsTheFollowedPublicAccountsAndVipsOfTheSubscriptionsSync() throws Exception {
        signIn();
        // Both the local subscribed accounts and the local VIP contacts are awaited before their
        // first entries are read, since the sync after sign-in fills them later.
        waitFor(() -> !new ConversationService().getSubscribedOcus(app, 101).isEmpty()
                && !new ContactApi().getLocalVipContacts(app, 101).isEmpty());
        assertEquals("IT Helpdesk", new ConversationService().getSubscribedOcus(app, 101).get(0).getPerson_name());
        assertEquals("Carol Wang", new ContactApi().getLocalVipContacts(app, 101).get(0).getPerson_name());
    }

    /** The conversation of the chat screen that activity opened. */
    private static Conversation chatOpenedBy(Activity activity) throws Exception {
        // Waits with peek so a late start is still seen, then consumes the intent. It must target
        // ConversationActivity and carry a Conversation under "conversation_object".
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        return (Conversation) chat.getSerializableExtra("conversation_object");
    }

    /** The names on the grid's cells (the grid pads its last row with empty cells). */
    private static List<String> cells(GridView gv) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < gv.getAdapter().getCount(); i++) {
            String name = ((TextView) gv.getAdapter().getView(i, null, gv).findViewById(R.id.brand_service_nickname)).getText().toString();
            // Cells with an empty nickname are dropped, so the size of the result counts accounts
            // only.
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void myProfileEditsAFieldAndShowsMyQrCodeAndLargeAvatar() throws Exception {
        signIn();
        ContactDetailMeActivity me = Robolectric.buildActivity(ContactDetailMeActivity.class).setup().get();
        ViewGroup rowsView = (ViewGroup) me.findViewById(R.id.detail_content_container);
        waitFor(() -> detailRow(rowsView, "Signature") != null);
        // Tapping the Signature row's container opens the field editor, which is built from the
        // intent the profile started.
        tap(detailRow(rowsView, "Signature").findViewById(R.id.item_container));
        Intent edit = shadowOf(me).getNextStartedActivity();
        EditAccountChangeItemActivity editor = Robolectric.buildActivity(EditAccountChangeItemActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.item)).setText("Ship it");
        tap(editor.findViewById(R.id.title_right_button));
        // Saving writes the signature to the server before the editor finishes.
        waitFor(editor::isFinishing);
        assertEquals("Ship it", server.getStore().userBy("id", "101").getString("signature"));
        // Delivering the editor's result to the profile lets the Signature row show the new value.
        shadowOf(me).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Ship it", ((TextView) detailRow(rowsView, "Signature").findViewById(R.id.item_value)).getText().toString());

        tap(detailRow(rowsView, "My QR code").findViewById(R.id.item_container));
        ContactDetailMeQRActivity qr = Robolectric.buildActivity(ContactDetailMeQRActivity.class,
                shadowOf(me).getNextStartedActivity()).setup().get();
        assertEquals("Alice Chen", ((TextView) qr.findViewById(R.id.user_name)).getText().toString());
        android.widget.ImageView code = (android.widget.ImageView) qr.findViewById(R.id.user_qr_image);
        // The QR image appears later, so the test waits for a BitmapDrawable whose bitmap has a
        // non-zero width.
        waitFor(() -> code.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) code.getDrawable()).getBitmap().getWidth() > 0);

        tap(detailRow(rowsView, "Avatar").findViewById(R.id.avatar));
        LargeAvatarActivity large = Robolectric.buildActivity(LargeAvatarActivity.class,
                shadowOf(me).getNextStartedActivity()).setup().get();
        // Tapping the large avatar's root content view closes the screen.
        tap(((ViewGroup) large.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(large.isFinishing());
    }

    private static View detailRow(ViewGroup rowsView, String name) {
        // Only direct children of the container are scanned. It returns null while a row is not
        // built yet, which the waits above treat as not ready.
        for (int i = 0; i < rowsView.getChildCount(); i++) {
            TextView label = (TextView) rowsView.getChildAt(i).findViewById(R.id.item_name);
            if (label != null && name.equals(label.getText().toString())) {
                return rowsView.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void dialBackIsAskedForAndReportsSuccess() throws Exception {
        signIn();
        final Object[] answer = new Object[1];
        // Only success is overridden. Any non-null answer shows the request came back.
        new ContactApi().requestDialBack("13800000003", new ToastCallBack(app) {
            @Override
            public void success(Object o) {
                answer[0] = o;
            }
        });
        waitFor(() -> answer[0] != null);
        JSONArray calls = server.getStore().dialbacks;
        // The server records every call-back request, and the last one must carry the requested
        // number under "phone_number".
        assertEquals("13800000003", calls.getJSONObject(calls.size() - 1).getString("phone_number"));
    }

    @Test
    public void autocompleteListsTheGroupsMatchingPeople() throws Exception {
        signIn();
        final List<String> names = new ArrayList<String>();
        final boolean[] done = new boolean[1];
        // The first two arguments are passed as given. The answer is a list of ContactPeople, and
        // for "o" it holds only person 102.
        new ContactApi().searchAutocompleteByQuery(12, 20, "o", new ToastCallBack(app) {
            @Override
            public void success(Object o) {
                for (Object p : (List<?>) o) {
                    names.add(((ContactPeople) p).getPerson_name());
                }
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        assertEquals(Arrays.asList("Bob Li"), names);
    }

    @Test
    public void myWorkCircleMessagesListsMyThreads() throws Exception {
        signIn();
        WorkCircleMyMessageActivity mine = Robolectric.buildActivity(WorkCircleMyMessageActivity.class).setup().get();
        waitFor(() -> {
            // The list sits somewhere below contact_detail_content, so firstList searches for it.
            // Header and footer views are subtracted so that only thread rows are counted, and
            // there must be three.
            ListView lv = firstList(mine.findViewById(R.id.contact_detail_content));
            return lv != null && lv.getAdapter() != null
                    && lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == 3;
        });
    }

    private static ListView firstList(View v) {
        // Depth-first search that returns the first ListView found in child order, or null when
        // there is none.
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = firstList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void homeLongPressRemovesAPersonAndAddsADepartment() throws Exception {
        signIn();
        MXContactsActivity home = Robolectric.buildActivity(MXContactsActivity.class).setup().get();
        ListView lv = waitForRows(home, "Bob Li");
        int bob = rows(lv).indexOf("Bob Li");
        // The long-press listener is called directly with a null view and the row index as id. The
        // confirm dialog that follows removes person 102.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, bob, bob);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> !rows(lv).contains("Bob Li"));
        assertFalse(serverList(server.getStore().personalContacts).contains(102));

        // The same long press on a department row adds the department's members. Both Sales people
        // end up on the server list, and 104 also in the local table.
        tap(lv, app.getString(R.string.mx_all_person_contact));
        waitForRows(home, "Headquarters");
        tap(lv, "Headquarters");
        waitForRows(home, "Sales");
        int sales = rows(lv).indexOf("Sales");
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, sales, sales);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> serverList(server.getStore().personalContacts).containsAll(Arrays.asList(103, 104)));
        waitFor(() -> new ContactApi().hasContact(app, 101, 104));
    }

    @Test
    public void homeReloadsWhenAContactChangesOnTheServer() throws Exception {
        usePush();
        signIn();
        // Waits until the push services have run and the MQTT state reads CONNECTED, so the change
        // push below is not sent before the client is connected.
        waitFor(() -> runPushServices() && SharedPreferenceKeys.getMqttConnectStatus(app) == Constants.ConnectionState.CONNECTED);
        MXContactsActivity home = Robolectric.buildActivity(MXContactsActivity.class).setup().get();
        ListView lv = waitForRows(home, "Bob Li");
        try {
            call("bob", "PUT", "/api/v1/users/102?name=Bob%20Lee", ""); // the user-change push
            waitFor(() -> runPushServices() && rows(lv).contains("Bob Lee"));
        } finally {
            call("bob", "PUT", "/api/v1/users/102?name=Bob%20Li", ""); // and its undoing, pushed too
            // handled before the test ends, so that no push outlives it into the next test
            waitFor(() -> runPushServices() && rows(lv).contains("Bob Li"));
        }
    }

    @Test
    public void networkSettingsHideTheCompanyRowAndTheAddAndRemoveActions() throws Exception {
        // The seed's client_settings are edited in place so that sign-in receives these flags. A
        // clone taken first is written back in finally.
        JSONObject settings = server.getStore().seed.getJSONObject("client_settings");
        JSONObject saved = settings.clone();
        settings.put("show_contacts", false);
        settings.put("disable_user_contact_add_action", true);
        settings.put("disable_user_contact_delete_action", true);
        try {
            signIn();
            MXContactsActivity home = Robolectric.buildActivity(MXContactsActivity.class).setup().get();
            ListView lv = waitForRows(home, "Bob Li");
            // With show_contacts false, the all-persons row is gone from home.
            assertEquals(Arrays.asList(app.getString(R.string.mx_service_contact), "Bob Li"), rows(lv));
            int bob = rows(lv).indexOf("Bob Li");
            // With deleting disabled, the long-press listener returns false and no dialog is
            // shown.
            assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, null, bob, bob));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            for (int person : new int[] {102, 103}) { // in my contacts, and not
                Intent intent = new Intent(app, ContactDetailActivity.class).putExtra("person_id", person);
                ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
                waitFor(() -> labelled(detail.getWindow().getDecorView(), "Mobile") != null);
                // The add/remove layout is hidden both for a person already in the contacts and
                // for one who is not.
                assertEquals(View.GONE, detail.findViewById(R.id.confirm_add_layout).getVisibility());
            }
        } finally {
            settings.clear();
            settings.putAll(saved);
        }
    }

    @Test
    public void hostAddKeepsTheLocalContactRowAndRemoveDropsIt() throws Exception {
        signIn();
        MXContactsActivity home = Robolectric.buildActivity(MXContactsActivity.class).setup().get();
        waitForRows(home, "Bob Li"); // Bob's row is synced into the local table
        final int[] answers = new int[1];
        MXRequestCallBack answer = new MXRequestCallBack(home) {
            @Override
            public void onSuccess(String result) {
                answers[0]++;
            }

            @Override
            public void onFailure(MXError mxError) {
            }
        };
        // true adds the person with login "bob" and false removes that person. Each call answers
        // once, and answers counts the answers so each step can be awaited.
        MXAPI.getInstance(app).addOrDeleteContact(home, true, "bob", answer);
        waitFor(() -> answers[0] == 1);
        assertTrue(new ContactApi().hasContact(app, 101, 102));
        MXAPI.getInstance(app).addOrDeleteContact(home, false, "bob", answer);
        waitFor(() -> answers[0] == 2);
        assertFalse(new ContactApi().hasContact(app, 101, 102));
    }

    @Test
    public void personDetailRemovesAContactAndItsPhoneRowDials() throws Exception {
        signIn();
        MXContactsActivity home = Robolectric.buildActivity(MXContactsActivity.class).setup().get();
        waitForRows(home, "Bob Li"); // the personal contacts are synced
        final String[] dialed = new String[1];
        MXUIEngine.getInstance().getContactManager().setDialListener((ctx, name, avatar, number) -> dialed[0] = number);
        Intent intent = new Intent(app, ContactDetailActivity.class).putExtra("person_id", 102);
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        waitFor(() -> labelled(detail.getWindow().getDecorView(), "Mobile") != null);
        // The phone row's value opens a popup window, and its call button hands the number to the
        // dial listener.
        tap(rowOf(labelled(detail.getWindow().getDecorView(), "Mobile")).findViewById(R.id.item_value_click));
        tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.call_btn));
        assertEquals("13800000002", dialed[0]);
        installMailApp(); // the mail module is refused: the device's mail app writes
        tap(rowOf(labelled(detail.getWindow().getDecorView(), "E-mail")).findViewById(R.id.item_value_click));
        Intent mail = shadowOf(detail).getNextStartedActivity();
        assertEquals("mailto:bob@welbefen.test", mail.getDataString());
        // A null component means the device resolves the intent, instead of the intent being
        // pointed at the kit's own composer.
        assertNull(mail.getComponent());

        // For an existing contact the button reads as the remove text. Confirming its dialog
        // removes the person from the server and from the local table.
        assertEquals(app.getString(R.string.mx_delete_person_to_personal_contact),
                ((TextView) detail.findViewById(R.id.confirm_add)).getText().toString());
        tap(detail.findViewById(R.id.confirm_add));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(detail::isFinishing);
        assertFalse(serverList(server.getStore().personalContacts).contains(102));
        assertFalse(new ContactApi().hasContact(app, 101, 102));
    }

    @Test
    public void aContactWrittenToThePhoneBookIsPickedFromTheDeviceContacts() throws Exception {
        signIn();
        // Registers DeviceContacts under the contacts authority, so the kit's phone-book writes
        // and the local picker's reads go to this in-memory book.
        DeviceContacts book = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        Intent intent = new Intent(app, ContactDetailActivity.class).putExtra("person_id", 103);
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        waitFor(() -> labelled(detail.getWindow().getDecorView(), "Mobile") != null);
        tap(rowOf(labelled(detail.getWindow().getDecorView(), "Mobile")).findViewById(R.id.item_value_click));
        // add_to_mobile_btn writes one raw contact with a name row and a phone row, checked
        // through the provider's lists.
        tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.add_to_mobile_btn));
        assertEquals(Arrays.asList("Carol Wang"), book.names);
        assertEquals(Arrays.asList("13800000003"), book.phones);

        // The callback index "7" must come back unchanged in the picker's result.
        Intent pick = new Intent(app, LocalContactListActivity.class).putExtra("callbackIndex", "7");
        LocalContactListActivity picker = Robolectric.buildActivity(LocalContactListActivity.class, pick).setup().get();
        ListView lv = (ListView) picker.findViewById(R.id.contact_list);
        waitFor(() -> rows(lv).contains("Carol Wang"));
        tap(lv, "Carol Wang");
        // After a row is ticked, the title's right button returns the picked LocalContacts under
        // "selected_local_contacts".
        tap(picker.findViewById(R.id.title_right_button));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<?> picked = (List<?>) shadowOf(picker).getResultIntent().getSerializableExtra("selected_local_contacts");
        assertEquals("13800000003", ((LocalContact) picked.get(0)).getPhone());
        assertEquals("7", shadowOf(picker).getResultIntent().getStringExtra("callbackIndex"));
    }

    /** The device's contacts provider: raw contacts with a name and a phone each, as ContactsManager writes them. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * names and phones are parallel lists indexed by raw contact id minus one. A slot stays
         * null until its data row arrives.
         */
        final List<String> names = new ArrayList<String>();
        final List<String> phones = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A raw-contact insert opens a new slot and returns the new size as the id, so ids
            // start at 1: the first insert returns id 1 and slot 0.
            if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
                names.add(null);
                phones.add(null);
                return ContentUris.withAppendedId(uri, names.size());
            }
            // Data rows carry the raw contact id, and subtracting one gives the slot. Phone rows
            // fill phones, and a row of any other mimetype is taken as the display name.
            int row = values.getAsInteger(ContactsContract.Data.RAW_CONTACT_ID) - 1;
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
                phones.set(row, values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
            } else {
                names.set(row, values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            }
            // The returned Data uri reuses the raw contact id instead of a separate data id.
            return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row + 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The Contacts query lists each slot with id i+1, and HAS_PHONE_NUMBER is 1 only when
            // a phone was stored.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (int i = 0; i < names.size(); i++) {
                    c.addRow(new Object[] {i + 1, names.get(i), phones.get(i) == null ? 0 : 1});
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Any other query is treated as a phone lookup. The id is parsed from the text after
            // the first '=' in selection, so "contact_id = 1" gives 1 and returns slot 0's phone.
            // Text that is not a number after '=' throws NumberFormatException.
            int id = Integer.parseInt(selection.substring(selection.indexOf('=') + 1).trim());
            c.addRow(new Object[] {phones.get(id - 1)});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The item_name label showing that text, anywhere below root. */
    private static TextView labelled(View root, String text) {
        // Depth-first search. A view with the item_name id is cast to TextView, so that id must be
        // used only on TextViews.
        if (root.getId() == R.id.item_name && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = labelled(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View rowOf(View label) {
        View row = label;
        // Walks up the parents until a view contains item_value_click. The label must sit under
        // such a row; otherwise the walk reaches a parent that is not a View and the cast throws.
        while (row.findViewById(R.id.item_value_click) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void hostCustomRowAndBackListenerReachTheHost() throws Exception {
        signIn();
        ContactManager manager = MXUIEngine.getInstance().getContactManager();
        CustomContactOption option = new CustomContactOption();
        option.setUniqueKey("meetings");
        option.setName("Meeting rooms");
        option.setOrder(0);
        manager.addCustomContactOption(option);
        // Order 9 places the public-account row after the custom option of order 0 and the
        // all-persons row, as the assertion below shows.
        manager.setOcuOptionOrder(9);
        final String[] clicked = new String[1];
        manager.setCustomOptionClickListener((ctx, key) -> clicked[0] = key);
        final boolean[] back = new boolean[1];
        manager.setBackListener(ctx -> back[0] = true);
        TextView header = new TextView(app);
        // The header view must end up inside the custom_header container once the home screen is
        // built.
        manager.setHeaderView(header);
        MXContactsActivity home = Robolectric.buildActivity(MXContactsActivity.class).setup().get();
        assertEquals(home.findViewById(R.id.custom_header), header.getParent());
        ListView lv = waitForRows(home, "Bob Li");
        assertEquals(Arrays.asList("Meeting rooms", app.getString(R.string.mx_all_person_contact),
                app.getString(R.string.mx_service_contact), "Bob Li"), rows(lv));
        tap(lv, "Meeting rooms");
        assertEquals("meetings", clicked[0]);
        // With a back listener set, back calls the listener and the home screen stays open.
        home.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(back[0]);
        assertFalse(home.isFinishing());
        // An identity switch reloads the list, synced again from the server.
        serverList(server.getStore().personalContacts).add(103);
        manager.switchNetwork(1);
        waitForRows(home, "Carol Wang");
    }

    /** A mail app on the device that sends to bob. */
    private void installMailApp() {
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@welbefen.test"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "Compose";
        // Registers a handler only for this exact mailto intent, so an ACTION_SENDTO to that
        // address resolves while other addresses still find no app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mailto, mailApp);
    }

    @Test
    public void sendEmailUsesTheDevicesMailAppWhileTheMailModuleIsRefused() throws Exception {
        signIn();
        installMailApp();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MXUIEngine.getInstance().getContactManager().sendEmail(host, "bob@welbefen.test");
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals("mailto:bob@welbefen.test", started.getDataString());
        assertNull(started.getComponent()); // not the kit's own composer
    }

    /** The helpdesk's detail opened by its public id, once it shows the account as followed. */
    private ContactDetailPublicActivity followedHelpdesk() throws Exception {
        // The detail is opened by the public id "202" instead of a person id. The account's chat
        // user turns out to be 902 in the tests that use it.
        Intent intent = new Intent(app, ContactDetailPublicActivity.class).putExtra("public_ocu_id", "202");
        ContactDetailPublicActivity detail = Robolectric.buildActivity(ContactDetailPublicActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.operation_btn) != null
                && detail.findViewById(R.id.operation_btn).getVisibility() == View.VISIBLE);
        // The button shows the remove text, which means the account counts as followed.
        assertEquals(app.getString(R.string.mx_delete_star_to_personal_contact),
                ((TextView) detail.findViewById(R.id.operation_btn)).getText().toString());
        return detail;
    }

    @Test
    public void publicAccountOpenedByItsIdIsLeft() throws Exception {
        signIn();
        ContactDetailPublicActivity detail = followedHelpdesk();
        tap(detail.findViewById(R.id.enter_btn));
        assertEquals("902", chatOpenedBy(detail).getInterlocutor_user_ids());
        tap(detail.findViewById(R.id.history_layout));
        // History opens the account's messages page on the test server, passed under
        // "MXKIT_WEB_LAUNCH_URL".
        assertEquals(serverHost + "/ocus/it-helpdesk/messages?mxLayout=5",
                shadowOf(detail).getNextStartedActivity().getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        // The operation button now unfollows, which removes 902 from the server list.
        tap(detail.findViewById(R.id.operation_btn));
        waitFor(() -> !serverList(server.getStore().ocuSubscriptions).contains(902));
    }

    @Test
    public void publicAccountOpenedByItsIdIsFollowedWhileMyListHoldsIt() throws Exception {
        signIn();
        ContactPublicGridActivity grid = Robolectric.buildActivity(ContactPublicGridActivity.class).setup().get();
        GridView gv = (GridView) grid.findViewById(R.id.mx_gridview);
        waitFor(() -> gv.getAdapter() != null && cells(gv).contains("IT Helpdesk"));
        serverList(server.getStore().ocuSubscriptions).remove(902); // the server's flag says no more
        // The assertions inside followedHelpdesk are the check here: the button must still read as
        // remove while the local grid holds the account.
        ContactDetailPublicActivity detail = followedHelpdesk();
    }

    @Test
    public void mailAddressSuggestionsShowEachMatchingContactsOwnAddress() throws Exception {
        signIn();
        // Mail contacts are saved under the current identity's id, so this user's suggestions can
        // see them.
        int me = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        for (String name : new String[] {"dave", "bob"}) { // bob is the newest, first when unfiltered
            MailContact contact = new MailContact();
            contact.setName(name);
            contact.setEmail(name + "@welbefen.test");
            contact.setCurrent_user_id(me);
            contact.setUpdate_at(name.equals("bob") ? "2" : "1");
            DBStoreHelper.getInstance(app).saveMailContact(contact);
        }
        Account account = MailAccountManager.getInstance(app).newAccount();
        account.setEmail("alice@welbefen.test");
        account.save(MailAccountManager.getInstance(app));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // shareToMail with an empty mailto starts MessageCompose, which is then built from the
        // recorded intent.
        MXAPI.getInstance(app).shareToMail(host, Uri.parse("mailto:"));
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        MailAddressAutoComplete to = (MailAddressAutoComplete) compose.findViewById(R.id.to_address);
        to.setText("dave");
        waitFor(() -> to.getAdapter().getCount() == 2); // dave and the "pick a contact" row
        // The first suggestion shows the matching contact's own address.
        assertEquals("dave@welbefen.test", ((TextView) to.getAdapter().getView(0, null, (ViewGroup) to.getParent())
                .findViewById(R.id.contact_address)).getText().toString());
    }

    @Test
    public void myProfileChangesTheAvatarThroughGalleryCropAndUpload() throws Exception {
        signIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContactDetailMeActivity me = Robolectric.buildActivity(ContactDetailMeActivity.class).setup().get();
        waitFor(() -> labelled(me.getWindow().getDecorView(), "Avatar") != null);
        // Climbs from the label to the row that holds item_container, the same way rowOf climbs
        // for item_value_click.
        View avatarRow = (View) labelled(me.getWindow().getDecorView(), "Avatar").getParent();
        while (avatarRow.findViewById(R.id.item_container) == null) {
            avatarRow = (View) avatarRow.getParent();
        }
        tap(avatarRow.findViewById(R.id.item_container));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the media library
        Intent gallery = shadowOf(me).getNextStartedActivity();
        File picked = new File(app.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        // Writes a 40x40 PNG as the gallery pick and keeps its bytes to compare once the crop has
        // been started.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        byte[] pickedBytes = Files.readAllBytes(picked.toPath());
        // The gallery result carries the file path under "single_path".
        shadowOf(me).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("single_path", picked.getPath()));
        // The system's crop screen writes the square to the output it is given.
        Intent crop = shadowOf(me).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The user's own picture in the gallery is left as it was.
        assertArrayEquals(pickedBytes, Files.readAllBytes(picked.toPath()));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output's parent folders may not exist yet, so they are created before the picked
        // image is copied in.
        new File(output.getPath()).getParentFile().mkdirs();
        Files.copy(picked.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A null data intent is delivered, since the crop's result is the file written to the
        // output uri.
        shadowOf(me).receiveResult(crop, Activity.RESULT_OK, null);
        // The upload is done once the server's avatar_url is no longer the seeded "/photos/101".
        // The local identity must then hold the same URL.
        waitFor(() -> !"/photos/101".equals(server.getStore().userBy("id", "101").getString("avatar_url")));
        String url = server.getStore().userBy("id", "101").getString("avatar_url");
        waitFor(() -> url.equals(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getAvatar_urlForDB()));
    }

    @Test
    public void myFavouritesListTheThreadsIBookmarked() throws Exception {
        // Marks the first seeded circle message as bookmarked by user 101 before sign-in. The
        // finally block clears that list again.
        server.getStore().seed.getJSONArray("circle_messages").getJSONObject(0).getJSONArray("bookmarked_by").add(101);
        try {
            signIn();
            WorkCircleMyFavActivity favs = Robolectric.buildActivity(WorkCircleMyFavActivity.class).setup().get();
            waitFor(() -> {
                ListView lv = firstList(favs.findViewById(R.id.contact_detail_content));
                return lv != null && lv.getAdapter() != null
                        && lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == 1;
            });
        } finally {
            server.getStore().seed.getJSONArray("circle_messages").getJSONObject(0).getJSONArray("bookmarked_by").clear();
        }
    }

    @Test
    public void groupChatListFromTheHostShowsAndDropsAGroupChat() throws Exception {
        signIn();
        // Waits for the sync flag so that the group chats are cached before the list opens.
        waitFor(() -> SharedPreferenceKeys.isFromLastSeenFinished(app));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MXAPI.getInstance(app).showGroupchatList(host);
        GroupContactActivity groups = Robolectric.buildActivity(GroupContactActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView lv = (ListView) groups.findViewById(R.id.list);
        waitFor(() -> rows(lv).equals(Arrays.asList("Launch team")));
        // A long press on position 0 followed by confirm drops the group chat from the list and
        // group 302 from the server's group-chat list.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> rows(lv).isEmpty());
        assertFalse(serverList(server.getStore().groupChats).contains(302));
    }

    @Test
    public void groupChatListInShareModeSendsTheSharedText() throws Exception {
        signIn();
        waitFor(() -> SharedPreferenceKeys.isFromLastSeenFinished(app));
        // The shared text is handed over as AppSessionState's cached object, and the intent turns
        // on share mode with data type 0.
        AppSessionState.getInstance().setCachedObject("Minutes are in the wiki");
        Intent share = new Intent(app, GroupContactActivity.class)
                .putExtra(GroupContactActivity.selectForShareExtraKey, true).putExtra("app2app_data_type", 0);
        GroupContactActivity groups = Robolectric.buildActivity(GroupContactActivity.class, share).setup().get();
        ListView lv = (ListView) groups.findViewById(R.id.list);
        waitFor(() -> rows(lv).contains("Launch team"));
        tap(lv, "Launch team");
        JSONArray messages = server.getStore().messages();
        // The tap sends the text to the server: the last message must hold the text and
        // conversation id 302.
        waitFor(() -> "Minutes are in the wiki".equals(messages.getJSONObject(messages.size() - 1).getString("body")));
        assertEquals(302, messages.getJSONObject(messages.size() - 1).getIntValue("conversation_id"));
    }

    @Test
    public void graphScreenListsTheGraphsGroupChatsOnlyOnce() throws Exception {
        // Adds conversation 309, tied to graph_id "77", for this test only. It is removed again in
        // finally.
        JSONObject talk = JSONObject.parseObject("{\"id\":309,\"name\":\"Q3 plan talk\",\"creator_id\":101,"
                + "\"network_id\":1,\"is_multi_user\":true,\"member_ids\":[101,102],\"graph_id\":\"77\","
                + "\"updated_at\":\"2026-12-01T11:00:00.000+08:00\"}");
        server.getStore().conversations().add(talk);
        try {
            signIn();
            waitFor(() -> SharedPreferenceKeys.isFromLastSeenFinished(app));
            // Putting 309 in user 101's group-chat list after sign-in makes the cached list hold
            // two group chats.
            serverList(server.getStore().groupChats).add(309);
            GroupContactActivity groups = Robolectric.buildActivity(GroupContactActivity.class).setup().get();
            waitFor(() -> rows((ListView) groups.findViewById(R.id.list)).size() == 2); // cached: Launch team, Q3 plan talk
            Intent intent = new Intent(app, GraphGroupConversationActivity.class).putExtra("intent_graph_id", 77);
            GraphGroupConversationActivity graph = Robolectric.buildActivity(GraphGroupConversationActivity.class, intent)
                    .setup().get();
            ListView lv = (ListView) graph.findViewById(R.id.list);
            waitFor(() -> rows(lv).contains("Q3 plan talk"));
            // the cached group chats of other graphs (Launch team) and the cached copy stay out
            assertEquals(Arrays.asList("Q3 plan talk"), rows(lv));
            // The count line is formatted with 1, so the chat that is both cached and listed for
            // the graph is counted once.
            assertEquals(app.getString(R.string.mx_group_contact_count, 1),
                    ((TextView) graph.findViewById(R.id.contact_count)).getText().toString());
        } finally {
            server.getStore().conversations().remove(talk);
        }
    }
}
