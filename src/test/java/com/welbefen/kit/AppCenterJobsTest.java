/*
 * Drives the kit's app center, plug-in installer, web container and JavaScript bridge end to end
 * under Robolectric, against a local server whose store the tests read and change: apps added per
 * key, packages, seed data, uploads, tokens and log reports. Most tests begin with signIn, which
 * resets the stored apps, clears the kit's storage folder, initialises and logs in the kit, and
 * waits for the first app sync. Screens are then built with Robolectric controllers and driven
 * through their views, dialogs and started intents. Grid helpers (tiles, position, tap) read the
 * GridView's adapter. Web helpers (dispatch, exec, answer) call the page's native bridge by
 * reflection, then poll the WebView's last evaluated JavaScript for the reply. Changes a test
 * makes to shared server data are undone in finally blocks, so later tests see the seed unchanged.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.AppLaunchCallback;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.internal.common.GalleryGroupActivity;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.core.PushDataHandleService;
import com.welbefen.kit.internal.filepicker.FilePickerActivity;
import com.welbefen.kit.internal.qr.CaptureActivity;
import com.welbefen.kit.plugin.android.dev.MXDevToolsActivity;
import com.welbefen.kit.plugin.android.dev.MXTestActivity;
import com.welbefen.kit.plugin.android.dev.PhoneDetailsActivity;
import com.welbefen.kit.plugin.android.dev.WebAddressActivity;
import com.welbefen.kit.plugin.android.dignostic.DiagnosticActivity;
import com.welbefen.kit.plugin.web.MXPopUpWebActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.AppCenterCategoryActivity;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.AppDetailActivity;
import com.welbefen.kit.ui.appcenter.AppsAddActivity;
import com.welbefen.kit.ui.appcenter.MXAppCenterActivity;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.web.WebManager;
import com.welbefen.kit.ui.web.internal.WebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app center, plug-in and web container jobs, against the stand-in's seed apps. */
@RunWith(RobolectricTestRunner.class)
public class AppCenterJobsTest extends KitTestSupport {

    /** Signs alice in as a host does (banner shown) and waits for her apps to be stored. */
    private void signIn() throws Exception {
        // the stand-in lives as long as the test JVM: each test starts from the seed's apps
        server.getStore().addedApps.clear();
        // a phone with free space on its storage (downloads check it first)
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
        // The banner must be enabled here, because the home test looks for the banner's pages;
        // both hosts come from the test support class.
        MXKitConfiguration config = new MXKitConfiguration.Builder(app).hostOptions(serverHost, pushHost)
                .setBannerShow(true).build();
        // the kit's folder on the phone's storage outlives the test's data directory: each test starts without it
        File folder = new File(config.getSdCardFolder());
        // Files.walk lists a directory before its contents; reversing that order deletes the
        // children first, because File.delete cannot remove a directory that still holds files.
        if (folder.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // init must come before the fore/background detector and the login, which use the
        // configuration it stores.
        MXKit.getInstance().init(app, config);
        MXKit.getInstance().initForeBackgroundDetector(app);
        // The login answers asynchronously; its callback fills result.outcome, and the test polls
        // that field instead of blocking.
        LoginResult result = new LoginResult();
        MXKit.getInstance().loginMXKit(app, "alice", "alice123", result);
        waitFor(() -> result.outcome != null);
        assertEquals("success", result.outcome);
        // the sign-in's subscription sync stores the user's apps
        waitFor(() -> localAppIds().contains("expenses"));
    }

    /**
     * Stored apps are kept per identity, so every local lookup needs the id of the signed-in
     * user's current identity.
     */
    private int identity() {
        return CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
    }

    private List<String> localAppIds() {
        List<String> ids = new ArrayList<String>();
        // Reads the apps from the local database rather than the screen, so a test can check what
        // was stored even when the grid has not redrawn yet.
        for (AppInfo app : DBStoreHelper.getInstance(app).getApps(identity())) {
            ids.add(app.getApp_id());
        }
        return ids;
    }

    /** The names on the grid's tiles, as the user reads them (placeholders show none). */
    private static List<String> tiles(Activity activity) {
        GridView grid = activity.findViewById(R.id.mx_gridview);
        ListAdapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Asking the adapter with a null convertView builds a fresh tile, so the text and
            // visibility read here match the adapter's current data and not a recycled view.
            View tile = adapter.getView(i, null, grid);
            // Placeholder tiles keep the info container hidden; skipping them leaves only the
            // names a user would see.
            if (tile.findViewById(R.id.app_info_container).getVisibility() == View.VISIBLE) {
                names.add(((TextView) tile.findViewById(R.id.brand_service_nickname)).getText().toString());
            }
        }
        return names;
    }

