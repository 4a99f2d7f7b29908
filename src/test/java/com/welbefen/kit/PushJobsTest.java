/*
 * Runs the kit's push path end to end against a local server. Each test first calls
 * signInWithPush(), which also fills the alice field that later steps read. The test then makes
 * the server publish something, such as a chat message, a revoke, an admin push, an app upgrade, a
 * master clear or dropped connections. Inside waitFor it keeps pumping the kit's services with
 * runPushServices() until the effect shows in the database, preferences, chat list, broadcasts or
 * host listeners. The revoked list is filled by the listener that notifications() registers and is
 * read by the revoke test.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.ChatMessage;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.core.PushDataHandleService;
import com.welbefen.kit.internal.push.PushReceiver;
import com.welbefen.kit.ui.chat.MXChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The push jobs: the kit's push service connects to the stand-in's broker after login and each
 * payload the server publishes reaches its handler. Under Robolectric a started service is only
 * recorded; runPushServices() runs the kit's push services the way the system would (one instance
 * per class, each start a start command).
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends KitTestSupport {

    /**
     * The signed-in user's record from the server store, set by signInWithPush(); tests pass it to
     * the push server's connection checks and copy its network_id into payloads.
     */
    private JSONObject alice;
    /** The revokes the host's chat notification listener heard of. */
    private final List<ChatMessage> revoked = new ArrayList<>();

    @Test
    public void messageFromAnotherUserIsStoredShownAndNotified() throws Exception {
        signInWithPush();
        List<ChatMessage> notified = notifications();
        MXChatActivity list = Robolectric.buildActivity(MXChatActivity.class).setup().get();
        // The server's JSON for the posted message; its id is used below both to look the message
        // up locally and to build a second payload.
        JSONObject sent = call("bob", "POST", "/api/v1/conversations/301/messages", "body=Lunch%20at%20noon%3F");
        // Because of &&, the chat row is only checked when runPushServices() returns true, and the
        // services are pumped again on every poll until the row for the sender shows the text.
        waitFor(() -> runPushServices() && "Lunch at noon?".equals(lastMessageShown(list, "Bob Li")));
        assertEquals("Lunch at noon?", notified.get(0).getContent());
        assertEquals("Bob Li", notified.get(0).getName());
        assertEquals("Lunch at noon?", DBStoreHelper.getInstance(app)
                .getMessageByMessageId(sent.getString("id"), 101).getBody_text());
        // The unread count after the first message, kept as the baseline for the check after the
        // popup notice.
        int unread = DBStoreHelper.getInstance(app).getConversationById(301, 101).getUnread_messages_count();
        // a popup notice in the same chat, which the broker hands on twice (QoS 1)
        sent.put("id", sent.getIntValue("id") + 1000);
        sent.put("network_id", alice.getIntValue("network_id"));
        sent.put("popup", true);
        sent.put("message_type", "rich_content_message");
        // invalid_time is 86400000 ms, one day, after now, so the notice has not expired when it
        // is handled.
        sent.put("body", JSON.parseObject("{\"article_count\":1,\"invalid_time\":\""
                + DateUtils.formatIso8601(System.currentTimeMillis() + 86400000L) + "\","
                + "\"articles\":[{\"title\":\"Notice\",\"url\":\"" + serverHost + "/portal/index.html\"}]}"));
        // Wraps the message as a private_message push, the envelope handed to the push data
        // service in its jsonData extra.
        String payload = "{\"type\":\"private_message\",\"data\":" + sent.toJSONString() + "}";
        for (int i = 0; i < 2; i++) {
            app.startService(new Intent(app, PushDataHandleService.class).putExtra("jsonData", payload));
            // Each round waits until the services have run and the latest wake lock is no longer
            // held before the same payload is started again.
            waitFor(() -> runPushServices() && !ShadowPowerManager.getLatestWakeLock().isHeld());
        }
        // After both deliveries the count must be exactly one below the baseline, so the second
        // delivery left it unchanged.
        assertEquals(unread - 1, DBStoreHelper.getInstance(app).getConversationById(301, 101).getUnread_messages_count());
    }

    /** The host's chat notifications, as the host's listener receives them (revokes go to revoked). */
    private List<ChatMessage> notifications() {
        // The list is filled whenever the kit calls onChatNotify, so callers read it only after a
        // waitFor.
        List<ChatMessage> notified = new ArrayList<>();
        MXKit.getInstance().setupNotification(new MXKit.MXChatNotificationListener() {
            public void onChatNotify(Context context, ChatMessage message, boolean justRing) {
                notified.add(message);
            }

            public void onMessageRevoked(Context context, ChatMessage message) {
                revoked.add(message);
            }

            // Dismissals are ignored; no test checks them.
            public void dismissNotification(Context context, int conversationId) {
            }
        });
        return notified;
    }

    @Test
    public void revokeRewritesTheStoredMessageAndNotifiesTheHost() throws Exception {
        signInWithPush();
        notifications();
        MXChatActivity list = Robolectric.buildActivity(MXChatActivity.class).setup().get();
        JSONObject sent = call("bob", "POST", "/api/v1/conversations/301/messages", "body=Oops");
        waitFor(() -> runPushServices() && "Oops".equals(lastMessageShown(list, "Bob Li")));
        // The sender deletes the message through the API; the kit learns of it only through the
        // following push.
        call("bob", "DELETE", "/api/v1/conversations/301/messages/" + sent.getString("id"), null);
        // The row text then becomes the sender name followed by the revoke label string, and the
        // host listener must receive that same text.
        String label = "Bob Li" + app.getString(R.string.mx_conversation_message_revoke_label);
        waitFor(() -> runPushServices() && label.equals(lastMessageShown(list, "Bob Li")));
        // The stored row is found by the same id, but its message type is now revoked_message.
        assertEquals("revoked_message", DBStoreHelper.getInstance(app)
                .getMessageByMessageId(sent.getString("id"), 101).getMessage_type());
        assertEquals(label, revoked.get(0).getContent());
    }

    @Test
    public void keepAliveAlarmIsArmedAndRearmedAndAGoodPingKeepsTheStateConnected() throws Exception {
        signInWithPush();
        // The ping time stored at connect, the baseline a later ping must pass.
        long connected = PreferenceEngine.getInstance(app).getPushMqttPingTimestamp();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Finds the scheduled alarm whose PendingIntent carries the push wake-up action, or null;
        // as a Callable it is evaluated again after the alarm fires.
        Callable<ShadowAlarmManager.ScheduledAlarm> wakeUp = () -> alarms.getScheduledAlarms().stream().filter(a ->
                PushReceiver.WAKEUP_ALARM_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().orElse(null);
        // Firing removes the alarm, so waiting for wakeUp to be non-null again shows that the kit
        // armed a new one.
        alarms.fireAlarm(wakeUp.call());
        waitFor(() -> wakeUp.call() != null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Paho sends its first keep-alive ping a minute (its default interval) after the connect.
        waitFor(() -> PreferenceEngine.getInstance(app).getPushMqttPingTimestamp() > connected, 90000);
        assertEquals(Constants.ConnectionState.CONNECTED, SharedPreferenceKeys.getMqttConnectStatus(app));
    }

    @Test
    public void outsidePushReachesTheHostBroadcast() throws Exception {
        signInWithPush();
        List<Intent> received = received("com.welbefen.kit.outside.push.message");
        // The admin endpoint is called with no user and names the target by login_name.
        call(null, "POST", "/admin/push", "login_name=alice&text=hello%20host");
        // No runPushServices() here: this condition only waits for the host broadcast.
        waitFor(() -> !received.isEmpty());
        assertEquals("hello host", received.get(0).getStringExtra("outside_push_message_key"));
    }

    @Test
    public void circleNewsMarksTheNetworkUnread() throws Exception {
        // Alice's following feed has shown her every thread so far.
        JSONArray threads = server.getStore().seed.getJSONArray("circle_messages");
        // Recording the last seeded thread's id as seen for 101 leaves nothing unread at sign-in,
        // which the next assertion checks.
        server.getStore().circleSeen.put(101, threads.getJSONObject(threads.size() - 1).getIntValue("id"));
        signInWithPush();
        assertFalse(MXAPI.getInstance(app).checkNetworkCircleUnread(1));
        // Another user posts to group 12; once the push is handled, checkNetworkCircleUnread(1)
        // must turn true.
        call("bob", "POST", "/api/v1/messages", "group_id=12&body=Build%20is%20green");
        waitFor(() -> runPushServices() && MXAPI.getInstance(app).checkNetworkCircleUnread(1));
    }

    @Test
    public void appUpgradeNoticeUpdatesTheStoredAppAndRefreshesTheAppList() throws Exception {
        signInWithPush();
        // The app list is stored some time after sign-in, so the notes app must exist before it
        // can be rolled back.
        waitFor(() -> DBStoreHelper.getInstance(app).getAppByAppId(101, "notes") != null);
        // The device still lists the version it saw before the server's 1.1 came out.
        AppInfo old = DBStoreHelper.getInstance(app).getAppByAppId(101, "notes");
        old.setVersion("1.0");
        old.setVersion_code(1);
        DBStoreHelper.getInstance(app).updateAppVersion(old);
        List<Intent> received = received("com.welbefen.appstore.refresh");
        // Makes the server publish an upgrade notice for notes; the stored entry must then reach
        // version code 2 and version 1.1.
        call(null, "POST", "/admin/apps/notes/upgrade", "");
        waitFor(() -> runPushServices() && DBStoreHelper.getInstance(app).getAppByAppId(101, "notes").getVersion_code() == 2);
        assertEquals("1.1", DBStoreHelper.getInstance(app).getAppByAppId(101, "notes").getVersion());
        waitFor(() -> !received.isEmpty());
        // The default false makes the assertion fail if the extra is missing as well as when it is
        // false.
        assertTrue(received.get(0).getBooleanExtra("com.welbefen.appstore.refresh.isNeedReoload", false));
    }

    @Test
    public void masterClearWipesLocalDataAndTellsTheHost() throws Exception {
        signInWithPush();
        // A one-element array lets the lambda set a flag the test thread reads.
        boolean[] cleared = new boolean[1];
        MXKit.getInstance().setMasterClearListener(() -> cleared[0] = true);
        String uuid = UiHelper.getUniqueIdentifier(app);
        // The master clear is addressed to this device's uuid, so the device must be registered on
        // the server first.
        waitFor(() -> server.getStore().devices.containsKey(uuid));
        call(null, "POST", "/admin/devices/" + uuid + "/master_clear", "");
        waitFor(() -> runPushServices() && cleared[0]);
        // Both the kit's own check and the database file on disk must show the ciphered data gone.
        assertFalse(UiHelper.hasCipheredDatabases());
        assertFalse(app.getDatabasePath("CONVERSATION_CIPHERED.db").exists());
        // The server then sees the push connection for the user closed.
        waitFor(() -> !server.getPush().isConnected(alice));
    }

    @Test
    public void rapidConnectionLossesEndInAForcedLogout() throws Exception {
        signInWithPush();
        MXError[] conflict = new MXError[1];
        MXKit.getInstance().setConflictListener(error -> conflict[0] = error);
        // Up to 100 rounds, ending early once the conflict listener fires. Each round waits until
        // the kit reports CONNECTED and then has the broker drop the user; by operator precedence
        // the && binds before the ||.
        for (int i = 0; i < 100 && conflict[0] == null; i++) {
            // The broker drops the client each time the kit has connected and subscribed again.
            waitFor(() -> conflict[0] != null || SharedPreferenceKeys.getMqttConnectStatus(app)
                    == Constants.ConnectionState.CONNECTED && server.getPush().disconnect(alice));
        }
        waitFor(() -> conflict[0] != null);
        // The forced logout clears the stored user token.
        assertNull(PreferenceEngine.getInstance(app).getUserToken());
    }

    @Test
    public void aNetworkThatComesBackBringsPushBack() throws Exception {
        signInWithPush();
        stopServices(); // the system ended the push process
        // The broker has to see the client gone before connectivity is toggled.
        waitFor(() -> !server.getPush().isConnected(alice));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be restored; setting null afterwards leaves no active
        // network.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> runPushServices());
        // With no network, the connectivity broadcast must leave no service to run once the queued
        // ones have been run.
        assertTrue(services.isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Restoring the network and broadcasting again must bring the user back onto the broker.
        waitFor(() -> runPushServices() && server.getPush().isConnected(alice));
    }

    /** Alice signs in with push on; the kit's push service runs until her channel is subscribed. */
    private void signInWithPush() throws Exception {
        // usePush() comes before login, so push is already on when sign-in starts.
        usePush();
        alice = server.getStore().userBy("login_name", "alice");
        assertEquals("success", login("alice", "alice123").outcome);
        waitFor(() -> runPushServices() && SharedPreferenceKeys.getMqttConnectStatus(app)
                == Constants.ConnectionState.CONNECTED);
    }

    /** The broadcasts of that action the host receives from now on. */
    private List<Intent> received(String action) {
        List<Intent> received = new ArrayList<>();
        // The receiver stays registered for the rest of the test, so intents keep being added
        // after the call returns.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** The last-message line the chat list shows in the row with that name. */
    private static String lastMessageShown(MXChatActivity list, String name) {
        ListView lv = (ListView) list.findViewById(R.id.lv_mx_tab_chat);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built from scratch with a null convertView, so every adapter position is
            // inspected, not only the ones on screen.
            View row = lv.getAdapter().getView(i, null, lv);
            // Null rows and rows without a name view are skipped instead of failing the cast.
            TextView rowName = row == null ? null : (TextView) row.findViewById(R.id.conversation_name);
            if (rowName != null && name.equals(rowName.getText().toString())) {
                return ((TextView) row.findViewById(R.id.conversation_lastmsg)).getText().toString();
            }
        }
        // Null when no row has that name yet, which keeps waitFor polling.
        return null;
    }
}
