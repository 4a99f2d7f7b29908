/*
 * Drives the chat kit's conversation screens under Robolectric against a test server whose store
 * holds conversations and messages, and checks both the screens and that store. Each test signs
 * in, starts every screen from the Intent the previous screen started, and polls with waitFor
 * until asynchronous loads land. The static helpers read and tap conversation rows through the
 * adapter. pickLaunchTeam drives the conversation picker to conversation 302 and counts the
 * messages added to the store. Shared setup such as server, app, start and waitFor comes from
 * ChatTestSupport.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.internal.App2AppBlankActivity;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.im.ConversationCatalogActivity;
import com.welbefen.kit.internal.im.ConversationFileAndImageActivity;
import com.welbefen.kit.internal.im.ConversationFileSearchActivity;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.internal.im.ConversationSettingActivity;
import com.welbefen.kit.internal.im.ConversationSettingQRCodeActivity;
import com.welbefen.kit.internal.im.ConversationVipMessageListActivity;
import com.welbefen.kit.server.Store;
import com.welbefen.kit.ui.chat.MXChatActivity;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import com.welbefen.kit.ui.widget.gallery.ConversationImageDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chat jobs around a conversation: its QR code, VIP messages, categories, sharing into it, its files. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsJobsTest extends ChatTestSupport {

    /** The conversation names a list of conversation rows shows. */
    private static List<String> rowNames(ListView lv) {
        // Each row is built fresh through getView with no recycled view, so every position is read
        // even when the ListView has not laid out its children.
        List<String> names = new ArrayList<String>();
        // The adapter is checked on every pass, so a list with no adapter yet gives an empty list
        // instead of failing.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // A missing row or name view adds null instead of skipping, so an index in the result
            // is always the adapter position of that row.
            TextView name = row == null ? null : (TextView) row.findViewById(R.id.conversation_name);
            names.add(name == null ? null : name.getText().toString());
        }
        return names;
    }

    /** Taps the row with that name and returns the Intent of the screen it starts. */
    private static Intent open(ListView lv, String name) {
        int row = rowNames(lv).indexOf(name);
        // The failure message carries all names currently shown, which makes a wrong or
        // not-yet-loaded name easy to spot.
        assertTrue(name + " in " + rowNames(lv), row >= 0);
        // The row index is also passed as the item id, which is what the list's click listener
        // receives.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        // getNextStartedActivity removes the Intent from the shadow's queue, so a later call sees
        // the next started screen; the cast assumes the list lives in an Activity.
        return shadowOf((Activity) lv.getContext()).getNextStartedActivity();
    }

    /**
     * Builds a text message in the shape the server store keeps, to be added straight to the store
     * before sign-in.
     */
    private static JSONObject message(int id, int conversation, int sender, String body) {
        JSONObject m = new JSONObject();
        m.put("id", id);
        m.put("conversation_id", conversation);
        m.put("sender_id", sender);
        m.put("message_type", "text_message");
        m.put("body", body);
        // The minute is the id minus 4990, so message 5004 gets minute 14 and 5017 gets minute 27;
        // ids must stay between 4990 and 5049 for a valid time.
        m.put("created_at", String.format("2026-12-01T11:%02d:00.000+08:00", id - 4990));
        return m;
    }

    /** The chat screen of the group "Launch team", opened from the chat list. */
    private ConversationActivity launchTeam() throws Exception {
        // The chat list is opened with no Intent, and the test waits until the group's row has
        // loaded before tapping it.
        MXChatActivity list = start(MXChatActivity.class, null);
        ListView lv = (ListView) list.findViewById(R.id.lv_mx_tab_chat);
        waitFor(() -> rowNames(lv).contains("Launch team"));
        return start(ConversationActivity.class, open(lv, "Launch team"));
    }

    @Test
    public void qrCodeScreenShowsTheServersCodeOfTheGroup() throws Exception {
        signIn();
        ConversationActivity chat = launchTeam();
        tap(chat.findViewById(R.id.right_btn_check_person_multi_detail));
        // The settings screen is started from the Intent the detail button queued on the chat
        // screen.
        ConversationSettingActivity settings = start(ConversationSettingActivity.class, shadowOf(chat).getNextStartedActivity());
        tap(settings.findViewById(R.id.conversatin_qrcode_layout));
        ConversationSettingQRCodeActivity qr = start(ConversationSettingQRCodeActivity.class,
                shadowOf(settings).getNextStartedActivity());
        ImageView code = (ImageView) qr.findViewById(R.id.conversation_qr_image);
        // The code image is loaded asynchronously, so the test waits for a bitmap 300 pixels wide
        // instead of asserting at once.
        waitFor(() -> code.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth() == 300);
        // Invites need no confirmation: the plain code shows, without the mask.
        waitFor(() -> qr.findViewById(R.id.conversation_qr_image_mask).getVisibility() == View.GONE);
        assertEquals("Launch team", ((TextView) qr.findViewById(R.id.conversation_name)).getText().toString());
    }

    @Test
    public void vipBarOfAMutedGroupListsTheVipsMessagesAndJumpsToOne() throws Exception {
        JSONObject group = serverConversation(302);
        // Person 103 is put in close_friends, so only 103's messages count as VIP messages in this
        // group.
        group.put("close_friends", new JSONArray(Arrays.<Object>asList(103)));
        // remind_off lists 101, which mutes the group, and the VIP bar is expected only then.
        group.put("remind_off", new JSONArray(Arrays.<Object>asList(101)));
        server.getStore().messages().add(message(5004, 302, 102, "Lunch at noon?"));
        server.getStore().messages().add(message(5005, 302, 103, "Slides are final"));
        // Twelve notes, ids 5006 to 5017, follow the two messages above, so the first page of the
        // chat ends at Note 5017 and the older welcome message is not loaded.
        for (int i = 5006; i < 5018; i++) {
            server.getStore().messages().add(message(i, 302, 102, "Note " + i));
        }
        signIn();
        ConversationActivity chat = launchTeam();
        waitFor(() -> shownTexts(chat).contains("Note 5017"));
        // The welcome message must be off screen here; otherwise the jump at the end would prove
        // nothing.
        assertTrue(!shownTexts(chat).contains("Welcome to the launch team"));
        View bar = chat.findViewById(R.id.vip_message_btn);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        tap(bar);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        ConversationVipMessageListActivity vip = start(ConversationVipMessageListActivity.class, pick);
        ListView lv = (ListView) vip.findViewById(R.id.list);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            shown.add(((ConversationMessage) lv.getAdapter().getItem(i)).getBody_text());
        }
        // The list holds just the VIP messages, newest first: 5005 before 5003.
        assertEquals(Arrays.asList("Slides are final", "Welcome to the launch team"), shown);
        // Tapping position 1 picks the welcome message, and the list screen closes with it as its
        // result.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        assertTrue(vip.isFinishing());
        ConversationMessage picked = (ConversationMessage) shadowOf(vip).getResultIntent()
                .getSerializableExtra("selectedVipMessageResult");
        assertEquals(5003, picked.getMessage_id());
        // Robolectric does not deliver results between activities, so the result Intent is handed
        // back to the chat by hand; the chat then loads around message 5003.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(vip).getResultIntent());
        waitFor(() -> shownTexts(chat).contains("Welcome to the launch team"));
    }

    @Test
    public void mutingAGroupShowsItsVipsWhichAreAddedAndRemovedThere() throws Exception {
        signIn();
        ConversationActivity chat = launchTeam();
        tap(chat.findViewById(R.id.right_btn_check_person_multi_detail));
        ConversationSettingActivity settings = start(ConversationSettingActivity.class, shadowOf(chat).getNextStartedActivity());
        AdapterView<?> vips = (AdapterView<?>) settings.findViewById(R.id.vip_grid);
        // Turning off notifications is what makes the VIP grid appear.
        tap(settings.findViewById(R.id.conversatin_notify_check));
        assertEquals(View.VISIBLE, vips.getVisibility());
        // The grid's first cell holds the add button while the group has no VIPs.
        tap(shownRow(vips, 0).findViewById(R.id.person_add_btn));
        // The click's posted work runs only when the main looper idles, and the picker Intent is
        // queued by that work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        Activity at = start(com.welbefen.kit.internal.im.ConversationAtPersonActivity.class, pick);
        ListView people = (ListView) at.findViewById(R.id.contact_list);
        // Only ContactPeople items are checked; other adapter items are passed over, and only
        // person 103 is clicked.
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            Object p = people.getAdapter().getItem(i);
            if (p instanceof com.welbefen.kit.internal.common.bean.contact.ContactPeople
                    && ((com.welbefen.kit.internal.common.bean.contact.ContactPeople) p).getPerson_id() == 103) {
                people.performItemClick(people.getAdapter().getView(i, null, people), i, i);
            }
        }
        // The picker's result code and Intent are forwarded to settings by hand, as the framework
        // would.
        shadowOf(settings).receiveResult(pick, shadowOf(at).getResultCode(), shadowOf(at).getResultIntent());
        // Success is read from the server's copy of conversation 302, which is updated
        // asynchronously.
        waitFor(() -> serverConversation(302).getJSONArray("close_friends") != null
                && serverConversation(302).getJSONArray("close_friends").contains(103));
        // [Carol, add, remove]: remove shows Carol's delete mark.
        tap(shownRow(vips, 2).findViewById(R.id.person_delete_btn));
        // In delete mode Carol's cell at position 0 shows the delete mark; tapping it must drop
        // 103 from close_friends on the server.
        tap(shownRow(vips, 0).findViewById(R.id.person_del));
        waitFor(() -> !serverConversation(302).getJSONArray("close_friends").contains(103));
    }

    /**
     * Collects the bodies of the chat's messages in list order, passing over adapter items that
     * are not ConversationMessage.
     */
    private static List<String> shownTexts(ConversationActivity chat) {
        List<String> texts = new ArrayList<String>();
        ListView lv = (ListView) chat.findViewById(R.id.listview);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) instanceof ConversationMessage) {
                texts.add(((ConversationMessage) lv.getAdapter().getItem(i)).getBody_text());
            }
        }
        return texts;
    }

    @Test
    public void aCategoryRowOpensItsConversationsToOpenPinAndDelete() throws Exception {
        // Conversation 302 and the new conversation 303 share category "7", so both move out of
        // the top-level chat list into one category row.
        serverConversation(302).put("category_id", "7");
        JSONObject review = JSON.parseObject("{\"id\":303,\"name\":\"Design review\",\"creator_id\":104,\"network_id\":1,"
                + "\"is_multi_user\":true,\"member_ids\":[101,104],\"category_id\":\"7\",\"updated_at\":\"2026-12-01T11:00:00.000+08:00\"}");
        server.getStore().conversations().add(review);
        // A message in 303 gives the new group a last message to show in its row.
        server.getStore().messages().add(message(5018, 303, 104, "Mockups attached"));
        signIn();
        MXChatActivity list = start(MXChatActivity.class, null);
        ListView lv = (ListView) list.findViewById(R.id.lv_mx_tab_chat);
        waitFor(() -> rowNames(lv).contains("Projects"));
        // Launch team is hidden at the top level while the one-to-one chat with Bob Li stays
        // there.
        assertTrue(rowNames(lv).toString(), !rowNames(lv).contains("Launch team") && rowNames(lv).contains("Bob Li"));
        Intent category = open(lv, "Projects");
        // The category row opens its screen with the category id as the extra catalog_id.
        assertEquals("7", category.getStringExtra("catalog_id"));
        ConversationCatalogActivity catalog = start(ConversationCatalogActivity.class, category);
        ListView members = (ListView) catalog.findViewById(R.id.list);
        waitFor(() -> rowNames(members).size() == 2);
        // Both member conversations are listed, Design review first, before any pinning.
        assertEquals("[Design review, Launch team]", rowNames(members).toString());
        Intent chat = open(members, "Launch team");
        // Opening the row passes the whole Conversation object, whose id must be 302.
        assertEquals(302, ((Conversation) chat.getSerializableExtra("conversation_object")).getConversation_id());
        rowMenu(members, "Launch team", R.string.mx_ask_top_conversation);
        // Pinning moves Launch team to the top of the category.
        waitFor(() -> rowNames(members).indexOf("Launch team") == 0);
        rowMenu(members, "Design review", R.string.mx_ask_delete_conversation);
        // Deleting Design review leaves Launch team as the only row.
        waitFor(() -> rowNames(members).equals(Arrays.asList("Launch team")));
    }

    /** Long-presses the row with that name and picks the menu entry with that label. */
    private static void rowMenu(ListView lv, String name, int label) {
        int row = rowNames(lv).indexOf(name);
        // The long-click listener is called directly with a freshly built row view, so no real
        // touch is needed.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(row, null, lv), row, row);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int i = 0; i < items.length; i++) {
            // Entries are matched by the text of the string resource, so the test follows the
            // app's labels; the first match is clicked.
            if (items[i].toString().equals(lv.getContext().getString(label))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(lv.getContext().getString(label) + " not in the menu");
    }

    /**
     * Starts the picker with the Intent the kit built, picks "Launch team" and waits for that many new
     * messages there and for the screen to close.
     */
    private void pickLaunchTeam(Intent intent, int messages) throws Exception {
        // By default the pick counts as done when the picker is finishing.
        pickLaunchTeam(intent, messages, Activity::isFinishing);
    }

    private void pickLaunchTeam(Intent intent, int messages, java.util.function.Predicate<Activity> done) throws Exception {
        // The message count is taken before the picker starts, so only messages sent by this pick
        // are counted.
        int before = server.getStore().messages().size();
        ConversationSelecterActivity picker = start(ConversationSelecterActivity.class, intent);
        ListView targets = (ListView) picker.findViewById(R.id.list);
        // Position 0 is skipped, so the cast to Conversation only meets the rows after it.
        for (int i = 1; i < targets.getAdapter().getCount(); i++) {
            if (((Conversation) targets.getAdapter().getItem(i)).getConversation_id() == 302) {
                targets.performItemClick(targets.getAdapter().getView(i, null, targets), i, i);
            }
        }
        // Both conditions must hold at once: exactly that many new messages and the screen in its
        // expected end state.
        waitFor(() -> server.getStore().messages().size() == before + messages && done.test(picker));
        // With zero messages nothing was sent, so the last stored message is not checked.
        assertTrue(messages == 0 || lastServerMessage().getIntValue("conversation_id") == 302);
    }

    @Test
    public void sharedTextLinksAndPluginMessagesLandInThePickedConversation() throws Exception {
        signIn();
        // A bare Activity stands in for the host app that calls the sharing API.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MXAPI.getInstance(host).shareTextToChat(host, "Minutes are in the wiki");
        // The kit starts the picker through the application context, so its Intent is read from
        // the app's shadow.
        pickLaunchTeam(shadowOf(app).getNextStartedActivity(), 1);
        // Shared text is stored as a share_link message whose description is the text.
        assertEquals("share_link", lastServerMessage().getString("message_type"));
        assertEquals("Minutes are in the wiki", lastServerMessage().getString("description"));

        ShareLink link = new ShareLink();
        link.setTitle("Release notes");
        link.setUrl("http://127.0.0.1/notes");
        // a host that asks for it is offered the way back once the link is shared
        MXAPI.getInstance(host).shareToChat(host, link, "Notes", true);
        // Sharing with the way back first starts App2AppBlankActivity, which in turn starts the
        // picker.
        start(App2AppBlankActivity.class, shadowOf(app).getNextStartedActivity());
        // Here the pick is done once a dialog shows whose positive button names the host, "Back to
        // Notes", built from the name passed above.
        pickLaunchTeam(shadowOf(app).getNextStartedActivity(), 1, picker -> {
            AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
            return back != null && back.isShowing() && "Back to Notes".equals(back.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        });
        assertEquals("Release notes", lastServerMessage().getString("title"));
        assertEquals("http://127.0.0.1/notes", lastServerMessage().getString("url"));

        MXChatPluginMessge plugin = new MXChatPluginMessge("{\"amount\":5}", "red_packet");
        // The plugin message is sent by building the picker Intent directly with the plugin and
        // data type extras.
        pickLaunchTeam(new Intent(app, ConversationSelecterActivity.class).putExtra("MXKIT_PLUGIN_MESSAGE", plugin)
                .putExtra("app2app_data_type", 6), 1);
        assertEquals("plugin_message", lastServerMessage().getString("message_type"));
        // The stored body is JSON text whose key field carries the plugin's key.
        assertEquals("red_packet", JSON.parseObject(lastServerMessage().getString("body")).getString("key"));
    }

    @Test
    public void aRefusedShareShowsTheServersAnswerAndClosesThePicker() throws Exception {
        signIn();
        // 101 is removed from the members of 302, so the server refuses the share.
        serverConversation(302).getJSONArray("member_ids").remove(Integer.valueOf(101));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MXAPI.getInstance(host).shareTextToChat(host, "Minutes are in the wiki");
        // Zero new messages are expected, so the pick waits only for the picker to close.
        pickLaunchTeam(shadowOf(app).getNextStartedActivity(), 0);
        // The toast shows the server's own answer text.
        assertEquals("no such conversation", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes a 40 by 30 JPEG into the app's files folder and returns a file Uri to it for sharing.
     */
    private Uri photo(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void sharedImagesAreUploadedToThePickedConversation() throws Exception {
        signIn();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MXAPI.getInstance(host).shareImageToChat(host, photo("one.jpg"));
        // One shared image gives one image message.
        pickLaunchTeam(shadowOf(app).getNextStartedActivity(), 1);
        assertEquals("image", lastServerMessage().getString("message_type"));
        MXAPI.getInstance(host).shareImagesToChat(host, Arrays.asList(photo("two.jpg"), photo("three.jpg")));
        // Two images give two messages, checked at the last two places in the store.
        pickLaunchTeam(shadowOf(app).getNextStartedActivity(), 2);
        JSONArray all = server.getStore().messages();
        assertEquals("image", all.getJSONObject(all.size() - 2).getString("message_type"));
        assertEquals("image", lastServerMessage().getString("message_type"));
    }

    @Test
    public void filesScreenShowsAnImageAndSearchOpensAFoundFile() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300 by 200 PNG is built with desktop ImageIO; the viewer later checks for that width
        // of 300.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // Of the three posted files only diagram.png is an image, so the image grid below expects
        // exactly one item.
        bobPosts("uploaded_file", "diagram.png", "image/png", png.toByteArray());
        bobPosts("uploaded_file", "plan.txt", "text/plain", "The plan".getBytes("UTF-8"));
        byte[] budget = "Budget: 40k".getBytes("UTF-8");
        bobPosts("uploaded_file", "budget.txt", "text/plain", budget);
        signIn();
        // Room on the storage for the viewer's image and the downloaded file.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // The files screen is opened for conversation 302 through the extra Conversation_id.
        ConversationFileAndImageActivity files = start(ConversationFileAndImageActivity.class,
                new Intent(app, ConversationFileAndImageActivity.class).putExtra("Conversation_id", 302));
        tap(files.findViewById(R.id.conversation_image_btn_layout));
        AdapterView<?> images = (AdapterView<?>) files.findViewById(R.id.conversation_imgae_gridview);
        waitFor(() -> images.getAdapter() != null && images.getAdapter().getCount() == 1);
        // Tapping the single image opens the full-size viewer.
        images.performItemClick(images.getAdapter().getView(0, null, images), 0, 0);
        ConversationImageDetailActivity viewer = start(ConversationImageDetailActivity.class,
                shadowOf(files).getNextStartedActivity());
        ViewGroup pager = (ViewGroup) viewer.findViewById(R.id.view_pager);
        waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 300);

        // The file tab must be shown before the search button opens the search screen.
        tap(files.findViewById(R.id.conversation_file_btn_layout));
        tap(files.findViewById(R.id.search_btn));
        ConversationFileSearchActivity search = start(ConversationFileSearchActivity.class, shadowOf(files).getNextStartedActivity());
        TextView input = (TextView) search.findViewById(R.id.search_input);
        ListView found = (ListView) search.findViewById(R.id.conversation_file_listview);
        // Filtering happens as the text changes, so the results are asserted right away without
        // waiting.
        input.setText("plan");
        assertEquals("plan.txt", ((ConversationMessage) found.getAdapter().getItem(0)).getName());
        input.setText("budget");
        // Footer views are subtracted so that only found files are counted.
        assertEquals(1, found.getAdapter().getCount() - found.getFooterViewsCount());
        assertEquals("budget.txt", ((ConversationMessage) found.getAdapter().getItem(0)).getName());
        // The phone has an app that shows text files.
        android.content.ComponentName textViewer = new android.content.ComponentName("org.example.notes", "org.example.notes.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(textViewer);
        // A VIEW filter for text/plain in the default category lets a view Intent for the
        // downloaded file resolve to the activity added above.
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(textViewer, filter);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        // Not on Wi-Fi: the kit asks before it downloads.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // peekNextStartedActivity waits without taking the Intent off the queue;
        // getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent view = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file the view Intent points at must hold exactly the bytes Bob posted.
        assertArrayEquals(budget, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }
}
