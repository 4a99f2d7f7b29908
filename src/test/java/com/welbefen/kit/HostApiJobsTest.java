/*
 * Exercises the kit's host-facing API under Robolectric against the test server and helpers that
 * KitTestSupport provides (server, app, serverHost, login, waitFor, tap, usePush,
 * runPushServices). Each test first calls signIn, which logs in and builds a bare host Activity.
 * It then drives MXAPI, UserService or NativeOperationInvoker and checks one of three things: the
 * next Intent the shadow application recorded, the values its small callback recorders captured,
 * or the server's in-memory store. Asynchronous work is awaited by polling waitFor on fields those
 * recorders set. Tests that edit seeded server records write the old values back at the end,
 * because the seed outlives a single test. The push tests enable the push path and call
 * runPushServices inside every poll so that sync messages are actually delivered.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.plugin.web.MXPopUpWebActivity;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.AddressContact;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXUser;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.AddressContactsCallback;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.api.callback.UserCallback;
import com.welbefen.kit.api.internal.App2AppBlankActivity;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.circle.CircleTopicsListActivity;
import com.welbefen.kit.internal.circle.MessageDetailActivity;
import com.welbefen.kit.internal.circle.NewMessageShareGraphActivity;
import com.welbefen.kit.internal.circle.NewMessageTextActivity;
import com.welbefen.kit.internal.common.ContactsConfigActivity;
import com.welbefen.kit.internal.common.DownloadedFileActivity;
import com.welbefen.kit.internal.common.MXCollectionActivity;
import com.welbefen.kit.internal.common.NetListActivity;
import com.welbefen.kit.internal.common.SystemChangePasswordActivity;
import com.welbefen.kit.internal.common.bean.LocalContact;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationGraph;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.contact.ContactDetailActivity;
import com.welbefen.kit.internal.contact.ContactDetailMeActivity;
import com.welbefen.kit.internal.contact.ContactDetailMeQRActivity;
import com.welbefen.kit.internal.contact.ContactPublicGridActivity;
import com.welbefen.kit.internal.contact.GroupContactActivity;
import com.welbefen.kit.internal.contact.LocalContactListActivity;
import com.welbefen.kit.internal.contact.WorkCircleMyMessageActivity;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.internal.qr.CaptureActivity;
import com.welbefen.kit.internal.sso.SSOLoginActivity;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.contacts.MXContactsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host API and account jobs: MXAPI's current user, navigation, chat, share, pickers and generic
 * request; the account calls of UserService; SSO login for a third-party app; native:// links and
 * BaseActivity's link routing; lifecycle and foreground hooks; the sync and reset_token pushes the
 * stand-in sends when its data changes.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApiJobsTest extends KitTestSupport {

    /** The host's own screen, from which it calls the kit. */
    private Activity host;

    /**
     * Fails the test unless login reports success, then builds a fresh Activity through create,
     * start and resume and returns the MXAPI bound to it. host is replaced on every call, so
     * Answer, Got and change always use the screen from the latest sign-in.
     */
    private MXAPI signIn(String user, String password) throws Exception {
        assertEquals("success", login(user, password).outcome);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        return MXAPI.getInstance(host);
    }

    /** The next screen started, checked to be the given one. */
    private Intent started(Class<?> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue. Each call therefore
        // consumes one start, and a start that a test never checks stays queued and would be what
        // the next call sees.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the next screen started (after a server round trip) and checks it is the given one. */
    private Intent awaitStarted(Class<?> screen) throws Exception {
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent from the poll that succeeded. A
        // null poll takes nothing from the queue.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** What a host's MXApiCallback heard. */
    private static class Heard implements MXApiCallback {
        /**
         * These fields are volatile so a value written by a callback on another thread is visible
         * to the test thread polling in waitFor.
         */
        volatile boolean success;
        volatile MXError error;

        public void onSuccess() {
            success = true;
        }

        /**
         * Progress is ignored here. The tests only look at the final outcome.
         */
        public void onLoading() {
        }

        public void onFail(MXError e) {
            error = e;
        }
    }

    @Test
    public void currentUserAndNavigationCallsOpenTheNamedScreens() throws Exception {
        MXAPI api = signIn("alice", "alice123");
        MXCurrentUser me = api.currentUser();
        // These values come from the seeded data: user 101, whose current network has id 1.
        assertEquals(101, me.getId());
        assertEquals("Alice Chen", me.getName());
        assertEquals(1, me.getNetworkID());
        assertEquals("Welbefen", me.getNetworks().get(0).getName());

        // A host may hand MXAPI its Application rather than a screen.
        MXAPI.getInstance(app).viewCurrentUser();
        // The default of 0 makes a missing extra fail the check, because the seeded id is
        // non-zero.
        assertEquals(101, started(ContactDetailMeActivity.class).getIntExtra("person_id", 0));
        api.viewCurrentUserQRCode();
        assertEquals("Alice Chen", started(ContactDetailMeQRActivity.class).getStringExtra("user_name"));
        MXAPI.getInstance(host);
        api.viewFavorite();
        started(MXCollectionActivity.class);
        api.viewMessages();
        started(WorkCircleMyMessageActivity.class);
        api.viewUploadedFile();
        // The two file lists differ only by this extra. Uploads carry request_type 1, and
        // downloads leave the extra out entirely, as the next check shows.
        assertEquals(1, started(DownloadedFileActivity.class).getIntExtra("request_type", 0));
        api.viewDownloadedFile();
        assertFalse(started(DownloadedFileActivity.class).hasExtra("request_type"));
        api.viewNetworkList();
        started(NetListActivity.class);
        api.viewTopics();
        started(CircleTopicsListActivity.class);
        api.showGroupchatList(host);
        started(GroupContactActivity.class);
        api.showOCUList(host);
        started(ContactPublicGridActivity.class);
        api.contactsConfig(host);
        started(ContactsConfigActivity.class);
        api.startMXWebView(host, serverHost + "/page", "Page", true, false, true);
        Intent web = started(MXWebActivity.class);
        // The URL and title travel as plain string extras, and the web screen built below reads
        // them from this same intent.
        assertEquals(serverHost + "/page", web.getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        assertEquals("Page", web.getStringExtra("MXKIT_WEB_LAUNCH_TITLE"));
        // The menu and the title hidden, the toolbar shown.
        Activity page = Robolectric.buildActivity(MXWebActivity.class, web).setup().get();
        // Posted UI work has to run before the visibility checks can see the final state of the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, page.findViewById(R.id.title_right_more).getVisibility());
        // isShown also takes the parent views into account, so it catches a title hidden through
        // its container, which getVisibility on the view alone would not.
        assertFalse(page.findViewById(R.id.webview_title).isShown());
        assertTrue(page.findViewById(R.id.webview_footer).isShown());

        api.changePassword(host);
        started(SystemChangePasswordActivity.class);
        api.resetPassword(host, "/password/reset");
        // A relative path given to resetPassword comes back prefixed with the server host.
        assertEquals(serverHost + "/password/reset", started(MXWebActivity.class).getStringExtra("MXKIT_WEB_LAUNCH_URL"));

        api.openBrowser(host, "http://127.0.0.1/doc");
        // The queue is read directly because this is an implicit VIEW intent with no component, so
        // started() cannot be used.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/doc", view.getDataString());
        // The direct extra is what the link routing on kit screens (see
        // linksOnKitScreensGoToTheWebViewOrTheSystem) checks to hand a URL to the system instead
        // of the kit web view.
        assertTrue(view.getBooleanExtra("direct", false));
        api.copyLink(host, "http://127.0.0.1/doc");
        // The text is read back through the older android.text.ClipboardManager interface that the
        // clipboard service object implements.
        assertEquals("http://127.0.0.1/doc", ((android.text.ClipboardManager) host
                .getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());

        // By login name: looked up on the server, then the person's page.
        api.viewPersonInfo("bob");
        // awaitStarted is needed because the login name is first resolved by a server lookup
        // before the person's page opens. 102 is the seeded id for that login.
        assertEquals(102, awaitStarted(ContactDetailActivity.class).getIntExtra("person_id", 0));
    }

    @Test
    public void chatOpensAConversationWithOneOrSeveralPeople() throws Exception {
        MXAPI api = signIn("alice", "alice123");
        Heard one = new Heard();
        // With one recipient, the opened conversation is a draft that names the other user by id
        // string, here "103".
        api.chat(new String[] {"carol"}, one);
        Conversation draft = (Conversation) awaitStarted(ConversationActivity.class)
                .getSerializableExtra("conversation_object");
        assertEquals("103", draft.getInterlocutor_user_ids());
        assertTrue(draft.isDraft());
        assertTrue(one.success);

        Heard several = new Heard();
        api.chat(new String[] {"bob", "carol"}, several);
        // With several recipients, the conversation is multi-user and has a positive id, which the
        // server assigned.
        Conversation multi = (Conversation) awaitStarted(ConversationActivity.class)
                .getSerializableExtra("conversation_object");
        assertTrue(multi.isMultiUser());
        assertTrue(multi.getConversation_id() > 0);
        assertTrue(several.success);
    }

    /** What a host's UserCallback heard. */
    private static class HeardUsers extends Heard implements UserCallback {
        /**
         * Single and list results go into one list in arrival order, so each test casts the entry
         * to the shape it expects.
         */
        final List<Object> results = new ArrayList<Object>();

        public void onResult(MXUser user) {
            results.add(user);
        }

        public void onResult(List<MXUser> users) {
            results.add(users);
        }
    }

    /** What a host's MXJsonCallBack heard. */
    private static class HeardJson extends Heard implements MXJsonCallBack {
        volatile String result;

        public void onResult(String json) {
            result = json;
        }
    }

    @Test
    public void conversationEntryPointsWorkFromTheLocalStore() throws Exception {
        MXAPI api = signIn("alice", "alice123");
        // The conversation calls below read the local store, so they must wait for the initial
        // sync to finish filling it with the seeded conversations and messages.
        waitFor(() -> SharedPreferenceKeys.isFromLastSeenFinished(app));
        api.openConversation(302);
        // started() is enough here with no waiting, because opening a conversation from the local
        // store needs no server round trip.
        assertEquals(302, ((Conversation) started(ConversationActivity.class)
                .getSerializableExtra("conversation_object")).getConversation_id());

        int unread = api.queryNetworkChatUnread(1);
        assertTrue(unread > 0);
        assertEquals(0, api.queryNonCurrentNetworkChatUnread(1));
        // Bob's message in 301 is the unread one.
        assertTrue(api.removeConversationMessage(5001));
        assertNull(DBStoreHelper.getInstance(app).getMessageByMessageId("5001", 101));
        // Removing one unread message lowers the count by exactly one. For example, an unread
        // count of 3 drops to 2.
        assertEquals(unread - 1, api.queryNetworkChatUnread(1));
    }

    @Test
    public void ocuChatAndGraphConversationsOpenFromTheServer() throws Exception {
        MXAPI api = signIn("alice", "alice123");
        // The OCU is looked up on the server by its key, and the conversation opens with its
        // public account, 901, as the other party.
        api.startOcuChat("company-news");
        Conversation ocu = (Conversation) awaitStarted(ConversationActivity.class).getSerializableExtra("conversation_object");
        assertEquals("901", ocu.getInterlocutor_user_ids());

        ConversationGraph graph = new ConversationGraph();
        graph.setTitle("Q4 plan");
        graph.setUrl("http://127.0.0.1/q4");
        HeardJson made = new HeardJson();
        api.createGraph(host, graph, new String[] {"bob", "carol"}, made);
        Conversation about = (Conversation) awaitStarted(ConversationActivity.class).getSerializableExtra("conversation_object");
        assertTrue(made.success);
        // The JSON given to the callback carries the same conversation_id as the conversation the
        // screen opened.
        assertEquals(about.getConversation_id(), JSON.parseObject(made.result).getIntValue("conversation_id"));
    }

    @Test
    public void autoShareSendsTheLinkToAConversationOrAGroup() throws Exception {
        MXAPI api = signIn("alice", "alice123");
        waitFor(() -> SharedPreferenceKeys.isFromLastSeenFinished(app));
        ShareLink link = new ShareLink();
        link.setUrl("http://127.0.0.1/news/7");
        link.setTitle("News");
        HeardJson toChat = new HeardJson();
        api.shareToChatAuto(host, link, 301, toChat);
        // Waiting on either outcome keeps a failed send from hanging until the timeout. The store
        // check that follows then shows which outcome happened.
        waitFor(() -> toChat.success || toChat.error != null);
        JSONArray messages = server.getStore().messages();
        // The store appends new messages, so the last entry is the one this share produced.
        JSONObject sent = messages.getJSONObject(messages.size() - 1);
        assertEquals(301, sent.getIntValue("conversation_id"));
        assertTrue(sent.toJSONString().contains("http://127.0.0.1/news/7"));
        HeardJson nowhere = new HeardJson();
        api.shareToChatAuto(host, link, 9999, nowhere);
        // The error is checked with no wait, which shows the kit rejects the unknown conversation
        // id 9999 within the call itself.
        assertNotNull(nowhere.error);

        Heard toCircle = new Heard();
        api.shareToCircleAuto(host, 11, link, "Worth a read", toCircle);
        waitFor(() -> toCircle.success || toCircle.error != null);
        // Circle posts are kept in the seed's circle_messages array, and the newest post is the
        // last entry.
        JSONArray posts = server.getStore().seed.getJSONArray("circle_messages");
        JSONObject post = posts.getJSONObject(posts.size() - 1);
        assertEquals(11, post.getIntValue("group_id"));
        assertTrue(post.toJSONString().contains("Worth a read"));
    }

    @Test
    public void shareCallsRelayThroughTheBlankActivityToTheShareScreens() throws Exception {
        MXAPI api = signIn("alice", "alice123");
        ShareLink link = new ShareLink();
        link.setUrl("http://127.0.0.1/news");
        link.setTitle("News");

        api.shareToChat(host, link, "Host", true);
        // Share calls do not open the share screen directly. They start the blank relay activity,
        // and that activity starts the target screen once it is created.
        Intent relay = started(App2AppBlankActivity.class);
        App2AppBlankActivity blank = Robolectric.buildActivity(App2AppBlankActivity.class, relay).setup().get();
        Intent chat = started(ConversationSelecterActivity.class);
        assertEquals("News", ((ShareLink) chat.getSerializableExtra("MXKIT_WEB_SHARE_GRAPH")).getTitle());
        // The data-type extra tells the share screen what kind of payload it has: 4 here, 0 for
        // text and 2 for images further down.
        assertEquals(4, chat.getIntExtra("app2app_data_type", 0));
        assertTrue(chat.getBooleanExtra("is_need_share_confirm", false));
        // The relay finishes straight away after forwarding, because a share returns no result.
        // The picker relay below stays open instead.
        assertTrue(blank.isFinishing());

        api.shareToCircle(host, link);
        // The relay has to be created before it forwards, which is why every share goes through
        // building it.
        Robolectric.buildActivity(App2AppBlankActivity.class, started(App2AppBlankActivity.class)).setup();
        assertEquals("http://127.0.0.1/news", ((ShareLink) started(NewMessageShareGraphActivity.class)
                .getSerializableExtra("MXKIT_WEB_SHARE_GRAPH")).getUrl());

        api.shareTextToChat(host, "hello");
        assertEquals(0, started(ConversationSelecterActivity.class).getIntExtra("app2app_data_type", -1));
        // Shared text does not travel in the intent. It is parked as AppSessionState's cached
        // object, and the image share below replaces it with the list of images.
        assertEquals("hello", AppSessionState.getInstance().getCachedObject());
        List<Uri> images = Arrays.asList(Uri.parse("file:///a.png"), Uri.parse("file:///b.png"));
        api.shareImagesToCircle(host, images);
        assertEquals(2, started(NewMessageTextActivity.class).getIntExtra("app2app_data_type", -1));
        assertEquals(images, AppSessionState.getInstance().getCachedObject());
        api.shareTextToCircle(host, "see http://127.0.0.1/x");
        // Text shared to the circle becomes a ShareLink whose title is the whole text, URL
        // included.
        assertEquals("see http://127.0.0.1/x", ((ShareLink) started(NewMessageShareGraphActivity.class)
                .getSerializableExtra("MXKIT_WEB_SHARE_GRAPH")).getTitle());
        api.shareToMail(host, Uri.parse("file:///report.pdf"));
        // The mail composer is recognised by this application-id extra, which is set to the kit's
        // own package name.
        assertEquals(app.getPackageName(), started(MessageCompose.class)
                .getStringExtra("com.android.browser.application_id"));
    }

    @Test
    public void pickersHandTheChoiceBackToTheHostsCallback() throws Exception {
        MXAPI api = signIn("alice", "alice123");
        HeardUsers picked = new HeardUsers();
        api.selectUser(host, "Pick", false, false, picked);
        Intent relay = started(App2AppBlankActivity.class);
        App2AppBlankActivity blank = Robolectric.buildActivity(App2AppBlankActivity.class, relay).setup().get();
        Intent pickerIntent = started(MXContactsActivity.class);
        // Unlike a share, the relay stays open waiting for the picker's result so that it can pass
        // the result on to the host callback.
        assertFalse(blank.isFinishing());
        WBPersonPO bob = new WBPersonPO();
        bob.setId(102);
        bob.setName("Bob Li");
        bob.setLogin_name("bob");
        ContactsResult choice = new ContactsResult();
        choice.setPersonResult(new ArrayList<WBPersonPO>(Arrays.asList(bob)));
        // The relay gave the picker its callback key. Sending that key back as callbackIndex lets
        // the relay find the host callback registered for this pick.
        Intent result = new Intent().putExtra("result_for_choice", choice)
                .putExtra("callbackIndex", relay.getStringExtra("callbackKey"));
        // The result is delivered to the relay, which turns the chosen WBPersonPO into an MXUser,
        // calls the host's UserCallback and then finishes.
        shadowOf(blank).receiveResult(pickerIntent, Activity.RESULT_OK, result);
        assertEquals("bob", ((MXUser) picked.results.get(0)).getLoginName());
        assertTrue(blank.isFinishing());

        final List<AddressContact> contacts = new ArrayList<AddressContact>();
        class HeardContacts extends Heard implements AddressContactsCallback {
            public void onResult(List<AddressContact> addressContacts) {
                contacts.addAll(addressContacts);
            }
        }
        api.selectAddressContacts(host, "Phone book", new HeardContacts());
        relay = started(App2AppBlankActivity.class);
        blank = Robolectric.buildActivity(App2AppBlankActivity.class, relay).setup().get();
        Intent phoneBook = started(LocalContactListActivity.class);
        assertEquals("Phone book", phoneBook.getStringExtra("page_title"));
        LocalContact dave = new LocalContact();
        dave.setName("Dave");
        dave.setPhone("13900000000");
        shadowOf(blank).receiveResult(phoneBook, Activity.RESULT_OK, new Intent()
                .putExtra("selected_local_contacts", new ArrayList<LocalContact>(Arrays.asList(dave)))
                .putExtra("callbackIndex", phoneBook.getStringExtra("callbackIndex")));
        // Each chosen LocalContact reaches the host as an AddressContact, with its phone carried
        // over as the phone number.
        assertEquals("13900000000", contacts.get(0).getPhoneNumber());
    }

    @Test
    public void personContactNetworkOrientationAndTrustCalls() throws Exception {
        MXAPI api = signIn("alice", "alice123");
        HeardUsers found = new HeardUsers();
        api.personInfo("carol", found);
        // personInfo answers asynchronously, so the test polls until the callback has recorded a
        // user.
        waitFor(() -> !found.results.isEmpty());
        MXUser carol = (MXUser) found.results.get(0);
        assertEquals(103, carol.getId());
        assertEquals("13800000003", carol.getMobile());
        HeardJson json = new HeardJson();
        // The same lookup with a JSON callback passes on the server's raw person JSON instead of
        // an MXUser.
        api.personInfo("bob", json);
        waitFor(() -> json.result != null);
        assertEquals("bob@welbefen.test", JSON.parseObject(json.result).getString("email"));

        Answer added = new Answer(host);
        api.addOrDeleteContact(host, true, "carol", added);
        waitFor(() -> added.json != null || added.error != null);
        // personalContacts maps an owner's user id to the ids of that owner's contacts, here 101
        // to a set that gains 103.
        assertTrue(server.getStore().personalContacts.get(101).contains(103));
        Answer removed = new Answer(host);
        api.addOrDeleteContact(host, false, "carol", removed);
        waitFor(() -> removed.json != null || removed.error != null);
        assertFalse(server.getStore().personalContacts.get(101).contains(103));

        // Switching to network 1, which is the current network, still reports success and leaves
        // the network id unchanged.
        assertTrue(api.switchNetwork(host, 1));
        assertEquals(1, api.currentUser().getNetworkID());

        // The host turns free rotation on for the current user; kit screens follow it.
        api.setScreenOrientation(host, api.currentUser().getId(), true);
        // The rotation setting is stored per user id, so reading it back takes the same id.
        assertTrue(api.getScreenOrientation(host, api.currentUser().getId()));
        // create() alone is enough: a kit screen applies the stored rotation setting while it is
        // being created.
        App2AppBlankActivity screen = Robolectric.buildActivity(App2AppBlankActivity.class).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, screen.getRequestedOrientation());

        // The kit supplies a non-empty key store and an X509 trust manager for the host to use on
        // its own connections.
        assertTrue(api.getTrustKeyStore(host).size() > 0);
        assertTrue(api.getTrustManager(host) instanceof javax.net.ssl.X509TrustManager);
    }

    /** The outcome of an MXRequestCallBack: the JSON text or the error. */
    private static class Answer extends MXRequestCallBack {
        volatile String json;
        volatile MXError error;

        Answer(Activity context) {
            super(context);
        }

        public void onSuccess(String result) {
            json = result;
        }

        public void onFailure(MXError mxError) {
            error = mxError;
        }
    }

    @Test
    public void invokeRequestCallsTheServerForTheHost() throws Exception {
        MXAPI api = signIn("alice", "alice123");
        Answer found = new Answer(host);
        // The path is relative and is resolved against the server host. The form parameters ask
        // the server to look people up by login name.
        api.invokeRequest("GET", "/api/v1/networks/about_user", new ArrayList<org.apache.http.NameValuePair>(Arrays.asList(
                new org.apache.http.message.BasicNameValuePair("sso_key", "login_name"),
                new org.apache.http.message.BasicNameValuePair("key_values", "carol"))), null, null, found);
        waitFor(() -> found.json != null || found.error != null);
        assertEquals("Carol Wang", JSON.parseObject(found.json).getJSONArray("items").getJSONObject(0).getString("name"));

        Answer refused = new Answer(host);
        // An absolute URL works as well. The server refuses to let the signed-in user edit user
        // 102, and its message is passed through unchanged as the error text.
        api.invokeRequest("PUT", serverHost + "/api/v1/users/102", null, null, null, refused);
        waitFor(() -> refused.json != null || refused.error != null);
        assertEquals("you may only edit yourself", refused.error.getMessage());

        Answer bad = new Answer(host);
        api.invokeRequest("PATCH", "/api/v1/ping", null, null, null, bad);
        // This is checked without waiting: an unsupported method is rejected locally, inside the
        // call, before any request is sent.
        assertEquals("Invalid HTTP method", bad.error.getMessage());
    }

    /** The answer a ToastCallBack got: the result or the error. */
    private static class Got extends ToastCallBack {
        volatile Object result;
        volatile MXError error;
        volatile boolean done;

        Got(android.content.Context context) {
            super(context);
        }

        @Override
        public void success(Object response) {
            result = response;
            done = true;
        }

        @Override
        public void failure(MXError e) {
            // The superclass shows the error as a toast, which
            // accountCallsChangeTheUserOnTheServer checks with ShadowToast.
            super.failure(e);
            error = e;
            done = true;
        }
    }

    private Got await(Got got) throws Exception {
        // This returns the same recorder so a test can read result or error in one expression once
        // it is filled in.
        waitFor(() -> got.done);
        return got;
    }

    @Test
    public void accountCallsChangeTheUserOnTheServer() throws Exception {
        signIn("carol", "carol123");
        JSONObject carol = server.getStore().userBy("login_name", "carol");
        // UserService acts for whichever user is signed in at the moment, here user 103.
        UserService users = new UserService();

        Got edited = new Got(host);
        users.saveAccountInfo("Carol W.", "name", edited);
        assertEquals("Carol W.", ((JSONObject) await(edited).result).getString("name"));
        // carol is the live record in the server store, so it already shows the server-side change
        // without fetching it again.
        assertEquals("Carol W.", carol.getString("name"));

        File photo = File.createTempFile("avatar", ".png");
        // Seven bytes are written, and the length check below expects exactly that many to have
        // been stored.
        Files.write(photo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        Got avatar = new Got(host);
        users.uploadAvatar(photo.getPath(), avatar);
        String url = (String) await(avatar).result;
        assertEquals(url, carol.getString("avatar_url"));
        // The kit keeps the avatar URL with a prefix added, so the check is only that it ends with
        // the relative URL the server returned.
        assertTrue(MXAPI.getInstance(host).currentUser().getAvatarUrl().endsWith(url));
        // The photo id is the last path segment of the URL. For example, ".../photos/205" yields
        // 205, the key of the stored bytes.
        assertEquals(7, server.getStore().photos.get(Integer.parseInt(url.substring(url.lastIndexOf('/') + 1))).length);

        Got wrong = new Got(host);
        users.resetPassword("not-it", "carol456", wrong);
        assertEquals("current password is wrong", await(wrong).error.getMessage());
        // The failure text appears both in the callback's error and in the toast that Got's
        // superclass raised.
        assertEquals("current password is wrong", ShadowToast.getTextOfLatestToast());
        Got changed = new Got(host);
        users.resetPassword("carol123", "carol456", changed);
        await(changed);
        // After the change the stored password is the new one. The cleanup at the end of the test
        // writes the old one back.
        assertEquals("carol456", carol.getString("password"));

        Got ocuToken = new Got(host);
        users.getSsoToken("mail", "201", ocuToken);
        String token = (String) await(ocuToken).result;
        assertEquals("201", server.getStore().ssoTokens.get(token).getString("ocu_id"));
        // The kit caches the token under the app id and the OCU id joined by a colon, here
        // "mail:201".
        assertEquals(token, CacheManager.getInstance().getOcuSsoTokens().get("mail:201"));

        Got ping = new Got(host);
        users.ping(ping);
        assertNull(await(ping).error);
        Got miniApps = new Got(host);
        CacheManager.getInstance().loadMiniApps(miniApps);
        // The seed defines two mini apps, and loadMiniApps hands the whole list to the callback as
        // a List.
        assertEquals(2, ((List<?>) await(miniApps).result).size());

        // Leave the seed user as it was for the other tests.
        carol.put("name", "Carol Wang");
        carol.put("password", "carol123");
        carol.put("avatar_url", "/photos/103");
    }

    @Test
    public void ssoLoginSendsTheTokenToTheAskingApp() throws Exception {
        MXAPI api = signIn("alice", "alice123");
        api.startSSOLogin(host, "crm", "com.example.crm");
        SSOLoginActivity screen = Robolectric.buildActivity(SSOLoginActivity.class,
                started(SSOLoginActivity.class)).setup().get();
        assertEquals("Alice Chen", ((android.widget.TextView) screen.findViewById(R.id.mx_app_user_name)).getText().toString());
        tap(screen.findViewById(R.id.mx_sso_login_btn));
        final Intent[] sent = new Intent[1];
        // Each poll scans every broadcast sent so far and keeps the last one with the SSO action.
        waitFor(() -> {
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if ("com.welbefen.kit.appcenter.sso".equals(i.getAction())) {
                    sent[0] = i;
                }
            }
            return sent[0] != null;
        });
        // The token broadcast is limited to the package that asked for it.
        assertEquals("com.example.crm", sent[0].getPackage());
        JSONObject data = JSON.parseObject(sent[0].getStringExtra("data"));
        assertEquals("success", data.getString("state"));
        // The msg field holds the token, and that token is the key of the grant in the server's
        // ssoTokens.
        JSONObject grant = server.getStore().ssoTokens.get(data.getString("msg"));
        assertEquals("crm", grant.getString("app_id"));
        assertEquals(101, grant.getIntValue("user_id"));
        assertTrue(screen.isFinishing());

        // Asked without a package name, the token goes to no app.
        int before = shadowOf(app).getBroadcastIntents().size();
        api.startSSOLogin(host, "crm", null);
        SSOLoginActivity unnamed = Robolectric.buildActivity(SSOLoginActivity.class,
                started(SSOLoginActivity.class)).setup().get();
        tap(unnamed.findViewById(R.id.mx_sso_login_btn));
        waitFor(unnamed::isFinishing);
        for (Intent i : shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size())) {
            assertFalse("com.welbefen.kit.appcenter.sso".equals(i.getAction()));
        }
    }

    private static NativeOperation link(String url) {
        // construct parses the URL into the operation that handleNativeInvoke dispatches on.
        NativeOperation operation = new NativeOperation();
        operation.construct(url);
        return operation;
    }

    private JSONObject pending(int id) {
        // This returns the live seed entry, so changing it edits the server's pending request
        // directly.
        return byId(server.getStore().seed.getJSONArray("pending_requests"), id);
    }

    @Test
    public void nativeLinksOpenTheirScreensAndDecidePendingRequests() throws Exception {
        signIn("alice", "alice123");
        NativeOperationInvoker links = NativeOperationInvoker.getInstance();
        // A handled link returns true. The query "42&notification=true" becomes thread id 42 plus
        // the notification flag.
        assertTrue(links.handleNativeInvoke(host, link("native://showThread?42&notification=true"), null));
        Intent thread = started(MessageDetailActivity.class);
        assertEquals(42, ((MessagePO) thread.getSerializableExtra("message")).getMessageItemPO().getThread_id());
        assertTrue(thread.getBooleanExtra("notification", false));
        links.handleNativeInvoke(host, link("native://showScan"), null);
        started(CaptureActivity.class);
        links.handleNativeInvoke(host, link("native://showUser?102"), null);
        assertEquals(102, started(ContactDetailActivity.class).getIntExtra("person_id", 0));
        // An id of 0 is not handled, and the same goes for a link that does not use the native
        // scheme.
        assertFalse(links.handleNativeInvoke(host, link("native://showUser?0"), null));
        assertFalse(links.handleNativeInvoke(host, link("launchApp://crm"), null));

        final boolean[] toCircle = new boolean[1];
        // showGroup starts no screen. It calls the kit's view-switch listener and finishes the
        // screen that asked.
        MXKit.getInstance().setViewSwitchListener(context -> toCircle[0] = true);
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        links.handleNativeInvoke(feed, link("native://showGroup?11"), null);
        assertTrue(toCircle[0]);
        assertTrue(feed.isFinishing());

        final int[] decided = new int[1];
        NativeOperationInvoker.NativeOperationInvokerListener listener = new NativeOperationInvoker.NativeOperationInvokerListener() {
            public void onNativeOperationInvoked() {
                decided[0]++;
            }

            public void onNativeViewPlugin(android.view.View viewPlugin) {
            }

            public void onNativeOperationCallBack(Object object) {
            }
        };
        links.handleNativeInvoke(host, link("native://pendingRequest?501"), listener);
        // Choosing the first item approves the request and the second rejects it. The listener
        // counts a decision only after the server has recorded it, which is why the test waits on
        // the counter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> decided[0] == 1);
        assertEquals("approved", pending(501).getString("state"));
        links.handleNativeInvoke(host, link("native://pendingRequest?502"), listener);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> decided[0] == 2);
        assertEquals("rejected", pending(502).getString("state"));
        // Both requests go back to pending so that the seed stays as it was for other tests.
        pending(501).put("state", "pending");
        pending(502).put("state", "pending");
    }

    @Test
    public void linksOnKitScreensGoToTheWebViewOrTheSystem() throws Exception {
        signIn("alice", "alice123");
        App2AppBlankActivity screen = Robolectric.buildActivity(App2AppBlankActivity.class).setup().get();
        // Starting an intent from a kit screen goes through that screen's link routing, which
        // sends plain web links to the kit web view.
        screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/doc")));
        assertEquals("http://127.0.0.1/doc", started(MXWebActivity.class).getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086")));
        // Links in other schemes pass through to the system unchanged.
        assertEquals("tel:10086", shadowOf(app).getNextStartedActivity().getDataString());
        screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/raw")).putExtra("direct", true));
        Intent direct = shadowOf(app).getNextStartedActivity();
        // A null component shows that a direct intent went to the system as it was, not to a kit
        // screen.
        assertNull(direct.getComponent());
        assertEquals("http://127.0.0.1/raw", direct.getDataString());

        // mailto: the mail licence is refused, so the system's mail app gets it, not the kit's composer.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@welbefen.test"));
        screen.startActivity(mail);
        shadowOf(Looper.getMainLooper()).idle();
        // While nothing can handle the mailto link, the screen only shows a toast and starts
        // nothing.
        assertEquals(app.getString(R.string.mx_toast_please_install_mail_app), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Once a mail app resolves the intent, it is sent out as an implicit intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        screen.startActivity(mail);
        Intent out = shadowOf(app).getNextStartedActivity();
        assertNull(out.getComponent());
        assertEquals("mailto:bob@welbefen.test", out.getDataString());
    }

    /** The host's tab container: ForegroundDetector knows it by this name. */
    public static class ClientTabActivity extends Activity {
    }

    @Test
    public void lifecycleForegroundAndTheTabContainersPopupReachTheHost() throws Exception {
        signIn("alice", "alice123");
        final List<String> events = new ArrayList<String>();
        // The proxy records the name of each lifecycle callback in the order it arrives. The
        // handler returns null whatever the add returns.
        MXKit.getInstance().setLifecycleCallbacks((MXKit.MXKitLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MXKit.MXKitLifecycleCallbacks.class},
                (proxy, method, args) -> events.add(method.getName()) ? null : null));
        Robolectric.buildActivity(SSOLoginActivity.class, new Intent(app, SSOLoginActivity.class)
                .putExtra("package_name", app.getPackageName())).setup().pause().stop().destroy();
        assertEquals(Arrays.asList("onActivityCreate", "onActivityStart", "onActivityResume", "onActivityPause",
                "onActivityStop", "onActivityDestroy"), events);
        // The screen last shown has stopped: the app went to the background.
        assertFalse(MXKit.getInstance().isForeground());

        // A popup page is waiting (an article pushed with a popup, valid until tomorrow).
        SharedPreferenceKeys.setInvalidTime(app, new SimpleDateFormat("yyyy-M-d HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + 86400000L)));
        SharedPreferenceKeys.setPopupUrl(app, serverHost + "/popup");
        SharedPreferenceKeys.setPopupConversationId(app, 301);
        // Bringing up the tab container by name puts the app in the foreground and lets the
        // waiting popup be shown.
        ActivityController<ClientTabActivity> tabs = Robolectric.buildActivity(ClientTabActivity.class).setup();
        assertTrue(MXKit.getInstance().isForeground());
        // The popup is posted with a delay, and three seconds of main-looper time is enough for it
        // to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent popup = started(MXPopUpWebActivity.class);
        assertEquals(serverHost + "/popup", popup.getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        // Stopping the tab container, which was the last visible screen, puts the app back in the
        // background.
        tabs.pause().stop();
        assertFalse(MXKit.getInstance().isForeground());
    }

    @Test
    public void accountChangesComeBackAsSyncPushesAndResetTokenPings() throws Exception {
        usePush();
        signIn("bob", "bob123");
        // runPushServices is called in every poll so the push connection can make progress toward
        // the connected state.
        waitFor(() -> runPushServices() && SharedPreferenceKeys.getMqttConnectStatus(app)
                == Constants.ConnectionState.CONNECTED);
        final List<Intent> pinged = new ArrayList<Intent>();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(android.content.Context context, Intent intent) {
                pinged.add(intent);
            }
        }, new IntentFilter(UiHelper.getTaskUri(app)));
        UserService users = new UserService();
        users.saveAccountInfo("Bob L.", "name", new Got(host));
        // The name change reaches the kit only as a sync push, so the test pumps push services
        // until the current user shows the new name.
        waitFor(() -> runPushServices() && "Bob L.".equals(MXAPI.getInstance(host).currentUser().getName()));

        users.resetPassword("bob123", "bob456", new Got(host));
        waitFor(() -> runPushServices() && !pinged.isEmpty());
        // The reset_token ping carries an empty JSON object as its response extra.
        assertEquals("{}", pinged.get(0).getStringExtra("response"));
        JSONObject bob = server.getStore().userBy("login_name", "bob");
        // The server record is put back so that later tests can sign in as this user with the old
        // name and password.
        bob.put("name", "Bob Li");
        bob.put("password", "bob123");
    }

    /** A change made on the server through the host's generic request; answers the JSON. */
    private String change(String method, String path, String... form) throws Exception {
        List<org.apache.http.NameValuePair> params = new ArrayList<org.apache.http.NameValuePair>();
        // The arguments are alternating names and values. ("name", "Everyone") becomes one pair,
        // and an odd count throws on the missing value.
        for (int i = 0; i < form.length; i += 2) {
            params.add(new org.apache.http.message.BasicNameValuePair(form[i], form[i + 1]));
        }
        Answer answer = new Answer(host);
        MXAPI.getInstance(host).invokeRequest(method, path, params, null, null, answer);
        waitFor(() -> answer.json != null || answer.error != null);
        // Every change made through this helper must succeed, so any error fails the test at this
        // point.
        assertNull(answer.error);
        return answer.json;
    }

    private boolean hasOcu(int personId) {
        // This reports whether the local store lists personId among the OCU owners for user 101.
        for (ConversationOCUOwner owner : DBStoreHelper.getInstance(app).getOcuOwners(101)) {
            if (owner.getPublic_person_id() == personId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void changesOnTheServerReachTheKitAsSyncPushes() throws Exception {
        usePush();
        signIn("alice", "alice123");
        // Syncs are only checked once both the initial load and the push connection are ready.
        waitFor(() -> runPushServices() && SharedPreferenceKeys.isFromLastSeenFinished(app)
                && SharedPreferenceKeys.getMqttConnectStatus(app) == Constants.ConnectionState.CONNECTED);
        JSONObject engineering = server.getStore().seed.getJSONArray("groups").getJSONObject(1);

        change("DELETE", "/api/v1/groups/12/members");
        // Leaving group 12 removes it from the current identity once the sync push has been
        // applied.
        waitFor(() -> runPushServices() && CacheManager.getInstance().getUserAccount().getCurrentIdentity().getCurrentGroup(12) == null);
        // Membership is restored directly in the seed, with no push sent.
        engineering.getJSONArray("member_ids").add(101);

        change("PUT", "/api/v1/groups/11", "name", "Everyone");
        waitFor(() -> runPushServices() && "Everyone".equals(CacheManager.getInstance().getGroups().get("11").getName()));
        // Each change below is undone directly in the seed once the kit has shown it.
        server.getStore().seed.getJSONArray("groups").getJSONObject(0).put("name", "All company");

        change("PUT", "/api/v1/conversations/302", "name", "Launch crew");
        waitFor(() -> runPushServices() && "Launch crew".equals(DBStoreHelper.getInstance(app).getConversationById(302, 101).getName()));
        server.getStore().conversations().getJSONObject(1).put("name", "Launch team");

        // The subscription checks rely on user 101 not following OCU 901 at the start.
        assertFalse(hasOcu(901));
        change("POST", "/api/v1/subscriptions/ocus/901");
        waitFor(() -> runPushServices() && hasOcu(901));
        change("DELETE", "/api/v1/subscriptions/ocus/901");
        waitFor(() -> runPushServices() && !hasOcu(901));

        assertNull(DBStoreHelper.getInstance(app).getAppByAppId(101, "topics"));
        change("POST", "/api/v1/apps/added", "app_id", "topics");
        waitFor(() -> runPushServices() && DBStoreHelper.getInstance(app).getAppByAppId(101, "topics") != null);
        // The app is removed again so the seed matches its starting state. This removal is not
        // awaited.
        change("DELETE", "/api/v1/apps/added/topics");
    }
}