    private static int position(Activity activity, String name) {
        GridView grid = activity.findViewById(R.id.mx_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Matches on the adapter item's AppInfo name rather than on the drawn text, so it
            // finds an entry whether or not its tile shows a name.
            if (name.equals(((AppInfo) grid.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        // An absent name fails the calling test right away instead of returning an invalid index.
        throw new AssertionError(name + " not on the grid");
    }

    /** Taps a tile as the user does. */
    private static void tap(Activity activity, String name) {
        GridView grid = activity.findViewById(R.id.mx_gridview);
        int p = position(activity, name);
        // A freshly built tile is passed as the clicked view, with the position used for both
        // position and id, as the grid's own click handling supplies them.
        View tile = grid.getAdapter().getView(p, null, grid);
        grid.performItemClick(tile, p, p);
    }

    private MXAppCenterActivity appCenter() throws Exception {
        // setup() runs create, start and resume; the tile list loads asynchronously, so the helper
        // waits for the Toolbox folder before handing the screen back.
        MXAppCenterActivity activity = Robolectric.buildActivity(MXAppCenterActivity.class).setup().get();
        waitFor(() -> tiles(activity).contains("Toolbox"));
        return activity;
    }

    /** Pulls the grid down to refresh, as the pull layout's touch handling calls it. */
    private static void pull(Activity activity) throws Exception {
        // The refresh listener is a private field of the pull layout; reading it by reflection
        // calls refresh() without simulating a drag gesture.
        Object pullLayout = activity.findViewById(R.id.mx_app_center_content);
        java.lang.reflect.Field listener = pullLayout.getClass().getDeclaredField("refreshListener");
        listener.setAccessible(true);
        ((com.welbefen.kit.ui.appcenter.internal.CustomPullLayout.onRefreshListener) listener.get(pullLayout)).refresh();
    }

    private static void clickDialog(int which) {
        // Uses the most recently shown AlertDialog, so a dialog still left from an earlier step
        // could be clicked by mistake; callers wait for the new dialog first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        tap(dialog.getButton(which));
    }

    @Test
    public void homeShowsTheAddedAppsFromTheServerAndTheBanner() throws Exception {
        signIn();
        MXAppCenterActivity activity = appCenter();
        // folders and apps outside a folder are on the main page; the folder's app is not
        assertEquals(List.of("Health", "Portal", "Expenses", "Toolbox"), tiles(activity));
        assertTrue(localAppIds().containsAll(List.of("toolbox", "notes", "expenses", "portal")));
        // an app added elsewhere comes with a pull to refresh
        server.getStore().addedApps.get(101).add("topics");
        pull(activity);
        waitFor(() -> tiles(activity).contains("Topics"));
        assertTrue(localAppIds().contains("topics"));
        // the banner shows the server's pages; a tap opens the page's link
        android.support.v4.view.ViewPager banner = activity.findViewById(R.id.banner_view_paper);
        // A one-element array lets the polling lambda record the matching banner child, since a
        // lambda cannot assign to a local variable.
        View[] safety = new View[1];
        waitFor(() -> {
            for (int i = 0; i < banner.getChildCount(); i++) {
                // Scans every banner child on each poll, because the pager builds its page views
                // asynchronously and may hold several children.
                if ("Safety week".equals(((TextView) banner.getChildAt(i).findViewById(R.id.banner_title)).getText().toString())) {
                    safety[0] = banner.getChildAt(i);
                }
            }
            return safety[0] != null;
        });
        tap(safety[0]);
        // The banner tap starts the web screen with the page link in the MXKIT_WEB_LAUNCH_URL
        // extra.
        assertEquals(serverHost + "/portal/safety.html", shadowOf(activity).getNextStartedActivity().getStringExtra("MXKIT_WEB_LAUNCH_URL"));
    }

    private static MotionEvent touch(int action, View tile) {
        // Builds an event at the tile's centre in grid coordinates; for example, a tile at left 0
        // and width 100 gives x = 50.
        return MotionEvent.obtain(0, 0, action, tile.getLeft() + tile.getWidth() / 2f, tile.getTop() + tile.getHeight() / 2f, 0);
    }

    @Test
    public void editModeReordersAndDeletesAppsOnTheServerAndOnTheDevice() throws Exception {
        signIn();
        // The controller is kept so the test can pause and resume the screen, which is how edit
        // mode ends and the new order is saved.
        ActivityController<MXAppCenterActivity> controller = Robolectric.buildActivity(MXAppCenterActivity.class).setup();
        MXAppCenterActivity activity = controller.get();
        waitFor(() -> tiles(activity).contains("Toolbox"));
        GridView grid = activity.findViewById(R.id.mx_gridview);
        // a long press picks the tile up; dragging it onto the first tile moves it there
        View expenses = grid.getChildAt(2);
        // The long-click listener answers true when it takes the press, which is what puts the
        // grid into edit mode.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, expenses, 2, 2));
        // a second long press keeps the grid in edit mode; leaving the screen ends it
        grid.getOnItemLongClickListener().onItemLongClick(grid, expenses, 2, 2);
        // A down on Expenses, a move over child 0 and an up there form the drag that moves
        // Expenses to the first slot.
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, expenses));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, grid.getChildAt(0)));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, grid.getChildAt(0)));
        // Pausing leaves edit mode and writes the new order to the database; the first three
        // stored ids show Expenses moved ahead of the others.
        controller.pause();
        assertEquals(List.of("expenses", "running_man", "portal"), localAppIds().subList(0, 3));
        controller.resume();
        // After resume the grid reloads from the database, so Expenses leads the grid and the
        // delete buttons are hidden again.
        waitFor(() -> tiles(activity).get(0).equals("Expenses"));
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.del_btn).getVisibility());

        // A plugin.properties under expenses/1 makes the kit treat Expenses as installed (html5,
        // version 1), which is what gives its tile a delete button.
        File installed = new File(AppcenterUtils.getWebAppInstallRoot() + "expenses/1/plugin.properties");
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), "type=html5;\nversion_code=1;\n".getBytes());
        int p = position(activity, "Expenses");
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(p), p, p);
        // The up event after the long press ends the press; idling the main looper runs the redraw
        // that shows the delete button.
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, grid.getChildAt(p))); // the finger lifts
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View tile = grid.getChildAt(p);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.del_btn).getVisibility());
        // the portal is installed by default: it has no delete button
        View portal = grid.getAdapter().getView(position(activity, "Portal"), null, grid);
        assertEquals(View.GONE, portal.findViewById(R.id.del_btn).getVisibility());
        tap(tile.findViewById(R.id.del_btn));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The delete asks for confirmation; the positive button starts the removal on the server
        // and on the device.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !localAppIds().contains("expenses"));
        assertFalse(server.getStore().addedApps.get(101).contains("expenses"));
        assertFalse(tiles(activity).contains("Expenses"));
        // The grandparent of plugin.properties is the app's whole install folder, root plus
        // "expenses", which removal deletes with every version inside.
        assertFalse(installed.getParentFile().getParentFile().exists());
    }

    @Test
    public void folderScreenShowsTheFolderAppsAndAnEmptyFolderShowsNone() throws Exception {
        signIn();
        MXAppCenterActivity activity = appCenter();
        tap(activity, "Toolbox");
        // A tap on a folder starts the category screen; the test builds that screen from the very
        // intent the tap produced.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppCenterCategoryActivity.class.getName(), intent.getComponent().getClassName());
        AppCenterCategoryActivity folder = Robolectric.buildActivity(AppCenterCategoryActivity.class, intent).setup().get();
        assertEquals("Toolbox", ((TextView) folder.findViewById(R.id.title)).getText().toString());
        // Only Notes appears, because the folder screen lists the apps the folder holds and not
        // the main page's apps.
        assertEquals(List.of("Notes"), tiles(folder));

        AppInfo empty = new AppInfo();
        // Type 0 with an empty app list is a folder holding no apps; it is passed in the
        // INTER_CATEGORY_PAGE extra, as the tap does.
        empty.setType(0);
        empty.setName("Archive");
        empty.setApps(new ArrayList<String>());
        Intent emptyIntent = new Intent(app, AppCenterCategoryActivity.class).putExtra("INTER_CATEGORY_PAGE", empty);
        AppCenterCategoryActivity emptyFolder = Robolectric.buildActivity(AppCenterCategoryActivity.class, emptyIntent).setup().get();
        assertEquals(List.of(), tiles(emptyFolder));
        // An empty folder shows no tiles and shows the nodata view instead.
        assertEquals(View.VISIBLE, emptyFolder.findViewById(R.id.nodata).getVisibility());
    }

    private AppCenterCategoryActivity toolbox(Activity home) throws Exception {
        tap(home, "Toolbox");
        // Taps the Toolbox folder on the given home screen and builds the category screen from the
        // started intent.
        return Robolectric.buildActivity(AppCenterCategoryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** A copy of the bytes with one bit flipped: a package changed after its fingerprint was taken. */
    private static byte[] changed(byte[] bytes) {
        byte[] copy = bytes.clone();
        // XOR with 1 flips the lowest bit of byte 10; for example 0x41 becomes 0x40. Inputs must
        // be at least 11 bytes long, and the result no longer matches its fingerprint.
        copy[10] ^= 1;
        return copy;
    }

    /** The notes app of that version is on the phone, with its APK kept by the app center (or other bytes). */
    private File installNotes(int version, byte[] keptApk) throws Exception {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.welbefen.notes";
        notes.versionCode = version;
        notes.applicationInfo = new android.content.pm.ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        // Registering the package with the shadow PackageManager makes the kit see Notes installed
        // at this versionCode.
        shadowOf(app.getPackageManager()).installPackage(notes);
        // The kept APK sits under the Android install root as notes/<version>.apk; the kit reads
        // it as the base for the patch.
        File kept = new File(AppcenterUtils.getAndroidAppInstallRoot() + "notes/" + version + ".apk");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), keptApk);
        // Always answers notes/2.apk, whatever the installed version, because that is where the
        // upgraded APK is expected to be written.
        return new File(AppcenterUtils.getAndroidAppInstallRoot() + "notes/2.apk");
    }

    /** Taps notes in its folder, confirms the upgrade and waits for the system installer to be asked. */
    private Intent upgradeNotes() throws Exception {
        AppCenterCategoryActivity folder = toolbox(appCenter());
        // Remembers the dialog shown before the tap, so the wait below detects the new upgrade
        // dialog and not an older one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(folder, "Notes");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent[] install = new Intent[1];
        // The installer intent is started on the application context, so the test polls the
        // application's shadow and keeps the intent it gets.
        waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        return install[0];
    }

    @Test
    public void nativeAppUpgradesThroughThePatchAndAsksTheInstaller() throws Exception {
        signIn();
        // Version 1 is installed with the server's exact notes-1 APK kept, so the patch to version
        // 2 applies to the right bytes.
        File newApk = installNotes(1, server.getStore().appPackages.get("notes/notes-1.apk"));
        // the upgrade is mandatory: cancelled once, it is offered again at the next tap
        JSONObject latest = server.getStore().seed.getJSONArray("apps").stream().map(a -> (JSONObject) a)
                .filter(a -> "notes".equals(a.getString("app_id"))).findFirst().get().getJSONArray("versions").getJSONObject(1);
        latest.put("mandatory_upgrade", true);
        try {
            // The first tap shows the mandatory upgrade; the negative button cancels it, and
            // upgradeNotes then taps again and expects the offer once more.
            tap(toolbox(appCenter()), "Notes");
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            clickDialog(DialogInterface.BUTTON_NEGATIVE);
            Intent install = upgradeNotes();
            // The installer is asked through an intent typed as an Android package archive and
            // pointing at the new APK by file URI.
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("file://" + newApk.getPath(), install.getDataString());
            // The APK written on the phone must equal the server's full version 2 package byte for
            // byte, whether it was patched or downloaded.
            assertTrue(java.util.Arrays.equals(server.getStore().appPackages.get("notes/notes-2.apk"), Files.readAllBytes(newApk.toPath())));
        } finally {
            // The seed outlives this test, so the flag is removed even if an assertion fails.
            latest.remove("mandatory_upgrade");
        }
    }

    @Test
    public void aPatchThatDoesNotFitFallsBackToTheFullDownload() throws Exception {
        signIn();
        // the kept APK was changed on the phone: the patched file misses the fingerprint
        File newApk = installNotes(1, changed(server.getStore().appPackages.get("notes/notes-1.apk")));
        Intent install = upgradeNotes();
        assertEquals("file://" + newApk.getPath(), install.getDataString());
        // Even after the fallback, the file handed to the installer equals the server's full
        // version 2 APK.
        assertTrue(java.util.Arrays.equals(server.getStore().appPackages.get("notes/notes-2.apk"), Files.readAllBytes(newApk.toPath())));
    }

    @Test
    public void fullApkThatMissesItsFingerprintIsReportedAsFailedAndNotInstalled() throws Exception {
        signIn();
        // the kept APK was changed on the phone, so the kit falls back to the full download
        File newApk = installNotes(1, changed(server.getStore().appPackages.get("notes/notes-1.apk")));
        AppCenterCategoryActivity folder = toolbox(appCenter());
        tap(folder, "Notes");
        // Waits for the upgrade dialog before the server package is changed, so the details the
        // dialog shows come from the unchanged package.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // the full APK changes on the server after its fingerprint was given
        byte[] apk = server.getStore().appPackages.get("notes/notes-2.apk");
        // Serving changed bytes after the fingerprint was given makes the full download fail its
        // check as well.
        server.getStore().appPackages.put("notes/notes-2.apk", changed(apk));
        try {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> app.getString(R.string.mx_app_store_upgrade_fail).equals(ShadowToast.getTextOfLatestToast()));
            // A failed check leaves no APK on the phone and starts no installer.
            assertFalse(newApk.exists());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // Restores the server's package so later tests download the real version 2.
            server.getStore().appPackages.put("notes/notes-2.apk", apk);
        }
    }

    @Test
    public void nativeAppLaunchIsRefusedWithoutTheLicence() throws Exception {
        signIn();
        // Installs the latest version 2, so the tap launches Notes instead of offering an upgrade;
        // the kept bytes are empty because no patch is needed.
        installNotes(2, new byte[0]);
        AppCenterCategoryActivity folder = toolbox(appCenter());
        // Clears earlier started intents so the null check below covers only this tap.
        shadowOf(app).clearNextStartedActivities();
        tap(folder, "Notes");
        // Idling runs the launch check posted to the main looper, which ends in the licence toast
        // and no started activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.mx_license_content), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pluginAppIsInstalledFromItsZipAndItsLaunchIsRefusedWithoutTheLicence() throws Exception {
        signIn();
        MXAppCenterActivity home = appCenter();
        tap(home, "Expenses");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirms the install offer; the zip is downloaded, checked and unpacked in the
        // background, so the test polls the installed version.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> AppcenterUtils.getAPPVsrsionCode(app, "expenses") == 1);
        assertEquals("html5", AppcenterUtils.getAPPType(app, "expenses"));
        // The zip's www folder is unpacked under expenses/1, beside the plugin.properties the kit
        // reads type and version from.
        assertTrue(new File(AppcenterUtils.getWebAppInstallRoot() + "expenses/1/www/index.html").exists());
        // installed: a launch now reaches the per-app licence, which the server refuses
        shadowOf(app).clearNextStartedActivities();
        // Launches by app id through the manager, the path a host uses; the launch reaches the
        // per-app licence check, which refuses.
        MXUIEngine.getInstance().getAppCenterManager().launchAppById(home, "expenses", null, false, false, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.mx_license_content), ShadowToast.getTextOfLatestToast());
    }

    /** The text of the dialog on screen. */
    private static String dialogMessage() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Reads the standard message view of the latest AlertDialog, after waiting for one to
        // appear.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pluginZipThatMissesItsFingerprintIsReportedAsFailedAndNotInstalled() throws Exception {
        signIn();
        MXAppCenterActivity home = appCenter();
        tap(home, "Expenses");
        byte[] zip = server.getStore().appPackages.get("expenses/expenses-1.zip");
        // The install dialog shows the description and the zip's size in bytes, such as "Claims
        // and receipts\nDownload size: 1234 byte. " for a 1234-byte zip.
        assertEquals("Claims and receipts\nDownload size: " + zip.length + " byte. ", dialogMessage());
        // the zip changes on the server after its fingerprint was given
        confirmExpensesInstallFails(changed(zip));
    }

    /** Confirms the Expenses install while the server holds that zip (none for null): it is reported as failed and nothing is installed. */
    private void confirmExpensesInstallFails(byte[] served) throws Exception {
        // Takes the real zip out of the store and serves the given bytes instead; with null
        // nothing is served under that name, so the download itself fails.
        byte[] zip = server.getStore().appPackages.remove("expenses/expenses-1.zip");
        if (served != null) {
            server.getStore().appPackages.put("expenses/expenses-1.zip", served);
        }
        try {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> app.getString(R.string.mx_app_store_upgrade_fail).equals(ShadowToast.getTextOfLatestToast()));
            // Version code 0 means nothing of Expenses was installed.
            assertEquals(0, AppcenterUtils.getAPPVsrsionCode(app, "expenses"));
        } finally {
            // Puts the real zip back whatever happened, because other tests install Expenses from
            // it.
            server.getStore().appPackages.put("expenses/expenses-1.zip", zip);
        }
    }

    @Test
    public void pluginZipThatCannotBeDownloadedIsReportedAsFailed() throws Exception {
        signIn();
        MXAppCenterActivity home = appCenter();
        tap(home, "Expenses");
        // The dialog must appear before the zip is removed, so the offer is built from the real
        // package details.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // the zip is gone from the server after its details were given
        confirmExpensesInstallFails(null);
    }

    @Test
    public void pluginPatchThatDoesNotFitFallsBackToTheFullZip() throws Exception {
        signIn();
        // the server gets version 1.1 of expenses (its zip and the patch from 1.0)
        JSONObject expenses = server.getStore().seed.getJSONArray("apps").stream().map(a -> (JSONObject) a)
                .filter(a -> "expenses".equals(a.getString("app_id"))).findFirst().get();
        // Adds version 2 (name 1.1) of Expenses to the seed; building the packages then makes its
        // full zip and the patch from version 1.
        expenses.getJSONArray("versions").add(JSONObject.parseObject("{\"version_code\": 2, \"version\": \"1.1\", \"description\": \"Balances only\"}"));
        new com.welbefen.kit.server.AppCenterApi(server, server.getStore()).buildPackages();
        try {
            // 1.0 is installed; the zip the app center kept of it was changed on the phone: the patched zip misses the fingerprint
            byte[] kept = changed(server.getStore().appPackages.get("expenses/expenses-1.zip"));
            File installed = new File(AppcenterUtils.getWebAppInstallRoot() + "expenses/1");
            installed.mkdirs();
            // Marks version 1 installed, and keeps its zip as 1.zip with a flipped bit, so the
            // patched result misses the fingerprint.
            Files.write(new File(installed, "plugin.properties").toPath(), "type=html5;\nversion_code=1;\n".getBytes());
            Files.write(new File(installed, "1.zip").toPath(), kept);
            MXAppCenterActivity home = appCenter();
            // The upgrade push puts version 2 on the home grid; without it the tap would treat the
            // installed version as current.
            announceExpenses11(home);
            tap(home, "Expenses");
            int patch = server.getStore().appPackages.get("expenses/expenses-1-2.patch").length;
            // For an upgrade, the dialog shows the new version's description and the size of the
            // patch, not of the full zip.
            assertEquals("Balances only\nUpdate size: " + patch + " byte. ", dialogMessage());
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> AppcenterUtils.getAPPVsrsionCode(app, "expenses") == 2);
            // The fallback installs version 2 from the full zip, and the kit keeps that zip as
            // 2.zip for the next patch.
            assertTrue(java.util.Arrays.equals(server.getStore().appPackages.get("expenses/expenses-2.zip"),
                    Files.readAllBytes(new File(AppcenterUtils.getWebAppInstallRoot() + "expenses/2/2.zip").toPath())));
        } finally {
            // Removes the added version so the seed lists Expenses at version 1 only again.
            expenses.getJSONArray("versions").remove(1);
        }
    }

    @Test
    public void remoteAppLaunchIsRefusedWithoutTheLicence() throws Exception {
        signIn();
        MXAppCenterActivity home = appCenter();
        shadowOf(app).clearNextStartedActivities();
        // Portal is a remote app, so no install is offered; the tap goes straight to the licence
        // check, which the server refuses.
        tap(home, "Portal");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.mx_license_content), ShadowToast.getTextOfLatestToast());
    }

    private static void click(Activity activity, int id) {
        // Taps the view with that id on the screen, using the single-view tap from the test
        // support class.
        tap(activity.findViewById(id));
    }

    @Test
    public void addAppsScreenListsTheAppsToAddAndAddsTheChosenOnes() throws Exception {
        signIn();
        AppsAddActivity add = Robolectric.buildActivity(AppsAddActivity.class).setup().get();
        android.widget.ListView list = add.findViewById(R.id.contact_list);
        waitFor(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads each row's name from views freshly built by the adapter, so the list is what
            // the screen offers.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        // The rows are the seed's apps that the user has not added, in the server's order.
        assertEquals(List.of("Topics", "Archive", "Check-in"), rows);
        // The save button stays hidden until at least one app is checked.
        assertEquals(View.GONE, add.findViewById(R.id.title_right_save_button).getVisibility());
        tap(list.getChildAt(0).findViewById(R.id.mx_apps_add_check));
        assertEquals(View.VISIBLE, add.findViewById(R.id.title_right_save_button).getVisibility());
        click(add, R.id.title_right_save_button);
        // Saving posts the chosen apps to the server and stores them locally; the test checks
        // both.
        waitFor(() -> localAppIds().contains("topics"));
        assertTrue(server.getStore().addedApps.get(101).contains("topics"));
    }

    @Test
    public void appDetailAddsTheApp() throws Exception {
        signIn();
        MXAppCenterActivity home = appCenter();
        // Opens the Toolbox folder first, to show the new app still reaches the home grid and not
        // the folder screen.
        toolbox(home); // a folder opened since does not take the home grid's place
        AppsAddActivity add = Robolectric.buildActivity(AppsAddActivity.class).setup().get();
        android.widget.ListView list = add.findViewById(R.id.contact_list);
        waitFor(() -> list.getAdapter() != null);
        // Clicking row 0 (Topics) starts the detail screen, which the test builds from the started
        // intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(add).getNextStartedActivity();
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        assertEquals("Topics", ((TextView) detail.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Circle topics", ((TextView) detail.findViewById(R.id.function)).getText().toString());
        // The detail's operation button adds the app on the server, in the local database and on
        // the home grid.
        click(detail, R.id.operation_btn);
        waitFor(() -> localAppIds().contains("topics"));
        assertTrue(server.getStore().addedApps.get(101).contains("topics"));
        waitFor(() -> tiles(home).contains("Topics"));
    }

    @Test
    public void folderDetailListsItsAppsAndAddsThemWithIt() throws Exception {
        signIn();
        // the seed's archive folder gets the topics app for this test
        JSONObject archive = server.getStore().seed.getJSONArray("apps").stream().map(a -> (JSONObject) a)
                .filter(a -> "archive".equals(a.getString("app_id"))).findFirst().get();
        // Gives the archive folder the app with id 305, which its detail then lists as Topics.
        archive.put("apps", new com.alibaba.fastjson.JSONArray(List.of("305")));
        try {
            AppsAddActivity add = Robolectric.buildActivity(AppsAddActivity.class).setup().get();
            android.widget.ListView list = add.findViewById(R.id.contact_list);
            waitFor(() -> list.getAdapter() != null);
            // Row 1 of the add list is the Archive folder.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
            android.widget.LinearLayout apps = detail.findViewById(R.id.toBeAdd_layoout);
            // The folder's apps are loaded into the detail's layout asynchronously, one child per
            // app.
            waitFor(() -> apps.getChildCount() == 1);
            assertEquals("Topics", ((TextView) apps.getChildAt(0).findViewById(R.id.app_name)).getText().toString());
            click(detail, R.id.operation_btn);
            // Adding the folder adds it and each app it holds.
            waitFor(() -> localAppIds().containsAll(List.of("archive", "topics")));
            // the kit asks the server for the folder's apps
            assertTrue(server.getStore().addedApps.get(101).contains("topics"));
        } finally {
            // Leaves the archive folder empty again for later tests.
            archive.put("apps", new com.alibaba.fastjson.JSONArray());
        }
    }

    @Test
    public void hostListsServerAndLocalAppsThroughTheAppCenterManager() throws Exception {
        signIn();
        AppCenterManager manager = MXUIEngine.getInstance().getAppCenterManager();
        List<String> toAdd = new ArrayList<String>();
        // The callback runs later, off the calling thread; a failure is recorded as "failed", so
        // the wait ends either way and the assertion shows which case happened.
        manager.getUninstallAppOut(app, 0, 20, new AppCenterManager.MXAppCenterCallBack() {
            public void onSuccess(List<MXAppInfo> apps) {
                for (MXAppInfo a : apps) {
                    toAdd.add(a.getAppID());
                }
            }

            public void onFail(MXError error) {
                toAdd.add("failed");
            }
        });
        waitFor(() -> !toAdd.isEmpty());
        // The manager lists the same not-yet-added apps as the add screen, in the same order.
        assertEquals(List.of("topics", "archive", "checkin"), toAdd);
        // the offset is no identity: the signed-in user's apps are listed
        List<String> local = new ArrayList<String>();
        for (MXAppInfo a : manager.getLocalAddedAppList(app, 0)) {
            local.add(a.getAppID());
        }
        assertTrue(local.containsAll(List.of("toolbox", "notes", "expenses", "portal")));
    }

    /** The push client hands a payload to the kit's push data service. */
    private void deliverPush(String payload) {
        // The payload goes in the jsonData extra, as the push client sends it.
        Intent intent = new Intent(app, PushDataHandleService.class).putExtra("jsonData", payload);
        // create() then startCommand with flags 0 and start id 1 runs the service's handling of
        // this one intent.
        Robolectric.buildService(PushDataHandleService.class, intent).create().startCommand(0, 1);
    }

    /** The push that announces expenses 1.1 reaches the kit; the app center's grid takes it. */
    private void announceExpenses11(MXAppCenterActivity home) throws Exception {
        // An app_store push with method upgrade names the app and its new version and version
        // code.
        deliverPush("{\"type\":\"app_store\",\"method\":\"upgrade\",\"data\":{\"app_id\":\"expenses\",\"version\":\"1.1\",\"version_code\":2}}");
        GridView grid = home.findViewById(R.id.mx_gridview);
        // The grid's item for Expenses is updated in place; polling its version code shows when
        // the push was applied.
        waitFor(() -> ((AppInfo) grid.getAdapter().getItem(position(home, "Expenses"))).getVersion_code() == 2);
    }

    @Test
    public void appStorePushUpdatesTheGrid() throws Exception {
        signIn();
        announceExpenses11(appCenter());
        // The same version is also written to the local database for the current identity.
        assertEquals(2, DBStoreHelper.getInstance(app).getAppByAppId(identity(), "expenses").getVersion_code());
    }

    @Test
    public void appSyncPushReloadsTheAppListFromTheServer() throws Exception {
        signIn();
        MXAppCenterActivity home = appCenter();
        server.getStore().addedApps.get(101).add("topics");
        // A sync push with the app_sync_signal object makes the kit reload the added apps from the
        // server, as a pull would.
        deliverPush("{\"type\":\"sync\",\"data\":{\"object\":\"app_sync_signal\",\"network_id\":\"1\"}}");
        waitFor(() -> tiles(home).contains("Topics"));
        assertTrue(localAppIds().contains("topics"));
    }

    @Test
    public void installedPluginAppIsOfferedInTheChatMorePanelAsItsConfigSays() throws Exception {
        signIn();
        tap(appCenter(), "Expenses");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> AppcenterUtils.getAPPVsrsionCode(app, "expenses") == 1);
        // the grid re-reads the app configs half a second after the install
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // in the chat with bob: long press a message, "More", then the bar's "more" lists the app
        Conversation single = null;
        // Keeps the last conversation whose id is 301; the loop ends with it, or with null if none
        // is stored.
        for (Conversation c : MXUIEngine.getInstance().getChatManager().queryConversationList(app)) {
            single = c.getConversation_id() == 301 ? c : single;
        }
        ActivityController<com.welbefen.kit.internal.im.ConversationActivity> chat = Robolectric.buildActivity(
                com.welbefen.kit.internal.im.ConversationActivity.class, new Intent(app, com.welbefen.kit.internal.im.ConversationActivity.class)
                        .putExtra("conversation_object", single)).setup();
        try {
            android.widget.ListView messages = chat.get().findViewById(R.id.listview);
            // Waits for more than one row, so the history has loaded and not only a header row.
            waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() > 1);
            View row = null;
            for (int i = 0; i < messages.getAdapter().getCount(); i++) {
                View v = messages.getAdapter().getView(i, null, messages);
                // Keeps the first row that has a message text view; other rows, such as time
                // labels, lack one.
                row = row == null && v.findViewById(R.id.message_text) != null ? v : row;
            }
            // Remembers the latest dialog so the wait can tell when the long press has shown its
            // action dialog.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            row.findViewById(R.id.message_text).performLongClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
            // Clicks the item whose text equals the "more" string, so the test does not rely on
            // the item order.
            shadowOf(actions).clickOnItem(List.of(shadowOf(actions).getItems()).indexOf(app.getString(R.string.mx_ask_more_conversation_message)));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The multi-select bar's more button opens a dialog listing the apps that can take the
            // messages.
            tap(chat.get().findViewById(R.id.tv_multi_more));
            android.widget.ListView apps = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_saveto);
            // Exactly one app is offered: Expenses, whose config puts it in this panel.
            assertEquals(1, apps.getAdapter().getCount());
            assertEquals("Expenses", ((TextView) apps.getAdapter().getView(0, null, apps).findViewById(R.id.tv_name_app)).getText().toString());
        } finally {
            // the chat screen reloads on a timer thread that must end before the next test
            chat.pause().stop().destroy();
            // The pause gives the timer thread time to finish its last run, and idling runs what
            // it posted before the next test starts.
            Thread.sleep(600);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        Conversation ocu = new Conversation();
        // A conversation set only with an OCU id gets no apps from AppDataManager, unlike the
        // single chat above.
        ocu.setOcu_id(201);
        assertTrue(AppDataManager.getInstance().getAppsForConversation(app, ocu).isEmpty());
    }

    private MXWebActivity web(Intent intent) {
        return Robolectric.buildActivity(MXWebActivity.class, intent).setup().get();
    }

    private static android.webkit.WebView webView(Activity activity) {
        // The kit adds its WebView as the first child of the container, so the helpers find it
        // there.
        return (android.webkit.WebView) ((android.view.ViewGroup) activity.findViewById(R.id.webview_container)).getChildAt(0);
    }

    /** The page calls cordova.exec(service, action, args): the bridge's dispatch; answers what the page is sent back. */
    private static String exec(Activity activity, String service, String action, String args) throws Exception {
        android.webkit.WebView view = webView(activity);
        String callbackId = dispatch(activity, service, action, args);
        // String.valueOf turns a null, before any script has run, into "null", so the check never
        // throws while waiting.
        waitFor(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains(callbackId));
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    private static String dispatch(Activity activity, String service, String action, String args) throws Exception {
        // _cordovaNative is the object the kit exposes to the page's JavaScript; calling its exec
        // by reflection stands for the page's own call.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("_cordovaNative");
        java.lang.reflect.Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        // The third argument is the callback id, service plus action; for example, MXCommon with
        // getCurrentUser gives "MXCommongetCurrentUser", which the reply carries.
        exec.invoke(bridge, service, action, service + action, args);
        return service + action;
    }

    @Test
    public void webScreenOpensTheUrlWithItsParametersAndItsMenuCopiesTheLink() throws Exception {
        signIn();
        Intent intent = new Intent(app, MXWebActivity.class).putExtra("MXKIT_WEB_LAUNCH_URL", serverHost + "/portal/index.html")
                .putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", "lang=en").putExtra("MXKIT_WEB_LAUNCH_TITLE", "Portal");
        MXWebActivity page = web(intent);
        // The extra parameters are joined to the URL with "?", so index.html and lang=en load as
        // index.html?lang=en.
        String url = serverHost + "/portal/index.html?lang=en";
        // The title extra sets the screen's title text.
        assertEquals(url, shadowOf(webView(page)).getLastLoadedUrl());
        assertEquals("Portal", ((TextView) page.findViewById(R.id.title_name)).getText().toString());
        android.view.ViewGroup items = menu(page);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < items.getChildCount(); i++) {
            texts.add(((TextView) items.getChildAt(i).findViewById(R.id.mx_web_right_popu_item_text)).getText().toString());
        }
        // sharing to the work circle needs its licence, which the server refuses
        assertEquals(List.of(app.getString(R.string.mx_readerapp_alert_share_to_conversation),
                app.getString(R.string.mx_readerapp_alert_collection), app.getString(R.string.mx_readerapp_alert_copy_link),
                app.getString(R.string.mx_readerapp_alert_open_browser), app.getString(R.string.mx_readerapp_alert_browser_font_size)), texts);
        // Item 2 is copy link; it puts the current URL, with its parameters, on the clipboard.
        tap(items.getChildAt(2));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Uses the older text ClipboardManager and reads the copied text back.
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) page.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getText().toString());
    }

    /** Opens the page's "more" menu; answers its items. */
    private static android.view.ViewGroup menu(Activity page) {
        click(page, R.id.title_right_more);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The menu is a PopupWindow; its items are children of btn_container.
        return shadowOf(page.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_container);
    }

    @Test
    public void webPageFollowsItsUrlParametersAndItsMenuSharesAndSetsTheFontSize() throws Exception {
        signIn();
        // mxLayout 5 is 1 + 4: title and menu on, toolbar off; enableZoom=true turns on zoom
        // support.
        String url = serverHost + "/portal/index.html?mxLayout=5&enableZoom=true";
        MXWebActivity page = web(new Intent(app, MXWebActivity.class).putExtra("MXKIT_WEB_LAUNCH_URL", url));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.webkit.WebView view = webView(page);
        // mxLayout: bit 1 title, bit 2 toolbar, bit 4 menu
        assertEquals(View.VISIBLE, page.findViewById(R.id.webview_title).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.webview_footer).getVisibility());
        assertTrue(view.getSettings().supportZoom());
        // once the page is loaded, sharing from the menu is handed to the page's share script
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        // Item 0 shares; on a loaded page the kit evaluates MXShare.shareToChat() in the page.
        tap(menu(page).getChildAt(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("MXShare.shareToChat()", shadowOf(view).getLastEvaluatedJavascript());
        // Item 4 opens the font size bar in another popup.
        tap(menu(page).getChildAt(4));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View sizes = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.psb_hor);
        // An up event at the bar's left edge picks the setting that gives text zoom 85.
        sizes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(85, view.getSettings().getTextZoom());
        // The zoom level is also saved in preferences for the user account, so later pages open
        // with it.
        assertEquals("85", PreferenceEngine.getInstance(app).getMxWebZoomLevel(CacheManager.getInstance().getUserAccount()));
        // the page's own menu: a tap answers the page with the item's key
        dispatch(page, "WebUi", "setCustomHeaderMenu", "[\"[{\\\"key\\\":\\\"reload\\\",\\\"icon\\\":\\\"\\\",\\\"title\\\":\\\"Reload\\\"}]\"]");
        android.view.ViewGroup own = menu(page);
        assertEquals("Reload", ((TextView) own.getChildAt(0).findViewById(R.id.mx_web_right_popu_item_text)).getText().toString());
        tap(own.getChildAt(0));
        // The reply to the menu's callback id carries the tapped item's key, followed by true.
        assertTrue(answer(page, "\"WebUisetCustomHeaderMenu\"").contains("[\"reload\"],true"));
    }

    @Test
    public void jsPluginsAnswerThePageThroughTheBridge() throws Exception {
        signIn();
        MXWebActivity page = web(new Intent(app, MXWebActivity.class).putExtra("MXKIT_WEB_LAUNCH_URL", serverHost + "/portal/index.html"));
        assertTrue(exec(page, "MXCommon", "getCurrentUser", "[]").contains("\"login_name\":\"alice\""));
        // The reply is JSON with forward slashes escaped, so the host is compared with each "/"
        // written as "\/".
        assertTrue(exec(page, "MXCommon", "getServerUrl", "[]").contains(serverHost.replace("/", "\\/")));
        assertTrue(exec(page, "MXCommon", "getPersonInfo", "[\"bob\"]").contains("Bob Li"));
        // the api proxy calls the kit's server with the user's credentials
        String apps = exec(page, "MXCommon", "api", "[{\"type\":\"GET\",\"url\":\"/api/v1/apps/to_be_added\"}]");
        assertTrue(apps, apps.contains("Topics"));
        // An absolute URL to another host is refused with that exact message text.
        assertTrue(exec(page, "MXCommon", "api", "[{\"type\":\"GET\",\"url\":\"http://elsewhere/\"}]").contains("Unknowk URL!"));
        // ajax sends the page's data
        exec(page, "MXCommon", "ajax", "[{\"type\":\"POST\",\"url\":\"/api/v1/apps/added\",\"data\":{\"app_id\":\"topics\"}}]");
        assertTrue(server.getStore().addedApps.get(101).contains("topics"));
        // a chosen file gone before its upload: the page is told
        String gone = "[[\"mxLocalResources://" + LocalIdCodec.encode(app.getCacheDir() + "/gone.jpg") + "\"],false]";
        assertTrue(exec(page, "MXCommon", "uploadImage", gone).contains("File not found!"));
        String token = exec(page, "MXCommon", "getSSOToken", "[\"portal\"]");
        // The reply carries one of the tokens the server issued, so at least one key of the
        // store's token map appears in it.
        assertTrue(token, server.getStore().ssoTokens.keySet().stream().anyMatch(token::contains));
        // a token the server refuses (no app named): the page is told
        dispatch(page, "MXCommon", "getSSOToken", "[\"\"]");
        // Without an app name the server refuses the token, and the page receives the kit's
        // failure string.
        answer(page, app.getString(R.string.mx_error_js_api_get_fail));
        // WebUi: the page sets the title
        exec(page, "WebUi", "setWebViewTitle", "[\"Claims\"]");
        assertEquals("Claims", ((TextView) page.findViewById(R.id.title_name)).getText().toString());
        // MXSetting: the detailed log switch
        dispatch(page, "MXSetting", "setLogEnable", "[true]");
        // The log switch set through the bridge reads back as the string "true".
        assertTrue(exec(page, "MXSetting", "getLogEnable", "[]").contains("\"true\""));
    }

    /** Starts the screen a click on the activity started. */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Asserts that the last click started that screen and builds it from the started intent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void developerToolsSwitchTheLogsAndWebDebuggingAndShowThePhone() throws Exception {
        signIn();
        ActivityController<MXDevToolsActivity> controller = Robolectric.buildActivity(MXDevToolsActivity.class).setup();
        MXDevToolsActivity tools = controller.get();
        ((android.widget.Switch) tools.findViewById(R.id.mx_open_detail_log)).setChecked(true);
        // The switch writes the detailed-log flag to shared preferences directly.
        assertTrue(SharedPreferenceKeys.isDebugEnable(app));

        click(tools, R.id.mx_open_web_detect);
        WebAddressActivity web = follow(tools, WebAddressActivity.class);
        ((android.widget.Switch) web.findViewById(R.id.mx_open_debug_gap)).setChecked(true);
        assertTrue(PreferenceEngine.getInstance(app).isDebugWebDebug());
        // Pause then resume refreshes the tools screen, which then marks web debugging as on.
        controller.pause().resume();
        assertEquals(View.VISIBLE, tools.findViewById(R.id.have_opended).getVisibility());

        click(tools, R.id.mx_about_phone);
        PhoneDetailsActivity phone = follow(tools, PhoneDetailsActivity.class);
        // The phone details screen shows the SDK level as a number.
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), ((TextView) phone.findViewById(R.id.android_version)).getText().toString());

        // six taps on the title reveal the test tools
        assertEquals(View.GONE, tools.findViewById(R.id.mx_test_tools).getVisibility());
        // Each tap on the title counts; the sixth reveals the hidden test tools entry.
        for (int i = 0; i < 6; i++) {
            click(tools, R.id.middle_title);
        }
        click(tools, R.id.mx_test_tools);
        MXTestActivity test = follow(tools, MXTestActivity.class);
        assertFalse(MXUIEngine.getInstance().getChatManager().queryConversationList(app).isEmpty());
        click(test, R.id.clear_chat_list);
        // The test tools' clear button removes every stored conversation.
        assertTrue(MXUIEngine.getInstance().getChatManager().queryConversationList(app).isEmpty());
    }

    @Test
    public void diagnosticUploadSendsTheZippedLogsToTheServer() throws Exception {
        signIn();
        // Empties the server's received reports so this upload is the only one checked.
        server.getStore().logReports.clear();
        File logs = new File(LogConfigurator.getLogDir());
        logs.mkdirs();
        Files.write(new File(logs, "kit.log").toPath(), "started".getBytes());
        // The report URL is read from this system property, so the upload goes to the local
        // server.
        System.setProperty("com.welbefen.kit.logReportUrl", serverHost + "/api/v1/mobile/report");
        DiagnosticActivity diagnostic = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        click(diagnostic, R.id.mx_upload);
        // The zip is named after the package and the signed-in login name.
        String name = app.getPackageName() + "_alice.zip";
        // The toast text is the kit's literal success message.
        waitFor(() -> "上传成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.getStore().logReports.get(name).contains("kit.log"));
        // the zip is removed once it is sent
        assertFalse(new File(MXKit.getInstance().getKitConfiguration().getSdCardFolder(), name).exists());
        // The upload button is enabled again once the upload is done.
        assertTrue(diagnostic.findViewById(R.id.mx_upload).isEnabled());
        // a page asks for the same upload and is answered when it is sent
        server.getStore().logReports.clear();
        MXWebActivity page = web(portal());
        // The bridge's uploadLog runs the same upload; the reply to its callback id starts with
        // true and 1.
        dispatch(page, "MXCommon", "uploadLog", "[]");
        answer(page, "\"MXCommonuploadLog\",true,1,");
        assertTrue(server.getStore().logReports.get(name).contains("kit.log"));
        System.clearProperty("com.welbefen.kit.logReportUrl");
    }

    @Test
    public void firstStartEmptiesTheAppStoreAndInstallsTheBundledWebApps() throws Exception {
        // Builds a throwaway configuration only to work out the app store home path; the kit
        // itself is not started yet.
        String apps = new MXKitConfiguration.Builder(app).hostOptions(serverHost, pushHost).build().getAppStoreHome()
                + "appstore/plugin/apps/";
        File retired = new File(apps + "retired/1/plugin.properties");
        retired.getParentFile().mkdirs();
        // Puts a stale installed app in the store before the first start.
        Files.write(retired.toPath(), "type=html5;\nversion_code=1;\n".getBytes());
        initKit();
        // The first start empties the app store folder, so the stale app is gone.
        assertFalse(retired.exists());
        assertEquals(1, AppcenterUtils.getAPPVsrsionCode(app, "handbook"));
        assertEquals("html5", AppcenterUtils.getAPPType(app, "handbook"));
        assertTrue(new File(apps + "handbook/www/index.html").exists());
    }

    private Intent portal() {
        // The plain portal page that several bridge tests load.
        return new Intent(app, MXWebActivity.class).putExtra("MXKIT_WEB_LAUNCH_URL", serverHost + "/portal/index.html");
    }

    /** Waits until the page is sent an answer holding text; answers it. */
    private static String answer(Activity page, String text) throws Exception {
        android.webkit.WebView view = webView(page);
        waitFor(() -> {
            // Each poll runs 100 ms of the main looper, so answers posted with a delay get
            // delivered.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains(text);
        });
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /** The page asks to choose from one source; the user takes the one choice offered. */
    private static IntentForResult choose(Activity page, String action, String source) throws Exception {
        // The first argument is 1 and the second lists the single source offered, such as album or
        // file.
        dispatch(page, "MXCommon", action, "[1,[\"" + source + "\"]]");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The source choice dialog offers one item; clicking it starts the picker for result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return shadowOf(page).getNextStartedActivityForResult();
    }

    /** The message of an answer, as the page's callback receives it. */
    private static String message(String answer) throws Exception {
        // Cuts from the first ",[" to the last "]," and takes the array's first element; for an
        // answer ending ,["x"],false) that is the text x.
        return new org.json.JSONArray(answer.substring(answer.indexOf(",[") + 1, answer.lastIndexOf("],") + 1)).getString(0);
    }

    /** Uploads the local id as the page does; answers the server's copy of the file (the page is told its id). */
    private JSONObject upload(Activity page, String action, String localId) throws Exception {
        // Records the store's upload count, so the new file is the entry at that index.
        int before = server.getStore().uploadedFiles.size();
        dispatch(page, "MXCommon", action, "[[\"" + localId + "\"],false]");
        if (action.equals("uploadFile")) {
            // a file off Wi-Fi is sent only when the user agrees
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // uploadFile asks before sending; the test accepts it, and uploadImage asks nothing.
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        // The page's answer is a JSON array; its first entry's serverId must equal the id the
        // server gave the stored file.
        org.json.JSONObject told = new org.json.JSONArray(message(answer(page, "serverId"))).getJSONObject(0);
        JSONObject file = server.getStore().uploadedFiles.getJSONObject(before);
        assertEquals(file.getString("id"), told.getString("serverId"));
        return file;
    }

    @Test
    public void pageChoosesAPhotoAndAFileAndUploadsThem() throws Exception {
        signIn();
        MXWebActivity page = web(portal());
        File photo = new File(app.getCacheDir(), "receipt.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        IntentForResult gallery = choose(page, "chooseImage", "album");
        assertEquals(GalleryGroupActivity.class.getName(), gallery.intent.getComponent().getClassName());
        // The gallery returns the chosen paths in the all_path extra; the kit answers the page
        // with local ids for them.
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] {photo.getPath()}));
        String localId = new org.json.JSONObject(message(answer(page, "localIds"))).getJSONArray("localIds").getString(0);
        assertTrue(localId, localId.startsWith("mxLocalResources://"));
        JSONObject image = upload(page, "uploadImage", localId);
        assertEquals("receipt.jpg", image.getString("name"));
        // The server receives the file's exact three bytes under the id it reported.
        assertTrue(java.util.Arrays.equals(new byte[] {1, 2, 3}, server.getStore().uploadedBytes.get(image.getIntValue("id"))));

        File minutes = new File(app.getCacheDir(), "minutes.txt");
        Files.write(minutes.toPath(), "minutes".getBytes());
        IntentForResult picker = choose(page, "chooseFile", "file");
        assertEquals(FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        ChoiceItems picked = new ChoiceItems(List.of(minutes.getPath()), List.of("minutes.txt"), new boolean[1], new boolean[1], 1);
        // The file picker returns its choice as a ChoiceItems extra keyed by the class's canonical
        // name.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(ChoiceItems.class.getCanonicalName(), picked));
        org.json.JSONObject chosen = new org.json.JSONObject(message(answer(page, "localRes"))).getJSONArray("localRes").getJSONObject(0);
        // The kit reports a content type for the chosen file, text/plain for a .txt.
        assertEquals("text/plain", chosen.getString("contentType"));
        assertEquals("minutes.txt", upload(page, "uploadFile", chosen.getString("url")).getString("name"));
    }

    @Test
    public void pageScanAnswersWithTheCodeOrIsToldOfTheCancel() throws Exception {
        signIn();
        MXWebActivity page = web(portal());
        dispatch(page, "MXCommon", "scanQRCode", "[true]");
        Intent scan = shadowOf(page).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // A decode hands the code to the page's callback as a success and closes the scanner.
        screen.handleDecode(new com.google.zxing.Result("MEETING-7", null, null, com.google.zxing.BarcodeFormat.QR_CODE));
        assertTrue(answer(page, "MEETING-7").contains(",true,"));
        assertTrue(screen.isFinishing());
        dispatch(page, "MXCommon", "scanQRCode", "[true]");
        // Backing out of a second scan tells the page it was cancelled, with a false status.
        Robolectric.buildActivity(CaptureActivity.class, shadowOf(page).getNextStartedActivity()).setup().get().onBackPressed();
        assertTrue(answer(page, "Scan Canceled!").contains(",false,"));
        // After either outcome the web manager holds no scan listener.
        assertNull(MXUIEngine.getInstance().getWebManager().getScanListener());
    }

    @Test
    public void popUpPageOpensOnlyForAStoredConversation() throws Exception {
        signIn();
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        // A stored expiry time in the future keeps the pop-up valid.
        SharedPreferenceKeys.setInvalidTime(app, "2030-01-01T09:00:00.000+08:00");
        SharedPreferenceKeys.setPopupUrl(app, serverHost + "/portal/notice.html");
        // no conversation stored (-1): nothing opens
        WebService.getInstance().showPopView(tab);
        // The pop-up opens after a delay, so four seconds of the main looper are run before
        // checking.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertNull(shadowOf(tab).getNextStartedActivity());
        SharedPreferenceKeys.setPopupConversationId(app, 301);
        WebService.getInstance().showPopView(tab);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        Intent popup = shadowOf(tab).getNextStartedActivity();
        assertEquals(MXPopUpWebActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(serverHost + "/portal/notice.html", popup.getStringExtra("MXKIT_WEB_LAUNCH_URL"));
        // The stored URL is cleared once the pop-up opens, so it is shown only once.
        assertEquals("", SharedPreferenceKeys.getPopupUrl(app));
        // the page is told to draw itself as a pop-up
        MXPopUpWebActivity shown = Robolectric.buildActivity(MXPopUpWebActivity.class, popup).setup().get();
        // The pop-up page gets ext_params=popupStyle=true, with "=" URL-encoded as %3D.
        assertEquals(serverHost + "/portal/notice.html?ext_params=popupStyle%3Dtrue", shadowOf((android.webkit.WebView) ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void launchAppUrlsFindTheAppAndReportWhatItNeeds() throws Exception {
        signIn();
        List<String> told = new ArrayList<String>();
        AppLaunchCallback callback = new AppLaunchCallback() {
            public void onLoading() {
                told.add("loading");
            }

            public void onAppNeedInstall(MXAppInfo info) {
                told.add("install " + info.getName());
            }

            public void onAppNeedUpgrade(MXAppInfo info) {
                told.add("upgrade " + info.getName());
            }

            public void onFail(MXError error) {
                told.add(error.getMessage());
            }
        };
        // A known app that is not installed is reported through onAppNeedInstall, and launch
        // answers true.
        assertTrue(UrlAppLaunchHelper.getInstance().launch(app, operation("launchApp://expenses?from=chat"), callback));
        assertEquals(List.of("install Expenses"), told);
        // An unknown app id, or a URL that is not a launchApp link, makes launch answer false.
        assertFalse(UrlAppLaunchHelper.getInstance().launch(app, operation("launchApp://unknown"), callback));
        assertFalse(UrlAppLaunchHelper.getInstance().launch(app, operation("http://127.0.0.1/expenses"), callback));
        // "$$" marks the page parameters, here none
        told.clear();
        // "$$" with nothing after it still resolves the app, so the same install report comes
        // back.
        assertTrue(UrlAppLaunchHelper.getInstance().launch(app, operation("launchApp://expenses$$"), callback));
        assertEquals(List.of("install Expenses"), told);
    }

    private static NativeOperation operation(String url) {
        NativeOperation operation = new NativeOperation();
        // construct parses the URL into the operation that UrlAppLaunchHelper reads.
        operation.construct(url);
        return operation;
    }

    @Test
    public void webManagerHandlesThePageLinks() throws Exception {
        signIn();
        MXWebActivity page = web(new Intent(app, MXWebActivity.class).putExtra("MXKIT_WEB_LAUNCH_URL", serverHost + "/portal/index.html"));
        WebManager manager = MXUIEngine.getInstance().getWebManager();
        android.webkit.WebView view = webView(page);
        // A link to the kit's own server is loaded in the same WebView, and handleUrl answers
        // true.
        assertTrue(manager.handleUrl(view, serverHost + "/portal/next.html"));
        assertEquals(serverHost + "/portal/next.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(manager.handleUrl(view, "tel:13800000002"));
        // A tel: link starts a VIEW intent with the same URI.
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());
        // without the mail licence a mailto link goes to the phone's mail app
        Intent mailApp = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:bob@welbefen.test"));
        android.content.pm.ResolveInfo mailer = new android.content.pm.ResolveInfo();
        mailer.activityInfo = new android.content.pm.ActivityInfo();
        mailer.activityInfo.packageName = "com.example.mail";
        mailer.activityInfo.name = "com.example.mail.Compose";
        mailer.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        mailer.activityInfo.applicationInfo.packageName = "com.example.mail";
        // Registers an app able to take the mailto intent, so the kit can hand the link to the
        // phone.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mailApp, mailer);
        assertTrue(manager.handleUrl(view, "mailto:bob@welbefen.test"));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent names no component, so the system picks the mail app.
        assertNull(mail.getComponent());
    }

    @Test
    public void hostSetsUnreadBadgesAndHidesApps() throws Exception {
        signIn();
        MXAppCenterActivity home = appCenter();
        AppCenterManager manager = MXUIEngine.getInstance().getAppCenterManager();
        manager.setAppUnreadCount(app, "notes", 120);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GridView grid = home.findViewById(R.id.mx_gridview);
        // Notes sits in the Toolbox folder, so the folder's tile carries the badge.
        TextView badge = grid.getAdapter().getView(position(home, "Toolbox"), null, grid).findViewById(R.id.app_unread_tv);
        // a folder sums its apps' counts
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Counts over 99 show as "99+"; 120 becomes "99+".
        assertEquals("99+", badge.getText().toString());
        manager.hideApps(app, new String[] {"portal"});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Hiding Portal removes its tile; the other main-page tiles keep their order.
        assertEquals(List.of("Health", "Expenses", "Toolbox"), tiles(home));
    }

    @Test
    public void oauthPluginAsksThePageToSignInByCookieOnlyWhenThePageAsks() throws Exception {
        signIn();
        MXWebActivity page = web(new Intent(app, MXWebActivity.class).putExtra("MXKIT_WEB_LAUNCH_URL", serverHost + "/portal/index.html"));
        android.webkit.WebView view = webView(page);
        // Before the page asks for it, the action is refused as invalid.
        assertTrue(exec(page, "MXOAuth", "initCheckSSOToken", "[]").contains("Invalid action"));
        // a page whose address carries mxControl with bit 0 set asks for the cookie sign-in
        shadowOf(view).getWebViewClient().onPageStarted(view, serverHost + "/portal/sso.html?mxControl=1", null);
        dispatch(page, "MXOAuth", "initCheckSSOToken", "[]");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The kit then runs the page's cookie sign-in function.
        assertEquals("loginByCookie()", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void loginWithTokenFromAPageSignsTheTokensUserIn() throws Exception {
        signIn();
        MXWebActivity page = web(new Intent(app, MXWebActivity.class).putExtra("MXKIT_WEB_LAUNCH_URL", serverHost + "/portal/login.html"));
        // Asks the server's store for a token for the second user, as if the page had obtained it.
        com.alibaba.fastjson.JSONObject token = server.getStore().issueToken(server.getStore().userBy("login_name", "bob"));
        dispatch(page, "MXCommon", "loginWithToken", "[\"" + token.getString("access_token") + "\",\"bearer\",\"7200\",\""
                + token.getString("refresh_token") + "\",\"\",\"mq-bob\"]");
        // The page closes, and the account switches to that user with the given access token.
        waitFor(() -> page.isFinishing());
        waitFor(() -> "bob".equals(CacheManager.getInstance().getUserAccount().getLogin_name()));
        assertEquals(token.getString("access_token"), PreferenceEngine.getInstance(app).getUserToken().getAccess_token());
    }

    @Test
    public void circlePluginPostsThePagesTextToTheGroup() throws Exception {
        signIn();
        MXWebActivity page = web(new Intent(app, MXWebActivity.class).putExtra("MXKIT_WEB_LAUNCH_URL", serverHost + "/portal/index.html"));
        // Circle's sendTextMessage posts to group 12; its reply holds the text with true and 1.
        String answer = exec(page, "Circle", "sendTextMessage", "[12,\"Build is green\"]");
        assertTrue(answer, answer.contains("Build is green") && answer.contains(",true,1,"));
        // Group 12 is remembered as the selected group for this identity.
        assertEquals(12, PreferenceEngine.getInstance(app).getSelectedGroup(identity()));
        // the group's feed on the server has it
        assertTrue(exec(page, "MXCommon", "api", "[{\"type\":\"GET\",\"url\":\"/api/v1/messages/in_group/12\"}]").contains("Build is green"));
    }

    @Test
    public void sharePluginOpensTheChatShareAndAnswersWithTheChosenConversation() throws Exception {
        signIn();
        MXWebActivity page = web(new Intent(app, MXWebActivity.class).putExtra("MXKIT_WEB_LAUNCH_URL", serverHost + "/portal/index.html"));
        shadowOf(app).clearNextStartedActivities();
        dispatch(page, "Share", "shareToChat", "[{\"title\":\"Safety week\",\"url\":\"" + serverHost + "/portal/safety.html\"}]");
        // Sharing from the page starts the blank App2App screen with the link in the SHARE_LINK
        // extra.
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(com.welbefen.kit.api.internal.App2AppBlankActivity.class.getName(), share.getComponent().getClassName());
        com.welbefen.kit.api.bean.ShareLink link = (com.welbefen.kit.api.bean.ShareLink) share.getSerializableExtra("SHARE_LINK");
        assertEquals("Safety week", link.getTitle());
        // the chooser reports the conversation the link went to
        MXUIEngine.getInstance().getWebManager().getShareJSListener().onResult("{\"conversation_id\":301}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView(page)).getLastEvaluatedJavascript().contains("conversation_id"));
        assertNull(MXUIEngine.getInstance().getWebManager().getShareJSListener());
    }

    @Test
    public void contactsPluginAnswersThePageWithThePickedPerson() throws Exception {
        signIn();
        MXWebActivity page = web(new Intent(app, MXWebActivity.class).putExtra("MXKIT_WEB_LAUNCH_URL", serverHost + "/portal/index.html"));
        dispatch(page, "Contacts", "selectUser", "[false]");
        // The page's contact choice starts the contacts screen for a result, with the request code
        // the test expects.
        IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(com.welbefen.kit.ui.contacts.MXContactsActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(18881, picker.requestCode);
        com.welbefen.kit.internal.common.bean.WBPersonPO bob = new com.welbefen.kit.internal.common.bean.WBPersonPO();
        bob.setId(102);
        bob.setName("Bob Li");
        bob.setLogin_name("bob");
        com.welbefen.kit.internal.common.bean.contact.ContactsResult picked = new com.welbefen.kit.internal.common.bean.contact.ContactsResult();
        picked.setPersonResult(new ArrayList<>(List.of(bob)));
        picked.setDepartmentResult(new ArrayList<>());
        // The picked people come back in the result_for_choice extra; the page's reply carries the
        // chosen user's login name.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("result_for_choice", picked));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String answer = shadowOf(webView(page)).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("ContactsselectUser") && answer.contains("\"login_name\":\"bob\""));
    }

    /** A host's native plug-in (the check-in app's package names it as its launcher). */
    public static class CheckIn extends com.welbefen.kit.plugin.android.MXPlugin {
        /**
         * Static and shared by every test; the test that uses it clears it first.
         */
        static final List<String> calls = new ArrayList<String>();

        @Override
        public void init(Context context) {
            calls.add("init");
        }

        @Override
        public boolean handleSettingLauncher(Context context, MXAppInfo appInfo, int action) {
            calls.add("setting " + appInfo.getAppID() + " " + action);
            // Answering true tells the kit the plug-in handled the settings action.
            return true;
        }

        @Override
        public void start(Context context, MXAppInfo appInfo, String action, String bundle) {
            calls.add("start");
        }
    }

    @Test
    public void nativePluginAppIsInstalledAndInitialisedAndItsLaunchIsRefusedWithoutTheLicence() throws Exception {
        signIn();
        // Clears what earlier tests recorded, so the assertions see only this test's calls.
        CheckIn.calls.clear();
        MXAppCenterActivity home = appCenter();
        // The check-in app is added on the server only; the pull brings it to the grid.
        server.getStore().addedApps.get(101).add("checkin");
        pull(home);
        waitFor(() -> tiles(home).contains("Check-in"));
        tap(home, "Check-in");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> AppcenterUtils.getAPPVsrsionCode(app, "checkin") == 1);
        // One second of main looper time lets the post-install steps run, among them the plug-in's
        // init.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(List.of("init"), CheckIn.calls);
        AppInfo checkin = MXUIEngine.getInstance().getAppCenterManager().getAppInfoByAppId(app, "checkin");
        // The controller forwards settings action 2 to the plug-in named by the app's package.
        assertTrue(com.welbefen.kit.ui.appcenter.internal.AppCenterController.getInstance().handleSettingLauncher(app, checkin, 2));
        assertEquals("setting checkin 2", CheckIn.calls.get(1));
        MXUIEngine.getInstance().getAppCenterManager().launchAppById(home, "checkin", null, false, false, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The licence refusal comes before the plug-in is started, so start is never recorded.
        assertFalse(CheckIn.calls.contains("start"));
        assertEquals(app.getString(R.string.mx_license_content), ShadowToast.getTextOfLatestToast());
    }
}
