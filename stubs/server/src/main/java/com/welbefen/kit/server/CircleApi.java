/*
 * The backend stand-in's work-circle endpoints: the message feeds (following, in_group, in_thread,
 * from_user, liked_by, bookmarked_by, private, about_topic), posting and replies, likes,
 * polls and votes, events and answers, mini tasks, topics and autocomplete, reports, the circle
 * search, groups (list, members, create, rename, delete), the chunked group_file upload and each
 * network's count of threads the following feed hasn't shown (networks/notification_counts).
 * Every feed answers the one format the kit's CircleMessageParser reads: items, references (with a
 * thread entry for every item), threaded_extended and meta.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CircleApi {

    /** Replies shown under each thread of a feed. */
    private static final int FEED_REPLIES = 3;

    private final StandInServer server;
    private final Store store;
    /** Chunked uploads in progress, by Session-ID. */
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();

    public CircleApi(StandInServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    void register() {
        server.route("GET", "/api/v1/messages/following", true, true, this::following);
        server.route("GET", "/api/v1/networks/notification_counts", true, true, this::notificationCounts);
        server.route("GET", "/api/v1/messages", true, true, r -> feed(r, m -> canSee(r, m)));
        server.route("GET", "/api/v1/messages/in_group/{gid}", true, true, this::inGroup);
        server.route("GET", "/api/v1/messages/from_user/{uid}", true, true, r -> feed(r,
                m -> canSee(r, m) && m.getIntValue("sender_id") == userArg(r)));
        server.route("GET", "/api/v1/messages/liked_by/current", true, true, r -> feed(r,
                m -> canSee(r, m) && ids(m, "liked_by").contains(uid(r))));
        server.route("GET", "/api/v1/messages/bookmarked_by/current", true, true, r -> feed(r,
                m -> canSee(r, m) && ids(m, "bookmarked_by").contains(uid(r))));
        server.route("GET", "/api/v1/messages/private", true, true, r -> feed(r,
                m -> m.getBooleanValue("direct") && (m.getIntValue("sender_id") == r.user.getIntValue("id")
                        || m.getJSONArray("direct_to_ids") != null
                        && m.getJSONArray("direct_to_ids").contains(r.user.getIntValue("id")))));
        server.route("GET", "/api/v1/messages/about_topic/{tid}", true, true, r -> feed(r,
                m -> canSee(r, m) && topicIds(m).contains(Integer.parseInt(r.pathArgs.get(0)))));
        server.route("GET", "/api/v1/messages/in_thread/{tid}", true, true, this::inThread);
        server.route("POST", "/api/v1/messages/liked_by/current", true, true, r -> mark(r, "liked_by", true));
        server.route("DELETE", "/api/v1/messages/liked_by/current", true, true, r -> mark(r, "liked_by", false));
        server.route("POST", "/api/v1/messages/bookmarked_by/current", true, true, r -> mark(r, "bookmarked_by", true));
        server.route("DELETE", "/api/v1/messages/bookmarked_by/current", true, true, r -> mark(r, "bookmarked_by", false));
        server.route("POST", "/api/v1/messages", true, true, this::post);
        server.route("DELETE", "/api/v1/messages/{id}", true, true, this::delete);
        server.route("POST", "/api/v1/mini_tasks/{id}", true, true, this::task);
        server.route("GET", "/api/v1/mini_tasks/{which}", true, true, this::taskList);
        server.route("GET", "/api/v1/mini_tasks/{which}/current", true, true, this::taskList);
        server.route("GET", "/api/v1/mini_tasks/{which}/{gid}", true, true, this::taskList);
        server.route("GET", "/api/v1/mmodules/{id}", true, true, r -> render(r, module(r)));
        server.route("POST", "/api/v1/mmodules/{id}", true, true, this::mmodule);
        server.route("GET", "/api/v1/topics", true, true, this::topics);
        server.route("POST", "/api/v1/topics", true, true, r -> topic(r.param("name"), true));
        server.route("GET", "/api/v1/autocomplete", true, true, this::autocomplete);
        server.route("POST", "/api/v1/threads/{tid}/add_topics", true, true, this::addTopics);
        server.route("POST", "/api/v1/threads/{tid}/topics", true, true, this::addTopic);
        server.route("DELETE", "/api/v1/threads/{tid}/topics/{id}", true, true, this::removeTopic);
        server.route("GET", "/api/v1/reports/reasons", true, true, r -> list("report_reasons"));
        server.route("POST", "/api/v1/reports", true, true, this::report);
        server.route("GET", "/api/v1/search/in_group", true, true, this::search);
        server.route("GET", "/api/v1/groups", true, true, this::groups);
        server.route("POST", "/api/v1/groups", true, true, this::createGroup);
        server.route("PUT", "/api/v1/groups/{id}", true, true, this::renameGroup);
        server.route("DELETE", "/api/v1/groups/{id}", true, true, this::deleteGroup);
        server.route("GET", "/api/v1/groups/{id}/all_members", true, true, this::members);
        server.route("POST", "/api/v1/groups/{id}/members", true, true, r -> joinOrAdd(r, true));
        server.route("DELETE", "/api/v1/groups/{id}/members", true, true, r -> joinOrAdd(r, false));
        server.route("DELETE", "/api/v1/groups/{id}/members/{uid}", true, true, this::removeMember);
        server.route("POST", "/api/v1/uploaded_files/group_file", true, true, this::upload);
    }

    // ---- data ----

    private JSONArray list(String name) {
        synchronized (store) {
            JSONArray a = store.seed.getJSONArray(name);
            if (a == null) {
                a = new JSONArray();
                store.seed.put(name, a);
            }
            return a;
        }
    }

    private static JSONObject byId(JSONArray a, int id) {
        for (int i = 0; i < a.size(); i++) {
            if (a.getJSONObject(i).getIntValue("id") == id) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject message(int id) {
        JSONObject m = byId(list("circle_messages"), id);
        if (m == null || m.getBooleanValue("deleted")) {
            throw new ApiError(404, "no such message");
        }
        return m;
    }

    /** The thread's starter message, which also holds the thread's data (topic_ids, shares). */
    private JSONObject thread(int threadId) {
        return byId(list("circle_messages"), threadId);
    }

    /** The topics of a thread starter (kept in it as topic_ids). */
    private static JSONArray topicIds(JSONObject starter) {
        if (starter.getJSONArray("topic_ids") == null) {
            starter.put("topic_ids", new JSONArray());
        }
        return starter.getJSONArray("topic_ids");
    }

    private JSONObject group(int id) {
        return byId(list("groups"), id);
    }

    private static int uid(Request r) {
        return r.user.getIntValue("id");
    }

    private static int userArg(Request r) {
        String arg = r.pathArgs.get(0);
        return "current".equals(arg) ? uid(r) : Integer.parseInt(arg);
    }

    private static List<Object> ids(JSONObject m, String key) {
        JSONArray a = m.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date());
    }

    private boolean isMember(Request r, int groupId) {
        JSONObject g = group(groupId);
        return g != null && g.getJSONArray("member_ids").contains(uid(r));
    }

    /** A thread the user may read: not deleted, in a group the user joined or a public one. */
    private boolean canSee(Request r, JSONObject m) {
        JSONObject g = group(m.getIntValue("group_id"));
        return !m.getBooleanValue("deleted") && !m.getBooleanValue("direct") && g != null
                && (g.getBooleanValue("public") || g.getJSONArray("member_ids").contains(uid(r)));
    }

    /** Several values under one form name (attached[], topic[], replied_to_objects). */
    private static List<String> params(Request r, String name) throws Exception {
        List<String> values = new ArrayList<String>();
        String raw = r.body == null ? "" : new String(r.body, StandardCharsets.UTF_8);
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                values.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static int intParam(Request r, String name, int fallback) {
        String v = r.param(name);
        return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
    }

    // ---- feeds ----

    private Object inGroup(Request r) {
        final int gid = Integer.parseInt(r.pathArgs.get(0));
        JSONObject g = group(gid);
        if (g == null) {
            throw new ApiError(404, "no such group");
        }
        return feed(r, m -> canSee(r, m) && m.getIntValue("group_id") == gid);
    }

    /**
     * Thread starters that pass the filter, newest first, paged by older_than / newer_than and
     * limit. With last_modified_at, a pull-refresh also brings back older threads that got a reply
     * since then.
     */
    private Object feed(Request r, Predicate<JSONObject> filter) {
        int older = intParam(r, "older_than", Integer.MAX_VALUE);
        int newer = intParam(r, "newer_than", 0);
        long modifiedSince = r.param("last_modified_at") == null || r.param("last_modified_at").isEmpty()
                ? Long.MAX_VALUE : Long.parseLong(r.param("last_modified_at"));
        int limit = intParam(r, "limit", 20);
        List<JSONObject> items = new ArrayList<JSONObject>();
        synchronized (store) {
            JSONArray all = list("circle_messages");
            for (int i = all.size() - 1; i >= 0 && items.size() < limit; i--) {
                JSONObject m = all.getJSONObject(i);
                int id = m.getIntValue("id");
                if (m.getIntValue("thread_id") != id || !filter.test(m) || id >= older) {
                    continue;
                }
                if (id > newer || m.getLongValue("last_modified_at") > modifiedSince) {
                    items.add(m);
                }
            }
            return answer(r, items, true);
        }
    }

    /** The following feed; the newest thread it shows and the older ones count as seen by the user. */
    private Object following(Request r) {
        JSONObject answer = (JSONObject) feed(r, m -> canSee(r, m));
        int newest = answer.getJSONObject("meta").getJSONObject("feed").getIntValue("last_seen_message_id");
        synchronized (store) {
            store.circleSeen.merge(uid(r), newest, Math::max);
        }
        return answer;
    }

    /**
     * Each of the user's networks (his own and the external ones he joined): its id and
     * following_feed_unseen_count, the threads there by others that his following feed hasn't shown him.
     */
    private Object notificationCounts(Request r) {
        JSONArray answer = new JSONArray();
        synchronized (store) {
            for (Object n : list("networks")) {
                int id = ((JSONObject) n).getIntValue("id");
                if (id != r.user.getIntValue("network_id") && !ids((JSONObject) n, "member_ids").contains(uid(r))) {
                    continue;
                }
                JSONObject counts = new JSONObject(true);
                counts.put("id", id);
                counts.put("following_feed_unseen_count", unseenCount(r, id));
                answer.add(counts);
            }
        }
        return answer;
    }

    /** The threads in the network by others that the user's following feed hasn't shown him. */
    int unseenCount(Request r, int networkId) {
        synchronized (store) {
            int seen = store.circleSeen.getOrDefault(uid(r), 0);
            int unseen = 0;
            for (Object o : list("circle_messages")) {
                JSONObject m = (JSONObject) o;
                if (m.getIntValue("id") == m.getIntValue("thread_id") && m.getIntValue("id") > seen
                        && m.getIntValue("sender_id") != uid(r) && canSee(r, m)
                        && group(m.getIntValue("group_id")).getIntValue("network_id") == networkId) {
                    unseen++;
                }
            }
            return unseen;
        }
    }

    /** The thread starter with its replies, or a page of replies older than older_than. */
    private Object inThread(Request r) {
        int tid = Integer.parseInt(r.pathArgs.get(0));
        synchronized (store) {
            JSONObject starter = message(tid);
            if (!canSee(r, starter) && !starter.getBooleanValue("direct")) {
                throw new ApiError(403, "not a member of this group");
            }
            if (r.param("older_than") == null) {
                List<JSONObject> items = new ArrayList<JSONObject>();
                items.add(starter);
                return answer(r, items, true);
            }
            int older = Integer.parseInt(r.param("older_than"));
            int limit = intParam(r, "limit", 20);
            List<JSONObject> replies = replies(tid);
            List<JSONObject> page = new ArrayList<JSONObject>();
            for (int i = replies.size() - 1; i >= 0 && page.size() < limit; i--) {
                if (replies.get(i).getIntValue("id") < older) {
                    page.add(0, replies.get(i));
                }
            }
            return answer(r, page, false);
        }
    }

    private List<JSONObject> replies(int threadId) {
        List<JSONObject> replies = new ArrayList<JSONObject>();
        JSONArray all = list("circle_messages");
        for (int i = 0; i < all.size(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (m.getIntValue("thread_id") == threadId && m.getIntValue("id") != threadId
                    && !m.getBooleanValue("deleted")) {
                replies.add(m);
            }
        }
        return replies;
    }

    /** The feed format: items, references (users, groups, threads, topics, shared messages), threaded_extended, meta. */
    private JSONObject answer(Request r, List<JSONObject> items, boolean withReplies) {
        Map<String, JSONObject> refs = new LinkedHashMap<String, JSONObject>();
        JSONArray out = new JSONArray();
        JSONObject threaded = new JSONObject(true);
        for (JSONObject m : items) {
            out.add(render(r, m, refs));
            if (withReplies) {
                List<JSONObject> replies = replies(m.getIntValue("thread_id"));
                JSONArray shown = new JSONArray();
                for (JSONObject reply : replies.subList(Math.max(0, replies.size() - FEED_REPLIES), replies.size())) {
                    shown.add(render(r, reply, refs));
                }
                threaded.put(String.valueOf(m.getIntValue("thread_id")), shown);
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items", out);
        answer.put("references", new JSONArray(new ArrayList<Object>(refs.values())));
        answer.put("threaded_extended", threaded);
        JSONObject feed = new JSONObject(true);
        feed.put("feed_id", uid(r));
        feed.put("last_seen_message_id", out.isEmpty() ? 0 : out.getJSONObject(0).getIntValue("id"));
        feed.put("unseen_message_count", 0);
        feed.put("unseen_message_count_by_thread", new JSONObject());
        feed.put("unseen_notification_count", 0);
        JSONObject meta = new JSONObject(true);
        meta.put("feed", feed);
        JSONArray deleted = new JSONArray();
        for (Object o : list("circle_messages")) {
            JSONObject m = (JSONObject) o;
            if (m.getBooleanValue("deleted") && m.getIntValue("id") == m.getIntValue("thread_id")
                    && isMember(r, m.getIntValue("group_id"))) {
                deleted.add(m.getIntValue("id"));
            }
        }
        meta.put("deleted_threads", deleted);
        answer.put("meta", meta);
        return answer;
    }

    /** A message as the kit reads it, adding its sender, group, thread, topics and shared message to refs. */
    private JSONObject render(Request r, JSONObject m, Map<String, JSONObject> refs) {
        JSONObject out = new JSONObject(true);
        for (String key : new String[] {"id", "sender_id", "group_id", "thread_id", "app_type", "created_at",
                "shared_message_id", "replied_to_id", "replied_to_objects", "body", "state", "deleted",
                "direct", "system"}) {
            if (m.containsKey(key)) {
                out.put(key, m.get(key));
            }
        }
        out.put("type", "message");
        for (String key : new String[] {"liked_by", "bookmarked_by"}) {
            JSONObject by = new JSONObject(true);
            JSONArray ids = new JSONArray();
            for (Object id : ids(m, key)) {
                ids.add(String.valueOf(id));
            }
            by.put("ids", ids);
            by.put("count", ids.size());
            out.put(key, by);
        }
        JSONArray attachments = new JSONArray();
        for (Object a : ids(m, "attachments")) {
            attachments.add(a);
        }
        if (m.containsKey("link")) {
            attachments.add(m.get("link"));
        }
        if (m.containsKey("mmodule_id")) {
            JSONObject module = byId(list("mmodules"), m.getIntValue("mmodule_id"));
            attachments.add(render(r, module));
        }
        out.put("attachments", attachments);
        if (refs == null) {
            return out;
        }
        JSONObject sender = store.userBy("id", String.valueOf(m.getIntValue("sender_id")));
        if (sender != null) {
            refs.put("user-" + sender.getIntValue("id"), userRef(sender));
        }
        JSONObject group = group(m.getIntValue("group_id"));
        if (group != null) {
            refs.put("group-" + group.getIntValue("id"), groupJson(r, group));
        }
        JSONObject starter = thread(m.getIntValue("thread_id"));
        List<JSONObject> replies = replies(starter.getIntValue("id"));
        JSONObject thread = new JSONObject(true);
        thread.put("type", "thread");
        thread.put("id", starter.getIntValue("id"));
        thread.put("thread_starter_id", starter.getIntValue("id"));
        thread.put("updated_at", replies.isEmpty() ? starter.getString("created_at")
                : replies.get(replies.size() - 1).getString("created_at"));
        thread.put("last_modified_at", starter.getLongValue("last_modified_at"));
        thread.put("url", "/messages/" + starter.getIntValue("id"));
        thread.put("has_attachments", !ids(starter, "attachments").isEmpty());
        JSONObject stats = new JSONObject(true);
        // The kit counts the thread starter among the updates (replies = updates - 1).
        stats.put("updates", replies.size() + 1);
        stats.put("shares", starter.getIntValue("shares"));
        stats.put("latest_reply_id", replies.isEmpty() ? 0 : replies.get(replies.size() - 1).getIntValue("id"));
        stats.put("latest_reply_at", replies.isEmpty() ? null : replies.get(replies.size() - 1).getString("created_at"));
        thread.put("stats", stats);
        JSONArray topicIds = topicIds(starter);
        thread.put("topics", topicIds);
        refs.put("thread-" + starter.getIntValue("id"), thread);
        for (Object id : topicIds) {
            JSONObject topic = byId(list("topics"), (Integer) id);
            JSONObject ref = new JSONObject(true);
            ref.putAll(topic);
            ref.put("type", "topic");
            refs.put("topic-" + id, ref);
        }
        if (m.getString("shared_message_id") != null) {
            JSONObject shared = byId(list("circle_messages"), m.getIntValue("shared_message_id"));
            if (shared != null) {
                refs.put("message-" + shared.getIntValue("id"), render(r, shared, refs));
            }
        }
        return out;
    }

    private JSONObject userRef(JSONObject user) {
        JSONObject ref = new JSONObject(true);
        ref.put("type", "user");
        for (String key : new String[] {"id", "account_id", "name", "login_name", "avatar_url", "email", "dept_id"}) {
            ref.put(key, user.get(key));
        }
        return ref;
    }

    /** A group as the kit reads it: the group reference's fields plus the user's membership. */
    private JSONObject groupJson(Request r, JSONObject g) {
        JSONObject group = new JSONObject(true);
        group.putAll(g);
        group.remove("member_ids");
        group.put("type", "group");
        group.put("members_count", g.getJSONArray("member_ids").size());
        group.put("can_post_user_ids", new JSONArray());
        group.put("has_joined_by", String.valueOf(g.getJSONArray("member_ids").contains(uid(r))));
        return group;
    }

    // ---- posting ----

    private JSONObject newMessage(Request r, int groupId, String body) {
        JSONObject m = new JSONObject(true);
        m.put("id", store.nextCircleId());
        m.put("sender_id", uid(r));
        m.put("group_id", groupId);
        m.put("created_at", now());
        m.put("last_modified_at", System.currentTimeMillis());
        JSONObject b = new JSONObject(true);
        b.put("plain", body == null ? "" : body);
        b.put("rich", body == null ? "" : body);
        m.put("body", b);
        m.put("liked_by", new JSONArray());
        m.put("bookmarked_by", new JSONArray());
        m.put("state", 0);
        m.put("deleted", false);
        m.put("direct", false);
        m.put("system", false);
        return m;
    }

    /** POST /api/v1/messages: a post (text, task, event, poll, shared link, shared message) or a reply. */
    private Object post(Request r) throws Exception {
        synchronized (store) {
            JSONObject m;
            String repliedTo = r.param("replied_to_id");
            if (repliedTo != null && !repliedTo.isEmpty()) {
                JSONObject target = message(Integer.parseInt(repliedTo));
                JSONObject starter = thread(target.getIntValue("thread_id"));
                m = newMessage(r, starter.getIntValue("group_id"), r.param("body"));
                m.put("thread_id", starter.getIntValue("id"));
                m.put("app_type", "update");
                m.put("replied_to_id", repliedTo);
                JSONArray objects = new JSONArray();
                for (String object : params(r, "replied_to_objects")) {
                    JSONObject o = new JSONObject(true);
                    o.put("type", object.substring(0, object.indexOf(':')));
                    o.put("id", object.substring(object.indexOf(':') + 1));
                    objects.add(o);
                }
                m.put("replied_to_objects", objects);
                starter.put("last_modified_at", System.currentTimeMillis());
            } else {
                int gid = intParam(r, "group_id", 0);
                JSONObject group = group(gid);
                if (group == null) {
                    throw new ApiError(404, "no such group");
                }
                if (!isMember(r, gid)) {
                    throw new ApiError(403, "not a member of this group");
                }
                m = newMessage(r, gid, r.param("body"));
                m.put("thread_id", m.getIntValue("id"));
                m.put("app_type", "update");
                String shared = r.param("shared_message_id");
                if (shared != null) {
                    JSONObject sharedThread = thread(message(Integer.parseInt(shared)).getIntValue("thread_id"));
                    sharedThread.put("shares", sharedThread.getIntValue("shares") + 1);
                    m.put("shared_message_id", shared);
                }
                String story = r.param("story");
                if (story != null && !story.isEmpty()) {
                    story(r, m, JSON.parseObject(story));
                }
                JSONArray topicIds = new JSONArray();
                for (String name : params(r, "topic[]")) {
                    topicIds.add(topic(name, false).getIntValue("id"));
                }
                m.put("topic_ids", topicIds);
            }
            JSONArray attachments = new JSONArray();
            for (String tag : params(r, "attached[]")) {
                JSONObject file = byId(store.uploadedFiles, Integer.parseInt(tag.substring(tag.indexOf(':') + 1)));
                if (file == null) {
                    throw new ApiError(400, "unknown attachment " + tag);
                }
                file.put("group_id", String.valueOf(m.getIntValue("group_id")));
                JSONArray topicIds = topicIds(thread(m.getIntValue("thread_id")) == null ? m : thread(m.getIntValue("thread_id")));
                file.put("topic_id", topicIds.isEmpty() ? null : String.valueOf(topicIds.get(0)));
                JSONObject attachment = new JSONObject(true);
                attachment.put("type", "uploaded_file");
                attachment.putAll(file);
                attachment.remove("follower_ids");
                attachment.put("catalog", catalog(file.getString("name")));
                attachment.put("thumbnail_url", file.getString("download_url"));
                attachment.put("original_image", tag.startsWith("original_image:"));
                attachments.add(attachment);
            }
            m.put("attachments", attachments);
            list("circle_messages").add(m);
            notifyMembers(r, m.getIntValue("group_id"));
            List<JSONObject> items = new ArrayList<JSONObject>();
            items.add(m);
            return answer(r, items, false);
        }
    }

    /** The story of a post: a mini_task, event or poll becomes an mmodule; a share_link an attachment. */
    private void story(Request r, JSONObject m, JSONObject story) {
        if (story.containsKey("share_link")) {
            JSONObject link = story.getJSONObject("share_link");
            JSONObject attachment = new JSONObject(true);
            attachment.put("type", "share_link");
            attachment.put("title", link.getString("title"));
            attachment.put("thumbnail_url", link.getString("image_url"));
            attachment.put("url", link.getString("url"));
            attachment.put("app_url", link.getString("app_url"));
            attachment.put("description", link.getString("description"));
            attachment.put("source_id", link.getString("source_id"));
            attachment.put("source_type", link.getString("source_type"));
            m.put("link", attachment);
            return;
        }
        String app = story.getString("app_name");
        JSONObject props = story.getJSONObject("properties");
        JSONObject module = new JSONObject(true);
        int id = store.nextCircleId();
        module.put("id", id);
        module.put("app_name", app);
        module.put("thread_id", m.getIntValue("id"));
        module.put("group_id", m.getIntValue("group_id"));
        module.put("created_by_id", uid(r));
        module.put("title", props.getString("title"));
        if ("mini_task".equals(app)) {
            module.put("api_url", "/api/v1/mini_tasks/" + id);
            module.put("check_items", checkItems(props.getJSONArray("check_items"), new JSONArray()));
        } else if ("event".equals(app)) {
            module.put("api_url", "/api/v1/mmodules/" + id);
            for (String key : new String[] {"location", "description", "start", "end", "confirm_end_time"}) {
                module.put(key, props.getString(key));
            }
            for (String answer : new String[] {"yes", "no", "maybe"}) {
                module.put(answer, new JSONArray());
            }
        } else if ("poll".equals(app)) {
            module.put("api_url", "/api/v1/mmodules/" + id);
            module.put("options", props.getJSONArray("options"));
            for (String key : new String[] {"max_option_quantity", "min_option_quantity", "start_date", "end_date"}) {
                module.put(key, props.getString(key));
            }
            module.put("can_modify", props.getBooleanValue("can_modify"));
            module.put("see_result", props.getBooleanValue("see_result"));
            module.put("votes", new JSONObject(true));
        } else {
            throw new ApiError(400, "unknown app_name " + app);
        }
        list("mmodules").add(module);
        m.put("app_type", app);
        m.put("mmodule_id", id);
    }

    /** Check items from a story; an item with a known id keeps its number and completion. */
    private JSONArray checkItems(JSONArray in, JSONArray old) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < in.size(); i++) {
            JSONObject src = in.getJSONObject(i);
            JSONObject before = src.containsKey("id") ? byId(old, src.getIntValue("id")) : null;
            JSONObject item = new JSONObject(true);
            item.put("id", before != null ? before.getIntValue("id") : store.nextCircleId());
            item.put("number", i + 1);
            item.put("content", src.getString("content"));
            boolean checked = "true".equals(src.getString("checked"));
            item.put("checked", checked);
            item.put("assignee_id", src.getString("assignee_id"));
            item.put("due_date", src.getString("due_date"));
            item.put("completer_id", before != null && checked ? before.getString("completer_id") : null);
            item.put("completed_at", before != null && checked ? before.getString("completed_at") : null);
            items.add(item);
        }
        return items;
    }

    /** Tells the group's members (but the sender) that the circle has news: a push "notification". */
    private void notifyMembers(Request r, int groupId) {
        JSONObject payload = new JSONObject(true);
        payload.put("type", "notification");
        JSONArray networks = new JSONArray();
        networks.add(r.user.getIntValue("network_id"));
        payload.put("data", networks);
        for (Object id : group(groupId).getJSONArray("member_ids")) {
            if (!id.equals(uid(r))) {
                server.push(store.userBy("id", String.valueOf(id)), payload);
            }
        }
    }

    /** DELETE /api/v1/messages/{id}: only its sender (or an admin) may delete it. */
    private Object delete(Request r) {
        synchronized (store) {
            JSONObject m = message(Integer.parseInt(r.pathArgs.get(0)));
            if (m.getIntValue("sender_id") != uid(r) && !r.user.getBooleanValue("admin")) {
                throw new ApiError(403, "only the sender may delete this message");
            }
            m.put("deleted", true);
            if (m.getIntValue("id") == m.getIntValue("thread_id")) {
                m.put("last_modified_at", System.currentTimeMillis());
            } else {
                thread(m.getIntValue("thread_id")).put("last_modified_at", System.currentTimeMillis());
            }
            return new JSONObject();
        }
    }

    /** Likes and bookmarks: the user's id in the message's list. */
    private Object mark(Request r, String key, boolean on) {
        synchronized (store) {
            String id = r.param("message_id") != null ? r.param("message_id") : r.param("id");
            JSONObject m = message(Integer.parseInt(id));
            JSONArray ids = m.getJSONArray(key);
            if (ids == null) {
                ids = new JSONArray();
                m.put(key, ids);
            }
            ids.remove((Object) uid(r));
            if (on) {
                ids.add(uid(r));
            }
            return new JSONObject();
        }
    }

    // ---- mini tasks, events, polls ----

    private JSONObject module(Request r) {
        JSONObject module = byId(list("mmodules"), Integer.parseInt(r.pathArgs.get(0)));
        if (module == null) {
            throw new ApiError(404, "no such module");
        }
        return module;
    }

    /** An mmodule attachment as the viewer sees it. */

    /** A task's schedule status as the kit knows them: unsetting (no due date), overdue, ending (due within a day) or ongoing. */
    static String scheduleStatus(String due) {
        if (due == null || due.isEmpty()) {
            return "unsetting";
        }
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date());
        String tomorrow = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() + 86400000L));
        return due.compareTo(now) < 0 ? "overdue" : due.compareTo(tomorrow) < 0 ? "ending" : "ongoing";
    }

    private JSONObject render(Request r, JSONObject module) {
        JSONObject out = new JSONObject(true);
        out.put("type", "mmodule");
        for (String key : new String[] {"id", "api_url", "title", "thread_id", "group_id", "created_by_id"}) {
            out.put(key, module.get(key));
        }
        String app = module.getString("app_name");
        boolean owner = module.getIntValue("created_by_id") == uid(r);
        if ("mini_task".equals(app)) {
            JSONArray items = module.getJSONArray("check_items");
            int done = 0;
            String due = null;
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                done += item.getBooleanValue("checked") ? 1 : 0;
                item.put("status", scheduleStatus(item.getString("due_date")));
                String d = item.getString("due_date");
                if (d != null && !d.isEmpty() && (due == null || d.compareTo(due) > 0)) {
                    due = d;
                }
            }
            boolean finished = !items.isEmpty() && done == items.size();
            out.put("finished", finished ? 1 : 0);
            out.put("status", scheduleStatus(due));
            out.put("due_date", due);
            out.put("can_modify", owner);
            out.put("check_items", items);
        } else if ("event".equals(app)) {
            for (String key : new String[] {"location", "description", "start", "end", "confirm_end_time"}) {
                out.put(key, module.get(key));
            }
            JSONObject responses = new JSONObject(true);
            for (String answer : new String[] {"yes", "no", "maybe"}) {
                JSONObject by = new JSONObject(true);
                JSONArray ids = new JSONArray();
                for (Object id : module.getJSONArray(answer)) {
                    ids.add(String.valueOf(id));
                }
                by.put("ids", ids);
                by.put("count", ids.size());
                responses.put(answer, by);
            }
            out.put("responses", responses);
        } else {
            JSONObject votes = module.getJSONObject("votes");
            JSONArray names = module.getJSONArray("options");
            JSONArray options = new JSONArray();
            for (int i = 0; i < names.size(); i++) {
                JSONObject option = new JSONObject(true);
                JSONArray users = new JSONArray();
                for (Map.Entry<String, Object> vote : votes.entrySet()) {
                    if (("," + vote.getValue() + ",").contains("," + i + ",")) {
                        users.add(Integer.parseInt(vote.getKey()));
                    }
                }
                option.put("index", i);
                option.put("name", names.getString(i));
                option.put("users", users);
                option.put("users_count", users.size());
                options.add(option);
            }
            String end = module.getString("end_date");
            String start = module.getString("start_date");
            for (String key : new String[] {"start_date", "end_date", "max_option_quantity", "min_option_quantity",
                    "see_result", "can_modify"}) {
                out.put(key, module.get(key));
            }
            out.put("users_voted", votes.size());
            out.put("select_index", votes.getString(String.valueOf(uid(r))));
            out.put("has_voted", votes.containsKey(String.valueOf(uid(r))));
            out.put("is_due", end != null && !end.isEmpty() && millis(end) < System.currentTimeMillis());
            out.put("not_start", start != null && !start.isEmpty() && millis(start) > System.currentTimeMillis());
            out.put("is_owner", owner);
            out.put("options", options);
        }
        return out;
    }

    /** An ISO 8601 time (seconds optional) in epoch milliseconds. */
    private static long millis(String iso) {
        return java.time.OffsetDateTime.parse(iso).toInstant().toEpochMilli();
    }

    /** POST {api_url} of an event (proc_name merge = answer, update = edit) or a poll (index = vote). */
    private Object mmodule(Request r) {
        synchronized (store) {
            JSONObject module = module(r);
            String app = module.getString("app_name");
            if ("event".equals(app) && "merge".equals(r.param("proc_name"))) {
                String status = r.param("status");
                if (!module.containsKey(status)) {
                    throw new ApiError(400, "status must be yes, no or maybe");
                }
                for (String answer : new String[] {"yes", "no", "maybe"}) {
                    module.getJSONArray(answer).remove((Object) uid(r));
                }
                module.getJSONArray(status).add(uid(r));
            } else if ("event".equals(app) && "update".equals(r.param("proc_name"))) {
                if (module.getIntValue("created_by_id") != uid(r)) {
                    throw new ApiError(403, "only the organizer may change this event");
                }
                for (String key : new String[] {"title", "location", "description", "start", "end", "confirm_end_time"}) {
                    module.put(key, r.param(key));
                }
            } else if ("poll".equals(app)) {
                JSONObject votes = module.getJSONObject("votes");
                String mine = String.valueOf(uid(r));
                if (votes.containsKey(mine) && !module.getBooleanValue("can_modify")) {
                    throw new ApiError(400, "this vote can't be changed");
                }
                String index = r.param("index");
                while (index.endsWith(",")) {
                    index = index.substring(0, index.length() - 1);
                }
                int count = index.isEmpty() ? 0 : index.split(",").length;
                int max = module.getIntValue("max_option_quantity");
                int min = module.getIntValue("min_option_quantity");
                if (count == 0 || (max > 0 && count > max) || (min > 0 && count < min)) {
                    throw new ApiError(400, "wrong number of options");
                }
                votes.put(mine, index);
            } else {
                throw new ApiError(400, "unknown operation");
            }
            thread(module.getIntValue("thread_id")).put("last_modified_at", System.currentTimeMillis());
            return render(r, module);
        }
    }

    /** POST /api/v1/mini_tasks/{id}: method mark_check_item ticks an item, merge edits the task. */
    private Object task(Request r) {
        synchronized (store) {
            JSONObject module = module(r);
            JSONArray items = module.getJSONArray("check_items");
            if ("mark_check_item".equals(r.param("method"))) {
                JSONObject item = byId(items, intParam(r, "check_item_id", 0));
                if (item == null) {
                    throw new ApiError(404, "no such check item");
                }
                boolean checked = "true".equals(r.param("checked"));
                item.put("checked", checked);
                item.put("completer_id", checked ? String.valueOf(uid(r)) : null);
                item.put("completed_at", checked ? now() : null);
                thread(module.getIntValue("thread_id")).put("last_modified_at", System.currentTimeMillis());
                return render(r, module);
            }
            if (!"merge".equals(r.param("method"))) {
                throw new ApiError(400, "unknown method");
            }
            if (module.getIntValue("created_by_id") != uid(r)) {
                throw new ApiError(403, "only the task's creator may change it");
            }
            JSONObject props = JSON.parseObject(r.param("story")).getJSONObject("properties");
            module.put("title", props.getString("title"));
            module.put("check_items", checkItems(props.getJSONArray("check_items"), items));
            thread(module.getIntValue("thread_id")).put("last_modified_at", System.currentTimeMillis());
            return taskAnswer(r, java.util.Collections.singletonList(module));
        }
    }

    /** Task lists: items are task attachments, references hold their threads, users and groups. */
    private JSONObject taskAnswer(Request r, List<JSONObject> modules) {
        Map<String, JSONObject> refs = new LinkedHashMap<String, JSONObject>();
        JSONArray items = new JSONArray();
        for (JSONObject module : modules) {
            items.add(render(r, module));
            render(r, thread(module.getIntValue("thread_id")), refs);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items", items);
        answer.put("references", new JSONArray(new ArrayList<Object>(refs.values())));
        return answer;
    }

    /** GET /api/v1/mini_tasks/all, assigned_by/current, created_by/current, in_group/{gid}. */
    private Object taskList(Request r) {
        String which = r.pathArgs.get(0);
        String finished = r.param("finished");
        synchronized (store) {
            List<JSONObject> modules = new ArrayList<JSONObject>();
            for (Object o : list("mmodules")) {
                JSONObject module = (JSONObject) o;
                JSONObject starter = thread(module.getIntValue("thread_id"));
                if (!"mini_task".equals(module.getString("app_name")) || !canSee(r, starter)) {
                    continue;
                }
                boolean mine = "created_by".equals(which) ? module.getIntValue("created_by_id") == uid(r)
                        : "assigned_by".equals(which) ? module.getJSONArray("check_items").stream()
                                .anyMatch(i -> String.valueOf(uid(r)).equals(((JSONObject) i).getString("assignee_id")))
                        : !"in_group".equals(which) || String.valueOf(module.getIntValue("group_id")).equals(r.pathArgs.get(1));
                int done = render(r, module).getIntValue("finished");
                if (mine && (finished == null || ("true".equals(finished) == (done == 1)))) {
                    modules.add(module);
                }
            }
            return taskAnswer(r, modules);
        }
    }

    // ---- topics ----

    /** The topic of that name, made when it doesn't exist yet (or refused, when create is false... and it exists). */
    private JSONObject topic(String name, boolean create) {
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(400, "topic name missing");
        }
        synchronized (store) {
            for (Object o : list("topics")) {
                if (name.equals(((JSONObject) o).getString("name"))) {
                    if (create) {
                        throw new ApiError(400, "topic exists already");
                    }
                    return (JSONObject) o;
                }
            }
            JSONObject topic = new JSONObject(true);
            topic.put("id", store.nextCircleId());
            topic.put("name", name);
            list("topics").add(topic);
            return topic;
        }
    }

    private Object topics(Request r) {
        int lastId = intParam(r, "last_id", 0);
        int limit = intParam(r, "limit", 20);
        JSONArray out = new JSONArray();
        synchronized (store) {
            for (Object o : list("topics")) {
                if (out.size() < limit && ((JSONObject) o).getIntValue("id") > lastId) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    /** GET /api/v1/autocomplete: models=topic:N (topics) or user:N (people, in group g when given), q filters names. */
    private Object autocomplete(Request r) {
        String models = r.param("models") == null ? "user:20" : r.param("models");
        String q = r.param("q") == null ? "" : r.param("q").toLowerCase();
        int limit = Integer.parseInt(models.substring(models.indexOf(':') + 1));
        JSONArray out = new JSONArray();
        synchronized (store) {
            if (models.startsWith("topic")) {
                for (Object o : list("topics")) {
                    if (out.size() < limit && ((JSONObject) o).getString("name").toLowerCase().contains(q)) {
                        out.add(o);
                    }
                }
                return out;
            }
            JSONObject group = r.param("g") == null ? null : group(Integer.parseInt(r.param("g")));
            int page = intParam(r, "page", 1);
            int skip = (page - 1) * limit;
            for (Object o : store.users()) {
                JSONObject u = (JSONObject) o;
                if ((group == null || group.getJSONArray("member_ids").contains(u.getIntValue("id")))
                        && u.getString("name").toLowerCase().contains(q) && skip-- <= 0 && out.size() < limit) {
                    out.add(userRef(u));
                }
            }
        }
        return out;
    }

    private Object addTopics(Request r) {
        synchronized (store) {
            JSONObject starter = thread(message(Integer.parseInt(r.pathArgs.get(0))).getIntValue("thread_id"));
            JSONArray ids = new JSONArray();
            JSONArray out = new JSONArray();
            for (String id : r.param("topic_ids").split(",")) {
                if (id.isEmpty()) {
                    continue;
                }
                JSONObject topic = byId(list("topics"), Integer.parseInt(id));
                if (topic == null) {
                    throw new ApiError(404, "no such topic " + id);
                }
                ids.add(topic.getIntValue("id"));
                out.add(topic);
            }
            starter.put("topic_ids", ids);
            starter.put("last_modified_at", System.currentTimeMillis());
            return out;
        }
    }

    private Object addTopic(Request r) {
        synchronized (store) {
            JSONObject starter = thread(message(Integer.parseInt(r.pathArgs.get(0))).getIntValue("thread_id"));
            JSONObject topic = topic(r.param("name"), false);
            if (!topicIds(starter).contains(topic.getIntValue("id"))) {
                topicIds(starter).add(topic.getIntValue("id"));
            }
            return topic;
        }
    }

    private Object removeTopic(Request r) {
        synchronized (store) {
            JSONObject starter = thread(message(Integer.parseInt(r.pathArgs.get(0))).getIntValue("thread_id"));
            if (!topicIds(starter).remove((Object) Integer.parseInt(r.pathArgs.get(1)))) {
                throw new ApiError(404, "topic not on this thread");
            }
            return new JSONObject();
        }
    }

    // ---- reports, search ----

    private Object report(Request r) {
        synchronized (store) {
            JSONObject m = message(intParam(r, "message_id", 0));
            int reason = intParam(r, "reason_type", -1);
            if (byTypeOf(list("report_reasons"), reason) == null) {
                throw new ApiError(400, "unknown reason");
            }
            JSONObject report = new JSONObject(true);
            report.put("message_id", m.getIntValue("id"));
            report.put("reason_type", reason);
            report.put("reporter_id", uid(r));
            list("reports").add(report);
            m.put("state", 1);
            return report;
        }
    }

    private static JSONObject byTypeOf(JSONArray a, int type) {
        for (Object o : a) {
            if (((JSONObject) o).getIntValue("type") == type) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** GET /api/v1/search/in_group?q=&page=&page_size=: messages the user may see whose text holds q. */
    private Object search(Request r) {
        String q = r.param("q") == null ? "" : r.param("q").toLowerCase();
        int page = intParam(r, "page", 1);
        int size = intParam(r, "page_size", 10);
        Map<String, JSONObject> refs = new LinkedHashMap<String, JSONObject>();
        JSONArray items = new JSONArray();
        int skip = (page - 1) * size;
        synchronized (store) {
            JSONArray all = list("circle_messages");
            for (int i = all.size() - 1; i >= 0 && items.size() < size; i--) {
                JSONObject m = all.getJSONObject(i);
                if (!canSee(r, thread(m.getIntValue("thread_id"))) || m.getBooleanValue("deleted")
                        || q.isEmpty() || !m.getJSONObject("body").getString("plain").toLowerCase().contains(q)
                        || skip-- > 0) {
                    continue;
                }
                JSONObject hit = new JSONObject(true);
                for (String key : new String[] {"id", "sender_id", "app_type", "created_at", "group_id"}) {
                    hit.put(key, m.get(key));
                }
                hit.put("body", m.getJSONObject("body").getString("plain"));
                hit.put("message_thread_id", m.getIntValue("thread_id"));
                items.add(hit);
                JSONObject sender = store.userBy("id", String.valueOf(m.getIntValue("sender_id")));
                refs.put("user-" + sender.getIntValue("id"), userRef(sender));
                refs.put("group-" + m.getIntValue("group_id"), groupJson(r, group(m.getIntValue("group_id"))));
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items", items);
        answer.put("references", new JSONArray(new ArrayList<Object>(refs.values())));
        JSONObject meta = new JSONObject(true);
        meta.put("page", page);
        answer.put("meta", meta);
        return answer;
    }

    // ---- groups ----

    private JSONObject groupArg(Request r) {
        JSONObject g = group(Integer.parseInt(r.pathArgs.get(0)));
        if (g == null) {
            throw new ApiError(404, "no such group");
        }
        return g;
    }

    /** A group's admins: its creator, or the network's admins for a seed group. */
    private boolean isAdmin(Request r, JSONObject g) {
        return g.containsKey("creator_id") ? g.getIntValue("creator_id") == uid(r) : r.user.getBooleanValue("admin");
    }

    private Object groups(Request r) {
        JSONArray items = new JSONArray();
        synchronized (store) {
            for (Object o : list("groups")) {
                JSONObject g = (JSONObject) o;
                if (g.getBooleanValue("public") || g.getJSONArray("member_ids").contains(uid(r))) {
                    items.add(groupJson(r, g));
                }
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items", items);
        return answer;
    }

    private Object createGroup(Request r) {
        String name = r.param("name");
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(400, "group name missing");
        }
        synchronized (store) {
            JSONObject g = new JSONObject(true);
            g.put("id", store.nextCircleId());
            g.put("name", name);
            g.put("public", false);
            g.put("network_id", r.user.getIntValue("network_id"));
            g.put("type", "group");
            g.put("main", false);
            g.put("free_leave", true);
            g.put("group_type", 0);
            g.put("limit_post", false);
            g.put("limit_post_reply", false);
            g.put("display_order", list("groups").size());
            g.put("creator_id", uid(r));
            JSONArray members = new JSONArray();
            members.add(uid(r));
            addMembers(members, r.param("user_ids"));
            g.put("member_ids", members);
            list("groups").add(g);
            return groupJson(r, g);
        }
    }

    private void addMembers(JSONArray members, String userIds) {
        if (userIds == null) {
            return;
        }
        for (String id : userIds.split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            if (store.userBy("id", id) == null) {
                throw new ApiError(404, "no such user " + id);
            }
            if (!members.contains(Integer.parseInt(id))) {
                members.add(Integer.parseInt(id));
            }
        }
    }

    private Object renameGroup(Request r) {
        synchronized (store) {
            JSONObject g = groupArg(r);
            if (!isAdmin(r, g)) {
                throw new ApiError(403, "only the group's admin may rename it");
            }
            String name = r.param("name");
            if (name == null || name.trim().isEmpty()) {
                throw new ApiError(400, "group name missing");
            }
            g.put("name", name);
            return groupJson(r, g);
        }
    }

    private Object deleteGroup(Request r) {
        synchronized (store) {
            JSONObject g = groupArg(r);
            if (!isAdmin(r, g)) {
                throw new ApiError(403, "only the group's admin may delete it");
            }
            list("groups").remove(g);
            return new JSONObject();
        }
    }

    private Object members(Request r) {
        synchronized (store) {
            JSONObject g = groupArg(r);
            JSONArray items = new JSONArray();
            for (Object id : g.getJSONArray("member_ids")) {
                items.add(userRef(store.userBy("id", String.valueOf(id))));
            }
            JSONObject answer = new JSONObject(true);
            answer.put("items", items);
            answer.put("admin", isAdmin(r, g));
            answer.put("free_leave", g.getBooleanValue("free_leave"));
            return answer;
        }
    }

    /** POST members: user_ids adds them (a member may add), none joins the user; DELETE leaves. */
    private Object joinOrAdd(Request r, boolean add) {
        synchronized (store) {
            JSONObject g = groupArg(r);
            JSONArray members = g.getJSONArray("member_ids");
            if (add && r.param("user_ids") != null) {
                if (!members.contains(uid(r))) {
                    throw new ApiError(403, "not a member of this group");
                }
                addMembers(members, r.param("user_ids"));
                return new JSONObject();
            }
            if (add) {
                if (!g.getBooleanValue("public")) {
                    throw new ApiError(403, "this group is private");
                }
                if (!members.contains(uid(r))) {
                    members.add(uid(r));
                }
            } else {
                if (!g.getBooleanValue("free_leave")) {
                    throw new ApiError(403, "this group can't be left");
                }
                members.remove((Object) uid(r));
            }
            return groupJson(r, g);
        }
    }

    private Object removeMember(Request r) {
        synchronized (store) {
            JSONObject g = groupArg(r);
            if (!isAdmin(r, g)) {
                throw new ApiError(403, "only the group's admin may remove members");
            }
            if (!g.getJSONArray("member_ids").remove((Object) Integer.parseInt(r.pathArgs.get(1)))) {
                throw new ApiError(404, "not a member");
            }
            return new JSONObject();
        }
    }

    // ---- upload ----

    private static String catalog(String name) {
        String lower = name.toLowerCase();
        return lower.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)") ? "image" : lower.matches(".*\\.(mp4|3gp|mov)") ? "video"
                : lower.matches(".*\\.(amr|mp3|aac|m4a|wav)") ? "audio" : "doc";
    }

    /**
     * POST /api/v1/uploaded_files/group_file, one chunk a request (Content-Range: bytes a-b/total,
     * Session-ID): 201 while chunks are missing, then 200 with the list of the one stored file.
     */
    private Object upload(Request r) throws Exception {
        String range = r.header("Content-Range");
        String session = r.header("Session-ID");
        if (range == null || session == null) {
            throw new ApiError(400, "Content-Range and Session-ID required");
        }
        String[] parts = range.replace("bytes ", "").split("[-/]");
        long from = Long.parseLong(parts[0]);
        long to = Long.parseLong(parts[1]);
        long total = Long.parseLong(parts[2]);
        synchronized (uploads) {
            ByteArrayOutputStream buf = uploads.get(session);
            if (buf == null) {
                buf = new ByteArrayOutputStream();
                uploads.put(session, buf);
            }
            if (from != buf.size()) {
                throw new ApiError(416, "expected bytes from " + buf.size());
            }
            buf.write(r.body);
            if (to + 1 < total) {
                return new Answer(201, new JSONObject());
            }
            uploads.remove(session);
            String disposition = r.header("Content-Disposition");
            String name = disposition == null || !disposition.contains("filename=\"") ? "file"
                    : URLDecoder.decode(disposition.substring(disposition.indexOf("filename=\"") + 10,
                    disposition.lastIndexOf('"')), "UTF-8");
            JSONObject file = new JSONObject(true);
            synchronized (store) {
                file.put("id", store.nextCommonId());
            }
            file.put("name", name);
            file.put("download_url", "/api/v1/uploaded_files/" + file.getIntValue("id") + "/download");
            file.put("content_type", r.header("Content-Type"));
            file.put("size", buf.size());
            file.put("created_at", now());
            file.put("creator_id", uid(r));
            file.put("group_id", null);
            file.put("topic_id", null);
            file.put("follower_ids", new JSONArray());
            synchronized (store) {
                store.uploadedFiles.add(file);
                store.uploadedBytes.put(file.getIntValue("id"), buf.toByteArray());
            }
            JSONArray answer = new JSONArray();
            answer.add(file);
            return answer;
        }
    }
}
