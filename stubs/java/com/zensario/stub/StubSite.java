/*
 * Serves a JSON API and stored files over an HttpServer bound to the loopback address, with all
 * state kept in the maps that seed() fills from the data file. Each exchange goes through handle
 * and serve, which read the cookie token and either a multipart or a JSON body. The stream path
 * and paths under /files/ go to their own methods; every other path goes to route under the
 * instance lock, and the reply gets ok set to true. A Fail thrown along the way becomes its status
 * code and an ok false body. A new notice is offered to each stream queue of its owner, and a
 * stream whose session has ended stops at its next wake-up.
 */
package com.zensario.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the travel agency's website, which can't be had here: a small working replacement
 * of the site's app API that the app talks to over HTTP (R.string.site_url). It keeps accounts,
 * sessions, requests, notices and uploaded files in memory, seeded from stubs/site.json, and
 * answers from that state. Mail is not sent: what the site would mail is written to its log.
 */
public final class StubSite {

    public static final int PORT = 18765;
    private static final String V = "/api/app/v1";
    private static final String[][] STATUS = {
        {"new", "بانتظار المراجعة", "1"}, {"confirmed", "مؤكد", "2"}, {"progress", "قيد التنفيذ", "3"},
        {"done", "منجز", "4"}, {"rejected", "مرفوض", "0"}, {"cancelled", "ملغى", "0"}};
    private static final Pattern APPLY = Pattern.compile("/jobs/(\\d+)/apply");
    private static final Pattern REQUEST = Pattern.compile(V + "/requests/(\\d+)(/cancel)?");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();

    /** The site's settings and catalogue, as the data file gives them. */
    public final JSONObject data;
    public final Map<Integer, JSONObject> accounts = new LinkedHashMap<>();
    public final Map<String, int[]> sessions = new HashMap<>();      // token → {account}
    private final Map<String, String> csrf = new HashMap<>();        // token → csrf
    public final Map<Integer, JSONObject> requests = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> notices = new LinkedHashMap<>();
    private final Map<String, Object[]> files = new HashMap<>();     // url → {owner, mime, bytes}
    private final Map<Integer, String[]> deletions = new HashMap<>(); // account → {code, token}
    public final Map<Integer, List<BlockingQueue<String>>> streams = new HashMap<>();   // account → live links
    /** What the site would have mailed, newest last. */
    public final List<String> mailbox = new ArrayList<>();
    private int nextId = 1, nextAccount = 100;

