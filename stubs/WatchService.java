// Stand-in for the sharing service on the operator's Mac: pairs devices by expiring eight-digit codes and keeps their latest reports, at https://localhost:8443/.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers POST requests to pair, report, pause and stop, keyed by the bearer token. A correct,
 * unexpired pin creates a Device for that token. A report stores the device's info and optional
 * JPEG, then returns the data and refresh flag set by operator commands. Each token's pair
 * attempts and each device's reports are limited within a one-minute sliding window, and pictures
 * older than PICTURE_LIFE are dropped on every answer or list.
 */
public final class WatchService {
    /** A pairing code is valid for ten minutes. */
    static final long CODE_LIFE = 10 * 60_000L;
    /** Pairing attempts that one token may make within a minute. */
    static final int PAIR_ATTEMPTS = 5;
    /** The latest picture of a device is kept for 24 hours at most. */
    static final long PICTURE_LIFE = 24 * 3600_000L;

    /** What the service knows of one paired device: state is paired, sharing, paused or stopped. */
    public static final class Device {
        public String state = "paired";
        public JSONObject info;
        public File picture;
        long reportedAt, pictureAt;
        String data = "{}";
        boolean refresh;
        final Deque<Long> reports = new ArrayDeque<>();
    }

    /** One line a request, "path status device", oldest first. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Deque<Long>> pairings = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final File folder;
    private final int reportsPerMinute;
    private String code;
    private long codeExpires;

    /** Serves at https://localhost:PORT/, keeps pictures in folder and accepts so many reports a minute from a device. */
    public WatchService(int port, File folder, int reportsPerMinute) throws Exception {
        this.folder = folder;
        this.reportsPerMinute = reportsPerMinute;
        folder.mkdirs();
        newCode();
        server = Stubs.https(port);
        server.createContext("/", this::handle);
        System.out.println("Sharing service stand-in at https://localhost:" + port + "/");
    }

    public void stop() { server.stop(0); }

    public synchronized String newCode() {
        code = String.format("%08d", random.nextInt(100_000_000));
        codeExpires = System.currentTimeMillis() + CODE_LIFE;
        System.out.println("Pairing code " + code + ", valid until " + new Date(codeExpires));
        return code;
    }

    /** The device whose token starts with id (the first eight characters that list shows will do). */
    public synchronized Device device(String id) {
        for (Map.Entry<String, Device> entry : devices.entrySet())
            if (entry.getKey().startsWith(id)) return entry.getValue();
        throw new IllegalArgumentException("No device " + id);
    }

    public synchronized void setData(String id, String json) throws JSONException { device(id).data = new JSONObject(json).toString(); }

    public synchronized void askPicture(String id) { device(id).refresh = true; }

    public synchronized void list() {
        expire(System.currentTimeMillis());
        if (devices.isEmpty()) System.out.println("No device is paired");
        devices.forEach((token, device) -> System.out.println(token.substring(0, 8) + "  " + device.state
                + "  last report " + (device.reportedAt == 0 ? "none" : new Date(device.reportedAt))
                + "  picture " + (device.picture == null ? "none" : device.picture.getAbsolutePath())
                + "\n  data " + device.data + "\n  info " + device.info));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        int status;
        byte[] out;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject reply = new JSONObject();
            // A non-POST request gets 405 and a missing token gets 401 before answer runs. Because
            // the body is parsed first, an unparsable body gives 400 whatever the method.
            status = !"POST".equals(exchange.getRequestMethod()) ? 405 : token.isEmpty() ? 401 : answer(path, token, body, reply);
            out = reply.put("ok", status == 200).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | IllegalArgumentException bad) {
            status = 400;
            out = "{\"ok\":false}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) { body.write(out); }
        String line = path + " " + status + " " + (token.length() > 8 ? token.substring(0, 8) : token);
        log.add(line);
        System.out.println(line);
    }

    private synchronized int answer(String path, String token, JSONObject body, JSONObject reply) throws IOException, JSONException {
        long now = System.currentTimeMillis();
        expire(now);
        Device device = devices.get(token);
        if (path.equals("pair")) {
            if (!allowed(pairings.computeIfAbsent(token, key -> new ArrayDeque<>()), now, PAIR_ATTEMPTS)) return 429;
            // The rate check comes before the pin check, so wrong guesses use up attempts too: a
            // sixth try within a minute gets 429 even with the right code.
            if (!body.optString("pin").equals(code) || now > codeExpires) return 403;
            devices.putIfAbsent(token, new Device());
            return 200;
        }
        if (!path.matches("report|pause|stop")) return 404;
        if (device == null) return 401;
        if (path.equals("pause")) device.state = "paused";
        if (path.equals("stop")) {
            device.state = "stopped";
            device.info = null;
            dropPicture(device);
        }
        if (!path.equals("report")) return 200;
        if (!allowed(device.reports, now, reportsPerMinute)) return 429;
        device.state = "sharing";
        device.info = body.getJSONObject("info");
        device.reportedAt = now;
        if (body.has("image")) {
            byte[] jpeg = Base64.getDecoder().decode(body.getString("image"));
            // Only data that begins with the JPEG start marker FF D8 is stored.
            if (jpeg.length < 4 || (jpeg[0] & 255) != 0xff || (jpeg[1] & 255) != 0xd8) return 400;
            device.picture = new File(folder, token.substring(0, Math.min(8, token.length())) + ".jpg");
            Files.write(device.picture.toPath(), jpeg);
            device.pictureAt = now;
        }
        reply.put("data", new JSONObject(device.data)).put("refresh", device.refresh);
        device.refresh = false;
        return 200;
    }

    /** Counts one more event within the last minute, unless limit of them are there already. */
    private static boolean allowed(Deque<Long> times, long now, int limit) {
        while (!times.isEmpty() && now - times.peekFirst() >= 60_000L) times.removeFirst();
        if (times.size() >= limit) return false;
        times.addLast(now);
        return true;
    }

    private void expire(long now) {
        for (Device device : devices.values())
            if (device.picture != null && now - device.pictureAt > PICTURE_LIFE) dropPicture(device);
    }

    private static void dropPicture(Device device) {
        if (device.picture != null && !device.picture.delete()) device.picture.deleteOnExit();
        device.picture = null;
    }
}
