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
        MXChatActivity list = start(MXChatActivity.class, null);
        ListView lv = (ListView) list.findViewById(R.id.lv_mx_tab_chat);
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; i < lv.getAdapter().getCount() && row[0] < 0; i++) {
                TextView text = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.conversation_name);
                row[0] = text != null && name.equals(text.getText().toString()) ? i : -1;
            }
            return row[0] >= 0;
        });
        lv.performItemClick(lv.getAdapter().getView(row[0], null, lv), row[0], lv.getAdapter().getItemId(row[0]));
        ConversationActivity screen = start(ConversationActivity.class, shadowOf(list).getNextStartedActivity());
        waitFor(() -> !shown(screen).isEmpty());
        return screen;
    }

    /** The messages the chat screen's list shows. */
    private static List<ConversationMessage> shown(ConversationActivity screen) {
        List<ConversationMessage> list = new ArrayList<ConversationMessage>();
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof ConversationMessage && ((ConversationMessage) item).getMessage_id() != 0) {
                list.add((ConversationMessage) item);
            }
        }
        return list;
    }

    private static boolean shows(ConversationActivity screen, int messageId) {
        for (ConversationMessage m : shown(screen)) {
            if (m.getMessage_id() == messageId) {
                return true;
            }
        }
        return false;
    }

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
                return lv.getAdapter().getView(i, null, lv);
            }
        }
        throw new AssertionError(text + " not shown");
    }

    /** Waits for one more message on the server, confirming the off-Wi-Fi question if asked. */
    private static JSONObject nextServerMessage(int before) throws Exception {
        waitFor(() -> {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            if (ask != null && ask.isShowing()) {
                ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            return server.getStore().messages().size() == before + 1;
        });
        return lastServerMessage();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the talk button for that long (real time: the recorder measures with the wall clock). */
    private static void holdToTalk(ConversationActivity screen, long millis) throws Exception {
        View talk = screen.findViewById(R.id.voice_record_bt);
        File dir = new File(MediaCacheUtil.getVoiceDirectory());
        touch(talk, MotionEvent.ACTION_DOWN);
        // The recorder shadow writes no sound: the recording gets some bytes as a device would.
        for (File recording : dir.listFiles()) {
            if (recording.length() == 0) {
                Files.write(recording.toPath(), new byte[3000]);
            }
        }
        Thread.sleep(millis);
        touch(talk, MotionEvent.ACTION_UP);
    }

    @Test
    public void holdToTalkSendsAVoiceMessageOfTwoSecondsOrMore() throws Exception {
        signIn();
        ConversationActivity screen = chat("Launch team");
        screen.findViewById(R.id.message_mode_switch_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.voice_record_bt).getVisibility());
        int before = server.getStore().messages().size();
        holdToTalk(screen, 100);
        assertEquals(app.getString(R.string.mx_toast_msg_too_short), ShadowToast.getTextOfLatestToast());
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
        shadowOf(screen).callOnActivityResult(4, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("send_file_path", clip.getPath()).putExtra("thumbail_path", thumb.getPath()));
        JSONObject video = nextServerMessage(before);
        assertEquals("video", video.getString("message_type"));
        assertEquals("clip.mp4", video.getString("name"));
        assertEquals(5000, video.getIntValue("size"));
        waitFor(() -> shows(screen, video.getIntValue("id")));
    }

    @Test
    public void aMessageFromAnotherMemberShowsInTheOpenChat() throws Exception {
        usePush();
        signIn();
        waitFor(() -> runPushServices() && SharedPreferenceKeys.getMqttConnectStatus(app)
                == Constants.ConnectionState.CONNECTED);
        ConversationActivity screen = chat("Bob Li");
        call("bob", "POST", "/api/v1/conversations/301/messages", "body=Slides%20look%20great");
        waitFor(() -> runPushServices() && shownTexts(screen).contains("Slides look great"));
    }

    /** Long-presses the shown message with that text, picks "More" and ticks the other text too. */
    private static void selectBoth(ConversationActivity screen, String text, String other) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(screen, text).findViewById(R.id.message_text).performLongClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(java.util.Arrays.asList(shadowOf(menu).getItems())
                .indexOf(screen.getString(R.string.mx_ask_more_conversation_message)));
        shadowOf(Looper.getMainLooper()).idle();
        row(screen, other).findViewById(R.id.forward_click_view).performClick();
    }

    @Test
    public void moreSelectsSeveralMessagesToForwardAndDelete() throws Exception {
        signIn();
        ConversationActivity screen = chat("Bob Li");
        waitFor(() -> shownTexts(screen).size() == 2);
        selectBoth(screen, "Hi Alice, are the slides ready?", "Almost, this afternoon");
        screen.findViewById(R.id.tv_multi_forward).performClick();
        // The system hands the picker a copy of the messages (the Intent is parcelled).
        android.os.Parcel parcel = android.os.Parcel.obtain();
        shadowOf(screen).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ConversationSelecterActivity picker = start(ConversationSelecterActivity.class, Intent.CREATOR.createFromParcel(parcel));
        ListView targets = (ListView) picker.findViewById(R.id.list);
        int count = server.getStore().messages().size();
        for (int i = 1; i < targets.getAdapter().getCount(); i++) {
            Object item = targets.getAdapter().getItem(i);
            if (item instanceof Conversation && ((Conversation) item).getConversation_id() == 302) {
                targets.performItemClick(targets.getAdapter().getView(i, null, targets), i, i);
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.getStore().messages().size() == count + 2 && picker.isFinishing());
        // The two are sent side by side: either may arrive first.
        JSONArray all = server.getStore().messages();
        assertEquals(new java.util.HashSet<>(shownTexts(screen)), new java.util.HashSet<>(java.util.Arrays.asList(
                all.getJSONObject(count).getString("body"), all.getJSONObject(count + 1).getString("body"))));
        assertEquals(302, all.getJSONObject(count + 1).getIntValue("conversation_id"));
        // Back in the chat the selection has ended; a new one deletes both here only.
        started.get(1).pause().resume();
        assertTrue(!screen.findViewById(R.id.tv_multi_delete).isShown());
        selectBoth(screen, "Almost, this afternoon", "Hi Alice, are the slides ready?");
        screen.findViewById(R.id.tv_multi_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shownTexts(screen).isEmpty());
        assertEquals("text_message", serverConversationMessage(5001).getString("message_type"));
    }

    private static JSONObject serverConversationMessage(int id) {
        JSONArray all = server.getStore().messages();
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getIntValue("id") == id) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** Sends a text in "Bob Li" shown in that order, then runs the 60 s read-receipt timer once. */
    private void readReceiptAfterSending(String order) throws Exception {
        serverConversation(301).put("message_order", order);
        signIn();
        ConversationActivity screen = chat("Bob Li");
        ((TextView) screen.findViewById(R.id.message_content_et)).setText("Sent them");
        screen.findViewById(R.id.message_send_btn).performClick();
        waitFor(() -> "Sent them".equals(lastServerMessage().getString("body")));
        int id = lastServerMessage().getIntValue("id");
        waitFor(() -> shows(screen, id));
        assertEquals(id, shown(screen).get("desc".equals(order) ? 0 : shown(screen).size() - 1).getMessage_id());
        JSONObject read = serverConversation(301).getJSONObject("read");
        assertTrue(read == null || read.getIntValue("101") < id);
        java.lang.reflect.Field task = ConversationActivity.class.getDeclaredField("pollTask");
        task.setAccessible(true);
        ((Runnable) task.get(screen)).run();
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

    @Test
    public void publicAccountMenusOpenSubMenusUrlsServerEventsAndFillTheInput() throws Exception {
        server.getStore().conversations().add(JSON.parseObject("{\"id\":303,\"name\":\"IT Helpdesk\",\"creator_id\":101,"
                + "\"network_id\":1,\"is_multi_user\":false,\"member_ids\":[101,902],\"ocu_id\":902,"
                + "\"updated_at\":\"2026-12-01T11:00:00.000+08:00\"}"));
        server.getStore().messages().add(JSON.parseObject("{\"id\":5004,\"conversation_id\":303,\"sender_id\":902,"
                + "\"message_type\":\"text_message\",\"body\":\"How can we help?\",\"created_at\":\"2026-12-01T11:00:00.000+08:00\"}"));
        signIn();
        ConversationActivity screen = chat("IT Helpdesk");
        ViewGroup menus = (ViewGroup) screen.findViewById(R.id.conversation_footer_menu_container);
        assertEquals(3, menus.getChildCount());
        menus.getChildAt(1).performClick();
        waitFor(() -> menuEvents().contains("22"));
        menus.getChildAt(2).performClick();
        assertEquals("http://127.0.0.1/portal", shadowOf(screen).getNextStartedActivity().getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        // A second launch of the same screen within a second is dropped (RootActivity.startActivity).
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1001));
        menus.getChildAt(0).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView sub = (ListView) popup.getContentView().findViewById(R.id.conversation_footer_submenu_lv);
        sub.performItemClick(sub.getAdapter().getView(0, null, sub), 0, 0);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(com.welbefen.kit.plugin.web.MXWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/faq", web.getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        sub.performItemClick(sub.getAdapter().getView(1, null, sub), 1, 1);
        waitFor(() -> menuEvents().contains("212"));
        sub.performItemClick(sub.getAdapter().getView(2, null, sub), 2, 2);
        assertEquals("My laptop ", ((TextView) screen.findViewById(R.id.message_content_et)).getText().toString());
        assertTrue(!popup.isShowing());
    }

    /** The menu ids of the server events the helpdesk conversation recorded. */
    private static List<String> menuEvents() {
        List<String> ids = new ArrayList<String>();
        JSONArray events = serverConversation(303).getJSONArray("menu_events");
        for (int i = 0; events != null && i < events.size(); i++) {
            ids.add(events.getJSONObject(i).getString("menu_id"));
        }
        return ids;
    }

}
