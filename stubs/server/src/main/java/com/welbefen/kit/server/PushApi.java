/*
 * The backend stand-in's push admin calls: what an operator's console does to users' devices
 * through push. A remote wipe of one registered device (master_clear), an outside push (a text
 * that the kit hands to the host as a broadcast) and the announcement of an app's newest version
 * (app_store upgrade). All publish through StandInServer.push; other areas' events (chat
 * messages, revokes, circle news, account changes) are published by their own API classes.
 * The admin calls take no kit token: the stand-in listens on 127.0.0.1 only.
 */
package com.welbefen.kit.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.welbefen.kit.server.StandInServer.ApiError;
import com.welbefen.kit.server.StandInServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PushApi {

    private final StandInServer server;
    private final Store store;

    public PushApi(StandInServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    void register() {
        server.route("POST", "/admin/devices/{uuid}/master_clear", false, false, this::masterClear);
        server.route("POST", "/admin/push", false, false, this::outsidePush);
        server.route("POST", "/admin/apps/{app_id}/upgrade", false, false, this::announceUpgrade);
    }

    /** Wipes a registered device: master_clear to its user, naming the device. */
    private Object masterClear(Request r) {
        String uuid = r.pathArgs.get(0);
        JSONObject device;
        synchronized (store) {
            device = store.devices.get(uuid);
        }
        if (device == null) {
            throw new ApiError(404, "no such device");
        }
        JSONObject data = new JSONObject(true);
        data.put("object", "device");
        data.put("object_id", uuid);
        server.push(store.userBy("id", device.getString("user_id")), payload("master_clear", data));
        return new JSONObject();
    }

    /** Sends the text to the user named by login_name as an outside push (base64 data). */
    private Object outsidePush(Request r) {
        JSONObject user = store.userBy("login_name", r.param("login_name"));
        String text = r.param("text");
        if (user == null || text == null) {
            throw new ApiError(400, "login_name and text needed");
        }
        server.push(user, payload("push", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))));
        return new JSONObject();
    }

    /** Announces the app's newest version to every user of the app's network (app_store upgrade). */
    private Object announceUpgrade(Request r) {
        JSONObject app = null;
        JSONArray apps = store.seed.getJSONArray("apps");
        for (int i = 0; i < apps.size(); i++) {
            if (r.pathArgs.get(0).equals(apps.getJSONObject(i).getString("app_id"))) {
                app = apps.getJSONObject(i);
            }
        }
        if (app == null || app.getJSONArray("versions") == null) {
            throw new ApiError(404, "no such app");
        }
        JSONArray versions = app.getJSONArray("versions");
        JSONObject latest = versions.getJSONObject(versions.size() - 1);
        JSONObject data = new JSONObject(true);
        data.put("app_id", app.getString("app_id"));
        data.put("version", latest.getString("version"));
        data.put("version_code", latest.getIntValue("version_code"));
        JSONObject payload = payload("app_store", data);
        payload.put("method", "upgrade");
        JSONArray users = store.users();
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getIntValue("network_id") == app.getIntValue("network_id")) {
                server.push(users.getJSONObject(i), payload);
            }
        }
        return new JSONObject();
    }

    private static JSONObject payload(String type, Object data) {
        JSONObject payload = new JSONObject(true);
        payload.put("type", type);
        payload.put("data", data);
        return payload;
    }
}
