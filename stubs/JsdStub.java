// Stands in for a Jira Service Desk server: state from data.json, changing with each call; answers computed from that state; licence answers always refuse.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.Stream;
import org.json.simple.*;

@SuppressWarnings("unchecked")
public class JsdStub {
    private static final String SD = "/rest/servicedeskapi";
    private static final String ORGS = "customfield_10002";
    private static final DateTimeFormatter JIRA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private final HttpServer server;
    private final boolean cloud;
    private final JSONArray users, desks, types, orgs, requests;
    private final JSONObject fields;
    private String method, path;
    private Map<String, String> query;
    private Matcher m;
    private int status;
    private JSONObject me;

    private static final class Fail extends RuntimeException {
        final int code;
        final boolean list;

        Fail(int c, String msg, boolean l) {
            super(msg);
            code = c;
            list = l;
        }
    }

    public JsdStub(int port, boolean cloud, String dataFile) throws IOException {
        this.cloud = cloud;
        JSONObject d = (JSONObject) JSONValue.parse(Files.readString(Path.of(dataFile)));
        if (d == null) throw new IOException("Bad data file: " + dataFile);
        users = (JSONArray) d.get("users");
        fields = (JSONObject) d.get("fields");
        desks = (JSONArray) d.get("serviceDesks");
        types = (JSONArray) d.get("requestTypes");
        orgs = (JSONArray) d.get("organizations");
        requests = (JSONArray) d.get("requests");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        boolean cloud = false;
        String data = "stubs/data.json";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--cloud" -> cloud = true;
                case "--data" -> data = args[++i];
                default -> throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        JsdStub stub = new JsdStub(port, cloud, data);
        stub.start();
        System.out.println("Listening on http://localhost:" + stub.getPort() + (cloud ? " (cloud)" : " (server)"));
    }

