/*
 * Checks the sign-in lifecycle against a local server: password, SMS code and stored-token
 * sign-in, a failed sign-in, logout and a session ended by the server. Most effects are
 * asynchronous, so tests read them through waitFor on a flag, a callback result or the server
 * store. finishBroadcast() scans the broadcasts Robolectric recorded for the package's finish
 * action, which the logout test and the session-end test both expect.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXApiCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The start and session jobs: init with libMXPush loaded, password and SMS login, token login, logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends KitTestSupport {

    @Test
    public void passwordLoginSignsInRegistersTheDeviceAndSyncs() throws Exception {
        // The three ciphered database files must exist once login has reported its outcome.
        LoginResult result = login("alice", "alice123");
        for (String db : new String[] {"PREFERENCE_CIPHERED.db", "LOCALCACHE_CIPHERED.db", "CONVERSATION_CIPHERED.db"}) {
            assertTrue(db, app.getDatabasePath(db).exists());
        }
        assertEquals("success", result.outcome);
        assertEquals("alice", MXAPI.getInstance(app).currentUser().getLoginName());
        String uuid = UiHelper.getUniqueIdentifier(app);
        // Device registration and the last-seen sync finish after login reports success, so each
        // is awaited separately.
        waitFor(() -> server.getStore().devices.containsKey(uuid));
        waitFor(() -> SharedPreferenceKeys.isFromLastSeenFinished(app));
        // The last-seen sync stored the seed conversation between alice and bob.
        assertTrue(DBStoreHelper.getInstance(app).getConversationById(301, 101) != null);
    }

    @Test
    public void wrongPasswordReportsTheServersMessage() throws Exception {
        LoginResult result = login("alice", "nope");
        assertTrue(result.outcome instanceof MXError);
        // The error carries the server's message text unchanged.
        assertEquals("wrong login name or password", ((MXError) result.outcome).getMessage());
    }

    @Test
    public void storedTokenSignsInAgain() throws Exception {
        // Written by the server's answer hook and read by the test, so a copy-on-write list is
        // used.
        List<String> lastSeen = new CopyOnWriteArrayList<String>();
        // Records last_seen_message_id for each from_last_seen request; both branches of the
        // conditional give null, so the hook only records. A missing parameter is recorded as the
        // string "null" through String.valueOf.
        server.onAnswered(r -> r.path.endsWith("/from_last_seen") && lastSeen.add(String.valueOf(r.param("last_seen_message_id"))) ? null : null);
        assertEquals("success", login("bob", "bob123").outcome);
        waitFor(() -> lastSeen.size() == 1);
        // The first sync has stored its messages.
        waitFor(() -> SharedPreferenceKeys.isFromLastSeenFinished(app));
        // No last message id is stored for the account, as -1 stands for none.
        PreferenceEngine.getInstance(app).setConversationLastMessageId(-1, CacheManager.getInstance().getUserAccount().getAccount_id());
        LoginResult again = new LoginResult();
        // Token sign-in reports to the same LoginResult, so the test polls its outcome field.
        MXKit.getInstance().loginMXKitWithToken(app, again);
        waitFor(() -> again.outcome != null);
        assertEquals("success", again.outcome);
        // The sync then goes on after the newest stored message.
        waitFor(() -> lastSeen.size() == 2);
        // The first sync sent no id. The second sent 5003, the newest message the first sync
        // stored, because the preference now holds -1.
        assertEquals(Arrays.asList("null", "5003"), lastSeen);
    }

    @Test
    public void smsCodeSignsIn() throws Exception {
        // Only initKit(), without a login, because SMS sign-in starts from no session.
        initKit();
        final boolean[] sent = new boolean[1];
        MXAPI.getInstance(app).requestSMSVerifyCode("13800000003", new MXApiCallback() {
            @Override
            public void onSuccess() {
                sent[0] = true;
            }

            @Override
            public void onLoading() {
            }

            @Override
            public void onFail(MXError error) {
            }
        });
        waitFor(() -> sent[0]);
        LoginResult result = new LoginResult();
        // The code is read from the server store, where the request above put it; the number signs
        // in the carol account.
        MXKit.getInstance().loginMXKitWithSMSCode(app, "13800000003", server.getStore().smsCodes.get("13800000003"), result);
        waitFor(() -> result.outcome != null);
        assertEquals("success", result.outcome);
        assertEquals("carol", MXAPI.getInstance(app).currentUser().getLoginName());
    }

    @Test
    public void logoutRemovesTheDeviceTheTokenAndTheDrafts() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        String uuid = UiHelper.getUniqueIdentifier(app);
        // Both device registration and the first sync must be done before logout, so the device
        // check below is meaningful.
        waitFor(() -> server.getStore().devices.containsKey(uuid) && SharedPreferenceKeys.isFromLastSeenFinished(app));
        // Alice left a post, a reply and a share unsent in the work circle.
        PreferenceEngine prefs = PreferenceEngine.getInstance(app);
        prefs.setCircleMessageDraft("post", 101);
        prefs.setCircleReplyDraft("reply", 101);
        prefs.setCircleShareDraft("share", 101);
        final boolean[] out = new boolean[1];
        // Logout completes asynchronously and runs the lambda when done.
        MXKit.getInstance().logout(app, () -> out[0] = true);
        waitFor(() -> out[0]);
        assertFalse(server.getStore().devices.containsKey(uuid));
        assertNull(prefs.getUserToken());
        assertTrue(finishBroadcast());
        // Logout must clear each of the three drafts stored for 101.
        assertNull(prefs.getCircleMessageDraft(101));
        assertNull(prefs.getCircleReplyDraft(101));
        assertNull(prefs.getCircleShareDraft(101));
    }

    @Test
    public void sessionEndedOnTheServerKicksTheUserOut() throws Exception {
        assertEquals("success", login("bob", "bob123").outcome);
        final MXError[] conflict = new MXError[1];
        MXKit.getInstance().setConflictListener(error -> {
            // Only the first error is kept, in case the listener is called more than once.
            if (conflict[0] == null) {
                conflict[0] = error;
            }
        });
        waitFor(() -> SharedPreferenceKeys.isFromLastSeenFinished(app));
        // With the tokens expired on the server, the next authenticated call fails its refresh.
        server.getStore().expireTokens();
        // The ping is that call; its failure must reach the conflict listener with the server's
        // message.
        new UserService().ping(new ToastCallBack(app));
        waitFor(() -> conflict[0] != null);
        assertEquals("invalid refresh token", conflict[0].getMessage());
        assertTrue(finishBroadcast());
        assertNull(PreferenceEngine.getInstance(app).getUserToken());
    }

    /**
     * Scans every intent sent so far for the action packageName + ".finish" and returns true on
     * the first match.
     */
    private boolean finishBroadcast() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + ".finish").equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
