// Stand-in for the app's server, which cannot be had here: a small working server on loopback,
// JDK only. It checks the auth the app sends (the HMAC headers of H.getAuthHeaders or a Bearer
// token, 401 otherwise), keeps users, goals, tree-node calls and uploaded files in memory, and
// answers the calls the app makes:
//   GET  /home/today            the caller's goals due today, {"goals":[...]}
//   POST /Home/GetNextNode      a notification action's tree node, recorded for the caller
//   POST /uploads/presign       a PUT URL on this server for an upload (Bearer token);
//                               503 while maxPendingUploads presigned uploads wait for their PUT
//   PUT  /uploads/put/<id>      stores the bytes of a presigned upload
//   GET  /avatars/<name>.png    a round avatar image in a colour of the name
// Run: java stubs/server/stubserver/GoalifyServer.java [port] [seed file]; the seed file has
// lines "user <name> <password> [token]" and
// "goal <user> <id> <name> <due in days> <sum> <target> <unit> <type> <activated>".
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class GoalifyServer implements AutoCloseable {
    public record Goal(String id, String name, int dueInDays, double sum, double target, String unit, int type, boolean activated) { }

    public record Upload(String key, String user, String contentType, byte[] bytes) { }

    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, List<Goal>> goals = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** The tree-node calls received, "user node goal settings" each. */
    public final List<String> nodeCalls = new CopyOnWriteArrayList<>();
    private volatile int maxPendingUploads = 100;

    public GoalifyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void addUser(String name, String password, String token) {
        passwords.put(name, password);
        if (token != null) tokens.put(token, name);
    }

    public void addGoal(String user, Goal goal) {
        goals.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(goal);
    }

    public void setMaxPendingUploads(int max) {
        maxPendingUploads = max;
    }

    /** The stored upload for a presigned key, or null. */
    public Upload upload(String key) {
        for (Upload u : uploads.values()) {
            if (u.key.equals(key) && u.bytes != null) return u;
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.startsWith("/avatars/")) {
                send(ex, 200, "image/png", avatar(path.substring(9)));
                return;
            }
            if (method.equals("PUT") && path.startsWith("/uploads/put/")) {
                Upload u = uploads.get(path.substring(13));
                if (u == null || u.bytes != null) {
                    send(ex, 404, "text/plain", "no such upload".getBytes());
                } else {
                    uploads.put(path.substring(13), new Upload(u.key, u.user, ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes()));
                    send(ex, 200, "text/plain", new byte[0]);
                }
                return;
            }
            String user = authenticate(ex, path);
            if (user == null) {
                send(ex, 401, "text/plain", "unauthorized".getBytes());
            } else if (method.equals("GET") && path.equals("/home/today")) {
                send(ex, 200, "application/json", today(user).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.equals("/Home/GetNextNode")) {
                Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (form.get("nodeid") == null) {
                    send(ex, 400, "text/plain", "nodeid missing".getBytes());
                    return;
                }
                nodeCalls.add(user + " " + form.get("nodeid") + " " + form.get("groupname") + " " + form.get("settings"));
                send(ex, 200, "application/json", ("{\"nodeid\":\"" + esc(form.get("nodeid")) + "\",\"done\":true}").getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.equals("/uploads/presign")) {
                Matcher key = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (!key.find()) {
                    send(ex, 400, "text/plain", "key missing".getBytes());
                } else if (uploads.values().stream().filter(u -> u.bytes == null).count() >= maxPendingUploads) {
                    send(ex, 503, "text/plain", "busy".getBytes());
                } else {
                    String id = UUID.randomUUID().toString();
                    uploads.put(id, new Upload(key.group(1), user, null, null));
                    String url = "http://127.0.0.1:" + port() + "/uploads/put/" + id;
                    send(ex, 200, "application/json", ("{\"result\":{\"url\":\"" + url + "\"}}").getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes());
            } catch (Exception ignored) {
            }
        }
    }

    /** The caller's name: a known Bearer token, or an HMAC digest of "user;time;path" keyed by the user's password. */
    private String authenticate(HttpExchange ex, String path) throws Exception {
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        if (bearer != null && bearer.startsWith("Bearer ")) return tokens.get(bearer.substring(7));
        String message = ex.getRequestHeaders().getFirst("x-goalify-auth");
        String digest = ex.getRequestHeaders().getFirst("x-goalify-auth-digest");
        if (message == null || digest == null) return null;
        String[] parts = message.split(";", 3);
        String password = parts.length == 3 ? passwords.get(parts[0]) : null;
        if (password == null || !parts[2].endsWith(path)) return null;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(digest.trim()) ? parts[0] : null;
    }

    private String today(String user) {
        StringBuilder sb = new StringBuilder("{\"goals\":[");
        String sep = "";
        for (Goal g : goals.getOrDefault(user, List.of())) {
            if (g.dueInDays != 0) continue;
            double achievement = g.target == 0 ? 0 : Math.round(1000 * g.sum / g.target) / 10.0;
            sb.append(sep).append(String.format(java.util.Locale.ROOT,
                    "{\"goal\":\"%s\",\"name\":\"%s\",\"duedate\":\"%sT00:00:00\",\"sum\":%s,\"target\":%s,\"achievement\":%s,\"unit\":\"%s\",\"type\":%d,\"activated\":%s}",
                    esc(g.id), esc(g.name), LocalDate.now().plusDays(g.dueInDays), g.sum, g.target, achievement, esc(g.unit), g.type, g.activated));
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    private static byte[] avatar(String file) throws IOException {
        String name = file.replaceAll("\\.png$", "");
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.6f, 0.8f));
        g.fillOval(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int p = pair.indexOf('=');
            if (p > 0) map.put(URLDecoder.decode(pair.substring(0, p), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(p + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        GoalifyServer server = new GoalifyServer(args.length > 0 ? Integer.parseInt(args[0]) : 18395);
        if (args.length > 1) {
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("user")) server.addUser(f[1], f[2], f.length > 3 ? f[3] : null);
                if (f[0].equals("goal")) server.addGoal(f[1], new Goal(f[2], f[3].replace('_', ' '), Integer.parseInt(f[4]),
                        Double.parseDouble(f[5]), Double.parseDouble(f[6]), f[7], Integer.parseInt(f[8]), Boolean.parseBoolean(f[9])));
            }
        }
        System.out.println("goalify stand-in server on http://127.0.0.1:" + server.port());
    }
}
