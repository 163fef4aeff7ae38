/*
 * STAND-IN for the product's backend server pc-server2 (http://api-host.example:8080/pc-server2/),
 * which can't be had: a working replacement written from the app's calls (server/ServerRequests,
 * IconFetcher and the code that reads each reply). State lives in memory; every answer is computed
 * from it. Licences are always refused (licence 0), and usage sessions and icons, which no code of
 * the app uploads, are put in through Java calls (addSession, putIcon).
 */
package eu.privera.android.parentalcontrol.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The seven servlets under /pc-server2/, form posts dispatched on {@code tag}, every reply HTTP 200
 * with a JSON object holding {@code info} (icons: an {@code info} header and the PNG bytes).
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 8080;

    // Formats exactly as the app parses them.
    private static final DateTimeFormatter LICENSE_END = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter DAY_KEY = DateTimeFormatter.ofPattern("yyyy_MM_dd");
    private static final DateTimeFormatter UPDATE_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final DateTimeFormatter TASK_TIME = DateTimeFormatter.ofPattern("HH:mm:ss dd-MM-yyyy");

    private static final Map<String, Set<String>> SERVLETS = Map.of(
            "PCLogin", Set.of("login", "register", "addDevice"),
            "UpdateSetup", Set.of("requestPassword", "updateTimeZone", "disableDiv2", "deviceName2",
                    "deviceName", "updatePassword"),
            "ReceiveChildSettings", Set.of("childSettings", "parentChildSettings"),
            "SendChildSettings", Set.of("requestParentChildSettings", "requestParentChildSettingsNew"),
            "LicenseSetup", Set.of("requestLicense", "licenseForUpgrade", "promoCode"),
            "SendAppLogs", Set.of("requestDiary", "requestLogOneTask", "askIconGlobalTask"),
            "RequestDevices", Set.of("requestDevices"));

    // Register rules behind errors 2-8 (the app maps the codes, the server picks the limits).
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    private static final Pattern NAME_CHARS = Pattern.compile("\\p{L}[\\p{L} .'-]*");
    private static final Pattern PASSWORD_CHARS = Pattern.compile("[\\x21-\\x7E]+");

    private static final class Account {
        long uid;
        String email;
        String password;
        long pwdChange;
        LocalDateTime created;
        final Set<String> tokens = new HashSet<>();
    }

    private static final class Device {
        long id;
        long uid;
        int type; // 1 parent, 2 child
        int status = 1; // 1 active, 0 disabled
        String token;
        String gcmToken;
        String name = "";
        String zone;
        String settings; // JSON object text, as uploaded
        final List<Session> sessions = new ArrayList<>();
        final Map<String, byte[]> icons = new HashMap<>();
    }

    private record Session(String fullAppName, String appName, LocalDateTime start, LocalDateTime stop) {
    }

    /** A refused request: its reply is sent instead of the normal one. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Map<String, Object> reply;

        Refusal(Map<String, Object> reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    private final int port;
    private HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>(); // by lower-case e-mail
    private final Map<Long, Device> devices = new TreeMap<>();
    private long lastUid;
    private long lastDevId;

    public BackendServer() {
        this(DEFAULT_PORT);
    }

    /** @param port the port on 127.0.0.1; 0 takes a free one (see {@link #port()}) */
    public BackendServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("pc-server2 stand-in on http://127.0.0.1:" + server.port() + "/pc-server2/");
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String servlet : SERVLETS.keySet()) {
            http.createContext("/pc-server2/" + servlet, exchange -> handle(servlet, exchange));
        }
        http.start();
    }

    /** Stops outside the lock: HttpServer.stop waits for a request in flight, which may need it. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = http;
            http = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    /** The bound port (the real one when constructed with 0). */
    public synchronized int port() {
        return http != null ? http.getAddress().getPort() : port;
    }

    // ---------------------------------------------------------------------------------------
    // Java calls for tests and runs
    // ---------------------------------------------------------------------------------------

    /** Records one usage session of an app on a device; it counts for the day it starts on. */
    public synchronized void addSession(long devId, String fullAppName, String appName,
                                        LocalDateTime start, LocalDateTime stop) {
        if (stop.isBefore(start)) {
            throw new IllegalArgumentException("stop before start");
        }
        known(devId).sessions.add(new Session(fullAppName, appName, start, stop));
    }

    /** Stores the PNG icon of an app (package name) for a device, served by askIconGlobalTask. */
    public synchronized void putIcon(long devId, String packageName, byte[] png) {
        known(devId).icons.put(packageName, png.clone());
    }

    /** Changes an account's password elsewhere (no screen of the app does); stamps pwdchange. */
    public synchronized void changePassword(String email, String newPassword) {
        Account account = accounts.get(key(email));
        if (account == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        account.password = newPassword;
        account.pwdChange = Math.max(System.currentTimeMillis(), account.pwdChange + 1);
    }

    /** 1 active, 0 disabled, -1 unknown device. */
    public synchronized int deviceStatus(long devId) {
        Device device = devices.get(devId);
        return device == null ? -1 : device.status;
    }

    public synchronized String deviceName(long devId) {
        return known(devId).name;
    }

    public synchronized String deviceZone(long devId) {
        return known(devId).zone;
    }

    /** The settings document stored for a device, as uploaded, or null. */
    public synchronized String settingsDocument(long devId) {
        return known(devId).settings;
    }

    private Device known(long devId) {
        Device device = devices.get(devId);
        if (device == null) {
            throw new IllegalArgumentException("no device " + devId);
        }
        return device;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------

    private void handle(String servlet, HttpExchange exchange) throws IOException {
        try (exchange; InputStream in = exchange.getRequestBody()) {
            Map<String, String> form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String tag = form.getOrDefault("tag", "");
            boolean known = SERVLETS.get(servlet).contains(tag);
            if (known && tag.equals("askIconGlobalTask")) {
                byte[] png;
                synchronized (this) {
                    png = icon(form);
                }
                exchange.getResponseHeaders().set("info", png != null ? "success" : "fail");
                send(exchange, "image/png", png != null ? png : new byte[0]);
                return;
            }
            Map<String, Object> reply;
            try {
                if (!known) {
                    throw fail(1);
                }
                synchronized (this) {
                    reply = dispatch(tag, form);
                }
            } catch (Refusal refusal) {
                reply = refusal.reply;
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = fail(1).reply;
            }
            send(exchange, "application/json; charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Form fields, UTF-8, with the literal "null" (a null value on the app's side) read as empty. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(name, "null".equals(value) ? "" : value);
        }
        return form;
    }

    private Map<String, Object> dispatch(String tag, Map<String, String> p) {
        switch (tag) {
            case "login": {
                Account account = accounts.get(key(p.get("email")));
                if (account == null || !account.password.equals(p.get("password"))) {
                    throw fail(1);
                }
                return accountReply(account, p.get("tokenRequest"));
            }
            case "register":
                return accountReply(register(p), p.get("tokenRequest"));
            case "addDevice":
                return addDevice(p);
            case "updateTimeZone": {
                Device device = deviceAuth(p);
                String zone = p.getOrDefault("timeZone", "");
                if (!validZone(zone)) {
                    throw fail(1);
                }
                device.zone = zone;
                return success();
            }
            case "deviceName":
                deviceAuth(p).name = checkedName(p.get("devName"));
                return success();
            case "deviceName2": {
                Device device = owned(parentAuth(p), p.get("devId"), false);
                device.name = checkedName(p.get("devName"));
                return success();
            }
            case "disableDiv2": {
                Device device = owned(parentAuth(p), p.get("devId"), false);
                String status = p.getOrDefault("devStatus", "");
                if (!status.equals("0") && !status.equals("1")) {
                    throw fail(1);
                }
                device.status = Integer.parseInt(status);
                return success();
            }
            case "updatePassword": {
                Account account = sessionAuth(p);
                if (!account.password.equals(p.get("password"))) {
                    throw fail(2);
                }
                Map<String, Object> reply = success();
                reply.put("pwdchange", account.pwdChange);
                return reply;
            }
            case "requestPassword": {
                Account account = accountOf(deviceAuth(p));
                Map<String, Object> reply = success();
                reply.put("password", account.password);
                reply.put("pwdchange", account.pwdChange);
                return reply;
            }
            case "childSettings": {
                Device device = deviceAuth(p);
                if (device.type != 2) {
                    throw fail(2);
                }
                device.settings = p.get("settingsChild");
                return success();
            }
            case "parentChildSettings": {
                Account account = parentAuth(p);
                // parentdevid names the account's parent device that sends the settings
                if (owned(account, p.get("parentdevid"), false).type != 1) {
                    throw fail(2);
                }
                Device device = owned(account, p.get("devid"), true);
                device.settings = p.get("settingsChild");
                return success();
            }
            case "requestParentChildSettings":
                return settingsReply(deviceAuth(p), false);
            case "requestParentChildSettingsNew":
                return settingsReply(owned(parentAuth(p), p.get("devid"), true), true);
            case "requestLicense": {
                Account account = sessionAuth(p);
                Device device = owned(account, p.get("devId"), false);
                Map<String, Object> reply = success();
                putLicense(reply, account);
                reply.put("devStatus", device.status);
                reply.put("pwdchange", account.pwdChange);
                reply.put("password", account.password);
                return reply;
            }
            case "licenseForUpgrade": {
                Account account = accounts.get(key(p.get("email")));
                if (account == null || !account.password.equals(p.get("password"))) {
                    throw fail(2);
                }
                throw fail(1); // purchases are never verified here, so never applied
            }
            case "promoCode":
                parentAuth(p);
                throw fail(1); // no promo code is valid
            case "requestDiary":
                return diary(owned(parentAuth(p), p.get("devid"), true));
            case "requestLogOneTask":
                return tasks(owned(parentAuth(p), p.get("devid"), true), p.getOrDefault("logday", ""));
            case "requestDevices":
                return deviceList(parentAuth(p));
            default:
                throw fail(1);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Accounts, devices, credentials
    // ---------------------------------------------------------------------------------------

    private Account register(Map<String, String> p) {
        String first = p.getOrDefault("firstname", "").trim();
        String last = p.getOrDefault("lastname", "").trim();
        String email = p.getOrDefault("email1", "").trim();
        String password = p.getOrDefault("password1", "");
        List<Integer> errors = new ArrayList<>();
        if (!EMAIL.matcher(email).matches()) {
            errors.add(2);
        } else if (accounts.containsKey(key(email))) {
            errors.add(1);
        }
        checkName(first, 3, 4, errors);
        checkName(last, 5, 6, errors);
        if (password.length() < 6 || password.length() > 50) {
            errors.add(7);
        }
        if (!password.isEmpty() && !PASSWORD_CHARS.matcher(password).matches()) {
            errors.add(8);
        }
        if (!email.equalsIgnoreCase(p.getOrDefault("email2", "").trim())) {
            errors.add(9);
        }
        if (!password.equals(p.getOrDefault("password2", ""))) {
            errors.add(10);
        }
        if (!errors.isEmpty()) {
            throw fail(errors.stream().mapToInt(Integer::intValue).toArray());
        }
        Account account = new Account();
        account.uid = ++lastUid;
        account.email = email;
        account.password = password;
        account.created = LocalDateTime.now();
        account.pwdChange = System.currentTimeMillis();
        accounts.put(key(email), account);
        return account;
    }

    private static void checkName(String name, int lengthError, int charsError, List<Integer> errors) {
        if (name.isEmpty() || name.length() > 50) {
            errors.add(lengthError);
        }
        if (!name.isEmpty() && !NAME_CHARS.matcher(name).matches()) {
            errors.add(charsError);
        }
    }

    private Map<String, Object> addDevice(Map<String, String> p) {
        Account account = accounts.get(key(p.get("email")));
        if (account == null || !account.password.equals(p.get("password"))) {
            throw fail(1);
        }
        String type = p.getOrDefault("devtype", "");
        String gcmToken = p.getOrDefault("gcmtoken", "");
        List<Integer> errors = new ArrayList<>();
        if (!type.equals("1") && !type.equals("2")) {
            errors.add(2);
        }
        if (gcmToken.isEmpty()) {
            errors.add(3);
        }
        if (!errors.isEmpty()) {
            throw fail(errors.stream().mapToInt(Integer::intValue).toArray());
        }
        // Every call adds a new device (the Firebase stand-in gives one push token per process).
        Device device = new Device();
        device.id = ++lastDevId;
        device.uid = account.uid;
        device.gcmToken = gcmToken;
        devices.put(device.id, device);
        device.type = Integer.parseInt(type);
        device.token = newToken();
        Map<String, Object> reply = success();
        reply.put("uid", account.uid);
        reply.put("devid", device.id);
        reply.put("devtoken", device.token);
        return reply;
    }

    private Map<String, Object> accountReply(Account account, String tokenRequest) {
        String token = "";
        if ("true".equals(tokenRequest)) {
            token = newToken();
            account.tokens.add(token);
        }
        Map<String, Object> reply = success();
        reply.put("uid", account.uid);
        putLicense(reply, account);
        reply.put("pwdtoken", token);
        reply.put("pwdchange", account.pwdChange);
        return reply;
    }

    /** Licences are always refused: licence 0, ended when the account was made. */
    private static void putLicense(Map<String, Object> reply, Account account) {
        reply.put("license", 0);
        reply.put("licenseEnd", LICENSE_END.format(account.created));
    }

    /** e-mail + pwdtoken (the account's session, no password). */
    private Account sessionAuth(Map<String, String> p) {
        Account account = accounts.get(key(p.get("email")));
        if (account == null || !account.tokens.contains(p.getOrDefault("pwdtoken", ""))) {
            throw fail(2);
        }
        return account;
    }

    /** e-mail + password + pwdtoken: a valid session with a password that is no longer current gets "password". */
    private Account parentAuth(Map<String, String> p) {
        Account account = sessionAuth(p);
        if (!account.password.equals(p.get("password"))) {
            throw new Refusal(info("password"));
        }
        return account;
    }

    /** userId + devToken (a device's own credentials). */
    private Device deviceAuth(Map<String, String> p) {
        String token = p.getOrDefault("devToken", "");
        String userId = p.getOrDefault("userId", "");
        for (Device device : devices.values()) {
            if (!token.isEmpty() && token.equals(device.token) && String.valueOf(device.uid).equals(userId)) {
                return device;
            }
        }
        throw fail(2);
    }

    /** The account's device with that id (a child device when childOnly), else error 2. */
    private Device owned(Account account, String devId, boolean childOnly) {
        Device device;
        try {
            device = devices.get(Long.parseLong(devId == null ? "" : devId.trim()));
        } catch (NumberFormatException e) {
            device = null;
        }
        if (device == null || device.uid != account.uid || (childOnly && device.type != 2)) {
            throw fail(2);
        }
        return device;
    }

    private Account accountOf(Device device) {
        return accounts.values().stream().filter(a -> a.uid == device.uid).findFirst().orElseThrow();
    }

    /** Device names: 2 to 25 characters; 3 too long, 4 too short. */
    private static String checkedName(String name) {
        name = name == null ? "" : name.trim();
        if (name.length() > 25) {
            throw fail(3);
        }
        if (name.length() < 2) {
            throw fail(4);
        }
        return name;
    }

    private static boolean validZone(String zone) {
        try {
            ZoneId.of(zone);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String zoneOf(Device device) {
        return device.zone != null ? device.zone : "UTC";
    }

    // ---------------------------------------------------------------------------------------
    // Computed replies
    // ---------------------------------------------------------------------------------------

    private static Map<String, Object> settingsReply(Device device, boolean withName) {
        Map<String, Object> reply;
        if (device.settings == null) {
            reply = info("noFile");
        } else {
            reply = success();
            reply.put("settingsChild", new Json.Raw(device.settings));
        }
        if (withName) {
            reply.put("devName", device.name);
        }
        return reply;
    }

    /** The device's sessions by the day they start on, days in order. */
    private static TreeMap<String, List<Session>> days(Device device) {
        TreeMap<String, List<Session>> days = new TreeMap<>();
        for (Session session : device.sessions) {
            days.computeIfAbsent(DAY_KEY.format(session.start()), day -> new ArrayList<>()).add(session);
        }
        return days;
    }

    /** One diary row: the day key, its last stop as the update time, the summed ms, the zone. */
    private static Map<String, Object> diaryRow(Device device, String day, List<Session> sessions) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("diaryFile", day);
        row.put("updateTime", UPDATE_TIME.format(sessions.stream().map(Session::stop)
                .max(Comparator.naturalOrder()).orElseThrow()));
        row.put("duration", sessions.stream()
                .mapToLong(s -> Duration.between(s.start(), s.stop()).toMillis()).sum());
        row.put("timezone", zoneOf(device));
        return row;
    }

    /** Oldest day first: the app reverses the list to show the newest first. */
    private static Map<String, Object> diary(Device device) {
        List<Object> rows = new ArrayList<>();
        days(device).forEach((day, sessions) -> rows.add(diaryRow(device, day, sessions)));
        Map<String, Object> reply = success();
        reply.put("diary", rows);
        return reply;
    }

    private static Map<String, Object> tasks(Device device, String logDay) {
        List<Object> rows = new ArrayList<>();
        days(device).getOrDefault(logDay, List.of()).stream()
                .sorted(Comparator.comparing(Session::start))
                .forEach(s -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("FullAppName", s.fullAppName());
                    row.put("AppName", s.appName());
                    row.put("Start", TASK_TIME.format(s.start()));
                    row.put("Stop", TASK_TIME.format(s.stop()));
                    rows.add(row);
                });
        Map<String, Object> reply = success();
        reply.put("tasks", rows);
        return reply;
    }

    /** The account's active child devices with their last day of use ("" and 0 before any use). */
    private Map<String, Object> deviceList(Account account) {
        List<Object> rows = new ArrayList<>();
        for (Device device : devices.values()) {
            if (device.uid != account.uid || device.type != 2 || device.status != 1) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("devid", device.id);
            row.put("devName", device.name);
            row.put("timezone", zoneOf(device));
            var last = days(device).lastEntry();
            if (last != null) {
                Map<String, Object> day = diaryRow(device, last.getKey(), last.getValue());
                row.put("diaryFile", day.get("diaryFile"));
                row.put("updateTime", day.get("updateTime"));
                row.put("duration", day.get("duration"));
            } else {
                row.put("diaryFile", "");
                row.put("updateTime", "");
                row.put("duration", 0L);
            }
            rows.add(row);
        }
        Map<String, Object> reply = success();
        reply.put("devices", rows);
        return reply;
    }

    /** e-mail + password, the device must be the account's; iconFileName is "<package>.png". */
    private byte[] icon(Map<String, String> p) {
        Account account = accounts.get(key(p.get("email")));
        if (account == null || !account.password.equals(p.get("password"))) {
            return null;
        }
        Device device;
        try {
            device = owned(account, p.get("devId"), false);
        } catch (Refusal refusal) {
            return null;
        }
        String name = p.getOrDefault("iconFileName", "");
        return device.icons.get(name.endsWith(".png") ? name.substring(0, name.length() - 4) : name);
    }

    // ---------------------------------------------------------------------------------------
    // Small helpers
    // ---------------------------------------------------------------------------------------

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static Map<String, Object> info(String info) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("info", info);
        return reply;
    }

    private static Map<String, Object> success() {
        return info("success");
    }

    private static Refusal fail(int... codes) {
        Map<String, Object> reply = info("fail");
        List<Object> errors = new ArrayList<>();
        for (int code : codes) {
            errors.add(Map.of("error", code));
        }
        reply.put("errors", errors);
        return new Refusal(reply);
    }
}
