package com.welbefen.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXConstants.MXChatPluginKey;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.ui.chat.ContactCardPlugin;
import com.welbefen.kit.ui.chat.HealthPlugin;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.ui.chat.RedPacketPlugin;
import com.welbefen.kit.ui.chat.VideoCallStatusPlugin;
import com.welbefen.kit.server.StandInServer;
import com.welbefen.kit.server.Store;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Shared set-up for the kit's job tests: the backend stand-in on a free port of 127.0.0.1 (one per
 * test JVM), and the host's start sequence (init, prepareResource, login) run through MXKit.
 */
public abstract class KitTestSupport {

    protected static StandInServer server;
    protected static String serverHost;
    protected Application app;
    /** The kit's pushHost; a test that needs push calls usePush() first. */
    protected String pushHost = "ssl://127.0.0.1:1";

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StandInServer(Store.load());
            serverHost = "http://127.0.0.1:" + server.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        File classes = new File(MXKit.class.getResource("MXKit.class").toURI()).getParentFile();
        Method findLoadedClass = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
        findLoadedClass.setAccessible(true);
        dropProcessState(classes, "com.welbefen.kit", findLoadedClass);
    }

    /**
     * A device keeps one process, but every test here gets a fresh data directory. So the kit's
     * process-wide state is dropped between tests: each static field that holds one of the kit's own
     * objects, a Context or an open database helper, in the classes loaded so far.
     */
    private static void dropProcessState(File dir, String pkg, Method findLoadedClass) throws Exception {
        for (File file : dir.listFiles()) {
            String name = file.getName();
            if (file.isDirectory()) {
                dropProcessState(file, pkg + "." + name, findLoadedClass);
            } else if (name.endsWith(".class")) {
                Class<?> c = (Class<?>) findLoadedClass.invoke(KitTestSupport.class.getClassLoader(),
                        pkg + "." + name.substring(0, name.length() - 6));
                if (c == null) {
                    continue;
                }
                for (Field field : c.getDeclaredFields()) {
                    Class<?> type = field.getType();
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && (type == c || Context.class.isAssignableFrom(type)
                            || type.getName().startsWith("com.welbefen.kit.") && !type.isEnum() && !type.isInterface()
                            || android.database.sqlite.SQLiteOpenHelper.class.isAssignableFrom(type)
                            || net.sqlcipher.database.SQLiteOpenHelper.class.isAssignableFrom(type)
                            || android.database.sqlite.SQLiteDatabase.class.isAssignableFrom(type)
                            || net.sqlcipher.database.SQLiteDatabase.class.isAssignableFrom(type))) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /**
     * Starts a push broker of this test's own and points the next initKit() at it. A kept session
     * would otherwise hand this test what an earlier one left unacked (a master clear, say).
     */
    protected void usePush() throws Exception {
        server.startPush(0);
        pushHost = "ssl://127.0.0.1:" + server.getPush().getPort();
    }

    /** The kit's push services the system started, one instance a class. */
    protected final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Runs the kit's push services started so far, as the system would; answers true. */
    @SuppressWarnings("unchecked")
    protected boolean runPushServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.startsWith("com.welbefen.kit.internal.core.Push")) {
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        return true;
    }

    /** The kit's requests still running answer within their test, not in the next one's set-up. */
    @After
    public void finishRequests() throws Exception {
        Field pool = RequestExecutor.class.getDeclaredField("executorPool");
        pool.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(null);
        waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
    }

    /** The system ends the services with the test's process. */
    @After
    public void stopServices() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /** The test's push broker ends with it, so that no client of this test reaches the next one's. */
    @After
    public void stopPush() {
        if (server.getPush() != null) {
            server.getPush().stop();
        }
    }

    /**
     * MXKit.init, the foreground detector, the kit's chat plug-ins and prepareResource, as a host
     * (the example host's Application) does them first.
     */
    protected void initKit() throws Exception {
        MXKitConfiguration config = new MXKitConfiguration.Builder(app)
                .hostOptions(serverHost, pushHost).build();
        MXKit.getInstance().init(app, config);
        MXKit.getInstance().initForeBackgroundDetector(app);
        MXChatPlugin[] plugins = {new ContactCardPlugin(), new RedPacketPlugin(), new VideoCallStatusPlugin(), new HealthPlugin()};
        String[] keys = {MXChatPluginKey.MXKIT_CHAT_PLUGIN_KEY_CONTACT_CARD, MXChatPluginKey.MXKIT_CHAT_PLUGIN_KEY_RED_PACKET,
                MXChatPluginKey.MXKIT_CHAT_PLUGIN_KEY_VIDEO_STATUS, MXChatPluginKey.MXKIT_CHAT_PLUGIN_KEY_HEALTH_WALK};
        String[] names = {"Contact card", "Red packet", "Video call", "Walking"};
        int[] icons = {R.drawable.mx_default_icon_avatar, R.drawable.mx_comm_red_button, 0, 0};
        for (int i = 0; i < plugins.length; i++) {
            plugins[i].setKey(keys[i]);
            plugins[i].setName(names[i]);
            plugins[i].setDrawableResID(icons[i]);
            plugins[i].setShowInIMFooter(icons[i] != 0);
            MXUIEngine.getInstance().getChatManager().addChatPlugin(plugins[i]);
        }
        final boolean[] done = new boolean[2];
        MXKit.getInstance().prepareResource(app, true, new MXKit.MXKitPrepareResourceListener() {
            @Override
            public void onComplete() {
                done[0] = true;
            }

            @Override
            public void onProcessing(String message) {
            }

            @Override
            public void onFail() {
                done[1] = true;
            }
        });
        waitFor(() -> done[0] || done[1]);
        assertTrue("prepareResource failed", done[0]);
    }

    /** The outcome of a login: null while it runs, then "success", "sms" or the error. */
    protected static class LoginResult implements MXKit.MXKitLoginListener {
        volatile Object outcome;

        @Override
        public void onSuccess() {
            outcome = "success";
        }

        @Override
        public void onSMSVerify() {
            outcome = "sms";
        }

        @Override
        public void onFail(MXError error) {
            outcome = error == null ? "failed" : error;
        }
    }

    /** Inits the kit and signs in with a password, waiting for the kit's answer. */
    protected LoginResult login(String user, String password) throws Exception {
        initKit();
        final LoginResult result = new LoginResult();
        MXKit.getInstance().loginMXKit(app, user, password, result);
        waitFor(() -> result.outcome != null);
        return result;
    }

    /** Runs the main looper until the condition holds (thirty seconds at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 30000);
    }

    /** Runs the main looper until the condition holds (that many milliseconds at most). */
    protected static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a view as a user does: after the main looper has run (and with it the layout), the view
     * must be shown and have a width and a height, or the test fails.
     */
    protected static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("tapped a view that isn't shown: " + view, view.isShown());
        assertTrue("tapped a view with no size: " + view, view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
    }

    /** The row at that position as the screen lays it out, scrolled into view first. */
    protected static View shownRow(AdapterView<?> list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A call to the stand-in as that user (null: its admin console); answers the JSON. */
    protected static JSONObject call(String login, String method, String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(serverHost + path).openConnection();
        http.setRequestMethod(method);
        JSONObject user = login == null ? null : server.getStore().userBy("login_name", login);
        if (user != null) {
            http.setRequestProperty("Authorization", "Bearer " + server.getStore().issueToken(user).getString("access_token"));
            http.setRequestProperty("NETWORK-ID", user.getString("network_id"));
        }
        if (form != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The item of a stand-in's list with that id, or null. */
    protected static JSONObject byId(JSONArray items, int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.getJSONObject(i).getIntValue("id") == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }
}
