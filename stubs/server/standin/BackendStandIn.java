// Stand-in for the app's backend and the school-card (Iteko) service: a plain in-memory HTTP server on
// 127.0.0.1, for the tests and the start command only. Main base URL http://127.0.0.1:<port>/,
// Iteko base URL http://127.0.0.1:<port>/iteko/. State is kept as Gson JsonObjects whose keys are
// the DTO field names (ProfileDTO, ProfileTrackerDTO, MessageDTO, ...). The public methods below are the
// stand-in's own: the tests call them in-process to seed accounts and feed device-side data. Paths under
// standin/ do the same over HTTP for a stand-in run on its own (main); nothing in this repo calls them.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BackendStandIn {

    /** Monthly fee of an ACTIVATED tracker in userPayInfo (abonAmount). */
    static final float TRACKER_FEE = 150f;

    private final int port;
    private HttpServer server;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final Random random = new Random();
    private long seq = 1000;

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();          // phone -> last app SMS code
    private final List<Tracker> trackers = new ArrayList<>();              // bound (owner != null) and free devices
    private final Map<Long, byte[]> media = new HashMap<>();               // tracker message id -> audio or photo bytes
    private final Map<Long, JsonArray> guestSupport = new HashMap<>();     // not-authorized user id -> MessageDTOs
    private final Map<Long, Course> courses = new LinkedHashMap<>();
    private final List<JsonObject> students = new ArrayList<>();           // SchoolDTO
    private final List<JsonObject> sendedLessons = new ArrayList<>();      // SendedLessonDTO
    private final Map<String, JsonObject> iteko = new HashMap<>();         // phone -> {children, events, purchases, balance}
    private final Map<String, String> itekoTokens = new HashMap<>();       // phone -> last Iteko SMS token
    private final Map<Long, Long> boundWatches = new HashMap<>();          // watch trackerUid -> contractId
    private final List<String> requestUris = new ArrayList<>();            // path and query of each request, as an access log keeps them
    private double geoIpLatitude = 55.75;
    private double geoIpLongitude = 37.62;

    static final class Account {
        final JsonObject profile = new JsonObject();      // ProfileDTO keys except trackers / selectedTracker
        String password;
        Long selectedTrackerId;
        final JsonArray support = new JsonArray();        // MessageDTO
        final JsonArray notifications = new JsonArray();  // NotifyHistoryDTO
        final JsonArray payments = new JsonArray();       // PaymentsDTO as sent
        final JsonArray history = new JsonArray();        // HistoryViewDTO
        final JsonArray recurrent = new JsonArray();      // RecurrentPaymentsDTO
        final JsonArray pushTokens = new JsonArray();     // {platform, token}
        final JsonArray homeWifi = new JsonArray();       // HomeWifiStationsDTO
        final JsonArray isppRegistrations = new JsonArray(); // IsppRegistrationDTO
        JsonObject simUserData;                            // UserSimData
    }

    static final class Tracker {
        final JsonObject dto;                             // ProfileTrackerDTO keys
        Account owner;
        Long pausedAt;
        boolean corporateSim;
        final List<JsonObject> locations = new ArrayList<>(); // TrackerLocationDTO
        final JsonArray messages = new JsonArray();       // TrackerAnyMessageDTO
        final JsonArray sent = new JsonArray();           // what the app sent to the watch: {command, time, ...}

        Tracker(JsonObject dto) { this.dto = dto; }
        long id() { return dto.get("trackerId").getAsLong(); }
    }

    static final class Course {
        final JsonObject dto;                             // CoursesDTO without isActivate
        final JsonArray lessons;                          // {textLesson, audioLesson (Base64), codeWord}
        final byte[] banner;

        Course(JsonObject dto, JsonArray lessons, byte[] banner) {
            this.dto = dto;
            this.lessons = lessons;
            this.banner = banner;
        }
    }

    /** An answer with a non-2xx HTTP status. */
    static final class Http extends RuntimeException {
        final int status;

        Http(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Req {
        String method;
        String path;
        final Map<String, List<String>> params = new HashMap<>();
        String body = "";
        String key;

        String q(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String str(String name) {
            String value = q(name);
            if (value == null) throw new Http(400, "missing " + name);
            return value;
        }

        long num(String name) {
            try {
                return Long.parseLong(str(name).trim());
            } catch (NumberFormatException e) {
                throw new Http(400, "bad " + name);
            }
        }

        JsonElement json(String name) {
            return JsonParser.parseString(str(name));
        }

        JsonElement body() {
            return JsonParser.parseString(body);
        }
    }

    public BackendStandIn(int port) {
        this.port = port;
    }

    public BackendStandIn start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public String mainBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public String itekoBaseUrl() {
        return mainBaseUrl() + "iteko/";
    }

    public static void main(String[] args) throws InterruptedException {
        BackendStandIn standIn = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
        System.out.println("Backend stand-in on " + standIn.mainBaseUrl() + " (Iteko: " + standIn.itekoBaseUrl() + ")");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            Req req = read(exchange);
            // All request handling runs under one lock on this object, and the public seeding
            // methods are synchronized on it too. In-process test calls and HTTP requests
            // therefore never interleave their changes to the shared lists and maps.
            synchronized (this) {
                requestUris.add(exchange.getRequestURI().toString());
                answer = req.path.startsWith("iteko/") ? iteko(req, req.path.substring(6))
                        : req.path.startsWith("standin/") ? standin(req, req.path.substring(8))
                        : backend(req);
            }
        } catch (Http e) {
            status = e.status;
            answer = error(e.getMessage());
        } catch (IllegalArgumentException e) {
            status = 400;
            answer = error(String.valueOf(e));
        } catch (RuntimeException e) {
            status = 500;
            answer = error(String.valueOf(e));
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static Req read(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        while (path.startsWith("/")) path = path.substring(1);
        req.path = path;
        req.key = exchange.getRequestHeaders().getFirst("key");
        parseForm(exchange.getRequestURI().getRawQuery(), req.params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
            req.body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parseForm(req.body, req.params);
        return req;
    }

    private static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ------------------------------------------------------------------ main base

    private JsonElement backend(Req r) {
        String p = r.path;
        switch (p) {
            // -------- security
            case "security/startSession": {
                Account a = accountByPhone(r.str("login"));
                if (a == null || !a.password.equals(r.str("password"))) throw new Http(401, "wrong login or password");
                // Sessions are only ever added here. Nothing removes or expires one, so a session
                // id stays valid for as long as the server object lives.
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, a);
                return new JsonPrimitive(sid);
            }
            case "security/resetPassword": {
                String phone = r.q("mobilePhoneNumber") != null && !r.q("mobilePhoneNumber").isEmpty()
                        ? r.q("mobilePhoneNumber") : r.str("login");
                if (accountByPhone(phone) == null) throw new Http(404, "no account with this phone");
                // No SMS goes out. The four-digit code is only kept under the phone's digits,
                // where lastSmsCode and standin/smsCode read it. A new request replaces the
                // previous code.
                smsCodes.put(digits(phone), newCode());
                return new JsonObject();
            }
            case "security/setNewPassword": {
                String phone = r.q("mobilePhoneNumber") != null && !r.q("mobilePhoneNumber").isEmpty()
                        ? r.q("mobilePhoneNumber") : r.str("login");
                Account a = accountByPhone(phone);
                if (a == null) throw new Http(404, "no account with this phone");
                if (!r.str("code").equals(smsCodes.get(digits(phone)))) throw new Http(400, "wrong code");
                smsCodes.remove(digits(phone));
                a.password = r.str("newPassword");
                return new JsonObject();
            }
            case "security/isAvailableMobilePhoneNumber":
                return new JsonPrimitive(accountByPhone(r.str("mobilePhoneNumber")) == null);
            case "security/setDivisionCode": {
                Account a = session(r);
                simData(a).add("divisionCode", r.body());
                return new JsonObject();
            }
            case "security/isCorporateSim": {
                Account a = session(r);
                List<String> ids = r.params.get("deviceIds");
                boolean corporate = false;
                for (Tracker t : trackers)
                    if (t.owner == a && t.corporateSim && ids != null
                            && ids.contains(String.valueOf(t.dto.get("deviceId").getAsLong()))) corporate = true;
                return new JsonPrimitive(corporate);
            }
            case "security/getSimUserData":
                return simData(session(r));
            case "security/setNewSimUserData": {
                Account a = session(r);
                JsonObject data = r.body().getAsJsonObject();
                data.add("userId", a.profile.get("userId"));
                a.simUserData = data;
                a.profile.addProperty("isPassportDataRecord", true);
                return new JsonObject();
            }
            case "security/deleteSimUserData": {
                Account a = session(r);
                a.simUserData = null;
                a.profile.addProperty("isPassportDataRecord", false);
                return new JsonObject();
            }

            // -------- profile, no session
            case "profile/generateAndSendPasswordTo":
                smsCodes.put(digits(r.str("phoneNumber")), newCode());
                return new JsonObject();
            case "profile/registerUser": {
                String phone = r.str("phoneNumber");
                String code = smsCodes.get(digits(phone));
                if (code == null || !code.equals(r.str("pass"))) throw new Http(400, "wrong SMS code");
                if (accountByPhone(phone) != null) throw new Http(409, "phone already registered");
                smsCodes.remove(digits(phone));
                newAccount(phone, code, r.str("fio"), r.str("email"), "MOSCOW");
                return new JsonObject();
            }
        }

        if (p.equals("geo/ip")) {
            JsonObject o = new JsonObject();
            o.addProperty("latitude", geoIpLatitude);
            o.addProperty("longitude", geoIpLongitude);
            return o;
        }
        if (p.equals("support/getNotAuthorizedUserId")) {
            long id = nextId();
            guestSupport.put(id, new JsonArray());
            return new JsonPrimitive(id);
        }
        if (p.equals("support/getMyNotAuthorizedMessages"))
            return last(guestSupport.computeIfAbsent(r.num("userId"), k -> new JsonArray()), (int) r.num("count"));
        if (p.equals("support/sendNotAuthorizedQuestion"))
            return addMessage(guestSupport.computeIfAbsent(r.num("userId"), k -> new JsonArray()),
                    r.str("messageText"), "QUESTION");

        // Every path below this point needs a known sessionId query parameter. Without one,
        // session() answers 403 before any switch case runs.
        Account a = session(r);
        JsonObject pr = a.profile;
        switch (p) {
            case "profile/getProfile":
                return profileJson(a);
            case "profile/setProfileFio":
                pr.addProperty("fio", r.str("fio"));
                return new JsonObject();
            case "profile/setProfileEmail":
                pr.addProperty("email", r.str("email"));
                return new JsonObject();
            case "profile/setProfilePhoneNumber": {
                Account other = accountByPhone(r.str("phoneNumber"));
                if (other != null && other != a) throw new Http(409, "phone already registered");
                pr.addProperty("phoneNumber", r.str("phoneNumber"));
                return new JsonObject();
            }
            case "profile/setProfilePassword":
                if (!a.password.equals(r.str("oldPassword"))) throw new Http(400, "wrong old password");
                a.password = r.str("newPassword");
                return new JsonObject();
            case "profile/setProfileTimeZone":
                pr.addProperty("timeZone", r.str("tz"));
                return new JsonObject();
            case "profile/setNewHomeWifi": {
                JsonObject wifi = r.json("homeWifi").getAsJsonObject();
                removeWhere(a.homeWifi, "wifiId", wifi.get("wifiId"));
                a.homeWifi.add(wifi);
                return new JsonObject();
            }
            case "profile/registerNotificationToken":
            case "profile/deleteNotificationToken": {
                JsonObject token = new JsonObject();
                token.addProperty("platform", r.str("platform"));
                token.addProperty("token", r.str("token"));
                a.pushTokens.remove(token);
                if (p.equals("profile/registerNotificationToken")) a.pushTokens.add(token);
                return new JsonObject();
            }
            case "profile/getNotifyHistory":
                return a.notifications;
            case "profile/getHistoryByUserId": {
                JsonArray newestFirst = new JsonArray();
                for (int i = a.history.size() - 1; i >= 0; i--) newestFirst.add(a.history.get(i));
                return newestFirst;
            }
            case "profile/checkTinkoffPaymentInitService":
                return new JsonObject();
            case "profile/userPayInfo":
                return payInfo(a);
            case "profile/createPayment": {
                JsonObject pay = r.json("paymentsDTO").getAsJsonObject();
                long id = nextId();
                pay.addProperty("id", id);
                pay.add("userId", pr.get("userId"));
                if (!pay.has("success")) pay.addProperty("success", false);
                a.payments.add(pay);
                return new JsonPrimitive(id);
            }
            case "profile/updatePayment":
                return new JsonPrimitive(updatePayment(a, r.json("paymentsDTO").getAsJsonObject()));
            case "profile/discardPayment":
                if (!removeWhere(a.recurrent, "orderId", new JsonPrimitive(r.num("orderId"))))
                    throw new Http(404, "no such recurrent payment");
                return new JsonObject();
            case "profile/addNewOtherTracker":
                return addOtherTracker(a, r.str("phoneNumber"));
            case "profile/assignTracker":
                return assign(a, r.json("assignTrackerData").getAsJsonObject());
            case "profile/createPlaces": {
                JsonObject rule = r.json("walkRule").getAsJsonObject();
                rule.addProperty("id", nextId());
                if (rule.has("zones") && rule.get("zones").isJsonArray())
                    for (JsonElement zone : rule.getAsJsonArray("zones"))
                        if (zone.isJsonObject() && isNull(zone.getAsJsonObject().get("id")))
                            zone.getAsJsonObject().addProperty("id", nextId());
                pr.getAsJsonArray("walkRules").add(rule);
                return new JsonObject();
            }
            case "profile/removePlaces":
                if (!removeWhere(pr.getAsJsonArray("walkRules"), "id", new JsonPrimitive(r.num("walkRulesId"))))
                    throw new Http(404, "no such walk rule");
                return new JsonObject();
            case "profile/getTrackerMessages":
                return trackerByDevice(a, r.num("deviceId")).messages;
            case "profile/getFotoMessage":
            case "profile/getAudioMessage": {
                JsonObject m = message(a, r.num("messageId"));
                String flag = p.equals("profile/getAudioMessage") ? "isAudioPresent" : "isFotoPresent";
                if (!m.get(flag).getAsBoolean()) throw new Http(404, "message has no such content");
                return new JsonPrimitive(base64(media.get(r.num("messageId"))));
            }
            case "profile/deleteImageMessageId": {
                long id = r.num("messageId");
                message(a, id);
                for (Tracker t : trackers) if (t.owner == a) removeWhere(t.messages, "id", new JsonPrimitive(id));
                media.remove(id);
                return new JsonObject();
            }
            case "profile/sendAudioMessage": {
                JsonObject msg = r.body().getAsJsonObject();
                Tracker t = tracker(a, msg.get("trackerId").getAsLong());
                JsonObject sent = sent(t, "sendAudioMessage");
                sent.add("data", msg.get("data"));
                sent.add("fileExtension", msg.get("fileExtension"));
                return new JsonObject();
            }
            case "gps/getHistoryLocations": {
                Tracker t = tracker(a, r.num("trackerId"));
                long from = r.num("from"), till = r.num("till");
                JsonArray out = new JsonArray();
                for (JsonObject loc : t.locations) {
                    long time = loc.get("gpsTime").getAsLong();
                    if (time >= from && time <= till) out.add(loc);
                }
                return out;
            }
            case "support/getMyMessages":
                return last(a.support, (int) r.num("count"));
            case "support/sendQuestion":
                return addMessage(a.support, r.str("messageText"), "QUESTION");
            case "ispp/isppRegistration":
                return isppRegistration(a, r.json("isppData").getAsJsonObject());
            case "ispp/clearIsppTrackerData": {
                long id = r.num("trackerId");
                Tracker t = null;
                for (Tracker x : trackers)
                    if (x.owner == a && (x.id() == id || x.dto.get("deviceId").getAsLong() == id)) t = x;
                if (t == null) throw new Http(404, "no such tracker");
                for (String k : new String[]{"isppContractId", "isppContractBalance", "isppChildName",
                        "isppGroupName", "isppLastLocStatus"}) t.dto.remove(k);
                return new JsonObject();
            }
        }
        if (p.startsWith("school/")) return school(r, a, p.substring(7));
        // This catch-all runs only after the named profile cases miss. A profile/ path with a
        // trackerId parameter is looked up among the session account's trackers; a tracker of
        // another account gives 404.
        if (p.startsWith("profile/") && r.q("trackerId") != null) return trackerPath(r, a, tracker(a, r.num("trackerId")), p.substring(8));
        throw new Http(404, "unknown path " + p);
    }

    /** profile/ paths that act on one tracker of the session's account. */
    private JsonElement trackerPath(Req r, Account a, Tracker t, String p) {
        JsonObject d = t.dto;
        switch (p) {
            case "findObbevan":
            case "sendForcePlace":
            case "fotoMessageRequest":
            case "rebootTracker":
            case "shutdownTracker":
                sent(t, p);
                return new JsonObject();
            case "makeMonitoringCall":
                sent(t, p).addProperty("targetPhone", r.str("targetPhone"));
                return new JsonObject();
            case "sendTextMsg":
                sent(t, p).addProperty("textMsg", r.str("textMsg"));
                return new JsonObject();
            case "appLockRequest":
            case "appUnLockRequest":
                d.addProperty("dialingState", p.equals("appUnLockRequest"));
                sent(t, p);
                return new JsonObject();
            case "getLastTrackerLocaion":
                if (t.locations.isEmpty()) throw new Http(404, "no position yet");
                return t.locations.get(t.locations.size() - 1);
            case "setTrackerHeartsCount":
                d.addProperty("heartsCount", r.num("heartsCount"));
                return new JsonObject();
            case "setTrackerSoundProfile":
                d.addProperty("soundProfile", r.str("soundProfile"));
                return new JsonObject();
            case "setSelectedTracker":
                a.selectedTrackerId = t.id();
                return new JsonObject();
            case "pauseTracker":
                d.addProperty("status", "PAUSED");
                t.pausedAt = System.currentTimeMillis();
                return d;
            case "depauseTracker":
                d.addProperty("status", "ACTIVATED");
                t.pausedAt = null;
                return d;
            case "deactivateTracker":
                d.addProperty("status", "DEACTIVATED");
                if (t.pausedAt == null) t.pausedAt = System.currentTimeMillis();
                return new JsonObject();
            case "saveProfileTrackerUpdInterval":
                d.addProperty("gpsUpdateInterval", r.num("gpsUpdateInterval"));
                return new JsonObject();
            case "saveProfileTrackerTelBook":
                d.add("phoneBook", r.json("trackerPhoneBook"));
                return new JsonObject();
            case "saveProfileTrackerAlarms":
                d.add("alarms", r.json("alarms"));
                return new JsonObject();
            case "saveProfileTrackerPedo":
                d.addProperty("pedometerState", Boolean.parseBoolean(r.str("pedometerState")));
                return new JsonObject();
            case "saveProfileTrackerCNF":
                d.addProperty("color", r.str("trackerColor"));
                d.addProperty("name", r.str("trackerName"));
                d.addProperty("frame", r.str("trackerFrame"));
                return new JsonObject();
            case "setProfileTrackerPhoto": {
                JsonElement photo = r.body().getAsJsonObject().get("photo");
                d.add("image64x64", photo);
                d.add("image256x256", photo);
                d.add("imageOriginal", photo);
                d.addProperty("lastImageUpdated", System.currentTimeMillis());
                return new JsonObject();
            }
            case "clearProfileTrackerPhoto":
                d.remove("image64x64");
                d.remove("image256x256");
                d.remove("imageOriginal");
                d.addProperty("lastImageUpdated", System.currentTimeMillis());
                return new JsonObject();
        }
        throw new Http(404, "unknown path profile/" + p);
    }

    private JsonElement school(Req r, Account a, String p) {
        switch (p) {
            case "getAllCourses": {
                Tracker t = tracker(a, r.num("trackerId"));
                JsonArray out = new JsonArray();
                for (Course c : courses.values()) {
                    JsonObject dto = c.dto.deepCopy();
                    dto.addProperty("isActivate", student(t.id(), c.dto.get("idCourse").getAsLong()) != null);
                    out.add(dto);
                }
                return out;
            }
            case "getStudentByTrackerIdAndCourseId": {
                JsonObject s = student(tracker(a, r.num("trackerId")).id(), r.num("courseId"));
                if (s == null) throw new Http(404, "tracker is not a student of this course");
                return s;
            }
            case "studentToSchool": {
                JsonObject s = r.json("school").getAsJsonObject();
                long trackerId = tracker(a, s.get("trackerId").getAsLong()).id();
                long courseId = s.get("idCourse").getAsLong();
                course(courseId);
                JsonObject old = student(trackerId, courseId);
                if (old != null) students.remove(old);
                s.addProperty("id", nextId());
                s.add("userId", a.profile.get("userId"));
                s.addProperty("isActive", true);
                if (isNull(s.get("lessonCount"))) s.addProperty("lessonCount", 0);
                students.add(s);
                return new JsonObject();
            }
            case "deleteTrackerFromSchool": {
                JsonObject s = studentById(a, r.num("schoolId"));
                students.remove(s);
                sendedLessons.removeIf(l -> l.get("schoolId").equals(s.get("id")));
                return new JsonObject();
            }
            case "subscribeCourse":
                a.profile.addProperty("courseSub", true);
                return new JsonObject();
            case "getSendedLessons": {
                JsonObject s = student(tracker(a, r.num("trackerId")).id(), r.num("courseId"));
                JsonArray out = new JsonArray();
                if (s != null) for (JsonObject l : sendedLessons) if (l.get("schoolId").equals(s.get("id"))) out.add(l);
                return out;
            }
            case "getAudioByNumber": {
                Course c = course(r.num("courseId"));
                int number = (int) r.num("audioNumber");
                if (number < 1 || number > c.lessons.size()) throw new Http(404, "no such lesson");
                JsonObject lesson = c.lessons.get(number - 1).getAsJsonObject();
                JsonObject out = new JsonObject();
                out.addProperty("lessonCount", number);
                out.add("textLesson", lesson.get("textLesson"));
                out.add("courseId", c.dto.get("idCourse"));
                out.add("audioLesson", lesson.get("audioLesson"));
                return out;
            }
            case "setCompleteLesson": {
                long id = r.num("sendedId");
                for (JsonObject l : sendedLessons)
                    if (l.get("sendedId").getAsLong() == id) {
                        studentById(a, l.get("schoolId").getAsLong());
                        l.addProperty("isFinished", true);
                        return new JsonObject();
                    }
                throw new Http(404, "no such sent lesson");
            }
            case "getCourseBanner": {
                Course c = course(r.num("courseId"));
                if (c.banner == null) throw new Http(404, "course has no banner");
                return new JsonPrimitive(base64(c.banner));
            }
            case "reSendLessonMessageToTracker": {
                Tracker t = tracker(a, r.num("trackerId"));
                JsonObject sent = sent(t, "reSendLessonMessageToTracker");
                sent.addProperty("courseId", r.num("courseId"));
                sent.addProperty("lessonNumber", r.num("lessonNumber"));
                return new JsonObject();
            }
        }
        throw new Http(404, "unknown path school/" + p);
    }

    // ------------------------------------------------------------------ Iteko base

    private JsonElement iteko(Req r, String p) {
        // The key header is only checked for being present and non-empty. Its value is never
        // compared with anything.
        if (r.key == null || r.key.isEmpty()) throw new Http(403, "header key missing");
        String phone = digits(r.str("mobilePhone"));
        JsonObject data = iteko.get(phone);
        if (p.equals("getTokenByMobile")) {
            if (data == null) return itekoAnswer(1, "Номер телефона не зарегистрирован");
            // As with the app codes, no SMS is sent. The token is stored under the phone's digits
            // for lastItekoToken, and each call replaces the last one.
            itekoTokens.put(phone, newCode());
            return itekoAnswer(0, "SMS sent");
        }
        if (data == null || !r.str("token").equals(itekoTokens.get(phone))) return itekoAnswer(2, "Неверный токен");
        JsonObject out;
        switch (p) {
            case "getListInfoOfChildrens":
                out = itekoAnswer(0, "OK");
                out.add("items", data.getAsJsonArray("children"));
                return out;
            case "registrySmartWatch": {
                JsonObject child = child(data, r.num("contractId"));
                if (child == null) return itekoAnswer(3, "Договор не найден");
                long uid = r.num("trackerUid");
                if (boundWatches.containsKey(uid)) return itekoAnswer(4, "Часы уже привязаны");
                boundWatches.put(uid, r.num("contractId"));
                JsonObject card = new JsonObject();
                card.addProperty("cardPrintedNo", r.num("trackerID"));
                card.addProperty("cardNo", uid);
                card.addProperty("cardType", "Часы");
                card.addProperty("state", "активна");
                card.addProperty("lifeState", "выдана");
                JsonArray cards = new JsonArray();
                cards.add(card);
                if (child.has("cardInfo")) cards.addAll(child.getAsJsonArray("cardInfo"));
                child.add("cardInfo", cards);
                return itekoAnswer(0, "OK");
            }
            case "blockSmartWatch": {
                long uid = r.num("trackerUid");
                Long contract = boundWatches.get(uid);
                JsonObject child = contract == null ? null : child(data, contract);
                if (child == null) return itekoAnswer(5, "Часы не привязаны");
                boundWatches.remove(uid);
                for (JsonElement card : child.getAsJsonArray("cardInfo"))
                    if (card.getAsJsonObject().get("cardNo").getAsLong() == uid)
                        card.getAsJsonObject().addProperty("state", "заблокирована");
                return itekoAnswer(0, "OK");
            }
        }
        long contractId = r.num("contractId");
        if (child(data, contractId) == null) return itekoAnswer(3, "Договор не найден");
        String contract = String.valueOf(contractId);
        switch (p) {
            case "getBalance": {
                JsonObject balance = member(data, "balance").getAsJsonObject(contract);
                if (balance == null) {
                    balance = new JsonObject();
                    balance.addProperty("totalBalance", 0);
                    balance.addProperty("fallbackReserve", 0);
                    balance.addProperty("preordersReserve", 0);
                }
                out = itekoAnswer(0, "OK");
                out.add("item", balance);
                return out;
            }
            case "getEnterEvents":
            case "getPurchases": {
                boolean events = p.equals("getEnterEvents");
                JsonArray all = member(data, events ? "events" : "purchases").getAsJsonArray(contract);
                long from = r.num("startDate"), till = r.num("endDate");
                // The events path has no limit. For purchases, the limit counts the items already
                // taken, not the items scanned: with limit 2 and three purchases inside the range,
                // the first two in stored order are returned.
                long limit = events ? Long.MAX_VALUE : r.num("limit");
                long type = events ? 0 : r.num("transactionType");
                JsonArray items = new JsonArray();
                if (all != null)
                    for (JsonElement e : all) {
                        JsonObject o = e.getAsJsonObject();
                        // evtDateTime is in ms, orderDate in seconds; the bounds come in ms
                        long time = events ? o.get("evtDateTime").getAsLong() : o.get("orderDate").getAsLong() * 1000;
                        if (time < from || time > till || items.size() >= limit) continue;
                        if (type != 0 && o.get("transactionType").getAsLong() != type) continue;
                        items.add(o);
                    }
                out = itekoAnswer(0, "OK");
                out.add("items", items);
                return out;
            }
        }
        throw new Http(404, "unknown path iteko/" + p);
    }

    private static JsonObject itekoAnswer(int code, String description) {
        JsonObject result = new JsonObject();
        result.addProperty("resultCode", code);
        result.addProperty("description", description);
        JsonObject out = new JsonObject();
        out.add("result", result);
        return out;
    }

    private static JsonObject child(JsonObject data, long contractId) {
        for (JsonElement c : data.getAsJsonArray("children"))
            if (c.getAsJsonObject().get("contractID").getAsLong() == contractId) return c.getAsJsonObject();
        return null;
    }

    private static JsonObject member(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    // ------------------------------------------------------------------ standin/ paths

    private JsonElement standin(Req r, String p) {
        switch (p) {
            case "seedAccount":
                return seedAccount(r.body().getAsJsonObject());
            case "addTracker":
                return new JsonPrimitive(addTracker(r.q("phone"), r.body().getAsJsonObject()));
            case "smsCode":
                return nullable(lastSmsCode(r.str("phone")));
            case "itekoToken":
                return nullable(lastItekoToken(r.str("phone")));
            case "pushPosition":
                return new JsonPrimitive(pushPosition(r.num("trackerId"), r.body().getAsJsonObject()));
            case "pushMessage": {
                JsonObject b = r.body().getAsJsonObject();
                return new JsonPrimitive(pushTrackerMessage(r.num("trackerId"), bytes(b.get("audio")),
                        bytes(b.get("foto")), isNull(b.get("text")) ? null : b.get("text").getAsString()));
            }
            case "supportAnswer":
                if (r.q("userId") != null) return addNotAuthorizedSupportAnswer(r.num("userId"), r.str("text"));
                return addSupportAnswer(r.q("sessionId") != null ? phoneOfSession(r.str("sessionId")) : r.str("phone"),
                        r.str("text"));
            case "notification":
                return addNotification(r.str("phone"), r.str("type"), r.str("msgText"));
            case "iteko":
                setItekoData(r.str("phone"), r.body().getAsJsonObject());
                return new JsonObject();
            case "corporateSim":
                setCorporateSim(r.num("trackerId"), !"false".equals(r.q("corporate")));
                return new JsonObject();
            case "geoIp":
                setGeoIp(Double.parseDouble(r.str("latitude")), Double.parseDouble(r.str("longitude")));
                return new JsonObject();
            case "addCourse": {
                JsonObject b = r.body().getAsJsonObject();
                return new JsonPrimitive(addCourse(b.getAsJsonObject("course"), b.getAsJsonArray("lessons"),
                        bytes(b.get("banner"))));
            }
            case "sendLesson":
                return sendLesson(r.num("trackerId"), r.num("courseId"));
            case "account":
                return account(r.q("sessionId") != null ? phoneOfSession(r.str("sessionId")) : r.str("phone"));
            case "sent":
                return sentToTracker(r.num("trackerId"));
        }
        throw new Http(404, "unknown path standin/" + p);
    }

    // ------------------------------------------------------------------ stand-in API for tests

    /**
     * Seeds an account. Keys: phone, password, fio, email, timeZone (TimeZone name, default MOSCOW), any other
     * ProfileDTO key (e.g. prfBalance, courseSubPrice), trackers: [ProfileTrackerDTO keys]. The first tracker
     * becomes the selected one. Returns {userId, profileId, trackerIds: [...], deviceIds: [...]}.
     */
    public synchronized JsonObject seedAccount(JsonObject spec) {
        String phone = spec.get("phone").getAsString();
        Account a = newAccount(phone, spec.get("password").getAsString(), text(spec, "fio"), text(spec, "email"),
                spec.has("timeZone") ? spec.get("timeZone").getAsString() : "MOSCOW");
        for (Map.Entry<String, JsonElement> e : spec.entrySet())
            if (!e.getKey().equals("phone") && !e.getKey().equals("password") && !e.getKey().equals("trackers"))
                a.profile.add(e.getKey(), e.getValue());
        JsonObject out = new JsonObject();
        out.add("userId", a.profile.get("userId"));
        out.add("profileId", a.profile.get("id"));
        JsonArray ids = new JsonArray(), deviceIds = new JsonArray();
        if (spec.has("trackers"))
            for (JsonElement t : spec.getAsJsonArray("trackers")) {
                long id = addTracker(phone, t.getAsJsonObject());
                ids.add(id);
                deviceIds.add(trackerById(id).dto.get("deviceId"));
            }
        out.add("trackerIds", ids);
        out.add("deviceIds", deviceIds);
        return out;
    }

    /** Seeds an account without trackers; returns its userId. */
    public synchronized long addAccount(String phone, String password, String fio, String email, String timeZone) {
        return newAccount(phone, password, fio, email, timeZone).profile.get("userId").getAsLong();
    }

    /**
     * Adds a tracker (ProfileTrackerDTO keys; missing ones get defaults, trackerId/deviceId new ids) to the
     * account with this phone; phone null = a free device, bound later by profile/assignTracker (its
     * mobilePhoneNumber is the key fob id) or profile/addNewOtherTracker (its mobilePhoneNumber). Returns trackerId.
     */
    public synchronized long addTracker(String phone, JsonObject tracker) {
        Account owner = null;
        if (phone != null) {
            owner = accountByPhone(phone);
            if (owner == null) throw new IllegalArgumentException("no account with phone " + phone);
        }
        Tracker t = new Tracker(withDefaults(tracker.deepCopy()));
        bind(t, owner);
        trackers.add(t);
        return t.id();
    }

    /** Binds a tracker to an account (null: none); the first one bound to an account with none selected becomes its selected one. */
    private static void bind(Tracker t, Account owner) {
        t.owner = owner;
        if (owner != null && owner.selectedTrackerId == null) owner.selectedTrackerId = t.id();
    }

    /** Last code sent by SMS to this phone by profile/generateAndSendPasswordTo or security/resetPassword. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(digits(phone));
    }

    /** Last Iteko token sent by SMS to this phone by getTokenByMobile. */
    public synchronized String lastItekoToken(String phone) {
        return itekoTokens.get(digits(phone));
    }

    /** Stores a position (TrackerLocationDTO keys; gpsTime defaults to now). Returns its id. */
    public synchronized long pushPosition(long trackerId, JsonObject location) {
        Tracker t = trackerById(trackerId);
        JsonObject loc = location.deepCopy();
        long id = nextId();
        loc.addProperty("id", id);
        loc.addProperty("trackerId", trackerId);
        loc.add("deviceId", t.dto.get("deviceId"));
        long now = System.currentTimeMillis();
        if (isNull(loc.get("gpsTime"))) loc.addProperty("gpsTime", now);
        if (isNull(loc.get("storeTime"))) loc.addProperty("storeTime", now);
        if (isNull(loc.get("dataComeTimestamp"))) loc.addProperty("dataComeTimestamp", now);
        if (!isNull(loc.get("batteryCharge"))) t.dto.add("batteryLevel", loc.get("batteryCharge"));
        t.locations.add(loc);
        t.locations.sort((x, y) -> Long.compare(x.get("gpsTime").getAsLong(), y.get("gpsTime").getAsLong()));
        return id;
    }

    public synchronized long pushPosition(long trackerId, double latitude, double longitude, long gpsTime) {
        JsonObject loc = new JsonObject();
        loc.addProperty("gpsLatitude", latitude);
        loc.addProperty("gpsLongitude", longitude);
        loc.addProperty("gpsTime", gpsTime);
        return pushPosition(trackerId, loc);
    }

    /** Stores a message from the watch (audio and/or photo bytes, or text); returns its id. */
    public synchronized long pushTrackerMessage(long trackerId, byte[] audio, byte[] foto, String text) {
        Tracker t = trackerById(trackerId);
        long id = nextId();
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("timestamp", System.currentTimeMillis());
        m.addProperty("isAudioPresent", audio != null);
        // When both audio and photo bytes are given, only the audio is kept in media and only
        // isAudioPresent is true. A photo counts only when no audio is given.
        m.addProperty("isFotoPresent", audio == null && foto != null);
        if (text != null) m.addProperty("text", text);
        if (audio != null || foto != null) media.put(id, audio != null ? audio : foto);
        t.messages.add(m);
        return id;
    }

    /** Adds a support answer to the account with this phone; returns the MessageDTO. */
    public synchronized JsonObject addSupportAnswer(String phone, String text) {
        return addMessage(requireAccount(phone).support, text, "ANSWER");
    }

    /** Adds a support answer for a not-authorized user id (support/getNotAuthorizedUserId). */
    public synchronized JsonObject addNotAuthorizedSupportAnswer(long userId, String text) {
        return addMessage(guestSupport.computeIfAbsent(userId, k -> new JsonArray()), text, "ANSWER");
    }

    /** Adds a NotifyHistoryDTO (type = NotificationType name) to the account; returns it. */
    public synchronized JsonObject addNotification(String phone, String type, String msgText) {
        JsonObject n = new JsonObject();
        n.addProperty("type", type);
        n.addProperty("msgText", msgText);
        n.addProperty("timeStamp", System.currentTimeMillis());
        requireAccount(phone).notifications.add(n);
        return n;
    }

    /**
     * Sets the Iteko data of a parent phone: {children: [ItekoChild], events: {"contractId": [ItekoEvent]},
     * purchases: {"contractId": [ItekoPurchase]}, balance: {"contractId": ItekoBalanceInfo}}.
     */
    public synchronized void setItekoData(String phone, JsonObject data) {
        JsonObject copy = data.deepCopy();
        if (!copy.has("children")) copy.add("children", new JsonArray());
        iteko.put(digits(phone), copy);
    }

    public synchronized void setCorporateSim(long trackerId, boolean corporate) {
        trackerById(trackerId).corporateSim = corporate;
    }

    /** The point geo/ip answers. */
    public synchronized void setGeoIp(double latitude, double longitude) {
        geoIpLatitude = latitude;
        geoIpLongitude = longitude;
    }

    /**
     * Adds a course (CoursesDTO keys; idCourse new if missing) with its lessons
     * ([{textLesson, audioLesson: Base64, codeWord}], lesson n = audioNumber n) and banner; returns idCourse.
     */
    public synchronized long addCourse(JsonObject course, JsonArray lessons, byte[] banner) {
        JsonObject dto = course.deepCopy();
        long id = idOf(dto, "idCourse");
        dto.remove("isActivate");
        courses.put(id, new Course(dto, lessons == null ? new JsonArray() : lessons.deepCopy(), banner));
        return id;
    }

    /** Sends the next lesson of the course to a student tracker (server schedule); returns the SendedLessonDTO. */
    public synchronized JsonObject sendLesson(long trackerId, long courseId) {
        Course c = course(courseId);
        JsonObject s = student(trackerId, courseId);
        if (s == null) throw new IllegalArgumentException("tracker " + trackerId + " is not a student of " + courseId);
        int number = s.get("lessonCount").getAsInt() + 1;
        if (number > c.lessons.size()) throw new IllegalArgumentException("course has no lesson " + number);
        JsonObject lesson = c.lessons.get(number - 1).getAsJsonObject();
        long now = System.currentTimeMillis();
        JsonObject l = new JsonObject();
        l.addProperty("sendedId", nextId());
        l.addProperty("courseId", courseId);
        l.add("schoolId", s.get("id"));
        l.addProperty("lessonNumber", number);
        l.add("codeWord", lesson.get("codeWord"));
        l.addProperty("sendTime", now);
        l.add("textLesson", lesson.get("textLesson"));
        l.addProperty("isFinished", false);
        sendedLessons.add(l);
        s.addProperty("lessonCount", number);
        s.addProperty("lastGetLessonDate", now);
        s.addProperty("lastLesson", String.valueOf(number));
        return l;
    }

    /** The account with this phone: {profile (as getProfile), password, support, notifications, payments, ...}. */
    public synchronized JsonObject account(String phone) {
        Account a = requireAccount(phone);
        JsonObject o = new JsonObject();
        o.add("profile", profileJson(a));
        o.addProperty("password", a.password);
        o.add("support", a.support);
        o.add("notifications", a.notifications);
        o.add("payments", a.payments);
        o.add("history", a.history);
        o.add("recurrent", a.recurrent);
        o.add("pushTokens", a.pushTokens);
        o.add("homeWifi", a.homeWifi);
        o.add("isppRegistrations", a.isppRegistrations);
        o.add("simUserData", a.simUserData);
        return o.deepCopy();
    }

    /** The account as profile/getProfile answers it (ProfileDTO keys). */
    public synchronized JsonObject profile(String phone) {
        return profileJson(requireAccount(phone)).deepCopy();
    }

    /** What the app sent to this watch, oldest first: [{command, time, ...its parameters}]. */
    public synchronized JsonArray sentToTracker(long trackerId) {
        return trackerById(trackerId).sent.deepCopy();
    }

    /** Path and query of every request so far, oldest first (what a server's access log records). */
    public synchronized List<String> requestUris() {
        return new ArrayList<>(requestUris);
    }

    /** Phone (login) of the account a session belongs to, or null. */
    public synchronized String phoneOfSession(String sessionId) {
        Account a = sessions.get(sessionId);
        return a == null ? null : a.profile.get("phoneNumber").getAsString();
    }

    // ------------------------------------------------------------------ state helpers

    private long nextId() {
        // One counter, starting after 1000, numbers accounts, profiles, trackers, devices,
        // messages, positions, payments, rules, students and sent lessons alike. The first
        // generated id is therefore 1001.
        return ++seq;
    }

    /** The id under key, assigned when missing; a given id moves the counter past it. */
    private long idOf(JsonObject o, String key) {
        if (isNull(o.get(key))) o.addProperty(key, nextId());
        long id = o.get(key).getAsLong();
        // A given id lifts the counter past itself. Seeding trackerId 5000 while seq is 1003 sets
        // seq to 5000, so the next generated id is 5001. A given id lower than seq leaves seq as
        // it is.
        seq = Math.max(seq, id);
        return id;
    }

    private String newCode() {
        return String.format("%04d", random.nextInt(10000));
    }

    private static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    private Account newAccount(String phone, String password, String fio, String email, String timeZone) {
        if (accountByPhone(phone) != null) throw new IllegalArgumentException("phone already registered: " + phone);
        Account a = new Account();
        a.password = password;
        JsonObject p = a.profile;
        p.addProperty("id", nextId());
        p.addProperty("userId", nextId());
        p.add("walkRules", new JsonArray());
        p.addProperty("timeZone", timeZone);
        p.addProperty("fio", fio);
        p.addProperty("phoneNumber", phone);
        p.addProperty("email", email);
        p.add("addresses", new JsonArray());
        p.addProperty("monitoringCallAgreementAccepted", false);
        p.addProperty("prfBalance", 0);
        p.addProperty("courseSubPrice", 0);
        p.addProperty("courseSub", false);
        p.addProperty("prfBonus", 0);
        p.addProperty("isPassportDataRecord", false);
        accounts.add(a);
        return a;
    }

    private JsonObject withDefaults(JsonObject t) {
        idOf(t, "trackerId");
        idOf(t, "deviceId");
        put(t, "name", new JsonPrimitive("Трекер " + t.get("trackerId").getAsLong()));
        put(t, "color", new JsonPrimitive("GREEN"));
        put(t, "soundProfile", new JsonPrimitive("VIBRATION_AND_RING"));
        put(t, "heartsCount", new JsonPrimitive(0));
        put(t, "pedometerState", new JsonPrimitive(false));
        put(t, "model", new JsonPrimitive("OBBEVAN_X"));
        put(t, "frame", new JsonPrimitive("SIMPLE"));
        put(t, "alarms", new JsonArray());
        put(t, "silensTime", new JsonArray());
        put(t, "updateInterval", new JsonPrimitive(60));
        put(t, "gpsUpdateInterval", new JsonPrimitive(60));
        put(t, "batteryLevel", new JsonPrimitive(100));
        put(t, "stepsCount", new JsonPrimitive(0));
        put(t, "status", new JsonPrimitive("ACTIVATED"));
        JsonObject notifications = new JsonObject();
        notifications.addProperty("braceletTakeoffPushNotificationEnabled", true);
        put(t, "notificationsSettings", notifications);
        put(t, "phoneBook", new JsonArray());
        put(t, "dialingState", new JsonPrimitive(true));
        return t;
    }

    private static void put(JsonObject o, String key, JsonElement value) {
        if (isNull(o.get(key))) o.add(key, value);
    }

    private Account accountByPhone(String phone) {
        for (Account a : accounts)
            if (digits(a.profile.get("phoneNumber").getAsString()).equals(digits(phone))) return a;
        return null;
    }

    private Account requireAccount(String phone) {
        Account a = phone == null ? null : accountByPhone(phone);
        if (a == null) throw new IllegalArgumentException("no account with phone " + phone);
        return a;
    }

    private Account session(Req r) {
        Account a = sessions.get(r.q("sessionId"));
        if (a == null) throw new Http(403, "unknown session");
        return a;
    }

    private Tracker trackerById(long trackerId) {
        for (Tracker t : trackers) if (t.id() == trackerId) return t;
        throw new IllegalArgumentException("no tracker " + trackerId);
    }

    private Tracker tracker(Account a, long trackerId) {
        for (Tracker t : trackers) if (t.owner == a && t.id() == trackerId) return t;
        throw new Http(404, "no tracker " + trackerId + " in this account");
    }

    private Tracker trackerByDevice(Account a, long deviceId) {
        for (Tracker t : trackers) if (t.owner == a && t.dto.get("deviceId").getAsLong() == deviceId) return t;
        throw new Http(404, "no device " + deviceId + " in this account");
    }

    private JsonObject message(Account a, long messageId) {
        for (Tracker t : trackers)
            if (t.owner == a)
                for (JsonElement m : t.messages)
                    if (m.getAsJsonObject().get("id").getAsLong() == messageId) return m.getAsJsonObject();
        throw new Http(404, "no message " + messageId);
    }

    private JsonObject profileJson(Account a) {
        JsonObject p = a.profile.deepCopy();
        JsonArray list = new JsonArray();
        JsonElement selected = JsonNull.INSTANCE;
        for (Tracker t : trackers)
            if (t.owner == a) {
                list.add(t.dto);
                if (a.selectedTrackerId != null && t.id() == a.selectedTrackerId) selected = t.dto;
            }
        p.add("trackers", list);
        p.add("selectedTracker", selected);
        return p;
    }

    private JsonObject sent(Tracker t, String command) {
        JsonObject o = new JsonObject();
        o.addProperty("command", command);
        o.addProperty("time", System.currentTimeMillis());
        t.sent.add(o);
        return o;
    }

    private JsonObject simData(Account a) {
        if (a.simUserData == null) {
            a.simUserData = new JsonObject();
            a.simUserData.add("userId", a.profile.get("userId"));
        }
        return a.simUserData;
    }

    private JsonObject addMessage(JsonArray into, String text, String type) {
        JsonObject m = new JsonObject();
        m.addProperty("text", text);
        m.addProperty("createdTimestamp", System.currentTimeMillis());
        m.addProperty("type", type);
        into.add(m);
        return m;
    }

    private static JsonArray last(JsonArray all, int count) {
        JsonArray out = new JsonArray();
        // Returns the last count entries in their stored order. With five messages and count 2,
        // indexes 3 and 4 are returned; with count 10, all five are.
        for (int i = Math.max(0, all.size() - count); i < all.size(); i++) out.add(all.get(i));
        return out;
    }

    private JsonElement addOtherTracker(Account a, String phone) {
        Tracker free = null;
        for (Tracker t : trackers) {
            JsonElement number = t.dto.get("mobilePhoneNumber");
            if (isNull(number) || !digits(number.getAsString()).equals(digits(phone))) continue;
            if (t.owner != null && !"DEACTIVATED".equals(t.dto.get("status").getAsString()))
                throw new Http(400, "tracker with this number is already activated");
            if (t.owner == null) free = t;
        }
        if (free == null) {
            JsonObject dto = new JsonObject();
            dto.addProperty("mobilePhoneNumber", phone);
            dto.addProperty("model", "OTHERS");
            free = new Tracker(withDefaults(dto));
            trackers.add(free);
        }
        bind(free, a);
        free.dto.addProperty("status", "ACTIVATED");
        return new JsonObject();
    }

    private JsonElement assign(Account a, JsonObject data) {
        String fobId = data.get("mobilePhoneNumber").getAsString();
        JsonObject out = new JsonObject();
        Tracker found = null;
        for (Tracker t : trackers)
            if (t.owner == null && fobId.equals(text(t.dto, "mobilePhoneNumber"))
                    && (isNull(t.dto.get("pinCode")) || t.dto.get("pinCode").getAsString().equals(text(data, "pinCode"))))
                found = t;
        if (found == null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 1);
            out.addProperty("status", "error");
            out.add("error", error);
            return out;
        }
        bind(found, a);
        found.dto.remove("pinCode");
        found.dto.addProperty("status", "ACTIVATED");
        out.addProperty("status", "ok");
        out.addProperty("trackerId", found.id());
        return out;
    }

    private long updatePayment(Account a, JsonObject update) {
        long id = update.get("id").getAsLong();
        JsonObject pay = null;
        for (JsonElement e : a.payments) if (e.getAsJsonObject().get("id").getAsLong() == id) pay = e.getAsJsonObject();
        if (pay == null) throw new Http(404, "no payment " + id);
        boolean wasPaid = pay.get("success").getAsBoolean();
        for (Map.Entry<String, JsonElement> e : update.entrySet()) pay.add(e.getKey(), e.getValue());
        // The balance is credited only on the first change of success from false to true, using
        // the amount the app sent. No card service is consulted. With prfBalance 0 and amount 150,
        // the balance becomes 150 and one history row shows 150 and 150.
        if (!wasPaid && pay.get("success").getAsBoolean()) {
            BigDecimal amount = pay.get("amount").getAsBigDecimal();
            BigDecimal balance = a.profile.get("prfBalance").getAsBigDecimal().add(amount);
            a.profile.addProperty("prfBalance", balance);
            JsonObject h = new JsonObject();
            h.addProperty("operationFormat", "Пополнение");
            h.addProperty("operationDate", new SimpleDateFormat("dd/MM/yyyy hh:mm").format(new Date()));
            h.addProperty("operationSumm", amount.toPlainString());
            h.addProperty("operationBalance", balance.toPlainString());
            a.history.add(h);
            if (pay.has("reccurent") && pay.get("reccurent").getAsBoolean() && !isNull(pay.get("rebillId"))) {
                JsonObject rec = new JsonObject();
                rec.add("amount", pay.get("amount"));
                String rebill = pay.get("rebillId").getAsString();
                // Only the last four characters of rebillId are shown: "ABCDEFG" gives "****
                // DEFG", and a shorter id is shown whole.
                rec.addProperty("pan", "**** " + rebill.substring(Math.max(0, rebill.length() - 4)));
                rec.addProperty("orderId", id);
                a.recurrent.add(rec);
            }
        }
        return id;
    }

    private JsonObject payInfo(Account a) {
        JsonObject o = new JsonObject();
        o.add("userBalance", a.profile.get("prfBalance"));
        JsonArray list = new JsonArray();
        float total = 0;
        for (Tracker t : trackers)
            if (t.owner == a) {
                String status = t.dto.get("status").getAsString();
                // Only ACTIVATED trackers carry TRACKER_FEE; paused and deactivated rows show 0.
                // Two activated trackers and one paused tracker give a telematicSumm of 300.
                float fee = "ACTIVATED".equals(status) ? TRACKER_FEE : 0f;
                total += fee;
                JsonObject row = new JsonObject();
                row.add("trackerId", t.dto.get("trackerId"));
                row.add("trackerName", t.dto.get("name"));
                row.addProperty("abonAmount", fee);
                row.addProperty("trackerStatus", status);
                row.addProperty("pauseStatusTimestamp", t.pausedAt);
                list.add(row);
            }
        o.addProperty("telematicSumm", total);
        o.add("trackersPayInfoDTOS", list);
        Calendar charge = Calendar.getInstance();
        charge.set(Calendar.DAY_OF_MONTH, 1);
        charge.set(Calendar.HOUR_OF_DAY, 0);
        charge.set(Calendar.MINUTE, 0);
        charge.set(Calendar.SECOND, 0);
        charge.set(Calendar.MILLISECOND, 0);
        // Moving to the first day of the month before adding one month gives local midnight on the
        // 1st of the next month. For example, on 15 March it gives 1 April 00:00, and the
        // day-of-month rollover can never skip a month.
        charge.add(Calendar.MONTH, 1);
        o.addProperty("dateOfCharge", charge.getTimeInMillis());
        o.add("recurrentPaymentsDTOS", a.recurrent);
        return o;
    }

    private JsonElement isppRegistration(Account a, JsonObject data) {
        a.isppRegistrations.add(data);
        if (!isNull(data.get("token"))) a.profile.add("isppToken", data.get("token"));
        if (!isNull(data.get("login"))) a.profile.add("isppLoginPhone", data.get("login"));
        if (isNull(data.get("trackerId"))) return new JsonObject();
        Tracker t = trackerByDevice(a, data.get("trackerId").getAsLong());
        long contractId = data.get("contractID").getAsLong();
        t.dto.addProperty("isppContractId", contractId);
        t.dto.addProperty("isppChildName", text(data, "firsName") + " " + text(data, "secondName"));
        if (!isNull(data.get("trackerUid"))) t.dto.add("trackerUID", data.get("trackerUid"));
        for (Map.Entry<String, JsonObject> e : iteko.entrySet()) {
            JsonObject child = child(e.getValue(), contractId);
            if (child == null) continue;
            t.dto.add("isppGroupName", child.get("groupName"));
            JsonObject balance = member(e.getValue(), "balance").getAsJsonObject(String.valueOf(contractId));
            if (balance != null)
                t.dto.addProperty("isppContractBalance",
                        balance.get("totalBalance").getAsBigDecimal().movePointLeft(2));
        }
        return new JsonObject();
    }

    private Course course(long courseId) {
        Course c = courses.get(courseId);
        if (c == null) throw new Http(404, "no course " + courseId);
        return c;
    }

    private JsonObject student(long trackerId, long courseId) {
        for (JsonObject s : students)
            if (s.get("trackerId").getAsLong() == trackerId && s.get("idCourse").getAsLong() == courseId) return s;
        return null;
    }

    private JsonObject studentById(Account a, long schoolId) {
        for (JsonObject s : students)
            if (s.get("id").getAsLong() == schoolId && s.get("userId").equals(a.profile.get("userId"))) return s;
        throw new Http(404, "no school record " + schoolId);
    }

    private static boolean removeWhere(JsonArray array, String key, JsonElement value) {
        boolean removed = false;
        for (Iterator<JsonElement> it = array.iterator(); it.hasNext(); ) {
            JsonElement e = it.next();
            // Numbers are compared by value through sameValue. An id stored as 1005 therefore
            // matches a query value parsed as 1005, even when the JSON forms differ, such as 1005
            // and 1005.0.
            if (e.isJsonObject() && value != null && sameValue(e.getAsJsonObject().get(key), value)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private static boolean sameValue(JsonElement a, JsonElement b) {
        if (isNull(a) || isNull(b)) return false;
        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.isJsonPrimitive())
            return a.getAsBigDecimal().compareTo(b.getAsBigDecimal()) == 0;
        return a.equals(b);
    }

    private static boolean isNull(JsonElement e) {
        return e == null || e.isJsonNull();
    }

    private static String text(JsonObject o, String key) {
        return isNull(o.get(key)) ? null : o.get(key).getAsString();
    }

    private static JsonElement nullable(String s) {
        return s == null ? JsonNull.INSTANCE : new JsonPrimitive(s);
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] bytes(JsonElement base64) {
        return isNull(base64) ? null : Base64.getDecoder().decode(base64.getAsString());
    }
}
