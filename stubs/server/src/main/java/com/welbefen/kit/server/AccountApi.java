/*
 * The backend stand-in's account endpoints: edit a field of the signed-in user, upload an avatar,
 * change the password, look people up by login name, single sign-on tokens for public accounts
 * and apps, the mini-app list and pending requests. A change to a user is sent to the network's
 * users as a "sync" push.
 */
package com.welbefen.kit.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.welbefen.kit.server.StandInServer.ApiError;
import com.welbefen.kit.server.StandInServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountApi {

    /** User fields a user may change on himself. */
    private static final String[] EDITABLE = {"name", "email", "cellvoice1", "workvoice", "department",
            "preferred_mobile", "signature", "avatar_url"};

    private final StandInServer server;
    /**
     * Every change made here to users, photos, tokens or seed lists happens while holding this
     * object's lock.
     */
    private final Store store;

    public AccountApi(StandInServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /**
     * The {id} segment of a path template reaches the handler as r.pathArgs index 0. The mini_apps
     * route answers the seed list as stored, and approve and reject share decide, differing only
     * in the state they set.
     */
    void register() {
        server.route("POST", "/api/v1/users/reset_password", true, true, this::resetPassword);
        server.route("PUT", "/api/v1/users/{id}", true, true, this::editUser);
        server.route("POST", "/api/v1/photos", true, true, this::uploadPhoto);
        server.route("GET", "/api/v1/networks/about_user", true, true, this::aboutUser);
        server.route("GET", "/api/v1/ocus/{id}/sso_token", true, true, this::ocuSsoToken);
        server.route("POST", "/api/v1/oauth/sso_token", true, true, this::appSsoToken);
        server.route("GET", "/api/v1/mini_apps", true, true, r -> seedArray("mini_apps"));
        server.route("POST", "/api/v1/pendings/requests/{id}/approve", true, true, r -> decide(r, "approved"));
        server.route("POST", "/api/v1/pendings/requests/{id}/reject", true, true, r -> decide(r, "rejected"));
        server.onAnswered(this::syncSignals);
    }

    /**
     * For /api/v1/groups/7/members, group 2 is null; for /api/v1/groups/7/members/12 it is "12".
     * matches() needs the whole path, so GROUP never matches a members path.
     */
    private static final Pattern GROUP_MEMBERS = Pattern.compile("/api/v1/groups/(\\d+)/members(?:/(\\d+))?");
    private static final Pattern GROUP = Pattern.compile("/api/v1/groups/(\\d+)");
    private static final Pattern CONVERSATION = Pattern.compile("/api/v1/conversations/(\\d+)");

    /**
     * Sends the sync pushes that a change made through the other endpoints calls for, to the users
     * it concerns: joined groups (current_user), a group's or a conversation's new name (group,
     * conversation), subscribed public accounts (ocu_sync_signal) and added apps (app_sync_signal).
     */
    private Object syncSignals(Request r) {
        // GET requests change nothing, and a request without a user has nobody to sync, so these
        // push nothing. Every path through this method returns null.
        if (r.user == null || "GET".equals(r.method)) {
            return null;
        }
        Matcher m;
        if ((m = GROUP_MEMBERS.matcher(r.path)).matches()) {
            JSONObject group = byId(seedArray("groups"), Integer.parseInt(m.group(1)));
            if (group == null) {
                return null;
            }
            // Any method other than POST on a members path counts as a removal.
            boolean add = "POST".equals(r.method);
            List<Integer> changed = new ArrayList<Integer>();
            // A member id in the path wins. Otherwise a POST's user_ids such as "3, 5,,8" gives 3,
            // 5 and 8, with blank entries skipped and a non-numeric entry throwing
            // NumberFormatException. Otherwise the caller himself is the one who joined or left.
            if (m.group(2) != null) {
                changed.add(Integer.parseInt(m.group(2)));
            } else if (add && r.param("user_ids") != null) {
                for (String id : r.param("user_ids").split(",")) {
                    if (!id.trim().isEmpty()) {
                        changed.add(Integer.parseInt(id.trim()));
                    }
                }
            } else {
                changed.add(r.user.getIntValue("id"));
            }
            // An add sends the whole group as joined_groups lists it; a removal sends only the
            // group id.
            Object value = add ? groupJson(group) : (Object) group.getIntValue("id");
            for (int userId : changed) {
                JSONObject user = byId(store.users(), userId);
                // Ids with no user in the store are skipped.
                if (user != null) {
                    JSONArray attrs = new JSONArray();
                    attrs.add(attr(add ? "add" : "delete", "joined_groups", value));
                    server.push(user, sync("current_user", userId, user.getIntValue("network_id"), attrs));
                }
            }
        } else if ("PUT".equals(r.method) && (m = GROUP.matcher(r.path)).matches() && r.param("name") != null) {
            JSONObject group = byId(seedArray("groups"), Integer.parseInt(m.group(1)));
            if (group == null) {
                return null;
            }
            JSONArray attrs = new JSONArray();
            attrs.add(attr("change", "name", r.param("name")));
            // The same payload object goes to each id in member_ids as it is stored now, read as a
            // Number.
            for (Object member : group.getJSONArray("member_ids")) {
                pushTo(((Number) member).intValue(), sync("group", group.getIntValue("id"), group.getIntValue("network_id"), attrs));
            }
        } else if ("PUT".equals(r.method) && (m = CONVERSATION.matcher(r.path)).matches() && r.param("name") != null) {
            JSONObject conversation = byId(seedArray("conversations"), Integer.parseInt(m.group(1)));
            if (conversation == null) {
                return null;
            }
            JSONArray attrs = new JSONArray();
            attrs.add(attr("change", "name", r.param("name")));
            JSONObject data = sync("conversation", conversation.getIntValue("id"), conversation.getIntValue("network_id"), attrs);
            // Conversation pushes also carry an empty references array inside their data.
            data.getJSONObject("data").put("references", new JSONArray());
            for (Object member : conversation.getJSONArray("member_ids")) {
                pushTo(((Number) member).intValue(), data);
            }
        } else if (r.path.startsWith("/api/v1/subscriptions/ocus/")) {
            // A prefix match, so any non-GET under this path qualifies. The push carries object_id
            // 0 and no attrs, and goes only to the caller.
            server.push(r.user, sync("ocu_sync_signal", 0, r.user.getIntValue("network_id"), new JSONArray()));
        } else if (r.path.startsWith("/api/v1/apps/added")) {
            server.push(r.user, sync("app_sync_signal", 0, r.user.getIntValue("network_id"), new JSONArray()));
        }
        return null;
    }

    /** A group as a member's joined_groups lists it. */
    private static JSONObject groupJson(JSONObject g) {
        // fastjson's ordered object keeps keys in insertion order. putAll makes a shallow copy, so
        // removing member_ids leaves the seed group intact. For example, member_ids [1,2,3]
        // becomes members_count 3.
        JSONObject group = new JSONObject(true);
        group.putAll(g);
        group.remove("member_ids");
        group.put("members_count", g.getJSONArray("member_ids").size());
        group.put("can_post_user_ids", new JSONArray());
        return group;
    }

    private void pushTo(int userId, JSONObject payload) {
        JSONObject user = byId(store.users(), userId);
        if (user != null) {
            server.push(user, payload);
        }
    }

    /**
     * A linear scan that returns the first entry with that id, or null when there is none.
     */
    private static JSONObject byId(JSONArray items, int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.getJSONObject(i).getIntValue("id") == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** A sync push: {"type":"sync","data":{object, object_id, network_id, attrs}}. */
    private static JSONObject sync(String object, int objectId, int networkId, JSONArray attrs) {
        JSONObject data = new JSONObject(true);
        data.put("object", object);
        data.put("object_id", objectId);
        data.put("network_id", networkId);
        data.put("attrs", attrs);
        JSONObject payload = new JSONObject(true);
        payload.put("type", "sync");
        payload.put("data", data);
        return payload;
    }

    /** A user as others see him: the seed entry without its secrets. */
    static JSONObject person(JSONObject user) {
        // A shallow copy, so the stored user keeps his passwords while the copy drops them and
        // gains type "user".
        JSONObject p = new JSONObject(true);
        p.putAll(user);
        p.remove("password");
        p.remove("mqtt_password");
        p.put("type", "user");
        return p;
    }

    private Object editUser(Request r) {
        int id = Integer.parseInt(r.pathArgs.get(0));
        // Only the signed-in user's own id is accepted.
        if (id != r.user.getIntValue("id")) {
            throw new ApiError(403, "you may only edit yourself");
        }
        JSONArray attrs = new JSONArray();
        // Each supplied field from EDITABLE is stored as a string and becomes one "change" attr.
        // Params outside EDITABLE are ignored.
        synchronized (store) {
            for (String field : EDITABLE) {
                String value = r.param(field);
                if (value != null) {
                    r.user.put(field, value);
                    attrs.add(attr(field, value));
                }
            }
        }
        // With no editable field supplied, the handler answers 400 and pushes nothing.
        if (attrs.isEmpty()) {
            throw new ApiError(400, "nothing to change");
        }
        // The push and the answer happen after the lock is released.
        syncUser(r.user, attrs);
        return person(r.user);
    }

    private Object uploadPhoto(Request r) {
        List<byte[]> files = new ArrayList<byte[]>();
        for (Object[] part : multipart(r)) {
            // Only parts named "[uploading][]data" that carry a filename count; text parts and
            // other files are ignored.
            if ("[uploading][]data".equals(part[0]) && part[1] != null) {
                files.add((byte[]) part[2]);
            }
        }
        if (files.isEmpty()) {
            throw new ApiError(400, "no photo uploaded");
        }
        JSONArray answer = new JSONArray();
        synchronized (store) {
            for (byte[] data : files) {
                // Ids follow the map's size, so with two photos stored the next two get 3 and 4.
                // Numbering inside the lock keeps concurrent uploads from taking the same id.
                int photoId = store.photos.size() + 1;
                store.photos.put(photoId, data);
                JSONObject photo = new JSONObject(true);
                photo.put("id", photoId);
                photo.put("normal_url", "/photos/" + photoId);
                photo.put("size", data.length);
                answer.add(photo);
            }
        }
        // Only auto_save=true sets the avatar, and it uses the first uploaded photo. The avatar is
        // then synced the same way editUser syncs a field.
        if ("true".equals(r.query.get("auto_save"))) {
            String url = answer.getJSONObject(0).getString("normal_url");
            synchronized (store) {
                r.user.put("avatar_url", url);
            }
            JSONArray attrs = new JSONArray();
            attrs.add(attr("avatar_url", url));
            syncUser(r.user, attrs);
        }
        return answer;
    }

    private Object resetPassword(Request r) {
        String current = r.param("current_pwd");
        String next = r.param("new_pwd");
        synchronized (store) {
            // A missing current password counts as wrong, and it is reported before an empty new
            // one.
            if (current == null || !current.equals(r.user.getString("password"))) {
                throw new ApiError(400, "current password is wrong");
            }
            if (next == null || next.isEmpty()) {
                throw new ApiError(400, "new password is empty");
            }
            r.user.put("password", next);
        }
        // The user's other devices are told to check their token.
        JSONObject payload = new JSONObject(true);
        payload.put("type", "reset_token");
        payload.put("data", new JSONObject());
        server.push(r.user, payload);
        return new JSONObject();
    }

    /** Looks users of the caller's network up by one of their fields (sso_key), values comma-separated. */
    private Object aboutUser(Request r) {
        // For example, key_values "a, b" looks up "a" and "b" after trimming. Values with no
        // match, or whose user is in another network, are left out, and a repeated value repeats
        // its user.
        String key = r.param("sso_key");
        String values = r.param("key_values");
        if (key == null || values == null) {
            throw new ApiError(400, "sso_key and key_values are needed");
        }
        JSONArray items = new JSONArray();
        for (String value : values.split(",")) {
            JSONObject user = store.userBy(key, value.trim());
            if (user != null && user.getIntValue("network_id") == r.user.getIntValue("network_id")) {
                items.add(person(user));
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items", items);
        return answer;
    }

    private Object ocuSsoToken(Request r) {
        String ocuId = r.pathArgs.get(0);
        JSONArray ocus = seedArray("ocus");
        for (int i = 0; i < ocus.size(); i++) {
            JSONObject ocu = ocus.getJSONObject(i);
            // The path id may match either the account's id or its ocu_id, compared as text. The
            // token records the id as given in the path.
            if (ocuId.equals(ocu.getString("id")) || ocuId.equals(ocu.getString("ocu_id"))) {
                return ssoToken(r.user, "ocu", ocuId);
            }
        }
        throw new ApiError(404, "no such public account");
    }

    private Object appSsoToken(Request r) {
        String appId = r.param("app_id");
        if (appId == null || appId.isEmpty()) {
            throw new ApiError(400, "app_id is needed");
        }
        return ssoToken(r.user, "app", appId);
    }

    /** Issues a single sign-on token of the user for an OCU or app; the store keeps who it is for. */
    private JSONObject ssoToken(JSONObject user, String kind, String target) {
        // The grant looks like {"user_id": 4, "ocu_id": "9"}, or uses app_id for apps. It is
        // stored under a 16-character random token.
        JSONObject grant = new JSONObject(true);
        grant.put("user_id", user.getIntValue("id"));
        grant.put(kind + "_id", target);
        String token = store.randomString(16);
        synchronized (store) {
            store.ssoTokens.put(token, grant);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("sso_token", token);
        return answer;
    }

    /** Approves or rejects a pending request addressed to the caller; the request keeps its outcome. */
    private Object decide(Request r, String state) {
        int id = Integer.parseInt(r.pathArgs.get(0));
        // The scan runs under the lock, so deciding a request and checking its state cannot
        // interleave with another decision.
        synchronized (store) {
            JSONArray pendings = seedArray("pending_requests");
            for (int i = 0; i < pendings.size(); i++) {
                JSONObject p = pendings.getJSONObject(i);
                if (p.getIntValue("id") != id) {
                    continue;
                }
                // The checks run in this order: the caller must be the approver (403), then the
                // request must still be "pending". An already approved request gives 409 "request
                // already approved".
                if (p.getIntValue("approver_id") != r.user.getIntValue("id")) {
                    throw new ApiError(403, "not your request to decide");
                }
                if (!"pending".equals(p.getString("state"))) {
                    throw new ApiError(409, "request already " + p.getString("state"));
                }
                p.put("state", state);
                // Answers with the seed entry itself, now carrying its new state.
                return p;
            }
        }
        // Reached only when no pending request has the id.
        throw new ApiError(404, "no such request");
    }

    private JSONArray seedArray(String name) {
        synchronized (store) {
            // Answers the live list held in the seed, so callers such as decide change the seed
            // directly. A list created here is stored so later callers share it. Locking again
            // inside callers that already hold the lock works, because Java monitors are
            // reentrant.
            JSONArray a = store.seed.getJSONArray(name);
            if (a == null) {
                a = new JSONArray();
                store.seed.put(name, a);
            }
            return a;
        }
    }

    /**
     * Shorthand for a "change" attr.
     */
    private static JSONObject attr(String attribute, String value) {
        return attr("change", attribute, value);
    }

    /**
     * The value is wrapped in a one-element array: ("change", "name", "x") gives
     * {"method":"change","attribute":"name","value":["x"]}.
     */
    private static JSONObject attr(String method, String attribute, Object value) {
        JSONObject a = new JSONObject(true);
        a.put("method", method);
        a.put("attribute", attribute);
        JSONArray values = new JSONArray();
        values.add(value);
        a.put("value", values);
        return a;
    }

    /** Tells every user of the changed user's network (the user too) of the change, by a sync push. */
    private void syncUser(JSONObject changed, JSONArray attrs) {
        // One payload is built and pushed to each user whose network_id equals the changed user's.
        JSONObject payload = sync("user", changed.getIntValue("id"), changed.getIntValue("network_id"), attrs);
        JSONArray users = store.users();
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getIntValue("network_id") == changed.getIntValue("network_id")) {
                server.push(users.getJSONObject(i), payload);
            }
        }
    }

    /**
     * The parts of a multipart/form-data body, each as {name, filename (null for a text part), bytes}.
     */
    static List<Object[]> multipart(Request r) {
        List<Object[]> parts = new ArrayList<Object[]>();
        String type = r.header("Content-Type");
        // Without a Content-Type or a boundary, the answer is an empty list.
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        // 9 is the length of "boundary=". Quotes are stripped and anything after ';' is dropped,
        // so `boundary="xyz"; charset=x` gives xyz.
        String boundary = type.substring(b + 9).replace("\"", "");
        int semi = boundary.indexOf(';');
        if (semi >= 0) {
            boundary = boundary.substring(0, semi);
        }
        // ISO-8859-1 maps every byte to one char, so offsets in the string are offsets in the body.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = body.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            // "--" right after a delimiter marks the closing delimiter.
            if (body.startsWith("--", start)) {
                break;
            }
            int headersEnd = body.indexOf("\r\n\r\n", start);
            int next = body.indexOf("\r\n" + delimiter, headersEnd);
            // A part without a blank line after its headers, or without a following delimiter,
            // ends the parse, and the parts found so far are kept.
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = body.substring(start, headersEnd);
            // The content runs from after the blank line to the CRLF before the next delimiter.
            // Converting back through ISO-8859-1 restores the original bytes.
            byte[] content = body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(new Object[] {headerParam(headers, "name"), headerParam(headers, "filename"), content});
            if (headerParam(headers, "filename") == null) {
                // Text parts are also copied into r.form as UTF-8 strings, without replacing a
                // value already there.
                r.form.putIfAbsent(headerParam(headers, "name"), new String(content, StandardCharsets.UTF_8));
            }
            // Skipping the CRLF leaves pos on the next delimiter.
            pos = next + 2;
        }
        return parts;
    }

    private static String headerParam(String headers, String name) {
        // The leading space or semicolon keeps "name" from matching inside "filename". The value
        // runs to the next quote, and a missing parameter gives null.
        String key = " " + name + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) {
            key = ";" + name + "=\"";
            i = headers.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int end = headers.indexOf('"', i + key.length());
        return headers.substring(i + key.length(), end);
    }
}
