/*
 * The backend stand-in's chat endpoints: the last-seen sync, conversations (one person, several,
 * members, name, settings, notice, admin, VIP members), messages (post, revoke, favourite), read and
 * seen marks, OCU menu events, the chunked upload of conversation files and their download
 * (bytes, image thumbnails), conversation categories and QR codes (a conversation's, the user's own).
 * A message posted to a conversation is stored, returned and pushed to the other members.
 */
package com.welbefen.kit.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.welbefen.kit.server.StandInServer.Answer;
import com.welbefen.kit.server.StandInServer.ApiError;
import com.welbefen.kit.server.StandInServer.Request;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatApi {

    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    private final StandInServer server;
    private final Store store;

    public ChatApi(StandInServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    void register() {
        String c = "/api/v1/conversations/{c}";
        server.route("GET", "/api/v1/conversations/from_last_seen", true, false, this::fromLastSeen);
        server.route("POST", "/api/v1/conversations/mark_seen", true, true, this::markSeen);
        server.route("POST", "/api/v1/conversations/mark_read/{m}", true, true, this::markRead);
        server.route("GET", "/api/v1/conversations/to_user/{u}", true, true, this::singleConversation);
        server.route("POST", "/api/v1/conversations/to_user/{u}", true, true, this::postToUser);
        server.route("GET", "/api/v1/conversations", true, true, this::conversationsByIds);
        server.route("POST", "/api/v1/conversations", true, true, this::createMulti);
        server.route("GET", c, true, true, r -> listAnswer(r, conversation(r, 0)));
        server.route("PUT", c, true, true, this::rename);
        server.route("DELETE", c, true, true, this::exit);
        server.route("POST", c + "/messages", true, true, this::reply);
        server.route("DELETE", c + "/messages/{m}", true, true, this::revoke);
        server.route("POST", c + "/users", true, true, this::invite);
        server.route("DELETE", c + "/users/{u}", true, true, this::removeMember);
        server.route("PUT", c + "/setting", true, true, this::setting);
        server.route("PUT", c + "/invite_confirm", true, true, this::inviteConfirm);
        server.route("POST", c + "/set_new_admin", true, true, this::newAdmin);
        server.route("POST", c + "/close_friends", true, true, this::addVip);
        server.route("DELETE", c + "/close_friends/{u}", true, true, this::removeVip);
        server.route("GET", c + "/notice", true, true, this::notice);
        server.route("PUT", c + "/notice", true, true, this::setNotice);
        server.route("GET", c + "/ocu_menus/{menu}", true, true, this::ocuMenuEvent);
        server.route("GET", "/api/v1/conversations/about_ocu/{o}", true, true, this::aboutOcu);
        server.route("GET", "/api/v1/conversations/about_graph/{u}", true, true, this::aboutGraph);
        server.route("POST", "/api/v1/graphs", true, true, this::createGraph);
        server.route("POST", "/api/v1/uploaded_files/conv_file", true, true, this::uploadChunk);
        server.route("GET", "/api/v1/conv_files/{f}/download", true, false, this::fileBytes);
        server.route("GET", "/api/v1/conv_files/{f}/thumbnail", true, false, this::thumbnail);
        server.route("GET", "/api/v1/conv_files/{f}/thumbnail/{size}", true, false, this::thumbnail);
        server.route("GET", "/qr_conversation/get_qrcode", true, false, this::qrCode);
        server.route("GET", "/qr_add_friend/get_qrcode", true, false, r -> qrPng("user:" + userId(r.user)));
    }

    // ---- data helpers -------------------------------------------------------------------------

    private static String now() {
        return OffsetDateTime.now().toString();
    }

    private static int userId(JSONObject user) {
        return user.getIntValue("id");
    }

    /** The conversation of the path (argument index) that the user is a member of, else 404. */
    private JSONObject conversation(Request r, int arg) {
        JSONObject c = find(store.conversations(), Integer.parseInt(r.pathArgs.get(arg)));
        if (c == null || !c.getJSONArray("member_ids").contains(userId(r.user))) {
            throw new ApiError(404, "no such conversation");
        }
        return c;
    }

    private static JSONObject find(JSONArray list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getIntValue("id") == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject user(int id) {
        return store.userBy("id", String.valueOf(id));
    }

    private static JSONObject marks(JSONObject c, String name) {
        JSONObject m = c.getJSONObject(name);
        if (m == null) {
            m = new JSONObject();
            c.put(name, m);
        }
        return m;
    }

    private static JSONArray array(JSONObject c, String name) {
        JSONArray a = c.getJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            c.put(name, a);
        }
        return a;
    }

    /** The conversation as the user sees it: the fields ConversationParser.parseConversation reads. */
    private JSONObject view(JSONObject c, int userId) {
        JSONObject v = new JSONObject(true);
        v.put("type", "conversation");
        v.put("id", c.getIntValue("id"));
        v.put("name", c.getString("name"));
        v.put("creator_id", c.getIntValue("creator_id"));
        v.put("network_id", c.getIntValue("network_id"));
        v.put("is_multi_user", String.valueOf(c.getBooleanValue("is_multi_user")));
        v.put("remind", String.valueOf(!array(c, "remind_off").contains(userId)));
        JSONObject ids = new JSONObject();
        ids.put("ids", c.getJSONArray("member_ids"));
        v.put("user_ids", ids);
        v.put("close_friends", array(c, "close_friends"));
        v.put("invite_confirm", String.valueOf(c.getBooleanValue("invite_confirm")));
        v.put("updated_at", c.getString("updated_at"));
        v.put("message_order", c.containsKey("message_order") ? c.getString("message_order") : "asc");
        v.put("ocu_id", c.getIntValue("ocu_id"));
        v.put("graph_id", c.getString("graph_id"));
        v.put("category_id", c.getString("category_id"));
        if (c.getBooleanValue("is_multi_user")) {
            v.put("avatar_url", "/api/v1/conversations/" + c.getIntValue("id") + "/avatar");
        }
        int read = marks(c, "read").getIntValue(String.valueOf(userId));
        int unread = 0;
        JSONObject last = null;
        for (JSONObject m : messagesOf(c.getIntValue("id"))) {
            last = m;
            if (m.getIntValue("id") > read && m.getIntValue("sender_id") != userId && !m.getBooleanValue("system")) {
                unread++;
            }
        }
        if (last != null) {
            v.put("last_message", message(last));
        }
        JSONObject stats = new JSONObject();
        stats.put("unread_messages_count", unread);
        v.put("stats", stats);
        return v;
    }

    private List<JSONObject> messagesOf(int conversationId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray all = store.messages();
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getIntValue("conversation_id") == conversationId) {
                list.add(all.getJSONObject(i));
            }
        }
        return list;
    }

    /** A stored message as the kit reads it (ConversationParser.parseConversationMessage). */
    private JSONObject message(JSONObject m) {
        JSONObject v = new JSONObject(true);
        v.putAll(m);
        v.put("type", "message");
        v.put("network_id", find(store.conversations(), m.getIntValue("conversation_id")).getIntValue("network_id"));
        v.put("system", String.valueOf(m.getBooleanValue("system")));
        if ("plugin_message".equals(m.getString("message_type"))) {
            v.put("body", JSON.parse(m.getString("body")));
        }
        return v;
    }

    private JSONObject userReference(int id) {
        JSONObject u = user(id);
        JSONObject ref = new JSONObject(true);
        ref.put("type", "user");
        ref.put("id", id);
        if (u != null) {
            ref.put("name", u.getString("name"));
            ref.put("login_name", u.getString("login_name"));
            ref.put("avatar_url", u.getString("avatar_url"));
        }
        return ref;
    }

    /** {"items":[...], "references":[conversations and their members]}. */
    private JSONObject answer(JSONArray items, List<JSONObject> conversations, int userId) {
        JSONArray refs = new JSONArray();
        Set<Integer> people = new LinkedHashSet<Integer>();
        for (JSONObject c : conversations) {
            refs.add(view(c, userId));
            people.addAll(c.getJSONArray("member_ids").toJavaList(Integer.class));
            JSONObject graph = c.getString("graph_id") == null ? null
                    : find(store.chatGraphs, Integer.parseInt(c.getString("graph_id")));
            if (graph != null) {
                refs.add(graph);
            }
            JSONObject category = c.getString("category_id") == null ? null
                    : find(store.seed.getJSONArray("chat_categories"), c.getIntValue("category_id"));
            if (category != null) {
                refs.add(category);
            }
        }
        for (int id : people) {
            refs.add(userReference(id));
        }
        for (JSONObject c : conversations) {
            JSONObject ocu = ocuReference(c.getIntValue("ocu_id"));
            if (ocu != null) {
                refs.add(ocu);
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items", items);
        answer.put("references", refs);
        return answer;
    }

    /** The public account (its person id) of an OCU conversation with its ocu_info: type, level, menus. */
    private JSONObject ocuReference(int ocuUser) {
        JSONArray ocus = store.seed.getJSONArray("ocus");
        for (int i = 0; ocuUser > 0 && i < ocus.size(); i++) {
            JSONObject o = ocus.getJSONObject(i);
            if (o.getIntValue("user_id") == ocuUser) {
                JSONObject info = new JSONObject(true);
                info.put("id", o.getIntValue("id"));
                info.put("ocu_id", o.getString("ocu_id"));
                info.put("ocu_type", o.getIntValue("ocu_type"));
                info.put("account_level", o.getString("account_level"));
                info.put("menus", o.getJSONArray("menus"));
                JSONObject ref = new JSONObject(true);
                ref.put("type", "ocu");
                ref.put("id", ocuUser);
                ref.put("name", o.getString("name"));
                ref.put("avatar_url", o.getString("avatar_url"));
                ref.put("ocu_info", info);
                return ref;
            }
        }
        return null;
    }

    private JSONObject listAnswer(Request r, JSONObject c) {
        JSONArray items = new JSONArray();
        items.add(view(c, userId(r.user)));
        List<JSONObject> none = new ArrayList<JSONObject>();
        JSONObject answer = answer(items, none, userId(r.user));
        for (int id : c.getJSONArray("member_ids").toJavaList(Integer.class)) {
            answer.getJSONArray("references").add(userReference(id));
        }
        return answer;
    }

    /** Every value of a form field that the kit sends repeated (user_id[], attached[]). */
    private static List<String> values(Request r, String name) throws Exception {
        List<String> values = new ArrayList<String>();
        String raw = new String(r.body, StandardCharsets.UTF_8);
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                values.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    /**
     * Stores a message from the request's body form (body [+ message_type], share_link or
     * attached[]), pushes it to the other members and returns it as the kit reads it.
     */
    private JSONObject post(Request r, JSONObject c) throws Exception {
        JSONObject m = new JSONObject(true);
        String body = r.param("body");
        String shareLink = r.param("share_link");
        List<String> attached = values(r, "attached[]");
        if (body != null && !body.isEmpty()) {
            m.put("message_type", "plugin_message".equals(r.param("message_type")) ? "plugin_message" : "text_message");
            m.put("body", body);
        } else if (shareLink != null) {
            JSONObject link = JSON.parseObject(shareLink);
            m.put("message_type", "share_link");
            m.put("title", link.getString("title"));
            m.put("url", link.getString("url"));
            m.put("description", link.getString("description"));
            m.put("thumbnail_url", link.getString("image_url"));
            m.put("app_url", link.getString("app_url"));
            m.put("source_id", link.getString("source_id"));
            m.put("source_type", link.getString("source_type"));
        } else if (!attached.isEmpty()) {
            String[] kindAndId = attached.get(0).split(":");
            JSONObject file;
            synchronized (store) {
                file = store.convFiles.get(Integer.parseInt(kindAndId[1]));
            }
            if (file == null) {
                throw new ApiError(400, "no such file");
            }
            String type = file.getString("content_type");
            m.put("message_type", "voice_file".equals(kindAndId[0]) ? "voice_file"
                    : "original_image".equals(kindAndId[0]) || type.startsWith("image/") ? "image"
                    : type.startsWith("video/") ? "video" : "file");
            m.put("original_image", "original_image".equals(kindAndId[0]));
            m.put("file_id", file.getIntValue("id"));
            m.put("name", file.getString("name"));
            m.put("size", file.getIntValue("size"));
            m.put("content_type", type);
            m.put("download_url", file.getString("download_url"));
            if (!"file".equals(m.getString("message_type"))) {
                m.put("thumbnail_url", file.getString("thumbnail_url"));
                m.put("preview_url", file.getString("download_url"));
            }
        } else {
            throw new ApiError(400, "empty message");
        }
        return save(c, userId(r.user), m);
    }

    private JSONObject save(JSONObject c, int senderId, JSONObject m) {
        m.put("id", store.nextChatId());
        m.put("conversation_id", c.getIntValue("id"));
        m.put("sender_id", senderId);
        m.put("created_at", now());
        synchronized (store) {
            store.messages().add(m);
            c.put("updated_at", m.getString("created_at"));
            array(c, "hidden_for").clear();
        }
        JSONObject out = message(m);
        for (int member : c.getJSONArray("member_ids").toJavaList(Integer.class)) {
            if (member != senderId && user(member) != null) {
                JSONObject payload = new JSONObject(true);
                payload.put("type", "private_message");
                payload.put("data", out);
                server.push(user(member), payload);
            }
        }
        return out;
    }

    private JSONObject systemMessage(JSONObject c, int senderId, String text) {
        JSONObject m = new JSONObject(true);
        m.put("message_type", "system_message");
        m.put("system", true);
        m.put("body", text);
        return save(c, senderId, m);
    }

    private String names(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            JSONObject u = user(id);
            if (u != null) {
                sb.append(sb.length() == 0 ? "" : ", ").append(u.getString("name"));
            }
        }
        return sb.toString();
    }

    private JSONObject newConversation(JSONObject creator, List<Integer> members, boolean multi) {
        JSONObject c = new JSONObject(true);
        c.put("id", store.nextChatId());
        c.put("name", null);
        c.put("creator_id", userId(creator));
        c.put("network_id", creator.getIntValue("network_id"));
        c.put("is_multi_user", multi);
        c.put("member_ids", new JSONArray(new ArrayList<Object>(members)));
        c.put("updated_at", now());
        synchronized (store) {
            store.conversations().add(c);
        }
        return c;
    }

    /** The 1:1 conversation of the two users, or null. */
    private JSONObject between(int a, int b) {
        JSONArray all = store.conversations();
        for (int i = 0; i < all.size(); i++) {
            JSONObject c = all.getJSONObject(i);
            JSONArray ids = c.getJSONArray("member_ids");
            if (!c.getBooleanValue("is_multi_user") && ids.contains(a) && ids.contains(b)
                    && (a != b || ids.size() == 1)) {
                return c;
            }
        }
        return null;
    }

    // ---- sync and marks -----------------------------------------------------------------------

    /** New messages of the user's conversations after last_seen_message_id, with their conversations. */
    private Object fromLastSeen(Request r) {
        int me = userId(r.user);
        String lastSeen = r.param("last_seen_message_id");
        int after = lastSeen == null ? -1 : Integer.parseInt(lastSeen);
        JSONArray items = new JSONArray();
        List<JSONObject> conversations = new ArrayList<JSONObject>();
        synchronized (store) {
            JSONArray all = store.conversations();
            for (int i = 0; i < all.size(); i++) {
                JSONObject c = all.getJSONObject(i);
                if (!c.getJSONArray("member_ids").contains(me) || array(c, "hidden_for").contains(me)) {
                    continue;
                }
                boolean any = false;
                for (JSONObject m : messagesOf(c.getIntValue("id"))) {
                    if (m.getIntValue("id") > after) {
                        items.add(message(m));
                        any = true;
                    }
                }
                if (any) {
                    conversations.add(c);
                }
            }
        }
        return answer(items, conversations, me);
    }

    private Object markSeen(Request r) {
        JSONArray data = JSON.parseArray(r.param("data"));
        synchronized (store) {
            for (int i = 0; i < data.size(); i++) {
                JSONObject seen = data.getJSONObject(i);
                JSONObject c = find(store.conversations(), seen.getIntValue("conversation_id"));
                if (c != null) {
                    marks(c, "seen").put(String.valueOf(userId(r.user)), seen.getIntValue("message_id"));
                }
            }
        }
        return new JSONObject();
    }

    /** Marks the user's conversation read up to the message of the path (every caller sends a message id). */
    private Object markRead(Request r) {
        int id = Integer.parseInt(r.pathArgs.get(0));
        JSONObject m = find(store.messages(), id);
        JSONObject c = m == null ? null : find(store.conversations(), m.getIntValue("conversation_id"));
        if (c == null || !c.getJSONArray("member_ids").contains(userId(r.user))) {
            throw new ApiError(404, "no such message");
        }
        synchronized (store) {
            JSONObject read = marks(c, "read");
            read.put(String.valueOf(userId(r.user)), Math.max(id, read.getIntValue(String.valueOf(userId(r.user)))));
        }
        return new JSONObject();
    }

    // ---- conversations ------------------------------------------------------------------------

    private Object singleConversation(Request r) {
        JSONObject c = between(userId(r.user), Integer.parseInt(r.pathArgs.get(0)));
        if (c == null) {
            throw new ApiError(404, "no such conversation");
        }
        return view(c, userId(r.user));
    }

    /** The first message to one person: the 1:1 conversation is made if there is none. */
    private Object postToUser(Request r) throws Exception {
        int other = Integer.parseInt(r.pathArgs.get(0));
        if (user(other) == null) {
            throw new ApiError(404, "no such user");
        }
        JSONObject c = between(userId(r.user), other);
        if (c == null) {
            List<Integer> members = new ArrayList<Integer>();
            members.add(userId(r.user));
            if (other != userId(r.user)) {
                members.add(other);
            }
            c = newConversation(r.user, members, false);
        }
        JSONArray items = new JSONArray();
        items.add(post(r, c));
        List<JSONObject> refs = new ArrayList<JSONObject>();
        refs.add(c);
        return answer(items, refs, userId(r.user));
    }

    private Object conversationsByIds(Request r) {
        JSONArray items = new JSONArray();
        List<JSONObject> none = new ArrayList<JSONObject>();
        String list = r.param("by_list");
        if (list != null) {
            for (String id : list.split(",")) {
                JSONObject c = find(store.conversations(), Integer.parseInt(id.trim()));
                if (c != null && c.getJSONArray("member_ids").contains(userId(r.user))) {
                    items.add(view(c, userId(r.user)));
                }
            }
        }
        return answer(items, none, userId(r.user));
    }

    /** A group of the user, direct_to_user_ids and the people of direct_to_dept_ids. */
    private Object createMulti(Request r) throws Exception {
        Set<Integer> members = new LinkedHashSet<Integer>();
        members.add(userId(r.user));
        String userIds = r.param("direct_to_user_ids");
        if (userIds != null) {
            for (String id : userIds.split(",")) {
                if (!id.trim().isEmpty() && user(Integer.parseInt(id.trim())) != null) {
                    members.add(Integer.parseInt(id.trim()));
                }
            }
        }
        String deptIds = r.param("direct_to_dept_ids");
        if (deptIds != null) {
            for (String id : deptIds.split(",")) {
                for (int i = 0; !id.trim().isEmpty() && i < store.users().size(); i++) {
                    if (store.users().getJSONObject(i).getString("dept_id").equals(id.trim())) {
                        members.add(userId(store.users().getJSONObject(i)));
                    }
                }
            }
        }
        if (members.size() < 2) {
            throw new ApiError(400, "no members");
        }
        List<Integer> ids = new ArrayList<Integer>(members);
        JSONObject c = newConversation(r.user, ids, true);
        List<String> attached = values(r, "attached[]");
        boolean aboutGraph = !attached.isEmpty() && attached.get(0).startsWith("graph:");
        if (aboutGraph) {
            synchronized (store) {
                c.put("graph_id", attached.get(0).substring("graph:".length()));
            }
        }
        JSONArray items = new JSONArray();
        items.add(systemMessage(c, userId(r.user), r.user.getString("name") + " invited "
                + names(ids.subList(1, ids.size()))));
        if (r.param("body") != null || r.param("share_link") != null || (!attached.isEmpty() && !aboutGraph)) {
            items.add(post(r, c));
        }
        List<JSONObject> refs = new ArrayList<JSONObject>();
        refs.add(c);
        return answer(items, refs, userId(r.user));
    }

    private Object rename(Request r) {
        JSONObject c = conversation(r, 0);
        String name = r.param("name");
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(400, "name missing");
        }
        synchronized (store) {
            c.put("name", name);
        }
        systemMessage(c, userId(r.user), r.user.getString("name") + " renamed the group to " + name);
        return new JSONObject();
    }

    /** Exit: a member leaves a group; a 1:1 conversation is hidden until its next message. */
    private Object exit(Request r) {
        JSONObject c = conversation(r, 0);
        synchronized (store) {
            if (c.getBooleanValue("is_multi_user")) {
                c.getJSONArray("member_ids").remove(Integer.valueOf(userId(r.user)));
            } else {
                array(c, "hidden_for").add(userId(r.user));
            }
        }
        return new JSONObject();
    }

    private Object invite(Request r) throws Exception {
        JSONObject c = conversation(r, 0);
        if (!c.getBooleanValue("is_multi_user")) {
            // People added to a one-to-one chat start a new group with its two members; the answer is that group.
            c = newConversation(r.user, c.getJSONArray("member_ids").toJavaList(Integer.class), true);
        }
        List<Integer> added = new ArrayList<Integer>();
        synchronized (store) {
            for (String id : values(r, "user_id[]")) {
                int uid = Integer.parseInt(id);
                if (user(uid) != null && !c.getJSONArray("member_ids").contains(uid)) {
                    c.getJSONArray("member_ids").add(uid);
                    added.add(uid);
                }
            }
        }
        if (!added.isEmpty()) {
            systemMessage(c, userId(r.user), r.user.getString("name") + " invited " + names(added));
        }
        return listAnswer(r, c);
    }

    private Object removeMember(Request r) {
        JSONObject c = conversation(r, 0);
        int uid = Integer.parseInt(r.pathArgs.get(1));
        if (c.getIntValue("creator_id") != userId(r.user) && uid != userId(r.user)) {
            throw new ApiError(403, "only the creator removes members");
        }
        synchronized (store) {
            if (!c.getJSONArray("member_ids").remove(Integer.valueOf(uid))) {
                throw new ApiError(404, "not a member");
            }
        }
        return new JSONObject();
    }

    private Object setting(Request r) {
        JSONObject c = conversation(r, 0);
        synchronized (store) {
            JSONArray off = array(c, "remind_off");
            off.remove(Integer.valueOf(userId(r.user)));
            if ("false".equals(r.param("remind"))) {
                off.add(userId(r.user));
            }
        }
        return new JSONObject();
    }

    private Object inviteConfirm(Request r) {
        JSONObject c = creatorsConversation(r);
        synchronized (store) {
            c.put("invite_confirm", Boolean.parseBoolean(r.param("invite_confirm")));
        }
        return new JSONObject();
    }

    private Object newAdmin(Request r) {
        JSONObject c = creatorsConversation(r);
        int uid = Integer.parseInt(r.param("user_id"));
        if (!c.getJSONArray("member_ids").contains(uid)) {
            throw new ApiError(400, "not a member");
        }
        synchronized (store) {
            c.put("creator_id", uid);
        }
        return new JSONObject();
    }

    private JSONObject creatorsConversation(Request r) {
        JSONObject c = conversation(r, 0);
        if (c.getIntValue("creator_id") != userId(r.user)) {
            throw new ApiError(403, "only the creator may do this");
        }
        return c;
    }

    private Object addVip(Request r) {
        JSONObject c = conversation(r, 0);
        synchronized (store) {
            for (String id : r.param("user_ids").split(",")) {
                int uid = Integer.parseInt(id.trim());
                if (c.getJSONArray("member_ids").contains(uid) && !array(c, "close_friends").contains(uid)) {
                    array(c, "close_friends").add(uid);
                }
            }
        }
        return new JSONObject();
    }

    private Object removeVip(Request r) {
        JSONObject c = conversation(r, 0);
        synchronized (store) {
            array(c, "close_friends").remove(Integer.valueOf(Integer.parseInt(r.pathArgs.get(1))));
        }
        return new JSONObject();
    }

    private Object notice(Request r) {
        JSONObject notice = conversation(r, 0).getJSONObject("notice");
        return notice == null ? new JSONObject() : notice;
    }

    /** The creator sets the notice; unless only_save, it is also posted as a notice message. */
    private Object setNotice(Request r) {
        JSONObject c = creatorsConversation(r);
        String text = r.param("notice_text");
        JSONObject notice = new JSONObject(true);
        synchronized (store) {
            JSONObject old = c.getJSONObject("notice");
            notice.put("notice_id", old == null ? 1 : old.getIntValue("notice_id") + 1);
            notice.put("body", text);
            notice.put("updated_at", now());
            c.put("notice", notice);
        }
        if ("true".equals(r.param("only_save"))) {
            return new JSONObject();
        }
        JSONObject m = new JSONObject(true);
        m.put("message_type", "notice_message");
        m.put("body", text);
        return save(c, userId(r.user), m);
    }

    /** The user's conversation with a public account (its person id), made on first use. */
    private Object aboutOcu(Request r) {
        int ocuUser = Integer.parseInt(r.pathArgs.get(0));
        JSONObject ocu = null;
        JSONArray ocus = store.seed.getJSONArray("ocus");
        for (int i = 0; i < ocus.size(); i++) {
            if (ocus.getJSONObject(i).getIntValue("user_id") == ocuUser) {
                ocu = ocus.getJSONObject(i);
            }
        }
        if (ocu == null) {
            throw new ApiError(404, "no such public account");
        }
        JSONArray items = new JSONArray();
        items.add(view(ocuConversation(r.user, ocu), userId(r.user)));
        return answer(items, new ArrayList<JSONObject>(), userId(r.user));
    }

    /** The user's conversation with the public account (its seed record), made on first use. */
    private JSONObject ocuConversation(JSONObject user, JSONObject ocu) {
        int ocuUser = ocu.getIntValue("user_id");
        JSONObject c = null;
        synchronized (store) {
            JSONArray all = store.conversations();
            for (int i = 0; i < all.size() && c == null; i++) {
                JSONObject each = all.getJSONObject(i);
                if (each.getIntValue("ocu_id") == ocuUser && each.getJSONArray("member_ids").contains(userId(user))) {
                    c = each;
                }
            }
            if (c == null) {
                List<Integer> members = new ArrayList<Integer>();
                members.add(userId(user));
                members.add(ocuUser);
                c = newConversation(user, members, false);
                c.put("name", ocu.getString("name"));
                c.put("ocu_id", ocuUser);
            }
        }
        return c;
    }

    /**
     * A plug-in message (the plug-in's key, its data with the conversation_id added) from the public
     * account to the user, in their conversation: stored and pushed as any message.
     */
    JSONObject postFromOcu(JSONObject user, JSONObject ocu, String key, JSONObject data) {
        JSONObject c = ocuConversation(user, ocu);
        data.put("conversation_id", c.getIntValue("id"));
        JSONObject body = new JSONObject(true);
        body.put("key", key);
        body.put("data", data.toJSONString());
        JSONObject m = new JSONObject(true);
        m.put("message_type", "plugin_message");
        m.put("body", body.toJSONString());
        return save(c, ocu.getIntValue("user_id"), m);
    }

    /** The user's group conversations about the graph (GraphGroupConversationActivity passes the graph's id). */
    private Object aboutGraph(Request r) {
        String graph = r.pathArgs.get(0);
        JSONArray items = new JSONArray();
        List<JSONObject> found = new ArrayList<JSONObject>();
        synchronized (store) {
            JSONArray all = store.conversations();
            for (int i = 0; i < all.size(); i++) {
                JSONObject c = all.getJSONObject(i);
                JSONArray ids = c.getJSONArray("member_ids");
                if (graph.equals(c.getString("graph_id")) && ids.contains(userId(r.user))) {
                    items.add(view(c, userId(r.user)));
                    found.add(c);
                }
            }
        }
        JSONObject answer = answer(items, found, userId(r.user));
        answer.getJSONArray("references").removeIf(ref -> "conversation".equals(((JSONObject) ref).getString("type")));
        return answer;
    }

    /** A graph (a shared page: title, description, url, app_url, image) for a group to talk about. */
    private Object createGraph(Request r) {
        JSONObject graph = new JSONObject(true);
        graph.put("type", "graph");
        graph.put("id", store.nextChatId());
        for (String field : new String[] {"title", "description", "url", "app_url", "image"}) {
            graph.put(field, r.param(field));
        }
        graph.put("creator_id", userId(r.user));
        synchronized (store) {
            store.chatGraphs.add(graph);
        }
        return graph;
    }

    // ---- messages -----------------------------------------------------------------------------

    private Object reply(Request r) throws Exception {
        return post(r, conversation(r, 0));
    }

    /** The sender revokes a message: it becomes a revoked_message and the members are told. */
    private Object revoke(Request r) {
        JSONObject c = conversation(r, 0);
        int id = Integer.parseInt(r.pathArgs.get(1));
        JSONObject m = find(store.messages(), id);
        if (m == null || m.getIntValue("conversation_id") != c.getIntValue("id")) {
            throw new ApiError(404, "no such message");
        }
        if (m.getIntValue("sender_id") != userId(r.user)) {
            throw new ApiError(403, "only the sender revokes a message");
        }
        synchronized (store) {
            m.put("message_type", "revoked_message");
            m.remove("body");
        }
        JSONObject entry = new JSONObject(true);
        entry.put("message_id", id);
        entry.put("conversation_id", c.getIntValue("id"));
        entry.put("network_id", c.getIntValue("network_id"));
        entry.put("revoker_id", userId(r.user));
        JSONArray data = new JSONArray();
        data.add(entry);
        JSONObject payload = new JSONObject(true);
        payload.put("type", "revoke_message");
        payload.put("data", data);
        for (int member : c.getJSONArray("member_ids").toJavaList(Integer.class)) {
            if (member != userId(r.user) && user(member) != null) {
                server.push(user(member), payload);
            }
        }
        return new JSONObject();
    }

    /** A click on an OCU menu of type "server event": recorded for the OCU to act on. */
    private Object ocuMenuEvent(Request r) {
        JSONObject c = conversation(r, 0);
        JSONObject event = new JSONObject(true);
        event.put("menu_id", r.pathArgs.get(1));
        event.put("user_id", userId(r.user));
        event.put("created_at", now());
        synchronized (store) {
            array(c, "menu_events").add(event);
        }
        return new JSONObject();
    }

    // ---- chunked upload -----------------------------------------------------------------------

    /**
     * One chunk of a conversation file: body = the bytes, Content-Range
     * "bytes a-b/total", Session-ID. 201 accepts a chunk; the last one answers 200 with the file
     * list [{id, name, size, content_type, download_url, thumbnail_url}].
     */
    private Object uploadChunk(Request r) throws Exception {
        String session = r.header("Session-ID");
        Matcher range = RANGE.matcher(String.valueOf(r.header("Content-Range")));
        if (session == null || !range.matches()) {
            throw new ApiError(400, "Session-ID and Content-Range required");
        }
        long from = Long.parseLong(range.group(1));
        long to = Long.parseLong(range.group(2));
        long total = Long.parseLong(range.group(3));
        ByteArrayOutputStream data;
        synchronized (store) {
            data = store.convUploads.get(session);
            if (data == null || from == 0) {
                data = new ByteArrayOutputStream();
                store.convUploads.put(session, data);
            }
            if (from != data.size() || r.body.length != to - from + 1) {
                throw new ApiError(400, "chunk out of order");
            }
            data.write(r.body);
            if (data.size() < total) {
                return new Answer(201, new JSONObject());
            }
            store.convUploads.remove(session);
        }
        String disposition = String.valueOf(r.header("Content-Disposition"));
        int q = disposition.indexOf("filename=\"");
        String name = q < 0 ? "file" : URLDecoder.decode(
                disposition.substring(q + 10, disposition.lastIndexOf('"')), "UTF-8");
        JSONObject file = new JSONObject(true);
        int id = store.nextChatId();
        file.put("id", id);
        file.put("name", name);
        file.put("size", data.size());
        String type = r.header("Content-Type");
        if (type == null || type.isEmpty() || type.startsWith("application/octet-stream")) {
            type = java.net.URLConnection.guessContentTypeFromName(name);
        }
        file.put("content_type", type == null ? "application/octet-stream" : type);
        file.put("download_url", "/api/v1/conv_files/" + id + "/download");
        file.put("thumbnail_url", "/api/v1/conv_files/" + id + "/thumbnail");
        file.put("creator_id", userId(r.user));
        synchronized (store) {
            store.convFiles.put(id, file);
            store.convFileBytes.put(id, data.toByteArray());
        }
        JSONArray files = new JSONArray();
        files.add(file);
        return files;
    }

    // ---- conversation files and QR codes -------------------------------------------------------

    /** A conversation file that the user uploaded or that a message of one of his conversations holds, else 404. */
    private byte[] convFile(Request r) {
        int id = Integer.parseInt(r.pathArgs.get(0));
        synchronized (store) {
            JSONObject file = store.convFiles.get(id);
            boolean allowed = file != null && file.getIntValue("creator_id") == userId(r.user);
            JSONArray all = store.messages();
            for (int i = 0; file != null && !allowed && i < all.size(); i++) {
                JSONObject m = all.getJSONObject(i);
                JSONObject c = find(store.conversations(), m.getIntValue("conversation_id"));
                allowed = m.getIntValue("file_id") == id && c != null && c.getJSONArray("member_ids").contains(userId(r.user));
            }
            if (!allowed) {
                throw new ApiError(404, "no such file");
            }
            return store.convFileBytes.get(id);
        }
    }

    private Object fileBytes(Request r) {
        return Answer.ranged(r, convFile(r));
    }

    /** An image file scaled (aspect kept) to fit the box of the path ("1280x1280"; 200x200 without one), as PNG. */
    private Object thumbnail(Request r) throws Exception {
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(convFile(r)));
        if (image == null) {
            throw new ApiError(404, "no thumbnail: not an image");
        }
        String[] box = (r.pathArgs.size() > 1 ? r.pathArgs.get(1) : "200x200").split("x");
        double scale = Math.min(1, Math.min(Double.parseDouble(box[0]) / image.getWidth(),
                Double.parseDouble(box[1]) / image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        out.createGraphics().drawImage(image.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(out, "png", png);
        return png.toByteArray();
    }

    /** The QR code (PNG) of a conversation of the user: it holds "conversation:<id>". */
    private Object qrCode(Request r) throws Exception {
        JSONObject c = find(store.conversations(), Integer.parseInt(String.valueOf(r.param("conversation_id"))));
        if (c == null || !c.getJSONArray("member_ids").contains(userId(r.user))) {
            throw new ApiError(404, "no such conversation");
        }
        return qrPng("conversation:" + c.getIntValue("id"));
    }

    /** A 300 x 300 QR code (PNG) of the text; the user's own code ("my QR card") holds "user:<id>". */
    private static byte[] qrPng(String text) throws Exception {
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(
                text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(matrix.getWidth(), matrix.getHeight(),
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
