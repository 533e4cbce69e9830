/*
 * Stand-in for the app's backend, of which no source exists (the REST API the app's RestModel
 * talks to), and for the tracker makers' services: the Fitbit and Jawbone sign-ins and daily-steps
 * APIs, and Garmin's link pages and the feed by which Garmin's cloud sends a user's steps to the
 * app's backend. A small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 that keeps
 * everything in memory: users and sessions (cookie "session"), events and their activation codes
 * (stubs/server/events.csv: name,title,code,start,end), devices, steps blocks, event statistics and
 * rankings computed from the stored blocks, QR booster codes (stubs/server/boosters.csv:
 * code,steps) and password reset codes. It prints each request and each email it would send.
 * The data files are read relative to the current directory (the project root), or from the folder
 * given by the system property stubserver.dir.
 *
 * Run: java -cp <test class path> com.solrodor.stubserver.StubServer [port]   (default 8080)
 */
package com.solrodor.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.solrodor.model.rest.RestModel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

public class StubServer {

    private static final Gson GSON = RestModel.GSON;
    private static final String SESSION_COOKIE = "session";
    private static final int TOP_RANKINGS = 25;

    private final HttpServer server;
    private final Random random = new SecureRandom();

    private final List<Event> events = new ArrayList<>();
    private final Map<String, Integer> boosters = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final List<Device> devices = new ArrayList<>();
    private final List<StepsBlock> blocks = new ArrayList<>();
    private final Map<String, Maker> makers = new HashMap<>();
    private int nextUserId = 1;
    private int nextDeviceId = 1;
    private int nextBlockId = 1;
    private int nextAttendanceId = 1;
    private volatile String lastCode;

