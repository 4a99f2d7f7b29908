/*
 * The backend stand-in's push admin calls: what an operator's console does to a user's devices
 * through push. A remote wipe of one registered device (master_clear) and an outside push (a text
 * that the kit hands to the host as a broadcast). Both publish through StandInServer.push; other
 * areas' events (chat messages, revokes, app changes) are published by their own API classes.
 * The admin calls take no kit token: the stand-in listens on 127.0.0.1 only.
 */
package com.welbefen.kit.server;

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

    private static JSONObject payload(String type, Object data) {
        JSONObject payload = new JSONObject(true);
        payload.put("type", type);
        payload.put("data", data);
        return payload;
    }
}
