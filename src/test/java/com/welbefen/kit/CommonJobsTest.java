/*
 * Drives the kit's shared screens and services end to end under Robolectric, against the test
 * server whose data store the tests both seed and read back. Each test signs a user in, or only
 * initialises the kit. It then works a screen by tapping views, clicking list rows and answering
 * dialogs, and checks both what the screen hands back and what the server stored. A screen the kit
 * opens from a host activity is taken from that host's shadow and rebuilt with the kit's own
 * Intent. List contents are read by inflating each adapter row and joining its visible texts.
 * Tests that change seed data or static state put it back in finally blocks, because the store and
 * the seed users outlast a single test.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXResponse;
import com.welbefen.kit.internal.common.DebugActivity;
import com.welbefen.kit.internal.common.DownloadedFileActivity;
import com.welbefen.kit.internal.common.EditAccountChangeItemActivity;
import com.welbefen.kit.internal.common.GalleryActivity;
import com.welbefen.kit.internal.common.GalleryGroupActivity;
import com.welbefen.kit.internal.common.GroupActivity;
import com.welbefen.kit.internal.common.GroupMembersActivity;
import com.welbefen.kit.internal.common.GroupSelectActivity;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.MXCollectionSearchActivity;
import com.welbefen.kit.internal.common.NetFileActivity;
import com.welbefen.kit.internal.common.OnlineFileActivity;
import com.welbefen.kit.internal.common.SystemMeActivity;
import com.welbefen.kit.internal.common.SystemWebViewActivity;
import com.welbefen.kit.internal.common.UICustomActivity;
import com.welbefen.kit.internal.common.WaitForCallActivity;
import com.welbefen.kit.internal.common.bean.CallRemindContact;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.view.ImageViewPager;
import com.welbefen.kit.internal.common.view.TabSwitcher;
import com.welbefen.kit.internal.contact.ContactDetailActivity;
import com.welbefen.kit.internal.contact.WorkCircleMyFileActivity;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.filepicker.FilePickerActivity;
import com.welbefen.kit.internal.qr.CaptureActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.web.WebManager;
import com.welbefen.kit.ui.widget.FontStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The common jobs: favourites, uploaded and downloaded files, downloads and uploads, pickers, the image
 * viewer, groups, networks, account screens, caller-ID data, dial-back, web login, QR scan.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonJobsTest extends KitTestSupport {

    /** A ToastCallBack that keeps what the kit hands back. */
    static class Result extends ToastCallBack {
        /**
         * Holds the payload of a success or the error object itself, so a caller tells the two
         * apart with instanceof. It is volatile so that a write made on a callback thread is seen
         * by the polling loop in await.
         */
        volatile Object value;
        /**
         * Set after value in both callbacks. Because both fields are volatile, a reader that sees
         * done as true also sees the value written before it.
         */
        volatile boolean done;

        /**
         * Passes the context through to ToastCallBack, whose own behaviour is kept for anything
         * this class does not override.
         */
        Result(android.content.Context context) {
            super(context);
        }

        @Override
        public void onSuccess(MXResponse response) {
            // Keeps only response.getData(), not the whole response. Callers therefore cast
            // straight to the payload type, for example a List of ids after an upload or a
            // JSONObject after adding a favourite.
            value = response.getData();
            done = true;
        }

        @Override
        public void onError(com.welbefen.kit.api.bean.MXError error) {
            // Stores the MXError in the same field a success uses. A test that casts value to a
            // payload type without checking will fail with a ClassCastException rather than a
            // clear assertion.
            value = error;
            done = true;
        }
    }

    /** The host's screen that calls the kit. */
    private Activity host;

    /**
     * Builds a fresh host activity on every call and replaces host. startedByKit reads from that
     * host, so api() must be called before the kit call that opens a screen. A second call would
     * lose any Intent that was started from the first host.
     */
    private MXAPI api() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        return MXAPI.getInstance(host);
    }

    /** Starts the activity the kit just asked the host's screen for, with the kit's own Intent. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T startedByKit() throws Exception {
        // getNextStartedActivity removes the Intent from the shadow's queue, so each Intent is
        // consumed once. If the kit started nothing, this is null and the next line throws.
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Resolves the target class from the component name the kit set. This is why the Intent
        // must name an explicit component and not just an action.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Builds the activity with the kit's own Intent so its extras reach onCreate just as they
        // would on a device. setup() runs the lifecycle through to resumed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts every row of a list shows. */
    private static String rows(AdapterView<?> list) {
        // Joins the visible text of every row, with each text followed by a bar. For example, a
        // row holding the TextViews "A" and "B" adds "A|B|". Tests use the result both for
        // contains checks and as the message of a failed assertion.
        StringBuilder sb = new StringBuilder();
        Adapter adapter = adapter(list);
        // The null check on the adapter makes this give an empty string before a list has its
        // adapter. The network list test depends on that while it waits.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row on each call, so the texts
            // come from the data rather than from views already on screen. AdapterView is a
            // ViewGroup, so the cast always holds.
            View row = adapter.getView(i, null, (ViewGroup) list);
            if (row != null) {
                texts(row, sb);
            }
        }
        return sb.toString();
    }

    /** The row of the list that shows the text, or -1. */
    private static int position(AdapterView<?> list, String text) {
        // Gives the index of the first row whose joined text contains the text, using a substring
        // match. This is why callers add the trailing bar, as in "Reading 1|": without it,
        // "Reading 1" would also match "Reading 10" through "Reading 21". There is no null check
        // on the adapter, so this must only be called once the list has an adapter.
        for (int i = 0; i < adapter(list).getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            // A new builder for each row keeps one row's text from running into the next, so a
            // match can never span two rows.
            texts(adapter(list).getView(i, null, (ViewGroup) list), sb);
            if (sb.toString().contains(text)) {
                return i;
            }
        }
        // The index is in the wrapped adapter. ListView.performItemClick counts header rows, so
        // callers that click through a ListView with headers add getHeaderViewsCount to this
        // value.
        return -1;
    }

    /** The list's own adapter, without the header and footer rows. */
    private static Adapter adapter(AdapterView<?> list) {
        // A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter.
        // Unwrapping it means counts and indexes cover only the data rows, so the "== 20" checks
        // in the paging test count data rows alone.
        Adapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static void texts(View v, StringBuilder sb) {
        // Only visible TextViews count. Buttons, EditTexts and CheckBoxes are TextViews too, so
        // their labels appear in the joined text as well.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append('|');
        } else if (v instanceof ViewGroup) {
            // Walks child views depth first, so texts come out in layout order within a row.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private Object await(Result result) throws Exception {
        // Blocks the test thread on the done flag through waitFor, then hands back whatever the
        // callback stored, whether that is a payload or an MXError.
        waitFor(() -> result.done);
        return result.value;
    }

    /** Uploads a file through the kit's file service; gives back its server id. */
    @SuppressWarnings("unchecked")
    private int upload(String name, byte[] data) throws Exception {
        // The file is written into the app's cache directory under the given name. That name is
        // the one the lists later show, so tests search rows by it.
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), data);
        Result result = new Result(app);
        new FileApi().uploadFile(f.getPath(), result);
        // The upload's payload is a list of strings. The first one has the form
        // "uploaded_file:<id>", so "uploaded_file:42" yields 42 after the prefix is cut off. Only
        // the first id is used.
        List<String> ids = (List<String>) await(result);
        return Integer.parseInt(ids.get(0).substring("uploaded_file:".length()));
    }

    /** A kit web page of the stand-in's portal. */
    private WebView page() {
        // Opens the kit's web activity at the portal's index page through the launch-URL extra.
        // The WebView is then the first child of the screen's webview container.
        Activity page = Robolectric.buildActivity(MXWebActivity.class, new Intent(app, MXWebActivity.class)
                .putExtra("MXKIT_WEB_LAUNCH_URL", serverHost + "/portal/index.html")).setup().get();
        return (WebView) ((ViewGroup) page.findViewById(R.id.webview_container)).getChildAt(0);
    }

    /** Calls the kit's JS API from the page, as the page's script does. */
    private static void exec(WebView view, String service, String action, String args) throws Exception {
        // The page's script reaches native code through the JavaScript interface registered under
        // "_cordovaNative". Robolectric's shadow keeps each registered interface, so the test can
        // call it directly with no JavaScript engine.
        Object bridge = shadowOf(view).getJavascriptInterface("_cordovaNative");
        // The bridge's exec takes service, action, callback id and a JSON array of arguments, all
        // as strings. It is looked up by reflection because its class is not visible here.
        java.lang.reflect.Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        // Needed when the bridge's class is not public, even though the method itself is public.
        exec.setAccessible(true);
        // The callback id joins service, action and System.nanoTime(), so two calls to the same
        // action still get different ids and their answers to the page cannot be mixed up.
        exec.invoke(bridge, service, action, service + action + System.nanoTime(), args);
    }

    @Test
    public void favouriteAddedFromAWebPageIsListedAndDeleted() throws Exception {
        // Signs in first, because the favourites API and the web bridge act for the signed-in
        // user.
        assertEquals("success", login("alice", "alice123").outcome);
        // The page saves one link favourite with a title and a URL. The args string is the JSON
        // array the page's script would pass.
        exec(page(), "Share", "saveToFavorite", "[{\"title\":\"Quarterly report\",\"url\":\"http://127.0.0.1/q3\"}]");
        // Waits on the server's store rather than on the page, because the save is confirmed only
        // once the server holds the URL.
        waitFor(() -> server.getStore().messageFavorites.toString().contains("http://127.0.0.1/q3"));

        api().viewFavorite();
        Activity screen = startedByKit();
        AdapterView<?> list = screen.findViewById(R.id.list);
        waitFor(() -> position(list, "Quarterly report") >= 0);

        // Calls the long-click listener directly with a null view and the wrapped-adapter index.
        // The listener gets that index unchanged, so no header offset is added here.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, "Quarterly report"), 0);
        // The long press asks for confirmation in an AlertDialog. Only the positive button sends
        // the deletion.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        // The row disappears only after the deletion round trip, so this waits before the store
        // check below.
        waitFor(() -> position(list, "Quarterly report") < 0);
        assertFalse(server.getStore().messageFavorites.toString().contains("http://127.0.0.1/q3"));
    }

    @Test
    public void favouritesPageOnAtTheBottomAndALinkOpensInTheWebView() throws Exception {
        assertEquals("success", login("carol", "carol123").outcome);
        // Keeps the server id of each favourite in the order they were added, so ids.get(0) is
        // "Reading 1".
        List<Integer> ids = new ArrayList<Integer>();
        // Twenty-one favourites is one more than the first page holds. With newest first, the
        // first page shows "Reading 21" down to "Reading 2", and "Reading 1" arrives only with the
        // second page.
        for (int i = 1; i <= 21; i++) {
            Result added = new Result(app);
            new CollectionApi().addCollectionByLink(0, "Reading " + i, "http://127.0.0.1/read/" + i, null, added);
            // The payload of addCollectionByLink is the new favourite as a JSONObject, and its
            // "id" is what deleteCollection takes later.
            ids.add(((JSONObject) await(added)).getIntValue("id"));
        }
        api().viewFavorite();
        Activity screen = startedByKit();
        ListView list = screen.findViewById(R.id.list);
        waitFor(() -> adapter(list).getCount() == 20);
        assertEquals(-1, position(list, "Reading 1|"));
        // Selects the last of the 20 loaded rows. Idling the main looper then lets the list lay
        // out at that position.
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not scroll by itself, so the test fires the idle scroll state through
        // the listener the list registered. That is the event that asks for the next page.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> adapter(list).getCount() == 21);
        int oldest = position(list, "Reading 1|");
        // The oldest favourite lands at index 20, after the 20 rows of the first page, which
        // confirms the second page was appended rather than replacing the first.
        assertEquals(20, oldest);

        // The list here has no header rows, so the wrapped-adapter index is also the list
        // position.
        list.performItemClick(null, oldest, 0);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(MXWebActivity.class.getName(), web.getComponent().getClassName());
        // A link favourite opens in the kit's web activity with the favourite's URL as its launch
        // URL.
        assertEquals("http://127.0.0.1/read/1", web.getStringExtra("MXKIT_WEB_LAUNCH_URL"));

        // Favourites deleted back to back each go, more of them than the kit sends at once.
        List<Result> deletions = new ArrayList<Result>();
        // Starts all seven deletions before awaiting any of them, so several requests are in
        // flight at once.
        for (int id : ids.subList(0, 7)) {
            Result deleted = new Result(app);
            new CollectionApi().deleteCollection(id, deleted);
            deletions.add(deleted);
        }
        for (Result deleted : deletions) {
            // The value is passed as the assertion message, so a failure shows the error that came
            // back.
            assertFalse(String.valueOf(await(deleted)), deleted.value instanceof com.welbefen.kit.api.bean.MXError);
        }
        for (int i = 1; i <= 7; i++) {
            // The closing quote ends the match at the end of the URL inside the stored JSON.
            // Without it, "read/1" would also match the still-present "read/10" to "read/19", and
            // the check for 1 would fail.
            assertFalse(server.getStore().messageFavorites.toString().contains("http://127.0.0.1/read/" + i + "\""));
        }
    }

    @Test
    public void favouriteOfAChatMessageIsFoundBySearch() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        Result added = new Result(app);
        // Favourites the chat message with id 5001 from the seed data. The payload is a JSONObject
        // only on success, which the next line checks.
        new CollectionApi().addCollectionByMessage(5001, added);
        assertTrue(String.valueOf(await(added)), added.value instanceof JSONObject);
        Result other = new Result(app);
        // A second favourite whose text does not contain the search word, used to show that the
        // search actually filters.
        new CollectionApi().addCollectionByLink(0, "Lunch menu", "http://127.0.0.1/menu", null, other);
        await(other);

        api().viewFavorite();
        Activity favourites = startedByKit();
        // The search button starts the search screen from the favourites activity, so its Intent
        // is taken from that activity's shadow and not from host.
        tap(favourites.findViewById(R.id.search_btn));
        Intent intent = shadowOf(favourites).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(MXCollectionSearchActivity.class, intent).setup().get();
        EditText input = search.findViewById(R.id.search_input);
        input.setText("slides");
        // The search runs when the editor action IME_ACTION_SEARCH arrives, not while the text
        // changes.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AdapterView<?> list = search.findViewById(R.id.list);
        waitFor(() -> adapter(list).getCount() > 0);
        assertTrue(rows(list), rows(list).contains("Hi Alice, are the slides ready?"));
        // The link favourite must not be among the results, so the list holds only matches.
        assertFalse(rows(list).contains("Lunch menu"));
        // the user deletes the last letter, types it back and searches again
        input.setText("slide");
        // The two setText calls reproduce deleting and retyping the last letter. The search that
        // follows must still return the message.
        input.setText("slides");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> adapter(list).getCount() > 0, 5000);
        assertTrue(rows(list), rows(list).contains("Hi Alice, are the slides ready?"));
    }

    @Test
    public void circlePostFavouritedFromItsMenuOpensItsThreadFromTheFavourites() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        com.welbefen.kit.api.internal.NativeOperation thread = new com.welbefen.kit.api.internal.NativeOperation();
        thread.construct("native://showThread?1");
        // Called only to create host, because the invoker needs an activity to start the thread
        // screen from.
        api();
        com.welbefen.kit.api.internal.NativeOperationInvoker.getInstance().handleNativeInvoke(host, thread, null);
        Activity detail = startedByKit();
        // The thread screen hides its first-loading view once the thread has arrived. The buttons
        // are tapped only after that.
        waitFor(() -> detail.findViewById(R.id.firstloading).getVisibility() == View.GONE);
        tap(detail.findViewById(R.id.comment_btn));
        // The comment button shows a popup whose "more" container opens a second, option popup.
        // Both popups are reached through private fields of the activity.
        tap(popup(detail, "commentPopup").findViewById(R.id.more_container));
        // Looks up a string resource id as a view id. This only finds the item if the option menu
        // gives its item view that numeric id.
        tap(popup(detail, "optionPopMenu").findViewById(R.string.circle_quick_comment_id_collection));
        // Waits until the store holds a favourite whose content includes the thread's native URL.
        waitFor(() -> server.getStore().messageFavorites.toString().contains("native://showThread?1"));

        api().viewFavorite();
        Activity favourites = startedByKit();
        AdapterView<?> list = favourites.findViewById(R.id.list);
        waitFor(() -> position(list, "Welcome to the work circle") >= 0);
        list.performItemClick(null, position(list, "Welcome to the work circle"), 0);
        Intent opened = shadowOf(favourites).getNextStartedActivity();
        // Opening the favourite starts the same activity class that showed the thread, so a circle
        // favourite goes back to its thread.
        assertEquals(detail.getClass().getName(), opened.getComponent().getClassName());
        // The Intent carries the message as a serializable extra, and its item's thread id must be
        // 1, the thread that was favourited.
        assertEquals(1, ((com.welbefen.kit.internal.common.bean.circle.MessagePO) opened.getSerializableExtra("message")).getMessageItemPO().getThread_id());
    }

    private static View popup(Activity screen, String field) throws Exception {
        // getDeclaredField looks only at the activity's own class, so the popup field must be
        // declared there and not inherited from a superclass.
        Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        // Gives the popup's content view, where the test finds the buttons to tap. The field must
        // already hold a PopupWindow, which means the popup must have been created before this
        // call.
        return ((android.widget.PopupWindow) f.get(screen)).getContentView();
    }

    @Test
    public void changedPasswordSignsInAndAnEmptyOrMismatchedFormSendsNothing() throws Exception {
        assertEquals("success", login("carol", "carol123").outcome);
        // Opens the change-password screen from a fresh host. The kit starts it, so it is taken
        // with startedByKit.
        api().changePassword(host);
        Activity screen = startedByKit();
        // Saving with every field empty must stop at the first check. Idling runs the toast so its
        // text can be read.
        tap(screen.findViewById(R.id.save_btn_layout));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.mx_toast_please_input_old_pwd), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.oldPwd)).setText("carol123");
        ((EditText) screen.findViewById(R.id.newPwd)).setText("carol456");
        ((EditText) screen.findViewById(R.id.newPwdConfirm)).setText("carol457");
        tap(screen.findViewById(R.id.save_btn_layout));
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog was shown, so the mismatched form never got as far as sending a request.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.mx_toast_please_input_pwd_not_same), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.newPwdConfirm)).setText("carol456");
        // With the two new passwords matching, the save goes to the server and the screen finishes
        // when the call returns.
        tap(screen.findViewById(R.id.save_btn_layout));
        try {
            waitFor(screen::isFinishing);
            // Checks the password the server now holds for the user, not only that the screen
            // closed.
            assertEquals("carol456", server.getStore().userBy("login_name", "carol").getString("password"));
        } finally {
            // The seed user is shared by every test of this run.
            server.getStore().userBy("login_name", "carol").put("password", "carol123");
        }
    }

    @Test
    public void editedNameIsSavedAndHandedBack() throws Exception {
        assertEquals("success", login("bob", "bob123").outcome);
        Intent intent = new Intent(app, EditAccountChangeItemActivity.class);
        // The "edit_item" extra selects which account field this screen edits. The item value is
        // the current name shown in the field.
        intent.putExtra("edit_item", "name");
        intent.putExtra("item_name", "Name");
        intent.putExtra("item_value", "Bob Li");
        Activity screen = Robolectric.buildActivity(EditAccountChangeItemActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.item)).setText(" Robert Li ");
        tap(screen.findViewById(R.id.title_right_button));
        try {
            // The screen finishes after the server accepts the change. Only then are the result
            // and the caches checked.
            waitFor(screen::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // The returned value, the cached identity and the server's record all hold the name
            // with the spaces trimmed, so trimming happens before the request is sent.
            assertEquals("Robert Li", shadowOf(screen).getResultIntent().getStringExtra("change_value"));
            assertEquals("Robert Li", CacheManager.getInstance().getUserAccount().getCurrentIdentity().getName());
            assertEquals("Robert Li", server.getStore().userBy("login_name", "bob").getString("name"));
        } finally {
            // Puts the seed user's name back, because the seed data is shared by later tests.
            server.getStore().userBy("login_name", "bob").put("name", "Bob Li");
        }
    }

    @Test
    public void pendingRequestIsApprovedFromTheDialog() throws Exception {
        // A pending join request with id 591. approver_id 101 must match the signed-in user for
        // the approval to apply.
        JSONObject request = JSONObject.parseObject("{\"id\": 591, \"type\": \"join_group\", \"group_id\": 12,"
                + " \"requester_id\": 103, \"approver_id\": 101, \"state\": \"pending\"}");
        // Adds the same JSONObject the test keeps in request. A change the server makes to the
        // stored request is therefore visible through that variable.
        server.getStore().seed.getJSONArray("pending_requests").add(request);
        assertEquals("success", login("alice", "alice123").outcome);
        api();
        final boolean[] confirmed = new boolean[1];
        // The dialog takes the host, a runnable it calls once the request is confirmed, the
        // request id 591 and a second argument of 0.
        RequestConfirmDialog dialog = new RequestConfirmDialog(host, () -> confirmed[0] = true, 591, 0);
        dialog.show();
        tap(dialog.findViewById(R.id.approve_btn));
        // Waits for the confirmation callback, which runs only after the approval round trip.
        waitFor(() -> confirmed[0]);
        assertFalse(dialog.isShowing());
        // The state read here is on the very object in the store, so it shows what the server
        // recorded.
        assertEquals("approved", request.getString("state"));
    }

    @Test
    public void uploadedFileIsListedUnderMyFilesUnfollowedFollowedAgainAndDeleted() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        // The uploaded file's server id is used for the follow checks and for the final check that
        // its bytes are gone.
        int id = upload("plan.txt", "the plan".getBytes("UTF-8"));

        api().viewUploadedFile();
        Activity screen = startedByKit();
        AdapterView<?> list = screen.findViewById(R.id.xlist);
        // The uploaded-files list is an xlist. The row appears once the list has loaded from the
        // server.
        waitFor(() -> rows(list).contains("plan.txt"));

        // The file starts out followed by the uploader.
        assertTrue(followedByMe(id).isIs_followed_by());
        Result unfollowed = new Result(app);
        new FileApi().followFile(id, false, unfollowed);
        await(unfollowed);
        // Once unfollowed, the file is missing from the first page of followed files, so
        // followedByMe gives null.
        assertNull(followedByMe(id));
        Result followed = new Result(app);
        new FileApi().followFile(id, true, followed);
        await(followed);
        assertTrue(followedByMe(id).isIs_followed_by());

        // Long-presses a freshly inflated row view rather than one on screen. This works because
        // the row view itself handles the long press, and it is handled once the main looper is
        // idled.
        adapter(list).getView(position(list, "plan.txt"), null, (ViewGroup) list).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long press opens a popup menu kept in the private field "popMenu", whose delete
        // button removes the file.
        tap(popup(screen, "popMenu").findViewById(R.id.delete_btn));
        waitFor(() -> position(list, "plan.txt") < 0);
        // Deleting removes the file's bytes from the server's store, not just the row.
        assertFalse(server.getStore().uploadedBytes.containsKey(id));
    }

    /** The file with that id on the first page of the files I follow, or null. */
    @SuppressWarnings("unchecked")
    private FilePO followedByMe(int id) throws Exception {
        Result mine = new Result(app);
        // Asks for files followed by the current user, passing -1 for the three other filters and
        // 1 for the page. A file that is followed but not on page 1 also gives null.
        new FileApi().getFileList(FileQueryType.FILE_FOLLOW_BY_ME, -1, -1, -1, 1, mine);
        for (FilePO file : (List<FilePO>) await(mine)) {
            // Ids are compared as ints, so the id parsed in upload must match the FilePO's id
            // exactly.
            if (file.getId() == id) {
                return file;
            }
        }
        return null;
    }

    @Test
    public void workCircleFilePickerHandsBackTheChosenFile() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        int id = upload("budget.xls", "numbers".getBytes("UTF-8"));
        // The work circle file picker is opened directly, not through the kit's API.
        Activity screen = Robolectric.buildActivity(NetFileActivity.class).setup().get();
        AdapterView<?> list = screen.findViewById(R.id.xlist);
        waitFor(() -> position(list, "budget.xls") >= 0);
        int row = position(list, "budget.xls");
        // performItemClick on a ListView counts header rows, so the wrapped-adapter index has the
        // header count added. The row view passed is a fresh one from the adapter.
        list.performItemClick(adapter(list).getView(row, null, (ViewGroup) list),
                row + ((ListView) list).getHeaderViewsCount(), 0);
        // The title's right button confirms the choice and puts the picked files in the result
        // Intent.
        tap(screen.findViewById(R.id.title_right_button));
        @SuppressWarnings("unchecked")
        List<FilePO> chosen = (List<FilePO>) shadowOf(screen).getResultIntent().getSerializableExtra("selectedFiles");
        assertEquals(1, chosen.size());
        assertEquals(id, chosen.get(0).getId());
    }

    @Test
    public void photoTakenForTheFileBrowserIsUploadedAndListed() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        // Storage must read as mounted before the screen offers the camera.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Creates the image engine's directory so the kit has somewhere to put the photo it asks
        // the camera for.
        new File(MXKit.getInstance().getKitConfiguration().getImageEnginePath()).mkdirs();
        Activity screen = Robolectric.buildActivity(OnlineFileActivity.class).setup().get();
        tap(screen.findViewById(R.id.title_right_button));
        // The right button opens a dialog with a camera entry, and the camera entry opens a
        // second, AlertDialog list.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.camera));
        AlertDialog source = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 of that list is the one that starts the camera.
        shadowOf(source).clickOnItem(0);
        // The camera is started for a result, so the Intent comes from the for-result queue. Its
        // action is the system image-capture action.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the photo where the kit asked and reports success.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), new byte[] {9, 8, 7, 6});
        // Delivers RESULT_OK with no data Intent. The kit must then rely on the output path it
        // set, not on returned data.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        AdapterView<?> list = screen.findViewById(R.id.xlist);
        // The photo appears under its own file name once it has been uploaded and the list
        // reloaded.
        waitFor(() -> position(list, photo.getName()) >= 0);
    }

    @Test
    public void interruptedDownloadResumesWithRangeIsListedAsDownloadedAndOpens() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) {
            // The byte values vary with position, for example i = 1 gives 31 and i = 9 gives 279,
            // stored as 23. A resumed download that writes bytes at the wrong offset therefore
            // fails the array comparison.
            data[i] = (byte) (i * 31);
        }
        int id = upload("big.bin", data);
        // Reports 100000 blocks, all free and available, for external storage, so the download's
        // free-space check passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        String root = MXKit.getInstance().getKitConfiguration().getDownloadFileRoot();
        new File(root).mkdirs();
        // What an earlier, broken-off attempt left behind.
        Files.write(new File(root, "big.bin.tmp").toPath(), Arrays.copyOf(data, 12345));

        FilePO file = new FilePO();
        file.setId(id);
        file.setName("big.bin");
        file.setSize(data.length);
        file.setDownload_url("/api/v1/uploaded_files/" + id + "/download");
        // Hands the download engine a FilePO built from the upload. The relative download URL
        // points at the uploaded file's download route, and root is the destination directory.
        FileDownloadManager2.getInstance(app).download(file, root);
        File done = new File(root, "big.bin");
        // The finished file appears under the plain name only once the download is complete.
        waitFor(() -> done.exists());
        // The whole file must match, which would not hold if the kit had appended a full download
        // to the partial one.
        assertArrayEquals(data, Files.readAllBytes(done.toPath()));

        api().viewDownloadedFile();
        Activity screen = startedByKit();
        ListView list = screen.findViewById(R.id.xlist);
        waitFor(() -> rows(list).contains("big.bin"));
        // Installed before the click, because the kit opens a downloaded file only when some app
        // can view it.
        installFileViewer();
        // Adds the header count because this ListView's performItemClick counts header rows.
        list.performItemClick(null, position(list, "big.bin") + list.getHeaderViewsCount(), 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The view Intent points at the finished file's path, not at the .tmp file.
        assertEquals(done.getPath(), open.getData().getPath());
    }

    /** An app on the phone that views any file (the kit opens files only when one is there). */
    private void installFileViewer() throws Exception {
        // A made-up viewer activity in the shadow package manager. Nothing ever runs it; it only
        // has to resolve.
        android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        // Registers two VIEW filters for the file scheme, one with no MIME type and one for any
        // type. A file Intent then resolves whether or not the kit sets a type.
        for (String type : new String[] {null, "*/*"}) {
            android.content.IntentFilter files = new android.content.IntentFilter(Intent.ACTION_VIEW);
            files.addCategory(Intent.CATEGORY_DEFAULT);
            files.addDataScheme("file");
            if (type != null) {
                files.addDataType(type);
            }
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, files);
        }
    }

    /** Uploads a file and downloads it through the kit's download engine, which records it. */
    private File uploadAndDownload(String name, byte[] data) throws Exception {
        // Repeats the download set-up of the resume test without a partial file. It returns once
        // the final file exists under name.
        int id = upload(name, data);
        // Same free-space report as in the resume test, so the download engine does not refuse for
        // lack of room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        String root = MXKit.getInstance().getKitConfiguration().getDownloadFileRoot();
        new File(root).mkdirs();
        FilePO file = new FilePO();
        file.setId(id);
        file.setName(name);
        file.setSize(data.length);
        file.setDownload_url("/api/v1/uploaded_files/" + id + "/download");
        FileDownloadManager2.getInstance(app).download(file, root);
        File done = new File(root, name);
        waitFor(() -> done.exists());
        return done;
    }

    @Test
    public void filePickerHandsBackADownloadedAndALocalFile() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        // Puts "minutes.txt" in the kit's downloaded files. The picker's first list shows these.
        uploadAndDownload("minutes.txt", "minutes of the meeting".getBytes("UTF-8"));
        File local = new File(Environment.getExternalStorageDirectory(), "sketch.png");
        Files.write(local.toPath(), new byte[] {1, 2, 3});
        // A local file with the same name as the downloaded one, placed beside the sketch in
        // external storage.
        Files.write(new File(local.getParentFile(), "minutes.txt").toPath(), new byte[] {4});
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        api();
        // Starts the kit's file picker from the host with the arguments true and 15. The kit
        // starts it from host, so startedByKit picks it up.
        FilePickerActivity.startPicker(host, true, 15);
        Activity screen = startedByKit();

        AdapterView<?> downloaded = screen.findViewById(R.id.overload_file_xlist);
        waitFor(() -> position(downloaded, "minutes.txt") >= 0);
        int row = position(downloaded, "minutes.txt");
        // The downloaded list is a ListView, so the header count is added to the wrapped-adapter
        // index.
        downloaded.performItemClick(adapter(downloaded).getView(row, null, (ViewGroup) downloaded),
                row + ((ListView) downloaded).getHeaderViewsCount(), 0);

        TabSwitcher tabs = screen.findViewById(R.id.file_pick_switcher);
        // Tab tag 1 switches to the local files view.
        tap(tabs.findViewWithTag(1));
        ViewGroup content = screen.findViewById(R.id.mx_file_pick_content);
        // The local file list is the second child of the first child of the content view, so it is
        // found by position in the layout.
        AdapterView<?> files = (AdapterView<?>) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        files.performItemClick(null, position(files, "sketch.png"), 0);
        // a local file named like the downloaded one, picked and then put back
        files.performItemClick(null, position(files, "minutes.txt"), 0);
        // The second click on the local "minutes.txt" puts it back, leaving only the downloaded
        // copy and the sketch picked.
        files.performItemClick(null, position(files, "minutes.txt"), 0);

        tap(screen.findViewById(R.id.file_selected_size_btn));
        assertTrue(screen.isFinishing());
        // The result carries a ChoiceItems under its canonical class name. Its titles and items
        // are parallel lists, one entry per picked file.
        ChoiceItems picked = shadowOf(screen).getResultIntent().getParcelableExtra(ChoiceItems.class.getCanonicalName());
        // The downloaded file comes first, then the local sketch, so the order follows the order
        // in which the files were picked.
        assertEquals(Arrays.asList("minutes.txt", "sketch.png"), picked.titles);
        // items.get(1) is the sketch's absolute path, which shows local picks are handed back as
        // paths on the device.
        assertEquals(local.getAbsolutePath(), picked.items.get(1));
    }

    @Test
    public void meHubShowsTheUserAndOpensMyFiles() throws Exception {
        assertEquals("success", login("bob", "bob123").outcome);
        Activity screen = Robolectric.buildActivity(SystemMeActivity.class).setup().get();
        // The Me screen shows the signed-in user's name as soon as it has been set up.
        assertEquals("Bob Li", ((TextView) screen.findViewById(R.id.my_name)).getText().toString());
        tap(screen.findViewById(R.id.my_circle_file));
        Intent files = shadowOf(screen).getNextStartedActivity();
        assertEquals(DownloadedFileActivity.class.getName(), files.getComponent().getClassName());
        // "My circle files" opens the downloaded-files screen with the uploaded request type set.
        assertEquals(DownloadedFileActivity.REQUEST_TYPE_UPLOADED, files.getIntExtra(DownloadedFileActivity.EXTRA_REQUEST_TYPE, -1));
        // A second launch of the same screen within a second counts as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(screen.findViewById(R.id.dowlonaded_file));
        Intent downloads = shadowOf(screen).getNextStartedActivity();
        assertEquals(DownloadedFileActivity.class.getName(), downloads.getComponent().getClassName());
        // The downloads entry opens the same screen without the request-type extra, so the screen
        // falls back to its own default list.
        assertFalse(downloads.hasExtra(DownloadedFileActivity.EXTRA_REQUEST_TYPE));
    }

    @Test
    public void webLoginPageHandsBackTokensAndTheKitSignsIn() throws Exception {
        // Initialises the kit without signing in, because the sign-in comes through the web page.
        initKit();
        // Issues a real token pair for the seed user on the server. The kit's later requests with
        // it are therefore accepted.
        JSONObject token = server.getStore().issueToken(server.getStore().userBy("login_name", "carol"));
        LoginResult result = new LoginResult();
        MXKit.getInstance().setLoginListener(result);
        Intent intent = new Intent(app, SystemWebViewActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", serverHost + "/sso/login");
        intent.putExtra("MXKIT_WEB_LAUNCH_TITLE", "Sign in");
        Activity screen = Robolectric.buildActivity(SystemWebViewActivity.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.mx_webview);
        // Builds the JSON array the login page passes: access token, token type, expiry in
        // seconds, refresh token and a fifth string.
        String tokens = "[\"" + token.getString("access_token") + "\",\"bearer\",\"7200\",\""
                + token.getString("refresh_token") + "\",\"mq-carol\"]";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "native://loginWithToken?" + URLEncoder.encode(tokens, "UTF-8")));
        // The login listener is called when the sign-in finishes. outcome holds the result text.
        waitFor(() -> result.outcome != null);
        assertEquals("success", result.outcome);
        assertTrue(screen.isFinishing());
        assertEquals("carol", MXAPI.getInstance(app).currentUser().getLoginName());
        // The stored token is the one issued above, so the kit kept the page's tokens rather than
        // fetching new ones.
        assertEquals(token.getString("access_token"), PreferenceEngine.getInstance(app).getUserToken().getAccess_token());
    }

    /** The device's media store, as the gallery screens query it: three pictures in "Camera", one in "Screenshots". */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Each row holds, in order, the id, date added, bucket id, bucket name, file path and
         * size, matching the columns array in query. It is static and shared by every test, so
         * tests clear it before seeding.
         */
        static final List<Object[]> IMAGES = new ArrayList<Object[]>();

        @Override
        public boolean onCreate() {
            // Nothing to prepare, because the rows live in the static list.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The six columns a row can serve, in the same order as the entries of an IMAGES row.
            // Each projected column must be one of these, or indexOf gives -1 and the row lookup
            // throws.
            String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
            // The cursor's columns follow the caller's projection, in the caller's order, so each
            // screen gets only the columns it asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] image : IMAGES) {
                // When selection arguments are given, the first is taken as a bucket id and only
                // rows of that bucket are kept. The selection string and the sort order are
                // ignored, so rows come back in the order they were added.
                if (args != null && !args[0].equals(image[2])) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Copies each projected column from the image's entry at that column's index
                    // in columns. For example, a projection of data then bucket id gives image[4],
                    // image[2].
                    row[i] = image[Arrays.asList(columns).indexOf(projection[i])];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Writes each picture (id, bucket id, bucket name, file name) to the cache and lists it in the media store. */
    private void seedImages(String[][] images) throws Exception {
        // Each entry is {id, bucket id, bucket name, file name}. The bucket name may be null.
        for (String[] image : images) {
            File picture = new File(app.getCacheDir(), image[3]);
            // Writes 1000 zero bytes, so the file on disk matches the 1000 size reported in the
            // row.
            Files.write(picture.toPath(), new byte[1000]);
            // DATE_ADDED is the id times 100, so "4" gives 400 and a higher id means a newer
            // picture.
            MediaStoreStandIn.IMAGES.add(new Object[] {image[0], Integer.parseInt(image[0]) * 100, image[1], image[2],
                    picture.getPath(), 1000L});
        }
        // Registers the provider under the media store's authority, so the gallery screens'
        // queries on media Uris reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Test
    public void imagePickerGivesTwoOfAFoldersPicturesAtMostAndTheOriginalFlag() throws Exception {
        initKit();
        MediaStoreStandIn.IMAGES.clear();
        // Three pictures in one bucket and one in another, so the folder screen shows two folders
        // with three and one pictures.
        seedImages(new String[][] {{"4", "camera", "Camera", "IMG_4.jpg"}, {"3", "camera", "Camera", "IMG_3.jpg"},
                {"2", "shots", "Screenshots", "SHOT_2.png"}, {"1", "camera", "Camera", "IMG_1.jpg"}});
        // IMAGE_MAX_SIZE_KEY set to 2 caps the number of pictures that can be picked.
        Intent start = new Intent(app, GalleryGroupActivity.class).putExtra(GalleryActivity.IMAGE_MAX_SIZE_KEY, 2);
        Activity folders = Robolectric.buildActivity(GalleryGroupActivity.class, start).setup().get();
        AdapterView<?> folderGrid = folders.findViewById(R.id.media_gv);
        waitFor(() -> adapter(folderGrid).getCount() == 2);
        int camera = position(folderGrid, "Camera");
        // Opening the Camera folder starts the gallery for that bucket. Its Intent is handed on to
        // build the gallery below.
        folderGrid.performItemClick(null, camera, 0);
        Intent open = shadowOf(folders).getNextStartedActivity();

        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        AdapterView<?> grid = gallery.findViewById(R.id.media_in_folder_gv);
        // Three pictures, because the gallery's query is filtered by the Camera bucket id.
        waitFor(() -> adapter(grid).getCount() == 3);
        for (int i = 0; i < 3; i++) {
            // Clicks all three in turn. Only the first two are taken, because of the cap of 2.
            grid.performItemClick(adapter(grid).getView(i, null, (ViewGroup) grid), i, 0);
        }
        ((CheckBox) gallery.findViewById(R.id.orign_send)).setChecked(true);
        tap(gallery.findViewById(R.id.media_send));
        Intent picked = shadowOf(gallery).getResultIntent();
        // The result lists the paths of the first two clicked pictures, IMG_4 and IMG_3, in click
        // order. IMG_1 is refused by the cap.
        assertEquals(Arrays.asList(new File(app.getCacheDir(), "IMG_4.jpg").getPath(), new File(app.getCacheDir(), "IMG_3.jpg").getPath()),
                Arrays.asList(picked.getStringArrayExtra(GalleryActivity.ALL_PATH_KEY)));
        assertTrue(picked.getBooleanExtra(GalleryActivity.IS_ORIGN_IMAGE_ENABLE_KEY, false));

        // Feeding the gallery's result back to the folder screen makes it finish and pass on the
        // same two paths.
        shadowOf(folders).receiveResult(open, Activity.RESULT_OK, picked);
        assertTrue(folders.isFinishing());
        assertEquals(2, shadowOf(folders).getResultIntent().getStringArrayExtra(GalleryActivity.ALL_PATH_KEY).length);
    }

    @Test
    public void folderListSkipsAPictureAtTheStorageRootWithoutAFolderName() throws Exception {
        initKit();
        MediaStoreStandIn.IMAGES.clear();
        try {
            // The root picture has a null bucket name. Both named folders still show, and the root
            // picture adds no folder of its own.
            seedImages(new String[][] {{"3", "camera", "Camera", "IMG_3.jpg"}, {"2", "root", null, "ROOT_2.jpg"},
                    {"1", "shots", "Screenshots", "SHOT_1.png"}});
            Activity folders = Robolectric.buildActivity(GalleryGroupActivity.class).setup().get();
            AdapterView<?> folderGrid = folders.findViewById(R.id.media_gv);
            waitFor(() -> adapter(folderGrid).getCount() == 2);
            // Camera and Screenshots keep their order at 0 and 1, so the skipped picture leaves no
            // empty row between them.
            assertEquals(0, position(folderGrid, "Camera"));
            assertEquals(1, position(folderGrid, "Screenshots"));
        } finally {
            // Clears the shared static rows, so the next test does not see these pictures.
            MediaStoreStandIn.IMAGES.clear();
        }
    }

    @Test
    public void imageViewerPagesSavesTheOriginalAndInDeleteModeHandsBackThePage() throws Exception {
        initKit();
        ArrayList<ImageUrl> images = new ArrayList<ImageUrl>();
        for (String name : new String[] {"first.png", "second.png"}) {
            File picture = new File(app.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // Encodes a real 40 x 30 PNG, so the viewer has something to decode and show.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ImageUrl url = new ImageUrl();
            url.setNormalUrl("file://" + picture.getPath());
            url.setOrignalUrl("file://" + picture.getPath());
            // Both URLs point at the same file. The original flag marks the image as having an
            // original the viewer may save.
            url.setOriginal_image(true);
            images.add(url);
        }
        // The phone's camera album.
        new File(MXKit.getInstance().getKitConfiguration().getCameraroot()).mkdirs();
        Intent intent = new Intent(app, ImageDetailsActivity.class);
        // IMAGE_POSITION picks the page shown first, here page 0.
        intent.putExtra(ImageDetailsActivity.IMAGE_POSITION, 0);
        intent.putExtra(ImageDetailsActivity.IMAGE_URLS, images);
        Activity viewer = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
        TextView title = viewer.findViewById(R.id.title_name);
        // The title reads current page over page count, numbered from 1.
        assertEquals("1/2", title.getText().toString());
        ((ImageViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertEquals("2/2", title.getText().toString());
        Button save = viewer.findViewById(R.id.title_right_button);
        // On a normal viewer the right button saves the current page's picture into the camera
        // album.
        tap(save);
        File[] saved = new File(MXKit.getInstance().getKitConfiguration().getCameraroot()).listFiles();
        // The album directory is expected to hold only this save. The other viewer test deletes
        // the file it saves there.
        assertEquals(1, saved.length);
        assertEquals(new File(app.getCacheDir(), "second.png").length(), saved[0].length());
        // The save button turns disabled after one save, which keeps the same picture from being
        // saved twice.
        assertFalse(save.isEnabled());

        // INTENT_KEY_CANCELABLE switches the same screen into delete mode, where the right button
        // removes the current page.
        intent.putExtra("INTENT_KEY_CANCELABLE", true);
        Activity deleting = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
        ((ImageViewPager) deleting.findViewById(R.id.view_pager)).setCurrentItem(1);
        tap(deleting.findViewById(R.id.title_right_button));
        assertTrue(deleting.isFinishing());
        // The removed page's index, 1, comes back under IMAGE_REMOVE_POSITION. The default of -9
        // shows whether the extra was set at all.
        assertEquals(1, shadowOf(deleting).getResultIntent().getIntExtra("IMAGE_REMOVE_POSITION", -9));
    }

    private static byte[] png(int width, int height) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A blank bitmap encoded as PNG. The tests tell pictures apart only by width and height.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void imageViewerLoadsTheServersOriginalOnRequestSavesItAndZoomsOnDoubleTap() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        // The viewer downloads the pictures itself, and this lets its free-space check pass.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        byte[] original = png(160, 120);
        ImageUrl image = new ImageUrl();
        // The normal picture is the 40 x 30 upload and the original is the 160 x 120 one. Both
        // URLs are the download routes of the uploaded files.
        image.setNormalUrl("/api/v1/uploaded_files/" + upload("small.png", png(40, 30)) + "/download");
        image.setOrignalUrl("/api/v1/uploaded_files/" + upload("large.png", original) + "/download");
        image.setOriginal_image(true);
        new File(MXKit.getInstance().getKitConfiguration().getCameraroot()).mkdirs();
        Intent intent = new Intent(app, ImageDetailsActivity.class).putExtra(ImageDetailsActivity.IMAGE_POSITION, 0)
                .putExtra(ImageDetailsActivity.IMAGE_URLS, new ArrayList<ImageUrl>(Arrays.asList(image)));
        Activity viewer = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
        ViewGroup pager = viewer.findViewById(R.id.view_pager);
        // The pager's first child is the page's ImageView. Its drawable is set once the normal
        // picture has loaded.
        waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        ImageView shown = (ImageView) pager.getChildAt(0);
        // A width of 40 shows that the normal picture is displayed first, not the original.
        assertEquals(40, shown.getDrawable().getIntrinsicWidth());

        tap(viewer.findViewById(R.id.load_org_btn));
        // The load-original button swaps in the 160-pixel original in the same ImageView.
        waitFor(() -> shown.getDrawable().getIntrinsicWidth() == 160);
        tap(viewer.findViewById(R.id.title_right_button));
        // The saved original is found by its byte length, which keeps a leftover file from the
        // other viewer test from being counted.
        File[] saved = new File(MXKit.getInstance().getKitConfiguration().getCameraroot()).listFiles(f -> f.length() == original.length);
        assertEquals(1, saved.length);
        saved[0].delete(); // the album is the phone's, shared by the viewer tests

        float[] before = new float[9];
        // Index 0 of the matrix values is the x scale before the double tap.
        shown.getImageMatrix().getValues(before);
        long t = android.os.SystemClock.uptimeMillis();
        // Two down and up pairs at the same point, 100 ms apart, each lasting 20 ms, so the view's
        // gesture handling sees a double tap.
        for (long at : new long[] {t, t + 100}) {
            shown.dispatchTouchEvent(android.view.MotionEvent.obtain(at, at, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
            shown.dispatchTouchEvent(android.view.MotionEvent.obtain(at, at + 20, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        }
        float[] after = new float[9];
        shown.getImageMatrix().getValues(after);
        // After the double tap the x scale is 1.75 times what it was, within 0.01.
        assertEquals(1.75f * before[0], after[0], 0.01f);
    }

    @Test
    public void personsFilePanelListsTheFilesTheyUploaded() throws Exception {
        assertEquals("success", login("bob", "bob123").outcome);
        // Uploaded by the signed-in user, so it belongs in their own file panel.
        upload("specs.pdf", "the specs".getBytes("UTF-8"));
        Activity screen = Robolectric.buildActivity(WorkCircleMyFileActivity.class).setup().get();
        ViewGroup panel = screen.findViewById(R.id.contact_detail_content);
        // The panel's first child holds the file xlist.
        AdapterView<?> list = panel.getChildAt(0).findViewById(R.id.xlist);
        waitFor(() -> position(list, "specs.pdf") >= 0);
    }

    @Test
    public void chunkedUploadSendsAFileInSegmentsThatAddUpOnTheServer() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) {
            // The values cycle from 0 to 250, so a segment stored at the wrong offset would almost
            // always change the stored bytes.
            data[i] = (byte) (i % 251);
        }
        File file = new File(app.getCacheDir(), "survey.dat");
        Files.write(file.toPath(), data);
        ApiRequest request = new ApiRequest();
        // UPLOAD_FILE_BREAK_POINT_CIRCLE selects the segmented upload route for this request.
        request.setInterface(MXInterface.UPLOAD_FILE_BREAK_POINT_CIRCLE);
        final List<String> answers = new ArrayList<String>();
        final List<Integer> progress = new ArrayList<Integer>();
        // A single attachment wrapping the file. The listener records each callback in order.
        new UploadManager().start(app, new ArrayList<UploadAttachment>(Arrays.asList(
                new UploadAttachment(new UploadFile("survey.dat", file)))), request, new UploadManager.UploadListener() {
            @Override
            public void onProgress(UploadAttachment attachment) {
                // Records the attachment's progress each time the manager reports it.
                progress.add(attachment.getProgress());
            }

            @Override
            public void onFail(UploadAttachment attachment, com.welbefen.kit.api.bean.MXError error) {
                // Failures are recorded as "fail" plus the message, so the wait below also ends on
                // failure.
                answers.add("fail " + error.getMessage());
            }

            @Override
            public void onSingleComplete(UploadAttachment attachment, String result) {
                // The server's answer for the finished file, a JSON array whose first object holds
                // the file's id.
                answers.add(result);
            }

            @Override
            public void onComplete(UploadAttachment attachment) {
                answers.add("complete");
            }

            @Override
            public void onReupload(UploadAttachment attachment) {
                answers.add("reupload");
            }
        });
        // Stops waiting on "complete" or on any failure, so a failed upload ends the test quickly
        // with the message in answers.
        waitFor(() -> answers.contains("complete") || answers.toString().contains("fail"));
        // Two answers: the single-file result followed by "complete".
        assertEquals(2, answers.size());
        assertTrue(progress.size() >= 2);
        // The exact progress sequence the manager reports for these 70000 bytes, ending at 99
        // rather than 100.
        assertEquals(Arrays.asList(0, 43, 43, 87, 87, 99), progress);
        int id = com.alibaba.fastjson.JSON.parseArray(answers.get(0)).getJSONObject(0).getIntValue("id");
        // The bytes the server put together from the segments equal the original 70000.
        assertArrayEquals(data, server.getStore().uploadedBytes.get(id));
    }

    @Test
    public void callerIdDatabaseIsDownloadedCheckedAndLooksUpCallers() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        // The caller-ID data is stored on external storage, and this lets its free-space check
        // pass.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        api().contactsConfig(host);
        Activity screen = startedByKit();
        // Tapping the state container reveals the download button.
        tap(screen.findViewById(R.id.call_remind_state_container));
        Button download = screen.findViewById(R.id.call_remind_download);
        // The button gets its listener only once the screen knows there is data to download, so
        // the tap waits for that.
        waitFor(() -> download.hasOnClickListeners());
        tap(download);
        // Not on Wi-Fi: the kit asks before it downloads.
        tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        int identity = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        // The data version is stored per identity once the database has been downloaded and
        // checked.
        waitFor(() -> PreferenceEngine.getInstance(app).getContactsDataVersion(identity) != null);
        // The download button is hidden once data is present.
        assertEquals(View.GONE, download.getVisibility());
        // Looks up a seeded phone number. The caller's name and department come from the
        // downloaded database.
        CallRemindContact caller = ContactLookupManager.getInstance(app).findCallRemindContact(app, "13800000002", null, null);
        assertEquals("Bob Li", caller.getName());
        assertEquals("Engineering", caller.getDept_name());
    }

    @Test
    public void networkListShowsOurNetworksAndJoinsOne() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        api().viewNetworkList();
        Activity screen = startedByKit();
        AdapterView<?> list = screen.findViewById(R.id.list);
        // The adapter is null until the list loads, hence the null check. Two rows are expected
        // for the two networks.
        waitFor(() -> adapter(list) != null && adapter(list).getCount() == 2);
        assertTrue(rows(list), rows(list).contains("Partner Co") && rows(list).contains("Supplier Co"));

        // shownRow gives the row at index 1, the second network, whose join-or-quit button is
        // tapped.
        View supplier = shownRow(list, 1);
        tap(supplier.findViewById(R.id.join_or_quit));
        // The second network's entry in the seed is at index 2 of "networks". Its member_ids gains
        // 101 once the join has been accepted.
        waitFor(() -> server.getStore().seed.getJSONArray("networks").getJSONObject(2)
                .getJSONArray("member_ids").contains(101));
    }

    @Test
    public void dialBackIsRequestedAndTheWaitingScreenCloses() throws Exception {
        assertEquals("success", login("bob", "bob123").outcome);
        Intent intent = new Intent(app, WaitForCallActivity.class);
        intent.putExtra(WaitForCallActivity.EXTRA_CALL_NAME, "Alice Chen");
        intent.putExtra(WaitForCallActivity.EXTRA_CALL_NUMBER, "13800000001");
        Activity screen = Robolectric.buildActivity(WaitForCallActivity.class, intent).setup().get();
        // The waiting screen shows the callee's name passed in the extra.
        assertEquals("Alice Chen", ((TextView) screen.findViewById(R.id.tv_wating_for_call)).getText().toString());
        // Advances the main looper by four seconds, so any delayed step of the screen runs without
        // a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(screen::isFinishing);
        // The server's latest dial-back request is for the number passed in the extra.
        assertEquals("13800000001", server.getStore().dialbacks.getJSONObject(server.getStore().dialbacks.size() - 1).getString("phone_number"));
    }

    @Test
    public void waitingScreenPausedAndResumedByTheIncomingCallRequestsOneDialBack() throws Exception {
        assertEquals("success", login("bob", "bob123").outcome);
        // Counts earlier dial-backs, because the store is shared and earlier tests may have added
        // some.
        int before = server.getStore().dialbacks.size();
        Intent intent = new Intent(app, WaitForCallActivity.class);
        intent.putExtra(WaitForCallActivity.EXTRA_CALL_NUMBER, "13800000001");
        org.robolectric.android.controller.ActivityController<WaitForCallActivity> controller =
                Robolectric.buildActivity(WaitForCallActivity.class, intent).setup();
        // the call coming in pauses the screen and it is resumed again
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The screen finishes once its dial-back step is done.
        waitFor(controller.get()::isFinishing);
        // The real-time pause and a second idle give a late second request time to reach the
        // server before counting.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one dial-back was added, even though the screen was paused and resumed in
        // between.
        assertEquals(before + 1, server.getStore().dialbacks.size());
    }

    /** Adds a group of this test's own to the stand-in (created by alice, members may leave it). */
    private static JSONObject addGroup(int id, String name, Integer... members) {
        // Fixed fields of a private group in network 1 with creator 101. free_leave true lets
        // members leave it.
        JSONObject g = JSONObject.parseObject("{\"public\": false, \"network_id\": 1, \"type\": \"group\","
                + " \"main\": false, \"free_leave\": true, \"group_type\": 0, \"limit_post\": false,"
                + " \"limit_post_reply\": false, \"display_order\": 9, \"creator_id\": 101}");
        g.put("id", id);
        g.put("name", name);
        // Members are copied into a resizable ArrayList, so the array can shrink when a member
        // leaves.
        g.put("member_ids", new com.alibaba.fastjson.JSONArray(new ArrayList<Object>(Arrays.asList(members))));
        // Adds the group to the seed and returns the same object, so a test can watch the server
        // change it.
        server.getStore().seed.getJSONArray("groups").add(g);
        return g;
    }

    /** The seed group with that id, or null when it is gone. */
    private static JSONObject group(int id) {
        // Searches the live seed array, so it reflects deletions made by the server.
        return byId(server.getStore().seed.getJSONArray("groups"), id);
    }

    @Test
    public void groupListShowsTheGroupsAndLeavesOne() throws Exception {
        // Adds the group with the signed-in user's id, 101, among its members so that it shows in
        // that user's list.
        JSONObject design = addGroup(9101, "Design review", 101, 103);
        assertEquals("success", login("alice", "alice123").outcome);
        Activity screen = Robolectric.buildActivity(GroupActivity.class).setup().get();
        AdapterView<?> list = screen.findViewById(R.id.list);
        waitFor(() -> position(list, "Design review") >= 0);
        assertTrue(rows(list), rows(list).contains("All company"));
        // The row on screen is the one tapped. Its join-or-quit button sends the leave request.
        View row = shownRow(list, position(list, "Design review"));
        tap(row.findViewById(R.id.join_or_quit));
        // Waits until the server has taken 101 out of the group's member list.
        waitFor(() -> !design.getJSONArray("member_ids").contains(101));
    }

    @Test
    public void groupAdminSeesTheMembersAndDeletesTheGroup() throws Exception {
        // Three members, so the label should show a count of 3.
        addGroup(9102, "Offsite", 101, 102, 103);
        assertEquals("success", login("alice", "alice123").outcome);
        Intent intent = new Intent(app, GroupMembersActivity.class);
        // The screen is opened with the group's id and name as extras.
        intent.putExtra("group_id", 9102);
        intent.putExtra("group_name", "Offsite");
        Activity screen = Robolectric.buildActivity(GroupMembersActivity.class, intent).setup().get();
        TextView label = screen.findViewById(R.id.people_gridview_label);
        // The label is filled and shown only after the members have loaded.
        waitFor(() -> label.getVisibility() == View.VISIBLE && label.getText().length() > 0);
        // The expected label is the same format string filled in with the count 3.
        assertEquals(screen.getString(R.string.mx_work_circle_setting_people_label, 3), label.getText().toString());

        tap(screen.findViewById(R.id.delete_btn));
        // Confirms the deletion in the AlertDialog. The screen finishes only after the server has
        // deleted the group.
        tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // need_reload true in the result tells the caller to reload its group list.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("need_reload", false));
        // The group is gone from the seed's groups.
        assertEquals(null, group(9102));
    }

    @Test
    public void chosenGroupToPostToIsHandedBack() throws Exception {
        // A group whose only member is 102, the user signed in below.
        addGroup(9103, "Night shift", 102);
        assertEquals("success", login("bob", "bob123").outcome);
        // The groupId extra of 11 is passed with the Intent.
        Intent intent = new Intent(app, GroupSelectActivity.class).putExtra("groupId", 11);
        Activity screen = Robolectric.buildActivity(GroupSelectActivity.class, intent).setup().get();
        AdapterView<?> list = screen.findViewById(R.id.list);
        // The list is checked right after setup, so the groups are filled in as part of setup.
        assertTrue(rows(list), rows(list).contains("All company"));
        list.performItemClick(null, position(list, "Night shift"), 0);
        assertTrue(screen.isFinishing());
        // The chosen group comes back as a serialized GroupPO under "group", carrying id 9103.
        assertEquals(9103, ((GroupPO) shadowOf(screen).getResultIntent().getSerializableExtra("group")).getId());
    }

    @Test
    public void biggerFontIsKeptForTheAccountAndTheHostRelaunches() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        final List<String> relaunched = new ArrayList<String>();
        // Records each relaunch request, so the test can count them. Switching to the main screen
        // does nothing.
        MXKit.getInstance().setMXUIListener(new MXKit.MXUIListener() {
            @Override
            public void switchToMainScreen(android.content.Context context) {
            }

            @Override
            public void reLaunchApp(android.content.Context context) {
                relaunched.add("relaunch");
            }
        });
        // The spinner reports a selection after its layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Activity screen;
        try {
            screen = Robolectric.buildActivity(UICustomActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Spinner sizes = screen.findViewById(R.id.font_size_setting_value);
            // The spinner starts at the Base style's ordinal.
            assertEquals(FontStyle.Base.ordinal(), sizes.getSelectedItemPosition());
            // Selecting BigX by its ordinal fires the spinner's selection listener once the main
            // looper is idled.
            sizes.setSelection(FontStyle.BigX.ordinal());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Cleared in finally, so the property does not change spinners in later tests.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        int account = CacheManager.getInstance().getUserAccount().getAccount_id();
        // The chosen font size is stored for the signed-in account's id.
        assertEquals(FontStyle.BigX, PreferenceEngine.getInstance(app).getUiFontSize(account));
        tap(screen.findViewById(R.id.title_left_button));
        // Leaving the screen after a change asks the host to relaunch exactly once.
        assertEquals(Arrays.asList("relaunch"), relaunched);
    }

    @Test
    public void dateWheelStartsAtTheGivenDateAndHandsBackTheTurnedDay() throws Exception {
        initKit();
        api();
        final List<String> picked = new ArrayList<String>();
        // Built with the host, 0, null, a start date and time string, and a callback that adds the
        // picked text to the list.
        DateTimeDialog dialog = new DateTimeDialog(host, 0, null, "2027-03-09 14:05", picked::add);
        dialog.show();
        // The user turns the day wheel from the 9th to the 20th.
        ((com.welbefen.kit.internal.common.view.cal.WheelView) dialog.findViewById(R.id.day)).setCurrentItem(19);
        tap(dialog.findViewById(R.id.ok));
        // The picked text keeps the year, hour and minute and sets the day to 20. The month comes
        // out without a leading zero.
        assertEquals(Arrays.asList("2027-3-20 14:05"), picked);
        // Pressing OK hands the value to the callback and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void debugScreenExportsTheDatabasesOnlyBehindItsPassword() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        Activity screen = Robolectric.buildActivity(DebugActivity.class).setup().get();
        View export = screen.findViewById(R.id.debug_export_db);
        // The first password tried is wrong and the second is the right one. The export button
        // must stay hidden until the right one.
        for (String password : new String[] {"nope", "sjk"}) {
            // Five taps on the version row open the unlock dialog.
            for (int i = 0; i < 5; i++) {
                tap(screen.findViewById(R.id.android_version_container));
            }
            AlertDialog unlock = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) unlock.findViewById(R.id.dimensiondoor_pwd)).setText(password);
            // Checked before the positive button is pressed, so the export button is still hidden
            // on both rounds.
            assertEquals(View.GONE, export.getVisibility());
            tap(unlock.getButton(DialogInterface.BUTTON_POSITIVE));
            // Idling runs any work the positive button posts before the next round or the final
            // check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, export.getVisibility());
        tap(export);
        // The export writes the database file to external storage, and it must not be empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "CONVERSATION_CIPHERED.db").length() > 0);
    }

    /** A 300 x 300 QR code of the text, one luminance byte a pixel (0 black, 255 white). */
    private static byte[] qrLuminance(String text) throws Exception {
        // Encodes the text as a 300 by 300 bit matrix. Each true bit is a dark module.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] y = new byte[300 * 300];
        for (int i = 0; i < y.length; i++) {
            // Row-major order: i gives x = i % 300 and y = i / 300. For example, i = 301 reads x =
            // 1, y = 1. Dark pixels are 0 and light ones 255.
            y[i] = matrix.get(i % 300, i / 300) ? 0 : (byte) 255;
        }
        return y;
    }

    /** Opens the scanner with the kit's Intent and shows its camera a preview frame holding the QR code. */
    private CaptureActivity scanWithCamera(Intent intent, String text) throws Exception {
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // The first child of the content view is the screen's root layout. Its first child is the
        // camera's SurfaceView.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Calls surfaceCreated by hand, because no real surface is ever created. This makes the
        // screen open its camera.
        screen.surfaceCreated(((SurfaceView) root.getChildAt(0)).getHolder());
        // The screen's camera is private, so it is read by reflection to set the preview size and
        // feed it a frame.
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(screen);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must match the frame built below, 300 by 300, or the decoder would read
        // the bytes with the wrong layout.
        parameters.setPreviewSize(300, 300);
        camera.setParameters(parameters);
        // NV21: the luminance plane, then the chroma plane (grey).
        byte[] frame = Arrays.copyOf(qrLuminance(text), 300 * 300 * 3 / 2);
        // Fills the chroma half, from index 90000, with 128, which is neutral grey.
        Arrays.fill(frame, 300 * 300, frame.length, (byte) 128);
        // Hands the frame to the preview callback the screen registered, as the camera would.
        shadowOf(camera).invokePreviewCallback(frame);
        return screen;
    }

    @Test
    public void hostsScanFromTheCameraGoesToTheHostsListener() throws Exception {
        initKit();
        final List<String> scanned = new ArrayList<String>();
        // The host's listener records the text and returns true, the result of List.add.
        MXDataPlugin.getInstance().setMXScanListener((context, text) -> scanned.add(text));
        api();
        MXKit.getInstance().startScan(host);
        // The scanner is started from the host, so its Intent is taken from the host's shadow.
        CaptureActivity screen = scanWithCamera(shadowOf(host).getNextStartedActivity(), "https://127.0.0.1/meeting/7");
        waitFor(() -> !scanned.isEmpty());
        assertEquals(Arrays.asList("https://127.0.0.1/meeting/7"), scanned);
        // The scanner closes after handing the text to the host.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scannedNativeLinkIsOpenedByTheKitItself() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        // The host's listener returns false here. The kit then handles the native link itself.
        MXDataPlugin.getInstance().setMXScanListener((context, text) -> false);
        CaptureActivity screen = scanWithCamera(new Intent(app, CaptureActivity.class), "native://showUser?102");
        waitFor(screen::isFinishing);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The kit opens the contact screen for person 102 from the scanner.
        assertEquals(102, opened.getIntExtra("person_id", 0));
    }

    @Test
    public void scannedQrCodeGoesToThePagesScanListener() throws Exception {
        initKit();
        byte[] luminance = qrLuminance("hello from the page");
        int[] pixels = new int[300 * 300];
        for (int i = 0; i < pixels.length; i++) {
            // Turns the luminance bytes into opaque black and white ARGB pixels. Only 0 counts as
            // dark.
            pixels[i] = luminance[i] == 0 ? 0xff000000 : 0xffffffff;
        }
        File png = new File(app.getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Writes the code as a PNG, which the scanner reads from the Intent's data Uri.
            Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final List<String> scanned = new ArrayList<String>();
        MXUIEngine.getInstance().getWebManager().setScanListener(new WebManager.ScanListener() {
            @Override
            public void onScanResult(String data) {
                scanned.add(data);
            }

            @Override
            public void onScanCancel() {
                scanned.add("cancel");
            }
        });
        // Setting data to the PNG's file Uri makes the scanner decode the image instead of using
        // the camera.
        Intent intent = new Intent(app, CaptureActivity.class).setData(Uri.fromFile(png));
        Activity screen = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        waitFor(() -> !scanned.isEmpty());
        assertEquals(Arrays.asList("hello from the page"), scanned);
        assertTrue(screen.isFinishing());
        // A successful scan gives the page only the result, never a cancel.
        assertFalse(scanned.contains("cancel"));
    }

    @Test
    public void webPageDownloadWithItsCookieIsNotifiedStoredAndNotFetchedTwice() throws Exception {
        assertEquals("success", login("bob", "bob123").outcome);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = serverHost + "/portal/files/" + upload("agenda.txt", "the agenda".getBytes("UTF-8")) + "/agenda.txt";
        // Sets the portal's session cookie to the current access token. The server serves the
        // download only with that cookie.
        CookieManager.getInstance().setCookie(serverHost, "portal_session="
                + PreferenceEngine.getInstance(app).getUserToken().getAccess_token());
        WebView view = page();
        // The page asks the kit to download the URL. The download is recorded in FileDao by
        // identity and URL.
        exec(view, "MXCommon", "download", "[\"" + url + "\"]");
        int me = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        waitFor(() -> FileDao.getInstance(app).findFirstByUrl(me, url) != null);
        File saved = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot(), "agenda.txt");
        // The file is saved under its name in the kit's download root.
        assertEquals("the agenda", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        Notification done = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(998876);
        // The finished download shows a notification whose ticker text starts with the file's
        // name.
        assertTrue(String.valueOf(done.tickerText).startsWith("agenda.txt"));
        // The notification's tap Intent is a PendingIntent marked immutable.
        assertTrue(shadowOf(done.contentIntent).isImmutable()); // a tap opens the file; API 31+ wants the flag

        // Asking again for the same URL shows the download-before-open alert instead of fetching
        // the file again.
        exec(view, "MXCommon", "download", "[\"" + url + "\"]");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.mx_error_js_api_download_before_open_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void webPageDownloadOfALinkWithAQueryIsStoredUnderTheFilesName() throws Exception {
        assertEquals("success", login("bob", "bob123").outcome);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The URL ends in "?v=1", so the name must come from the path without the query.
        String url = serverHost + "/portal/files/" + upload("minutes.txt", "the minutes".getBytes("UTF-8")) + "/minutes.txt?v=1";
        CookieManager.getInstance().setCookie(serverHost, "portal_session="
                + PreferenceEngine.getInstance(app).getUserToken().getAccess_token());
        exec(page(), "MXCommon", "download", "[\"" + url + "\"]");
        int me = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        waitFor(() -> FileDao.getInstance(app).findFirstByUrl(me, url) != null);
        // The stored record's name is "minutes.txt", without the query.
        assertEquals("minutes.txt", FileDao.getInstance(app).findFirstByUrl(me, url).getName());
        File saved = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot(), "minutes.txt");
        assertEquals("the minutes", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    /** Puts a favourite of an uploaded file straight into the server's data. */
    private static void favourite(JSONObject favourite, int fileId) {
        // Fills in id, creation time, file id and download URL, the fields the kit reads from a
        // file favourite.
        favourite.put("id", server.getStore().nextCommonId());
        favourite.put("created_at", System.currentTimeMillis());
        favourite.put("file_id", fileId);
        favourite.put("download_url", "/api/v1/uploaded_files/" + fileId + "/download");
        // Adds it straight to the store's favourites list, with no kit call involved.
        server.getStore().messageFavorites.add(favourite);
    }

    @Test
    public void voiceFavouriteIsDownloadedOnceAndPlayed() throws Exception {
        assertEquals("success", login("bob", "bob123").outcome);
        int id = upload("memo.m4a", "voice bytes".getBytes("UTF-8"));
        // A voice favourite of the uploaded file, 3 seconds long and 11 bytes, matching the
        // uploaded bytes.
        JSONObject voice = JSONObject.parseObject("{\"user_id\":102,\"sender_id\":102,\"message_type\":\"voice_file\","
                + "\"file_name\":\"memo.m4a\",\"duration\":3,\"file_size\":11}");
        favourite(voice, id);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Gives every media source a 3000 ms duration and a 0 preparation delay, so the player can
        // start under Robolectric.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        api().viewFavorite();
        Activity screen = startedByKit();
        ListView list = screen.findViewById(R.id.list);
        waitFor(() -> adapter(list).getCount() > 0);
        // Row 0 is the only favourite added in this test.
        list.performItemClick(null, 0, 0);
        // The player starts only after the voice file has been downloaded.
        waitFor(() -> AudioPlayer.getInstance().isPlaying());
        // The voice file is cached under the upload's id with an ".m4a" extension.
        File cached = new File(MediaCacheUtil.getVoiceDirectory(), id + ".m4a");
        assertEquals("voice bytes", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
    }

    @Test
    public void imageFavouriteOpensTheViewerAndAFileFavouriteIsDownloadedWhenConfirmedAndOpened() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        int id = upload("notes.txt", "the notes".getBytes("UTF-8"));
        JSONObject file = JSONObject.parseObject("{\"user_id\":101,\"sender_id\":101,\"message_type\":\"file\","
                + "\"file_name\":\"notes.txt\",\"file_size\":9,\"content_type\":\"text/plain\"}");
        favourite(file, id);
        JSONObject image = JSONObject.parseObject("{\"user_id\":101,\"sender_id\":102,\"message_type\":\"image\","
                + "\"thumbnail_url\":\"/api/v1/conv_files/7/thumbnail\",\"download_url\":\"/api/v1/conv_files/7/download\"}");
        // Added after the file favourite, so it is newer and shows first in the list.
        image.put("id", server.getStore().nextCommonId());
        image.put("created_at", System.currentTimeMillis());
        server.getStore().messageFavorites.add(image);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        installFileViewer();
        api().viewFavorite();
        Activity screen = startedByKit();
        ListView list = screen.findViewById(R.id.list);
        waitFor(() -> position(list, "notes.txt") >= 0);
        // The image (newest first) opens in the viewer: 1280 px first, the original on request.
        list.performItemClick(null, 0, 0);
        // The image URLs are passed as a serializable list under "image_urls". The first entry is
        // the favourite's picture.
        ImageUrl shown = (ImageUrl) ((List<?>) shadowOf(screen).getNextStartedActivity().getSerializableExtra("image_urls")).get(0);
        // The normal URL is the thumbnail URL with "/1280x1280" appended.
        assertEquals("/api/v1/conv_files/7/thumbnail/1280x1280", shown.getNormalUrl());
        assertEquals("/api/v1/conv_files/7/download", shown.getOrignalUrl());
        list.performItemClick(null, position(list, "notes.txt"), 0);
        // Not on Wi-Fi: the kit asks first.
        tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent[] open = new Intent[1];
        // The Intent is stored into an array because a lambda cannot assign a local variable.
        waitFor(() -> (open[0] = shadowOf(screen).getNextStartedActivity()) != null);
        File saved = new File(open[0].getData().getPath());
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        // The opened file holds the uploaded text, so the viewer opens the downloaded copy.
        assertEquals("the notes", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void topicsFileTabListsOnlyTheFilesAboutTheTopic() throws Exception {
        assertEquals("success", login("bob", "bob123").outcome);
        int id = upload("roadmap.pdf", "the roadmap".getBytes("UTF-8"));
        upload("lunch.pdf", "the menu".getBytes("UTF-8"));
        // Only the roadmap file is tied to topic 1, with the topic id stored as a string.
        byId(server.getStore().uploadedFiles, id).put("topic_id", "1");
        Intent intent = new Intent(app, com.welbefen.kit.internal.circle.TopicsDetailActivity.class).putExtra("topic_id", 1);
        Activity topic = Robolectric.buildActivity(com.welbefen.kit.internal.circle.TopicsDetailActivity.class, intent)
                .setup().get();
        // Tab tag 1 is the files tab of the topic screen.
        tap(((TabSwitcher) topic.findViewById(R.id.topic_detail_switcher)).findViewWithTag(1));
        ViewGroup content = topic.findViewById(R.id.contact_detail_content);
        // The file list is found inside the first child of the content view.
        AdapterView<?> list = content.getChildAt(0).findViewById(R.id.xlist);
        waitFor(() -> position(list, "roadmap.pdf") >= 0);
        // The other upload does not appear, because it has no topic.
        assertEquals(-1, position(list, "lunch.pdf"));
    }

    /** Waits until the page is sent an answer holding text; answers it. */
    private static String answered(WebView view, String text) throws Exception {
        waitFor(() -> {
            // Each poll advances the main looper by 100 ms, so answers posted to the page get the
            // chance to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains(text);
        });
        // Gives the last script evaluated on the WebView, which holds the answer sent to the page.
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    @Test
    public void webPageUnderTheHostsHeaderFollowsItsUrlAndOpensTheZoomPanel() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        // The host's header view is read when the web screen is created, so it is set before the
        // screen is built.
        MXUIEngine.getInstance().getWebManager().setHeaderView(new TextView(app));
        Activity page = Robolectric.buildActivity(MXWebActivity.class, new Intent(app, MXWebActivity.class)
                .putExtra("MXKIT_WEB_LAUNCH_URL", serverHost + "/portal/index.html?mxLayout=1")
                .putExtra("MXKIT_WEB_LAUNCH_CUSTOM_TITLE_FLAG", true)).setup().get();
        // Cleared right after, so it does not carry into later web screens.
        MXUIEngine.getInstance().getWebManager().setHeaderView(null);
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = (WebView) ((ViewGroup) page.findViewById(R.id.webview_container)).getChildAt(0);
        // mxLayout=1: no toolbar
        assertEquals(View.GONE, page.findViewById(R.id.webview_footer).getVisibility());
        // the page asks for the font size panel, though the header has no menu to open it
        exec(view, "WebUi", "showZoomPanel", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        // The zoom panel is shown as a popup whose content holds the font size seek bar.
        assertNotNull(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.psb_hor));
    }

    @Test
    public void photoChosenBeforeThePageReloadedIsStillUploaded() throws Exception {
        assertEquals("success", login("bob", "bob123").outcome);
        File photo = new File(app.getCacheDir(), "site.jpg");
        Files.write(photo.toPath(), new byte[] {4, 5, 6});
        WebView view = page();
        exec(view, "MXCommon", "uploadImage", "[[\"mxLocalResources://" + LocalIdCodec.encode(photo.getPath()) + "\"],false]");
        // The page's answer holds "serverId" once the upload has finished.
        String told = answered(view, "serverId");
        JSONObject file = server.getStore().uploadedFiles.getJSONObject(server.getStore().uploadedFiles.size() - 1);
        // The server's newest uploaded file is this photo. Its id is in the answer sent to the
        // page.
        assertTrue(told, told.contains(file.getString("id")));
        assertEquals("site.jpg", file.getString("name"));
    }
}
