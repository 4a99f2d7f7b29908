/*
 * The backend stand-in: a small in-memory replacement for the kit's server, which can't be had.
 * It serves only the endpoints the kit calls, over the JDK's HttpServer, with fastjson bodies.
 * Rules the kit's HTTP layer sets: every success answers JSON (at least {}); an error answers
 * {"errors":{"message":"..."}} with its HTTP status; "Authorization: Bearer" and "NETWORK-ID"
 * are checked.
 */
package com.welbefen.kit.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    /** An error answer: its HTTP status and message. */
    public static class ApiError extends RuntimeException {
        final int status;

        public ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A success answer with a status other than 200 (e.g. 201 for an accepted upload chunk). */
    public static class Answer {
        final int status;
        final Object body;

        public Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        /** A file's bytes; "Range: bytes=n-" (the kit's download engine resumes with it) answers 206 from n on. */
        static Object ranged(Request r, byte[] data) {
            String range = r.header("Range");
            if (range == null) {
                return data;
            }
            if (!range.matches("bytes=\\d+-")) {
                throw new ApiError(416, "unsupported range " + range);
            }
            int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            if (from > data.length) {
                throw new ApiError(416, "range beyond the file");
            }
            return new Answer(206, java.util.Arrays.copyOfRange(data, from, data.length));
        }
    }

    /** One request as the handlers see it. */
    public static class Request {
        public String method;
        public String path;
        public List<String> pathArgs = new ArrayList<String>();
        public Map<String, String> query = new HashMap<String, String>();
        public Map<String, String> form = new HashMap<String, String>();
        public Map<String, String> headers = new HashMap<String, String>();
        public byte[] body;
        /** The signed-in user, for routes that need one. */
        public JSONObject user;
        public String token;

        public String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static class Route {
        String method;
        Pattern pattern;
        boolean auth;
        boolean networkChecked;
        Handler handler;
    }

    private final List<Route> routes = new ArrayList<Route>();
    /** Told of each request a route answered without error, after the change (sync pushes). */
    private final List<Handler> answeredListeners = new ArrayList<Handler>();
    private final Store store;
    private HttpServer http;
    private PushBroker push;
    private MailServer mail;

    public StandInServer(Store store) {
        this.store = store;
        new SessionApi(this, store).register();
        new CommonApi(this, store).register();
        new ChatApi(this, store).register();
        new AppCenterApi(this, store).register();
        new AccountApi(this, store).register();
        new PushApi(this, store).register();
        new HealthServerApi(this, store).register();
        new ContactsApi(this, store).register();
        new CircleApi(this, store).register();
        (mail = new MailServer(this, store)).register();
    }

    /** Adds a listener told of each request a route answered without error. */
    public void onAnswered(Handler listener) {
        answeredListeners.add(listener);
    }

    public Store getStore() {
        return store;
    }

    /**
     * Adds a route. Path segments written {x} match one segment and are handed on in pathArgs.
     * auth: needs a Bearer token; networkChecked: also needs a NETWORK-ID of one of the user's networks.
     */
    public void route(String method, String path, boolean auth, boolean networkChecked, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.pattern = Pattern.compile(path.replaceAll("\\{[^}]+\\}", "([^/]+)"));
        r.auth = auth;
        r.networkChecked = networkChecked;
        r.handler = handler;
        routes.add(r);
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    /** Starts the push broker (MQTT over TLS on 127.0.0.1) beside the HTTP server; port 0 picks a free one. */
    public int startPush(int port) throws IOException {
        push = new PushBroker(store);
        return push.start(port);
    }

    public PushBroker getPush() {
        return push;
    }

    /** Starts the mail server (SMTP, IMAP, POP3 on 127.0.0.1; 0 picks a free port) beside the HTTP server. */
    public MailServer startMail(int smtpPort, int imapPort, int pop3Port) throws Exception {
        mail.start(smtpPort, imapPort, pop3Port);
        return mail;
    }

    /** The mail server; its GreenMail is null until startMail. */
    public MailServer getMail() {
        return mail;
    }

    /**
     * The one hook for server-side events: publishes the payload on the user's push channel (QoS 1)
     * when the push broker is started; does nothing when it isn't. user is the seed user JSON (the
     * one with account_id). Payload shapes the kit's PushDataHandleService reads:
     * <ul>
     * <li>{"type":"private_message","data":MESSAGE} - MESSAGE is the message JSON of the chat API
     * (id, conversation_id, sender_id, message_type e.g. "text_message", body, created_at, ...) plus
     * "network_id" of the conversation's network; sent to each member of the conversation but the
     * sender.</li>
     * <li>{"type":"revoke_message","data":[{"message_id":m,"conversation_id":c,"network_id":n,
     * "revoker_id":user_id}]} - to each member.</li>
     * <li>{"type":"notification","data":[network_id,...]} - new circle items in those networks.</li>
     * <li>{"type":"app_store","method":"upgrade","data":{"app_id":..,"version":..,"version_code":n}}
     * (the kit acts on "upgrade" only).</li>
     * <li>{"type":"sync","data":{"object":"conversation|user|current_user|group|ocu_sync_signal|
     * app_sync_signal","method":"add|delete|change|merge",...}} (see SyncEventHandler).</li>
     * <li>{"type":"master_clear","data":{"object":"device","object_id":device_uuid}}</li>
     * <li>{"type":"reset_token"}; {"type":"action","data":{...}} (see ActionDataHandler).</li>
     * <li>{"type":"push","data":base64(text)} - an outside push, broadcast to the host as text.</li>
     * </ul>
     */
    public void push(JSONObject user, JSONObject payload) {
        if (push != null) {
            push.publish(user, payload);
        }
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (push != null) {
            push.stop();
        }
        mail.stop();
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            Request req = read(ex);
            answer = dispatch(req);
            if (answer instanceof Answer) {
                status = ((Answer) answer).status;
                answer = ((Answer) answer).body;
            }
        } catch (ApiError e) {
            status = e.status;
            JSONObject errors = new JSONObject();
            errors.put("message", e.getMessage());
            JSONObject body = new JSONObject();
            body.put("errors", errors);
            answer = body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = JSON.parseObject("{\"errors\":{\"message\":\"server error\"}}");
        }
        byte[] out;
        if (answer instanceof byte[]) {
            // A file download (an app package, ...): the bytes as they are.
            out = (byte[]) answer;
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            out = (answer == null ? "{}" : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    Object dispatch(Request req) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(req.path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!r.method.equals(req.method)) {
                continue;
            }
            for (int i = 1; i <= m.groupCount(); i++) {
                req.pathArgs.add(URLDecoder.decode(m.group(i), "UTF-8"));
            }
            if (r.auth) {
                authenticate(req, r.networkChecked);
            }
            Object answer = r.handler.handle(req);
            for (Handler listener : answeredListeners) {
                listener.handle(req);
            }
            return answer;
        }
        throw new ApiError(pathKnown ? 405 : 404, "no such resource: " + req.method + " " + req.path);
    }

    private void authenticate(Request req, boolean networkChecked) {
        String auth = req.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            throw new ApiError(401, "authorization required");
        }
        req.token = auth.substring("Bearer ".length()).trim();
        req.user = store.userForToken(req.token);
        if (req.user == null) {
            throw new ApiError(401, "invalid token");
        }
        if (networkChecked) {
            String network = req.header("NETWORK-ID");
            if (network == null || !network.equals(String.valueOf(req.user.getIntValue("network_id")))) {
                throw new ApiError(403, "unknown network");
            }
        }
    }

    private static Request read(HttpExchange ex) throws IOException {
        Request req = new Request();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getRawPath();
        parseForm(ex.getRequestURI().getRawQuery(), req.query);
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            // As on a CGI-style server, "NETWORK_ID" (the kit's image downloads) and "NETWORK-ID" name one header.
            req.headers.put(h.getKey().toLowerCase().replace('_', '-'), h.getValue().get(0));
        }
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        req.body = buf.toByteArray();
        String type = req.header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(req.body, StandardCharsets.UTF_8), req.form);
        }
        return req;
    }

    static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Starts the stand-in on the given ports (default 8080, push 8883) and keeps running. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int pushPort = args.length > 1 ? Integer.parseInt(args[1]) : 8883;
        StandInServer server = new StandInServer(Store.load());
        System.out.println("stand-in server on http://127.0.0.1:" + server.start(port));
        System.out.println("push broker on ssl://127.0.0.1:" + server.startPush(pushPort));
        MailServer mail = server.startMail(2525, 1143, 1110);
        System.out.println("mail server on 127.0.0.1: smtp " + mail.getSmtpPort() + ", imap " + mail.getImapPort()
                + ", pop3 " + mail.getPop3Port());
    }
}
