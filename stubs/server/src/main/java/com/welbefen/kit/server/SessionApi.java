/*
 * The backend stand-in's session endpoints: password, refresh and SMS login, the current user's
 * networks, device registration, ping and the subscriptions sync (the last-seen sync is in ChatApi).
 */
package com.welbefen.kit.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.welbefen.kit.server.StandInServer.ApiError;
import com.welbefen.kit.server.StandInServer.Request;

/**
 * Answers the session routes from the shared Store. A password login checks the X-CLIENT-CHECKSUM
 * of host and login name, decrypts the password with the request's nonce and compares it with the
 * seed user's password; loginAnswer then issues a token and moves client_settings and
 * licensed_modules from userInfo up to the top level. An SMS login works only after sendSmsCode
 * has stored a six-digit code for the phone, and that code is removed once it is used. Devices are
 * kept in store.devices by uuid, under the store's lock, and the subscriptions sync gathers
 * AppCenterApi and ContactsApi results for the user's network.
 */
public class SessionApi {

    private final StandInServer server;
    private final Store store;

    public SessionApi(StandInServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    void register() {
        server.route("POST", "/oauth2/token", false, false, this::token);
        server.route("GET", "/sms_sender/get_cellvoice1_login_code", false, false, this::sendSmsCode);
        server.route("POST", "/sms_sender/login_use_sms", false, false, this::smsLogin);
        server.route("GET", "/api/v1/users/current/networks", true, false, r -> userInfo(r.user));
        server.route("POST", "/api/v1/users/current/devices", true, true, this::registerDevice);
        server.route("DELETE", "/api/v1/users/current/devices/{uuid}", true, true, this::removeDevice);
        server.route("GET", "/api/v1/ping", true, true, r -> new JSONObject());
        server.route("GET", "/api/v1/subscriptions/all", true, true, this::subscriptions);
    }

    private Object token(Request r) {
        String grant = r.param("grant_type");
        if ("refresh_token".equals(grant)) {
            JSONObject token = store.refresh(r.param("refresh_token"));
            if (token == null) {
                throw new ApiError(400, "invalid refresh token");
            }
            return token;
        }
        if (!"password".equals(grant)) {
            throw new ApiError(400, "unsupported grant_type");
        }
        String login = r.param("login_name");
        checkChecksum(r, login);
        JSONObject user = store.userBy("login_name", login);
        String password = KitCrypto.decryptWithNonce(r.param("nonce"), r.param("password"));
        if (user == null || password == null || !password.equals(user.getString("password"))) {
            throw new ApiError(400, "wrong login name or password");
        }
        return loginAnswer(user, r);
    }

    private Object sendSmsCode(Request r) {
        String phone = r.param("cellvoice1");
        if (store.userBy("cellvoice1", phone) == null) {
            throw new ApiError(404, "unknown phone number");
        }
        String code = store.randomDigits(6);
        store.smsCodes.put(phone, code);
        System.out.println("[sms] login code for " + phone + ": " + code);
        JSONObject answer = new JSONObject();
        answer.put("message", "code sent");
        return answer;
    }

    private Object smsLogin(Request r) {
        String phone = r.param("cellvoice1");
        checkChecksum(r, phone);
        JSONObject user = store.userBy("cellvoice1", phone);
        String code = KitCrypto.decryptWithNonce(r.param("nonce"), r.param("valid_code"));
        if (user == null || code == null || !code.equals(store.smsCodes.get(phone))) {
            throw new ApiError(400, "wrong verification code");
        }
        store.smsCodes.remove(phone);
        return store.issueToken(user);
    }

    /** X-CLIENT-CHECKSUM is the checksum of "<host>:<login>", host as the client addressed us. */
    private void checkChecksum(Request r, String login) {
        String host = r.header("Host");
        if (host != null && host.lastIndexOf(':') > host.lastIndexOf(']')) {
            host = host.substring(0, host.lastIndexOf(':'));
        }
        if (!KitCrypto.checksum(host + ":" + login).equals(r.header("X-CLIENT-CHECKSUM"))) {
            throw new ApiError(400, "bad client checksum");
        }
    }

    private JSONObject loginAnswer(JSONObject user, Request r) {
        JSONObject answer = store.issueToken(user);
        JSONObject info = userInfo(user);
        answer.put("user_info", info);
        answer.put("client_settings", info.remove("client_settings"));
        answer.put("licensed_modules", info.remove("licensed_modules"));
        return answer;
    }

    /** The user_info object: the account and one identity per network, with settings and licences. */
    JSONObject userInfo(JSONObject user) {
        JSONObject info = new JSONObject(true);
        info.put("account_id", user.getIntValue("account_id"));
        info.put("email", user.getString("email"));
        info.put("login_name", user.getString("login_name"));
        info.put("push_client_id", user.getIntValue("account_id"));
        info.put("push_channel_id", "push/" + user.getIntValue("account_id"));
        JSONObject identity = new JSONObject(true);
        JSONObject network = store.network(user.getIntValue("network_id"));
        identity.put("id", user.getIntValue("id"));
        identity.put("name", user.getString("name"));
        identity.put("network_id", network.getIntValue("id"));
        identity.put("network_name", network.getString("name"));
        identity.put("network_unique_name", network.getString("unique_name"));
        identity.put("external_network", false);
        identity.put("avatar_url", user.getString("avatar_url"));
        identity.put("admin", user.getBooleanValue("admin"));
        identity.put("type", "user");
        identity.put("home_user", true);
        Request asUser = new Request();
        asUser.user = user;
        identity.put("following_feed_unseen_count", new CircleApi(server, store).unseenCount(asUser, network.getIntValue("id")));
        identity.put("dept_id", user.getIntValue("dept_id"));
        identity.put("cellvoice1", user.getString("cellvoice1"));
        identity.put("joined_groups", joinedGroups(user));
        JSONArray users = new JSONArray();
        users.add(identity);
        info.put("users", users);
        info.put("client_settings", store.seed.getJSONObject("client_settings"));
        // The licence server refuses every module: the kit's licence checks stay in force.
        JSONObject licences = new JSONObject(true);
        for (String module : new String[] {"im", "work_circle", "mxpp", "appstore", "mail"}) {
            licences.put(module, false);
        }
        // Every app is listed as refused: an app missing from the map would count as licensed.
        JSONObject apps = new JSONObject(true);
        for (int i = 0; i < store.seed.getJSONArray("apps").size(); i++) {
            apps.put(store.seed.getJSONArray("apps").getJSONObject(i).getString("app_id"), false);
        }
        licences.put("apps", apps);
        info.put("licensed_modules", licences);
        return info;
    }

    private JSONArray joinedGroups(JSONObject user) {
        JSONArray joined = new JSONArray();
        JSONArray groups = store.seed.getJSONArray("groups");
        for (int i = 0; i < groups.size(); i++) {
            JSONObject g = groups.getJSONObject(i);
            if (g.getJSONArray("member_ids").contains(user.getIntValue("id"))) {
                JSONObject group = new JSONObject(true);
                group.putAll(g);
                group.remove("member_ids");
                group.put("members_count", g.getJSONArray("member_ids").size());
                group.put("can_post_user_ids", new JSONArray());
                joined.add(group);
            }
        }
        return joined;
    }

    private Object registerDevice(Request r) {
        JSONObject device = new JSONObject(true);
        device.putAll(r.form);
        device.put("user_id", r.user.getIntValue("id"));
        String uuid = r.param("device_uuid") != null ? r.param("device_uuid") : r.param("uuid");
        if (uuid == null) {
            throw new ApiError(400, "device uuid missing");
        }
        synchronized (store) {
            store.devices.put(uuid, device);
        }
        return device;
    }

    private Object removeDevice(Request r) {
        synchronized (store) {
            if (store.devices.remove(r.pathArgs.get(0)) == null) {
                throw new ApiError(404, "no such device");
            }
        }
        return new JSONObject();
    }

    private Object subscriptions(Request r) {
        JSONObject subs = new JSONObject(true);
        subs.put("apps", new AppCenterApi(server, store).addedApps(r.user, r.user.getIntValue("network_id")));
        ContactsApi contacts = new ContactsApi(server, store);
        subs.put("ocus", ((JSONObject) contacts.subscribedOcus(r)).getJSONArray("items"));
        subs.put("close_friends", ((JSONObject) contacts.syncList(r, store.closeFriends)).getJSONArray("items"));
        JSONObject entry = new JSONObject(true);
        entry.put("network_id", r.user.getIntValue("network_id"));
        entry.put("subscriptions", subs);
        JSONArray answer = new JSONArray();
        answer.add(entry);
        return answer;
    }
}
