/*
 * Robolectric tests that drive the kit's chat screens and check what they change in the views and
 * in the server's JSON store: the conversation list (MXChatActivity), the chat screen
 * (ConversationActivity), and the settings, search, announcement, management and member screens
 * reached from them. Each test signs in through the inherited ChatTestSupport methods and builds
 * screens with start. It moves on by taking the Intent the previous screen started from its
 * shadow, or by handing a result back with receiveResult or callOnActivityResult. The private
 * helpers read list rows through each ListView's adapter and open long-press menus. The waitFor
 * conditions poll both the shown items and the server's conversations and messages. Tests that
 * alter the store's seeded data do so before signIn.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.im.ConversationAnnounceActivity;
import com.welbefen.kit.internal.im.ConversationAtPersonActivity;
import com.welbefen.kit.internal.im.ConversationManagementActivity;
import com.welbefen.kit.internal.im.ConversationSearchActivity;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.internal.im.ConversationSettingActivity;
import com.welbefen.kit.internal.im.ConversationSettingAllUserActivity;
import com.welbefen.kit.internal.im.ConversationSettingChangeNameActivity;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.chat.MXChatActivity;

import com.welbefen.kit.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The chat jobs: the conversation list, the chat screen and its settings, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ChatTestSupport {

    /**
     * Starts the conversation list with no Intent and holds until at least two named rows exist,
     * the count that the seeded conversations 301 and 302 give. Callers look rows up by name right
     * after this returns, which works only once rows are there.
     */
    private MXChatActivity chatList() throws Exception {
        MXChatActivity list = start(MXChatActivity.class, null);
        waitFor(() -> rowNames(list).size() >= 2);
        return list;
    }

    /**
     * The one ListView that every conversation-list helper below reads its rows from.
     */
    private static ListView listOf(MXChatActivity list) {
        return (ListView) list.findViewById(R.id.lv_mx_tab_chat);
    }

    /**
     * Builds a fresh row for each adapter position, passing null as convertView so no recycled row
     * is reused, and collects the conversation_name text. A position whose row is null or has no
     * name view is skipped. Callers use the returned index as an adapter position, which is only
     * correct while every row before it has a name.
     */
    private static List<String> rowNames(MXChatActivity list) {
        List<String> names = new ArrayList<String>();
        ListView lv = listOf(list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView name = row == null ? null : (TextView) row.findViewById(R.id.conversation_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The view with that id in the list row with that name. */
    private static View rowView(MXChatActivity list, String name, int id) {
        ListView lv = listOf(list);
        // The row is rendered again from the adapter rather than taken from the ListView's
        // children, so the view reflects the adapter's current data even before the list has laid
        // itself out. The name must be present, because nothing here checks the index the way open
        // does.
        return lv.getAdapter().getView(rowNames(list).indexOf(name), null, lv).findViewById(id);
    }

    /** Taps the list row with that name and returns the Intent of the screen it starts. */
    private static Intent open(MXChatActivity list, String name) {
        // performItemClick runs the list's OnItemClickListener with a freshly built row. The
        // Intent is then taken from the shadow's queue of started activities.
        ListView lv = listOf(list);
        int row = rowNames(list).indexOf(name);
        // The failure message lists every current name, so a missing row shows what was there
        // instead.
        assertTrue(name + " in " + rowNames(list), row >= 0);
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getAdapter().getItemId(row));
        // getNextStartedActivity removes the Intent from the queue and returns null when the click
        // started nothing, so each start is returned exactly once.
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * Each call opens a new conversation list as well as the chat screen, so a test that calls it
     * twice builds two lists.
     */
    private ConversationActivity chat(String name) throws Exception {
        return start(ConversationActivity.class, open(chatList(), name));
    }

    /**
     * The text is typed before the tap because the send button only appears once the input holds
     * text.
     */
    private static void send(ConversationActivity screen, String text) {
        type((TextView) screen.findViewById(R.id.message_content_et), text);
        tap(screen.findViewById(R.id.message_send_btn));
    }

    /** Long-presses the shown message with that text and picks the menu entry with that label. */
    private static void pick(ConversationActivity screen, String text, int label) throws Exception {
        // The row index comes from shownTexts, which counts only ConversationMessage items. It
        // matches the adapter position only while no other kind of item comes before the message.
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        int row = shownTexts(screen).indexOf(text);
        assertTrue(text + " in " + shownTexts(screen), row >= 0);
        // The newest dialog is captured before the long press. Waiting until a different dialog
        // becomes the newest keeps a menu left over from an earlier pick from being used.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        lv.getAdapter().getView(row, null, lv).findViewById(R.id.message_text).performLongClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int i = 0; i < items.length; i++) {
            // Entries are matched by the label string resolved through the screen's resources, so
            // the menu's order does not matter.
            if (items[i].toString().equals(screen.getString(label))) {
                shadowOf(menu).clickOnItem(i);
                // Idling the main looper runs the work that the chosen action posted before the
                // caller goes on.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(screen.getString(label) + " not in the menu");
    }

    /** The settings screen of the "Launch team" group, opened from its chat screen's title button. */
    private ConversationSettingActivity groupSettings() throws Exception {
        ConversationActivity screen = chat("Launch team");
        // Group chats use the multi-detail title button. The one-to-one chat in other tests uses
        // right_btn_check_person_detail instead.
        tap(screen.findViewById(R.id.right_btn_check_person_multi_detail));
        // The Intent is consumed here, and the settings screen is built from it.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        return start(ConversationSettingActivity.class, settings);
    }

    /** Clicks the view and builds the screen it starts. */
    private <T extends android.app.Activity> T clickOpens(android.app.Activity from, int view, Class<T> screen) {
        tap(from.findViewById(view));
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class of the started screen is compared before the screen is built, so a wrong
        // navigation fails at this assertion with both class names shown.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /** The list position of the person with that id in a member list screen. */
    private static int personRow(ListView people, int id) {
        // Positions are adapter positions, so any header items are counted. Items that are not
        // ContactPeople are passed over, and the first person with the id wins.
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            Object item = people.getAdapter().getItem(i);
            if (item instanceof ContactPeople && ((ContactPeople) item).getPerson_id() == id) {
                return i;
            }
        }
        throw new AssertionError("person " + id + " not listed");
    }

    private static void confirm() throws Exception {
        // The wait passes as soon as any dialog exists, so callers invoke this right after the
        // action that shows the confirmation, when the newest dialog is that confirmation.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Long-presses the list row with that name and picks the menu entry with that label. */
    private static void rowMenu(MXChatActivity list, String name, int label) throws Exception {
        ListView lv = listOf(list);
        int row = rowNames(list).indexOf(name);
        // Calls the long-click listener directly instead of performLongClick. The newest dialog is
        // then read at once without waiting, so the listener must show its menu before it returns.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(row, null, lv), row,
                lv.getAdapter().getItemId(row));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(list.getString(label))) {
                // Unlike pick, the looper is not idled after the click. Callers use waitFor for
                // the outcome instead.
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(list.getString(label) + " not in the menu");
    }

    /** The texts of the messages the chat screen's list shows. */
    private static List<String> shownTexts(ConversationActivity screen) {
        List<String> texts = new ArrayList<String>();
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        // Reads adapter items rather than views, so it sees what the list holds even if rows are
        // not drawn. Each ConversationMessage adds whatever getBody_text returns.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof ConversationMessage) {
                texts.add(((ConversationMessage) item).getBody_text());
            }
        }
        return texts;
    }

    private static ConversationMessage shownMessage(ConversationActivity screen, String text) {
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            // equals is called on the argument, so a message without body text matches nothing
            // instead of throwing. A null return is handled by callers checking for null before
            // they read fields.
            if (item instanceof ConversationMessage && text.equals(((ConversationMessage) item).getBody_text())) {
                return (ConversationMessage) item;
            }
        }
        return null;
    }

    /** Waits until every message the chat screen shows is sent and known to the server. */
    private static void settled(ConversationActivity screen) throws Exception {
        waitFor(() -> {
            ListView lv = (ListView) screen.findViewById(R.id.listview);
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                Object item = lv.getAdapter().getItem(i);
                // Placeholder and big-placeholder rows are ignored. Any other message keeps the
                // wait going while its send state is not 0, or while serverMessage finds nothing
                // for its id. For example, a just-sent text whose state is already 0 still blocks
                // until the server knows its message id.
                if (item instanceof ConversationMessage && ((ConversationMessage) item).getMessageMode() != ConversationMessage.Mode.PLACE_HOLDER && ((ConversationMessage) item).getMessageMode() != ConversationMessage.Mode.BIG_PLACE_HOLDER
                        && (((ConversationMessage) item).getMessageSendState() != 0
                        || serverMessage(((ConversationMessage) item).getMessage_id()) == null)) {
                    // One unsettled message is enough to make the condition false for this poll.
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void chatListShowsTheSyncedConversationsAndOpensOne() throws Exception {
        signIn();
        MXChatActivity list = chatList();
        // The whole name list goes into the failure message so a missing row can be diagnosed.
        assertTrue(rowNames(list).toString(), rowNames(list).contains("Launch team"));
        assertTrue(rowNames(list).toString(), rowNames(list).contains("Bob Li"));
        Intent started = open(list, "Launch team");
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        // The chat screen is carried in the conversation_object extra. Tapping the group row must
        // hand over conversation 302.
        assertEquals(302, ((Conversation) started.getSerializableExtra("conversation_object")).getConversation_id());
        // Opening reads the unread message: the server's read mark moves to it.
        waitFor(() -> serverConversation(302).getJSONObject("read") != null
                && serverConversation(302).getJSONObject("read").getIntValue("101") == 5003);
    }

    @Test
    public void sendTextIsStoredOnTheServerAndShownInTheChat() throws Exception {
        signIn();
        // The one-to-one row opens conversation 301, as the assertion on conversation_id below
        // confirms.
        Intent chat = open(chatList(), "Bob Li");
        ConversationActivity screen = start(ConversationActivity.class, chat);
        // The send button shows only once something is typed.
        assertTrue(!screen.findViewById(R.id.message_send_btn).isShown());
        send(screen, "See you at ten");
        // The newest server message is polled until its body is the sent text. Only then are its
        // conversation and sender checked.
        waitFor(() -> "See you at ten".equals(lastServerMessage().getString("body")));
        assertEquals(301, lastServerMessage().getIntValue("conversation_id"));
        assertEquals(101, lastServerMessage().getIntValue("sender_id"));
        assertTrue(shownTexts(screen).toString(), shownTexts(screen).contains("See you at ten"));
        // Ends with nothing still sending, so no background send outlives the test.
        settled(screen);
    }

    @Test
    public void severalPeopleFromTheListMakeAGroupOnTheServer() throws Exception {
        signIn();
        MXChatActivity list = chatList();
        // Persons 102 and 103 are picked with no departments. Their ids are also given as the
        // comma-joined user-id buffer, and the department buffer is left empty.
        ContactsResult picked = new ContactsResult();
        List<WBPersonPO> people = new ArrayList<WBPersonPO>();
        for (int id : new int[] {102, 103}) {
            WBPersonPO p = new WBPersonPO();
            p.setId(id);
            people.add(p);
        }
        picked.setPersonResult(people);
        picked.setDepartmentResult(new ArrayList<>());
        picked.setUseridSB(new StringBuffer("102,103"));
        picked.setDeptidSB(new StringBuffer());
        // startNewChat starts the contact picker from the list. The picker's Intent is taken and
        // answered with RESULT_OK and the picked people under result_for_choice.
        MXUIEngine.getInstance().getChatManager().startNewChat(list);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(),
                android.app.Activity.RESULT_OK, new Intent().putExtra("result_for_choice", picked));
        // The chat start is awaited with peekNextStartedActivity, which leaves the Intent queued
        // so that the get below can still take it.
        waitFor(() -> {
            Intent next = shadowOf(list).peekNextStartedActivity();
            return next != null && ConversationActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Conversation created = (Conversation) shadowOf(list).getNextStartedActivity()
                .getSerializableExtra("conversation_object");
        JSONObject onServer = serverConversation(created.getConversation_id());
        assertTrue(onServer.getBooleanValue("is_multi_user"));
        // The JSON text is compared, so the members must be in this exact order: the signed-in
        // user 101 first, then 102 and 103.
        assertEquals("[101,102,103]", onServer.getJSONArray("member_ids").toJSONString());
    }

    @Test
    public void onePersonFromTheListOpensADraftThatTheFirstSendCreates() throws Exception {
        signIn();
        MXChatActivity list = chatList();
        // A single picked person with no id buffers leads to a draft rather than a conversation
        // made on the server.
        ContactsResult picked = new ContactsResult();
        WBPersonPO carol = new WBPersonPO();
        carol.setId(103);
        picked.setPersonResult(new ArrayList<>(java.util.Collections.singletonList(carol)));
        picked.setDepartmentResult(new ArrayList<>());
        MXUIEngine.getInstance().getChatManager().startNewChat(list);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(),
                android.app.Activity.RESULT_OK, new Intent().putExtra("result_for_choice", picked));
        // The draft chat starts straight from the result, so no wait is needed. Its Conversation
        // carries draft as the string "true".
        Intent draft = shadowOf(list).getNextStartedActivity();
        assertEquals("true", ((Conversation) draft.getSerializableExtra("conversation_object")).getDraft());
        // Counting the stored conversations before sending lets the wait below see the one that
        // the first send creates.
        int before = server.getStore().conversations().size();
        ConversationActivity screen = start(ConversationActivity.class, draft);
        send(screen, "Hello Carol");
        waitFor(() -> server.getStore().conversations().size() == before + 1
                && "Hello Carol".equals(lastServerMessage().getString("body")));
        // The new conversation is found through the conversation_id of the message that created
        // it. Its members must be 101 and 103.
        JSONObject created = serverConversation(lastServerMessage().getIntValue("conversation_id"));
        assertEquals("[101,103]", created.getJSONArray("member_ids").toJSONString());
        settled(screen);
    }

    /** Hands the chat screen what the file picker returns for one file, as an original image or not. */
    private static JSONObject pickAndSend(ConversationActivity screen, java.io.File file, boolean originalImage) throws Exception {
        // One path, one name, one original-image flag, one further flag and a count of 1, all for
        // a single file.
        ChoiceItems picked = new ChoiceItems(java.util.Collections.singletonList(file.getPath()),
                java.util.Collections.singletonList(file.getName()), new boolean[] {originalImage}, new boolean[] {false}, 1);
        // The message count before the pick lets the wait see exactly one new message.
        int before = server.getStore().messages().size();
        // callOnActivityResult hands request code 15 straight to the screen's onActivityResult,
        // with the picks under ChoiceItems' canonical class name.
        shadowOf(screen).callOnActivityResult(15, android.app.Activity.RESULT_OK,
                new Intent().putExtra(ChoiceItems.class.getCanonicalName(), picked));
        // Only a dialog that is still showing is answered. An older, dismissed one is left alone.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        if (ask != null && ask.isShowing()) {
            // Off Wi-Fi a file asks first.
            tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        }
        waitFor(() -> server.getStore().messages().size() == before + 1);
        settled(screen);
        // This is the message the pick added, because the count grew by exactly one and settled
        // has waited for the screen.
        return lastServerMessage();
    }

    @Test
    public void pickedFilesAndOriginalImagesAreUploadedInChunksAndSent() throws Exception {
        signIn();
        ConversationActivity screen = chat("Bob Li");
        java.io.File file = new java.io.File(app.getFilesDir(), "report.txt");
        java.io.File photo = new java.io.File(app.getFilesDir(), "photo.jpg");
        // The file gets 70000 bytes of 'x'. The photo gets the first 1000 of those bytes, so its
        // image message must report size 1000.
        byte[] data = new byte[70000];
        java.util.Arrays.fill(data, (byte) 'x');
        java.nio.file.Files.write(file.toPath(), data);
        java.nio.file.Files.write(photo.toPath(), java.util.Arrays.copyOf(data, 1000));
        JSONObject sentFile = pickAndSend(screen, file, false);
        assertEquals("file", sentFile.getString("message_type"));
        assertEquals("report.txt", sentFile.getString("name"));
        // The size reported to the server must equal the file's full length.
        assertEquals(70000, sentFile.getIntValue("size"));
        JSONObject sentImage = pickAndSend(screen, photo, true);
        assertEquals("image", sentImage.getString("message_type"));
        assertTrue(sentImage.getBooleanValue("original_image"));
        assertEquals(1000, sentImage.getIntValue("size"));
        // The conversation's files screen lists the file.
        ConversationSettingActivity settings = clickOpens(screen, R.id.right_btn_check_person_detail, ConversationSettingActivity.class);
        // The files screen is reached from the one-to-one settings, which are opened through
        // right_btn_check_person_detail.
        android.app.Activity files = clickOpens(settings, R.id.conversatin_file_image_layout,
                com.welbefen.kit.internal.im.ConversationFileAndImageActivity.class);
        ListView found = (ListView) files.findViewById(R.id.conversation_file_listview);
        boolean listed = false;
        for (int i = 0; i < found.getAdapter().getCount(); i++) {
            Object item = found.getAdapter().getItem(i);
            // The result is ORed over every item, so the file counts as listed if any
            // ConversationMessage named report.txt appears anywhere.
            listed |= item instanceof ConversationMessage && "report.txt".equals(((ConversationMessage) item).getName());
        }
        assertTrue(listed);
    }

    @Test
    public void aFileSentAfterTheSessionExpiredIsMarkedFailed() throws Exception {
        signIn();
        ConversationActivity screen = chat("Bob Li");
        // Waiting for the seeded reply first lets the initial load finish, so it cannot replace
        // the row that the send adds.
        waitFor(() -> shownTexts(screen).contains("Almost, this afternoon"));
        java.io.File file = new java.io.File(app.getFilesDir(), "minutes.txt");
        java.nio.file.Files.write(file.toPath(), new byte[1000]);
        // Tokens expire only after the chat has loaded, so only requests made from here on meet an
        // expired session.
        server.getStore().expireTokens();
        // The same pick as pickAndSend, without waiting for a server message, since none is
        // expected.
        ChoiceItems picked = new ChoiceItems(java.util.Collections.singletonList(file.getPath()),
                java.util.Collections.singletonList(file.getName()), new boolean[] {false}, new boolean[] {false}, 1);
        shadowOf(screen).callOnActivityResult(15, android.app.Activity.RESULT_OK,
                new Intent().putExtra(ChoiceItems.class.getCanonicalName(), picked));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        if (ask != null && ask.isShowing()) {
            tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        }
        // the upload meets the expired token and the refresh is refused too: the send ends as failed
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        waitFor(() -> {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                Object item = lv.getAdapter().getItem(i);
                if (item instanceof ConversationMessage && "minutes.txt".equals(((ConversationMessage) item).getName())) {
                    // The condition returns at the first row named minutes.txt. It is true only
                    // once that row's send state reads 2, so later rows with the same name are
                    // never checked.
                    return ((ConversationMessage) item).getMessageSendState() == 2;
                }
            }
            return false;
        });
    }

    @Test
    public void aGalleryImageIsCompressedUploadedAndShown() throws Exception {
        signIn();
        ConversationActivity screen = chat("Bob Li");
        java.io.File photo = new java.io.File(app.getFilesDir(), "gallery.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            // A real 40×30 JPEG is written so the screen gets a decodable image.
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        int before = server.getStore().messages().size();
        // Request code 3 with the path array under all_path. Unlike the file pick, no dialog is
        // answered.
        shadowOf(screen).callOnActivityResult(3, android.app.Activity.RESULT_OK,
                new Intent().putExtra("all_path", new String[] {photo.getPath()}));
        waitFor(() -> server.getStore().messages().size() == before + 1);
        assertEquals("image", lastServerMessage().getString("message_type"));
        // A gallery image is sent without the original_image flag.
        assertTrue(!lastServerMessage().getBooleanValue("original_image"));
        settled(screen);
        int id = lastServerMessage().getIntValue("id");
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        // The message's server id must also show up among the screen's items, meaning the local
        // row took the server's id.
        waitFor(() -> {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                Object item = lv.getAdapter().getItem(i);
                if (item instanceof ConversationMessage && ((ConversationMessage) item).getMessage_id() == id) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void longPressRevokesAJustSentMessage() throws Exception {
        signIn();
        ConversationActivity screen = chat("Bob Li");
        send(screen, "Wrong chat, sorry");
        waitFor(() -> "Wrong chat, sorry".equals(lastServerMessage().getString("body")));
        int id = lastServerMessage().getIntValue("id");
        // Waiting until the shown row carries the server id makes the long press act on a message
        // the server knows.
        waitFor(() -> shownMessage(screen, "Wrong chat, sorry") != null
                && shownMessage(screen, "Wrong chat, sorry").getMessage_id() == id);
        pick(screen, "Wrong chat, sorry", R.string.mx_ask_cancel_conversation_message);
        // On the server the message is kept but its type becomes revoked_message. The screen then
        // drops the text.
        waitFor(() -> "revoked_message".equals(serverMessage(id).getString("message_type")));
        waitFor(() -> !shownTexts(screen).contains("Wrong chat, sorry"));
    }

    @Test
    public void longPressCopiesCollectsForwardsAndDeletes() throws Exception {
        signIn();
        ConversationActivity screen = chat("Bob Li");
        waitFor(() -> shownTexts(screen).contains("Hi Alice, are the slides ready?"));
        pick(screen, "Hi Alice, are the slides ready?", R.string.mx_ask_copy_conversation_message);
        // The copied text is read back from the system clipboard.
        assertEquals("Hi Alice, are the slides ready?",
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        pick(screen, "Hi Alice, are the slides ready?", R.string.mx_ask_collection_conversation_message);
        waitFor(() -> server.getStore().messageFavorites.size() == 1);
        // One favourite is stored, pointing at message 5001, the seeded message that has this
        // text.
        assertEquals(5001, server.getStore().messageFavorites.getJSONObject(0).getIntValue("message_id"));
        pick(screen, "Almost, this afternoon", R.string.mx_ask_delete_conversation_message);
        waitFor(() -> !shownTexts(screen).contains("Almost, this afternoon"));
        // Deleting is local only: the text leaves the screen while the server's message 5002 is
        // still a text_message.
        assertEquals("text_message", serverMessage(5002).getString("message_type"));
        pick(screen, "Hi Alice, are the slides ready?", R.string.mx_ask_forward_conversation_message);
        Intent forward = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationSelecterActivity.class.getName(), forward.getComponent().getClassName());
        // The default of -1 makes a missing app2app_data_type extra fail the assertion instead of
        // passing silently.
        assertEquals(5, forward.getIntExtra("app2app_data_type", -1));
        ConversationSelecterActivity picker = start(ConversationSelecterActivity.class, forward);
        ListView targets = (ListView) picker.findViewById(R.id.list);
        // The loop starts at position 1, so position 0 is never tapped. Every Conversation item
        // with id 302 is clicked.
        for (int i = 1; i < targets.getAdapter().getCount(); i++) {
            Object item = targets.getAdapter().getItem(i);
            if (item instanceof Conversation && ((Conversation) item).getConversation_id() == 302) {
                targets.performItemClick(targets.getAdapter().getView(i, null, targets), i, i);
            }
        }
        waitFor(() -> "Hi Alice, are the slides ready?".equals(lastServerMessage().getString("body")));
        // The forwarded copy arrives as a new message in conversation 302, and the picker then
        // finishes.
        assertEquals(302, lastServerMessage().getIntValue("conversation_id"));
        waitFor(picker::isFinishing);
    }

    @Test
    public void settingsRenameTheGroup() throws Exception {
        signIn();
        ConversationSettingChangeNameActivity rename = clickOpens(groupSettings(),
                R.id.conversatin_name_change_layout, ConversationSettingChangeNameActivity.class);
        ((TextView) rename.findViewById(R.id.changed_name)).setText("Launch crew");
        // The title button saves the new name. Conversation 302 on the server must take it, and
        // the screen finishes with the name under Conversation_name.
        tap(rename.findViewById(R.id.title_right_button));
        waitFor(() -> "Launch crew".equals(serverConversation(302).getString("name")));
        waitFor(rename::isFinishing);
        assertEquals("Launch crew", shadowOf(rename).getResultIntent().getStringExtra("Conversation_name"));
    }

    @Test
    public void settingsSwitchesMuteTheGroupOnTheServerAndExitLeavesIt() throws Exception {
        signIn();
        ConversationSettingActivity settings = groupSettings();
        android.widget.Switch notify = (android.widget.Switch) settings.findViewById(R.id.conversatin_notify_check);
        // Notifications start switched on. One tap must add 101 to the server's remind_off list.
        assertTrue(notify.isChecked());
        tap(notify);
        waitFor(() -> serverConversation(302).getJSONArray("remind_off").contains(101));
        // Exiting asks first. After the confirmation, 101 must leave the group's member_ids.
        tap(settings.findViewById(R.id.exit_btn));
        confirm();
        waitFor(() -> !serverConversation(302).getJSONArray("member_ids").contains(101));
    }

    @Test
    public void settingsTopSwitchPinsTheChatFirstInTheList() throws Exception {
        signIn();
        // Built through an ActivityController instead of start, so that the test can pause and
        // resume the list. It is recorded in started alongside the other screens.
        ActivityController<MXChatActivity> tab = Robolectric.buildActivity(MXChatActivity.class).setup();
        started.add(tab);
        MXChatActivity list = tab.get();
        waitFor(() -> rowNames(list).size() >= 2);
        // The row must not already be first, otherwise the final check would prove nothing.
        assertTrue(rowNames(list).toString(), rowNames(list).indexOf("Bob Li") > 0);
        ConversationActivity screen = start(ConversationActivity.class, open(list, "Bob Li"));
        ConversationSettingActivity settings = clickOpens(screen, R.id.right_btn_check_person_detail, ConversationSettingActivity.class);
        android.widget.Switch top = (android.widget.Switch) settings.findViewById(R.id.conversatin_top_check);
        assertTrue(!top.isChecked());
        tap(top);
        // Pausing and resuming the list makes it reload, which is when the pinned chat moves to
        // position 0.
        tab.pause().resume();
        waitFor(() -> rowNames(list).indexOf("Bob Li") == 0);
    }

    /** The group's announcement screen, opened from its settings once they show the announcement. */
    private ConversationAnnounceActivity announcement() throws Exception {
        ConversationSettingActivity settings = groupSettings();
        // The announcement row is opened only after the settings show the seeded notice text.
        waitFor(() -> "Launch on Friday".equals(((TextView) settings.findViewById(
                R.id.ll_mx_group_settings_announce_detail)).getText().toString()));
        ConversationAnnounceActivity announce = clickOpens(settings,
                R.id.rl_mx_conversation_messagae_setting_announce, ConversationAnnounceActivity.class);
        return announce;
    }

    @Test
    public void theCreatorPublishesAnAnnouncement() throws Exception {
        signIn();
        ConversationAnnounceActivity announce = announcement();
        // The same title button is tapped once before the content is set and once after. The
        // confirmation follows the second tap.
        View publish = announce.findViewById(R.id.title_right_button);
        tap(publish);
        ((TextView) announce.findViewById(R.id.et_mx_conversation_announce_content)).setText("Launch moved to Monday");
        tap(publish);
        confirm();
        waitFor(() -> "notice_message".equals(lastServerMessage().getString("message_type")));
        // Publishing sends a notice_message, and the conversation's notice body takes the new
        // text.
        assertEquals("Launch moved to Monday", serverConversation(302).getJSONObject("notice").getString("body"));
        waitFor(announce::isFinishing);
        // The screen hands the text back under Conversation_announce when it finishes.
        assertEquals("Launch moved to Monday", shadowOf(announce).getResultIntent().getStringExtra("Conversation_announce"));
    }

    @Test
    public void aMemberReadsTheAnnouncementButOnlyTheCreatorWritesOne() throws Exception {
        // Making 102 the creator before signIn leaves user 101 a plain member when the settings
        // load.
        serverConversation(302).put("creator_id", 102);
        signIn();
        ConversationAnnounceActivity announce = announcement();
        // A member gets no publish button.
        assertEquals(View.GONE, announce.findViewById(R.id.title_right_button).getVisibility());
        // With no notice left on the server, a fresh settings screen has nothing to open. Tapping
        // the row only shows the permission toast, and no activity is started.
        serverConversation(302).remove("notice");
        ConversationSettingActivity again = groupSettings();
        tap(again.findViewById(R.id.rl_mx_conversation_messagae_setting_announce));
        assertEquals(app.getString(R.string.mx_conversation_announce_modify_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void managementConfirmsInvitesAndTransfersTheAdmin() throws Exception {
        signIn();
        ConversationManagementActivity management = clickOpens(groupSettings(),
                R.id.ll_mx_conversation_messagae_setting_group_mangagement, ConversationManagementActivity.class);
        // One tap on the invite switch must set invite_confirm on the server.
        tap(management.findViewById(R.id.conversatin_invite_check));
        waitFor(() -> serverConversation(302).getBooleanValue("invite_confirm"));
        tap(management.findViewById(R.id.conversatin_admin_right_transfer));
        Intent pick = shadowOf(management).getNextStartedActivity();
        ConversationAtPersonActivity at = start(ConversationAtPersonActivity.class, pick);
        ListView people = (ListView) at.findViewById(R.id.contact_list);
        // Person 102's row is found by id rather than by a fixed position.
        int bob = personRow(people, 102);
        people.performItemClick(people.getAdapter().getView(bob, null, people), bob, bob);
        // The new admin is confirmed first.
        assertTrue(!at.isFinishing());
        // The transfer only finishes the picker after the confirmation is accepted.
        confirm();
        waitFor(at::isFinishing);
        // The picker's result code and Intent are handed back by hand, because activities built
        // separately in Robolectric do not pass results to each other.
        shadowOf(management).receiveResult(pick, shadowOf(at).getResultCode(), shadowOf(at).getResultIntent());
        waitFor(() -> serverConversation(302).getIntValue("creator_id") == 102);
    }

    @Test
    public void listLongPressPinsAndDeletesLocally() throws Exception {
        signIn();
        MXChatActivity list = chatList();
        rowMenu(list, "Bob Li", R.string.mx_ask_top_conversation);
        waitFor(() -> rowNames(list).indexOf("Bob Li") == 0);
        rowMenu(list, "Bob Li", R.string.mx_ask_delete_conversation);
        waitFor(() -> !rowNames(list).contains("Bob Li"));
        // Deleting only removes the row locally: the server still lists 101 among conversation
        // 301's members.
        assertTrue(serverConversation(301).getJSONArray("member_ids").contains(101));
    }

    @Test
    public void searchFindsAMessageAndOpensItsConversation() throws Exception {
        // Five groups found offer "more".
        for (int id = 303; id < 307; id++) {
            // Adds conversations 303 to 306, each holding one text message with id conversation id
            // plus 5700, for example 303 gets message 6003. Together with 302 this gives five
            // conversations whose names contain Launch.
            server.getStore().conversations().add(com.alibaba.fastjson.JSON.parseObject("{\"id\":" + id
                    + ",\"name\":\"Launch prep " + id + "\",\"creator_id\":101,\"network_id\":1,\"is_multi_user\":true,"
                    + "\"member_ids\":[101,102],\"updated_at\":\"2026-12-01T08:00:00.000+08:00\"}"));
            server.getStore().messages().add(com.alibaba.fastjson.JSON.parseObject("{\"id\":" + (id + 5700) + ",\"conversation_id\":"
                    + id + ",\"sender_id\":102,\"message_type\":\"text_message\",\"body\":\"Prep\","
                    + "\"created_at\":\"2026-12-01T08:00:00.000+08:00\"}"));
        }
        signIn();
        ConversationSearchActivity search = clickOpens(chatList(), R.id.search_btn, ConversationSearchActivity.class);
        // A search still running when the field is cleared shows nothing.
        ((TextView) search.findViewById(R.id.search_input)).setText("slides");
        // idleFor runs the main looper's tasks due within 600 ms, which lets the delayed search
        // for slides start.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        ((TextView) search.findViewById(R.id.search_input)).setText("");
        // The real sleep lets a search still running in the background finish. idle then runs
        // whatever it posted, and the message section must still be empty.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.search_result_message)).getChildCount());
        ((TextView) search.findViewById(R.id.search_input)).setText("slides");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        View found = search.findViewById(R.id.search_result_message);
        waitFor(() -> found.findViewById(R.id.search_result_container) != null
                && ((ViewGroup) found.findViewById(R.id.search_result_container)).getChildCount() > 0);
        // The first message result must open conversation 301, where the seeded slides message
        // lives.
        tap(((ViewGroup) found.findViewById(R.id.search_result_container)).getChildAt(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(301, ((Conversation) opened.getSerializableExtra("conversation_object")).getConversation_id());
        // A group name: "more" lists every conversation found, and a row opens it.
        ((TextView) search.findViewById(R.id.search_input)).setText("Launch");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        View groups = search.findViewById(R.id.search_result_conversation);
        waitFor(() -> groups.findViewById(R.id.search_result_container) != null
                && ((ViewGroup) groups.findViewById(R.id.search_result_container)).getChildCount() == 5);
        tap(groups.findViewById(R.id.search_more_btn));
        android.app.Activity all = start(com.welbefen.kit.internal.im.ConversationSearchListActivity.class,
                shadowOf(search).getNextStartedActivity());
        ListView rows = (ListView) all.findViewById(R.id.list);
        // The first row of the full list must open conversation 302.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(302, ((Conversation) shadowOf(all).getNextStartedActivity().getSerializableExtra("conversation_object")).getConversation_id());
    }

    @Test
    public void hostCustomConversationShowsInTheListAndGoesAway() throws Exception {
        // The kit is set up without signing in, so the host's chat list query has no user yet.
        initKit();
        // Before a login the host gets an empty chat list.
        assertTrue(MXUIEngine.getInstance().getChatManager().getChatList(app).isEmpty());
        signIn();
        ActivityController<MXChatActivity> tab = Robolectric.buildActivity(MXChatActivity.class).setup();
        started.add(tab);
        MXChatActivity list = tab.get();
        waitFor(() -> rowNames(list).size() >= 2);
        ChatManager chats = MXUIEngine.getInstance().getChatManager();
        // Both seeded conversations are reported to the host.
        assertEquals(2, chats.queryConversationList(app).size());
        com.welbefen.kit.api.bean.CustomConversationCreater creater = new com.welbefen.kit.api.bean.CustomConversationCreater();
        // The unique key, not the name, identifies the custom conversation in every later call.
        creater.setUniqueKey("tickets");
        creater.setName("Help desk");
        creater.setLastMessage("Ticket 7 closed");
        creater.setLastMessageTime(System.currentTimeMillis());
        chats.createOrUpdateCustomConversation(app, creater);
        // The host's tab container shows the chat tab again: the list reloads what changed.
        tab.pause().resume();
        waitFor(() -> rowNames(list).contains("Help desk"));
        String[] clicked = new String[1];
        // The one-element array lets the lambda record the key it receives. Tapping the row must
        // hand over tickets, not the shown name.
        chats.setCustomConversationClickListener((context, key) -> clicked[0] = key);
        open(list, "Help desk");
        assertEquals("tickets", clicked[0]);
        // An unread count of 3 for user 101 must show as 3 in the row after the reload.
        chats.updateCustomConversationUnreadCount(app, 101, "tickets", 3);
        tab.pause().resume();
        waitFor(() -> "3".equals(((TextView) rowView(list, "Help desk", R.id.sms_num)).getText().toString()));
        chats.updateCustomConversationNotify(app, 101, "tickets", false);
        tab.pause().resume();
        // Muted: a dot and the mute icon instead of the count.
        waitFor(() -> rowView(list, "Help desk", R.id.image_mute).getVisibility() == View.VISIBLE
                && rowView(list, "Help desk", R.id.sms_unread_image).getVisibility() == View.VISIBLE
                && rowView(list, "Help desk", R.id.sms_num).getVisibility() == View.GONE);
        // Removing the conversation makes the row disappear once the list reloads.
        chats.removeCustomConversation(app, 101, "tickets");
        tab.pause().resume();
        waitFor(() -> !rowNames(list).contains("Help desk"));
    }

    @Test
    public void hostHooksPutItsHeaderInTheChatHideTheButtonsAndTakeTheWayBack() throws Exception {
        signIn();
        ChatManager chats = MXUIEngine.getInstance().getChatManager();
        // Set before the chat opens, so the screen builds without the title's detail button.
        chats.setHideHeaderRightButton(true);
        // onInitMessageAdapter returns null. onInitHeaderView places a TextView naming the chat
        // into the controller's header.
        chats.setChatStatesChangeListener(new ChatManager.ChatStatesChangeListener() {
            public com.welbefen.kit.ui.chat.MXChatMessageInterceptor onInitMessageAdapter(Context context,
                    com.welbefen.kit.api.bean.ChatConversation chat) {
                return null;
            }

            public void onInitHeaderView(Context context, com.welbefen.kit.api.bean.ChatConversation chat,
                    com.welbefen.kit.ui.chat.ChatController controller) {
                TextView header = new TextView(context);
                header.setText("Orders of " + chat.getName());
                controller.setHeaderView(header);
            }
        });
        boolean[] back = new boolean[1];
        // The finish listener only records that it ran.
        chats.setOnChatFinishListener(context -> back[0] = true);
        // A chat opened from a contact's page goes back to the host's chat root.
        ConversationActivity screen = start(ConversationActivity.class,
                open(chatList(), "Launch team").putExtra("conversation_back", true));
        // The hook's header becomes the first child of view_header and must read Orders of
        // followed by the chat's name.
        assertEquals("Orders of Launch team", ((TextView) ((ViewGroup) screen.findViewById(R.id.view_header))
                .getChildAt(0)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.right_btn_check_person_multi_detail).getVisibility());
        // With conversation_back set, the back key must call the host's finish listener, and the
        // screen must not finish.
        screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(back[0] && !screen.isFinishing());
    }

    @Test
    public void hostSystemMessageForADraftStoresTheDraftFirst() throws Exception {
        signIn();
        Conversation draft = new Conversation();
        draft.setDraft("true");
        draft.setInterlocutor_user_ids("104");
        draft.setCurrent_user_id(101);
        // The conversation id is taken from the object's own hashCode.
        draft.setConversation_id(draft.hashCode());
        // createSystemMessage must store the draft first. It then has a positive local id, and the
        // database returns it for user 101 with interlocutor ids 104.
        ConversationMessage notice = MXUIEngine.getInstance().getChatManager().createSystemMessage(app, draft, "Dave joined");
        assertTrue(draft.getId() > 0);
        assertEquals("104", DBStoreHelper.getInstance(app).getConversationById(draft.getConversation_id(), 101).getInterlocutor_user_ids());
        // The system message is tied to the draft's conversation id and to user 101.
        assertEquals("system_message", notice.getMessage_type());
        assertEquals(draft.getConversation_id(), notice.getConversation_id());
        assertEquals(101, notice.getCurrent_user_id());
    }

    @Test
    public void hostSharesALinkToAConversation() throws Exception {
        signIn();
        // The list is opened and filled first, as in the other host tests.
        chatList();
        com.welbefen.kit.api.bean.ShareLink link = new com.welbefen.kit.api.bean.ShareLink();
        link.setTitle("Quarterly report");
        link.setUrl("http://127.0.0.1/report");
        boolean[] done = new boolean[1];
        MXUIEngine.getInstance().getChatManager().shareToChatAuto(app, 302, link, new com.welbefen.kit.api.callback.MXJsonCallBack() {
            @Override
            public void onSuccess() {
                // Only success sets the flag, so a failed share never lets the wait below pass.
                done[0] = true;
            }

            @Override
            public void onResult(String result) {
            }

            @Override
            public void onLoading() {
            }

            @Override
            public void onFail(com.welbefen.kit.api.bean.MXError error) {
            }
        });
        waitFor(() -> done[0]);
        // The shared link reaches conversation 302 as a share_link message with the given title.
        assertEquals("share_link", lastServerMessage().getString("message_type"));
        assertEquals("Quarterly report", lastServerMessage().getString("title"));
        assertEquals(302, lastServerMessage().getIntValue("conversation_id"));
    }

    @Test
    public void hostCallStatusIsSentAsAPluginMessageAndShownAsItsCard() throws Exception {
        signIn();
        chatList();
        JSONObject data = new JSONObject();
        data.put("chat_video_creator_id", 101);
        data.put("chat_video_duration", "05:02");
        JSONObject body = new JSONObject();
        body.put("key", "chat_video_status");
        // The data object is stored as a JSON string inside body, so the payload is encoded twice.
        // The server body is parsed again below to read the key.
        body.put("data", data.toJSONString());
        MXUIEngine.getInstance().getChatManager().updateCallMessage(app, 101, 301, "102", body.toJSONString());
        waitFor(() -> "plugin_message".equals(lastServerMessage().getString("message_type")));
        assertEquals("chat_video_status", JSONObject.parseObject(lastServerMessage().getString("body")).getString("key"));
        ConversationActivity screen = chat("Bob Li");
        // At least three shown texts means the call message has joined the two seeded ones.
        waitFor(() -> shownTexts(screen).size() >= 3);
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        View card = null;
        // The loop stops at the first row that has the video status view.
        for (int i = 0; i < lv.getAdapter().getCount() && card == null; i++) {
            card = lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_mx_video_status_name);
        }
        assertNotNull(card);
        // The card shows the resource label, a space, and then the duration 05:02.
        assertEquals(app.getString(R.string.chat_video_status_video_time) + " 05:02", ((TextView) card).getText().toString());
    }

    @Test
    public void atInAGroupPicksAMemberForTheMention() throws Exception {
        signIn();
        ConversationActivity screen = chat("Launch team");
        TextView input = (TextView) screen.findViewById(R.id.message_content_et);
        // Typing @ in the group chat starts the mention picker.
        input.setText("@");
        Intent pick = shadowOf(screen).getNextStartedActivity();
        ConversationAtPersonActivity at = start(ConversationAtPersonActivity.class, pick);
        ListView people = (ListView) at.findViewById(R.id.contact_list);
        // One's own name finds nobody to mention.
        TextView search = (TextView) at.findViewById(R.id.searchName);
        // A search for the current user's own name must show the empty view. Clearing the search
        // must hide it again.
        search.setText("Alice");
        waitFor(() -> at.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        search.setText("");
        waitFor(() -> at.findViewById(R.id.nodata).getVisibility() == View.GONE);
        int bob = personRow(people, 102);
        people.performItemClick(people.getAdapter().getView(bob, null, people), bob, bob);
        // The picker's result is handed back by hand. The input must then hold the mention
        // followed by a trailing space.
        shadowOf(screen).receiveResult(pick, shadowOf(at).getResultCode(), shadowOf(at).getResultIntent());
        waitFor(() -> "@Bob Li ".equals(input.getText().toString()));
        // The send button is tapped directly, because the input already holds the mention text.
        tap(screen.findViewById(R.id.message_send_btn));
        waitFor(() -> "@Bob Li ".equals(lastServerMessage().getString("body")));
        settled(screen);
    }

    @Test
    public void aDraftIsKeptWhenTheChatIsLeft() throws Exception {
        signIn();
        // Built through a controller so the screen can be taken through pause, stop and destroy. A
        // second chat screen for the same conversation must then show the typed text again.
        ActivityController<ConversationActivity> first = Robolectric.buildActivity(ConversationActivity.class,
                open(chatList(), "Bob Li")).setup();
        started.add(first);
        ((TextView) first.get().findViewById(R.id.message_content_et)).setText("Half a thought");
        first.pause().stop().destroy();
        ConversationActivity again = chat("Bob Li");
        assertEquals("Half a thought", ((TextView) again.findViewById(R.id.message_content_et)).getText().toString());
    }

    @Test
    public void membersAreAddedInSettingsAndRemovedByTheCreator() throws Exception {
        // 103 is removed before signIn, so the group starts without that member.
        serverConversation(302).getJSONArray("member_ids").remove(Integer.valueOf(103));
        signIn();
        ConversationSettingActivity settings = groupSettings();
        ContactsResult picked = new ContactsResult();
        WBPersonPO carol = new WBPersonPO();
        carol.setId(103);
        picked.setPersonResult(new ArrayList<>(java.util.Collections.singletonList(carol)));
        picked.setDepartmentResult(new ArrayList<>());
        // Request code 1006 with the picked person adds the member, and the server must then list
        // 103.
        shadowOf(settings).callOnActivityResult(1006, android.app.Activity.RESULT_OK,
                new Intent().putExtra("result_for_choice", picked));
        waitFor(() -> serverConversation(302).getJSONArray("member_ids").contains(103));
        ConversationSettingAllUserActivity all = clickOpens(settings, R.id.conversatin_alluser_layout,
                ConversationSettingAllUserActivity.class);
        ListView people = (ListView) all.findViewById(R.id.contact_list);
        android.widget.EditText search = (android.widget.EditText) all.findViewById(R.id.searchName);
        // A tap on a shown row while a search runs opens that person.
        search.setText("o");
        // runOneTask runs a single queued task of the main looper, leaving the rest of the search
        // work unrun. Row 1 is then tapped, and that tap must start an activity.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        people.performItemClick(people.getAdapter().getView(1, null, people), 1, 1);
        assertNotNull(shadowOf(all).getNextStartedActivity());
        search.setText("Bob");
        // The adapter count minus the footers is the number of person rows. Searching Bob must
        // narrow it to one.
        waitFor(() -> people.getAdapter().getCount() - people.getFooterViewsCount() == 1);
        // The long-click listener is called directly with a null view for position 0. The
        // confirmation then removes person 102.
        people.getOnItemLongClickListener().onItemLongClick(people, null, 0, 0);
        confirm();
        waitFor(() -> !serverConversation(302).getJSONArray("member_ids").contains(102));
        // The removed member is no longer found: "o" finds Carol only.
        search.setText("o");
        waitFor(() -> people.getAdapter().getCount() - people.getFooterViewsCount() == 1);
        // After the removal, the search for o must find person 103 alone.
        assertEquals(103, ((ContactPeople) people.getAdapter().getItem(0)).getPerson_id());
    }

    @Test
    public void peopleAddedToAOneToOneChatStartANewGroupThatOpens() throws Exception {
        signIn();
        ConversationSettingActivity settings = clickOpens(chat("Bob Li"), R.id.right_btn_check_person_detail, ConversationSettingActivity.class);
        android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) settings.findViewById(R.id.mx_gridview);
        // The add button is looked up in the cell at the grid's last position.
        tap(shownRow(grid, grid.getAdapter().getCount() - 1).findViewById(R.id.person_add_btn));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent contacts = shadowOf(settings).getNextStartedActivity();
        ContactsResult picked = new ContactsResult();
        WBPersonPO carol = new WBPersonPO();
        carol.setId(103);
        picked.setPersonResult(new ArrayList<>(java.util.Collections.singletonList(carol)));
        shadowOf(settings).receiveResult(contacts, android.app.Activity.RESULT_OK, new Intent().putExtra("result_for_choice", picked));
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Conversation group = (Conversation) shadowOf(settings).getNextStartedActivity().getSerializableExtra("conversation_object");
        // Adding a person to a one-to-one chat makes a new group of 101, 102 and 103. Conversation
        // 301 keeps only its two members.
        assertTrue(group.isMultiUser());
        assertEquals("[101,102,103]", serverConversation(group.getConversation_id()).getJSONArray("member_ids").toJSONString());
        assertEquals("[101,102]", serverConversation(301).getJSONArray("member_ids").toJSONString());
    }

    @Test
    public void aRefusedMessageShowsAsFailedAndIsResent() throws Exception {
        signIn();
        ConversationActivity screen = chat("Bob Li");
        // The first load from the database replaces the shown messages: it is done before sending.
        waitFor(() -> shownTexts(screen).contains("Almost, this afternoon"));
        JSONArray members = serverConversation(301).getJSONArray("member_ids");
        // Without 101 among 301's members, the send comes back with state 2. The member is added
        // back before the resend.
        members.remove(Integer.valueOf(101));
        send(screen, "Are you there?");
        waitFor(() -> shownMessage(screen, "Are you there?") != null
                && shownMessage(screen, "Are you there?").getMessageSendState() == 2);
        members.add(101);
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        // The index from shownTexts is used as the adapter position. The message_state view is
        // visible on the failed row, and tapping it resends.
        View state = shownRow(lv, shownTexts(screen).indexOf("Are you there?")).findViewById(R.id.message_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        tap(state);
        waitFor(() -> "Are you there?".equals(lastServerMessage().getString("body")));
        settled(screen);
    }

    @Test
    public void aBusinessCardIsSentAsAContactCardPluginMessage() throws Exception {
        signIn();
        ConversationActivity screen = chat("Bob Li");
        ContactsResult picked = new ContactsResult();
        WBPersonPO carol = new WBPersonPO();
        carol.setId(103);
        carol.setName("Carol Wang");
        picked.setPersonResult(new ArrayList<>(java.util.Collections.singletonList(carol)));
        // Request code 9994, with the picked person and callbackIndex contact_card.
        shadowOf(screen).callOnActivityResult(9994, android.app.Activity.RESULT_OK,
                new Intent().putExtra("result_for_choice", picked).putExtra("callbackIndex", "contact_card"));
        waitFor(() -> "plugin_message".equals(lastServerMessage().getString("message_type")));
        JSONObject body = JSONObject.parseObject(lastServerMessage().getString("body"));
        assertEquals("contact_card", body.getString("key"));
        // The plugin data is a JSON string of its own, and it carries personID 103.
        assertEquals(103, JSONObject.parseObject(body.getString("data")).getIntValue("personID"));
        settled(screen);
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        boolean shown = false;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is rendered and its name view checked, so the card counts as shown if any
            // row names the person.
            TextView name = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.name);
            shown |= name != null && "Carol Wang".equals(name.getText().toString());
        }
        assertTrue(shown);
    }

    @Test
    public void olderMessagesLoadAPageAtATimeWhenScrolledToTheTop() throws Exception {
        for (int i = 1; i <= 12; i++) {
            JSONObject m = new JSONObject();
            // Twelve newer messages, 6001 to 6012, with minutes running from 11 to 22.
            m.put("id", 6000 + i);
            m.put("conversation_id", 301);
            m.put("sender_id", 102);
            m.put("message_type", "text_message");
            m.put("body", "Note " + i);
            m.put("created_at", "2026-12-01T11:" + (10 + i) + ":00.000+08:00");
            server.getStore().messages().add(m);
        }
        signIn();
        ConversationActivity screen = chat("Bob Li");
        waitFor(() -> shownTexts(screen).contains("Note 12"));
        // The newest note shows while the older seeded message does not, so the first page stops
        // before it.
        assertTrue(shownTexts(screen).toString(), !shownTexts(screen).contains("Hi Alice, are the slides ready?"));
        ListView lv = (ListView) screen.findViewById(R.id.listview);
        lv.setSelection(0);
        // Selecting position 0 and reporting an idle scroll state to the list's scroll listener
        // acts as reaching the top. The older message must then load.
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> shownTexts(screen).contains("Hi Alice, are the slides ready?"));
    }
}
