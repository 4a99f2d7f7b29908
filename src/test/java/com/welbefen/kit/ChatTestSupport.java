package com.welbefen.kit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.server.Store;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** What the chat job tests share: the seed's chats for each test, the screens a test starts, alice signed in. */
public abstract class ChatTestSupport extends KitTestSupport {

    /** Each test starts from the seed's conversations and messages (the server lives as long as the JVM) and leaves them so. */
    @Before
    @After
    public void seedChats() throws Exception {
        JSONObject seed = Store.load().seed;
        server.getStore().seed.put("conversations", seed.getJSONArray("conversations"));
        server.getStore().seed.put("messages", seed.getJSONArray("messages"));
        server.getStore().messageFavorites.clear();
    }

    /** The screens a test started; they are closed after it, so that no chat screen's timer outlives it. */
    protected final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() throws Exception {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // finished by the test itself
            }
        }
        // The chat screen reloads its list on a 300 ms timer thread that opens the databases with
        // the screen's context; it must be done before the next test drops the process state.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in as alice, as a host whose Application tracks the foreground, and waits for the sync. */
    protected void signIn() throws Exception {
        assertEquals("success", login("alice", "alice123").outcome);
        waitFor(() -> SharedPreferenceKeys.isFromLastSeenFinished(app));
    }

    /** The view with that id in the first row that holds one, as the screen lays it out. */
    protected static View shownInRow(AdapterView<?> list, int id) {
        int at = 0;
        while (list.getAdapter().getView(at, null, list).findViewById(id) == null) {
            at++;
        }
        return shownRow(list, at).findViewById(id);
    }

    /** Types the text into the input one key at a time, as the keyboard does. */
    protected static void type(TextView input, String text) {
        for (int i = 0; i < text.length(); i++) {
            input.append(text.substring(i, i + 1));
        }
    }

    protected static JSONObject serverConversation(int id) {
        return byId(server.getStore().conversations(), id);
    }

    protected static JSONObject serverMessage(int id) {
        return byId(server.getStore().messages(), id);
    }

    protected static JSONObject lastServerMessage() {
        JSONArray all = server.getStore().messages();
        return all.getJSONObject(all.size() - 1);
    }

    /** Bob uploads a file through the conversation file upload and posts it to "Launch team" as that kind of attachment; answers the file's id. */
    protected static int bobPosts(String kind, String name, String type, byte[] data) throws Exception {
        String token = server.getStore().issueToken(server.getStore().userBy("login_name", "bob")).getString("access_token");
        java.net.HttpURLConnection up = request("/api/v1/uploaded_files/conv_file", token, type);
        up.setRequestProperty("Session-ID", name);
        up.setRequestProperty("Content-Range", "bytes 0-" + (data.length - 1) + "/" + data.length);
        up.setRequestProperty("Content-Disposition", "attachment; filename=\"" + name + "\"");
        int id = com.alibaba.fastjson.JSON.parseArray(answer(up, data)).getJSONObject(0).getIntValue("id");
        byte[] form = ("attached%5B%5D=" + java.net.URLEncoder.encode(kind + ":" + id, "UTF-8")).getBytes("UTF-8");
        answer(request("/api/v1/conversations/302/messages", token, "application/x-www-form-urlencoded"), form);
        return id;
    }

    private static java.net.HttpURLConnection request(String path, String token, String type) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(serverHost + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("NETWORK-ID", "1");
        c.setRequestProperty("Content-Type", type);
        return c;
    }

    private static String answer(java.net.HttpURLConnection c, byte[] body) throws Exception {
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, c.getResponseCode());
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
