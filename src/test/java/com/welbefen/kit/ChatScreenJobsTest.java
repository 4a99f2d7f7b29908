/*
 * Drives the chat screen under Robolectric against the fake server held by the support class:
 * voice and video recording, camera, picker and phone-book attachments, pushed messages,
 * multi-select forwarding and deleting, read receipts, public-account articles, cards and menus.
 * The helpers open a conversation by tapping its row in the chat list, read the messages the
 * screen's list shows, and wait for the server store to gain exactly one message. Tests that add
 * conversations, messages or likes to the store do so before signIn. A test then acts on views,
 * dialogs or activity results, and asserts on server messages, started intents, toasts or dialog
 * items.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.health.setting.HealthSettingActivity;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.server.Store;
import com.welbefen.kit.ui.chat.MXChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs inside the chat screen: voice, video, receiving, multi-select, read receipts, OCU menus. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenJobsTest extends ChatTestSupport {

    /** Opens the chat with that name from the chat list, as the user does. */
    private ConversationActivity chat(String name) throws Exception {
        // Starts the chat list with no intent; its list view has one row per conversation, and
        // each row's name is read by building the row view.
        MXChatActivity list = start(MXChatActivity.class, null);
        ListView lv = (ListView) list.findViewById(R.id.lv_mx_tab_chat);
        // One-element array so the lambda can store the matching row index; -1 means no match yet.
        int[] row = {-1};
        // The scan is repeated on each waitFor poll until some row carries the wanted name.
        waitFor(() -> {
            // The loop ends at the first match, because row[0] then becomes non-negative; each row
            // that doesn't match resets it to -1. Example: if the name is in row 2, rows 0 and 1
            // give -1, row 2 gives 2, and the loop stops.
            for (int i = 0; i < lv.getAdapter().getCount() && row[0] < 0; i++) {
                // A null convertView makes the adapter build a fresh row, so its name text can be
                // read without the list being laid out.
                TextView text = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.conversation_name);
                row[0] = text != null && name.equals(text.getText().toString()) ? i : -1;
            }
            return row[0] >= 0;
        });
        // The click makes the list activity start the conversation; the shadow records that
        // intent, and start() builds the ConversationActivity from it.
        lv.performItemClick(lv.getAdapter().getView(row[0], null, lv), row[0], lv.getAdapter().getItemId(row[0]));
        ConversationActivity screen = start(ConversationActivity.class, shadowOf(list).getNextStartedActivity());
        // Returns only when the chat shows at least one message with a nonzero id, so callers can
        // look rows up right away.
        waitFor(() -> !shown(screen).isEmpty());
        return screen;
    }

    /** The messages the chat screen's list shows. */
    private static List<ConversationMessage> shown(ConversationActivity screen) {
        List<ConversationMessage> list = new ArrayList<ConversationMessage>();
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            // Adapter items that are not ConversationMessage, and messages whose id is 0, are left
            // out; so shows() and shownTexts() count only messages that carry an id.
            if (item instanceof ConversationMessage && ((ConversationMessage) item).getMessage_id() != 0) {
                list.add((ConversationMessage) item);
            }
        }
        return list;
    }

    /**
     * Linear search over shown(), so a message whose id is still 0 is never found.
     */
    private static boolean shows(ConversationActivity screen, int messageId) {
        for (ConversationMessage m : shown(screen)) {
            if (m.getMessage_id() == messageId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Body texts in list order; tests compare them as a set or check that none are left.
     */
    private static List<String> shownTexts(ConversationActivity screen) {
        List<String> texts = new ArrayList<String>();
        for (ConversationMessage m : shown(screen)) {
            texts.add(m.getBody_text());
        }
        return texts;
    }

    /** The row view of the shown message with that text. */
    private static View row(ConversationActivity screen, String text) {
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof ConversationMessage && text.equals(((ConversationMessage) item).getBody_text())) {
                return shownRow(lv, i);
            }
        }
        throw new AssertionError(text + " not shown");
    }

    /** Waits for one more message on the server, confirming the off-Wi-Fi question if asked. */
    private static JSONObject nextServerMessage(int before) throws Exception {
        // On each poll, any showing alert dialog is first answered with its positive button, then
        // the store must have grown by exactly one. Example: with before = 7 the wait ends at 8
        // messages; a count of 9 never satisfies it.
        waitFor(() -> {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            if (ask != null && ask.isShowing()) {
                tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
            }
            return server.getStore().messages().size() == before + 1;
        });
        return lastServerMessage();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Arguments are down time, event time, action, x = 1, y = 1 and no meta state; down and
        // event time are equal.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled once dispatched; idling the main looper then runs whatever the
        // touch posted before the caller goes on.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the talk button for that long (real time: the recorder measures with the wall clock). */
    private static void holdToTalk(ConversationActivity screen, long millis) throws Exception {
        View talk = screen.findViewById(R.id.voice_record_bt);
        File dir = new File(MediaCacheUtil.getVoiceDirectory());
        // The down touch starts the recorder, which creates its file in the voice directory
        // scanned below.
        touch(talk, MotionEvent.ACTION_DOWN);
        // The recorder shadow writes no sound: the recording gets some bytes as a device would.
        for (File recording : dir.listFiles()) {
            if (recording.length() == 0) {
                // Only empty files are padded to 3000 bytes, which is the size the voice test then
                // expects on the server.
                Files.write(recording.toPath(), new byte[3000]);
            }
        }
        // A real sleep rather than a looper advance, since the recorder measures the hold with the
        // wall clock.
        Thread.sleep(millis);
        touch(talk, MotionEvent.ACTION_UP);
    }

    @Test
    public void holdToTalkSendsAVoiceMessageOfTwoSecondsOrMore() throws Exception {
        signIn();
        ConversationActivity screen = chat("Launch team");
        tap(screen.findViewById(R.id.message_mode_switch_btn));
        // Advances the main looper 100 ms so work posted by the mode switch runs before the
        // visibility check.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.voice_record_bt).getVisibility());
        // Captured before both holds, so nextServerMessage(before) also proves the 100 ms hold
        // sent nothing: the store must reach exactly before + 1.
        int before = server.getStore().messages().size();
        holdToTalk(screen, 100);
        assertEquals(app.getString(R.string.mx_toast_msg_too_short), ShadowToast.getTextOfLatestToast());
        // 2100 ms is past two seconds, so this hold is sent where the 100 ms one was refused with
        // the too-short toast.
        holdToTalk(screen, 2100);
        JSONObject voice = nextServerMessage(before);
        assertEquals("voice_file", voice.getString("message_type"));
        assertEquals(3000, voice.getIntValue("size"));
        waitFor(() -> shows(screen, voice.getIntValue("id")));
    }

    @Test
    public void aRecordedVideoIsUploadedSentAndShown() throws Exception {
        signIn();
        ConversationActivity screen = chat("Launch team");
        File clip = new File(app.getFilesDir(), "clip.mp4");
        File thumb = new File(app.getFilesDir(), "clip.jpg");
        Files.write(clip.toPath(), new byte[5000]);
        Files.write(thumb.toPath(), new byte[100]);
        int before = server.getStore().messages().size();
        // Hands the screen a finished recording as an activity result: the extras carry the clip
        // path and the thumbnail path.
        shadowOf(screen).callOnActivityResult(4, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("send_file_path", clip.getPath()).putExtra("thumbail_path", thumb.getPath()));
        JSONObject video = nextServerMessage(before);
        assertEquals("video", video.getString("message_type"));
        assertEquals("clip.mp4", video.getString("name"));
        // Name and size come from the file written above: clip.mp4 with 5000 bytes.
        assertEquals(5000, video.getIntValue("size"));
        waitFor(() -> shows(screen, video.getIntValue("id")));
    }

    @Test
    public void aTakeFromTheCameraIsKeptThroughItsPreviewAndSent() throws Exception {
        signIn();
        ConversationActivity screen = chat("Launch team");
        // Panel entry 1 is the video entry; its dialog's item 0 records with the camera, item 1
        // opens the picker.
        tapPanelEntry(screen, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent record = shadowOf(screen).getNextStartedActivity();
        android.app.Activity camera = start(com.welbefen.kit.internal.im.ConversationMessageCameraActivity.class, record);
        // Takes the first callback the camera screen registered on the fake surface holder, so the
        // test drives the surface's life by hand.
        android.view.SurfaceHolder.Callback surface = shadowOf((android.view.SurfaceView) camera.findViewById(R.id.surface_camera))
                .getFakeSurfaceHolder().getCallbacks().iterator().next();
        // Called with a null holder; the camera screen reacts as when its surface appears.
        surface.surfaceCreated(null);
        tap(camera.findViewById(R.id.videorecord_control_btn));
        // The first tap starts recording, 2600 ms of looper time pass, and the second tap stops
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2600));
        tap(camera.findViewById(R.id.videorecord_control_btn));
        // The recorder shadow writes no picture: the take gets some bytes as a device would.
        File take = new File(MediaCacheUtil.getVideoCacheDirectory()).listFiles()[0];
        Files.write(take.toPath(), new byte[6000]);
        // Looking at the take hides the camera's surface until the screen is back.
        tap(camera.findViewById(R.id.video_play_btn));
        // Destroying and recreating the surface is what happens while the take is being looked at
        // and after the screen comes back.
        surface.surfaceDestroyed(null);
        surface.surfaceCreated(null);
        int before = server.getStore().messages().size();
        tap(camera.findViewById(R.id.videorecord_send));
        // The camera screen's own result code and intent are delivered to the chat, as the system
        // would on its finish.
        shadowOf(screen).receiveResult(record, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        JSONObject video = nextServerMessage(before);
        assertEquals("video", video.getString("message_type"));
        // 6000 is the size written into the take above.
        assertEquals(6000, video.getIntValue("size"));
    }

    @Test
    public void aMessageFromAnotherMemberShowsInTheOpenChat() throws Exception {
        usePush();
        signIn();
        // Each poll also runs the push services, until the stored MQTT state reads connected.
        waitFor(() -> runPushServices() && SharedPreferenceKeys.getMqttConnectStatus(app)
                == Constants.ConnectionState.CONNECTED);
        ConversationActivity screen = chat("Bob Li");
        // Posts, as the other member, a form body with %20-encoded spaces to conversation 301.
        call("bob", "POST", "/api/v1/conversations/301/messages", "body=Slides%20look%20great");
        // The push services run on each poll until the pushed text shows in the open chat.
        waitFor(() -> runPushServices() && shownTexts(screen).contains("Slides look great"));
    }

    /** Long-presses the shown message with that text, picks "More" and ticks the other text too. */
    private static void selectBoth(ConversationActivity screen, String text, String other) throws Exception {
        // Remembering the latest dialog lets the wait below notice the new menu the long press
        // opens.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(screen, text).findViewById(R.id.message_text).performLongClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The "More" item is found by its text, so the menu's order doesn't matter.
        shadowOf(menu).clickOnItem(java.util.Arrays.asList(shadowOf(menu).getItems())
                .indexOf(screen.getString(R.string.mx_ask_more_conversation_message)));
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the other row's forward area adds it to the selection the long-pressed message
        // began.
        tap(row(screen, other).findViewById(R.id.forward_click_view));
    }

    @Test
    public void moreSelectsSeveralMessagesToForwardAndDelete() throws Exception {
        signIn();
        ConversationActivity screen = chat("Bob Li");
        // The fixture chat holds exactly two messages, both of which are selected below.
        waitFor(() -> shownTexts(screen).size() == 2);
        selectBoth(screen, "Hi Alice, are the slides ready?", "Almost, this afternoon");
        tap(screen.findViewById(R.id.tv_multi_forward));
        // The system hands the picker a copy of the messages (the Intent is parcelled).
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Writing the intent into a parcel and reading it back gives the picker copies of the
        // extras, not the screen's objects.
        shadowOf(screen).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ConversationSelecterActivity picker = start(ConversationSelecterActivity.class, Intent.CREATOR.createFromParcel(parcel));
        ListView targets = (ListView) picker.findViewById(R.id.list);
        int count = server.getStore().messages().size();
        // Clicks only rows that are Conversation items with id 302; position 0 is skipped.
        for (int i = 1; i < targets.getAdapter().getCount(); i++) {
            Object item = targets.getAdapter().getItem(i);
            if (item instanceof Conversation && ((Conversation) item).getConversation_id() == 302) {
                targets.performItemClick(targets.getAdapter().getView(i, null, targets), i, i);
            }
        }
        // The positive button confirms the forward in the dialog the pick opens.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Done when both forwarded messages are on the server and the picker is finishing.
        waitFor(() -> server.getStore().messages().size() == count + 2 && picker.isFinishing());
        // The two are sent side by side: either may arrive first.
        JSONArray all = server.getStore().messages();
        // Compared as sets because the two sends can land in either order; it also shows the chat
        // still holds exactly these two texts.
        assertEquals(new java.util.HashSet<>(shownTexts(screen)), new java.util.HashSet<>(java.util.Arrays.asList(
                all.getJSONObject(count).getString("body"), all.getJSONObject(count + 1).getString("body"))));
        assertEquals(302, all.getJSONObject(count + 1).getIntValue("conversation_id"));
        // Back in the chat the selection has ended; a new one deletes both here only.
        started.get(1).pause().resume();
        assertTrue(!screen.findViewById(R.id.tv_multi_delete).isShown());
        selectBoth(screen, "Almost, this afternoon", "Hi Alice, are the slides ready?");
        tap(screen.findViewById(R.id.tv_multi_delete));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The delete confirm empties the chat's list.
        waitFor(() -> shownTexts(screen).isEmpty());
        // Message 5001 is still on the server, so the delete removed it only from this device.
        assertEquals("text_message", serverMessage(5001).getString("message_type"));
    }

    /** Sends a text in "Bob Li" shown in that order, then runs the 60 s read-receipt timer once. */
    private void readReceiptAfterSending(String order) throws Exception {
        // Sets the conversation's message order on the server before sign-in, so the chat loads
        // with it.
        serverConversation(301).put("message_order", order);
        signIn();
        ConversationActivity screen = chat("Bob Li");
        type((TextView) screen.findViewById(R.id.message_content_et), "Sent them");
        tap(screen.findViewById(R.id.message_send_btn));
        waitFor(() -> "Sent them".equals(lastServerMessage().getString("body")));
        int id = lastServerMessage().getIntValue("id");
        waitFor(() -> shows(screen, id));
        // In "desc" order the newest message is at index 0, otherwise at the last index; example:
        // three shown messages in "asc" order put it at index 2.
        assertEquals(id, shown(screen).get("desc".equals(order) ? 0 : shown(screen).size() - 1).getMessage_id());
        JSONObject read = serverConversation(301).getJSONObject("read");
        // Before the timer runs, user 101's read marker is missing or below the new id.
        assertTrue(read == null || read.getIntValue("101") < id);
        // Reads the private pollTask by reflection and runs it once instead of waiting for the
        // timer.
        java.lang.reflect.Field task = ConversationActivity.class.getDeclaredField("pollTask");
        task.setAccessible(true);
        ((Runnable) task.get(screen)).run();
        // Done when the server's read marker for user 101 equals the sent message's id.
        waitFor(() -> serverConversation(301).getJSONObject("read").getIntValue("101") == id);
    }

    @Test
    public void theReadReceiptTimerReportsTheNewestMessage() throws Exception {
        readReceiptAfterSending("asc");
    }

    @Test
    public void theReadReceiptTimerReportsTheNewestMessageInNewestFirstOrder() throws Exception {
        readReceiptAfterSending("desc");
    }

    /** The public account "IT Helpdesk" chats with alice. */
    private static void helpdesk() {
        // Conversation 303 is a one-to-one chat between user 101 and public account 902, seeded
        // with one text message, 5004, from 902.
        server.getStore().conversations().add(JSON.parseObject("{\"id\":303,\"name\":\"IT Helpdesk\",\"creator_id\":101,"
                + "\"network_id\":1,\"is_multi_user\":false,\"member_ids\":[101,902],\"ocu_id\":902,"
                + "\"updated_at\":\"2026-12-01T11:00:00.000+08:00\"}"));
        server.getStore().messages().add(JSON.parseObject("{\"id\":5004,\"conversation_id\":303,\"sender_id\":902,"
                + "\"message_type\":\"text_message\",\"body\":\"How can we help?\",\"created_at\":\"2026-12-01T11:00:00.000+08:00\"}"));
    }

    @Test
    public void anArticleOpensInTheWebViewUnlessTheHostTakesIt() throws Exception {
        helpdesk();
        // Adds a rich content message, 5005, holding a single article.
        server.getStore().messages().add(JSON.parseObject("{\"id\":5005,\"conversation_id\":303,\"sender_id\":902,"
                + "\"message_type\":\"rich_content_message\",\"body\":{\"article_count\":1,\"articles\":[{\"title\":\"VPN guide\","
                + "\"url\":\"http://127.0.0.1/vpn\"}]},\"created_at\":\"2026-12-01T11:01:00.000+08:00\"}"));
        signIn();
        List<String> heard = new ArrayList<String>();
        boolean[] hostTakesIt = {false};
        // The listener records the URL and the conversation and returns the flag: false lets the
        // screen open its web view, true means the host handles the click.
        MXUIEngine.getInstance().getChatManager().setOnArticleMessageClickLstener((url, appUrl, conversation) -> {
            heard.add(url + " in " + conversation);
            return hostTakesIt[0];
        });
        ConversationActivity screen = chat("IT Helpdesk");
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        View article = shownInRow(lv, R.id.single_content);
        tap(article);
        shadowOf(Looper.getMainLooper()).idle();
        // With the flag false, the tap starts a web screen whose MXKIT_WEB_LAUNCH_URL extra is the
        // article URL.
        assertEquals("http://127.0.0.1/vpn", shadowOf(screen).getNextStartedActivity().getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        hostTakesIt[0] = true;
        // 1001 ms passes the one-second guard that drops a second launch of the same screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1001));
        tap(article);
        shadowOf(Looper.getMainLooper()).idle();
        // With the flag true, the same tap starts nothing.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        // The listener heard both taps, each with the same URL and conversation 303.
        assertEquals(java.util.Arrays.asList("http://127.0.0.1/vpn in 303", "http://127.0.0.1/vpn in 303"), heard);
    }

    @Test
    public void aStepRankingFromThePublicAccountShowsAsTheHealthCardThatOffersOnlyDelete() throws Exception {
        helpdesk();
        JSONObject data = JSON.parseObject("{\"type\":\"ranking\",\"conversation_id\":303,\"ranking\":\"3\",\"step\":\"8012\",\"date\":\"12-01\"}");
        JSONObject body = new JSONObject();
        body.put("key", "walking");
        // The body's data is itself a JSON string, and the body is stored as a string too, so the
        // card's fields sit two encodings deep.
        body.put("data", data.toJSONString());
        JSONObject ranking = JSON.parseObject("{\"id\":5005,\"conversation_id\":303,\"sender_id\":902,"
                + "\"message_type\":\"plugin_message\",\"created_at\":\"2026-12-01T11:01:00.000+08:00\"}");
        ranking.put("body", body.toJSONString());
        server.getStore().messages().add(ranking);
        signIn();
        ConversationActivity screen = chat("IT Helpdesk");
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        View card = null;
        // Builds rows until one holds the ranking number view.
        for (int i = 0; i < lv.getAdapter().getCount() && card == null; i++) {
            card = lv.getAdapter().getView(i, null, lv).findViewById(R.id.mx_chat_health_ranking_msg_num);
        }
        assertEquals("3", ((TextView) card).getText().toString());
        View view = card;
        // Climbs parents to the first long-clickable view, which takes the card's long press.
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        assertEquals("8012", ((TextView) view.findViewById(R.id.mx_chat_health_ranking_msg_step_count)).getText().toString());
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long-press menu holds exactly one item, the delete entry.
        assertEquals(java.util.Arrays.asList(app.getString(R.string.mx_ask_delete_conversation_message)),
                java.util.Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    }

    @Test
    public void openHealthShowsTheHealthChatWhereALikeIsAHealthCard() throws Exception {
        // Before sign-in the other member likes user 101's steps for today.
        call("bob", "POST", "/api/app/running_man/like/101/" + DateUtils2.today(), null);
        signIn();
        MXAppInfo health = new MXAppInfo();
        health.setAppID("running_man");
        HealthSettingActivity settings = start(HealthSettingActivity.class,
                new Intent(app, HealthSettingActivity.class).putExtra(HealthSettingActivity.PARAM_KEY, health));
        TextView open = (TextView) settings.findViewById(R.id.operation_btn);
        // Waits for the settings screen to offer Open Health before tapping it.
        waitFor(() -> "Open Health".equals(open.getText().toString()));
        tap(open);
        Intent[] chat = new Intent[1];
        // Assigns and checks inside the lambda, skipping other started activities until one
        // targets the conversation screen.
        waitFor(() -> (chat[0] = shadowOf(app).getNextStartedActivity()) != null
                && chat[0].getComponent().getClassName().equals(ConversationActivity.class.getName()));
        ConversationActivity screen = start(ConversationActivity.class, chat[0]);
        waitFor(() -> !shown(screen).isEmpty());
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        View card = null;
        for (int i = 0; i < lv.getAdapter().getCount() && card == null; i++) {
            // Builds rows until one holds the praise text view.
            card = shownRow(lv, i).findViewById(R.id.mx_praise_text);
        }
        assertEquals("Bob Li liked your steps", ((TextView) card).getText().toString());
        // The card launches the health app, which the user's app list holds and which isn't installed yet.
        waitFor(() -> DBStoreHelper.getInstance(app).getAppByAppId(101, "running_man") != null);
        // Climbs parents to the first view with a click listener, which is the card's tap target.
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        tap(card);
        // Since the app isn't installed, the tap shows the install toast.
        waitFor(() -> app.getString(R.string.mx_app_store_app_install_alert).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void publicAccountMenusOpenSubMenusUrlsServerEventsAndFillTheInput() throws Exception {
        helpdesk();
        signIn();
        ConversationActivity screen = chat("IT Helpdesk");
        ViewGroup menus = (ViewGroup) screen.findViewById(R.id.conversation_footer_menu_container);
        // The public account has three top-level menus.
        assertEquals(3, menus.getChildCount());
        tap(menus.getChildAt(1));
        // Menu 1 is a server event: the conversation records menu id 22.
        waitFor(() -> menuEvents().contains("22"));
        tap(menus.getChildAt(2));
        // Menu 2 opens its URL in the web screen.
        assertEquals("http://127.0.0.1/portal", shadowOf(screen).getNextStartedActivity().getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        // A second launch of the same screen within a second is dropped (RootActivity.startActivity).
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1001));
        // Menu 0 has a sub-menu, shown in a popup window.
        tap(menus.getChildAt(0));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView sub = (ListView) popup.getContentView().findViewById(R.id.conversation_footer_submenu_lv);
        sub.performItemClick(sub.getAdapter().getView(0, null, sub), 0, 0);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(com.welbefen.kit.plugin.web.MXWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/faq", web.getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        // Sub-item 1 is a server event recorded as menu id 212.
        sub.performItemClick(sub.getAdapter().getView(1, null, sub), 1, 1);
        waitFor(() -> menuEvents().contains("212"));
        sub.performItemClick(sub.getAdapter().getView(2, null, sub), 2, 2);
        // Sub-item 2 fills the input with its text, trailing space kept, and closes the popup.
        assertEquals("My laptop ", ((TextView) screen.findViewById(R.id.message_content_et)).getText().toString());
        assertTrue(!popup.isShowing());
    }

    @Test
    public void aReceivedVoiceIsDownloadedUnderItsCacheNameAndPlayed() throws Exception {
        // bobPosts returns the id of the uploaded file that the message refers to.
        int file = bobPosts("voice_file", "memo.aac", "audio/aac", new byte[2000]);
        signIn();
        ConversationActivity screen = chat("Launch team");
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                Object item = lv.getAdapter().getItem(i);
                // Every item is checked, so the last row referring to the file wins.
                at[0] = item instanceof ConversationMessage && ((ConversationMessage) item).getFile_id() == file ? i : at[0];
            }
            return at[0] >= 0;
        });
        // Room on the storage for the download.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100, 100, 100);
        // A voice the player can read.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        tap(shownRow(lv, at[0]).findViewById(R.id.message_voice_play_anim_tv));
        // Whatever the server's name ends with, the download is kept as <file_id>.amr and played from there.
        File cached = new File(MediaCacheUtil.getVoiceDirectory(), file + ".amr");
        // Done when the cached copy holds all 2000 bytes and the player is playing.
        waitFor(() -> cached.length() == 2000 && AudioPlayer.getInstance().isPlaying());
        // A fresh row view shows the current state: while playing, its left drawable is an
        // AnimationDrawable.
        TextView voice = (TextView) lv.getAdapter().getView(at[0], null, lv).findViewById(R.id.message_voice_play_anim_tv);
        assertTrue(voice.getCompoundDrawables()[0] instanceof android.graphics.drawable.AnimationDrawable);
    }

    /** Shows the chat's attachment panel and taps its entry at that place. */
    private static void tapPanelEntry(ConversationActivity screen, int index) throws Exception {
        tap(screen.findViewById(R.id.message_attach_btn));
        // Reads the private list of panel views by reflection; the grid of entries is the item at
        // index 1.
        java.lang.reflect.Field pages = ConversationActivity.class.getDeclaredField("appPanelViews");
        pages.setAccessible(true);
        android.widget.GridView grid = (android.widget.GridView) ((List<?>) pages.get(screen)).get(1);
        // The tap goes to the mask over the entry's icon.
        tap(shownRow(grid, index).findViewById(R.id.app_grid_item_icon_mask));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aVideoNamedWithoutADotOpensForDownloadFromTheChatAndItsFilesScreen() throws Exception {
        // The file name "clip" has no dot, so no extension can be read from it.
        int file = bobPosts("uploaded_file", "clip", "video/mp4", new byte[3000]);
        signIn();
        ConversationActivity screen = chat("Launch team");
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        waitFor(() -> shows(screen, lastServerMessage().getIntValue("id")));
        tap(shownInRow(lv, R.id.video_click_area));
        shadowOf(Looper.getMainLooper()).idle();
        // The started screen's fileName extra is the file id as text, both from the chat and from
        // the files screen below.
        assertEquals(String.valueOf(file), shadowOf(screen).getNextStartedActivity().getStringExtra("fileName"));
        android.app.Activity files = start(com.welbefen.kit.internal.im.ConversationFileAndImageActivity.class, new Intent(app,
                com.welbefen.kit.internal.im.ConversationFileAndImageActivity.class).putExtra("Conversation_id", 302));
        // Switching to the image tab shows a grid; it must hold exactly one item, the video.
        tap(files.findViewById(R.id.conversation_image_btn_layout));
        android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) files.findViewById(R.id.conversation_imgae_gridview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(String.valueOf(file), shadowOf(files).getNextStartedActivity().getStringExtra("fileName"));
    }

    @Test
    public void leavingMultiSelectInABasicPublicAccountChatShowsTheChatAgain() throws Exception {
        server.getStore().conversations().add(JSON.parseObject("{\"id\":304,\"name\":\"Company News\",\"creator_id\":101,"
                + "\"network_id\":1,\"is_multi_user\":false,\"member_ids\":[101,901],\"ocu_id\":901,"
                + "\"updated_at\":\"2026-12-01T11:00:00.000+08:00\"}"));
        server.getStore().messages().add(JSON.parseObject("{\"id\":5006,\"conversation_id\":304,\"sender_id\":901,"
                + "\"message_type\":\"text_message\",\"body\":\"Canteen opens at 11\",\"created_at\":\"2026-12-01T11:00:00.000+08:00\"}"));
        // Subscribes user 101 to public account 901, which makes this a subscribed public-account
        // chat.
        server.getStore().contactsOf(server.getStore().ocuSubscriptions, 101).add(901);
        signIn();
        ConversationActivity screen = chat("Company News");
        row(screen, "Canteen opens at 11").findViewById(R.id.message_text).performLongClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(java.util.Arrays.asList(shadowOf(menu).getItems())
                .indexOf(screen.getString(R.string.mx_ask_more_conversation_message)));
        shadowOf(Looper.getMainLooper()).idle();
        // The title's cancel button ends multi-select.
        tap(screen.findViewById(R.id.btn_mx_system_title_cancel));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!screen.findViewById(R.id.tv_multi_delete).isShown());
        // The title's left button shows again once the selection has ended.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.title_left_button).getVisibility());
    }

    @Test
    public void aVideoFromThePickerIsSentWithItsMiddleFrameAsThumbnail() throws Exception {
        signIn();
        ConversationActivity screen = chat("Launch team");
        File clip = new File(app.getFilesDir(), "picked.mp4");
        Files.write(clip.toPath(), new byte[4000]);
        int before = server.getStore().messages().size();
        // The first attempt runs with no readable metadata and is refused; the second, after the
        // metadata is added, sends.
        for (int attempt = 0; attempt < 2; attempt++) {
            tapPanelEntry(screen, 1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                    new Intent().setData(android.net.Uri.fromFile(clip)));
            if (attempt == 0) {
                // No frame can be read: nothing is sent.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(app.getString(R.string.mx_toast_video_read_fail_can_not_send), ShadowToast.getTextOfLatestToast());
                // The failed attempt left the store unchanged.
                assertEquals(before, server.getStore().messages().size());
                // The decoder now reads a 320x240 clip of 4 s.
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), 18, "320");
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), 19, "240");
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), 9, "4000");
                // The frame is registered at 2,000,000 µs, which is 2 s, half of the 4000 ms
                // duration, so it is the middle frame.
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 2000000,
                        android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888));
            }
        }
        JSONObject video = nextServerMessage(before);
        assertEquals("video", video.getString("message_type"));
        assertEquals("picked.mp4", video.getString("name"));
        assertEquals(4000, video.getIntValue("size"));
        waitFor(() -> shows(screen, video.getIntValue("id")));
    }

    @Test
    public void aCameraPhotoIsSentAndACancelledShotLeavesNoFile() throws Exception {
        // Marks external storage mounted so the camera can be given an output file.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        signIn();
        ConversationActivity screen = chat("Bob Li");
        int before = server.getStore().messages().size();
        // A cancelled shot first, then a kept one, each through the same panel path.
        for (int result : new int[] {android.app.Activity.RESULT_CANCELED, android.app.Activity.RESULT_OK}) {
            tapPanelEntry(screen, 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Intent camera = shadowOf(screen).getNextStartedActivity();
            // The camera intent's EXTRA_OUTPUT URI names the file the photo is written to; the
            // test writes a 40 x 30 JPEG there.
            File shot = new File(((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(shot)) {
                android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(screen).receiveResult(camera, result, null);
            // The file is deleted after a cancel and kept after OK.
            assertEquals(result == android.app.Activity.RESULT_OK, shot.exists());
        }
        // before was taken ahead of both shots, so the store must gain exactly one message, the OK
        // one.
        JSONObject photo = nextServerMessage(before);
        assertEquals("image", photo.getString("message_type"));
        waitFor(() -> shows(screen, photo.getIntValue("id")));
    }

    @Test
    public void aRedPacketFromThePanelShowsAsItsCardThatOffersOnlyDelete() throws Exception {
        signIn();
        ConversationActivity screen = chat("Bob Li");
        int before = server.getStore().messages().size();
        // Panel entry 3 is the red packet, which sends at once with no dialog.
        tapPanelEntry(screen, 3);
        JSONObject sent = nextServerMessage(before);
        // The body is a JSON string whose key names the card type.
        assertEquals("red_packet", JSON.parseObject(sent.getString("body")).getString("key"));
        waitFor(() -> shows(screen, sent.getIntValue("id")));
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        View card = null;
        for (int i = 0; i < lv.getAdapter().getCount() && card == null; i++) {
            // Builds rows until one holds the red packet's card background.
            card = lv.getAdapter().getView(i, null, lv).findViewById(R.id.ll_custom_bg);
        }
        assertEquals(app.getString(R.string.mx_red_packet_title), ((TextView) card.findViewById(R.id.tv_red_title)).getText().toString());
        // As with the ranking card, the only long-press item is delete.
        card.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList(app.getString(R.string.mx_ask_delete_conversation_message)),
                java.util.Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    }

    @Test
    public void aPhoneBookContactIsSentAsACardThatOffersToDialIt() throws Exception {
        signIn();
        ConversationActivity screen = chat("Bob Li");
        tapPanelEntry(screen, 4); // after image, video, file and the red packet
        // Item 1 of the contact dialog goes to the phone book through the blank relay activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        android.app.Activity relay = start(com.welbefen.kit.api.internal.App2AppBlankActivity.class, shadowOf(app).getNextStartedActivity());
        // The relay starts the local contact list, whose result it receives.
        Intent phoneBook = shadowOf(app).getNextStartedActivity();
        assertEquals(com.welbefen.kit.internal.contact.LocalContactListActivity.class.getName(), phoneBook.getComponent().getClassName());
        com.welbefen.kit.internal.common.bean.LocalContact dave = new com.welbefen.kit.internal.common.bean.LocalContact();
        dave.setName("Dave");
        dave.setPhone("13900000000");
        int before = server.getStore().messages().size();
        // The result carries the picked contact and the same callbackIndex the relay passed to the
        // phone book.
        shadowOf(relay).receiveResult(phoneBook, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("selected_local_contacts", new ArrayList<>(java.util.Arrays.asList(dave)))
                .putExtra("callbackIndex", phoneBook.getStringExtra("callbackIndex")));
        JSONObject sent = nextServerMessage(before);
        // The contact's name sits in the body's data, a JSON string inside a JSON string.
        assertEquals("Dave", JSON.parseObject(JSON.parseObject(sent.getString("body")).getString("data")).getString("name"));
        waitFor(() -> shows(screen, sent.getIntValue("id")));
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        TextView phone = (TextView) shownInRow(lv, R.id.phone);
        assertEquals("13900000000", phone.getText().toString());
        // The phone view's grandparent is the card's tap target.
        tap((View) phone.getParent().getParent());
        // Item 1 of the card's dialog dials the number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000000", dial.getDataString());
    }

    @Test
    public void aDoubleTapOnATextShowsItFullScreenUntilTapped() throws Exception {
        signIn();
        ConversationActivity screen = chat("Bob Li");
        View text = row(screen, "Hi Alice, are the slides ready?").findViewById(R.id.message_text);
        // Two down touches in a row form a double tap, which opens the text full screen.
        touch(text, MotionEvent.ACTION_DOWN);
        touch(text, MotionEvent.ACTION_DOWN);
        android.app.Activity detail = start(com.welbefen.kit.internal.im.ConversationChatDetailActivity.class,
                shadowOf(screen).getNextStartedActivity());
        assertEquals("Hi Alice, are the slides ready?", ((TextView) detail.findViewById(R.id.message_text)).getText().toString());
        // Tapping the detail screen finishes it.
        tap(detail.findViewById(R.id.mx_conversation_chat_detail));
        assertTrue(detail.isFinishing());
    }

    /** The menu ids of the server events the helpdesk conversation recorded. */
    private static List<String> menuEvents() {
        List<String> ids = new ArrayList<String>();
        JSONArray events = serverConversation(303).getJSONArray("menu_events");
        // A missing events array yields an empty list.
        for (int i = 0; events != null && i < events.size(); i++) {
            ids.add(events.getJSONObject(i).getString("menu_id"));
        }
        return ids;
    }

}