    private void handle(HttpExchange x) throws IOException {
        method = x.getRequestMethod();
        path = x.getRequestURI().getPath().replaceAll("(.)/+$", "$1");
        status = 200;
        Object r;
        try {
            query = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                String[] p = kv.split("=", 2);
                query.put(URLDecoder.decode(p[0], UTF_8), p.length < 2 ? "" : URLDecoder.decode(p[1], UTF_8));
            }
            me = auth(x.getRequestHeaders().getFirst("Authorization"));
            if (me == null) throw new Fail(401, "Authentication failed.", true);
            String text = new String(x.getRequestBody().readAllBytes(), UTF_8);
            Object body = JSONValue.parse(text);
            r = route(body instanceof JSONObject ? (JSONObject) body : null);
        } catch (RuntimeException e) {
            Fail f = e instanceof Fail ? (Fail) e : bad("Bad request: " + e);
            status = f.code;
            r = f.list || !path.startsWith(SD + "/") ? o("errorMessages", arr(f.getMessage())) : o("errorMessage", f.getMessage());
        }
        byte[] out = r == null ? new byte[0] : JSONValue.toJSONString(r).getBytes(UTF_8);
        if (r != null) x.getResponseHeaders().set("Content-Type", "application/json");
        if (status == 401) x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub\"");
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(JSONObject b) {
        if (at("GET", "info")) {
            // The version, build and date returned here are fixed, whereas the real info resource
            // reports those of the running installation.
            String v = cloud ? "1001.0.0" : "4.5.0";
            return o("version", v, "platformVersion", cloud ? v : "8.5.0", "isLicensedForUse", true,
                    "buildChangeSet", "5f3b2d9c0e7a41d8b6c2a9e4f1d07b3c8a6e2f15", "buildDate", o("jira", "2020-10-06T12:00:00.000+0000"),
                    "_links", o("self", "http://localhost:" + getPort() + path));
        }
        if (at("GET", "/rest/plugins/1\\.0/(.+)-key/license") || at("GET", "/rest/#/1\\.0/license.*")) {
            return o("valid", false, "message", "Not licensed: no license is installed for " + g(1) + ".");
        }
        if (at("GET", "/rest/galdalin/1\\.0/serverInfo")) {
            return o("connectorVersion", "1.0.0", "title", "Service desk stand-in", "time", OffsetDateTime.now().toString(),
                    "licenseMessage", "Not licensed.");
        }
        if (at("GET", "servicedesk")) return page(map(desks, this::dj));
        if (at("GET", "servicedesk/#/requesttype")) {
            Object id = desk(g(1)).get("id");
            List<Object> l = new ArrayList<>();
            for (Object t : types) if (id.equals(((JSONObject) t).get("serviceDeskId"))) l.add(tj((JSONObject) t));
            return page(l);
        }
        if (at("POST", "servicedesk/#/requesttype")) {
            JSONObject d = desk(g(1));
            String name = s(need(b).get("name")), it = s(b.get("issueTypeId"));
            if (blank(name) || blank(it)) throw bad("The request type name and issueTypeId are required.");
            JSONObject t = o("id", next(types, "id", 1), "name", name, "description", s(b.getOrDefault("description", "")),
                    "helpText", s(b.getOrDefault("helpText", "")), "issueTypeId", it, "serviceDeskId", d.get("id"),
                    "fields", arr("summary", "description"));
            types.add(t);
            return done(201, tj(t));
        }
        if (at("GET", "servicedesk/#/requesttype/#")) return tj(type(desk(g(1)), g(2)));
        if (at("GET", "servicedesk/#/requesttype/#/field")) {
            List<?> fs = map((List<?>) type(desk(g(1)), g(2)).get("fields"), this::fdef);
            return o("requestTypeFields", fs, "canRaiseOnBehalfOf", true, "canAddRequestParticipants", true);
        }
        if (at("POST", "customer")) {
            String email = s(need(b).get("email"));
            if (blank(email)) throw bad("An email address is required.");
            if (find(users, "emailAddress", email) != null) throw bad("An account already exists for this email.");
            JSONObject u = o("name", email, "key", email, "accountId", "qm:" + UUID.randomUUID(), "emailAddress", email,
                    "displayName", s(b.getOrDefault("displayName", email)));
            users.add(u);
            return done(201, uj(u));
        }
        if (at("GET POST DELETE", "servicedesk/#/customer")) return members(desk(g(1)), "customers", b, false);
        if (at("GET", "organization")) return page(map(orgs, this::oj));
        if (at("POST", "organization")) {
            String name = s(need(b).get("name"));
            if (blank(name)) throw bad("An organization name is required.");
            if (find(orgs, "name", name) != null) throw bad("An organization with that name already exists.");
            JSONObject org = o("id", next(orgs, "id", 1), "name", name, "users", new JSONArray());
            orgs.add(org);
            return done(201, oj(org));
        }
        if (at("GET", "organization/#")) return oj(org(g(1)));
        if (at("DELETE", "organization/#")) {
            JSONObject org = org(g(1));
            orgs.remove(org);
            for (JSONArray l : List.of(desks, requests)) {
                for (Object h : l) ((JSONArray) ((JSONObject) h).get("organizations")).remove(org.get("id"));
            }
            return done(204, null);
        }
        if (at("GET POST DELETE", "organization/#/user")) return members(org(g(1)), "users", b, false);
        if (at("GET POST DELETE", "servicedesk/#/organization")) {
            JSONArray l = (JSONArray) desk(g(1)).get("organizations");
            if (method.equals("GET")) return page(map(l, id -> oj(org(id))));
            Object id = need(b).get("organizationId");
            if (id == null) throw bad("An organizationId is required.");
            Object oid = org(id).get("id");
            l.remove(oid);
            if (method.equals("POST")) l.add(oid);
            return done(204, null);
        }
        if (at("POST", "request")) return done(201, rj(create(need(b))));
        // Only serviceDeskId and requestTypeId are applied as filters; the real resource's other
        // filters, such as searchTerm, requestStatus and requestOwnership, are ignored here.
        if (at("GET", "request")) {
            List<JSONObject> l = new ArrayList<>();
            for (Object h : requests) {
                JSONObject r = (JSONObject) h;
                Object n = me.get("name");
                if ((n.equals(r.get("reporter")) || ((List<?>) r.get("participants")).contains(n))
                        && is(r, "serviceDeskId") && is(r, "requestTypeId")) l.add(r);
            }
            l.sort(Comparator.comparingLong(r -> Long.parseLong(s(r.get("issueId")))));
            return page(map(l, this::rj));
        }
        if (at("GET", "request/#")) return rj(req(g(1)));
        if (at("GET POST DELETE", "request/#/participant")) return members(req(g(1)), "participants", b, true);
        if (at("GET", "/rest/api/2/user/search")) {
            String p = cloud ? "query" : "username", q = query.get(p);
            if (q == null) throw bad("The " + p + " query parameter is required.");
            JSONArray a = new JSONArray();
            for (Object h : users) {
                JSONObject u = (JSONObject) h;
                if (Stream.of("name", "key", "accountId", "emailAddress", "displayName")
                        .anyMatch(k -> Objects.toString(u.get(k), "").toLowerCase().contains(q.toLowerCase()))) a.add(uj(u));
            }
            return a;
        }
        if (at("GET", "/rest/api/2/issue/#")) return issue(req(g(1)));
        if (at("PUT", "/rest/api/2/issue/#")) {
            JSONObject r = req(g(1)), f = (JSONObject) need(b).get("fields");
            if (f == null) throw bad("No fields given.");
            if (f.containsKey(ORGS)) {
                JSONArray ids = new JSONArray();
                for (Object v : (List<?>) f.remove(ORGS)) {
                    Object id = v instanceof Map ? ((Map<?, ?>) v).get("id") : v;
                    JSONObject org = find(orgs, "id", id);
                    if (org == null) throw bad("Organization " + id + " does not exist.");
                    ids.add(org.get("id"));
                }
                r.put("organizations", ids);
            }
            ((JSONObject) r.get("values")).putAll(f);
            return done(204, null);
        }
        throw new Fail(404, "Not found: " + path, true);
    }

    private JSONObject create(JSONObject b) {
        JSONObject d = desk(b.get("serviceDeskId")), t = type(d, b.get("requestTypeId"));
        JSONObject v = b.get("requestFieldValues") == null ? new JSONObject() : (JSONObject) b.get("requestFieldValues");
        List<?> tf = (List<?>) t.get("fields");
        for (Object k : v.keySet()) if (!tf.contains(k)) throw bad("Field '" + k + "' is not valid for this request type.");
        for (Object k : tf) {
            if (Boolean.TRUE.equals(fdef(k).get("required")) && (v.get(k) == null || v.get(k).toString().isBlank())) {
                throw bad(fdef(k).get("name") + " is required.");
            }
        }
        JSONObject rep = me;
        Object on = b.get("raiseOnBehalfOf");
        if (on != null) {
            rep = who(cloud ? "accountId" : "name", on);
            if (rep == null) throw bad("The user '" + on + "' does not exist.");
        }
        JSONArray parts = names(b.getOrDefault("requestParticipants", new JSONArray()));
        String pk = s(d.get("projectKey")), now = ZonedDateTime.now().format(JIRA);
        int n = 0;
        for (Object h : requests) {
            String k = s(((JSONObject) h).get("issueKey"));
            if (k.startsWith(pk + "-")) n = Math.max(n, Integer.parseInt(k.substring(pk.length() + 1)));
        }
        JSONObject r = o("issueId", next(requests, "issueId", 10000), "issueKey", pk + "-" + (n + 1), "requestTypeId", t.get("id"),
                "serviceDeskId", d.get("id"), "reporter", rep.get("name"), "createdDate", now, "status", "Waiting for support",
                "statusDate", now, "values", v, "participants", parts, "organizations", new JSONArray());
        requests.add(r);
        return r;
    }

    private JSONObject rj(JSONObject r) {
        JSONObject d = desk(r.get("serviceDeskId")), t = type(d, r.get("requestTypeId")), v = (JSONObject) r.get("values");
        List<?> tf = (List<?>) t.get("fields");
        List<Object> keys = new ArrayList<>(v.keySet());
        keys.sort(Comparator.comparingInt(k -> tf.contains(k) ? tf.indexOf(k) : tf.size()));
        JSONArray vals = new JSONArray();
        for (Object k : keys) vals.add(o("fieldId", k, "label", fdef(k).get("name"), "value", v.get(k)));
        JSONObject j = o("issueId", r.get("issueId"), "issueKey", r.get("issueKey"), "requestTypeId", t.get("id"),
                "serviceDeskId", d.get("id"), "createdDate", o("jira", r.get("createdDate")), "reporter", uj(user(r.get("reporter"))),
                "requestFieldValues", vals, "currentStatus", o("status", r.get("status"), "statusDate", o("jira", r.get("statusDate"))));
        String e = query.getOrDefault("expand", "");
        if (e.contains("serviceDesk")) j.put("serviceDesk", dj(d));
        if (e.contains("requestType")) j.put("requestType", tj(t));
        if (e.contains("participant")) {
            j.put("participants", page(map((List<?>) r.get("participants"), n -> uj(user(n))), 0, 50));
        }
        return j;
    }

    /**
     * Returns only the stored values plus reporter, status and organizations, while Jira's real
     * issue resource also returns standard fields such as project, issue type and dates.
     */
    private JSONObject issue(JSONObject r) {
        JSONObject f = new JSONObject((Map<?, ?>) r.get("values"));
        f.putIfAbsent("summary", null);
        f.putIfAbsent("description", null);
        f.put("reporter", uj(user(r.get("reporter"))));
        f.put("status", o("name", r.get("status")));
        JSONArray os = new JSONArray();
        for (Object id : (List<?>) r.get("organizations")) {
            os.add(o("id", Long.parseLong(s(id)), "name", org(id).get("name")));
        }
        f.put(ORGS, os);
        JSONObject j = o("id", r.get("issueId"), "key", r.get("issueKey"), "fields", f);
        String e = query.getOrDefault("expand", "");
        if (e.contains("names")) {
            JSONObject n = new JSONObject();
            for (Object k : f.keySet()) n.put(k, fdef(k).get("name"));
            j.put("names", n);
        }
        if (e.contains("editmeta")) {
            List<Object> ids = new ArrayList<>((List<?>) type(desk(r.get("serviceDeskId")), r.get("requestTypeId")).get("fields"));
            ids.add(ORGS);
            JSONObject em = new JSONObject();
            for (Object k : ids) em.put(k, o("name", fdef(k).get("name"), "schema", fdef(k).get("jiraSchema")));
            j.put("editmeta", o("fields", em));
        }
        return j;
    }

    private Object members(JSONObject holder, String key, JSONObject b, boolean pagedAfter) {
        JSONArray l = (JSONArray) holder.get(key);
        if (!method.equals("GET")) {
            for (Object n : names(need(b).get(cloud ? "accountIds" : "usernames"))) {
                l.remove(n);
                if (method.equals("POST")) l.add(n);
            }
            if (!pagedAfter) return done(204, null);
        }
        return page(map(l, n -> uj(user(n))));
    }

    private JSONArray names(Object refs) {
        if (!(refs instanceof List)) throw bad("A list of " + (cloud ? "accountIds" : "usernames") + " is required.");
        JSONArray l = new JSONArray();
        for (Object ref : (List<?>) refs) {
            JSONObject u = find(users, cloud ? "accountId" : "name", ref);
            if (u == null) throw bad("The user '" + ref + "' does not exist.");
            l.add(u.get("name"));
        }
        return l;
    }

    private JSONObject auth(String h) {
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String[] c = new String(Base64.getMimeDecoder().decode(h.substring(6)), UTF_8).split(":", 2);
        JSONObject u = c.length < 2 ? null : who("name", c[0]);
        return u != null && (c[1].equals(u.get("password")) || c[1].equals(u.get("token"))) ? u : null;
    }

    private JSONObject who(String k, Object v) {
        JSONObject u = find(users, k, v);
        return u != null ? u : find(users, "emailAddress", v);
    }

    private JSONObject uj(JSONObject u) {
        JSONObject j = o("emailAddress", u.get("emailAddress"), "displayName", u.get("displayName"), "active", true);
        j.putAll(cloud ? o("accountId", u.get("accountId")) : o("name", u.get("name"), "key", u.get("key")));
        return j;
    }

    private JSONObject dj(JSONObject d) {
        return o("id", d.get("id"), "projectId", d.get("projectId"), "projectKey", d.get("projectKey"), "projectName", d.get("projectName"));
    }

    private JSONObject tj(JSONObject t) {
        JSONObject j = new JSONObject(t);
        j.remove("fields");
        return j;
    }

    private JSONObject oj(JSONObject org) {
        return o("id", org.get("id"), "name", org.get("name"));
    }

    private JSONObject fdef(Object id) {
        JSONObject f = o("fieldId", id, "name", id, "description", "", "required", false, "validValues", new JSONArray(),
                "jiraSchema", o("type", "string", "custom", "textfield"));
        if (fields.get(id) != null) f.putAll((Map<?, ?>) fields.get(id));
        return f;
    }

    private JSONObject user(Object name) {
        return found(find(users, "name", name), "User", name);
    }

    private JSONObject desk(Object id) {
        return found(find(desks, "id", id), "Service desk", id);
    }

    private JSONObject type(JSONObject desk, Object id) {
        JSONObject t = find(types, "id", id);
        return found(t != null && desk.get("id").equals(t.get("serviceDeskId")) ? t : null, "Request type", id);
    }

    private JSONObject org(Object id) {
        return found(find(orgs, "id", id), "Organization", id);
    }

    private JSONObject req(String key) {
        JSONObject r = find(requests, "issueKey", key);
        return found(r != null ? r : find(requests, "issueId", key), "Request", key);
    }

    private static JSONObject find(List<?> l, String k, Object v) {
        for (Object h : l) if (String.valueOf(v).equalsIgnoreCase(s(((JSONObject) h).get(k)))) return (JSONObject) h;
        return null;
    }

    private static JSONObject found(JSONObject h, String what, Object id) {
        if (h == null) throw new Fail(404, what + " '" + id + "' does not exist.", false);
        return h;
    }

    private static String next(List<?> l, String k, long min) {
        long n = min - 1;
        for (Object h : l) n = Math.max(n, Long.parseLong(s(((JSONObject) h).get(k))));
        return String.valueOf(n + 1);
    }

    private boolean is(JSONObject r, String k) {
        return query.getOrDefault(k, s(r.get(k))).equals(s(r.get(k)));
    }

    private Object done(int code, Object body) {
        status = code;
        return body;
    }

    private boolean at(String methods, String re) {
        m = Pattern.compile((re.startsWith("/") ? "" : SD + "/") + re.replace("#", "([^/]+)")).matcher(path);
        return methods.contains(method) && m.matches();
    }

    private String g(int i) {
        return m.group(i);
    }

    private JSONObject page(List<?> all) {
        return page(all, num("start", 0), Math.min(num("limit", 50), 50));
    }

    private static JSONObject page(List<?> all, int s, int l) {
        s = Math.max(0, s);
        l = Math.max(1, l);
        List<?> v = all.subList(Math.min(s, all.size()), (int) Math.min((long) s + l, all.size()));
        return o("size", v.size(), "start", s, "limit", l, "isLastPage", s + v.size() >= all.size(), "values", new ArrayList<>(v));
    }

    private int num(String k, int def) {
        return query.containsKey(k) ? Integer.parseInt(query.get(k)) : def;
    }

    private static <T> List<Object> map(List<?> l, Function<T, Object> f) {
        List<Object> r = new ArrayList<>();
        for (Object h : l) r.add(f.apply((T) h));
        return r;
    }

    private static JSONObject need(JSONObject b) {
        if (b == null) throw bad("A JSON object body is required.");
        return b;
    }

    private static Fail bad(String msg) {
        return new Fail(400, msg, false);
    }

    private static boolean blank(String v) {
        return v == null || v.isBlank();
    }

    private static String s(Object v) {
        return v == null ? null : v.toString();
    }

    private static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put(kv[i], kv[i + 1]);
        return j;
    }

    private static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        a.addAll(List.of(items));
        return a;
    }
}
