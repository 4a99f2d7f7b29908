/*
 * The backend stand-in's data: everything in memory, seeded from seed.json (a few departments,
 * users with passwords, groups, public accounts and apps). Part of the server stand-in.
 */
package com.welbefen.kit.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Store {

    public final JSONObject seed;
    private final Map<String, JSONObject> accessTokens = new HashMap<String, JSONObject>();
    /** When each access token stops working (epoch milliseconds). */
    private final Map<String, Long> expiries = new HashMap<String, Long>();
    private final Map<String, JSONObject> refreshTokens = new HashMap<String, JSONObject>();
    /** Registered devices by their uuid. */
    public final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
    /** SMS login codes sent, by phone number. */
    public final Map<String, String> smsCodes = new HashMap<String, String>();
    /** Health: steps by user id, then by day ("yyyy-MM-dd"). */
    public final Map<Integer, Map<String, Integer>> healthSteps = new HashMap<Integer, Map<String, Integer>>();
    /** Health: likes given, {from, to, date, time}; settings and covers by user id; notices {user_id, type, ...}. */
    public final java.util.List<JSONObject> healthLikes = new java.util.ArrayList<JSONObject>();
    public final Map<Integer, JSONObject> healthSettings = new HashMap<Integer, JSONObject>();
    public final Map<Integer, byte[]> healthCovers = new HashMap<Integer, byte[]>();
    public final java.util.List<JSONObject> healthNotices = new java.util.ArrayList<JSONObject>();

    /** Health: one user's steps by day. */
    public synchronized Map<String, Integer> stepsOf(int userId) {
        return healthSteps.computeIfAbsent(userId, k -> new HashMap<String, Integer>());
    }
    /** Uploaded photos by their id. */
    public final Map<Integer, byte[]> photos = new HashMap<Integer, byte[]>();
    /** Single sign-on tokens issued, with the user and the public account or app each is for. */
    public final Map<String, JSONObject> ssoTokens = new HashMap<String, JSONObject>();
    private final SecureRandom random = new SecureRandom();
    /** App center: the app_ids each user (by id) has added; app packages by "<app_id>/<file>". */
    public final Map<Integer, java.util.Set<String>> addedApps = new HashMap<Integer, java.util.Set<String>>();
    public final Map<String, byte[]> appPackages = new HashMap<String, byte[]>();
    /** App center: launches counted by app id. */
    public final Map<String, Integer> appLaunches = new HashMap<String, Integer>();
    /** Developer tools: the entry names of each uploaded log zip, by its file name. */
    public final Map<String, java.util.List<String>> logReports = new HashMap<String, java.util.List<String>>();
    /** Chat: conversation files by id, and chunked uploads in progress by their Session-ID. */
    public final Map<Integer, JSONObject> convFiles = new HashMap<Integer, JSONObject>();
    public final Map<String, java.io.ByteArrayOutputStream> convUploads = new HashMap<String, java.io.ByteArrayOutputStream>();
    /** Chat: the bytes of each conversation file, by its id. */
    public final Map<Integer, byte[]> convFileBytes = new HashMap<Integer, byte[]>();
    /** Chat: messages collected as favourites: {user_id, message_id, created_at}. */
    public final JSONArray messageFavorites = new JSONArray();
    /** Common: files uploaded to the work circle (their FilePO fields, creator and followers) and their bytes. */
    public final JSONArray uploadedFiles = new JSONArray();
    public final Map<Integer, byte[]> uploadedBytes = new HashMap<Integer, byte[]>();
    /** Common: dial-back calls asked for: {user_id, phone_number}. */
    public final JSONArray dialbacks = new JSONArray();
    /** Circle: the newest thread each user's following feed has shown him, by user id (older ones count as seen). */
    public final Map<Integer, Integer> circleSeen = new HashMap<Integer, Integer>();
    private int nextCommonId = 20000;
    private int nextCircleId = 30000;
    /** Chat: graphs (shared pages) that group conversations are made about. */
    public final JSONArray chatGraphs = new JSONArray();
    private int nextChatId = 10000;

    /** Contacts: each user's personal contacts, close friends (VIP) and subscribed public accounts (their person ids), by user id. */
    public final Map<Integer, java.util.Set<Integer>> personalContacts = new HashMap<Integer, java.util.Set<Integer>>();
    public final Map<Integer, java.util.Set<Integer>> closeFriends = new HashMap<Integer, java.util.Set<Integer>>();
    public final Map<Integer, java.util.Set<Integer>> ocuSubscriptions = new HashMap<Integer, java.util.Set<Integer>>();
    /** Contacts: the group chats (conversation ids) each user keeps in his contacts. */
    public final Map<Integer, java.util.Set<Integer>> groupChats = new HashMap<Integer, java.util.Set<Integer>>();

    /** Contacts: one user's list of the four above, seeded from seed.json's "contacts" on first use. */
    public synchronized java.util.Set<Integer> contactsOf(Map<Integer, java.util.Set<Integer>> lists, int userId) {
        java.util.Set<Integer> list = lists.get(userId);
        if (list == null) {
            list = new java.util.TreeSet<Integer>();
            String key = lists == personalContacts ? "personal" : lists == closeFriends ? "close_friends"
                    : lists == groupChats ? "group_chats" : "ocus";
            JSONArray seeded = seed.getJSONObject("contacts").getJSONObject(key).getJSONArray(String.valueOf(userId));
            if (seeded != null) {
                list.addAll(seeded.toJavaList(Integer.class));
            }
            lists.put(userId, list);
        }
        return list;
    }

    public Store(JSONObject seed) {
        this.seed = seed;
    }

    public static Store load() throws IOException {
        InputStream in = Store.class.getResourceAsStream("/seed.json");
        return new Store(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }

    /** Chat: the conversations ({id, name, creator_id, network_id, is_multi_user, member_ids, ...}). */
    public JSONArray conversations() {
        return seed.getJSONArray("conversations");
    }

    /** Chat: every message of every conversation, oldest first. */
    public JSONArray messages() {
        return seed.getJSONArray("messages");
    }

    /** Chat: a fresh id for a conversation, message or file. */
    public synchronized int nextChatId() {
        return ++nextChatId;
    }

    /** Common: a fresh id for a favourite or an uploaded file. */
    public synchronized int nextCommonId() {
        return ++nextCommonId;
    }

    /** Circle: a fresh id for a post, reply, mmodule, check item, topic or group. */
    public synchronized int nextCircleId() {
        return ++nextCircleId;
    }

    public JSONArray users() {
        return seed.getJSONArray("users");
    }

    public synchronized JSONObject userBy(String field, String value) {
        for (int i = 0; i < users().size(); i++) {
            JSONObject u = users().getJSONObject(i);
            if (value != null && value.equals(u.getString(field))) {
                return u;
            }
        }
        return null;
    }

    public JSONObject network(int id) {
        JSONArray networks = seed.getJSONArray("networks");
        for (int i = 0; i < networks.size(); i++) {
            if (networks.getJSONObject(i).getIntValue("id") == id) {
                return networks.getJSONObject(i);
            }
        }
        return null;
    }

    public String randomString(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    public String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** Issues a fresh token for the user: the fields the kit stores as its UserToken. */
    public synchronized JSONObject issueToken(JSONObject user) {
        JSONObject token = new JSONObject(true);
        token.put("access_token", randomString(16));
        token.put("token_type", "bearer");
        token.put("expires_in", 7200);
        token.put("refresh_token", randomString(16));
        token.put("mqtt_password", user.getString("mqtt_password"));
        accessTokens.put(token.getString("access_token"), user);
        expiries.put(token.getString("access_token"), System.currentTimeMillis() + 7200 * 1000L);
        refreshTokens.put(token.getString("refresh_token"), user);
        return token;
    }

    /** The token's user, or null for an unknown or expired token. */
    public synchronized JSONObject userForToken(String accessToken) {
        Long expiry = expiries.get(accessToken);
        return expiry == null || expiry < System.currentTimeMillis() ? null : accessTokens.get(accessToken);
    }

    /** Ends every session at once, as a server restart or an administrator's revocation does. */
    public synchronized void expireTokens() {
        expiries.clear();
        refreshTokens.clear();
    }

    /** Trades a refresh token for a new token; the old pair stops working. */
    public synchronized JSONObject refresh(String refreshToken) {
        JSONObject user = refreshTokens.remove(refreshToken);
        if (user == null) {
            return null;
        }
        accessTokens.values().removeIf(u -> u == user);
        return issueToken(user);
    }
}
