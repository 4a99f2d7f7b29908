/*
 * The backend stand-in's contacts endpoints: the department tree and its search, a person's
 * detail, each user's personal contacts and close friends (VIP), public accounts (find, detail,
 * subscribe) and the group chats kept in the contacts (users/current/conversations).
 * (The offline contact database and dial-back are CommonApi's, the people autocomplete
 * CircleApi's, avatar upload AccountApi's.)
 */
package com.welbefen.kit.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.welbefen.kit.server.StandInServer.ApiError;
import com.welbefen.kit.server.StandInServer.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ContactsApi {

    private final StandInServer server;
    private final Store store;

    public ContactsApi(StandInServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    void register() {
        server.route("GET", "/api/v1/departments", true, true, this::departments);
        server.route("GET", "/api/v1/departments/search", true, true, this::search);
        server.route("GET", "/api/v1/departments/specific", true, true, this::specific);
        server.route("GET", "/api/v1/users/{id}", true, true, this::userDetail);
        server.route("GET", "/api/v1/subscriptions/users", true, true, r -> syncList(r, store.personalContacts));
        server.route("GET", "/api/v1/subscriptions/users/all_contacts", true, true, r -> syncList(r, store.personalContacts));
        server.route("POST", "/api/v1/subscriptions/users/{id}", true, true, r -> addTo(r, store.personalContacts));
        server.route("DELETE", "/api/v1/subscriptions/users/{id}", true, true, r -> removeFrom(r, store.personalContacts));
        server.route("POST", "/api/v1/subscriptions/departments/{id}", true, true, this::addDepartment);
        server.route("GET", "/api/v1/subscriptions/close_friends", true, true, r -> syncList(r, store.closeFriends));
        server.route("POST", "/api/v1/subscriptions/close_friends", true, true, this::addCloseFriends);
        server.route("DELETE", "/api/v1/subscriptions/close_friends/{id}", true, true, r -> removeFrom(r, store.closeFriends));
        server.route("GET", "/api/v1/ocus/unsubscribed", true, true, this::unsubscribedOcus);
        server.route("GET", "/api/v1/ocus/by_ocu_id/{id}", true, true, this::ocuByOcuId);
        server.route("GET", "/api/v1/ocus/{id}", true, true, this::ocuByUserId);
        server.route("GET", "/api/v1/subscriptions/ocus", true, true, this::subscribedOcus);
        server.route("POST", "/api/v1/subscriptions/ocus/{id}", true, true, r -> subscribeOcu(r, true));
        server.route("DELETE", "/api/v1/subscriptions/ocus/{id}", true, true, r -> subscribeOcu(r, false));
        server.route("GET", "/api/v1/users/current/conversations", true, true, this::groupChats);
        server.route("POST", "/api/v1/users/current/conversations", true, true, r -> saveGroupChat(r, r.param("id"), true));
        server.route("DELETE", "/api/v1/users/current/conversations/{id}", true, true, r -> saveGroupChat(r, r.pathArgs.get(0), false));
    }

    // ---- departments and people ----

    private JSONObject department(int id) {
        JSONArray depts = store.seed.getJSONArray("departments");
        for (int i = 0; i < depts.size(); i++) {
            if (depts.getJSONObject(i).getIntValue("id") == id) {
                return depts.getJSONObject(i);
            }
        }
        return null;
    }

    /** True when dept is ancestor itself or lies below it (0 is the whole tree). */
    private boolean within(int dept, int ancestor) {
        for (JSONObject d = department(dept); d != null; d = department(d.getIntValue("parent_id"))) {
            if (d.getIntValue("id") == ancestor) {
                return true;
            }
        }
        return ancestor <= 0;
    }

    private JSONObject deptJson(JSONObject d) {
        JSONObject parent = department(d.getIntValue("parent_id"));
        String full = d.getString("name");
        for (JSONObject p = parent; p != null; p = department(p.getIntValue("parent_id"))) {
            full = p.getString("name") + "/" + full;
        }
        JSONObject json = new JSONObject(true);
        json.put("type", "department");
        json.put("id", d.getIntValue("id"));
        json.put("short_name", d.getString("name"));
        json.put("full_name", full);
        json.put("dept_code", d.getString("code"));
        json.put("parent_dept_code", parent == null ? null : parent.getString("code"));
        json.put("parent_dept_id", d.getIntValue("parent_id"));
        return json;
    }

    /** A person as the contact lists carry one. */
    JSONObject personJson(JSONObject u) {
        JSONObject dept = department(u.getIntValue("dept_id"));
        String name = u.getString("name");
        StringBuilder initials = new StringBuilder();
        for (String part : name.split(" ")) {
            if (!part.isEmpty()) {
                initials.append(Character.toLowerCase(part.charAt(0)));
            }
        }
        JSONObject json = new JSONObject(true);
        json.put("type", "user");
        json.put("id", u.getIntValue("id"));
        json.put("name", name);
        json.put("account_id", u.getIntValue("account_id"));
        json.put("role_code", 1);
        json.put("avatar_url", u.getString("avatar_url"));
        json.put("pinyin", name.toLowerCase().replace(" ", ""));
        json.put("short_pinyin", initials.toString());
        json.put("cellvoice1", u.getString("cellvoice1"));
        json.put("workvoice", u.getString("workvoice"));
        json.put("dept_name", dept == null ? null : dept.getString("name"));
        json.put("dept_code", dept == null ? null : dept.getString("code"));
        json.put("dept_id", u.getIntValue("dept_id"));
        json.put("email", u.getString("email"));
        json.put("login_name", u.getString("login_name"));
        // The numbers one may call the person on: the mobile, then the office phone.
        String callPhones = u.getString("cellvoice1");
        if (u.getString("workvoice") != null) {
            callPhones = callPhones == null ? u.getString("workvoice") : callPhones + ";" + u.getString("workvoice");
        }
        json.put("call_phones", u.containsKey("call_phones") ? u.getString("call_phones") : callPhones);
        json.put("email_exts", u.getString("email_exts"));
        json.put("admin", u.getBooleanValue("admin"));
        json.put("permission", u.containsKey("permission") ? u.getIntValue("permission") : 7);
        String online = "offline";
        for (JSONObject device : store.devices.values()) {
            if (device.getIntValue("user_id") == u.getIntValue("id")) {
                online = "mobile";
            }
        }
        json.put("online", online);
        return json;
    }

    private List<JSONObject> networkUsers(Request r) {
        List<JSONObject> users = new ArrayList<JSONObject>();
        for (int i = 0; i < store.users().size(); i++) {
            JSONObject u = store.users().getJSONObject(i);
            if (u.getIntValue("network_id") == r.user.getIntValue("network_id")) {
                users.add(u);
            }
        }
        return users;
    }

    private int intParam(Request r, String name, int def) {
        String v = r.param(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    /**
     * One page of a department: its sub-departments (all below it with all_dept=true), then its
     * people, both by id; last_dept_id / last_user_id continue after the last row of a page.
     */
    private Object departments(Request r) {
        int parent = intParam(r, "parent_id", 0);
        return page(r, parent, "true".equals(r.param("all_dept")), true, null);
    }

    private JSONObject page(Request r, int parent, boolean allDept, boolean withPeople, List<JSONObject> roots) {
        int lastDept = intParam(r, "last_dept_id", 0);
        int lastUser = intParam(r, "last_user_id", 0);
        int limit = intParam(r, "limit", 20);
        JSONArray items = new JSONArray();
        synchronized (store) {
            if (lastUser <= 0) {
                JSONArray depts = store.seed.getJSONArray("departments");
                List<JSONObject> list = roots;
                if (list == null) {
                    list = new ArrayList<JSONObject>();
                    for (int i = 0; i < depts.size(); i++) {
                        JSONObject d = depts.getJSONObject(i);
                        boolean below = allDept ? d.getIntValue("id") != parent && within(d.getIntValue("id"), parent)
                                : d.getIntValue("parent_id") == parent;
                        if (below) {
                            list.add(d);
                        }
                    }
                }
                list.sort((a, b) -> a.getIntValue("id") - b.getIntValue("id"));
                for (JSONObject d : list) {
                    if (d.getIntValue("id") > lastDept && items.size() < limit) {
                        items.add(deptJson(d));
                    }
                }
            }
            if (withPeople && parent > 0) {
                List<JSONObject> users = networkUsers(r);
                users.sort((a, b) -> a.getIntValue("id") - b.getIntValue("id"));
                for (JSONObject u : users) {
                    if (u.getIntValue("dept_id") == parent && u.getIntValue("id") > lastUser && items.size() < limit) {
                        items.add(personJson(u));
                    }
                }
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items", items);
        return answer;
    }

    private boolean matches(JSONObject person, String q) {
        if (q == null || q.isEmpty()) {
            return true;
        }
        String needle = q.toLowerCase();
        for (String field : new String[] {"name", "pinyin", "short_pinyin", "login_name", "email", "cellvoice1"}) {
            String v = person.getString(field);
            if (v != null && v.toLowerCase().contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /** People of the network (below from_dept_id when given) whose name, login, mail or mobile holds q. */
    private Object search(Request r) {
        String q = r.param("q");
        int from = intParam(r, "from_dept_id", 0);
        int limit = intParam(r, "limit", 50);
        JSONArray items = new JSONArray();
        synchronized (store) {
            for (JSONObject u : networkUsers(r)) {
                JSONObject person = personJson(u);
                if (items.size() < limit && within(u.getIntValue("dept_id"), from) && matches(person, q)) {
                    items.add(person);
                }
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items", items);
        return answer;
    }

    /**
     * The departments named by specific_dept_codes (as the root page), one department's page
     * inside them (parent_id), or with q a search of their people.
     */
    private Object specific(Request r) {
        List<JSONObject> roots = new ArrayList<JSONObject>();
        String codes = r.param("specific_dept_codes");
        JSONArray depts = store.seed.getJSONArray("departments");
        for (int i = 0; i < depts.size(); i++) {
            JSONObject d = depts.getJSONObject(i);
            if (codes != null && ("," + codes + ",").contains("," + d.getString("code") + ",")) {
                roots.add(d);
            }
        }
        if (r.param("q") != null) {
            int from = intParam(r, "from_dept_id", 0);
            JSONArray items = new JSONArray();
            synchronized (store) {
                for (JSONObject u : networkUsers(r)) {
                    JSONObject person = personJson(u);
                    boolean inRoots = roots.isEmpty();
                    for (JSONObject d : roots) {
                        inRoots |= within(u.getIntValue("dept_id"), d.getIntValue("id"));
                    }
                    if (inRoots && within(u.getIntValue("dept_id"), from) && matches(person, r.param("q"))) {
                        items.add(person);
                    }
                }
            }
            JSONObject answer = new JSONObject(true);
            answer.put("items", items);
            return answer;
        }
        int parent = intParam(r, "parent_id", 0);
        if (parent > 0) {
            return page(r, parent, "true".equals(r.param("all_dept")), true, null);
        }
        JSONObject answer = page(r, 0, false, false, roots);
        if ("true".equals(r.param("with_contacts"))) {
            for (JSONObject d : roots) {
                for (JSONObject u : networkUsers(r)) {
                    if (u.getIntValue("dept_id") == d.getIntValue("id")) {
                        answer.getJSONArray("items").add(personJson(u));
                    }
                }
            }
        }
        return answer;
    }

    private JSONObject userById(Request r, String id) {
        JSONObject u = store.userBy("id", id);
        if (u == null || u.getIntValue("network_id") != r.user.getIntValue("network_id")) {
            throw new ApiError(404, "no such user");
        }
        return u;
    }

    private static JSONObject showRow(String column, String name, String value, boolean dial, boolean revisable) {
        JSONObject row = new JSONObject(true);
        row.put("column", column);
        row.put("name", name);
        row.put("value", value);
        row.put("dial", dial);
        row.put("revisable", revisable);
        return row;
    }

    /**
     * A person's detail: the list fields plus the person-detail keys (actived, enable_actions,
     * large_avatar_url, department, preferred_mobile), user_info, and the rows to show (user_show),
     * those of the signed-in user marked revisable where he may change them.
     */
    private Object userDetail(Request r) {
        JSONObject u;
        synchronized (store) {
            u = userById(r, r.pathArgs.get(0));
        }
        boolean me = u.getIntValue("id") == r.user.getIntValue("id");
        JSONObject json = personJson(u);
        json.remove("type");
        json.put("actived", !u.containsKey("actived") || u.getBooleanValue("actived"));
        json.put("enable_actions", true);
        json.put("large_avatar_url", u.getString("avatar_url"));
        json.put("department", json.getString("dept_name"));
        json.put("preferred_mobile", u.getString("preferred_mobile"));
        String followedBy = r.param("is_followed_by");
        if (followedBy != null) {
            json.put("following", store.contactsOf(store.personalContacts, Integer.parseInt(followedBy))
                    .contains(u.getIntValue("id")));
        }
        JSONObject info = new JSONObject(true);
        info.put("signature", u.getString("signature"));
        json.put("user_info", info);
        JSONArray show = new JSONArray();
        show.add(showRow("avatar", "Avatar", u.getString("avatar_url"), false, me));
        show.add(showRow("name", "Name", u.getString("name"), false, false));
        if (me) {
            show.add(showRow("qrcode", "My QR code", null, false, false));
        }
        show.add(showRow("department", "Department", json.getString("dept_name"), false, false));
        show.add(showRow("cellvoice1", "Mobile", u.getString("cellvoice1"), true, me));
        show.add(showRow("workvoice", "Office phone", u.getString("workvoice"), true, me));
        show.add(showRow("email", "E-mail", u.getString("email"), false, me));
        show.add(showRow("signature", "Signature", u.getString("signature"), false, me));
        json.put("user_show", show);
        return json;
    }

    // ---- personal contacts and close friends ----

    /**
     * The signed-in user's list: every person on it, and in meta.deleted_ids those of the
     * user_ids the client holds that are no longer on it.
     */
    Object syncList(Request r, java.util.Map<Integer, Set<Integer>> lists) {
        JSONArray items = new JSONArray();
        JSONArray deleted = new JSONArray();
        synchronized (store) {
            Set<Integer> mine = store.contactsOf(lists, r.user.getIntValue("id"));
            for (Integer id : mine) {
                JSONObject u = store.userBy("id", String.valueOf(id));
                if (u != null) {
                    items.add(personJson(u));
                }
            }
            String held = r.param("user_ids");
            if (held != null && !held.isEmpty()) {
                for (String id : held.split(",")) {
                    if (!mine.contains(Integer.valueOf(id.trim()))) {
                        deleted.add(id.trim());
                    }
                }
            }
        }
        JSONObject meta = new JSONObject(true);
        meta.put("deleted_ids", deleted);
        JSONObject answer = new JSONObject(true);
        answer.put("items", items);
        answer.put("meta", meta);
        return answer;
    }

    private Object addTo(Request r, java.util.Map<Integer, Set<Integer>> lists) {
        synchronized (store) {
            JSONObject u = userById(r, r.pathArgs.get(0));
            store.contactsOf(lists, r.user.getIntValue("id")).add(u.getIntValue("id"));
            return personJson(u);
        }
    }

    private Object removeFrom(Request r, java.util.Map<Integer, Set<Integer>> lists) {
        synchronized (store) {
            if (!store.contactsOf(lists, r.user.getIntValue("id")).remove(Integer.valueOf(r.pathArgs.get(0)))) {
                throw new ApiError(404, "not on the list");
            }
        }
        return new JSONObject();
    }

    /** Adds everyone of a department (and below) to the personal contacts; answers the whole list. */
    private Object addDepartment(Request r) {
        int dept = Integer.parseInt(r.pathArgs.get(0));
        JSONArray answer = new JSONArray();
        synchronized (store) {
            if (department(dept) == null) {
                throw new ApiError(404, "no such department");
            }
            Set<Integer> mine = store.contactsOf(store.personalContacts, r.user.getIntValue("id"));
            for (JSONObject u : networkUsers(r)) {
                if (within(u.getIntValue("dept_id"), dept) && u.getIntValue("id") != r.user.getIntValue("id")) {
                    mine.add(u.getIntValue("id"));
                }
            }
            for (Integer id : mine) {
                answer.add(personJson(store.userBy("id", String.valueOf(id))));
            }
        }
        return answer;
    }

    private Object addCloseFriends(Request r) {
        String ids = r.param("user_ids");
        if (ids == null || ids.isEmpty()) {
            throw new ApiError(400, "user_ids missing");
        }
        JSONArray answer = new JSONArray();
        synchronized (store) {
            for (String id : ids.split(",")) {
                JSONObject u = userById(r, id.trim());
                store.contactsOf(store.closeFriends, r.user.getIntValue("id")).add(u.getIntValue("id"));
                answer.add(personJson(u));
            }
        }
        return answer;
    }

    // ---- public accounts ----

    private JSONObject ocuBy(String field, String value) {
        JSONArray ocus = store.seed.getJSONArray("ocus");
        for (int i = 0; i < ocus.size(); i++) {
            JSONObject o = ocus.getJSONObject(i);
            if (value.equals(o.getString(field))) {
                return o;
            }
        }
        throw new ApiError(404, "no such public account");
    }

    /** A public account as the kit reads one: its own person (id = user_id) with ocu_info. */
    private JSONObject ocuJson(Request r, JSONObject o) {
        boolean following = store.contactsOf(store.ocuSubscriptions, r.user.getIntValue("id"))
                .contains(o.getIntValue("user_id"));
        JSONObject info = new JSONObject(true);
        info.put("id", o.getIntValue("id"));
        info.put("ocu_id", o.getString("ocu_id"));
        info.put("ocu_type", o.containsKey("ocu_type") ? o.getIntValue("ocu_type") : 1);
        info.put("auto_subscribed", o.getBooleanValue("auto_subscribed"));
        info.put("conv_can_rm", !o.getBooleanValue("auto_subscribed"));
        info.put("account_level", o.getString("account_level"));
        info.put("menus", o.getJSONArray("menus"));
        JSONObject json = new JSONObject(true);
        json.put("id", o.getIntValue("user_id"));
        json.put("name", o.getString("name"));
        json.put("avatar_url", o.getString("avatar_url"));
        json.put("signature", o.getString("description"));
        json.put("role_code", 3);
        json.put("following", following);
        json.put("followed_by_current", following);
        json.put("ocu_info", info);
        return json;
    }

    private Object unsubscribedOcus(Request r) {
        JSONArray answer = new JSONArray();
        synchronized (store) {
            JSONArray ocus = store.seed.getJSONArray("ocus");
            for (int i = 0; i < ocus.size(); i++) {
                JSONObject json = ocuJson(r, ocus.getJSONObject(i));
                String type = r.param("ocu_type");
                if (!json.getBooleanValue("following") && ocus.getJSONObject(i).getIntValue("network_id") == r.user.getIntValue("network_id")
                        && (type == null || type.equals(json.getJSONObject("ocu_info").getString("ocu_type")))) {
                    answer.add(json);
                }
            }
        }
        return answer;
    }

    Object subscribedOcus(Request r) {
        JSONArray items = new JSONArray();
        synchronized (store) {
            JSONArray ocus = store.seed.getJSONArray("ocus");
            for (int i = 0; i < ocus.size(); i++) {
                JSONObject json = ocuJson(r, ocus.getJSONObject(i));
                if (json.getBooleanValue("following")) {
                    items.add(json);
                }
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items", items);
        return answer;
    }

    private Object ocuByUserId(Request r) {
        synchronized (store) {
            return ocuJson(r, ocuBy("user_id", r.pathArgs.get(0)));
        }
    }

    /** By the ocu_info id, or by its ocu_id text. */
    private Object ocuByOcuId(Request r) {
        String id = r.pathArgs.get(0);
        synchronized (store) {
            try {
                return ocuJson(r, ocuBy("id", id));
            } catch (ApiError e) {
                return ocuJson(r, ocuBy("ocu_id", id));
            }
        }
    }

    /** Subscribes to or leaves a public account, by its person id; auto-subscribed ones can't be left. */
    private Object subscribeOcu(Request r, boolean subscribe) {
        synchronized (store) {
            JSONObject o = ocuBy("user_id", r.pathArgs.get(0));
            Set<Integer> mine = store.contactsOf(store.ocuSubscriptions, r.user.getIntValue("id"));
            if (subscribe) {
                mine.add(o.getIntValue("user_id"));
            } else {
                if (o.getBooleanValue("auto_subscribed")) {
                    throw new ApiError(403, "this public account can't be left");
                }
                mine.remove(o.getIntValue("user_id"));
            }
            return ocuJson(r, o);
        }
    }

    // ---- group chats kept in the contacts ----

    /** The group chats the user keeps in his contacts, as the chat API shows conversations. */
    private Object groupChats(Request r) throws Exception {
        StringBuilder ids = new StringBuilder();
        synchronized (store) {
            for (Integer id : store.contactsOf(store.groupChats, r.user.getIntValue("id"))) {
                ids.append(ids.length() == 0 ? "" : ",").append(id);
            }
        }
        Request list = new Request();
        list.method = "GET";
        list.path = "/api/v1/conversations";
        list.headers = r.headers;
        if (ids.length() > 0) {
            list.query.put("by_list", ids.toString());
        }
        return server.dispatch(list);
    }

    /** Keeps a group chat the user is a member of in his contacts, or drops it. */
    private Object saveGroupChat(Request r, String id, boolean save) {
        if (id == null) {
            throw new ApiError(400, "id missing");
        }
        synchronized (store) {
            Set<Integer> mine = store.contactsOf(store.groupChats, r.user.getIntValue("id"));
            if (save) {
                JSONObject c = null;
                for (int i = 0; i < store.conversations().size(); i++) {
                    if (id.equals(store.conversations().getJSONObject(i).getString("id"))) {
                        c = store.conversations().getJSONObject(i);
                    }
                }
                if (c == null || !c.getBooleanValue("is_multi_user")
                        || !c.getJSONArray("member_ids").contains(r.user.getIntValue("id"))) {
                    throw new ApiError(404, "no such group chat");
                }
                mine.add(c.getIntValue("id"));
            } else if (!mine.remove(Integer.valueOf(id))) {
                throw new ApiError(404, "not kept in the contacts");
            }
        }
        return new JSONObject();
    }
}
