/*
 * Stand-in for the signage server that the player calls (DSAPI.kt), and for the web portal where a
 * person registers a device and gives it playlists, alerts, a name and app updates. It keeps its
 * state in memory and answers from it. It also stands in for the licence server, which always
 * answers that the licence has expired.
 *
 *   java stubs/server/signage/stub/SignageServer.java [port]      (default port 8080)
 *
 * The device's calls, as DSAPI.kt makes them:
 *   POST /register, /status, /unregister, /checkLicenseExpiry, /device/settings, /,
 *        /updateActiveSlideInfo          GET /checkForUpdates
 * The portal's calls (README.md has a curl line for each):
 *   GET  /devicemanagement/devices/add/{code}                  register the device showing {code}
 *   POST /portal/playlist?device=KEY&folder=DIR[&name=NAME]    assign DIR (index.html and its files)
 *   POST /portal/playlist/clear?device=KEY                     no playlist
 *   POST /portal/alert?device=KEY   (body: the alert's JSON)    show an alert
 *   POST /portal/alert/clear?device=KEY                        withdraw it
 *   POST /portal/name?device=KEY&name=NAME                     name the device
 *   POST /portal/update?version=V&apk=FILE                     publish an app update
 */
package signage.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SignageServer {
    public static final int UNREGISTERED = 0, PENDING = 1, REGISTERED = 2;

    /** One device, by its device key. */
    public static final class Device {
        public volatile int status = UNREGISTERED;
        public volatile String code = "";
        public volatile String name = "";
        public volatile Boolean showPlaylistQR = null;
        public volatile String playlistUuid = "";
        public volatile String playlistName = "";
        public volatile long publishedAt = -1;
        public volatile String alertJson = null;
        public final List<String> slideReports = new ArrayList<>();
    }

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, byte[]> payloads = new ConcurrentHashMap<>();
    private volatile String latestVersion = "";
    private volatile byte[] latestApk = new byte[0];
    private final Random random = new Random();
    private final HttpServer http;

    private SignageServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static SignageServer start(int port) throws IOException {
        return new SignageServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SignageServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Signage stub server on http://127.0.0.1:" + server.port());
    }

    private Device device(String key) {
        return devices.computeIfAbsent(key, k -> new Device());
    }

    // ---- the portal's actions ----

    /** Registers the pending device that shows this code; false when no device shows it. */
    public boolean addDevice(String code) {
        for (Device d : devices.values()) {
            if (d.status == PENDING && d.code.equalsIgnoreCase(code)) {
                d.status = REGISTERED;
                return true;
            }
        }
        return false;
    }

    /** Zips the folder and assigns it as a new playlist, with a new uuid and publishedAt. */
    public String assignPlaylist(String key, Path folder, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        String uuid = UUID.randomUUID().toString();
        payloads.put(uuid, bytes.toByteArray());
        Device d = device(key);
        d.playlistName = name;
        d.publishedAt = System.currentTimeMillis();
        d.playlistUuid = uuid;
        return uuid;
    }

    public void clearPlaylist(String key) {
        device(key).playlistUuid = "";
    }

    public void sendAlert(String key, String alertJson) {
        device(key).alertJson = alertJson;
    }

    public void clearAlert(String key) {
        device(key).alertJson = null;
    }

    public void setName(String key, String name) {
        device(key).name = name;
    }

    public void publishUpdate(String version, byte[] apk) {
        latestApk = apk;
        latestVersion = version;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            if (path.startsWith("/devicemanagement/devices/add/")) {
                String code = path.substring(path.lastIndexOf('/') + 1);
                boolean added = addDevice(code);
                send(ex, added ? 200 : 404, "text/plain", added ? "Device " + code + " registered\n" : "No device shows " + code + "\n");
            } else if (path.startsWith("/payload/")) {
                byte[] zip = payloads.get(path.substring("/payload/".length()).replace(".zip", ""));
                sendBytes(ex, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
            } else if (path.equals("/apk/latest.apk")) {
                sendBytes(ex, 200, "application/vnd.android.package-archive", latestApk);
            } else if (path.startsWith("/portal/")) {
                portal(ex, path, query, body);
            } else {
                device(ex, path, body, host);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void portal(HttpExchange ex, String path, Map<String, String> q, String body) throws IOException {
        String key = q.getOrDefault("device", "");
        switch (path) {
            case "/portal/playlist" -> {
                String uuid = assignPlaylist(key, Path.of(q.get("folder")), q.getOrDefault("name", "Playlist"));
                send(ex, 200, "text/plain", "Playlist " + uuid + " assigned\n");
            }
            case "/portal/playlist/clear" -> {
                clearPlaylist(key);
                send(ex, 200, "text/plain", "Playlist cleared\n");
            }
            case "/portal/alert" -> {
                sendAlert(key, body);
                send(ex, 200, "text/plain", "Alert sent\n");
            }
            case "/portal/alert/clear" -> {
                clearAlert(key);
                send(ex, 200, "text/plain", "Alert withdrawn\n");
            }
            case "/portal/name" -> {
                setName(key, q.getOrDefault("name", ""));
                send(ex, 200, "text/plain", "Name set\n");
            }
            case "/portal/update" -> {
                publishUpdate(q.get("version"), Files.readAllBytes(Path.of(q.get("apk"))));
                send(ex, 200, "text/plain", "Version " + latestVersion + " published\n");
            }
            default -> send(ex, 404, "text/plain", "Unknown portal call\n");
        }
    }

    private void device(HttpExchange ex, String path, String body, String host) throws IOException {
        String key = string(body, path.equals("/device/settings") ? "key" : "deviceKey");
        switch (path) {
            case "/register" -> {
                Device d = device(key);
                d.code = newCode();
                d.status = PENDING;
                System.out.println("  device " + key + " shows code " + d.code);
                json(ex, 200, "{\"status\":1,\"id\":\"" + d.code + "\"}");
            }
            case "/status" -> json(ex, 200, "{\"status\":" + device(key).status + "}");
            case "/unregister" -> {
                Device d = devices.get(key);
                boolean known = d != null && d.status != UNREGISTERED;
                if (d != null) {
                    d.status = UNREGISTERED;
                    d.code = "";
                }
                json(ex, 200, "{\"success\":" + known + ",\"msg\":\"" + (known ? "unregistered" : "unknown device") + "\"}");
            }
            case "/checkLicenseExpiry" -> json(ex, 200, "{\"expired\":true}");
            case "/device/settings" -> {
                Matcher m = Pattern.compile("\"showPlaylistQR\"\\s*:\\s*(true|false)").matcher(body);
                if (m.find()) device(key).showPlaylistQR = Boolean.parseBoolean(m.group(1));
                json(ex, 200, "{\"success\":true}");
            }
            case "/updateActiveSlideInfo" -> {
                Device d = device(key);
                synchronized (d.slideReports) {
                    d.slideReports.add(body);
                }
                json(ex, 200, "{\"msg\":\"recorded\"}");
            }
            case "/checkForUpdates" -> json(ex, 200, "{\"latestVersion\":\"" + latestVersion + "\",\"apkUrl\":\""
                    + host + "/apk/latest.apk\",\"signature\":\"" + sha256(latestApk) + "\"}");
            case "/" -> payload(ex, device(key), host);
            default -> send(ex, 404, "text/plain", "Unknown call\n");
        }
    }

    /** The alert while one stands, else the playlist, else 404 with the device's settings. */
    private void payload(HttpExchange ex, Device d, String host) throws IOException {
        String settings = "{" + (d.showPlaylistQR == null ? "" : "\"showPlaylistQR\":" + d.showPlaylistQR) + "}";
        String alert = d.alertJson;
        if (alert != null) {
            String fields = alert.trim().replaceFirst("^\\{", "").replaceAll("\"type\"\\s*:\\s*\\d+\\s*,?", "");
            json(ex, 200, "{\"type\":1" + (fields.trim().equals("}") ? "" : ",") + fields);
        } else if (!d.playlistUuid.isEmpty()) {
            json(ex, 200, "{\"type\":0,\"uuid\":\"" + d.playlistUuid + "\",\"name\":\"" + escape(d.playlistName)
                    + "\",\"publishedAt\":" + d.publishedAt + ",\"payloadUrl\":\"" + host + "/payload/"
                    + d.playlistUuid + ".zip\",\"deviceName\":\"" + escape(d.name) + "\",\"settings\":" + settings + "}");
        } else {
            json(ex, 404, "{\"message\":\"No playlist assigned\",\"settings\":" + settings + "}");
        }
    }

    private String newCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(letters.charAt(random.nextInt(letters.length())));
        return code.toString();
    }

    private static String string(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void json(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json", json);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        sendBytes(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
