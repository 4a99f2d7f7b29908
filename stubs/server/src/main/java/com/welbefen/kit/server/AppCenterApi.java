/*
 * The backend stand-in's app center endpoints: the user's added apps and the apps still to be added,
 * a folder's apps, adding and removing apps, the banner (ocus/image_slider), launch analysis,
 * upgrade info, and the app packages themselves. The packages are built at start from the seed's
 * apps: an APK file per version of a native app (with a bsdiff patch from each older version to the
 * newest) and a zip per version of a plug-in app (plugin.properties, config.json and www/).
 */
package com.welbefen.kit.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.welbefen.kit.server.StandInServer.ApiError;
import com.welbefen.kit.server.StandInServer.Request;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppCenterApi {

    private final StandInServer server;
    private final Store store;

    public AppCenterApi(StandInServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    void register() {
        buildPackages();
        server.route("GET", "/api/v1/apps/added", true, false, this::added);
        server.route("POST", "/api/v1/apps/added", true, false, this::add);
        server.route("DELETE", "/api/v1/apps/added/{ids}", true, false, this::remove);
        server.route("GET", "/api/v1/apps/to_be_added", true, false, this::toBeAdded);
        server.route("GET", "/api/v1/apps/{oid}/apps", true, false, this::folderApps);
        server.route("GET", "/api/v1/apps/{app_id}/upgrade_info", true, false, this::upgradeInfo);
        server.route("GET", "/api/v1/apps/{app_id}/packages/{file}", true, false, this::download);
        server.route("GET", "/api/v1/ocus/image_slider", true, false, r -> store.seed.getJSONObject("image_slider"));
        server.route("GET", "/api/v1/analysis", true, false, this::analysis);
        server.route("POST", "/api/v1/mobile/report", true, false, this::logReport);
    }

    /** Log zips being uploaded, by Session-ID. */
    private final Map<String, ByteArrayOutputStream> reports = new java.util.HashMap<String, ByteArrayOutputStream>();

    /**
     * One chunk of an uploaded log zip ("Content-Range: bytes a-b/total", Session-ID): 201 until the
     * last one, which answers 200 once the zip's entries are read and kept under its file name.
     */
    private Object logReport(Request r) throws Exception {
        String[] range = String.valueOf(r.header("Content-Range")).replace("bytes ", "").split("[-/]");
        ByteArrayOutputStream data;
        synchronized (reports) {
            data = reports.computeIfAbsent(String.valueOf(r.header("Session-ID")), k -> new ByteArrayOutputStream());
            data.write(r.body);
            if (Long.parseLong(range[1]) + 1 < Long.parseLong(range[2])) {
                return new StandInServer.Answer(201, new JSONObject());
            }
            reports.remove(r.header("Session-ID"));
        }
        java.util.List<String> entries = new java.util.ArrayList<String>();
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(data.toByteArray()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        if (entries.isEmpty()) {
            throw new ApiError(400, "not a zip");
        }
        String disposition = String.valueOf(r.header("Content-Disposition"));
        String name = java.net.URLDecoder.decode(disposition.substring(disposition.indexOf("filename=\"") + 10, disposition.lastIndexOf('"')), "UTF-8");
        synchronized (store) {
            store.logReports.put(name, entries);
        }
        return new JSONObject();
    }

    /** The seed app with that app_id, or null. */
    JSONObject app(String appId) {
        JSONArray apps = store.seed.getJSONArray("apps");
        for (int i = 0; i < apps.size(); i++) {
            if (apps.getJSONObject(i).getString("app_id").equals(appId)) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    /** The app_ids the user has added; at first those the seed marks "added". */
    private Set<String> addedIds(JSONObject user) {
        synchronized (store) {
            Set<String> ids = store.addedApps.get(user.getIntValue("id"));
            if (ids == null) {
                ids = new LinkedHashSet<String>();
                JSONArray apps = store.seed.getJSONArray("apps");
                for (int i = 0; i < apps.size(); i++) {
                    if (apps.getJSONObject(i).getBooleanValue("added")) {
                        ids.add(apps.getJSONObject(i).getString("app_id"));
                    }
                }
                store.addedApps.put(user.getIntValue("id"), ids);
            }
            return ids;
        }
    }

    /** An app as the kit's parsers read it (the seed's own bookkeeping fields left out). */
    private JSONObject view(JSONObject app) {
        JSONObject v = new JSONObject(true);
        v.putAll(app);
        v.remove("added");
        v.remove("versions");
        if (app.getIntValue("type") != 0) {
            v.put("upgrade_info_url", "/api/v1/apps/" + app.getString("app_id") + "/upgrade_info");
        }
        return v;
    }

    /** The apps of the user's network that are (or are not) added; a NETWORK-ID header picks the network. */
    private JSONArray list(Request r, boolean added) {
        String network = r.header("NETWORK-ID");
        return list(r.user, network != null ? Integer.parseInt(network) : r.user.getIntValue("network_id"), added);
    }

    /** The apps the user has added in the network (the subscriptions sync sends them too). */
    JSONArray addedApps(JSONObject user, int networkId) {
        return list(user, networkId, true);
    }

    private JSONArray list(JSONObject user, int networkId, boolean added) {
        Set<String> ids = addedIds(user);
        JSONArray answer = new JSONArray();
        JSONArray apps = store.seed.getJSONArray("apps");
        synchronized (store) {
            for (int i = 0; i < apps.size(); i++) {
                JSONObject app = apps.getJSONObject(i);
                if (app.getIntValue("network_id") == networkId && ids.contains(app.getString("app_id")) == added) {
                    answer.add(view(app));
                }
            }
        }
        return answer;
    }

    private Object added(Request r) {
        return list(r, true);
    }

    private Object toBeAdded(Request r) {
        return list(r, false);
    }

    /** Adds the comma-separated app_ids (a folder brings its apps along); one {status, app} each. */
    private Object add(Request r) {
        String param = r.param("app_id");
        if (param == null) {
            throw new ApiError(400, "app_id missing");
        }
        Set<String> ids = addedIds(r.user);
        JSONArray answer = new JSONArray();
        for (String appId : param.split(",")) {
            if (appId.isEmpty()) {
                continue;
            }
            JSONObject app = app(appId);
            JSONObject item = new JSONObject(true);
            if (app == null) {
                item.put("status", -1);
                answer.add(item);
                continue;
            }
            synchronized (store) {
                ids.add(appId);
                if (app.getIntValue("type") == 0 && app.getJSONArray("apps") != null) {
                    for (Object child : app.getJSONArray("apps")) {
                        JSONObject c = byOid(Integer.parseInt(child.toString()));
                        if (c != null) {
                            ids.add(c.getString("app_id"));
                        }
                    }
                }
            }
            item.put("status", 0);
            item.put("app", view(app));
            answer.add(item);
        }
        return answer;
    }

    /** Removes the app_ids; a folder whose apps are all removed goes too. */
    private Object remove(Request r) {
        Set<String> ids = addedIds(r.user);
        synchronized (store) {
            for (String appId : r.pathArgs.get(0).split(",")) {
                if (!ids.remove(appId)) {
                    throw new ApiError(404, "app not added: " + appId);
                }
            }
            JSONArray apps = store.seed.getJSONArray("apps");
            for (int i = 0; i < apps.size(); i++) {
                JSONObject folder = apps.getJSONObject(i);
                if (folder.getIntValue("type") != 0 || folder.getJSONArray("apps") == null || folder.getJSONArray("apps").isEmpty()) {
                    continue;
                }
                boolean anyLeft = false;
                for (Object child : folder.getJSONArray("apps")) {
                    JSONObject c = byOid(Integer.parseInt(child.toString()));
                    anyLeft |= c != null && ids.contains(c.getString("app_id"));
                }
                if (!anyLeft) {
                    ids.remove(folder.getString("app_id"));
                }
            }
        }
        return new JSONObject();
    }

    private JSONObject byOid(int oid) {
        JSONArray apps = store.seed.getJSONArray("apps");
        for (int i = 0; i < apps.size(); i++) {
            if (apps.getJSONObject(i).getIntValue("id") == oid) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    /** The apps inside a folder, by the folder's id. */
    private Object folderApps(Request r) {
        JSONObject folder = byOid(Integer.parseInt(r.pathArgs.get(0)));
        if (folder == null || folder.getIntValue("type") != 0) {
            throw new ApiError(404, "no such folder");
        }
        JSONArray answer = new JSONArray();
        for (Object child : folder.getJSONArray("apps")) {
            JSONObject c = byOid(Integer.parseInt(child.toString()));
            if (c != null) {
                answer.add(view(c));
            }
        }
        return answer;
    }

    /**
     * The newest version of the app; a client that has an older version with a package on the
     * server also gets the patch from it (smart_url).
     */
    private Object upgradeInfo(Request r) {
        JSONObject app = app(r.pathArgs.get(0));
        if (app == null || app.getJSONArray("versions") == null) {
            throw new ApiError(404, "no such app");
        }
        JSONArray versions = app.getJSONArray("versions");
        JSONObject latest = versions.getJSONObject(versions.size() - 1);
        int code = latest.getIntValue("version_code");
        String appId = app.getString("app_id");
        String base = "/api/v1/apps/" + appId + "/packages/";
        String file = packageName(app, code);
        JSONObject info = new JSONObject(true);
        info.put("app_id", appId);
        info.put("app_name", app.getString("name"));
        info.put("version", latest.getString("version"));
        info.put("version_code", code);
        info.put("description", latest.getString("description"));
        info.put("created_at", latest.getString("created_at"));
        info.put("mandatory_upgrade", latest.getBooleanValue("mandatory_upgrade"));
        info.put("upgrade_url", base + file);
        info.put("size", store.appPackages.get(appId + "/" + file).length);
        info.put("fingerprint", md5(store.appPackages.get(appId + "/" + file)));
        String have = r.param("version_code");
        String patch = have == null ? null : appId + "-" + have + "-" + code + ".patch";
        if (patch != null && store.appPackages.containsKey(appId + "/" + patch)) {
            info.put("smart_url", base + patch);
            info.put("smart_size", store.appPackages.get(appId + "/" + patch).length);
        }
        return info;
    }

    private Object download(Request r) {
        byte[] bytes = store.appPackages.get(r.pathArgs.get(0) + "/" + r.pathArgs.get(1));
        if (bytes == null) {
            throw new ApiError(404, "no such package");
        }
        return bytes;
    }

    /** Counts a launch (eid 1) of the app with that id (tid). */
    private Object analysis(Request r) {
        synchronized (store) {
            store.appLaunches.merge(r.param("tid"), 1, Integer::sum);
        }
        return new JSONObject();
    }

    private static String packageName(JSONObject app, int versionCode) {
        return app.getString("app_id") + "-" + versionCode + (app.getIntValue("type") == 1 ? ".apk" : ".zip");
    }

    /** Builds every version's package of the seed apps, and the patches from older to newest versions (again after a version is added). */
    public void buildPackages() {
        JSONArray apps = store.seed.getJSONArray("apps");
        try {
            for (int i = 0; i < apps.size(); i++) {
                JSONObject app = apps.getJSONObject(i);
                JSONArray versions = app.getJSONArray("versions");
                if (versions == null) {
                    continue;
                }
                String appId = app.getString("app_id");
                byte[] newest = null;
                for (int v = 0; v < versions.size(); v++) {
                    int code = versions.getJSONObject(v).getIntValue("version_code");
                    byte[] bytes = app.getIntValue("type") == 1 ? apk(app, code) : zip(app, versions.getJSONObject(v));
                    store.appPackages.put(appId + "/" + packageName(app, code), bytes);
                    newest = bytes;
                }
                int newestCode = versions.getJSONObject(versions.size() - 1).getIntValue("version_code");
                for (int v = 0; v < versions.size() - 1; v++) {
                    int code = versions.getJSONObject(v).getIntValue("version_code");
                    ByteArrayOutputStream patch = new ByteArrayOutputStream();
                    Diff.diff(store.appPackages.get(appId + "/" + packageName(app, code)), newest, patch);
                    store.appPackages.put(appId + "/" + appId + "-" + code + "-" + newestCode + ".patch", patch.toByteArray());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("app packages", e);
        }
    }

    /** The bytes of a native app's APK file for a version (the stand-in ships no real APK). */
    static byte[] apk(JSONObject app, int versionCode) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            sb.append(app.getString("package_name")).append(" build ").append(i % 7 == 0 ? versionCode : i).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A plug-in app's package: plugin.properties, config.json and the www/ files the seed gives. */
    private static byte[] zip(JSONObject app, JSONObject version) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "plugin.properties", "type=" + app.getString("plugin_type") + ";\nversion_name="
                    + version.getString("version") + ";\nversion_code=" + version.getIntValue("version_code") + ";\n");
            put(zip, "config.json", app.getJSONObject("config").toJSONString());
            for (Map.Entry<String, Object> file : app.getJSONObject("files").entrySet()) {
                put(zip, file.getKey(), file.getValue().toString());
            }
        }
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
