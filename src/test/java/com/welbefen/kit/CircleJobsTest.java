/*
 * Drives the kit's work-circle screens under Robolectric against the shared HTTP server, whose
 * store the tests read and change directly through server.getStore().seed. Each test signs in
 * first, then builds the screens itself, taps their views and hands each started screen's result
 * back with receiveResult, because Robolectric launches nothing on its own. Work that runs off the
 * main thread is awaited with waitFor. The checks are then made on the JSON the server stored. The
 * store outlives a test, so resetCircle puts back the circle data before each one, and tests that
 * add posts do it with seedPost before opening the screens that load them.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.MXApiCallback;
import com.welbefen.kit.internal.circle.MessageDetailActivity;
import com.welbefen.kit.internal.circle.MessageErrorPostActivity;
import com.welbefen.kit.internal.circle.MessageReplyActivity;
import com.welbefen.kit.internal.circle.NewMessageTextActivity;
import com.welbefen.kit.internal.circle.WorkcircleSettingChangeNameActivity;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.ui.circle.CircleManager;
import com.welbefen.kit.ui.circle.CircleSearchActivity;
import com.welbefen.kit.ui.circle.MXCircleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The work-circle jobs: the feed, posts, replies, likes, polls, events, tasks, topics, search, groups. */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest extends KitTestSupport {

    /** Every test starts from the seed's circle: its posts, modules, topics and groups. */
    @Before
    public void resetCircle() throws Exception {
        // Store.load() gives the seed as the store starts with it; its values are copied into the
        // running server's store so that posts, modules, topics and groups added or changed by an
        // earlier test do not leak into this one.
        com.welbefen.kit.server.Store seed = com.welbefen.kit.server.Store.load();
        // Only these four keys are reset: circleSeen, uploadedBytes and the chat data keep what
        // earlier tests left, which is why the unread tests clear circleSeen themselves.
        for (String key : new String[] {"circle_messages", "mmodules", "topics", "groups"}) {
            server.getStore().seed.put(key, seed.seed.get(key));
        }
    }

    /**
     * Each seeded user's password is the login name followed by "123", so "bob" signs in with
     * "bob123"; the assertion stops the test at the login rather than at a later wait.
     */
    private void signIn(String user) throws Exception {
        assertEquals("success", login(user, user + "123").outcome);
    }

    /** Signs in and opens the circle tab as a host does; waits for the feed's first page. */
    private ActivityController<MXCircleActivity> openFeed(String user) throws Exception {
        // The feed requests its first page in the background, so the caller must be signed in
        // before setup() runs create, start and resume.
        signIn(user);
        ActivityController<MXCircleActivity> controller = Robolectric.buildActivity(MXCircleActivity.class).setup();
        // bodies() is non-empty only once the adapter holds posts, so this is the point where the
        // first page has arrived; the controller is returned so callers can pause and resume the
        // feed to make it reload.
        waitFor(() -> bodies(controller.get()).size() > 0);
        return controller;
    }

    /** The plain texts of the posts the feed lists, top first. */
    private static List<String> bodies(MXCircleActivity feed) {
        // The adapter order is the shown order, so index 0 is the top row.
        ListView list = feed.findViewById(R.id.xlist);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Adapter items that are not MessagePO, or posts without a body, are skipped, so the
            // list can be shorter than the adapter's count.
            if (item instanceof MessagePO && ((MessagePO) item).getMessageItemPO().getBody() != null) {
                out.add(((MessagePO) item).getMessageItemPO().getBody().getPlain());
            }
        }
        return out;
    }

    /** Every text shown under the view, joined by "|". */
    private static String texts(View v) {
        // A TextView, EditText and Button included, ends the walk with its own text, so a layout
        // holding "A" and "B" gives "A|B|"; a view that is neither a TextView nor a ViewGroup adds
        // nothing.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static String screen(Activity a) {
        // Starting from the decor view takes in the whole window, title bar included, so a
        // screen() check can pass on text outside the content area.
        return texts(a.getWindow().getDecorView());
    }

    /** The stand-in's stored post with that id. */
    private static JSONObject stored(int id) {
        // byId hands back the object held in the store's array, so a put on it, as
        // openAnImageAttachment does, changes what the server serves next.
        return byId(server.getStore().seed.getJSONArray("circle_messages"), id);
    }

    private static JSONObject module(int id) {
        return byId(server.getStore().seed.getJSONArray("mmodules"), id);
    }

    /** The newest stored post. */
    private static JSONObject newest() {
        // Only the last element is read, so assertions made through newest() expect a post just
        // created to sit at the end of the array, where seedPost also puts its posts.
        JSONArray all = server.getStore().seed.getJSONArray("circle_messages");
        return all.getJSONObject(all.size() - 1);
    }

    /** The screen a native link opens (native://showThread?<id> gives the thread detail). */
    private Intent nativeLink(String link) {
        // A bare Activity is used as the host so the Intent the link starts can be read back from
        // its shadow without showing any kit screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        com.welbefen.kit.api.internal.NativeOperation operation = new com.welbefen.kit.api.internal.NativeOperation();
        operation.construct(link);
        // The operation built from the link string goes through the invoker's singleton; the last
        // argument is passed as null.
        com.welbefen.kit.api.internal.NativeOperationInvoker.getInstance().handleNativeInvoke(host, operation, null);
        // Robolectric records the start instead of running it; the caller has to build the screen
        // from this Intent itself.
        return shadowOf(host).getNextStartedActivity();
    }

    /** The thread detail screen as native://showThread opens it, once its thread has loaded. */
    private MessageDetailActivity openThread(int threadId) throws Exception {
        Intent intent = nativeLink("native://showThread?" + threadId);
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        // The firstloading view going GONE is taken as the sign that the thread and its replies
        // have loaded; the caller must already be signed in.
        waitFor(() -> detail.findViewById(R.id.firstloading).getVisibility() == View.GONE);
        return detail;
    }

    @Test
    public void feedShowsTheThreadsOfTheJoinedGroups() throws Exception {
        MXCircleActivity feed = openFeed("alice").get();
        // The whole list is passed as the failure message, so a failing run shows what the feed
        // did hold.
        assertTrue(bodies(feed).toString(), bodies(feed).contains("The nightly build is green again"));
        assertTrue(bodies(feed).contains("Welcome to the work circle"));
    }

    /** Each of the user's networks with its unseen count, as MessageManager.getUnreadCount hands them on. */
    private String unseenCounts() throws Exception {
        // The result reads "id=count" for each network in the order they arrive, separated by
        // spaces and trimmed, so networks 1 with 2 unseen and 2 with none give "1=2 2=0".
        StringBuilder counts = new StringBuilder();
        // A one-element array lets the anonymous callback set the flag, since a local boolean
        // would have to be effectively final.
        boolean[] done = {false};
        // Only success is overridden, so only a successful answer sets done[0].
        new MessageManager().getUnreadCount(new ToastCallBack(app) {
            @Override
            public void success(Object networks) {
                for (Object n : (List<?>) networks) {
                    counts.append(((JSONObject) n).getIntValue("id")).append('=')
                            .append(((JSONObject) n).getIntValue("following_feed_unseen_count")).append(' ');
                }
                done[0] = true;
            }
        });
        // getUnreadCount answers asynchronously; the counts are read only after success has set
        // the flag.
        waitFor(() -> done[0]);
        return counts.toString().trim();
    }

    @Test
    public void unreadCountsAnswerEachNetworkUntilItsFeedIsSeen() throws Exception {
        // Opening a feed records it as seen, and resetCircle does not reset circleSeen, so it is
        // cleared here for network 1 to start with unseen posts.
        server.getStore().circleSeen.clear();
        signIn("alice");
        // Before any feed is opened network 1 reports 2 unseen posts and network 2 none.
        assertEquals("1=2 2=0", unseenCounts());
        // The unread flag is kept per identity, keyed by the current identity's id as a string.
        assertTrue(PreferenceEngine.getInstance(app).isCircleUnread(
                String.valueOf(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId())));
        // The feed is built directly rather than through openFeed, which would sign in a second
        // time.
        MXCircleActivity feed = Robolectric.buildActivity(MXCircleActivity.class).setup().get();
        waitFor(() -> bodies(feed).size() > 0);
        // Loading the feed's first page is what clears network 1's count; network 2 stays at 0.
        assertEquals("1=0 2=0", unseenCounts());
    }

    @Test
    public void signInWithUnseenPostsMarksTheCircleUnread() throws Exception {
        server.getStore().circleSeen.clear();
        signIn("alice");
        assertTrue(PreferenceEngine.getInstance(app).isCircleUnread(
                String.valueOf(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId())));
    }

    @Test
    public void carolDoesNotSeeThePrivateGroupsThreads() throws Exception {
        // Carol is a member of the main group only, so the feed lists the welcome post but not the
        // thread from group 12.
        MXCircleActivity feed = openFeed("carol").get();
        assertTrue(bodies(feed).contains("Welcome to the work circle"));
        assertFalse(bodies(feed).contains("The nightly build is green again"));
    }

    @Test
    public void switchToAGroupAndPostTextButNotAnEmptyPost() throws Exception {
        ActivityController<MXCircleActivity> controller = openFeed("bob");
        MXCircleActivity feed = controller.get();
        CircleManager circle = MXUIEngine.getInstance().getCircleManager();
        // The CircleManager singleton holds the chosen group; the running feed picks it up only
        // when it reloads.
        circle.switchToGroup(12);
        // The pause and resume make the feed reload for group 12.
        controller.pause().resume();
        // Both parts are needed: the main group's welcome post must be gone and group 12's thread
        // present before the feed counts as switched.
        waitFor(() -> !bodies(feed).contains("Welcome to the work circle")
                && bodies(feed).contains("The nightly build is green again"));
        // The kind "text" makes the manager start the text compose screen; Robolectric only
        // records that start, so the Intent is taken from the feed's shadow.
        circle.startSendText(feed, "text");
        Intent intent = shadowOf(feed).getNextStartedActivity();
        NewMessageTextActivity compose = Robolectric.buildActivity(NewMessageTextActivity.class, intent).setup().get();
        // The first send goes out with the text field empty.
        tap(compose.findViewById(R.id.title_right_button));
        // The toast is shown through the main looper, so it is idled before the toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.mx_toast_message_content_needed), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.text)).setText("Lunch at noon");
        tap(compose.findViewById(R.id.title_right_button));
        // The compose screen finishes only once the post has been accepted, so isFinishing marks
        // the end of the send.
        waitFor(compose::isFinishing);
        assertEquals("Lunch at noon", newest().getJSONObject("body").getString("plain"));
        assertEquals(12, newest().getIntValue("group_id"));
        // The compose screen's result is handed to the feed as the system would on return, and the
        // assertion that follows expects the new post at the top.
        shadowOf(feed).receiveResult(intent, Activity.RESULT_OK, shadowOf(compose).getResultIntent());
        assertEquals("Lunch at noon", bodies(feed).get(0));
    }

    @Test
    public void textSharedFromAnotherAppFillsTheInput() throws Exception {
        signIn("bob");
        // The cached object together with app2app_data_type 0 is what the compose screen takes as
        // text shared from another app.
        AppSessionState.getInstance().setCachedObject("shared words");
        Intent intent = new Intent(app, NewMessageTextActivity.class).putExtra("selected_group_id", 12)
                .putExtra("app2app_data_type", 0);
        NewMessageTextActivity compose = Robolectric.buildActivity(NewMessageTextActivity.class, intent).setup().get();
        assertEquals("shared words", ((EditText) compose.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void sharedTextLeavesTheUsersOwnDraftAlone() throws Exception {
        signIn("bob");
        // The first compose screen is the user's own, opened without the shared-text extra.
        ActivityController<NewMessageTextActivity> own = Robolectric.buildActivity(NewMessageTextActivity.class,
                new Intent(app, NewMessageTextActivity.class).putExtra("selected_group_id", 12)).setup();
        ((EditText) own.get().findViewById(R.id.text)).setText("my own draft");
        // Closing it fully is what keeps the typed text as the draft for the later screen.
        own.pause().stop().destroy();
        AppSessionState.getInstance().setCachedObject("shared words");
        Intent intent = new Intent(app, NewMessageTextActivity.class).putExtra("selected_group_id", 12)
                .putExtra("app2app_data_type", 0);
        // The shared-text screen is opened and only paused, so its own text has been handled
        // before the draft is read again.
        Robolectric.buildActivity(NewMessageTextActivity.class, intent).setup().pause();
        // A plain compose for the same group then has to show the user's draft, not the shared
        // words.
        NewMessageTextActivity again = compose(NewMessageTextActivity.class, 12);
        assertEquals("my own draft", ((EditText) again.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void threadDetailShowsThePostAndItsReplies() throws Exception {
        signIn("alice");
        // Thread 2 is the nightly-build post, and its reply text is checked as well so the replies
        // are shown too.
        MessageDetailActivity detail = openThread(2);
        assertTrue(screen(detail), screen(detail).contains("The nightly build is green again"));
        assertTrue(screen(detail).contains("Thanks Bob"));
    }

    @Test
    public void replyJoinsTheThread() throws Exception {
        signIn("bob");
        // The replied-to id travels as the string "1", and the new reply must be stored under
        // thread 1.
        Intent intent = new Intent(app, MessageReplyActivity.class).putExtra("replied_to_id", "1");
        MessageReplyActivity reply = Robolectric.buildActivity(MessageReplyActivity.class, intent).setup().get();
        ((EditText) reply.findViewById(R.id.text)).setText("Glad to be here");
        tap(reply.findViewById(R.id.title_right_button));
        waitFor(reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        assertEquals(1, newest().getIntValue("thread_id"));
        assertEquals("Glad to be here", newest().getJSONObject("body").getString("plain"));
    }

    @Test
    public void voteOnAPoll() throws Exception {
        signIn("alice");
        MessageDetailActivity detail = openThread(4);
        // The radio group holds one child per option, in the order shown.
        ViewGroup options = detail.findViewById(R.id.vote_radio_group);
        // A width above 0 shows the option's text was laid out, not just inflated.
        assertTrue(options.getChildAt(2).findViewById(R.id.mx_vote_option_text).getWidth() > 0);
        tap(options.getChildAt(2));
        tap(detail.findViewById(R.id.vote_button));
        // Votes on thread 4 are stored in module 5 as a map keyed by the voter's id; the wait ends
        // once the key "101" appears.
        waitFor(() -> module(5).getJSONObject("votes").containsKey("101"));
        // After the child at index 2 was tapped, the stored answer is expected to be "2".
        assertEquals("2", module(5).getJSONObject("votes").getString("101"));
    }

    @Test
    public void answerAnEvent() throws Exception {
        signIn("carol");
        // Thread 6 is the event whose answers are stored in module 7.
        MessageDetailActivity detail = openThread(6);
        assertTrue(screen(detail), screen(detail).contains("Year-end party"));
        tap(detail.findViewById(R.id.answer_button));
        // The answer button opens a dialog, and its "yes" view is tapped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.yes));
        // The yes list must then hold 103, the id this class gives Carol when it creates a group.
        waitFor(() -> module(7).getJSONArray("yes").contains(103));
    }

    @Test
    public void tickATaskItem() throws Exception {
        signIn("bob");
        // Thread 8 holds the task list whose items are stored in module 9.
        MessageDetailActivity detail = openThread(8);
        assertTrue(screen(detail), screen(detail).contains("Write the notes"));
        // Only the first cell_check found in the screen is used, so the test relies on the item to
        // tick being the first one.
        CheckBox check = detail.findViewById(R.id.cell_check);
        // Cancelling the confirmation leaves the item unticked.
        tap(check);
        // Each tap on the box opens a confirmation alert; the button is taken from the latest
        // alert Robolectric recorded.
        tap(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE));
        // The wait allows for the box flipping on the tap and turning back once the dialog is
        // cancelled.
        waitFor(() -> !check.isChecked());
        // The second tap opens a new alert, which is confirmed this time.
        tap(check);
        tap(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE));
        waitFor(() -> module(9).getJSONArray("check_items").getJSONObject(0).getBooleanValue("checked"));
        // The server records who completed the item; the check expects "102", as the test signs in
        // as bob.
        assertEquals("102", module(9).getJSONArray("check_items").getJSONObject(0).getString("completer_id"));
    }

    @Test
    public void reportAPost() throws Exception {
        signIn("carol");
        MessageDetailActivity detail = openThread(1);
        // The thread screen keeps its post in a private field named "message", read here so the
        // report screen gets the same post object.
        MessagePO message = (MessagePO) readField(detail, "message");
        Intent intent = new Intent(app, MessageErrorPostActivity.class).putExtra("message_key", message);
        MessageErrorPostActivity report = Robolectric.buildActivity(MessageErrorPostActivity.class, intent).setup().get();
        // The reasons come from the server, so the wait ends once one of them is on the screen.
        waitFor(() -> screen(report).contains("Offensive content"));
        assertEquals("Report: Alice Chen", ((TextView) report.findViewById(R.id.mx_message_error_name)).getText().toString());
        android.widget.GridView reasons = report.findViewById(R.id.mx_message_error_reason);
        // performItemClick stands for a tap on the second reason, with position and id both 1.
        reasons.performItemClick(reasons.getChildAt(1), 1, 1);
        tap(report.findViewById(R.id.post_error_btn));
        waitFor(report::isFinishing);
        // A report sets the stored post's state to 1.
        assertEquals(1, stored(1).getIntValue("state"));
    }

    @Test
    public void searchFindsAPost() throws Exception {
        signIn("alice");
        // The search screen needs a signed-in user to send its queries.
        CircleSearchActivity search = Robolectric.buildActivity(CircleSearchActivity.class).setup().get();
        EditText input = search.findViewById(R.id.search_input);
        // Focus is set because the editor action is handled on the focused input.
        shadowOf(search).setCurrentFocus(input);
        // A first query corrected within the search delay: both requests are out at once.
        input.setText("welcome");
        // Each IME_ACTION_SEARCH sends a query, so two requests are made, one per word.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        input.setText("nightly");
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // Idling the main looper for 500 ms lets the delayed search handling run before the waits
        // below.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // RequestExecutor's static executorPool is read by reflection so the test can see when
        // every request has finished.
        java.lang.reflect.Field requests = RequestExecutor.class.getDeclaredField("executorPool");
        requests.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) requests.get(null);
        // Waiting for the pool to go idle as well as for the hit means the welcome query's answer
        // has also arrived, so the check that follows shows the later query's results were not
        // replaced.
        waitFor(() -> screen(search).contains("The nightly build is green again")
                && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // None of the welcome query's results may be left on the screen.
        assertFalse(screen(search).contains("Welcome to the work circle"));
        ListView results = search.findViewById(R.id.search_result_list);
        // The listener is called directly for the first row, with null parent and view, so it must
        // work from the position alone.
        results.getOnItemClickListener().onItemClick(null, null, 0, 0);
        MessagePO hit = (MessagePO) shadowOf(search).getNextStartedActivity().getSerializableExtra("message");
        // The opened post is thread 2, the nightly-build post.
        assertEquals(2, hit.getMessageItemPO().getThread_id());
    }

    @Test
    public void renameAGroup() throws Exception {
        signIn("alice");
        // The screen is given the group's current name and id 12.
        Intent intent = new Intent(app, WorkcircleSettingChangeNameActivity.class).putExtra("group_name", "Engineering")
                .putExtra("group_id", 12);
        WorkcircleSettingChangeNameActivity rename = Robolectric.buildActivity(WorkcircleSettingChangeNameActivity.class, intent)
                .setup().get();
        ((EditText) rename.findViewById(R.id.changed_name)).setText("Platform team");
        tap(rename.findViewById(R.id.title_right_button));
        waitFor(rename::isFinishing);
        // The renamed group is read by index, so the check relies on group 12 being the second
        // entry of the seed's groups.
        JSONArray groups = server.getStore().seed.getJSONArray("groups");
        assertEquals("Platform team", groups.getJSONObject(1).getString("name"));
    }

    @Test
    public void hostSharesALinkIntoTheMainGroup() throws Exception {
        signIn("bob");
        ShareLink link = new ShareLink();
        link.setTitle("Quarterly report");
        link.setUrl("http://127.0.0.1/report");
        // The array holds "ok" on success or the MXError on failure, so the assertion below prints
        // the error when the share fails.
        final Object[] outcome = new Object[1];
        // The share is made for the signed-in user's id, and the kit picks the group itself.
        MXAPI.getInstance(app).shareToCircleAuto(app, MXAPI.getInstance(app).currentUser().getId(), link, "read this",
                new MXApiCallback() {
                    @Override
                    public void onSuccess() {
                        outcome[0] = "ok";
                    }

                    @Override
                    public void onLoading() {
                    }

                    @Override
                    public void onFail(MXError error) {
                        outcome[0] = error;
                    }
                });
        // Both callbacks set the array, so the wait ends on either outcome.
        waitFor(() -> outcome[0] != null);
        assertEquals("ok", outcome[0]);
        // Group 11 is the main group: Carol, whose only group is the main one, also shares into 11
        // further down.
        assertEquals(11, newest().getIntValue("group_id"));
        assertEquals("Quarterly report", newest().getJSONObject("link").getString("title"));
    }

    @Test
    public void shareToCircleFromAWebPageIsBehindTheLicence() throws Exception {
        signIn("alice");
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The popup is built for a plain page with null as the second argument, and its items are
        // read as text.
        WebViewMenuPopup menu = new WebViewMenuPopup(page, null);
        String items = texts(menu.getContentView());
        assertTrue(items, items.contains(app.getString(R.string.mx_readerapp_alert_copy_link)));
        // For alice the copy-link item is listed but the share-to-timeline item is not.
        assertFalse(items.contains(app.getString(R.string.mx_readerapp_alert_share_to_timeline)));
    }

    /** A post of the user's own, put straight into the stand-in's data. */
    private static int seedPost(int senderId, int groupId, String text) {
        JSONObject m = new JSONObject();
        // nextCircleId gives the id, and the same value becomes the thread id, so the post starts
        // its own thread.
        int id = server.getStore().nextCircleId();
        m.put("id", id);
        // A thread_id equal to its own id is what lets openThread(id) open this post as a thread.
        m.put("thread_id", id);
        m.put("sender_id", senderId);
        m.put("group_id", groupId);
        m.put("app_type", "update");
        // The time is one second later for each higher id, so a post seeded later sorts as newer
        // than one seeded before it.
        m.put("created_at", java.time.Instant.ofEpochSecond(1800000000L + id).toString());
        JSONObject body = new JSONObject();
        body.put("plain", text);
        body.put("rich", text);
        m.put("body", body);
        // The post is appended, so newest() returns it until another post is added.
        server.getStore().seed.getJSONArray("circle_messages").add(m);
        return id;
    }

    @Test
    public void likeAPostFromTheThread() throws Exception {
        signIn("carol");
        // The post is by user 101 in the main group, where Carol can see it.
        int id = seedPost(101, 11, "Likeable news");
        MessageDetailActivity detail = openThread(id);
        tap(detail.findViewById(R.id.comment_btn));
        // The comment button opens the popup kept in the private field "commentPopup", which is
        // read back to reach its items.
        android.widget.PopupWindow popup = (android.widget.PopupWindow) readField(detail, "commentPopup");
        // The popup's items carry ids taken from string resources, which is why the lookup uses an
        // R.string value.
        tap(popup.getContentView().findViewById(R.string.circle_quick_comment_id_like));
        // A post that was never liked has no liked_by array, so the null check comes before the
        // contains.
        waitFor(() -> stored(id).getJSONArray("liked_by") != null && stored(id).getJSONArray("liked_by").contains(103));
        // Carol's name then has to show on the thread screen.
        waitFor(() -> screen(detail).contains("Carol Wang"));
    }

    @Test
    public void deleteOwnPost() throws Exception {
        signIn("alice");
        // The post is seeded as alice's own, so the delete control is shown to her.
        int id = seedPost(101, 12, "Posted by mistake");
        MessageDetailActivity detail = openThread(id);
        tap(detail.findViewById(R.id.mx_id_circel_delete));
        // The delete control opens the popup held in the private field "popMenu".
        android.widget.PopupWindow menu = (android.widget.PopupWindow) readField(detail, "popMenu");
        tap(menu.getContentView().findViewById(R.id.delete_btn));
        waitFor(detail::isFinishing);
        // Deleting marks the stored post with deleted=true; it stays in the array.
        assertTrue(stored(id).getBooleanValue("deleted"));
    }

    @Test
    public void deletingAnothersPostIsRefused() throws Exception {
        signIn("bob");
        MessageDetailActivity detail = openThread(1);
        // For a post that is not the signed-in user's, the delete control is hidden outright.
        assertEquals(View.GONE, detail.findViewById(R.id.mx_id_circel_delete).getVisibility());
    }

    @Test
    public void topicsListAndTopicDetail() throws Exception {
        signIn("alice");
        com.welbefen.kit.internal.circle.CircleTopicsListActivity list =
                Robolectric.buildActivity(com.welbefen.kit.internal.circle.CircleTopicsListActivity.class).setup().get();
        // The topics arrive from the server, so the list is waited on before both names are
        // checked.
        waitFor(() -> screen(list).contains("release"));
        assertTrue(screen(list).contains("welcome"));
        Intent intent = new Intent(app, com.welbefen.kit.internal.circle.TopicsDetailActivity.class)
                .putExtra("topic_id", 1).putExtra("topic_name", "welcome");
        Activity topic = Robolectric.buildActivity(com.welbefen.kit.internal.circle.TopicsDetailActivity.class, intent).setup().get();
        waitFor(() -> screen(topic).contains("Welcome to the work circle"));
        // Topic 1 lists only its own threads, so the nightly-build thread must not appear.
        assertFalse(screen(topic).contains("The nightly build is green again"));
    }

    @Test
    public void createATopicAndPickItForAThread() throws Exception {
        signIn("bob");
        MessageDetailActivity detail = openThread(2);
        MessagePO message = (MessagePO) readField(detail, "message");
        // Page type 0 and the thread's own post open the topic picker for that thread.
        Intent intent = new Intent(app, com.welbefen.kit.internal.circle.MessageTopicChangeActivity.class)
                .putExtra("current_page_type", 0).putExtra("message_key", message);
        Activity topics = Robolectric.buildActivity(com.welbefen.kit.internal.circle.MessageTopicChangeActivity.class, intent)
                .setup().get();
        waitFor(() -> screen(topics).contains("welcome"));
        // The new-topic button starts TopicCreateActivity, which is built from the recorded
        // Intent.
        tap(topics.findViewById(R.id.rl_btn_newtopic));
        Intent create = shadowOf(topics).getNextStartedActivity();
        Activity name = Robolectric.buildActivity(com.welbefen.kit.internal.circle.TopicCreateActivity.class, create).setup().get();
        ((EditText) name.findViewById(R.id.searchName)).setText("launch");
        tap(name.findViewById(R.id.title_right_button));
        // The create screen's result code and Intent are handed back so the picker adds the new
        // topic to its list.
        shadowOf(topics).receiveResult(create, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        waitFor(() -> screen(topics).contains("launch"));
        tap(topics.findViewById(R.id.title_right_button));
        waitFor(topics::isFinishing);
        // The thread is expected to end with two topic ids, one of them 2.
        assertEquals(2, stored(2).getJSONArray("topic_ids").size());
        assertTrue(stored(2).getJSONArray("topic_ids").contains(2));
    }

    /** Picks a date in the kit's DateTimeDialog (the wheels' date moved on by some years) and confirms. */
    private static void pickDate(int yearsAhead) {
        // The wheels live in the last dialog shown, so the tap that opens the picker must come
        // right before this call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        com.welbefen.kit.internal.common.view.cal.WheelView year = dialog.findViewById(R.id.year);
        // Only the year wheel moves, and by a signed amount: pickDate(-1) goes a year back, and
        // pickDate(0) confirms the date the wheels start on.
        year.setCurrentItem(year.getCurrentItem() + yearsAhead);
        // The ok button confirms the picked date and closes the dialog.
        tap(dialog.findViewById(R.id.ok));
    }

    /** A compose screen as CircleManager starts it for the chosen group. */
    private <T extends Activity> T compose(Class<T> screen, int groupId) {
        // The group id decides where the post goes; is_need_send_contact is set to false.
        Intent intent = new Intent(app, screen).putExtra("is_need_send_contact", false).putExtra("selected_group_id", groupId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void postATaskWithADueDate() throws Exception {
        signIn("alice");
        com.welbefen.kit.internal.circle.NewMessageTaskActivity task =
                compose(com.welbefen.kit.internal.circle.NewMessageTaskActivity.class, 12);
        // Adding an item starts the item screen, which the test builds from the recorded Intent.
        tap(task.findViewById(R.id.click_add));
        Intent add = shadowOf(task).getNextStartedActivity();
        Activity item = Robolectric.buildActivity(com.welbefen.kit.internal.circle.NewMessageTaskItemActivity.class, add).setup().get();
        ((EditText) item.findViewById(R.id.single_task_content)).setText("Book the room");
        tap(item.findViewById(R.id.single_task_completed_date));
        // The due date is set a year ahead.
        pickDate(1);
        tap(item.findViewById(R.id.title_right_button));
        // The item screen's result is handed back so the task list holds the item before the task
        // is sent.
        shadowOf(task).receiveResult(add, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
        ((EditText) task.findViewById(R.id.task_theme)).setText("Offsite");
        tap(task.findViewById(R.id.title_right_button));
        waitFor(task::isFinishing);
        // The new post points to its module through mmodule_id.
        JSONObject module = module(newest().getIntValue("mmodule_id"));
        assertEquals("Offsite", module.getString("title"));
        JSONObject checkItem = module.getJSONArray("check_items").getJSONObject(0);
        assertEquals("Book the room", checkItem.getString("content"));
        String due = checkItem.getString("due_date");
        // The due date must carry the end-of-day time and a single 'T', so a value with a time
        // added twice, such as "…T00:00:00T23:59:59", would fail.
        assertTrue(due, due.contains("T23:59:59") && due.indexOf('T') == due.lastIndexOf('T'));
    }

    /** Alice posts an event in Room 5 that starts a year ahead and ends endYearsAhead years ahead; answers its module. */
    private JSONObject postEvent(String theme, int endYearsAhead) throws Exception {
        signIn("alice");
        com.welbefen.kit.internal.circle.NewMessageActionActivity event =
                compose(com.welbefen.kit.internal.circle.NewMessageActionActivity.class, 12);
        ((EditText) event.findViewById(R.id.action_theme)).setText(theme);
        ((EditText) event.findViewById(R.id.action_location)).setText("Room 5");
        ((EditText) event.findViewById(R.id.action_content)).setText("Bring sketches");
        // The start is set a year ahead.
        tap(event.findViewById(R.id.action_start_item));
        pickDate(1);
        tap(event.findViewById(R.id.action_end_item));
        // The end is moved by endYearsAhead from where the wheels start, so 1 gives the same year
        // as the start.
        pickDate(endYearsAhead);
        tap(event.findViewById(R.id.action_confirm_item));
        // The confirm picker is accepted as it opens.
        pickDate(0);
        tap(event.findViewById(R.id.title_right_button));
        waitFor(event::isFinishing);
        // The module of the post just created is returned for the caller to check.
        return module(newest().getIntValue("mmodule_id"));
    }

    @Test
    public void postAnEvent() throws Exception {
        // With an end two years ahead, the event ends a year after it starts.
        JSONObject module = postEvent("Design review", 2);
        assertEquals("event", newest().getString("app_type"));
        assertEquals("Design review", module.getString("title"));
        assertEquals("Room 5", module.getString("location"));
        assertNotNull(module.getString("end"));
    }

    @Test
    public void eventStartingAndEndingInTheSameMinuteDoesNotStartAfterItEnds() throws Exception {
        JSONObject module = postEvent("Stand-up", 1);
        // Start and end are compared as strings, which orders them only while both use the same
        // format and offset; the start's value is put into the failure message.
        assertTrue(module.getString("start") + " > " + module.getString("end"),
                module.getString("start").compareTo(module.getString("end")) <= 0);
    }

    @Test
    public void postAPoll() throws Exception {
        signIn("alice");
        com.welbefen.kit.internal.circle.NewMessagePollActivity poll =
                compose(com.welbefen.kit.internal.circle.NewMessagePollActivity.class, 12);
        ((EditText) poll.findViewById(R.id.poll_theme)).setText("Release name");
        addPollOptions(poll, "Aurora", "Borealis");
        // The poll's deadline is set a year ahead.
        tap(poll.findViewById(R.id.poll_confirm_item));
        pickDate(1);
        tap(poll.findViewById(R.id.title_right_button));
        waitFor(poll::isFinishing);
        JSONObject module = module(newest().getIntValue("mmodule_id"));
        assertEquals("Release name", module.getString("title"));
        assertEquals(2, module.getJSONArray("options").size());
        assertNotNull(module.getString("end_date"));
    }

    @Test
    public void pollWhoseStartWasPickedInThePastIsStillSent() throws Exception {
        signIn("alice");
        com.welbefen.kit.internal.circle.NewMessagePollActivity poll =
                compose(com.welbefen.kit.internal.circle.NewMessagePollActivity.class, 12);
        ((EditText) poll.findViewById(R.id.poll_theme)).setText("Lunch place");
        addPollOptions(poll, "Noodles", "Salad");
        // A start in the past is refused, and the poll falls back to starting at once.
        tap(poll.findViewById(R.id.poll_start_time_layout));
        // The start is moved a year back, into the past.
        pickDate(-1);
        tap(poll.findViewById(R.id.poll_confirm_item));
        // The deadline is set a year ahead, so the poll is still valid once its start has fallen
        // back to now.
        pickDate(1);
        tap(poll.findViewById(R.id.title_right_button));
        waitFor(poll::isFinishing);
        assertEquals("Lunch place", module(newest().getIntValue("mmodule_id")).getString("title"));
    }

    /** Adds each option through the poll's own option screen. */
    private static void addPollOptions(com.welbefen.kit.internal.circle.NewMessagePollActivity poll, String... options)
            throws Exception {
        // Each option goes through its own screen, in the order given.
        for (String option : options) {
            // RootActivity drops a second launch of the same screen within a second: a user takes longer.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            // The add button starts the option screen, built from the Intent recorded on the poll.
            tap(poll.findViewById(R.id.click_add));
            Intent add = shadowOf(poll).getNextStartedActivity();
            Activity item = Robolectric.buildActivity(com.welbefen.kit.internal.circle.NewMessagePollItemActivity.class, add)
                    .setup().get();
            ((EditText) item.findViewById(R.id.poll_item_content)).setText(option);
            tap(item.findViewById(R.id.title_right_button));
            // Handing back the result is what adds the option to the poll.
            shadowOf(poll).receiveResult(add, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
        }
    }

    @Test
    public void editATaskKeepsItsDueDates() throws Exception {
        signIn("alice");
        MessageDetailActivity detail = openThread(8);
        // The task edit screen gets the thread's post under the key "message_key".
        Intent intent = new Intent(app, com.welbefen.kit.internal.circle.UpdateMessageTaskActivity.class)
                .putExtra("message_key", (MessagePO) readField(detail, "message"));
        Activity edit = Robolectric.buildActivity(com.welbefen.kit.internal.circle.UpdateMessageTaskActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.task_theme)).setText("Release 2.1");
        tap(edit.findViewById(R.id.title_right_button));
        waitFor(edit::isFinishing);
        assertEquals("Release 2.1", module(9).getString("title"));
        // Changing only the title has to leave the check item's due date exactly as seeded.
        assertEquals("2036-12-20T00:00:00.000+08:00", module(9).getJSONArray("check_items").getJSONObject(0).getString("due_date"));
    }

    /** The event edit screen for thread 6, changing the location. */
    private Activity editEventLocation(String location) throws Exception {
        // openThread needs a signed-in user, so callers sign in before calling this.
        MessagePO message = (MessagePO) readField(openThread(6), "message");
        // The event edit screen takes the post under the key "message", unlike the task edit
        // screen.
        Intent intent = new Intent(app, com.welbefen.kit.internal.circle.UpdateMessageActionActivity.class).putExtra("message", message);
        Activity edit = Robolectric.buildActivity(com.welbefen.kit.internal.circle.UpdateMessageActionActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.action_location)).setText(location);
        tap(edit.findViewById(R.id.title_right_button));
        // The method returns as soon as send is tapped, so each caller waits for its own outcome.
        return edit;
    }

    @Test
    public void editAnEvent() throws Exception {
        signIn("alice");
        Activity edit = editEventLocation("Hall B");
        waitFor(edit::isFinishing);
        assertEquals("Hall B", module(7).getString("location"));
        // The location is put back to "Hall A", the value the other event-edit test expects to
        // find.
        module(7).put("location", "Hall A");
    }

    @Test
    public void editingAnothersEventFailsAndStaysOpen() throws Exception {
        signIn("carol");
        Activity edit = editEventLocation("Hall C");
        // The wait ends once a dialog has been shown and closed, the sign that the request has
        // been answered.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // The refusal text from the server is shown as the toast.
        assertEquals("only the organizer may change this event", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The stored location must be unchanged after the refusal.
        assertEquals("Hall A", module(7).getString("location"));
    }

    @Test
    public void postTextWithAnImageAndATopic() throws Exception {
        signIn("bob");
        NewMessageTextActivity text = compose(NewMessageTextActivity.class, 12);
        ((EditText) text.findViewById(R.id.text)).setText("Whiteboard from today");
        java.io.File image = new java.io.File(app.getCacheDir(), "board.png");
        // The Random seed 7 makes the 70000 bytes the same on every run.
        byte[] bytes = new byte[70000];
        new java.util.Random(7).nextBytes(bytes);
        java.nio.file.Files.write(image.toPath(), bytes);
        // The picked-images extras carry the file's path and set IS_ORIGN_IMAGE_ENABLE to true.
        Intent picked = new Intent().putExtra("all_path", new String[] {image.getPath()}).putExtra("IS_ORIGN_IMAGE_ENABLE", true);
        // The gallery (request 3) and topic picker (request 14) answer as they do on a device.
        java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // The gallery result carries the file written above.
        result.invoke(text, 3, Activity.RESULT_OK, picked);
        com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO topic = new com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO();
        topic.setId(1);
        topic.setName("welcome");
        ArrayList<com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO> topics = new ArrayList<>();
        topics.add(topic);
        // The topic picker result hands back topic 1, "welcome".
        result.invoke(text, 14, Activity.RESULT_OK, new Intent().putExtra("topics", topics));
        tap(text.findViewById(R.id.title_right_button));
        waitFor(text::isFinishing);
        JSONObject post = newest();
        assertEquals("Whiteboard from today", post.getJSONObject("body").getString("plain"));
        assertEquals(1, post.getJSONArray("attachments").size());
        int fileId = post.getJSONArray("attachments").getJSONObject(0).getIntValue("id");
        // The stored bytes are compared in full against what was written, so a shortened or
        // changed upload fails.
        assertTrue(java.util.Arrays.equals(bytes, server.getStore().uploadedBytes.get(fileId)));
        assertTrue(post.getJSONArray("topic_ids").contains(1));
    }

    @Test
    public void pickPeopleToMention() throws Exception {
        signIn("alice");
        NewMessageTextActivity text = compose(NewMessageTextActivity.class, 12);
        // The mention button starts the person picker, built from the recorded Intent.
        tap(text.findViewById(R.id.add_at));
        Intent pick = shadowOf(text).getNextStartedActivity();
        Activity people = Robolectric.buildActivity(com.welbefen.kit.internal.circle.CircleAtPersonActivity.class, pick).setup().get();
        waitFor(() -> screen(people).contains("Bob Li"));
        ListView list = people.findViewById(R.id.contact_list);
        // Only rows that exist as children are searched, so the row for Bob Li has to be laid out
        // already.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Bob Li")) {
                // A row's adapter position is its child index plus the first visible position.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
            }
        }
        tap(people.findViewById(R.id.address_select_finish_btn));
        // The picker's result is handed back, and the compose text then has to contain the
        // mention.
        shadowOf(text).receiveResult(pick, shadowOf(people).getResultCode(), shadowOf(people).getResultIntent());
        assertTrue(((EditText) text.findViewById(R.id.text)).getText().toString().contains("@Bob Li"));
    }

    @Test
    public void feedPagesOlderAndNewer() throws Exception {
        // Eleven newer posts by 102 in the main group push the welcome post out of the feed's
        // first page.
        for (int i = 0; i < 11; i++) {
            seedPost(102, 11, "Filler " + i);
        }
        MXCircleActivity feed = openFeed("alice").get();
        // The welcome post is not on the first page.
        assertFalse(bodies(feed).contains("Welcome to the work circle"));
        // Loading the next page brings the older welcome post in.
        feed.onLoadMore();
        waitFor(() -> bodies(feed).contains("Welcome to the work circle"));
        seedPost(103, 11, "Fresh news");
        // A refresh has to fetch the post seeded after the feed opened.
        feed.onRefresh();
        waitFor(() -> bodies(feed).contains("Fresh news"));
        // The fresh post is then at the top.
        assertEquals("Fresh news", bodies(feed).get(0));
    }

    @Test
    public void replyToATaskItemAndItsAssignee() throws Exception {
        signIn("alice");
        // The reply targets thread 8, check item 10 and user 102, given by name as Bob Li.
        Intent intent = new Intent(app, MessageReplyActivity.class).putExtra("replied_to_id", "8")
                .putExtra("taskItemId", "10").putExtra("reply_to_user", "102").putExtra("reply_to_name", "Bob Li");
        MessageReplyActivity reply = Robolectric.buildActivity(MessageReplyActivity.class, intent).setup().get();
        ((EditText) reply.findViewById(R.id.text)).setText("Notes are due Friday");
        tap(reply.findViewById(R.id.title_right_button));
        waitFor(reply::isFinishing);
        // The replied-to objects are expected in order: the check item first, then the user.
        JSONArray objects = newest().getJSONArray("replied_to_objects");
        assertEquals(8, newest().getIntValue("thread_id"));
        assertEquals("check_item", objects.getJSONObject(0).getString("type"));
        assertEquals("10", objects.getJSONObject(0).getString("id"));
        assertEquals("user", objects.getJSONObject(1).getString("type"));
    }

    @Test
    public void shareTextFromAnotherAppAsALink() throws Exception {
        signIn("carol");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The share starts a screen from the host, so the Intent is read from the host's shadow.
        MXAPI.getInstance(app).shareTextToCircle(host, "Quarter results are out");
        // The Intent is built into the share screen by hand, as Robolectric does not launch it.
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity share = Robolectric.buildActivity(com.welbefen.kit.internal.circle.NewMessageShareGraphActivity.class, intent)
                .setup().get();
        tap(share.findViewById(R.id.title_right_button));
        // Carol's only group is the main one: the kit asks before posting to everyone.
        tap(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE));
        // Finishing marks that the share was sent after the confirmation.
        waitFor(share::isFinishing);
        assertEquals(11, newest().getIntValue("group_id"));
        assertEquals("Quarter results are out", newest().getJSONObject("link").getString("title"));
        assertEquals("Quarter results are out", newest().getJSONObject("body").getString("plain"));
    }

    @Test
    public void createAGroupFromTheGroupPopup() throws Exception {
        MXCircleActivity feed = openFeed("bob").get();
        CircleManager circle = MXUIEngine.getInstance().getCircleManager();
        // The host opens the group pop-up from the header it gives the feed.
        circle.getCirclePopCenter().show(feed.findViewById(R.id.view_header));
        // The new-group button starts a chooser whose result the test writes itself.
        tap(circle.getCirclePopCenter().getContentView().findViewById(R.id.new_workcircle_btn));
        // Rather than running the chooser, the test builds the result it would return: Carol as
        // the chosen person.
        Intent choose = shadowOf(feed).getNextStartedActivity();
        // Carol is given the id 103 and her name.
        com.welbefen.kit.internal.common.bean.WBPersonPO carol = new com.welbefen.kit.internal.common.bean.WBPersonPO();
        carol.setId(103);
        carol.setName("Carol Wang");
        com.welbefen.kit.internal.common.bean.contact.ContactsResult chosen = new com.welbefen.kit.internal.common.bean.contact.ContactsResult();
        List<com.welbefen.kit.internal.common.bean.WBPersonPO> persons = new ArrayList<>();
        persons.add(carol);
        chosen.setPersonResult(persons);
        // The chosen people and the group name are handed back as the chooser's result.
        shadowOf(feed).receiveResult(choose, Activity.RESULT_OK,
                new Intent().putExtra("group_name", "Lunch club").putExtra("result_for_choice", chosen));
        // The wait ends once the manager's joined groups include the new group.
        waitFor(() -> circle.getJoinedGroup().values().stream().anyMatch(g -> "Lunch club".equals(g.getName())));
        JSONArray groups = server.getStore().seed.getJSONArray("groups");
        // The new group is appended, so it is the last entry.
        JSONObject created = groups.getJSONObject(groups.size() - 1);
        assertEquals("Lunch club", created.getString("name"));
        // Members 102 and 103 are both expected.
        assertTrue(created.getJSONArray("member_ids").contains(102) && created.getJSONArray("member_ids").contains(103));
    }

    @Test
    public void feedRefreshesWhenAPushTellsOfNews() throws Exception {
        usePush();
        signIn("alice");
        // runPushServices is called on each poll and the wait ends once the push connection
        // reports CONNECTED.
        waitFor(() -> runPushServices() && SharedPreferenceKeys.getMqttConnectStatus(app)
                == Constants.ConnectionState.CONNECTED);
        ActivityController<MXCircleActivity> controller = Robolectric.buildActivity(MXCircleActivity.class).setup();
        MXCircleActivity feed = controller.get();
        // The wait also covers the unread flag for "101" being cleared once the feed has loaded.
        waitFor(() -> bodies(feed).size() > 0 && !PreferenceEngine.getInstance(app).isCircleUnread("101"));
        // Auto refresh is turned on only after the feed is open and its unread flag is clear.
        MXAPI.getInstance(app).setCircleAutoRefresh();
        // The form body is URL-encoded, so "%20" becomes a space in the stored text.
        postAs("bob", "group_id=11&body=Pushed%20news");
        // The push has to raise the unread flag again, so runPushServices is polled until it does.
        waitFor(() -> runPushServices() && PreferenceEngine.getInstance(app).isCircleUnread("101"));
        // The pause and resume make the feed reload and show the pushed post.
        controller.pause().resume();
        waitFor(() -> bodies(feed).contains("Pushed news"));
    }

    /** Another user posts through the stand-in's API. */
    private static void postAs(String login, String form) throws Exception {
        // The user's own token and network id sign the request, so the post is made as that user.
        JSONObject user = server.getStore().userBy("login_name", login);
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(serverHost + "/api/v1/messages").openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", "Bearer " + server.getStore().issueToken(user).getString("access_token"));
        http.setRequestProperty("NETWORK-ID", user.getString("network_id"));
        http.setDoOutput(true);
        // The stream is not closed here; getResponseCode on the next line sends the request.
        http.getOutputStream().write(form.getBytes("UTF-8"));
        assertEquals(200, http.getResponseCode());
    }

    /** The first text view under v that holds that plain text. */
    private static com.welbefen.kit.internal.common.view.SpannableTextView textView(View v, String plain) {
        // getPlainText has to equal the text exactly; a partial match does not count.
        if (v instanceof com.welbefen.kit.internal.common.view.SpannableTextView
                && plain.equals(((com.welbefen.kit.internal.common.view.SpannableTextView) v).getPlainText())) {
            return (com.welbefen.kit.internal.common.view.SpannableTextView) v;
        }
        // The search goes depth-first in child order, and views that are not groups have no
        // children to look at.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            com.welbefen.kit.internal.common.view.SpannableTextView found = textView(((ViewGroup) v).getChildAt(i), plain);
            if (found != null) {
                return found;
            }
        }
        // Null means no view under v holds the text.
        return null;
    }

    @Test
    public void copyAPostsText() throws Exception {
        MXCircleActivity feed = openFeed("alice").get();
        ListView list = feed.findViewById(R.id.xlist);
        // The list is measured and laid out by hand because a ListView creates its rows as
        // children only during layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        com.welbefen.kit.internal.common.view.SpannableTextView text = textView(list, "Welcome to the work circle");
        assertNotNull(texts(list), text);
        // The long-press menu's "copy" item (group 0, item 0) on that text.
        org.robolectric.fakes.RoboMenuItem copy = new org.robolectric.fakes.RoboMenuItem(0) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new com.welbefen.kit.internal.common.view.SpannableTextView.TextContextMenuInfo(text);
            }
        };
        // Group 0 is set to match the copy item's menu group.
        copy.setGroupId(0);
        // The feed's handler copies the text of the view the menu info names.
        feed.onContextItemSelected(copy);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("Welcome to the work circle", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openAnImageAttachment() throws Exception {
        signIn("alice");
        int id = seedPost(102, 12, "Photos from the offsite");
        JSONObject image = new JSONObject();
        image.put("type", "uploaded_file");
        image.put("id", 777);
        image.put("name", "offsite.jpg");
        // The catalog "image" marks the attachment as an image.
        image.put("catalog", "image");
        // Both URLs point at file 777's download path.
        image.put("thumbnail_url", "/api/v1/uploaded_files/777/download");
        image.put("download_url", "/api/v1/uploaded_files/777/download");
        JSONArray attachments = new JSONArray();
        attachments.add(image);
        stored(id).put("attachments", attachments);
        MessageDetailActivity detail = openThread(id);
        android.widget.GridView grid = detail.findViewById(R.id.attachement_file);
        // The grid is laid out at a fixed size so its first cell exists as a child before the tap.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        // Tapping the first cell opens the image viewer.
        tap(grid.getChildAt(0));
        Intent gallery = shadowOf(detail).getNextStartedActivity();
        // The viewer gets a list with one entry, the image attached above.
        assertEquals(com.welbefen.kit.internal.common.ImageDetailsActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, ((List<?>) gallery.getSerializableExtra("image_urls")).size());
    }

    @Test
    public void shareAPostIntoTheCircle() throws Exception {
        signIn("alice");
        MessageDetailActivity detail = openThread(2);
        // The comment popup's share item leads to a second popup held in "sharePopMenu".
        tap(detail.findViewById(R.id.comment_btn));
        android.widget.PopupWindow popup = (android.widget.PopupWindow) readField(detail, "commentPopup");
        tap(popup.getContentView().findViewById(R.string.circle_quick_comment_id_share));
        // The share-to-circle item starts the share screen, built from the recorded Intent.
        android.widget.PopupWindow menu = (android.widget.PopupWindow) readField(detail, "sharePopMenu");
        tap(menu.getContentView().findViewById(R.id.share_to_circle));
        Intent intent = shadowOf(detail).getNextStartedActivity();
        Activity share = Robolectric.buildActivity(com.welbefen.kit.internal.circle.NewMessageShareGraphActivity.class, intent)
                .setup().get();
        ((EditText) share.findViewById(R.id.text)).setText("Worth a read");
        tap(share.findViewById(R.id.title_right_button));
        tap(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE));
        waitFor(share::isFinishing);
        // The shared link points back at the thread through its native link.
        assertEquals("native://showThread?2", newest().getJSONObject("link").getString("app_url"));
        assertEquals("Worth a read", newest().getJSONObject("body").getString("plain"));
    }

    private static Object readField(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}



