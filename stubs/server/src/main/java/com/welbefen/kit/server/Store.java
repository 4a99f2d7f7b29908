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
    private final Map<String, JSONObject> refreshTokens = new HashMap<String, JSONObject>();
    /** Registered devices by their uuid. */
    public final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
    /** SMS login codes sent, by phone number. */
    public final Map<String, String> smsCodes = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    public Store(JSONObject seed) {
        this.seed = seed;
    }

    public static Store load() throws IOException {
        InputStream in = Store.class.getResourceAsStream("/seed.json");
        return new Store(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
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
        refreshTokens.put(token.getString("refresh_token"), user);
        return token;
    }

    public synchronized JSONObject userForToken(String accessToken) {
        return accessTokens.get(accessToken);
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
