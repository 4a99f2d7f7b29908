/*
 * The backend stand-in's health ("running_man" app) endpoints: step uploads stored per user and
 * day, the day's rankings computed from them, likes counted, the settings with the three privacy
 * switches, the cover upload, and the app entry GET /api/v1/apps/app/<id>. Like and ranking notices
 * reach their users as "walking" plug-in messages from the health public account.
 */
package com.welbefen.kit.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.welbefen.kit.server.StandInServer.ApiError;
import com.welbefen.kit.server.StandInServer.Request;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class HealthServerApi {

    /** At most this many entries in a day's ranking. */
    static final int RANKING_SIZE = 100;

    private final StandInServer server;
    private final Store store;

    public HealthServerApi(StandInServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    void register() {
        String base = "/api/app/running_man";
        server.route("POST", base + "/step/{count}", true, true, this::uploadSteps);
        server.route("GET", base + "/ranking/poly/{date}", true, true, this::ranking);
        server.route("GET", base + "/like/me/{date}", true, true, this::likedMe);
        server.route("POST", base + "/like/{user_id}/{date}", true, true, this::like);
        server.route("GET", base + "/main_page/{user_id}", true, true, this::mainPage);
        server.route("GET", base + "/setting", true, true, r -> setting(r.user));
        server.route("POST", base + "/setting/avatar", true, true, this::uploadCover);
        server.route("POST", base + "/setting/{switch}/{value}", true, true, this::changeSetting);
        server.route("GET", base + "/cover/{user_id}", false, false, this::cover);
        server.route("GET", "/api/v1/apps/app/{id}", true, true, this::app);
    }

    static String today() {
        return LocalDate.now().toString();
    }

    private static int userId(JSONObject user) {
        return user.getIntValue("id");
    }

    /** The phone's count for today replaces the one stored (it is the day's running total). */
    private Object uploadSteps(Request r) {
        int count = parseCount(r.pathArgs.get(0));
        String day = today();
        List<JSONObject> notices;
        synchronized (store) {
            notices = storeSteps(r.user, day, count);
        }
        deliver(notices);
        JSONObject answer = new JSONObject(true);
        answer.put("running_date", day);
        answer.put("step_count", count);
        return answer;
    }

    /**
     * Stores the user's count of the day (a step upload). When that changes the day's ranking, each ranked user who
     * takes ranking notices gets one: his place and steps, the champion's avatar and id, the date.
     * Call with the store locked; answers the notices to deliver.
     */
    private List<JSONObject> storeSteps(JSONObject user, String day, int count) {
        List<JSONObject> before = rankedUsers(user.getIntValue("network_id"), day);
        store.stepsOf(userId(user)).put(day, count);
        List<JSONObject> ranked = rankedUsers(user.getIntValue("network_id"), day);
        List<JSONObject> notices = new ArrayList<JSONObject>();
        for (int i = 0; !ranked.equals(before) && i < ranked.size(); i++) {
            int id = userId(ranked.get(i));
            if (settingsOf(id).getBooleanValue("rev_ranking")) {
                JSONObject notice = new JSONObject(true);
                notice.put("type", "ranking");
                notice.put("ranking", i + 1);
                notice.put("step", store.stepsOf(id).get(day));
                notice.put("champion_avatar", ranked.get(0).getString("avatar_url"));
                notice.put("champion_userid", userId(ranked.get(0)));
                notice.put("date", day);
                notice.put("user_id", id);
                store.healthNotices.add(notice);
                notices.add(notice);
            }
        }
        return notices;
    }

    /** Sends each notice to its user_id as a "walking" plug-in message from the health public account. */
    private void deliver(List<JSONObject> notices) {
        JSONArray ocus = store.seed.getJSONArray("ocus");
        for (int i = 0; i < ocus.size(); i++) {
            // The health app's public account: the one whose ocu_id is the app's id.
            if ("running_man".equals(ocus.getJSONObject(i).getString("ocu_id"))) {
                for (JSONObject notice : notices) {
                    new ChatApi(server, store).postFromOcu(store.userBy("id", notice.getString("user_id")),
                            ocus.getJSONObject(i), "walking", notice);
                }
            }
        }
    }

    private static int parseCount(String value) {
        try {
            int count = Integer.parseInt(value);
            if (count >= 0) {
                return count;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new ApiError(400, "invalid step count: " + value);
    }

    private static String parseDate(String value) {
        try {
            return LocalDate.parse(value).toString();
        } catch (RuntimeException e) {
            throw new ApiError(400, "invalid date: " + value);
        }
    }

    /**
     * The day's rankings in the viewer's network: "me", "like_me" (who liked the viewer that day,
     * the liker given as user_id first) and "ranking" (those who join the ranking, by steps).
     * A step parameter on today's rankings is the viewer's current count.
     */
    private Object ranking(Request r) {
        String date = parseDate(r.pathArgs.get(0));
        int me = userId(r.user);
        synchronized (store) {
            String step = r.query.get("step");
            if (step != null && date.equals(today())) {
                store.stepsOf(me).put(date, parseCount(step));
            }
            List<JSONObject> ranked = rankedUsers(r.user.getIntValue("network_id"), date);
            JSONObject answer = new JSONObject(true);
            answer.put("me", entry(r.user, date, me, ranked));
            JSONArray likeMe = new JSONArray();
            String first = r.query.get("user_id");
            for (JSONObject like : likesOf(me, date)) {
                JSONObject liker = store.userBy("id", like.getString("from"));
                if (liker != null) {
                    JSONObject e = entry(liker, date, me, ranked);
                    if (like.getString("from").equals(first)) {
                        likeMe.add(0, e);
                    } else {
                        likeMe.add(e);
                    }
                }
            }
            answer.put("like_me", likeMe);
            JSONArray ranking = new JSONArray();
            for (JSONObject u : ranked) {
                ranking.add(entry(u, date, me, ranked));
            }
            answer.put("ranking", ranking);
            return answer;
        }
    }

    /** Users of the network who join the ranking and walked that day, most steps first. */
    private List<JSONObject> rankedUsers(int networkId, String date) {
        List<JSONObject> ranked = new ArrayList<JSONObject>();
        for (int i = 0; i < store.users().size(); i++) {
            JSONObject u = store.users().getJSONObject(i);
            if (u.getIntValue("network_id") == networkId && settingsOf(userId(u)).getBooleanValue("join_ranking")
                    && store.stepsOf(userId(u)).getOrDefault(date, 0) > 0) {
                ranked.add(u);
            }
        }
        ranked.sort((a, b) -> store.stepsOf(userId(b)).get(date) - store.stepsOf(userId(a)).get(date));
        return ranked.size() > RANKING_SIZE ? ranked.subList(0, RANKING_SIZE) : ranked;
    }

    /** One user's row of a day as the viewer sees it; ranking 0 when not ranked. */
    private JSONObject entry(JSONObject user, String date, int viewer, List<JSONObject> ranked) {
        int id = userId(user);
        JSONObject e = new JSONObject(true);
        e.put("account_id", user.getIntValue("account_id"));
        e.put("user_id", id);
        e.put("user_name", user.getString("name"));
        e.put("avatar_url", user.getString("avatar_url"));
        e.put("image_url", settingsOf(id).getString("image_url"));
        e.put("running_date", date);
        e.put("step_count", store.stepsOf(id).getOrDefault(date, 0));
        e.put("like_count", likesOf(id, date).size());
        boolean hasLike = false;
        for (JSONObject like : likesOf(id, date)) {
            hasLike |= like.getIntValue("from") == viewer;
        }
        e.put("has_like", hasLike);
        e.put("ranking", ranked.indexOf(user) + 1);
        return e;
    }

    private List<JSONObject> likesOf(int userId, String date) {
        List<JSONObject> likes = new ArrayList<JSONObject>();
        for (JSONObject like : store.healthLikes) {
            if (like.getIntValue("to") == userId && date.equals(like.getString("date"))) {
                likes.add(like);
            }
        }
        return likes;
    }

    /** Who liked the viewer on a day, the latest first; time in milliseconds. */
    private Object likedMe(Request r) {
        String date = parseDate(r.pathArgs.get(0));
        JSONArray answer = new JSONArray();
        synchronized (store) {
            for (JSONObject like : likesOf(userId(r.user), date)) {
                JSONObject liker = store.userBy("id", like.getString("from"));
                JSONObject e = new JSONObject(true);
                e.put("account_id", liker.getIntValue("account_id"));
                e.put("user_name", liker.getString("name"));
                e.put("avatar_url", liker.getString("avatar_url"));
                e.put("running_date", date);
                e.put("time", like.getLongValue("time"));
                answer.add(0, e);
            }
        }
        return answer;
    }

    /**
     * The viewer likes a user's steps of a day, once. A user whose rev_like is on gets a "like"
     * notice (the chat card's fields).
     */
    private Object like(Request r) {
        String date = parseDate(r.pathArgs.get(1));
        int me = userId(r.user);
        List<JSONObject> notices = new ArrayList<JSONObject>();
        JSONObject answer = new JSONObject(true);
        synchronized (store) {
            JSONObject target = store.userBy("id", r.pathArgs.get(0));
            if (target == null || target.getIntValue("network_id") != r.user.getIntValue("network_id")) {
                throw new ApiError(404, "no such user");
            }
            int to = userId(target);
            if (to == me) {
                throw new ApiError(400, "you can't like yourself");
            }
            for (JSONObject like : likesOf(to, date)) {
                if (like.getIntValue("from") == me) {
                    throw new ApiError(400, "already liked");
                }
            }
            JSONObject like = new JSONObject(true);
            like.put("from", me);
            like.put("to", to);
            like.put("date", date);
            like.put("time", System.currentTimeMillis());
            store.healthLikes.add(like);
            if (settingsOf(to).getBooleanValue("rev_like")) {
                JSONObject notice = new JSONObject(true);
                notice.put("type", "like");
                notice.put("like_username", r.user.getString("name"));
                notice.put("like_avatar", r.user.getString("avatar_url"));
                notice.put("like_userid", me);
                notice.put("like_date", date);
                notice.put("user_id", to);
                store.healthNotices.add(notice);
                notices.add(notice);
            }
            answer.put("user_id", to);
            answer.put("running_date", date);
            answer.put("like_count", likesOf(to, date).size());
        }
        deliver(notices);
        return answer;
    }

    /** A user's page: the steps of the last 7 ("week") or 30 days, today last, and the cover. */
    private Object mainPage(Request r) {
        int days = "week".equals(r.param("range")) ? 7 : 30;
        synchronized (store) {
            JSONObject user = store.userBy("id", r.pathArgs.get(0));
            if (user == null || user.getIntValue("network_id") != r.user.getIntValue("network_id")) {
                throw new ApiError(404, "no such user");
            }
            Map<String, Integer> steps = store.stepsOf(userId(user));
            JSONArray list = new JSONArray();
            LocalDate day = LocalDate.now().minusDays(days - 1);
            for (int i = 0; i < days; i++, day = day.plusDays(1)) {
                list.add(steps.getOrDefault(day.toString(), 0));
            }
            JSONObject answer = new JSONObject(true);
            answer.put("account_id", user.getIntValue("account_id"));
            answer.put("user_id", userId(user));
            answer.put("avatar_url", user.getString("avatar_url"));
            answer.put("image_url", settingsOf(userId(user)).getString("image_url"));
            answer.put("steps", list);
            return answer;
        }
    }

    /** A user's health settings; all three switches start on. Call with the store locked. */
    private JSONObject settingsOf(int userId) {
        JSONObject s = store.healthSettings.get(userId);
        if (s == null) {
            s = new JSONObject(true);
            s.put("join_ranking", true);
            s.put("rev_like", true);
            s.put("rev_ranking", true);
            s.put("image_url", null);
            store.healthSettings.put(userId, s);
        }
        return s;
    }

    private JSONObject setting(JSONObject user) {
        synchronized (store) {
            JSONObject answer = new JSONObject(true);
            answer.put("account_id", user.getIntValue("account_id"));
            answer.putAll(settingsOf(userId(user)));
            return answer;
        }
    }

    private Object changeSetting(Request r) {
        String name = r.pathArgs.get(0);
        String value = r.pathArgs.get(1);
        if (!Arrays.asList("join_ranking", "rev_like", "rev_ranking").contains(name)) {
            throw new ApiError(404, "no such setting: " + name);
        }
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new ApiError(400, "invalid value: " + value);
        }
        synchronized (store) {
            settingsOf(userId(r.user)).put(name, Boolean.parseBoolean(value));
        }
        return setting(r.user);
    }

    /** The cover: the multipart file part "[uploading][]data". */
    private Object uploadCover(Request r) {
        byte[] data = filePart(r, "[uploading][]data");
        if (data == null || data.length == 0) {
            throw new ApiError(400, "no image");
        }
        int me = userId(r.user);
        synchronized (store) {
            store.healthCovers.put(me, data);
            settingsOf(me).put("image_url", "/api/app/running_man/cover/" + me);
        }
        return setting(r.user);
    }

    /** The cover image's bytes (the kit adds ?mx_token=<access token>). */
    private Object cover(Request r) {
        synchronized (store) {
            JSONObject user = store.userForToken(r.query.get("mx_token"));
            if (user == null) {
                throw new ApiError(401, "invalid token");
            }
            byte[] data = store.healthCovers.get(Integer.valueOf(r.pathArgs.get(0)));
            if (data == null) {
                throw new ApiError(404, "no cover");
            }
            return data;
        }
    }

    /** The body of the named part of a multipart/form-data request, or null. */
    static byte[] filePart(Request r, String name) {
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = "--" + type.substring(b + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).contains("name=\"" + name + "\"")) {
                continue;
            }
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /** An app's entry: app_id, name, description, avatar_url (and the rest of its seed record). */
    private Object app(Request r) {
        JSONArray apps = store.seed.getJSONArray("apps");
        for (int i = 0; apps != null && i < apps.size(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (r.pathArgs.get(0).equals(app.getString("app_id"))) {
                return app;
            }
        }
        throw new ApiError(404, "no such app");
    }
}
