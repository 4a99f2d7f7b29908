/*
 * Drives the health features end to end under Robolectric, against the server inherited from
 * KitTestSupport. Activities are built from the intents that the code under test starts, and
 * results are checked both in the views and in the server's Store. Most tests log in as alice and
 * put steps, likes or settings straight into the Store. They then use asBob to see what a second
 * user's requests return. Step tests feed sensor events to SensorService, read the per-user
 * "date,count" preference it keeps, and wait for the upload to reach the Store.
 */
package com.welbefen.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.health.HealthPraiseActivity;
import com.welbefen.kit.health.MXHealth;
import com.welbefen.kit.health.MainPageActivity;
import com.welbefen.kit.health.RankingsActivity;
import com.welbefen.kit.health.bean.HealthSettingPO;
import com.welbefen.kit.health.service.SensorService;
import com.welbefen.kit.health.setting.HealthSettingActivity;
import com.welbefen.kit.health.setting.HealthSettingPrivacyRemind;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.server.Store;
import com.welbefen.kit.ui.chat.HealthPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * The health jobs: routing, rankings with likes, who liked me, a user's step page and its cover,
 * settings and privacy switches, uninstall, and step counting with its hourly upload.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthJobsTest extends KitTestSupport {

    /**
     * User ids of the two fixture accounts; they key stepsOf, the per-user preference keys and the
     * like and cover paths.
     */
    private static final int ALICE = 101;
    private static final int BOB = 102;
    /**
     * Set once per test in clearHealthData, so every date key and URL within one test uses the
     * same day.
     */
    private String today;

    @Before
    public void clearHealthData() {
        // The store is locked while clearing, so the five clears act as one step for any code that
        // synchronizes on it. Without the clears, likes and notices left by one test would break
        // the size and index-0 checks in the next.
        Store store = server.getStore();
        synchronized (store) {
            store.healthSteps.clear();
            store.healthLikes.clear();
            store.healthSettings.clear();
            store.healthCovers.clear();
            store.healthNotices.clear();
        }
        today = DateUtils2.today();
    }

    private MXAppInfo healthApp() {
        MXAppInfo info = new MXAppInfo();
        // This app id matches the /api/app/running_man/ paths and the settings assertion below.
        info.setAppID("running_man");
        return info;
    }

    /** An answer of the stand-in to bob, as another user's phone gets it. */
    private static JSONObject asBob(String method, String path) throws Exception {
        // The token is issued from the store for the bob account, so no login through the app is
        // needed and the app stays logged in as whoever logged in last.
        JSONObject token = server.getStore().issueToken(server.getStore().userBy("login_name", "bob"));
        HttpURLConnection c = (HttpURLConnection) new URL(serverHost + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token.getString("access_token"));
        c.setRequestProperty("NETWORK-ID", "1");
        // Responses of 400 and up are read from the error stream, so an error body is still parsed
        // and returned as JSON instead of throwing from getInputStream.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void extParamRoutesToRankingsOrSettings() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With no extra parameter the rankings screen opens and no ranking_param extra is set.
        MXHealth.getInstance().startActivity(host, healthApp(), null);
        Intent rankings = shadowOf(host).getNextStartedActivity();
        assertEquals(RankingsActivity.class.getName(), rankings.getComponent().getClassName());
        assertFalse(rankings.hasExtra("ranking_param"));

        // The ranking_param value reaches the intent unchanged, as the JSON string.
        MXHealth.getInstance().startActivity(host, healthApp(),
                "health_open_path=health_ranking&ranking_param={\"type\":\"like\"}");
        assertEquals("{\"type\":\"like\"}", shadowOf(host).getNextStartedActivity().getStringExtra("ranking_param"));

        // The settings screen receives the MXAppInfo as a serializable extra, and its app id must
        // come through intact.
        MXHealth.getInstance().startActivity(host, healthApp(), "health_open_path=health_setting&setting_param=7");
        Intent setting = shadowOf(host).getNextStartedActivity();
        assertEquals(HealthSettingActivity.class.getName(), setting.getComponent().getClassName());
        assertEquals("running_man",
                ((MXAppInfo) setting.getSerializableExtra(HealthSettingActivity.PARAM_KEY)).getAppID());

        // An unknown health_open_path starts no activity.
        MXHealth.getInstance().startActivity(host, healthApp(), "health_open_path=elsewhere");
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void rankingsRankTheDaysStepsAndALikeIsCounted() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        // Bob's steps go straight to the server, while alice's 5000 sit only in her local
        // preference as "date,count". The later stepsOf(ALICE) check proves the rankings screen
        // uploads them.
        server.getStore().stepsOf(BOB).put(today, 8000);
        new PreferenceStore(app).putString("health_sp_today_step" + ALICE, today + ",5000");

        RankingsActivity activity = Robolectric.buildActivity(RankingsActivity.class,
                new Intent(app, RankingsActivity.class)).setup().get();
        ViewGroup rows = activity.findViewById(R.id.mx_health_rankings_layout);
        // Waits for both rows, which are ordered by steps with the highest first: 8000 for bob,
        // then 5000 for alice.
        waitFor(() -> rows.getChildCount() == 2);
        View bob = rows.getChildAt(0);
        assertEquals("Bob Li", text(bob, R.id.mx_health_rankings_item_name));
        assertEquals("8000", text(bob, R.id.mx_health_rankings_item_step_count));
        assertEquals("Alice Chen", text(rows.getChildAt(1), R.id.mx_health_rankings_item_name));
        assertEquals("5000", text(rows.getChildAt(1), R.id.mx_health_rankings_item_step_count));
        assertEquals(Integer.valueOf(5000), server.getStore().stepsOf(ALICE).get(today));
        assertEquals("Bob Li took today's cover", ((TextView) activity.findViewById(R.id.mx_health_first_text)).getText().toString());

        // Tapping the like area on bob's row must raise his count to 1 and select the icon. It
        // must also store one like from alice and queue a notice naming alice as the liker.
        tap(bob.findViewById(R.id.mx_health_rankings_item_praise_layout));
        waitFor(() -> "1".equals(text(bob, R.id.mx_health_rankings_item_praise_num)));
        assertTrue(bob.findViewById(R.id.mx_health_rankings_item_praise_img).isSelected());
        assertEquals(1, server.getStore().healthLikes.size());
        assertEquals(ALICE, server.getStore().healthLikes.get(0).getIntValue("from"));
        assertEquals(ALICE, server.getStore().healthNotices.get(0).getIntValue("like_userid"));
    }

    @Test
    public void praiseListShowsWhoLikedMe() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        // Bob likes alice's day through the API, so alice has exactly one liker to list.
        asBob("POST", "/api/app/running_man/like/" + ALICE + "/" + today);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HealthPraiseActivity.start(host, null);
        HealthPraiseActivity activity = Robolectric.buildActivity(HealthPraiseActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.mx_health_praise_me_list);
        // Waits for the adapter to be set before counting; with one liker, the no-praise view must
        // be gone.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob Li", ((AccountInfo) list.getAdapter().getItem(0)).getName());
        assertEquals(View.GONE, activity.findViewById(R.id.mx_health_no_praise).getVisibility());
    }

    @Test
    public void likeNoticeShowsAsChatCardAndOpensRankingsWithTheLiker() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        asBob("POST", "/api/app/running_man/like/" + ALICE + "/" + today);
        // The notice queued by the like becomes the plugin payload, and it gets a conversation_id
        // that matches a conversation stored locally for alice.
        JSONObject param = server.getStore().healthNotices.get(0);
        Conversation conversation = new Conversation();
        conversation.setConversation_id(900);
        conversation.setCurrent_user_id(ALICE);
        conversation.setOcu_id(201);
        DBStoreHelper.getInstance(app).insertConversation(conversation);
        param.put("conversation_id", 900);

        // The same payload drives both the chat card text and, as ranking_param, the rankings
        // screen, which must show a visible likers strip holding bob.
        View card = new HealthPlugin().getPluginView(app, param.toJSONString());
        assertEquals("Bob Li liked your steps", text(card, R.id.mx_praise_text));

        RankingsActivity rankings = Robolectric.buildActivity(RankingsActivity.class,
                new Intent(app, RankingsActivity.class).putExtra("ranking_param", param.toJSONString())).setup().get();
        ViewGroup likers = rankings.findViewById(R.id.mx_health_parise_layout);
        waitFor(() -> likers.getChildCount() == 1);
        assertEquals(View.VISIBLE, likers.getVisibility());
        assertEquals("Bob Li", text(likers.getChildAt(0), R.id.mx_health_rankings_item_name));
    }

    @Test
    public void mainPageChartsTheMonthAndUploadsTheCover() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        server.getStore().stepsOf(ALICE).put(today, 4321);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Launching with alice's own id must title the page "My page" and show the 4321 steps
        // stored on the server.
        MainPageActivity.launch(host, ALICE, "Alice Chen", false);
        MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        TextView steps = activity.findViewById(R.id.tv_activity_main_steps);
        waitFor(() -> "4321".equals(steps.getText().toString()));
        assertEquals("My page", ((TextView) activity.findViewById(R.id.mx_health_header_title)).getText().toString());

        File cover = new File(app.getCacheDir(), "cover.png");
        // An 8 by 8 PNG is written with java.awt, which is available because Robolectric runs on
        // the desktop JVM. The upload must reach the store byte for byte and the origin image must
        // show an 8-pixel-wide bitmap. Bob's month query must also point image_url at alice's
        // cover path.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", cover);
        activity.uploadCoverImage(cover.getPath());
        waitFor(() -> server.getStore().healthCovers.containsKey(ALICE));
        assertArrayEquals(Files.readAllBytes(cover.toPath()), server.getStore().healthCovers.get(ALICE));
        android.widget.ImageView origin = activity.findViewById(R.id.activity_main_origin_img);
        waitFor(() -> ((android.graphics.drawable.BitmapDrawable) origin.getDrawable()).getBitmap().getWidth() == 8);
        assertEquals("/api/app/running_man/cover/" + ALICE,
                asBob("GET", "/api/app/running_man/main_page/" + ALICE + "?range=month").getString("image_url"));
    }

    @Test
    public void privacySwitchesChangeWhatOthersGet() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        server.getStore().stepsOf(ALICE).put(today, 3000);
        // With all three flags off, alice's 3000 steps must be left out of bob's ranking query.
        JSONObject stored = JSON.parseObject("{\"join_ranking\":false,\"rev_like\":false,\"rev_ranking\":false}");
        server.getStore().healthSettings.put(ALICE, stored);
        assertEquals(0, asBob("GET", "/api/app/running_man/ranking/poly/" + today).getJSONArray("ranking").size());

        HealthSettingActivity settings = Robolectric.buildActivity(HealthSettingActivity.class,
                new Intent(app, HealthSettingActivity.class).putExtra(HealthSettingActivity.PARAM_KEY, healthApp()))
                .setup().get();
        TextView name = settings.findViewById(R.id.name);
        // The name text reading "Health" marks the settings screen as loaded.
        waitFor(() -> "Health".equals(name.getText().toString()));
        View privacy = settings.findViewById(R.id.mx_health_privacy_setting_layout);
        // The tap is repeated inside the wait until an activity has been started. peek leaves that
        // intent queued for the getNextStartedActivity call below.
        waitFor(() -> {
            tap(privacy);
            return shadowOf(settings).peekNextStartedActivity() != null;
        });
        HealthSettingPrivacyRemind remind = Robolectric.buildActivity(HealthSettingPrivacyRemind.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The switch mirrors the stored false value.
        assertFalse(((Switch) remind.findViewById(R.id.mx_health_join_ranking_check)).isChecked());

        // Three taps turn the three flags on, watched directly in the JSONObject held by the
        // store. With the flags on, bob sees alice in the ranking, his like counts 1, and the
        // notice carries his name.
        tap(remind.findViewById(R.id.mx_health_join_ranking_layout));
        tap(remind.findViewById(R.id.mx_health_receive_ranking_msg_layout));
        tap(remind.findViewById(R.id.mx_health_receive_praise_msg_layout));
        waitFor(() -> stored.getBooleanValue("join_ranking") && stored.getBooleanValue("rev_ranking")
                && stored.getBooleanValue("rev_like"));
        assertEquals(1, asBob("GET", "/api/app/running_man/ranking/poly/" + today).getJSONArray("ranking").size());
        assertEquals(1, asBob("POST", "/api/app/running_man/like/" + ALICE + "/" + today).getIntValue("like_count"));
        assertEquals("Bob Li", server.getStore().healthNotices.get(0).getString("like_username"));
    }

    @Test
    public void showingThePrivacyScreenSendsNothing() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        // The store holds every flag off, while the screen is handed an older copy with every flag
        // on; the switch shows the copy.
        JSONObject stored = JSON.parseObject("{\"join_ranking\":false,\"rev_like\":false,\"rev_ranking\":false}");
        server.getStore().healthSettings.put(ALICE, stored);
        // the settings as fetched before another phone turned them all off
        HealthSettingPO fetched = new HealthSettingPO();
        fetched.setJoin_ranking(true);
        fetched.setRev_ranking(true);
        fetched.setRev_like(true);
        HealthSettingPrivacyRemind remind = Robolectric.buildActivity(HealthSettingPrivacyRemind.class,
                new Intent(app, HealthSettingPrivacyRemind.class).putExtra(HealthSettingPrivacyRemind.SETTING_PARAM, fetched))
                .setup().get();
        assertTrue(((Switch) remind.findViewById(R.id.mx_health_join_ranking_check)).isChecked());
        // The looper is idled, a second passes for background work, and it is idled again. The
        // store must then still hold every flag off, so merely opening the screen must write
        // nothing back. On failure the assertion message prints the stored object.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(stored.toString(), stored.getBooleanValue("join_ranking") || stored.getBooleanValue("rev_ranking")
                || stored.getBooleanValue("rev_like"));
    }

    @Test
    public void installAndUninstallStartAndStopTheStepService() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        // Empties the queue of services started so far, such as by login, so the next check sees
        // only what startSensorService started.
        drainStartedServices();
        MXHealth.getInstance().startSensorService(app);
        assertTrue(drainStartedServices().contains(SensorService.class.getName()));
        // The per-user install flag is set by starting the service. Reading it with a default of
        // true after uninstall proves it is now stored as false rather than just absent.
        assertTrue(new PreferenceStore(app).getBoolean("health_install" + ALICE, false));

        MXHealth.getInstance().unInstallApp(app, healthApp());
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(new PreferenceStore(app).getBoolean("health_install" + ALICE, true));
    }

    private ShadowSensorManager sensors(int... types) {
        // Registers a shadow sensor of each given type, so that getDefaultSensor finds it in
        // sense.
        ShadowSensorManager manager = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        for (int type : types) {
            manager.addSensor(ShadowSensor.newInstance(type));
        }
        return manager;
    }

    private void sense(ShadowSensorManager manager, int type, float... values) {
        Sensor sensor = ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        // The built event is delivered to every listener registered with the shadow manager.
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /** Starts the service and waits for the upload it makes at once. */
    private void startAndWaitForUpload(ServiceController<SensorService> service, int expected) throws Exception {
        // Each start triggers an immediate upload, so the wait ends once the store holds the
        // expected count for today. With 0, it only proves that the start went through.
        service.startCommand(0, 1);
        waitFor(() -> Integer.valueOf(expected).equals(server.getStore().stepsOf(ALICE).get(today)));
    }

    @Test
    public void stepCounterSensorCountsAndTheUploadIsRanked() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        ShadowSensorManager manager = sensors(Sensor.TYPE_STEP_COUNTER);
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create();
        startAndWaitForUpload(service, 0);
        // The first reading of 1000 sets the base, and the next reading of 1120 gives 1120 - 1000
        // = 120 steps, saved locally as "today,120".
        sense(manager, Sensor.TYPE_STEP_COUNTER, 1000);
        sense(manager, Sensor.TYPE_STEP_COUNTER, 1120);
        assertEquals(today + ",120", new PreferenceStore(app).getString("health_sp_today_step" + ALICE, null));

        // A second start uploads the 120, which bob then sees as the first ranking entry.
        startAndWaitForUpload(service, 120);
        assertEquals(120, asBob("GET", "/api/app/running_man/ranking/poly/" + today)
                .getJSONArray("ranking").getJSONObject(0).getIntValue("step_count"));
    }

    @Test
    public void accelerometerStepsAreCountedThroughStepCounter() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        ShadowSensorManager manager = sensors(Sensor.TYPE_ACCELEROMETER);
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create();
        startAndWaitForUpload(service, 0);
        // An initial 8 on the x axis sets the level. Each loop then sends 10, 12 and 8, and every
        // such rise and fall must count as one step, so 51 loops must upload 51.
        sense(manager, Sensor.TYPE_ACCELEROMETER, 8, 0, 0);
        for (int step = 0; step < 51; step++) {
            // StepCounter times steps by the wall clock: more than 250 ms apart.
            Thread.sleep(260);
            sense(manager, Sensor.TYPE_ACCELEROMETER, 10, 0, 0);
            sense(manager, Sensor.TYPE_ACCELEROMETER, 12, 0, 0);
            sense(manager, Sensor.TYPE_ACCELEROMETER, 8, 0, 0);
        }
        startAndWaitForUpload(service, 51);
    }

    /** The data of the newest health card the stand-in syncs to that user's phone, or null. */
    private static JSONObject lastHealthCard(String login) throws Exception {
        JSONObject card = null;
        // Scans every synced item and keeps the last plugin message whose body key is walking. The
        // card data is a JSON string inside body.data, so it is parsed a second time.
        for (Object o : call(login, "GET", "/api/v1/conversations/from_last_seen", null).getJSONArray("items")) {
            JSONObject m = (JSONObject) o;
            if ("plugin_message".equals(m.getString("message_type"))
                    && "walking".equals(m.getJSONObject("body").getString("key"))) {
                card = JSON.parseObject(m.getJSONObject("body").getString("data"));
            }
        }
        return card;
    }

    @Test
    public void anUploadThatChangesTheRankingTellsEachRankedUserHisPlace() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        server.getStore().stepsOf(BOB).put(today, 8000);
        // Alice's 9000 come from the local preference, so the service uploads them on start
        // without any sensor event, putting her ahead of bob's 8000.
        new PreferenceStore(app).putString("health_sp_today_step" + ALICE, today + ",9000");
        sensors(Sensor.TYPE_STEP_COUNTER);
        Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        // A two-slot array lets the lambda store the cards it fetched while checking them, because
        // a local variable captured by a lambda must be effectively final.
        JSONObject[] cards = new JSONObject[2];
        waitFor(() -> (cards[0] = lastHealthCard("alice")) != null && cards[0].getIntValue("step") == 9000
                && (cards[1] = lastHealthCard("bob")) != null && cards[1].getIntValue("step") == 8000);
        // Alice ranks first and bob second. Bob's card carries the leader's photo path,
        // /photos/101 for alice's id, and today's date.
        assertEquals(1, cards[0].getIntValue("ranking"));
        assertEquals(2, cards[1].getIntValue("ranking"));
        assertEquals("/photos/101", cards[1].getString("champion_avatar"));
        assertEquals(today, cards[1].getString("date"));
    }

    @Test
    public void finishBroadcastSavesPendingStepsAndKillsOnlyTheService() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        ShadowSensorManager manager = sensors(Sensor.TYPE_STEP_COUNTER);
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create();
        service.startCommand(0, 1);
        // Readings of 500 then 530 make 30 pending steps, which the null check shows are not yet
        // saved.
        sense(manager, Sensor.TYPE_STEP_COUNTER, 500);
        sense(manager, Sensor.TYPE_STEP_COUNTER, 530);
        assertNull(new PreferenceStore(app).getString("health_sp_today_step" + ALICE, null));

        // The package-qualified finish broadcast must write the pending 30 as "today,30", and the
        // process-kill check must come back false.
        app.sendBroadcast(new Intent(app.getPackageName() + ".finish"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(today + ",30", new PreferenceStore(app).getString("health_sp_today_step" + ALICE, null));
        assertFalse(org.robolectric.shadows.ShadowProcess.wasKilled(-1));
    }

    @Test
    public void sensorReceiverRestartsTheServiceOnlyWhenInstalled() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        // Without the install flag, the user-present broadcast starts no service. After the flag
        // is set for alice, the same broadcast must start SensorService.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(drainStartedServices().contains(SensorService.class.getName()));

        new PreferenceStore(app).putBoolean("health_install" + ALICE, true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(drainStartedServices().contains(SensorService.class.getName()));
    }

    /** The services started since the last call, by class name. */
    private java.util.List<String> drainStartedServices() {
        java.util.List<String> names = new java.util.ArrayList<String>();
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // stops on null.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
