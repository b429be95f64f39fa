/*
 * Stand-in for the app's REST server, which can't
 * be had here. A small HTTP server on the JDK's com.sun.net.httpserver, bound to the loopback
 * address, keeping its state in memory: accounts with passwords, tokens, type and permissions,
 * profiles, pods, uploaded run files (stored in a temporary folder) with their metadata and status,
 * runs and stats computed from the processed uploads, runners and invites, the EULA and client data
 * agreement with their versions, configuration values and firmware images with size and CRC-32.
 * Every reply is computed from the request and that state. The seed file (stubs/server/seed.json)
 * gives the documents, configuration, firmware versions and the first accounts.
 *
 * Start: `mvn -q test-compile exec:java` (optionally -Dexec.args="<port> <seed file>"), which prints
 * the base URL; from Java (tests, the app's start): RestServer.start(port).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class RestServer {

    public static final Path DEFAULT_SEED = Paths.get("stubs", "server", "seed.json");

    /** An upload is processed on the first status query that names it, or by itself after this. */
    static final long PROCESS_DELAY_MS = 2000;

    private static final DateTimeFormatter ISO_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
    private static final List<String> PROFILE_KEYS = Arrays.asList("first_name", "last_name", "birthdate", "gender",
            "units", "weight_in_kg", "height_in_cm", "years_running", "stride_rate_threshold", "accepted_license",
            "client_data_agreement", "distance_method", "fit_debug", "phone", "clinic_name", "street", "city",
            "state", "postal_code", "country");
    private static final String[][] SCALING_PAIRS = {{"left", "heel"}, {"left", "laces"}, {"right", "heel"},
            {"right", "laces"}};
    private static final List<String> SCRIBE_KEYS = Arrays.asList("serial", "name", "color", "bt_address", "foot",
            "placement");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService executor;
    private final Path uploadDir;
    private final String baseUrl;

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final Map<String, Firmware> firmwares = new TreeMap<>();
    private JsonObject eula;
    private JsonObject clientDataAgreement;
    private JsonObject configuration;
    private int nextAccountId = 1;
    private int nextScribeId = 1;
    private int nextUploadId = 1;
    private int nextRunId = 1;
    private boolean uploadsPaused;
    private boolean processingHeld;
    private final Set<String> refused = new HashSet<>();

    private static final class Account {
        int id;
        String email;
        String password;
        String token;
        String type;
        List<String> permissions = new ArrayList<>();
        JsonObject profile;
        final Map<Integer, Boolean> runners = new LinkedHashMap<>(); // runner id -> editable
        final List<JsonObject> scribes = new ArrayList<>();
    }

    private static final class Upload {
        String id;
        int accountId;
        Map<String, String> meta;
        Path file;
        long receivedAt;
        String status = "pending";
        String error;
        Run run;
    }

    private static final class Run {
        int id;
        String key;
        OffsetDateTime start;
        double distance;
        double time;
        int steps;
        double contactTime = Double.NaN;
    }

    private static final class Firmware {
        String hardware;
        JsonObject info;
        String path;
        byte[] data;
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private RestServer(int port, JsonObject seed) throws IOException {
        // Binds to the loopback address only, so only clients on this machine can reach it, unlike
        // the app's real server, which the app reaches over the network.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        uploadDir = Files.createTempDirectory("rest-stand-in");
        seed(seed);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rest-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public static RestServer start(int port) throws IOException {
        return start(port, DEFAULT_SEED);
    }

    public static RestServer start(int port, Path seed) throws IOException {
        return new RestServer(port, JsonParser.parseString(new String(Files.readAllBytes(seed),
                StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public static void main(String[] args) throws Exception {
        Path seed = args.length > 1 ? Paths.get(args[1]) : DEFAULT_SEED;
        RestServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, seed);
        System.out.println("REST server stand-in listening on " + server.baseUrl() + " (seed " + seed
                + "); stop with Ctrl-C");
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try (java.util.stream.Stream<Path> files = Files.list(uploadDir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.deleteIfExists(p);
            }
            Files.deleteIfExists(uploadDir);
        } catch (IOException ignored) {
            // a temporary folder left behind is harmless
        }
    }

    /** Publishes a new firmware version for a hardware version ("3.0"); its image is made as the seed's. */
    public synchronized void publishFirmware(String hardware, String version) throws IOException {
        JsonObject info = new JsonObject();
        info.addProperty("version", version);
        info.addProperty("tag", "release");
        info.addProperty("updated_at", OffsetDateTime.now(ZoneOffset.UTC).format(ISO_MILLIS));
        addFirmware(hardware, info);
    }

    /** The stored image of a hardware version is damaged (one byte changes); its listed size and CRC stay. */
    public synchronized void damageFirmware(String hardware) {
        firmwares.get(hardware).data[1000] ^= 0x55;
    }

    /** Publishes a new version of the client data agreement (GET v3/runners/terms). */
    public synchronized void publishClientDataAgreement(String version) {
        clientDataAgreement.addProperty("version", version);
        clientDataAgreement.addProperty("content", "<html><body><h1>Client data agreement</h1><p>Version " + version
                + ".</p></body></html>");
    }

    /** Publishes a new version of the EULA (GET v2/eula). */
    public synchronized void publishEula(String version) {
        eula.addProperty("version", version);
        eula.addProperty("content", "<html><body><h1>End user license agreement</h1><p>Version " + version
                + ".</p></body></html>");
    }

    /** While held, uploads stay pending: neither a status query nor time processes them. */
    public synchronized void holdProcessing(boolean held) {
        processingHeld = held;
    }

    /** Registers a yellow pod (foot "left"/"right", placement "laces"/"heel"/"sacrum") with an account; returns its id. */
    public synchronized int addScribe(String email, String serial, String address, String foot, String placement) {
        JsonObject scribe = new JsonObject();
        scribe.addProperty("serial", serial);
        scribe.addProperty("name", foot + " " + placement);
        scribe.addProperty("color", "yellow");
        scribe.addProperty("bt_address", address);
        scribe.addProperty("foot", foot);
        scribe.addProperty("placement", placement);
        return addScribe(byEmail(email), scribe).get("id").getAsInt();
    }

    /** Lists an account among another's runners, as an invitation accepted by the runner would. */
    public synchronized void addRunner(String email, String runnerEmail) {
        byEmail(email).runners.put(byEmail(runnerEmail).id, true);
    }

    /** Sets a value of the configuration (GET v2/configuration). */
    public synchronized void configure(String key, Number value) {
        configuration.addProperty(key, value);
    }

    /** The text fields sent with an upload (timestamp, size, scribe_voltage, crc32, delta, ...), or null. */
    public synchronized Map<String, String> uploadFields(String id) {
        Upload u = uploads.get(id);
        return u == null ? null : new LinkedHashMap<>(u.meta);
    }

    /** While paused, the server refuses uploads (503) and stores nothing. */
    public synchronized void pauseUploads(boolean paused) {
        uploadsPaused = paused;
    }

    /** From now on the server answers this signed-in request ("GET v2/scribes") with 503. */
    public synchronized void refuse(String request) {
        refused.add(request);
    }

    /** Adds an account that can sign in; returns its id. */
    public synchronized int addAccount(String email, String password, String type, String... permissions) {
        return newAccount(email, password, type, Arrays.asList(permissions), null).id;
    }

    // ---------------------------------------------------------------------------------- state

    private Account newAccount(String email, String password, String type, List<String> permissions,
                               JsonObject profileFields) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.email = email;
        a.password = password;
        a.token = email == null ? null : newToken();
        a.type = type;
        a.permissions = new ArrayList<>(permissions);
        a.profile = new JsonObject();
        a.profile.addProperty("id", a.id);
        if (email != null) {
            a.profile.addProperty("email", email);
        }
        a.profile.addProperty("first_name", "");
        a.profile.addProperty("last_name", "");
        a.profile.addProperty("gender", "male");
        a.profile.addProperty("units", "imperial");
        a.profile.addProperty("weight_in_kg", 0f);
        a.profile.addProperty("height_in_cm", 0f);
        a.profile.addProperty("years_running", 0);
        a.profile.addProperty("stride_rate_threshold", 70);
        a.profile.addProperty("distance_method", 0);
        a.profile.addProperty("fit_debug", 0);
        a.profile.addProperty("editable", true);
        JsonArray factors = new JsonArray();
        for (String[] pair : SCALING_PAIRS) {
            JsonObject factor = new JsonObject();
            factor.addProperty("foot", pair[0]);
            factor.addProperty("placement", pair[1]);
            factor.addProperty("value", 1.0);
            factors.add(factor);
        }
        a.profile.add("scaling_factors", factors);
        if (profileFields != null) {
            mergeProfile(a.profile, profileFields);
        }
        accounts.put(a.id, a);
        return a;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder("t");
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private Account byToken(String token) {
        for (Account a : accounts.values()) {
            if (a.token != null && a.token.equals(token)) {
                return a;
            }
        }
        return null;
    }

    private void mergeProfile(JsonObject profile, JsonObject body) {
        for (String key : PROFILE_KEYS) {
            JsonElement value = body.get(key);
            if (value != null && !value.isJsonNull()) {
                profile.add(key, value.deepCopy());
            }
        }
        JsonElement factors = body.get("scaling_factors");
        if (factors != null && factors.isJsonArray()) {
            for (JsonElement e : factors.getAsJsonArray()) {
                JsonObject in = e.getAsJsonObject();
                for (JsonElement stored : profile.getAsJsonArray("scaling_factors")) {
                    JsonObject s = stored.getAsJsonObject();
                    if (s.get("foot").equals(in.get("foot")) && s.get("placement").equals(in.get("placement"))
                            && in.has("value")) {
                        s.add("value", in.get("value"));
                    }
                }
            }
        }
    }

    private JsonObject runnerProfile(Account runner, boolean editable) {
        JsonObject p = runner.profile.deepCopy();
        p.addProperty("editable", editable);
        if (runner.token != null) {
            p.addProperty("token", runner.token);
        }
        return p;
    }

    private JsonObject addScribe(Account owner, JsonObject body) {
        JsonObject scribe = new JsonObject();
        scribe.addProperty("id", nextScribeId++);
        updateScribe(scribe, body);
        owner.scribes.add(scribe);
        return scribe;
    }

    private void updateScribe(JsonObject scribe, JsonObject body) {
        for (String key : SCRIBE_KEYS) {
            JsonElement value = body.get(key);
            if (value != null && !value.isJsonNull()) {
                scribe.add(key, value.deepCopy());
            }
        }
    }

    private JsonObject findScribe(Account owner, int id) {
        for (JsonObject s : owner.scribes) {
            if (s.get("id").getAsInt() == id) {
                return s;
            }
        }
        return null;
    }

    /** Moves a pending upload to processed (with its run) or error, by the rule of PROCESS_DELAY_MS. */
    private void settle(Upload u, boolean queried) {
        if (processingHeld || !"pending".equals(u.status) || (!queried && System.currentTimeMillis() - u.receivedAt < PROCESS_DELAY_MS)) {
            return;
        }
        try {
            byte[] data = Files.readAllBytes(u.file);
            int declared = Integer.parseInt(u.meta.getOrDefault("size", String.valueOf(data.length)).trim());
            if (data.length < declared) {
                throw new IllegalArgumentException("data truncated: received " + data.length + " of " + declared
                        + " bytes");
            }
            CRC32 crc = new CRC32();
            crc.update(data);
            if (u.meta.containsKey("crc32") && Long.parseLong(u.meta.get("crc32").trim()) != crc.getValue()) {
                throw new IllegalArgumentException("crc32 of the received file does not match");
            }
            FitSummary fit = FitSummary.read(data);
            Run run = new Run();
            run.id = nextRunId++;
            run.key = newToken().substring(1, 17);
            run.start = startOf(u.meta.get("timestamp"), fit);
            run.distance = fit.distance;
            run.time = fit.seconds();
            run.steps = (int) Math.round(fit.steps);
            if (fit.contactTimeCount > 0) {
                run.contactTime = fit.contactTimeSum / fit.contactTimeCount;
            }
            u.run = run;
            u.status = "processed";
        } catch (IOException | RuntimeException e) {
            u.status = "error";
            u.error = e.getMessage();
        }
    }

    private static OffsetDateTime startOf(String timestamp, FitSummary fit) {
        if (timestamp != null) {
            String t = timestamp.trim().replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
            try {
                return OffsetDateTime.parse(t);
            } catch (RuntimeException ignored) {
                // falls back to the file's own first timestamp
            }
        }
        long seconds = fit.firstTimestamp >= 0 ? fit.firstTimestamp + FitSummary.FIT_EPOCH
                : Instant.now().getEpochSecond();
        return OffsetDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneOffset.UTC);
    }

    private List<Run> runsOf(Account a) {
        List<Run> runs = new ArrayList<>();
        for (Upload u : uploads.values()) {
            if (u.accountId == a.id) {
                settle(u, false);
                if (u.run != null) {
                    runs.add(u.run);
                }
            }
        }
        runs.sort(Comparator.comparing((Run r) -> r.start.toInstant()).reversed());
        return runs;
    }

    private JsonObject runList(Account a, Map<String, String> query) {
        JsonArray list = new JsonArray();
        LocalDate from = day(query.get("from"));
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        for (Run r : runsOf(a)) {
            if (list.size() >= limit || (from != null && r.start.toLocalDate().isBefore(from))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("location", baseUrl + "runs/" + r.id + "?key=" + r.key);
            o.addProperty("label", String.format("%.2f km run", r.distance / 1000));
            o.addProperty("timestamp", r.start.format(ISO_MILLIS));
            o.addProperty("distance", r.distance);
            o.addProperty("steps", r.steps);
            o.addProperty("time", r.time);
            o.addProperty("status", "processed");
            // distance can only be trusted once the pod measured some on a run with steps
            o.addProperty("calibration", r.steps > 0 && r.distance == 0 ? "required" : "done");
            list.add(o);
        }
        JsonObject o = success();
        o.add("runs", list);
        return o;
    }

    /** Aggregates the runs whose start day d (in the run's own offset) has from <= d < to. */
    private JsonObject stats(Account a, Map<String, String> query) {
        LocalDate from = day(query.get("from"));
        LocalDate to = day(query.get("to"));
        int runs = 0;
        long steps = 0;
        double distance = 0;
        double time = 0;
        double contact = 0;
        int contactRuns = 0;
        Map<String, Double> mileage = new TreeMap<>();
        for (Run r : runsOf(a)) {
            LocalDate d = r.start.toLocalDate();
            if ((from != null && d.isBefore(from)) || (to != null && !d.isBefore(to))) {
                continue;
            }
            runs++;
            steps += r.steps;
            distance += r.distance;
            time += r.time;
            if (!Double.isNaN(r.contactTime)) {
                contact += r.contactTime;
                contactRuns++;
            }
            mileage.merge(d.toString(), r.distance, Double::sum);
        }
        JsonObject o = success();
        o.addProperty("runs", runs);
        o.addProperty("steps", steps);
        o.addProperty("distance", distance);
        o.addProperty("avgPage", distance > 0 ? (time / 60) / (distance / 1000) : 0); // minutes per km
        o.addProperty("avgContactTime", contactRuns > 0 ? contact / contactRuns : 0); // ms
        o.addProperty("avgStrideRate", time > 0 ? steps / (time / 60) : 0); // steps per minute
        o.add("mileage", gson.toJsonTree(mileage));
        return o;
    }

    private static LocalDate day(String value) {
        return value == null || value.length() < 10 ? null : LocalDate.parse(value.substring(0, 10));
    }

    // ---------------------------------------------------------------------------------- seed

    private void seed(JsonObject seed) throws IOException {
        eula = seed.getAsJsonObject("eula");
        clientDataAgreement = seed.getAsJsonObject("client_data_agreement");
        configuration = seed.getAsJsonObject("configuration");
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("firmware").entrySet()) {
            addFirmware(e.getKey(), e.getValue().getAsJsonObject());
        }
        Map<Account, JsonArray> links = new LinkedHashMap<>();
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            List<String> permissions = new ArrayList<>();
            if (o.has("permissions")) {
                o.getAsJsonArray("permissions").forEach(p -> permissions.add(p.getAsString()));
            }
            Account a = newAccount(o.get("email").getAsString(), o.get("password").getAsString(),
                    o.get("type").getAsString(), permissions, o.getAsJsonObject("profile"));
            if (o.has("scribes")) {
                o.getAsJsonArray("scribes").forEach(s -> addScribe(a, s.getAsJsonObject()));
            }
            if (o.has("runners")) {
                links.put(a, o.getAsJsonArray("runners"));
            }
        }
        // runners name an account of the seed by e-mail, or bring the profile of a runner without login
        for (Map.Entry<Account, JsonArray> link : links.entrySet()) {
            for (JsonElement e : link.getValue()) {
                JsonObject r = e.getAsJsonObject();
                Account runner = r.has("email") ? byEmail(r.get("email").getAsString())
                        : newAccount(null, null, "user", new ArrayList<>(), r.getAsJsonObject("profile"));
                link.getKey().runners.put(runner.id, !r.has("editable") || r.get("editable").getAsBoolean());
            }
        }
    }

    /** Builds the image of a firmware version: a .bin, or for hardware 3.0 and newer a DFU zip. */
    private void addFirmware(String hardware, JsonObject info) throws IOException {
        String version = info.get("version").getAsString();
        Random generator = new Random((hardware + "/" + version).hashCode());
        // a whole number of 32-bit words, as the DFU bootloaders require
        byte[] image = new byte[(65536 + generator.nextInt(16384)) & ~3];
        generator.nextBytes(image);
        // the image names its version, where the pod's bootloader reads it
        byte[] named = ("VERSION " + version + "\0").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(named, 0, image, 0x100, named.length);
        // vector table: initial stack pointer 0x20008000
        image[0] = 0x00;
        image[1] = (byte) 0x80;
        image[2] = 0x00;
        image[3] = 0x20;
        boolean zip = Double.parseDouble(hardware) >= 3.0;
        Firmware f = new Firmware();
        f.hardware = hardware;
        f.data = zip ? dfuZip(image) : image;
        f.path = "fw/" + hardware + "/pod-" + hardware + "-" + version + (zip ? ".zip" : ".bin");
        CRC32 crc = new CRC32();
        crc.update(f.data);
        f.info = info.deepCopy();
        f.info.addProperty("location", baseUrl + f.path);
        f.info.addProperty("filesize", (long) f.data.length);
        f.info.addProperty("crc", crc.getValue());
        firmwares.put(hardware, f);
    }

    private static byte[] dfuZip(byte[] image) throws IOException {
        // init packet: device type, revision, application version, one soft device (any), CRC-16 of the image
        int crc = 0xFFFF;
        for (byte b : image) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        byte[] init = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, 0x01, 0x00, (byte) 0xFE, (byte) 0xFF, (byte) crc, (byte) (crc >> 8)};
        String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\","
                + "\"dat_file\":\"application.dat\"}}}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("application.bin"));
            zip.write(image);
            zip.putNextEntry(new ZipEntry("application.dat"));
            zip.write(init);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (IOException | RuntimeException e) {
            reply = fail(400, "bad request: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        // the path is decoded: a firmware path sent as one %2F-encoded segment becomes a plain path
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        String route = method + " " + path;

        // open calls: sign-in, sign-up, and the documents the sign-in screen needs before either
        switch (route) {
            case "POST v2/authenticate":
                return authenticate(decode(new String(body, StandardCharsets.UTF_8)));
            case "POST v2/account":
                return createAccount(decode(new String(body, StandardCharsets.UTF_8)));
            case "GET v2/eula":
                return ok(eula);
            case "GET v2/configuration":
                return ok(configuration);
            default:
                break;
        }
        Matcher m;
        if (method.equals("GET") && (m = Pattern.compile("runs/(\\d+)").matcher(path)).matches()) {
            return runPage(Integer.parseInt(m.group(1)), query.get("key"));
        }

        Account me = byToken(exchange.getRequestHeaders().getFirst("X-Auth-Token"));
        if (me == null) {
            return fail(401, "sign-in required: X-Auth-Token missing or unknown");
        }
        if (refused.contains(route)) {
            return fail(503, "refused: " + route);
        }
        switch (route) {
            case "GET v2/account":
                JsonObject account = new JsonObject();
                account.addProperty("id", me.id);
                account.addProperty("email", me.email);
                account.addProperty("token", me.token);
                account.addProperty("type", me.type);
                account.add("permissions", gson.toJsonTree(me.permissions));
                return ok(account);
            case "GET v2/profile":
                return ok(me.profile);
            case "PUT v2/profile":
                JsonObject profile = json(body);
                if (profile.has("id") && profile.get("id").getAsInt() != 0 && profile.get("id").getAsInt() != me.id) {
                    return fail(403, "the profile id is not the signed-in account's");
                }
                mergeProfile(me.profile, profile);
                return ok(me.profile);
            case "GET v3/runners/terms":
                JsonObject terms = clientDataAgreement.deepCopy();
                terms.addProperty("success", true);
                return ok(terms);
            case "GET v3/firmware":
                JsonObject list = new JsonObject();
                for (Firmware f : firmwares.values()) {
                    list.add(f.hardware, f.info);
                }
                JsonObject latest = success();
                latest.add("firmwares", list);
                return ok(latest);
            case "GET v2/scribes":
                JsonObject scribes = success();
                scribes.add("scribes", gson.toJsonTree(me.scribes));
                return ok(scribes);
            case "POST v2/scribes":
                return okId(addScribe(me, json(body)).get("id").getAsInt());
            case "POST v2/upload":
                return upload(me, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            case "GET v2/uploads":
                JsonArray states = new JsonArray();
                for (String id : query.getOrDefault("ids", "").split(",")) {
                    Upload u = uploads.get(id.trim());
                    if (u != null && u.accountId == me.id) {
                        settle(u, true);
                        states.add(uploadJson(u));
                    }
                }
                JsonObject uploadResults = success();
                uploadResults.add("uploads", states);
                return ok(uploadResults);
            case "GET v2/runs":
                return ok(runList(me, query));
            case "GET v2/account/stats":
                return ok(stats(me, query));
            case "GET v3/runners":
                JsonArray runners = new JsonArray();
                me.runners.forEach((id, editable) -> runners.add(runnerProfile(accounts.get(id), editable)));
                JsonObject runnersResponse = success();
                runnersResponse.add("runners", runners);
                return ok(runnersResponse);
            case "POST v3/runners":
                return createRunner(me, json(body));
            case "POST v3/runners/invite":
                return invite(me, json(body));
            default:
                break;
        }
        if ((m = Pattern.compile("v2/scribes/(\\d+)").matcher(path)).matches()) {
            JsonObject scribe = findScribe(me, Integer.parseInt(m.group(1)));
            if (scribe == null) {
                return fail(404, "no such pod");
            } else if (method.equals("PUT")) {
                updateScribe(scribe, json(body));
                return okId(scribe.get("id").getAsInt());
            } else if (method.equals("DELETE")) {
                me.scribes.remove(scribe);
                return ok(success());
            }
        }
        if ((m = Pattern.compile("v3/runners/(\\d+)(/runs|/stats)?").matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            if (!me.runners.containsKey(id)) {
                return fail(404, "no such runner");
            } else if (method.equals("DELETE") && m.group(2) == null) {
                me.runners.remove(id);
                if (accounts.get(id).email == null) {
                    // a runner without login exists only as this account's runner
                    accounts.remove(id);
                    uploads.values().removeIf(u -> u.accountId == id);
                }
                return ok(success());
            } else if (method.equals("GET") && "/runs".equals(m.group(2))) {
                return ok(runList(accounts.get(id), query));
            } else if (method.equals("GET") && "/stats".equals(m.group(2))) {
                return ok(stats(accounts.get(id), query));
            }
        }
        if (method.equals("GET")) {
            for (Firmware f : firmwares.values()) {
                if (f.path.equals(path)) {
                    return new Reply(200, "application/octet-stream", f.data);
                }
            }
        }
        return fail(404, "no such resource: " + route);
    }

    private Reply authenticate(Map<String, String> form) {
        Account a = byEmail(form.get("email"));
        if (a == null || !a.password.equals(form.get("password"))) {
            return fail(401, "Invalid credentials");
        }
        JsonObject o = success();
        o.addProperty("id", String.valueOf(a.id));
        o.addProperty("token", a.token);
        return ok(o);
    }

    private Reply createAccount(Map<String, String> form) {
        String email = form.get("email");
        String password = form.get("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return fail(422, "e-mail and password are required");
        }
        if (byEmail(email) != null) {
            return emailTaken();
        }
        JsonObject fields = new JsonObject();
        for (String key : new String[]{"first_name", "last_name", "accepted_license"}) {
            if (form.get(key) != null) {
                fields.addProperty(key, form.get(key));
            }
        }
        Account a = newAccount(email, password, "user", new ArrayList<>(), fields);
        JsonObject o = success();
        o.addProperty("id", String.valueOf(a.id));
        o.addProperty("email", a.email);
        o.addProperty("token", a.token);
        return ok(o);
    }

    private Reply createRunner(Account me, JsonObject body) {
        boolean login = body.has("login") && body.get("login").getAsBoolean();
        String email = login && body.has("email") ? body.get("email").getAsString() : null;
        String password = login && body.has("password") ? body.get("password").getAsString() : null;
        if (login && (email == null || email.isEmpty() || password == null || password.isEmpty())) {
            return fail(422, "A runner who may log in needs an e-mail address and a password");
        }
        if (email != null && byEmail(email) != null) {
            return emailTaken();
        }
        JsonObject fields = body.deepCopy();
        JsonElement birthdate = fields.get("birthdate");
        if (birthdate != null && !birthdate.getAsString().matches("\\d{4}-\\d\\d-\\d\\d")) {
            fields.remove("birthdate"); // "N/A": not given
        }
        Account runner = newAccount(email, password, "user", new ArrayList<>(), fields);
        me.runners.put(runner.id, true);
        return ok(runnerProfile(runner, true));
    }

    private Reply invite(Account me, JsonObject body) {
        String email = body.has("email") ? body.get("email").getAsString() : "";
        Account runner = byEmail(email);
        if (runner == null) {
            return fail(422, "No account uses the e-mail address " + email);
        } else if (runner == me) {
            return fail(422, "You can't invite yourself");
        } else if (me.runners.containsKey(runner.id)) {
            return fail(422, email + " is already one of your runners");
        }
        boolean editable = !body.has("editable") || body.get("editable").isJsonNull() || body.get("editable").getAsBoolean();
        me.runners.put(runner.id, editable);
        JsonObject o = new JsonObject();
        o.addProperty("email", runner.email);
        o.addProperty("editable", editable);
        o.addProperty("token", runner.token);
        return ok(o);
    }

    private Reply upload(Account me, String contentType, byte[] body) throws IOException {
        if (uploadsPaused) {
            return fail(503, "uploads are paused");
        }
        Map<String, byte[]> parts = multipart(contentType, body);
        if (!parts.containsKey("file")) {
            return fail(422, "the upload has no file part");
        }
        Upload u = new Upload();
        u.id = "u" + nextUploadId++;
        u.accountId = me.id;
        u.receivedAt = System.currentTimeMillis();
        u.file = uploadDir.resolve(u.id + ".fit");
        Files.write(u.file, parts.remove("file"));
        u.meta = new LinkedHashMap<>();
        parts.forEach((name, value) -> u.meta.put(name, new String(value, StandardCharsets.UTF_8)));
        uploads.put(u.id, u);
        JsonObject o = uploadJson(u);
        o.addProperty("success", true);
        return ok(o);
    }

    private JsonObject uploadJson(Upload u) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(u.file));
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("crc", String.valueOf(crc.getValue()));
        o.addProperty("status", u.status);
        if (u.error != null) {
            o.addProperty("error", u.error);
        }
        return o;
    }

    private Reply runPage(int id, String key) {
        for (Upload u : uploads.values()) {
            Run r = u.run;
            if (r != null && r.id == id && r.key.equals(key)) {
                String html = "<html><body><h1>Run of " + r.start.format(ISO_MILLIS) + "</h1><p>"
                        + String.format("%.2f km in %d:%02d, %d steps", r.distance / 1000, (int) r.time / 60,
                        (int) r.time % 60, r.steps) + "</p></body></html>";
                return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        return fail(404, "no such run");
    }

    // ---------------------------------------------------------------------------------- helpers

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int headersEnd = indexOf(body, blank, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + blank.length);
            if (next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + blank.length, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private Reply okId(int id) {
        JsonObject o = success();
        o.addProperty("id", id);
        return ok(o);
    }

    private Reply emailTaken() {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", "This e-mail address is already taken");
        JsonObject errors = new JsonObject();
        JsonArray email = new JsonArray();
        email.add("has already been taken");
        errors.add("email", email);
        o.add("errors", errors);
        return json(422, o);
    }

    private Reply ok(JsonObject o) {
        return json(200, o);
    }

    private Reply fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return json(code, o);
    }

    private Reply json(int code, JsonObject o) {
        return new Reply(code, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }
}