    private StubSite(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/site.json")), StandardCharsets.UTF_8));
        seed();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the site on PORT, the port that site_url names. */
    public static StubSite start() throws Exception {
        return new StubSite(PORT);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- state

    private void seed() throws Exception {
        JSONArray list = data.optJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) accounts.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
        list = data.optJSONArray("requests");
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.getJSONObject(i);
            r.put("files", r.optJSONArray("files") == null ? new JSONArray() : r.getJSONArray("files"));
            requests.put(r.getInt("id"), r);
        }
        list = data.optJSONArray("notices");
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.getJSONObject(i);
            JSONArray fs = n.optJSONArray("files");
            for (int f = 0; fs != null && f < fs.length(); f++) {
                JSONObject file = fs.getJSONObject(f);
                String mime = file.getString("mime");
                byte[] bytes = mime.startsWith("image/") ? png() : pdf(file.getString("name"));
                keep(file, n.getInt("owner"), "n" + n.getInt("id"), mime, bytes);
            }
            notices.put(n.getInt("id"), n);
        }
        for (int id : requests.keySet()) nextId = Math.max(nextId, id + 1);
        for (int id : notices.keySet()) nextId = Math.max(nextId, id + 1);
    }

    private void keep(JSONObject file, int owner, String folder, String mime, byte[] bytes) throws Exception {
        String url = "/files/" + folder + "/" + file.getString("name").replaceAll("[^\\w.\\-]", "_");
        file.put("url", url).put("mime", mime).put("size", bytes.length);
        files.put(url, new Object[]{owner, mime, bytes});
    }

    static byte[] pdf(String title) {
        return ("%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n% " + title + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png() throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, new Color(46, 125, 79).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** How many of an account's notices are unread. */
    private int unread(int owner) throws Exception {
        int unread = 0;
        for (JSONObject n : notices.values()) if (n.getInt("owner") == owner && !n.optBoolean("read")) unread++;
        return unread;
    }

    private JSONObject me(JSONObject acc) throws Exception {
        return new JSONObject().put("name", acc.getString("name")).put("email", acc.getString("email"))
                .put("phone", acc.optString("phone")).put("verified", acc.optBoolean("verified"))
                .put("unread", unread(acc.getInt("id"))).put("must_change", acc.optBoolean("must_change"))
                .put("tg", new JSONObject().put("linked", acc.optBoolean("tg_linked")));
    }

    private boolean needVerify(JSONObject acc) throws Exception {
        return data.getJSONObject("flags").optBoolean("mail") && !acc.optBoolean("verified");
    }

    private String money(long amount) throws Exception {
        return String.format(Locale.ROOT, "%,d $", amount);
    }

    /** A request as the app reads it. */
    private JSONObject item(JSONObject r) throws Exception {
        JSONObject out = new JSONObject(r.toString());
        out.remove("owner");
        String[] st = status(r.getString("status"));
        out.put("status_label", st[1]).put("step", Integer.parseInt(st[2])).put("reason", r.optString("reason"))
                .put("can_cancel", "new".equals(r.getString("status")));
        JSONObject m = r.optJSONObject("money");
        if (m != null) {
            long due = m.optLong("due"), paid = m.optLong("paid");
            JSONObject money = new JSONObject().put("due", due).put("paid", paid).put("left", due - paid)
                    .put("due_t", money(due)).put("paid_t", money(paid)).put("left_t", money(due - paid));
            if (m.has("discount")) money.put("price_t", money(m.optLong("price"))).put("discount_t", money(m.optLong("discount")));
            out.put("money", money);
        }
        JSONArray pays = new JSONArray();
        JSONArray raw = r.optJSONArray("pays");
        for (int i = 0; raw != null && i < raw.length(); i++) {
            pays.put(new JSONObject().put("amount_t", money(raw.getJSONObject(i).getLong("amount")))
                    .put("at", raw.getJSONObject(i).getLong("at")));
        }
        out.put("pays", pays);
        int unread = 0;
        String title = "";
        for (JSONObject n : notices.values()) {
            if (n.optInt("request_id") == r.getInt("id") && !n.optBoolean("read")) {
                unread++;
                title = n.optString("title");
            }
        }
        return out.put("unread", unread).put("unread_title", title);
    }

    private static String[] status(String s) {
        for (String[] st : STATUS) if (st[0].equals(s)) return st;
        return STATUS[0];
    }

    /** Writes a notice for the owner, and hands it to the owner's live streams. */
    private JSONObject notice(int owner, int requestId, String kind, String title, String body) throws Exception {
        JSONObject n = new JSONObject().put("id", nextId++).put("owner", owner).put("request_id", requestId)
                .put("kind", kind).put("title", title).put("body", body).put("at", now()).put("read", false)
                .put("files", new JSONArray());
        notices.put(n.getInt("id"), n);
        String line = new JSONObject().put("ok", true).put("customer", block(owner)).toString();
        for (BlockingQueue<String> q : streams.getOrDefault(owner, new ArrayList<>())) q.offer(line);
        return n;
    }

    /** The newest unread notice of an account, as poll and stream carry it. */
    private JSONObject block(int owner) throws Exception {
        JSONObject newest = null;
        for (JSONObject n : notices.values()) {
            if (n.getInt("owner") != owner || n.optBoolean("read")) continue;
            if (newest == null || n.getInt("id") > newest.getInt("id")) newest = n;
        }
        return new JSONObject().put("last_id", newest == null ? 0 : newest.getInt("id"))
                .put("stamp", newest == null ? 0 : newest.getInt("id"))
                .put("title", newest == null ? "" : newest.optString("title"))
                .put("unread", unread(owner)).put("instant", true);
    }

    private JSONObject notice(JSONObject n) throws Exception {
        JSONObject out = new JSONObject(n.toString());
        out.remove("owner");
        out.remove("wa");
        if (n.optBoolean("wa") && !site("whatsapp").isEmpty()) {
            out.put("wa_url", "https://wa.me/" + site("whatsapp")).put("wa_label", "اسألنا على واتساب");
        }
        if (!out.has("files")) out.put("files", new JSONArray());
        return out;
    }

    private String site(String key) throws Exception {
        return data.getJSONObject("site").optString(key);
    }

    /** Ends an account's sessions, all or all but one, and closes their streams. */
    private void endSessions(int account, String keep) {
        sessions.entrySet().removeIf(e -> e.getValue()[0] == account && !e.getKey().equals(keep));
        csrf.keySet().retainAll(sessions.keySet());
        if (keep == null) for (BlockingQueue<String> q : streams.getOrDefault(account, new ArrayList<>())) q.offer("");
    }

    private String newSession(int account) {
        String token = hex(24);
        sessions.put(token, new int[]{account});
        csrf.put(token, hex(16));
        return token;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---------------------------------------------------------------- HTTP

    /** A refusal: status, message and, when one input is at fault, its name. */
    private static final class Fail extends Exception {
        final int code;
        final String field;
        String flag;

        Fail(int code, String error, String field) {
            super(error);
            this.code = code;
            this.field = field;
        }

        JSONObject body() throws Exception {
            JSONObject body = new JSONObject().put("ok", false).put("error", getMessage());
            if (field != null) body.put("field", field);
            if (flag != null) body.put(flag, true);
            return body;
        }
    }

    private static final class Call {
        HttpExchange ex;
        String method, path, token;
        JSONObject json = new JSONObject();
        Map<String, String> fields = new HashMap<>();
        Map<String, List<Object[]>> parts = new HashMap<>();   // field → {filename, mime, bytes}
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    private void serve(HttpExchange ex) throws Exception {
        try {
            Call c = new Call();
            c.ex = ex;
            c.method = ex.getRequestMethod();
            c.path = ex.getRequestURI().getPath();
            c.token = cookie(ex.getRequestHeaders().getFirst("Cookie"));
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) multipart(c, raw, type.substring(type.indexOf("boundary=") + 9));
            else if (raw.length > 0) c.json = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            if (c.path.equals("/api/app/stream")) {
                stream(c);
                return;
            }
            if (c.path.startsWith("/files/")) {
                file(c);
                return;
            }
            JSONObject reply;
            synchronized (this) {
                reply = route(c);
            }
            send(ex, 200, reply.put("ok", true));
        } catch (Fail f) {
            send(ex, f.code, f.body());
        }
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith("ag_customer=")) return p.substring(12);
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void multipart(Call c, byte[] raw, String boundary) {
        byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(raw, dash, 0);
        while (at >= 0) {
            int start = at + dash.length + 2;
            int next = indexOf(raw, dash, start);
            if (next < 0) break;
            int head = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(raw, start, head - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(raw, head + 4, next - 2);
            String name = attr(headers, "name"), filename = attr(headers, "filename");
            if (filename == null) {
                c.fields.put(name, new String(value, StandardCharsets.UTF_8));
            } else {
                Matcher m = Pattern.compile("(?i)content-type: *(\\S+)").matcher(headers);
                c.parts.computeIfAbsent(name, k -> new ArrayList<>())
                        .add(new Object[]{filename, m.find() ? m.group(1) : "", value});
            }
            at = next;
        }
    }

    private static String attr(String headers, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) if (hay[i + k] != needle[k]) continue outer;
            return i;
        }
        return -1;
    }

    /** The signed-in account; a temporary password must be changed first unless {@code open}. */
    private JSONObject account(Call c, boolean open) throws Exception {
        int[] s = c.token == null ? null : sessions.get(c.token);
        if (s == null || !accounts.containsKey(s[0])) throw signInAgain();
        JSONObject acc = accounts.get(s[0]);
        if ("POST".equals(c.method)) {
            String sent = c.ex.getRequestHeaders().getFirst("X-CSRF-Token");
            if (sent == null) sent = c.fields.get("csrf");
            if (!csrf.get(c.token).equals(sent)) throw new Fail(403, "انتهت صلاحية الصفحة. أعد المحاولة.", null);
        }
        if (!open && acc.optBoolean("must_change")) {
            Fail f = new Fail(403, "اختر كلمة سر جديدة أولاً.", null);
            f.flag = "must_change";
            throw f;
        }
        return acc;
    }

    /** The refusal of an unknown session. */
    private static Fail signInAgain() {
        Fail f = new Fail(401, "سجّل دخولك من جديد.", null);
        f.flag = "login";
        return f;
    }

    private JSONObject route(Call c) throws Exception {
        String p = c.path;
        boolean get = "GET".equals(c.method);
        if (get && p.equals(V + "/home")) return home(c);
        if (get && p.equals(V + "/jobs")) return jobs();
        if (get && p.equals("/api/app/poll")) return new JSONObject().put("customer", block(account(c, true).getInt("id")));
        if (!get && p.equals(V + "/login")) return login(c);
        if (!get && p.equals(V + "/register")) return register(c);
        if (!get && p.equals(V + "/forgot")) return forgot(c);
        if (!get && p.equals(V + "/password")) return password(c);
        if (!get && p.equals("/api/request")) return travel(c);
        if (!get && p.equals("/visa/apply")) return visa(c);
        Matcher m = APPLY.matcher(p);
        if (!get && m.matches()) return apply(c, Integer.parseInt(m.group(1)));
        JSONObject acc = account(c, false);
        int id = acc.getInt("id");
        if (get && p.equals(V + "/me")) return new JSONObject().put("me", me(acc)).put("need_verify", needVerify(acc));
        if (!get && p.equals(V + "/verify/resend")) {
            if (!acc.optBoolean("verified")) mail(acc, "رابط تأكيد البريد: " + site("url") + "/verify/" + hex(8));
            return new JSONObject().put("verified", acc.optBoolean("verified"));
        }
        if (!get && p.equals(V + "/telegram/link")) {
            return new JSONObject().put("link", "https://t.me/" + site("support_bot") + "?start=link_" + hex(8));
        }
        if (!get && p.equals(V + "/telegram/unlink")) {
            acc.put("tg_linked", false);
            return new JSONObject().put("me", me(acc));
        }
        if (!get && p.equals(V + "/profile")) return profile(c, acc);
        if (!get && p.equals(V + "/account/delete/start")) return deleteStart(c, acc);
        if (!get && p.equals(V + "/account/delete/confirm")) return deleteConfirm(c, acc);
        if (get && p.equals(V + "/requests")) {
            JSONArray items = new JSONArray();
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject r : requests.values()) if (r.getInt("owner") == id) mine.add(r);
            mine.sort((x, y) -> Long.compare(y.optLong("at"), x.optLong("at")));
            for (JSONObject r : mine) items.put(item(r));
            return new JSONObject().put("items", items).put("me", new JSONObject().put("unread", unread(id)));
        }
        if (get && p.equals(V + "/notices")) {
            JSONArray items = new JSONArray();
            for (JSONObject n : newest(id, 0)) items.put(notice(n));
            return new JSONObject().put("items", items).put("unread", unread(id));
        }
        if (!get && p.equals(V + "/notices/read")) {
            for (JSONObject n : notices.values()) if (n.getInt("owner") == id) n.put("read", true);
            return new JSONObject().put("unread", 0);
        }
        m = REQUEST.matcher(p);
        if (m.matches()) {
            JSONObject r = requests.get(Integer.parseInt(m.group(1)));
            if (r == null || r.getInt("owner") != id) throw new Fail(404, "هذا الطلب غير موجود.", null);
            if (m.group(2) == null && get) {
                JSONArray list = new JSONArray();
                List<JSONObject> mine = newest(id, r.getInt("id"));
                for (JSONObject n : mine) list.put(notice(n));
                JSONObject out = new JSONObject().put("item", item(r)).put("notices", list);
                for (JSONObject n : mine) n.put("read", true);
                return out.put("unread", unread(id));
            }
            if (m.group(2) != null && !get) {
                if (!"new".equals(r.getString("status"))) {
                    throw new Fail(409, "لا يمكن إلغاء الطلب بعد مراجعته. تواصل معنا.", null);
                }
                String reason = c.json.optString("reason").trim();
                r.put("status", "cancelled").put("reason", reason.isEmpty() ? "ألغيته أنت." : reason);
                notice(id, r.getInt("id"), "status", "أُلغي الطلب #" + r.getInt("id"), r.getString("reason"));
                return new JSONObject().put("item", item(r));
            }
        }
        throw new Fail(404, "غير موجود.", null);
    }

    /** An account's notices, newest first; only one request's when requestId is not 0. */
    private List<JSONObject> newest(int owner, int requestId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : notices.values()) {
            if (n.getInt("owner") == owner && (requestId == 0 || n.optInt("request_id") == requestId)) list.add(0, n);
        }
        return list;
    }

    private void mail(JSONObject acc, String text) throws Exception {
        String line = "mail to " + acc.getString("email") + ": " + text;
        mailbox.add(line);
        System.out.println("[site] " + line);
    }

    private JSONObject home(Call c) throws Exception {
        JSONObject out = new JSONObject();
        for (String k : new String[]{"site", "flags", "services", "destinations", "offers", "visa", "app"}) out.put(k, data.get(k));
        int open = 0;
        JSONArray jobs = data.getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++) if (jobs.getJSONObject(i).optBoolean("open", true)) open++;
        out.put("jobs", open);
        int[] s = c.token == null ? null : sessions.get(c.token);
        JSONObject acc = s == null ? null : accounts.get(s[0]);
        if (acc != null) out.put("me", me(acc)).put("need_verify", needVerify(acc));
        return out;
    }

    private JSONObject jobs() throws Exception {
        JSONArray list = new JSONArray();
        JSONArray jobs = data.getJSONArray("jobs"), cats = data.getJSONArray("cats");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject j = new JSONObject(jobs.getJSONObject(i).toString());
            for (int k = 0; k < cats.length(); k++) {
                if (cats.getJSONObject(k).getInt("id") == j.optInt("cat")) j.put("cat_title", cats.getJSONObject(k).getString("title"));
            }
            String g = j.optString("gender");
            j.put("gender_label", "m".equals(g) ? "للرجال" : "f".equals(g) ? "للسيدات" : "للرجال والسيدات");
            if (!site("whatsapp").isEmpty()) j.put("wa_url", "https://wa.me/" + site("whatsapp"));
            list.put(j);
        }
        return new JSONObject().put("jobs", list).put("cats", cats)
                .put("flags", new JSONObject().put("require_login", data.getJSONObject("flags").optBoolean("require_login", true)))
                .put("cert_files", data.optInt("cert_files", 3)).put("cv_max_mb", data.optInt("cv_max_mb", 10));
    }

    private JSONObject signedIn(JSONObject acc) throws Exception {
        String token = newSession(acc.getInt("id"));
        return new JSONObject().put("cookie", "ag_customer").put("token", token).put("csrf", csrf.get(token)).put("me", me(acc));
    }

    private JSONObject byEmail(String email) throws Exception {
        for (JSONObject a : accounts.values()) if (a.getString("email").equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private JSONObject login(Call c) throws Exception {
        JSONObject acc = byEmail(c.json.optString("email"));
        if (acc == null || !acc.getString("password").equals(c.json.optString("password"))) {
            throw new Fail(422, "البريد أو كلمة السر غير صحيحة.", "password");
        }
        return signedIn(acc);
    }

    private static boolean email(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}");
    }

    private static void nameAndPhone(String name, String phone) throws Exception {
        if (name.trim().length() < 2) throw new Fail(422, "اكتب اسمك الكامل.", "name");
        if (phone.replaceAll("\\D", "").length() < 7) throw new Fail(422, "رقم الهاتف غير صحيح.", "phone");
    }

    private JSONObject register(Call c) throws Exception {
        JSONObject j = c.json;
        String mail = j.optString("email").trim();
        if (!email(mail)) throw new Fail(422, "البريد الإلكتروني غير صحيح.", "email");
        if (byEmail(mail) != null) throw new Fail(422, "هذا البريد مسجّل من قبل. سجّل دخولك به.", "email");
        nameAndPhone(j.optString("name"), j.optString("phone"));
        if (j.optString("password").length() < 8) throw new Fail(422, "كلمة السر 8 أحرف على الأقل.", "password");
        JSONObject acc = new JSONObject().put("id", nextAccount++).put("name", j.optString("name").trim()).put("email", mail)
                .put("phone", j.optString("phone").trim()).put("password", j.optString("password"))
                .put("verified", !data.getJSONObject("flags").optBoolean("mail")).put("must_change", false).put("tg_linked", false);
        accounts.put(acc.getInt("id"), acc);
        if (!acc.getBoolean("verified")) mail(acc, "رابط تأكيد البريد: " + site("url") + "/verify/" + hex(8));
        return signedIn(acc);
    }

    private JSONObject forgot(Call c) throws Exception {
        String mail = c.json.optString("email").trim();
        if (!email(mail)) throw new Fail(422, "اكتب بريداً إلكترونياً صحيحاً.", "email");
        JSONObject acc = byEmail(mail);
        if (acc != null) mail(acc, "رابط اختيار كلمة سر جديدة: " + site("url") + "/reset/" + hex(16));
        return new JSONObject();
    }

    private JSONObject password(Call c) throws Exception {
        JSONObject acc = account(c, true);
        if (!acc.getString("password").equals(c.json.optString("current"))) throw new Fail(422, "كلمة السر الحالية غير صحيحة.", "current");
        if (c.json.optString("new").length() < 8) throw new Fail(422, "كلمة السر الجديدة 8 أحرف على الأقل.", "new");
        acc.put("password", c.json.optString("new")).put("must_change", false);
        endSessions(acc.getInt("id"), c.token);
        return new JSONObject();
    }

    private JSONObject profile(Call c, JSONObject acc) throws Exception {
        nameAndPhone(c.json.optString("name"), c.json.optString("phone"));
        acc.put("name", c.json.optString("name").trim()).put("phone", c.json.optString("phone").trim());
        return new JSONObject().put("me", me(acc));
    }

    private JSONObject deleteStart(Call c, JSONObject acc) throws Exception {
        if (!acc.getString("password").equals(c.json.optString("password"))) throw new Fail(422, "كلمة السر غير صحيحة.", "password");
        boolean mail = data.getJSONObject("flags").optBoolean("mail");
        String code = String.format("%06d", random.nextInt(1_000_000)), token = hex(16);
        deletions.put(acc.getInt("id"), new String[]{code, token});
        JSONObject out = new JSONObject().put("sent", mail).put("email", acc.getString("email")).put("minutes", 15);
        if (mail) mail(acc, "رمز حذف الحساب: " + code);
        else out.put("token", token);
        return out;
    }

    private JSONObject deleteConfirm(Call c, JSONObject acc) throws Exception {
        int id = acc.getInt("id");
        String[] d = deletions.get(id);
        String given = c.json.optString("code");
        if (d == null || given.isEmpty() || !(given.equals(d[0]) || given.equals(d[1]))) {
            throw new Fail(422, "الرمز غير صحيح أو انتهت صلاحيته.", "code");
        }
        deletions.remove(id);
        accounts.remove(id);
        endSessions(id, null);
        requests.values().removeIf(r -> r.optInt("owner") == id);
        notices.values().removeIf(n -> n.optInt("owner") == id);
        files.values().removeIf(f -> (int) f[0] == id);
        return new JSONObject();
    }

    /** The account that may file a request: signed in, and verified when the site mails. */
    private JSONObject filer(Call c) throws Exception {
        JSONObject acc = account(c, false);
        if (needVerify(acc)) throw new Fail(403, "أكّد بريدك الإلكتروني أولاً: افتح رسالة التأكيد التي وصلتك.", null);
        return acc;
    }

    private JSONObject store(JSONObject acc, String kind, String title, String place, JSONArray fields, JSONObject pic) throws Exception {
        int id = nextId++;
        JSONObject r = new JSONObject().put("id", id).put("owner", acc.getInt("id")).put("kind", kind).put("title", title)
                .put("status", "new").put("place", place).put("at", now()).put("fields", fields).put("files", new JSONArray());
        if (pic != null) r.put("pic", pic);
        requests.put(id, r);
        return r;
    }

    private JSONObject received(JSONObject r) throws Exception {
        notice(r.getInt("owner"), r.getInt("id"), "status", "استلمنا طلبك #" + r.getInt("id"), "سيتواصل معك موظفنا قريباً.");
        return new JSONObject().put("id", r.getInt("id"));
    }

    private JSONObject travel(Call c) throws Exception {
        JSONObject acc = filer(c);
        JSONObject j = c.json;
        String dest = j.optString("dest").trim(), date = j.optString("date").trim(), service = j.optString("service").trim();
        if (service.isEmpty()) throw new Fail(422, "اختر الخدمة.", "service");
        if (dest.isEmpty()) throw new Fail(422, "اختر الوجهة.", "dest");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Fail(422, "اختر موعد السفر.", "date");
        JSONObject pic = null;
        JSONArray dests = data.getJSONArray("destinations");
        for (int i = 0; i < dests.length(); i++) if (dests.getJSONObject(i).getString("title").equals(dest)) pic = dests.getJSONObject(i);
        JSONArray fields = new JSONArray().put(new JSONArray().put("الخدمة").put(service)).put(new JSONArray().put("الوجهة").put(dest))
                .put(new JSONArray().put("تاريخ السفر").put(date)).put(new JSONArray().put("المسافرون").put(String.valueOf(j.optInt("pax", 1))));
        if (!j.optString("note").isEmpty()) fields.put(new JSONArray().put("ملاحظات").put(j.optString("note")));
        return received(store(acc, "travel", service.startsWith("عرض: ") ? service.substring(5) : service + " · " + dest, dest, fields,
                pic == null ? null : new JSONObject().put("scene", pic.optString("scene")).put("img", pic.optString("img"))));
    }

    /** Each uploaded file under a field must be a PDF within the size limit. */
    private List<Object[]> pdfs(Call c, String field, int maxMb, int max) throws Exception {
        List<Object[]> list = c.parts.getOrDefault(field, new ArrayList<>());
        if (list.size() > max) throw new Fail(422, "الحد " + max + " ملفات.", field);
        for (Object[] f : list) {
            byte[] b = (byte[]) f[2];
            if (b.length < 4 || !new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF")) {
                throw new Fail(422, "«" + f[0] + "» ليس ملف PDF.", field);
            }
            if (b.length > maxMb * 1024L * 1024L) throw new Fail(413, "«" + f[0] + "» أكبر من " + maxMb + " م.ب.", field);
        }
        return list;
    }

    private void attach(JSONObject r, List<Object[]> list) throws Exception {
        for (Object[] f : list) {
            JSONObject file = new JSONObject().put("name", (String) f[0]);
            keep(file, r.getInt("owner"), "r" + r.getInt("id") + "-" + r.getJSONArray("files").length(), "application/pdf", (byte[]) f[2]);
            r.getJSONArray("files").put(file);
        }
    }

    private static JSONArray pair(JSONArray fields, String label, String value) throws Exception {
        if (value != null && !value.trim().isEmpty()) fields.put(new JSONArray().put(label).put(value.trim()));
        return fields;
    }

    private JSONObject visa(Call c) throws Exception {
        JSONObject acc = filer(c);
        JSONObject v = data.getJSONObject("visa");
        Map<String, String> f = c.fields;
        String country = f.getOrDefault("country", "").trim();
        if (country.equals(v.optString("other"))) country = f.getOrDefault("other", "").trim();
        if (country.isEmpty()) throw new Fail(422, "اختر البلد.", "country");
        List<Object[]> files = pdfs(c, "files", v.optInt("max_mb", 10), v.optInt("files", 4));
        if (files.isEmpty()) throw new Fail(422, "أرفق جواز السفر مع الصورة الشخصية، ملف PDF.", "files");
        String type = "";
        JSONArray types = v.getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            if (String.valueOf(types.getJSONObject(i).getInt("id")).equals(f.get("type"))) type = types.getJSONObject(i).getString("title");
        }
        JSONArray fields = pair(new JSONArray(), "البلد", country);
        pair(fields, "نوع التأشيرة", type);
        pair(fields, "المعاملة", "fast".equals(f.get("speed")) ? "سريع" : "اعتيادي");
        pair(fields, "الاسم", f.get("name"));
        pair(fields, "الهاتف", f.get("phone"));
        pair(fields, "ملاحظات", f.get("note"));
        JSONObject r = store(acc, "visa", "سمة دخول: " + country, country, fields, null);
        attach(r, files);
        return received(r);
    }

    private JSONObject apply(Call c, int jobId) throws Exception {
        JSONObject acc = filer(c);
        JSONObject job = null;
        JSONArray jobs = data.getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++) if (jobs.getJSONObject(i).getInt("id") == jobId) job = jobs.getJSONObject(i);
        if (job == null) throw new Fail(404, "هذه الوظيفة غير موجودة.", null);
        if (!job.optBoolean("open", true)) throw new Fail(409, "التقديم على هذه الوظيفة مغلق.", null);
        Map<String, String> f = c.fields;
        nameAndPhone(f.getOrDefault("name", ""), f.getOrDefault("phone", ""));
        String gender = f.getOrDefault("gender", "");
        if (!gender.equals("m") && !gender.equals("f")) throw new Fail(422, "اختر الجنس.", "gender");
        int max = data.optInt("cv_max_mb", 10);
        List<Object[]> cv = pdfs(c, "cv", max, 1), certs = pdfs(c, "certs", max, data.optInt("cert_files", 3));
        if (cv.isEmpty() && job.optBoolean("cv_required")) throw new Fail(422, "أرفق سيرتك الذاتية ملف PDF.", "cv");
        JSONArray fields = pair(new JSONArray(), "الاسم", f.get("name"));
        pair(fields, "الهاتف", f.get("phone"));
        pair(fields, "الجنس", gender.equals("m") ? "ذكر" : "أنثى");
        for (String[] k : new String[][]{{"age", "العمر"}, {"city", "مكان الإقامة"}, {"specialty", "الاختصاص"},
                {"experience", "سنوات الخبرة"}, {"message", "رسالة"}}) pair(fields, k[1], f.get(k[0]));
        JSONObject r = store(acc, "job", "طلب توظيف: " + job.getString("title"), job.optString("place"), fields, null);
        attach(r, cv);
        attach(r, certs);
        return received(r);
    }

    private void file(Call c) throws Exception {
        Object[] f;
        synchronized (this) {
            f = files.get(c.path);
            int[] s = c.token == null ? null : sessions.get(c.token);
            if (f != null && (s == null || s[0] != (int) f[0])) f = null;
        }
        if (f == null) {
            send(c.ex, 404, new Fail(404, "غير موجود.", null).body());
            return;
        }
        byte[] b = (byte[]) f[2];
        c.ex.getResponseHeaders().set("Content-Type", (String) f[1]);
        c.ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = c.ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** The live link: one line for each new notice, a blank line now and then to keep it open. */
    private void stream(Call c) throws Exception {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        int owner;
        synchronized (this) {
            int[] s = c.token == null ? null : sessions.get(c.token);
            if (s == null) {
                send(c.ex, 401, signInAgain().body());
                return;
            }
            owner = s[0];
            streams.computeIfAbsent(owner, k -> new ArrayList<>()).add(queue);
        }
        c.ex.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        c.ex.sendResponseHeaders(200, 0);
        try (OutputStream os = c.ex.getResponseBody()) {
            while (true) {
                String line = queue.poll(25, TimeUnit.SECONDS);
                synchronized (this) {
                    if (!sessions.containsKey(c.token)) break;
                }
                os.write(((line == null ? "" : line) + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
        } catch (InterruptedException | IOException ignored) {
            // the server stopped or the app hung up
        } finally {
            synchronized (this) {
                streams.get(owner).remove(queue);
            }
        }
    }

    /** Lets a test or the start act as the agency's staff: a change to a request, with its notice. */
    public synchronized JSONObject staffUpdate(int requestId, String status, String title) throws Exception {
        JSONObject r = requests.get(requestId);
        r.put("status", status);
        return notice(r.getInt("owner"), requestId, "status", title, "");
    }
}