    private StubServer(int port) throws IOException {
        Path dir = Paths.get(System.getProperty("stubserver.dir", "stubs/server"));
        readEvents(dir.resolve("events.csv"));
        readBoosters(dir.resolve("boosters.csv"));
        makers.put("fitbit", new Maker());
        makers.put("jawbone", new Maker());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.server.start();
            System.out.println("StubServer listening on http://127.0.0.1:" + s.port());
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The code the server last "emailed" (a personal activation or a password reset code). */
    public String lastCode() {
        return lastCode;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Thread.currentThread().join();
    }

    // ---- data files

    private void readEvents(Path file) throws IOException {
        for (String[] row : readCsv(file, "name")) {
            Event e = new Event();
            e.id = events.size() + 1;
            e.name = row[0];
            e.title = row[1];
            e.code = row[2];
            e.start = day(row[3]);
            e.end = day(row[4]);
            events.add(e);
        }
    }

    private void readBoosters(Path file) throws IOException {
        for (String[] row : readCsv(file, "code")) {
            boosters.put(row[0], Integer.parseInt(row[1]));
        }
    }

    /** Rows of a plain comma separated file, without blank lines and the header row. */
    private static List<String[]> readCsv(Path file, String firstHeader) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] cells = line.split(",", -1);
            for (int i = 0; i < cells.length; i++) {
                cells[i] = cells[i].trim();
            }
            if (!cells[0].equalsIgnoreCase(firstHeader)) {
                rows.add(cells);
            }
        }
        return rows;
    }

    private static Date day(String yyyyMmDd) {
        return Date.from(LocalDate.parse(yyyyMmDd).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            synchronized (this) {
                reply = route(ex);
            }
        } catch (Fail f) {
            reply = message(f.status, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = message(500, "Server error: " + e);
        }
        try {
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
            if (reply.session != null) {
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + reply.session + "; Path=/; HttpOnly");
            }
            ex.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        String[] p = path.replaceFirst("^/", "").split("/");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String body = readBody(ex.getRequestBody());
        String route = method + " " + path;

        switch (route) {
            case "POST /users":
                return register(userIn(body));
            case "POST /users/sign_in":
                return login(userIn(body));
            case "POST /users/activate":
                return activate(sessionUser(ex), userIn(body));
            case "POST /users/activation_code":
                return requestPersonalCode(sessionUser(ex));
            case "POST /users/password":
                return emailResetCode(userIn(body));
            case "PUT /users/password":
                return resetPassword(userIn(body));
            case "POST /devices":
                return createDevice(sessionUser(ex), deviceIn(body));
            case "POST /steps_blocks":
                return createStepsBlock(sessionUser(ex), blockIn(body));
            case "GET /steps_blocks":
                return listStepsBlocks(sessionUser(ex), query.get("from"));
            case "POST /qr":
                return analyzeQr(ex, body);
            case "GET /garmin/connect":
                return garminConnect(ex.getRequestURI().getRawQuery());
            case "GET /garmin/connected":
                return garminConnected(ex, query);
            case "POST /garmin/records":
                return garminRecord(body);
            default:
                break;
        }
        if (p.length == 2 && p[0].equals("users") && method.equals("PUT")) {
            return updateUser(sessionUser(ex), p[1], userIn(body));
        }
        if (p.length == 2 && p[0].equals("devices") && method.equals("PUT")) {
            return updateDevice(sessionUser(ex), p[1], deviceIn(body));
        }
        if (p.length == 2 && p[0].equals("devices") && method.equals("DELETE")) {
            return deleteDevice(sessionUser(ex), p[1]);
        }
        if (p.length == 3 && p[0].equals("events") && method.equals("GET") && p[2].equals("stats")) {
            return stats(event(p[1]));
        }
        if (p.length == 3 && p[0].equals("events") && method.equals("GET") && p[2].equals("rankings")) {
            return rankings(event(p[1]));
        }
        Maker maker = p.length >= 2 ? makers.get(p[0]) : null;
        if (maker != null) {
            String rest = path.substring(p[0].length() + 1);
            if (method.equals("POST") && rest.equals("/oauth/token")) {
                return maker.token(query.get("account"));
            }
            if (method.equals("GET") && rest.equals("/steps")) {
                return maker.steps(ex.getRequestHeaders().getFirst("Authorization"), query.get("from"));
            }
            if (method.equals("POST") && rest.equals("/records")) {
                return maker.record(body);
            }
        }
        throw new Fail(404, "Not found: " + method + " " + path);
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static JsonObject jsonBody(String body) {
        if (body.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement e = GSON.fromJson(body, JsonElement.class);
            if (e == null || !e.isJsonObject()) {
                throw new Fail(400, "A JSON object is expected");
            }
            return e.getAsJsonObject();
        } catch (RuntimeException e) {
            if (e instanceof Fail) {
                throw e;
            }
            throw new Fail(400, "Malformed JSON: " + e.getMessage());
        }
    }

    /** The member of a wrapper body, e.g. {"user":{...}}, read as the given class (never null). */
    private static <T> T member(String body, String name, Class<T> type) {
        JsonElement e = jsonBody(body).get(name);
        try {
            T value = e == null || e.isJsonNull() ? null : GSON.fromJson(e, type);
            return value != null ? value : GSON.fromJson("{}", type);
        } catch (RuntimeException ex) {
            throw new Fail(400, "Malformed " + name + ": " + ex.getMessage());
        }
    }

    private static UserIn userIn(String body) {
        return member(body, "user", UserIn.class);
    }

    private static DeviceIn deviceIn(String body) {
        return member(body, "device", DeviceIn.class);
    }

    private static StepsBlockIn blockIn(String body) {
        return member(body, "stepsBlock", StepsBlockIn.class);
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json", GSON.toJson(body));
    }

    private static Reply wrapped(String name, Object value) {
        JsonObject o = new JsonObject();
        o.add(name, GSON.toJsonTree(value));
        return json(200, o);
    }

    private static Reply message(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return json(status, o);
    }

    private static Reply empty() {
        return json(200, new JsonObject());
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html", "<!DOCTYPE html><html><head><title>" + title + "</title></head><body>"
                + body + "</body></html>");
    }

    private User sessionUserOrNull(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split("[;,]")) {
                    String cookie = part.trim();
                    if (cookie.startsWith(SESSION_COOKIE + "=")) {
                        String token = cookie.substring(SESSION_COOKIE.length() + 1).replace("\"", "");
                        User u = sessions.get(token);
                        if (u != null) {
                            return u;
                        }
                    }
                }
            }
        }
        return null;
    }

    private User sessionUser(HttpExchange ex) {
        User u = sessionUserOrNull(ex);
        if (u == null) {
            throw new Fail(401, "You need to sign in or sign up before continuing");
        }
        return u;
    }

    private void email(String to, String text) {
        System.out.println("EMAIL to " + to + ": " + text);
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    // ---- users

    private User userByEmail(String email) {
        for (User u : users) {
            if (email != null && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private static void checkPassword(String password, String confirmation) {
        if (password == null || password.length() < 6) {
            throw new Fail(422, "Password is too short (minimum is 6 characters)");
        }
        if (!password.equals(confirmation)) {
            throw new Fail(422, "Password confirmation doesn't match");
        }
    }

    private static void checkEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            throw new Fail(422, "Email can't be blank");
        }
        if (!email.trim().matches("[^@\\s]+@[^@\\s]+")) {
            throw new Fail(422, "Email is invalid");
        }
    }

    private static void applyProfile(User u, UserIn in) {
        if (in.firstName != null) u.firstName = in.firstName;
        if (in.lastName != null) u.lastName = in.lastName;
        if (in.companyName != null) u.companyName = in.companyName;
        if (in.jobTitle != null) u.jobTitle = in.jobTitle;
        if (in.group != null) u.group = in.group;
        if (in.nickName != null) u.nickName = in.nickName;
        if (in.country != null) u.country = in.country;
        if (in.countryCode2 != null) u.countryCode2 = in.countryCode2;
        if (in.metric != null) u.metric = in.metric;
    }

    private Reply signedIn(int status, User u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u);
        Reply r = wrapped("user", u);
        r.status = status;
        r.session = token;
        return r;
    }

    private Reply register(UserIn in) {
        checkEmail(in.email);
        if (userByEmail(in.email) != null) {
            throw new Fail(422, "Email has already been taken");
        }
        checkPassword(in.password, in.passwordConfirmation);
        User u = new User();
        u.id = nextUserId++;
        u.email = in.email.trim();
        u.password = in.password;
        applyProfile(u, in);
        users.add(u);
        return signedIn(201, u);
    }

    private Reply login(UserIn in) {
        User u = userByEmail(in.email);
        if (u == null || !u.password.equals(in.password)) {
            throw new Fail(422, "Invalid email or password");
        }
        return signedIn(200, u);
    }

    private Reply updateUser(User u, String id, UserIn in) {
        if (!id.equals(String.valueOf(u.id))) {
            throw new Fail(403, "You may only update your own account");
        }
        if (in.email != null && !in.email.trim().equalsIgnoreCase(u.email)) {
            checkEmail(in.email);
            if (userByEmail(in.email) != null) {
                throw new Fail(422, "Email has already been taken");
            }
        }
        if (in.password != null || in.passwordConfirmation != null) {
            checkPassword(in.password, in.passwordConfirmation);
            u.password = in.password;
        }
        if (in.email != null) {
            u.email = in.email.trim();
        }
        applyProfile(u, in);
        if (in.pairedDeviceId != null) {
            if (in.pairedDeviceId == 0 && in.pairedDevice == null) {
                u.pairedDevice = null;
            } else if (in.pairedDeviceId != 0) {
                Device d = deviceById(u, in.pairedDeviceId);
                if (d != null) {
                    u.pairedDevice = d;
                }
            }
        }
        return wrapped("user", u);
    }

    private Event eventByCode(String code) {
        for (Event e : events) {
            if (code != null && e.code.equalsIgnoreCase(code.trim())) {
                return e;
            }
        }
        return null;
    }

    private Reply activate(User u, UserIn in) {
        Event e = eventByCode(in.activationCode);
        if (e == null && u.personalCode != null && in.activationCode != null
                && u.personalCode.equalsIgnoreCase(in.activationCode.trim())) {
            e = events.get(0);
        }
        if (e == null) {
            throw new Fail(404, "Invalid activation code");
        }
        if (u.activeAttendance == null || u.activeAttendance.event != e) {
            Attendance a = new Attendance();
            a.id = nextAttendanceId++;
            a.event = e;
            u.activeAttendance = a;
        }
        return wrapped("user", u);
    }

    /** A personal code activates the user in the first event of the events file. */
    private Reply requestPersonalCode(User u) {
        if (u.personalCode == null) {
            u.personalCode = "P" + digits(7);
        }
        lastCode = u.personalCode;
        email(u.email, "Your personal activation code for " + events.get(0).title + " is " + u.personalCode);
        return empty();
    }

    private Reply emailResetCode(UserIn in) {
        User u = userByEmail(in.email);
        if (u == null) {
            throw new Fail(422, "Email not found");
        }
        u.resetCode = digits(6);
        lastCode = u.resetCode;
        email(u.email, "Your password reset code is " + u.resetCode);
        return empty();
    }

    private Reply resetPassword(UserIn in) {
        User u = userByEmail(in.email);
        if (u == null || u.resetCode == null || in.resetPasswordToken == null
                || !u.resetCode.equals(in.resetPasswordToken.trim())) {
            throw new Fail(422, "Reset code is invalid");
        }
        checkPassword(in.password, in.passwordConfirmation);
        u.password = in.password;
        u.resetCode = null;
        return empty();
    }

    // ---- devices

    private Device deviceById(User u, int id) {
        for (Device d : devices) {
            if (d.id == id && d.userId == u.id) {
                return d;
            }
        }
        return null;
    }

    /** "0" is the user's paired device. */
    private Device device(User u, String id) {
        try {
            int n = Integer.parseInt(id);
            return n == 0 ? u.pairedDevice : deviceById(u, n);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void applyDevice(Device d, DeviceIn in) {
        if (in.name != null) d.name = in.name;
        if (in.address != null) d.address = in.address;
        if (in.batteryPercent != null) d.batteryPercent = in.batteryPercent;
        if (in.lastSync != null) d.lastSync = in.lastSync;
        if (in.lastBatteryUpdate != null) d.lastBatteryUpdate = in.lastBatteryUpdate;
    }

    private Reply createDevice(User u, DeviceIn in) {
        Device d = new Device();
        d.id = nextDeviceId++;
        d.userId = u.id;
        applyDevice(d, in);
        devices.add(d);
        u.pairedDevice = d;
        return wrapped("device", d);
    }

    private Reply updateDevice(User u, String id, DeviceIn in) {
        Device d = device(u, id);
        if (d == null) {
            throw new Fail(404, "Device not found");
        }
        applyDevice(d, in);
        return wrapped("device", d);
    }

    /** Deleting "0" with no paired device still drops the Garmin link and answers a device with id 0. */
    private Reply deleteDevice(User u, String id) {
        Device d = device(u, id);
        if ("0".equals(id)) {
            u.garminLinked = false;
            if (d == null) {
                return wrapped("device", new Device());
            }
        }
        if (d == null) {
            throw new Fail(404, "Device not found");
        }
        devices.remove(d);
        if (u.pairedDevice == d) {
            u.pairedDevice = null;
        }
        return wrapped("device", d);
    }

    // ---- steps blocks

    private StepsBlock addBlock(User u, Date start, Integer count, Integer duration) {
        if (start == null) {
            throw new Fail(422, "Start can't be blank");
        }
        StepsBlock b = new StepsBlock();
        b.id = nextBlockId++;
        b.userId = u.id;
        b.start = start;
        b.count = count != null ? count : 0;
        b.duration = duration != null ? duration : 0;
        blocks.add(b);
        return b;
    }

    private Reply createStepsBlock(User u, StepsBlockIn in) {
        return wrapped("stepsBlock", addBlock(u, in.start, in.count, in.duration));
    }

    private Reply listStepsBlocks(User u, String from) {
        Date fromDate = null;
        if (from != null) {
            try {
                fromDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(from);
            } catch (ParseException e) {
                throw new Fail(400, "Invalid from date: " + from);
            }
        }
        List<StepsBlock> list = new ArrayList<>();
        for (StepsBlock b : blocks) {
            if (b.userId == u.id && (fromDate == null || !b.start.before(fromDate))) {
                list.add(b);
            }
        }
        list.sort(Comparator.comparing((StepsBlock b) -> b.start).thenComparingInt(b -> b.id));
        return wrapped("stepsBlocks", list);
    }

    /** The user's steps in [from, to); null bounds are open. */
    private int steps(User u, Date from, Date to) {
        int sum = 0;
        for (StepsBlock b : blocks) {
            if (b.userId == u.id && (from == null || !b.start.before(from)) && (to == null || b.start.before(to))) {
                sum += b.count;
            }
        }
        return sum;
    }

    // ---- events: statistics and rankings

    private Event event(String name) {
        for (Event e : events) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        throw new Fail(404, "Event not found");
    }

    /** The users whose active attendance is the event, most steps first (then by registration). */
    private List<User> ranked(Event e) {
        List<User> list = new ArrayList<>();
        for (User u : users) {
            if (u.activeAttendance != null && u.activeAttendance.event == e) {
                list.add(u);
            }
        }
        list.sort(Comparator.comparingInt((User u) -> -steps(u, null, null)).thenComparingInt(u -> u.id));
        return list;
    }

    private Reply stats(Event e) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date today = c.getTime();
        c.add(Calendar.DAY_OF_MONTH, -1);
        Date yesterday = c.getTime();

        List<User> attendees = ranked(e);
        Stat s = new Stat();
        s.id = e.id;
        int yesterdayTotal = 0;
        int champSteps = 0;
        for (User u : attendees) {
            s.totalSteps += steps(u, null, null);
            int y = steps(u, yesterday, today);
            yesterdayTotal += y;
            if (y > champSteps) {
                champSteps = y;
                s.ydayChamp = u.nickName;
            }
        }
        s.ydayavg = attendees.isEmpty() ? 0 : yesterdayTotal / attendees.size();
        s.eventStart = e.start;
        s.eventEnd = e.end;
        s.updatedAt = new Date();
        List<Stat> stats = new ArrayList<>();
        stats.add(s);
        return wrapped("stats", stats);
    }

    private Reply rankings(Event e) {
        List<Ranking> list = new ArrayList<>();
        for (User u : ranked(e)) {
            if (list.size() == TOP_RANKINGS) {
                break;
            }
            Ranking r = new Ranking();
            r.rank = list.size() + 1;
            r.countryCode2 = u.countryCode2;
            r.nickName = u.nickName;
            r.stepCount = steps(u, null, null);
            list.add(r);
        }
        return wrapped("rankings", list);
    }

    // ---- QR codes

    private Reply analyzeQr(HttpExchange ex, String body) {
        JsonElement codeElement = jsonBody(body).get("code");
        String code = codeElement == null || codeElement.isJsonNull() ? "" : codeElement.getAsString().trim();
        QrAnswer answer = new QrAnswer();
        if (code.equals("---RANK---")) {
            User u = sessionUser(ex);
            answer.rank = new Rank();
            answer.rank.total = steps(u, null, null);
            if (u.activeAttendance != null) {
                answer.rank.rank = ranked(u.activeAttendance.event).indexOf(u) + 1;
            }
            return json(200, answer);
        }
        Integer booster = boosters.get(code);
        if (booster == null) {
            throw new Fail(404, "Unknown code");
        }
        answer.booster = booster;
        return json(200, answer);
    }

    // ---- Garmin stand-in: link pages and the records feed

    private Reply garminConnect(String rawQuery) {
        // A single page with one link stands in for Garmin's sign-in and consent screens: no
        // Garmin credentials are asked for, and the incoming query string is carried unchanged
        // onto the link so that the next page still sees ?account.
        String href = "/garmin/connected" + (rawQuery != null ? "?" + rawQuery : "");
        return html("Garmin Connect", "<h1>Garmin Connect</h1><p>Link your Garmin account to the walking challenge.</p>"
                + "<p><a id=\"connect\" href=\"" + href.replace("&", "&amp;") + "\">Connect</a></p>");
    }

    /** Reaching this page ends the link; the user is known by the session cookie or ?account=email. */
    private Reply garminConnected(HttpExchange ex, Map<String, String> query) {
        // Unlike Garmin's flow, which links an account only after the user signs in to Garmin,
        // merely loading this page marks the user as linked, found first by the session cookie and
        // else by the account email; an unknown or missing account still gets the same success
        // page, with nothing changed.
        User u = sessionUserOrNull(ex);
        if (u == null) {
            u = userByEmail(query.get("account"));
        }
        if (u != null) {
            u.garminLinked = true;
        }
        return html("Connected", "<h1>Connected</h1><p>Your Garmin account is now connected.</p>");
    }

    /**
     * Stands in for Garmin's cloud pushing a user's steps: the record names the user by the app's
     * account email rather than by any Garmin identity, and it is stored as an ordinary steps
     * block exactly as if the app had posted it.
     */
    private Reply garminRecord(String body) {
        GarminRecord record;
        try {
            record = GSON.fromJson(jsonBody(body), GarminRecord.class);
        } catch (RuntimeException e) {
            throw new Fail(400, "Malformed record: " + e.getMessage());
        }
        User u = userByEmail(record.account);
        if (u == null) {
            throw new Fail(404, "Unknown account");
        }
        return wrapped("stepsBlock", addBlock(u, record.start, record.count, record.duration));
    }

    // ---- Fitbit and Jawbone stand-ins: sign-in and daily steps

    private static final class Maker {
        final Map<String, String> tokens = new HashMap<>();
        final Map<String, TreeMap<LocalDate, Integer>> records = new HashMap<>();

        Reply token(String account) {
            if (account == null || account.trim().isEmpty()) {
                throw new Fail(400, "account is required");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, account.trim());
            JsonObject o = new JsonObject();
            o.addProperty("access_token", token);
            return json(200, o);
        }

        Reply steps(String authorization, String from) {
            String account = authorization != null && authorization.startsWith("Bearer ")
                    ? tokens.get(authorization.substring(7).trim()) : null;
            if (account == null) {
                throw new Fail(401, "Invalid access token");
            }
            LocalDate fromDay = parseDay(from);
            LocalDate today = LocalDate.now();
            TreeMap<LocalDate, Integer> days = new TreeMap<>();
            TreeMap<LocalDate, Integer> held = records.get(account);
            if (held != null && !fromDay.isAfter(today)) {
                days.putAll(held.subMap(fromDay, true, today, true));
            }
            days.putIfAbsent(today, 0);
            List<DaySteps> list = new ArrayList<>();
            for (Map.Entry<LocalDate, Integer> day : days.entrySet()) {
                DaySteps d = new DaySteps();
                d.date = day.getKey().toString();
                d.steps = day.getValue();
                list.add(d);
            }
            return wrapped("days", list);
        }

        /**
         * Lets a test set an account's steps for one day directly, a way in that the maker's
         * public API does not offer, where steps come only from the wearer's tracker; a later
         * record for the same account and day replaces the earlier count in the TreeMap, and the
         * echoed body is the request object itself.
         */
        Reply record(String body) {
            JsonObject o = jsonBody(body);
            String account = o.has("account") ? o.get("account").getAsString().trim() : "";
            if (account.isEmpty() || !o.has("date") || !o.has("steps")) {
                throw new Fail(400, "account, date and steps are required");
            }
            LocalDate day = parseDay(o.get("date").getAsString());
            records.computeIfAbsent(account, a -> new TreeMap<>()).put(day, o.get("steps").getAsInt());
            return json(200, o);
        }

        private static LocalDate parseDay(String day) {
            try {
                return LocalDate.parse(day == null ? "" : day.trim());
            } catch (DateTimeParseException e) {
                throw new Fail(400, "Invalid date (yyyy-MM-dd): " + day);
            }
        }
    }

    // ---- state and JSON shapes (transient fields stay on the server)

    private static final class User {
        int id;
        String email;
        String firstName;
        String lastName;
        String companyName;
        String jobTitle;
        String group;
        String nickName;
        String country;
        String countryCode2;
        boolean metric;
        Device pairedDevice;
        Attendance activeAttendance;
        transient String password;
        transient String resetCode;
        transient String personalCode;
        transient boolean garminLinked;
    }

    /** What the app sends in {"user": ...}; absent members stay null (welcomeEvent is ignored). */
    private static final class UserIn {
        String email;
        String firstName;
        String lastName;
        String companyName;
        String jobTitle;
        String group;
        String nickName;
        String country;
        String countryCode2;
        Boolean metric;
        JsonObject pairedDevice;
        Integer pairedDeviceId;
        String password;
        String passwordConfirmation;
        String activationCode;
        String resetPasswordToken;
    }

    private static final class Event {
        int id;
        String name;
        String title;
        transient String code;
        transient Date start;
        transient Date end;
    }

    private static final class Attendance {
        int id;
        Event event;
    }

    private static final class Device {
        int id;
        String name;
        String address;
        int batteryPercent;
        Date lastSync;
        Date lastBatteryUpdate;
        transient int userId;
    }

    private static final class DeviceIn {
        String name;
        String address;
        Integer batteryPercent;
        Date lastSync;
        Date lastBatteryUpdate;
    }

    private static final class StepsBlock {
        int id;
        Date start;
        int count;
        int duration;
        transient int userId;
    }

    private static final class StepsBlockIn {
        Date start;
        Integer count;
        Integer duration;
    }

    private static final class GarminRecord {
        String account;
        Date start;
        Integer count;
        Integer duration;
    }

    private static final class Stat {
        int id;
        @SerializedName("totalsteps") int totalSteps;
        int ydayavg;
        @SerializedName("ydaychamp") String ydayChamp;
        @SerializedName("event_start") Date eventStart;
        @SerializedName("event_end") Date eventEnd;
        @SerializedName("updated_at") Date updatedAt;
    }

    private static final class Ranking {
        int rank;
        String countryCode2;
        String nickName;
        int stepCount;
    }

    private static final class Rank {
        int rank;
        int total;
    }

    private static final class QrAnswer {
        int booster;
        Rank rank;
    }

    private static final class DaySteps {
        String date;
        int steps;
    }

    private static final class Reply {
        int status;
        final String type;
        final String body;
        String session;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
