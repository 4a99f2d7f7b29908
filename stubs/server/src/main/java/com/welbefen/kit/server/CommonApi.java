/*
 * The backend stand-in's common endpoints: favourites (list, search, page, add, delete), files
 * uploaded to the work circle (upload, the lists by uploader, follower, group and topic, delete,
 * follow and unfollow, and the download of their bytes with Range or from a web page with its
 * session cookie), external networks (lists, join, leave) and dial-back calls.
 */
package com.welbefen.kit.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.welbefen.kit.server.StandInServer.Answer;
import com.welbefen.kit.server.StandInServer.ApiError;
import com.welbefen.kit.server.StandInServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class CommonApi {

    private final StandInServer server;
    private final Store store;

    public CommonApi(StandInServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    void register() {
        server.route("GET", "/api/v1/messages/favorite/current", true, true, this::favourites);
        server.route("POST", "/api/v1/messages/favorite/current", true, true, this::addFavourite);
        server.route("DELETE", "/api/v1/messages/favorite/current", true, true, this::deleteFavourite);
        server.route("POST", "/api/v1/uploaded_files", true, true, this::upload);
        server.route("GET", "/api/v1/uploaded_files/uploaded_by_me", true, true,
                r -> files(r, f -> f.getIntValue("creator_id") == r.user.getIntValue("id")));
        server.route("GET", "/api/v1/uploaded_files/followed_by_me", true, true,
                r -> files(r, f -> f.getJSONArray("follower_ids").contains(r.user.getIntValue("id"))));
        server.route("GET", "/api/v1/uploaded_files/in_group/{id}", true, true,
                r -> files(r, f -> r.pathArgs.get(0).equals(f.getString("group_id"))));
        server.route("GET", "/api/v1/uploaded_files/uploaded_by/{id}", true, true,
                r -> files(r, f -> r.pathArgs.get(0).equals(f.getString("creator_id"))));
        server.route("GET", "/api/v1/topics/{id}/uploaded_files", true, true,
                r -> files(r, f -> r.pathArgs.get(0).equals(f.getString("topic_id"))));
        server.route("GET", "/api/v1/uploaded_files/{id}/download", true, true, this::download);
        // A web page's link to a file: the page's session cookie, not the kit's token (MXCommon download).
        server.route("GET", "/portal/files/{id}/{name}", false, false, this::pageFile);
        server.route("DELETE", "/api/v1/uploaded_files/{id}", true, true, this::deleteFile);
        // The kit follows a file with GET and unfollows it with DELETE.
        server.route("GET", "/api/v1/subscriptions/uploaded_files/{id}", true, true, r -> follow(r, true));
        server.route("DELETE", "/api/v1/subscriptions/uploaded_files/{id}", true, true, r -> follow(r, false));
        server.route("GET", "/api/v1/networks/ours", true, true,
                r -> networks(r, n -> n.getBooleanValue("ours")));
        server.route("GET", "/api/v1/networks/my_joined", true, true,
                r -> networks(r, n -> n.getJSONArray("member_ids").contains(r.user.getIntValue("id"))));
        server.route("GET", "/api/v1/networks/related", true, true,
                r -> networks(r, n -> !n.getBooleanValue("ours")));
        server.route("POST", "/api/v1/networks/{id}/members", true, true, r -> joinNetwork(r, true));
        server.route("DELETE", "/api/v1/networks/{id}/members", true, true, r -> joinNetwork(r, false));
        server.route("POST", "/api/v1/mobile/dialback", true, true, this::dialback);
        server.route("GET", "/api/v1/networks/sqlite_contacts", true, true, this::contactsUpdate);
        server.route("GET", "/api/v1/networks/sqlite_contacts/file", true, true, r -> contactsDatabase(r.user));
    }

    // ---- favourites ----

    /** The user's favourites, newest first: q searches title and file name, older_than pages by id. */
    private Object favourites(Request r) {
        String q = r.param("q");
        int olderThan = r.param("older_than") != null ? Integer.parseInt(r.param("older_than")) : Integer.MAX_VALUE;
        int limit = r.param("limit") != null ? Integer.parseInt(r.param("limit")) : 20;
        JSONArray items = new JSONArray();
        Set<Integer> senders = new LinkedHashSet<Integer>();
        synchronized (store) {
            for (int i = store.messageFavorites.size() - 1; i >= 0 && items.size() < limit; i--) {
                JSONObject f = store.messageFavorites.getJSONObject(i);
                if (f.getIntValue("user_id") != r.user.getIntValue("id") || f.getIntValue("id") >= olderThan) {
                    continue;
                }
                if (q != null && !q.isEmpty() && !contains(f.getString("title"), q) && !contains(f.getString("file_name"), q)) {
                    continue;
                }
                JSONObject item = new JSONObject(true);
                item.putAll(f);
                item.remove("user_id");
                items.add(item);
                if (f.getIntValue("sender_id") != 0) {
                    senders.add(f.getIntValue("sender_id"));
                }
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items", items);
        answer.put("references", userReferences(senders));
        return answer;
    }

    private static boolean contains(String text, String q) {
        return text != null && text.toLowerCase().contains(q.toLowerCase());
    }

    /**
     * Adds a favourite: a message (message_id alone), a link (title, url, app_url, with an optional
     * message_id) or a shared link (title, url, source_id, source_type).
     */
    private Object addFavourite(Request r) {
        JSONObject f = new JSONObject(true);
        f.put("user_id", r.user.getIntValue("id"));
        f.put("created_at", System.currentTimeMillis());
        String messageId = r.param("message_id");
        if (r.param("url") == null) {
            if (messageId == null) {
                throw new ApiError(400, "message_id or url required");
            }
            JSONObject message = message(Integer.parseInt(messageId));
            f.put("message_id", message.getIntValue("id"));
            if (message.get("body") instanceof JSONObject) {
                // A work-circle message: its plain text is the title.
                f.put("message_type", "text_message");
                f.put("title", message.getJSONObject("body").getString("plain"));
            } else {
                f.put("message_type", message.getString("message_type"));
                f.put("title", message.getString("body"));
            }
            f.put("sender_id", message.getIntValue("sender_id"));
        } else {
            if (messageId != null) {
                f.put("message_id", Integer.parseInt(messageId));
            }
            f.put("message_type", "thread".equals(r.param("source_type")) ? "thread" : "link");
            f.put("title", r.param("title"));
            f.put("url", r.param("url"));
            f.put("app_url", r.param("app_url"));
            f.put("source_id", r.param("source_id"));
            f.put("source_type", r.param("source_type"));
            f.put("sender_id", r.user.getIntValue("id"));
        }
        synchronized (store) {
            f.put("id", store.nextCommonId());
            store.messageFavorites.add(f);
        }
        return f;
    }

    /** A chat message or else a work-circle message with that id. */
    private JSONObject message(int id) {
        for (JSONArray messages : new JSONArray[] {store.messages(), store.seed.getJSONArray("circle_messages")}) {
            for (int i = 0; messages != null && i < messages.size(); i++) {
                if (messages.getJSONObject(i).getIntValue("id") == id) {
                    return messages.getJSONObject(i);
                }
            }
        }
        throw new ApiError(404, "no such message");
    }

    private Object deleteFavourite(Request r) {
        int id = Integer.parseInt(r.param("id"));
        synchronized (store) {
            for (int i = 0; i < store.messageFavorites.size(); i++) {
                JSONObject f = store.messageFavorites.getJSONObject(i);
                if (f.getIntValue("id") == id && f.getIntValue("user_id") == r.user.getIntValue("id")) {
                    store.messageFavorites.remove(i);
                    return new JSONObject();
                }
            }
        }
        throw new ApiError(404, "no such favourite");
    }

    // ---- uploaded files ----

    /** A multipart upload: each "[uploading][]data" part becomes a file; the answer lists them. */
    private Object upload(Request r) {
        List<Part> parts = multipart(r);
        Map<String, String> fields = new HashMap<String, String>();
        for (Part p : parts) {
            if (p.fileName == null) {
                fields.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
        }
        JSONArray answer = new JSONArray();
        for (Part p : parts) {
            if (p.fileName == null || !p.name.equals("[uploading][]data")) {
                continue;
            }
            JSONObject f = new JSONObject(true);
            synchronized (store) {
                f.put("id", store.nextCommonId());
            }
            String name = fields.containsKey("[uploading][]data_file_name") ? fields.get("[uploading][]data_file_name") : p.fileName;
            f.put("name", name);
            f.put("download_url", "/api/v1/uploaded_files/" + f.getIntValue("id") + "/download");
            f.put("content_type", p.contentType);
            f.put("size", p.data.length);
            f.put("created_at", java.time.OffsetDateTime.now().toString());
            f.put("creator_id", r.user.getIntValue("id"));
            f.put("group_id", fields.get("group_id"));
            f.put("topic_id", fields.get("topic_id"));
            // The uploader follows the files he uploads.
            JSONArray followers = new JSONArray();
            followers.add(r.user.getIntValue("id"));
            f.put("follower_ids", followers);
            synchronized (store) {
                store.uploadedFiles.add(f);
                store.uploadedBytes.put(f.getIntValue("id"), p.data);
            }
            answer.add(fileFor(f, r.user.getIntValue("id")));
        }
        if (answer.isEmpty()) {
            throw new ApiError(400, "no file");
        }
        return answer;
    }

    /** The file as the kit reads it: is_followed_by tells whether the given user follows it. */
    private static JSONObject fileFor(JSONObject f, int userId) {
        JSONObject file = new JSONObject(true);
        file.putAll(f);
        file.remove("follower_ids");
        file.put("is_followed_by", f.getJSONArray("follower_ids").contains(userId));
        return file;
    }

    /** One page (limit, page from 1) of the files that match, newest first, with their references. */
    private Object files(Request r, Predicate<JSONObject> filter) {
        int limit = r.param("limit") != null ? Integer.parseInt(r.param("limit")) : 20;
        int page = r.param("page") != null ? Math.max(1, Integer.parseInt(r.param("page"))) : 1;
        int follower = r.param("is_followed_by") != null ? Integer.parseInt(r.param("is_followed_by")) : r.user.getIntValue("id");
        List<JSONObject> matching = new ArrayList<JSONObject>();
        synchronized (store) {
            for (int i = store.uploadedFiles.size() - 1; i >= 0; i--) {
                if (filter.test(store.uploadedFiles.getJSONObject(i))) {
                    matching.add(store.uploadedFiles.getJSONObject(i));
                }
            }
        }
        JSONArray items = new JSONArray();
        Set<Integer> creators = new LinkedHashSet<Integer>();
        Set<String> groups = new LinkedHashSet<String>();
        for (int i = (page - 1) * limit; i < matching.size() && i < page * limit; i++) {
            JSONObject f = matching.get(i);
            items.add(fileFor(f, follower));
            creators.add(f.getIntValue("creator_id"));
            if (f.getString("group_id") != null) {
                groups.add(f.getString("group_id"));
            }
        }
        JSONArray references = userReferences(creators);
        JSONArray seedGroups = store.seed.getJSONArray("groups");
        for (int i = 0; i < seedGroups.size(); i++) {
            JSONObject g = seedGroups.getJSONObject(i);
            if (groups.contains(g.getString("id"))) {
                JSONObject ref = new JSONObject(true);
                ref.put("type", "group");
                ref.put("id", g.getIntValue("id"));
                ref.put("name", g.getString("name"));
                ref.put("avatar_url", g.getString("avatar_url"));
                references.add(ref);
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items", items);
        answer.put("references", references);
        return answer;
    }

    private JSONObject file(String id) {
        synchronized (store) {
            for (int i = 0; i < store.uploadedFiles.size(); i++) {
                if (store.uploadedFiles.getJSONObject(i).getString("id").equals(id)) {
                    return store.uploadedFiles.getJSONObject(i);
                }
            }
        }
        throw new ApiError(404, "no such file");
    }

    /** The file's bytes, from the Range's start on if it has one. */
    private Object download(Request r) {
        JSONObject f = file(r.pathArgs.get(0));
        byte[] data;
        synchronized (store) {
            data = store.uploadedBytes.get(f.getIntValue("id"));
        }
        return Answer.ranged(r, data);
    }

    /** The file's bytes for a page whose Cookie holds portal_session=<a signed-in access token>. */
    private Object pageFile(Request r) {
        String cookie = String.valueOf(r.header("Cookie"));
        int at = cookie.indexOf("portal_session=");
        if (at < 0 || store.userForToken(cookie.substring(at + 15).split(";")[0].trim()) == null) {
            throw new ApiError(401, "no page session");
        }
        JSONObject f = file(r.pathArgs.get(0));
        synchronized (store) {
            return store.uploadedBytes.get(f.getIntValue("id"));
        }
    }

    private Object deleteFile(Request r) {
        JSONObject f = file(r.pathArgs.get(0));
        if (f.getIntValue("creator_id") != r.user.getIntValue("id")) {
            throw new ApiError(403, "only the uploader may delete the file");
        }
        synchronized (store) {
            store.uploadedFiles.remove(f);
            store.uploadedBytes.remove(f.getIntValue("id"));
        }
        return new JSONObject();
    }

    private Object follow(Request r, boolean follow) {
        JSONObject f = file(r.pathArgs.get(0));
        Integer me = r.user.getIntValue("id");
        synchronized (store) {
            JSONArray followers = f.getJSONArray("follower_ids");
            followers.remove(me);
            if (follow) {
                followers.add(me);
            }
        }
        return fileFor(f, me);
    }

    private JSONArray userReferences(Set<Integer> ids) {
        JSONArray references = new JSONArray();
        for (int i = 0; i < store.users().size(); i++) {
            JSONObject u = store.users().getJSONObject(i);
            if (ids.contains(u.getIntValue("id"))) {
                JSONObject ref = new JSONObject(true);
                ref.put("type", "user");
                ref.put("id", u.getIntValue("id"));
                ref.put("name", u.getString("name"));
                ref.put("login_name", u.getString("login_name"));
                ref.put("avatar_url", u.getString("avatar_url"));
                references.add(ref);
            }
        }
        return references;
    }

    // ---- networks ----

    /** External networks that match, each with "joined" ("true"/"false") for the user. */
    private Object networks(Request r, Predicate<JSONObject> filter) {
        JSONArray answer = new JSONArray();
        JSONArray networks = store.seed.getJSONArray("networks");
        synchronized (store) {
            for (int i = 0; i < networks.size(); i++) {
                JSONObject n = networks.getJSONObject(i);
                if (n.getBooleanValue("external") && filter.test(n)) {
                    answer.add(networkFor(n, r.user));
                }
            }
        }
        return answer;
    }

    private static JSONObject networkFor(JSONObject n, JSONObject user) {
        JSONObject network = new JSONObject(true);
        network.put("id", n.getIntValue("id"));
        network.put("name", n.getString("name"));
        network.put("avatar_url", n.getString("avatar_url"));
        network.put("joined", String.valueOf(n.getJSONArray("member_ids").contains(user.getIntValue("id"))));
        return network;
    }

    private Object joinNetwork(Request r, boolean join) {
        JSONArray networks = store.seed.getJSONArray("networks");
        synchronized (store) {
            for (int i = 0; i < networks.size(); i++) {
                JSONObject n = networks.getJSONObject(i);
                if (n.getBooleanValue("external") && n.getString("id").equals(r.pathArgs.get(0))) {
                    Integer me = r.user.getIntValue("id");
                    n.getJSONArray("member_ids").remove(me);
                    if (join) {
                        n.getJSONArray("member_ids").add(me);
                    }
                    return networkFor(n, r.user);
                }
            }
        }
        throw new ApiError(404, "no such network");
    }

    // ---- dial-back ----

    private Object dialback(Request r) {
        String phone = r.param("phone_number");
        if (phone == null || phone.isEmpty()) {
            throw new ApiError(400, "phone_number missing");
        }
        JSONObject call = new JSONObject(true);
        call.put("user_id", r.user.getIntValue("id"));
        call.put("phone_number", phone);
        synchronized (store) {
            store.dialbacks.add(call);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("status", "success");
        answer.put("message", "Calling you back, then " + phone);
        return answer;
    }

    // ---- caller-ID contacts database ----

    /**
     * The network's contacts as an SQLite file, for the caller-ID lookup: its version (the MD5 of
     * the file), size and address, or no file_url when the caller already has that version.
     */
    private Object contactsUpdate(Request r) throws Exception {
        byte[] db = contactsDatabase(r.user);
        String md5 = md5(db);
        JSONObject answer = new JSONObject(true);
        answer.put("network_id", r.user.getIntValue("network_id"));
        answer.put("version", md5);
        answer.put("md5", md5);
        if (!md5.equals(r.param("contacts_version"))) {
            answer.put("file_url", "/api/v1/networks/sqlite_contacts/file");
            answer.put("file_size", db.length);
        }
        return answer;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Tables "contacts" and "departments" of the user's network, written as an SQLite 3 file. */
    private byte[] contactsDatabase(JSONObject user) {
        List<Object[]> contacts = new ArrayList<Object[]>();
        List<Object[]> departments = new ArrayList<Object[]>();
        synchronized (store) {
            for (int i = 0; i < store.users().size(); i++) {
                JSONObject u = store.users().getJSONObject(i);
                if (u.getIntValue("network_id") == user.getIntValue("network_id")) {
                    contacts.add(new Object[] {(long) u.getIntValue("id"), u.getString("name"),
                            (long) u.getIntValue("dept_id"), u.getString("title"), u.getString("cellvoice1"),
                            u.getString("workvoice"), u.getString("preferred_mobile"), u.getString("area_code")});
                }
            }
            JSONArray depts = store.seed.getJSONArray("departments");
            for (int i = 0; i < depts.size(); i++) {
                departments.add(new Object[] {(long) depts.getJSONObject(i).getIntValue("id"),
                        depts.getJSONObject(i).getString("name")});
            }
        }
        List<Object[]> schema = new ArrayList<Object[]>();
        schema.add(new Object[] {"table", "contacts", "contacts", 2L, "CREATE TABLE contacts (id INTEGER, name TEXT,"
                + " dept_id INTEGER, title TEXT, cellvoice TEXT, workvoice TEXT, preferred_mobile TEXT, area_code TEXT)"});
        schema.add(new Object[] {"table", "departments", "departments", 3L,
                "CREATE TABLE departments (id INTEGER, name TEXT)"});
        int pageSize = 4096;
        java.nio.ByteBuffer file = java.nio.ByteBuffer.allocate(3 * pageSize);
        file.put("SQLite format 3\0".getBytes(StandardCharsets.ISO_8859_1));
        file.putShort((short) pageSize).put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 64).put((byte) 32).put((byte) 32);
        file.putInt(1).putInt(3).putInt(0).putInt(0).putInt(1).putInt(4).putInt(0).putInt(0).putInt(1);
        file.position(92);
        file.putInt(1).putInt(3045000);
        leafPage(file, 0, 100, pageSize, schema);
        leafPage(file, pageSize, 0, pageSize, contacts);
        leafPage(file, 2 * pageSize, 0, pageSize, departments);
        return file.array();
    }

    /** One table b-tree leaf page holding the rows (rowids from 1); its header starts at start + headerAt. */
    private static void leafPage(java.nio.ByteBuffer file, int start, int headerAt, int pageSize, List<Object[]> rows) {
        int content = pageSize;
        int[] pointers = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            java.io.ByteArrayOutputStream types = new java.io.ByteArrayOutputStream();
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            for (Object value : rows.get(i)) {
                if (value == null) {
                    varint(types, 0);
                } else if (value instanceof Long) {
                    varint(types, 6);
                    body.write(java.nio.ByteBuffer.allocate(8).putLong((Long) value).array(), 0, 8);
                } else {
                    byte[] text = value.toString().getBytes(StandardCharsets.UTF_8);
                    varint(types, 13 + 2L * text.length);
                    body.write(text, 0, text.length);
                }
            }
            java.io.ByteArrayOutputStream cell = new java.io.ByteArrayOutputStream();
            int headerSize = types.size() + 1;
            varint(cell, headerSize + body.size());
            varint(cell, i + 1);
            varint(cell, headerSize);
            cell.write(types.toByteArray(), 0, types.size());
            cell.write(body.toByteArray(), 0, body.size());
            content -= cell.size();
            file.position(start + content);
            file.put(cell.toByteArray());
            pointers[i] = content;
        }
        file.position(start + headerAt);
        file.put((byte) 13).putShort((short) 0).putShort((short) rows.size()).putShort((short) content).put((byte) 0);
        for (int pointer : pointers) {
            file.putShort((short) pointer);
        }
    }

    private static void varint(java.io.ByteArrayOutputStream out, long value) {
        int groups = 1;
        while (groups < 8 && value >>> (7 * groups) != 0) {
            groups++;
        }
        for (int g = groups - 1; g >= 0; g--) {
            out.write((int) ((value >>> (7 * g)) & 0x7f) | (g > 0 ? 0x80 : 0));
        }
    }

    // ---- multipart/form-data ----

    /** One part of a multipart/form-data body. */
    public static class Part {
        public String name;
        public String fileName;
        public String contentType;
        public byte[] data;
    }

    /** Splits a multipart/form-data body into its parts (the boundary comes from Content-Type). */
    public static List<Part> multipart(Request r) {
        String type = r.header("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            throw new ApiError(400, "multipart/form-data expected");
        }
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        if (boundary.contains(";")) {
            boundary = boundary.substring(0, boundary.indexOf(';'));
        }
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        List<Part> parts = new ArrayList<Part>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length;
            if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
                break;
            }
            headerStart += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            Part part = new Part();
            for (String line : new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            parts.add(part);
            start = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
