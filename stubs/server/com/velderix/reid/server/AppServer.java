/*
 * An in-memory HTTP server on the loopback address holds users, friendships, challenges,
 * invitations, riding samples, uploaded files and password mails in maps that all requests share.
 * An incoming request's query string, form body or multipart body is parsed into a single field
 * map, and that map is passed to the synchronized dispatch, which picks the handler from the page
 * name after /App/Model/. Other paths serve stored upload bytes. The call method skips HTTP and
 * feeds the same dispatch directly. Challenge end times are measured against a clock that advance
 * can push forward. start must run before client code reads the URL fields of Constants, since
 * start is what rewrites them.
 */
package com.velderix.reid.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velderix.reid.utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's web server (https://www.scooter-service.example/App/Model/user.php, friend.php,
 * challenge.php, upload.php, smtp.php and the uploaded files), which cannot be had. It keeps users, friends,
 * challenges, riding data, uploaded files and password mails in memory and answers from that state.
 * <p>
 * {@link #start()} listens on 127.0.0.1 (ephemeral port) and points Constants' URL fields at itself. Requests are
 * POST form bodies, query strings or multipart bodies (boundary from Content-Type); the operation is the field
 * {@code method} (smtp.php and upload.php have none). Every answer is one JSON object with {@code status}: "0" is
 * success, anything else a failure with an {@code error} text.
 * <p>
 * <b>user.php method=login</b> (for ui.LoginActivity), fields {@code email}, {@code password}:
 * <pre>
 * {"status":"0","token":"…","id":"7","nickName":"Ann","email":"a@x.y","phone":"","age":"1993/06/15","portraitUrl":""}
 * </pre>
 * token → pref PREFERENCES_TOKEN, id → PREFERENCES_USERID, nickName → PREFERENCES_USERNAME, email →
 * PREFERENCES_EMAIL, phone → PREFERENCES_PHONE, age (the birth date sent at register) → PREFERENCES_AGE,
 * portraitUrl (relative to ABSOLUTE_URL, may be "") → "picture path"; the client adds PREFERENCES_ISLOGIN=true,
 * PREFERENCES_PASSWORD (the SHA-256 hex of what was typed) and PREFERENCES_FACEBOOK="no". Unknown email or
 * wrong password: {"status":"1","error":"Email or password is wrong"}.
 * <p>
 * upload.php reads the token from a multipart text part named {@code token} and the image from the file part
 * {@code upfile}; it answers {"status":"0","url":"upload/…"} and serves the bytes at ABSOLUTE_URL + url.
 * smtp.php (field {@code email}) sets a new password and records the mail, readable through {@link #mails()}.
 */
public class AppServer {

    private static final String END_ERROR = "The challenge is end,out challenge failed!";

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Challenge> challenges = new LinkedHashMap<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> mails = new ArrayList<>();
    private int nextUser = 1, nextChallenge = 1, nextInvite = 1;
    private long clockOffset;

    private static class User {
        String id, email, password, nickName, age, phone, token, portraitUrl = "", prize;
        double topSpeed, totalMileage;
        int cheer, taunt;
        final Set<String> friends = new LinkedHashSet<>();
        final Set<String> requestsFrom = new LinkedHashSet<>();
        final List<Sample> samples = new ArrayList<>();
    }

    private static class Sample {
        double time, topSpeed, distance;
        String carNumber;
    }

    private static class Challenge {
        String id, type, initiatorId;
        int longTime;
        long createTime;
        final Map<String, Long> joined = new LinkedHashMap<>();
        final Set<String> hidden = new LinkedHashSet<>();

        long end() {
            return createTime + longTime * 3600L;
        }
    }

    private static class Invite {
        String id, cid, from, to;
    }

    private AppServer(HttpServer http) {
        this.http = http;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AppServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static AppServer start() {
        try {
            AppServer server = new AppServer(HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0));
            server.http.start();
            String base = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
            Constants.ABSOLUTE_URL = base;
            Constants.USER_URL = base + "App/Model/user.php";
            Constants.FRIEND_URL = base + "App/Model/friend.php";
            Constants.CHALLENGE_URL = base + "App/Model/challenge.php";
            Constants.UPLOAD_URL = base + "App/Model/upload.php";
            Constants.SMTP_URL = base + "App/Model/smtp.php";
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Runs one method against the stored state, as a request with these fields would, and returns the JSON. */
    public String call(String php, String... keyValues) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            p.put(keyValues[i], keyValues[i + 1]);
        }
        return dispatch(php, p, new HashMap<String, byte[]>());
    }

    /** The password mails sent so far, each "To: …\nSubject: …\n\n…". */
    public synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    /** Moves the server's clock forward, so running challenges can end. */
    public synchronized void advance(long seconds) {
        clockOffset += seconds;
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/App/Model/")) {
                Map<String, String> p = new HashMap<>();
                Map<String, byte[]> upfiles = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), p);
                byte[] body = readAll(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                    parseMultipart(body, type, p, upfiles);
                } else if (body.length > 0) {
                    parseForm(new String(body, StandardCharsets.UTF_8), p);
                }
                String answer = dispatch(path.substring("/App/Model/".length()), p, upfiles);
                send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] file;
            synchronized (this) {
                file = files.get(path.substring(1));
            }
            if (file == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", file);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Text parts go to p; parts with a filename go to upfiles as name → bytes, with p[name] = the filename. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> upfiles) {
        int at = type.indexOf("boundary=");
        if (at < 0) return;
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            String name = headerParam(head, "name");
            String filename = headerParam(head, "filename");
            if (name != null) {
                if (filename != null) {
                    upfiles.put(name, data);
                    p.put(name, filename);
                } else {
                    p.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String head, String key) {
        int i = -1;
        while ((i = head.indexOf(key + "=\"", i + 1)) >= 0) {
            if (i == 0 || !Character.isLetter(head.charAt(i - 1))) {
                int from = i + key.length() + 2;
                return head.substring(from, head.indexOf('"', from));
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized String dispatch(String php, Map<String, String> p, Map<String, byte[]> upfiles) {
        try {
            JSONObject answer;
            switch (php) {
                case "user.php":
                    answer = user(p);
                    break;
                case "friend.php":
                    answer = friend(p);
                    break;
                case "challenge.php":
                    answer = challenge(p);
                    break;
                case "upload.php":
                    answer = upload(p, upfiles);
                    break;
                case "smtp.php":
                    answer = smtp(p);
                    break;
                default:
                    answer = fail("1", "No such page: " + php);
            }
            return answer.toString();
        } catch (JSONException | RuntimeException e) {
            return fail("1", "Bad request: " + e).toString();
        }
    }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static JSONObject ok(Object... kv) {
        Object[] all = new Object[kv.length + 2];
        all[0] = "status";
        all[1] = "0";
        System.arraycopy(kv, 0, all, 2, kv.length);
        return json(all);
    }

    private static JSONObject fail(String status, String error) {
        return json("status", status, "error", error);
    }

    private static final JSONObject BAD_TOKEN = fail("1", "Please log in again (token error)");

    /** limit = offset, size = page size. */
    private static JSONArray page(List<JSONObject> rows, Map<String, String> p) {
        int from = p.get("limit") == null ? 0 : Integer.parseInt(p.get("limit"));
        int size = p.get("size") == null ? Integer.MAX_VALUE : Integer.parseInt(p.get("size"));
        JSONArray a = new JSONArray();
        for (int i = Math.max(from, 0); i < rows.size() && a.length() < size; i++) {
            a.put(rows.get(i));
        }
        return a;
    }

    private User byToken(Map<String, String> p) {
        String token = p.get("token");
        for (User u : users.values()) {
            if (u.token.equals(token)) return u;
        }
        return null;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private String newSecret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Object orNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static String num(double d) {
        return String.valueOf(d);
    }

    // ---------------------------------------------------------------- user.php

    private JSONObject user(Map<String, String> p) {
        String method = String.valueOf(p.get("method"));
        switch (method) {
            case "register": {
                String email = p.get("email") == null ? "" : p.get("email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("1", "The email is not valid");
                if (byEmail(email) != null) return fail("2", "The email is already registered");
                User u = new User();
                u.id = String.valueOf(nextUser++);
                u.email = email;
                u.password = p.get("password") == null ? "" : p.get("password");
                u.nickName = p.get("userName") == null ? "" : p.get("userName");
                u.age = p.get("age") == null ? "" : p.get("age");
                u.phone = p.get("phone") == null ? "" : p.get("phone");
                u.token = newSecret(16);
                users.put(u.id, u);
                return ok("result", "Registration successful, please log in");
            }
            case "login": {
                User u = byEmail(p.get("email"));
                if (u == null || !u.password.equals(p.get("password"))) {
                    return fail("1", "Email or password is wrong");
                }
                return ok("token", u.token, "id", u.id, "nickName", u.nickName, "email", u.email,
                        "phone", u.phone, "age", u.age, "portraitUrl", u.portraitUrl);
            }
            case "updateUserInfo": {
                User u = byToken(p);
                if (u == null) return BAD_TOKEN;
                if (p.get("nickName") == null || p.get("nickName").trim().isEmpty()) {
                    return fail("1", "The nickname is empty");
                }
                u.nickName = p.get("nickName");
                return ok();
            }
            case "modifyPassword": {
                User u = users.get(p.get("id"));
                if (u == null || !u.password.equals(p.get("oldPassword"))) {
                    return fail("1", "The old password is wrong");
                }
                u.password = p.get("password") == null ? "" : p.get("password");
                return ok();
            }
            case "getTopInfo": {
                User u = users.get(p.get("id"));
                if (u == null) return fail("1", "No such user");
                return ok("nickName", u.nickName, "topSpeed", num(u.topSpeed),
                        "totalMileage", num(u.totalMileage), "portraitUrl", u.portraitUrl);
            }
            case "receivePrize": {
                User u = users.get(p.get("uid"));
                if (u == null) return fail("1", "No such user");
                u.prize = p.get("choose");
                return ok();
            }
            default:
                return fail("1", "Unknown method: " + method);
        }
    }

    // ---------------------------------------------------------------- smtp.php / upload.php

    private JSONObject smtp(Map<String, String> p) {
        User u = byEmail(p.get("email"));
        if (u == null) return fail("1", "The email is not registered");
        u.password = newSecret(4);
        mails.add("To: " + u.email + "\nSubject: REID password reset\n\nHello " + u.nickName
                + ",\nyour new password is: " + u.password + "\n");
        return ok();
    }

    private JSONObject upload(Map<String, String> p, Map<String, byte[]> upfiles) {
        User u = byToken(p);
        if (u == null) return BAD_TOKEN;
        byte[] data = upfiles.get("upfile");
        if (data == null || data.length == 0) return fail("1", "No file in field upfile");
        String name = p.get("upfile").replaceAll("[^A-Za-z0-9._-]", "_");
        String url = "upload/" + u.id + "_" + name;
        files.put(url, data);
        u.portraitUrl = url;
        return ok("url", url);
    }

    // ---------------------------------------------------------------- friend.php

    private String friendStatus(User me, User other) {
        if (me.friends.contains(other.id)) return "3";
        if (other.requestsFrom.contains(me.id)) return "1";
        return "0";
    }

    private JSONObject friend(Map<String, String> p) throws JSONException {
        String method = String.valueOf(p.get("method"));
        switch (method) {
            case "requestAdd": {
                User me = byToken(p);
                if (me == null) return BAD_TOKEN;
                User other = users.get(p.get("friendId"));
                if (other == null || other == me) return fail("1", "No such user");
                if (me.friends.contains(other.id)) return fail("1", "You are already friends");
                if (!other.requestsFrom.add(me.id)) return fail("1", "The request was already sent");
                return ok();
            }
            case "requestAddShow": {
                User me = users.get(p.get("id"));
                if (me == null) return fail("1", "No such user");
                List<JSONObject> rows = new ArrayList<>();
                for (String id : me.requestsFrom) {
                    User f = users.get(id);
                    rows.add(json("nickName", f.nickName, "id", f.id, "portraitUrl", f.portraitUrl));
                }
                return ok("friends", page(rows, p));
            }
            case "confirmAdd": {
                User me = byToken(p);
                if (me == null) return BAD_TOKEN;
                String from = p.get("friendId");
                if (!me.requestsFrom.remove(from)) return fail("1", "No such friend request");
                if ("Y".equals(p.get("choose"))) {
                    me.friends.add(from);
                    users.get(from).friends.add(me.id);
                    users.get(from).requestsFrom.remove(me.id);
                }
                return ok();
            }
            case "search": {
                User me = users.get(p.get("id"));
                if (me == null) return fail("1", "No such user");
                List<JSONObject> rows = new ArrayList<>();
                for (String id : me.friends) {
                    User f = users.get(id);
                    rows.add(json("nickName", f.nickName, "id", f.id, "portraitUrl", f.portraitUrl));
                }
                return ok("friends", page(rows, p));
            }
            case "searchFriend": {
                User me = users.get(p.get("id"));
                if (me == null) return fail("1", "No such user");
                String text = p.get("searchUser") == null ? "" : p.get("searchUser").trim().toLowerCase();
                List<JSONObject> rows = new ArrayList<>();
                for (String id : me.friends) {
                    User f = users.get(id);
                    if (f.nickName.toLowerCase().contains(text)) {
                        rows.add(json("nickName", f.nickName, "id", f.id, "portraitUrl", f.portraitUrl,
                                "age", orNull(f.age)));
                    }
                }
                return ok("users", page(rows, p));
            }
            case "searchAddUser": {
                User me = users.get(p.get("id"));
                if (me == null) return fail("1", "No such user");
                String text = p.get("searchUser") == null ? "" : p.get("searchUser").trim().toLowerCase();
                List<JSONObject> rows = new ArrayList<>();
                for (User u : users.values()) {
                    if (u != me && (u.nickName.toLowerCase().contains(text) || u.email.toLowerCase().contains(text))) {
                        rows.add(json("id", u.id, "email", u.email, "nickName", u.nickName,
                                "portraitUrl", u.portraitUrl, "friendStatus", friendStatus(me, u)));
                    }
                }
                return ok("users", page(rows, p));
            }
            case "addFriendPhone": {
                User me = users.get(p.get("id"));
                if (me == null) return fail("1", "No such user");
                String phones = p.get("Phones") == null ? "" : p.get("Phones").trim();
                JSONObject contacts = phones.isEmpty() ? new JSONObject() : new JSONObject(phones);
                JSONArray registered = new JSONArray();
                JSONArray unregistered = new JSONArray();
                for (Iterator<String> it = contacts.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String value = contacts.optString(key);
                    boolean valueIsPhone = isPhone(value);
                    if (!valueIsPhone && !isPhone(key)) continue;
                    String phone = valueIsPhone ? value : key;
                    String name = valueIsPhone ? key : value;
                    User u = byPhone(phone);
                    if (u == null) {
                        unregistered.put(json("nickName", name, "phone", phone));
                    } else if (u != me) {
                        registered.put(json("id", u.id, "name", u.nickName, "phone", phone,
                                "friendStatus", friendStatus(me, u), "portraitUrl", u.portraitUrl));
                    }
                }
                return ok("userArr", registered, "Phones", unregistered);
            }
            default:
                return fail("1", "Unknown method: " + method);
        }
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("[+\\d\\s()-]*\\d[+\\d\\s()-]*");
    }

    private User byPhone(String phone) {
        String digits = phone.replaceAll("\\D", "");
        for (User u : users.values()) {
            if (!u.phone.isEmpty() && u.phone.replaceAll("\\D", "").equals(digits)) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- challenge.php

    /** Score of a participant: metres ridden, or top speed (m/s), from the samples inside the challenge's time. */
    private double score(Challenge c, User u) {
        double score = 0;
        for (Sample s : u.samples) {
            if (s.time >= c.createTime && s.time <= c.end()) {
                score = c.type.equals("daily speed") ? Math.max(score, s.topSpeed) : score + s.distance;
            }
        }
        return score;
    }

    /** Participants ordered best first, each as {nickName,id,portraitUrl,score,carNumber,ranking}. */
    private List<JSONObject> ranking(Challenge c) {
        List<User> players = new ArrayList<>();
        for (String id : c.joined.keySet()) players.add(users.get(id));
        final Map<User, Double> scores = new HashMap<>();
        for (User u : players) scores.put(u, score(c, u));
        players.sort((a, b) -> Double.compare(scores.get(b), scores.get(a)));
        List<JSONObject> rows = new ArrayList<>();
        int rank = 0;
        for (int i = 0; i < players.size(); i++) {
            User u = players.get(i);
            if (i == 0 || !scores.get(u).equals(scores.get(players.get(i - 1)))) rank = i + 1;
            String car = null;
            for (Sample s : u.samples) {
                if (s.time >= c.createTime && s.time <= c.end() && s.carNumber != null) car = s.carNumber;
            }
            rows.add(json("nickName", u.nickName, "id", u.id, "portraitUrl", u.portraitUrl,
                    "score", num(scores.get(u)), "carNumber", orNull(car), "ranking", String.valueOf(rank)));
        }
        return rows;
    }

    private JSONObject challenge(Map<String, String> p) throws JSONException {
        String method = String.valueOf(p.get("method"));
        long now = now();
        Challenge c = challenges.get(p.get("cid"));
        switch (method) {
            case "updateActivityInfo": {
                User u = byToken(p);
                if (u == null) return BAD_TOKEN;
                JSONObject arr = new JSONObject(String.valueOf(p.get("mileageArr")));
                for (Iterator<String> it = arr.keys(); it.hasNext(); ) {
                    String key = it.next();
                    JSONObject one = arr.getJSONObject(key);
                    Sample s = new Sample();
                    s.time = Double.parseDouble(key);
                    s.topSpeed = one.optDouble("topSpeed", 0);
                    s.distance = one.optDouble("distance", 0);
                    s.carNumber = p.get("carNumber");
                    u.samples.add(s);
                    u.totalMileage += s.distance;
                    u.topSpeed = Math.max(u.topSpeed, s.topSpeed);
                }
                return ok();
            }
            case "createChallenge": {
                User u = byToken(p);
                if (u == null) return BAD_TOKEN;
                String type = p.get("challengeType");
                if (!"daily distance".equals(type) && !"daily speed".equals(type)) {
                    return fail("1", "Unknown challenge type");
                }
                int hours = Integer.parseInt(String.valueOf(p.get("longTime")).trim());
                if (hours <= 0) return fail("1", "The challenge time must be at least one hour");
                c = new Challenge();
                c.id = String.valueOf(nextChallenge++);
                c.type = type;
                c.initiatorId = u.id;
                c.longTime = hours;
                c.createTime = now;
                c.joined.put(u.id, now);
                challenges.put(c.id, c);
                // uid is the picked list, e.g. "[7,12,15]": every other known user gets an invitation
                for (String id : String.valueOf(p.get("uid")).split("\\D+")) {
                    if (users.containsKey(id) && !c.joined.containsKey(id)) invite(c, u.id, id);
                }
                return ok("challengeId", c.id);
            }
            case "addChallenge": {
                User u = byToken(p);
                if (u == null) return BAD_TOKEN;
                String to = p.get("uid");
                if (c == null || now >= c.end()) return fail("1", "The challenge is over or does not exist");
                if (!c.joined.containsKey(u.id)) return fail("1", "You are not in this challenge");
                if (!users.containsKey(to) || c.joined.containsKey(to)) return fail("1", "This user cannot be invited");
                for (Invite i : invites.values()) {
                    if (i.cid.equals(c.id) && i.to.equals(to)) return fail("1", "This user is already invited");
                }
                invite(c, u.id, to);
                return ok();
            }
            case "addChallengeShow": {
                List<JSONObject> rows = new ArrayList<>();
                for (Invite i : invites.values()) {
                    Challenge ic = challenges.get(i.cid);
                    if (i.to.equals(p.get("id")) && now < ic.end()) {
                        User from = users.get(i.from);
                        rows.add(json("nickName", from.nickName, "id", from.id, "cid", ic.id, "mid", i.id,
                                "challengeType", ic.type, "portraitUrl", from.portraitUrl));
                    }
                }
                return ok("userArrs", page(rows, p));
            }
            case "acceptChallenge": {
                User u = byToken(p);
                if (u == null) return BAD_TOKEN;
                Invite i = invites.get(p.get("mid"));
                if (i == null || !i.to.equals(u.id)) return fail("1", "No such invitation");
                invites.remove(i.id);
                if ("Y".equals(p.get("choose"))) {
                    Challenge ic = challenges.get(i.cid);
                    if (now >= ic.end()) return fail("1", "The challenge is over");
                    ic.joined.put(u.id, now);
                }
                return ok();
            }
            case "outChallenge": {
                User u = byToken(p);
                if (u == null) return BAD_TOKEN;
                if (c == null) return fail("1", "No such challenge");
                if (now >= c.end()) return fail("1", END_ERROR);
                if (c.joined.remove(u.id) == null) return fail("1", "You are not in this challenge");
                return ok();
            }
            case "deleteChallenge": {
                User u = byToken(p);
                if (u == null) return BAD_TOKEN;
                if (c == null || !c.joined.containsKey(u.id)) return fail("1", "No such challenge");
                c.hidden.add(u.id);
                return ok();
            }
            case "allChallenge":
            case "allEndChallenge": {
                boolean ended = method.equals("allEndChallenge");
                String uid = p.get("uid");
                List<JSONObject> rows = new ArrayList<>();
                List<Challenge> all = new ArrayList<>(challenges.values());
                for (int k = all.size() - 1; k >= 0; k--) {
                    Challenge ch = all.get(k);
                    if (!ch.joined.containsKey(uid) || (now >= ch.end()) != ended) continue;
                    String initiatorName = users.get(ch.initiatorId).nickName;
                    if (!ended) {
                        rows.add(json("id", ch.id, "challengeType", ch.type, "InitiatorId", ch.initiatorId,
                                "initiatorName", initiatorName, "longTime", String.valueOf(ch.longTime),
                                "count", String.valueOf(ch.joined.size()),
                                "surplusTime", String.valueOf(ch.end() - now)));
                    } else if (!ch.hidden.contains(uid)) {
                        String rank = null;
                        for (JSONObject r : ranking(ch)) {
                            if (r.getString("id").equals(uid)) rank = r.getString("ranking");
                        }
                        rows.add(json("id", ch.id, "initiatorName", initiatorName, "challengeType", ch.type,
                                "createTime", String.valueOf(ch.createTime), "ranking", rank));
                    }
                }
                return ok("challengeArr", page(rows, p));
            }
            case "seeChallengeInfo": {
                if (c == null) return fail("1", "No such challenge");
                JSONArray players = new JSONArray();
                for (String id : c.joined.keySet()) {
                    User f = users.get(id);
                    players.put(json("nickName", f.nickName, "id", f.id, "portraitUrl", f.portraitUrl));
                }
                return ok("cid", c.id, "challengeType", c.type, "InitiatorId", c.initiatorId,
                        "initiatorName", users.get(c.initiatorId).nickName, "longTime", String.valueOf(c.longTime),
                        "count", String.valueOf(c.joined.size()),
                        "surplusTime", String.valueOf(Math.max(0, c.end() - now)), "userArr", players);
            }
            case "challengeScore": {
                if (c == null) return fail("1", "No such challenge");
                JSONArray rows = new JSONArray();
                for (JSONObject r : ranking(c)) rows.put(r);
                return ok("challengeType", c.type, "userArr", rows);
            }
            case "challengeUserInfo": {
                User u = users.get(p.get("uid"));
                if (c == null || u == null || !c.joined.containsKey(u.id)) return fail("1", "No such player");
                return ok("challengeType", c.type, "longTime", String.valueOf(c.longTime),
                        "count", String.valueOf(c.joined.size()), "nickName", u.nickName,
                        "createTime", String.valueOf(c.joined.get(u.id)), "cheer", String.valueOf(u.cheer),
                        "taunt", String.valueOf(u.taunt), "portraitUrl", u.portraitUrl);
            }
            case "cheerOrTaunt": {
                User u = users.get(p.get("uid"));
                if (u == null) return fail("1", "No such user");
                if ("cheer".equals(p.get("choose"))) {
                    u.cheer++;
                } else if ("taunt".equals(p.get("choose"))) {
                    u.taunt++;
                } else {
                    return fail("1", "choose must be cheer or taunt");
                }
                return ok();
            }
            case "searchFriends": {
                User me = users.get(p.get("uid"));
                if (me == null) return fail("1", "No such user");
                List<JSONObject> rows = new ArrayList<>();
                for (String id : me.friends) {
                    User f = users.get(id);
                    rows.add(json("nickName", f.nickName, "id", f.id, "portraitUrl", f.portraitUrl,
                            "birthday", orNull(f.age)));
                }
                return ok("friendArr", page(rows, p));
            }
            default:
                return fail("1", "Unknown method: " + method);
        }
    }

    private void invite(Challenge c, String from, String to) {
        Invite i = new Invite();
        i.id = String.valueOf(nextInvite++);
        i.cid = c.id;
        i.from = from;
        i.to = to;
        invites.put(i.id, i);
    }
}
