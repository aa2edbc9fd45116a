package cn.lanvevia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Stand-in for the app's server (the real one cannot be had). Plain JDK HTTP server on 127.0.0.1,
 * answers written with Gson. Start it in-process with {@code StandInServer.start(port)} (8690 is the
 * app's default, YXLibConf.SERVER; 0 = any free port), stop it with {@link #stop()}.
 * <ul>
 * <li>Routes: exact paths ("/api/Login", "/comm/URL_...") registered by the endpoint classes listed in
 * {@link #areas()}; unknown paths answer 404.</li>
 * <li>Files: GET /files/&lt;path&gt; serves an uploaded file (see {@link #saveFile}) or the classpath
 * file /standin/files/&lt;path&gt; (stubs/data/standin/files: stored pictures, the app's download).</li>
 * <li>State: {@link Store}, seeded from /standin/*.json.</li>
 * <li>Log: System.out, lines starting with "[stand-in]".</li>
 * </ul>
 * Run on its own: {@code main} (port from the first argument, default 8690).
 */
public final class StandInServer {

    public static final int DEFAULT_PORT = 8690;

    /** Prefix of the static files' paths. */
    public static final String FILES = "/files/";

    /** One route's code: answers a parsed request. */
    @FunctionalInterface
    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    /** The endpoint classes, one per area; each registers its routes at start. */
    private static List<Endpoints> areas() {
        return Arrays.<Endpoints>asList(
                new CoreEndpoints(),
                new AccountEndpoints(),
                new WalletEndpoints(),
                new HomeEndpoints(),
                new OrgEndpoints(),
                new ArtEndpoints(),
                new ClassroomEndpoints(),
                new OrderEndpoints(),
                new CourseEndpoints(),
                new UploadEndpoints());
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    /** Answers that stand in for a route's own until reset (see {@link #answerInstead}). */
    private final Map<String, Handler> instead = new java.util.concurrent.ConcurrentHashMap<>();
    private final Path uploadDir;
    private int uploadCount;

    private StandInServer(int port) throws IOException {
        store = new Store();
        uploadDir = Files.createTempDirectory("standin-files");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        for (Endpoints area : areas()) {
            area.register(this);
        }
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        s.http.start();
        log("listening on " + s.getBaseUrl() + " (" + s.routes.size() + " routes)");
        return s;
    }

    /** Back to the seeded state, as a new server would start. */
    public void reset() {
        synchronized (store) {
            store.reseed();
        }
        instead.clear();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try (Stream<Path> files = Files.walk(uploadDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // a temp dir left behind does no harm
        }
        log("stopped");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", the value for YXLibConf.SERVER (system property "yx.server"). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public Store store() {
        return store;
    }

    /** Registers the handler for an exact path, e.g. "/api/Login". A path may be registered once. */
    public void route(String path, Handler handler) {
        if (routes.put(path, handler) != null) {
            throw new IllegalStateException("stand-in: route registered twice: " + path);
        }
    }

    /**
     * Answers the path with the handler instead of its route until {@link #reset}, as a server in
     * trouble does (an error code, a failure: a handler that throws answers HTTP 500, a page that is not JSON).
     */
    public void answerInstead(String path, Handler handler) {
        instead.put(path, handler);
    }

    /** An absolute URL for a path this server serves ("/files/..."); null, "" and absolute URLs unchanged. */
    public String url(String pathOrUrl) {
        if (pathOrUrl == null || !pathOrUrl.startsWith("/")) {
            return pathOrUrl;
        }
        return getBaseUrl() + pathOrUrl;
    }

    /** Stores an uploaded file; returns its path ("/files/up/N-name"), to be given out through {@link #url}. */
    public synchronized String saveFile(String name, byte[] data) throws IOException {
        String safe = name == null || name.isEmpty() ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String rel = "up/" + (++uploadCount) + "-" + safe;
        Path p = uploadDir.resolve(rel);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
        log("stored " + FILES + rel + " (" + data.length + " bytes)");
        return FILES + rel;
    }

    /** Stores a base64 picture as the app sends them (Base64.DEFAULT, with newlines); returns its path. */
    public String saveBase64(String base64, String ext) throws IOException {
        return saveFile("pic." + ext, Base64.getMimeDecoder().decode(base64));
    }

    /** Writes a line to the log (System.out). */
    public static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    /** The token that the app sends with each call (CompressUrl.getToken(), comm Constants.TOKEN). */
    static final String APP_TOKEN = "lanvevia_app_token";

    public boolean tokenAccepted(String token) {
        return APP_TOKEN.equals(token);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        try {
            Req req = new Req(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
            log(req.method + " " + path + " " + shortParams(req));
            synchronized (store) {
                reply = dispatch(req);
            }
        } catch (Exception e) {
            log("failed " + path + ": " + e);
            e.printStackTrace(System.out);
            reply = Reply.failure(String.valueOf(e));
        }
        if (reply.contentType.startsWith("application/json")) {
            String text = new String(reply.body, java.nio.charset.StandardCharsets.UTF_8);
            log("  -> " + reply.status + " " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
        } else {
            log("  -> " + reply.status + " " + reply.contentType + " (" + reply.body.length + " bytes)");
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Req req) throws Exception {
        Handler h = instead.getOrDefault(req.path, routes.get(req.path));
        if (h != null) {
            if (req.has("token") && !tokenAccepted(req.param("token"))) {
                log("  token not accepted: " + req.param("token"));
                return Reply.error(1001, "token无效");
            }
            return h.handle(req);
        }
        if (req.path.startsWith(FILES)) {
            return file(req.path.substring(FILES.length()));
        }
        return Reply.notFound(req.path);
    }

    private Reply file(String rel) throws IOException {
        if (rel.isEmpty() || rel.contains("..") || rel.startsWith("/")) {
            return Reply.notFound(FILES + rel);
        }
        String type = URLConnection.guessContentTypeFromName(rel);
        if (type == null) {
            type = rel.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        }
        Path p = uploadDir.resolve(rel);
        if (Files.isRegularFile(p)) {
            return Reply.bytes(Files.readAllBytes(p), type);
        }
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/files/" + rel)) {
            if (in != null) {
                return Reply.bytes(in.readAllBytes(), type);
            }
        }
        return Reply.notFound(FILES + rel);
    }

    private static String shortParams(Req req) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, String> e : req.paramMap().entrySet()) {
            String v = e.getValue();
            if (v != null && v.length() > 80) {
                v = v.substring(0, 80) + "...(" + v.length() + " chars)";
            }
            b.append(b.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(v);
        }
        for (Req.Upload u : req.uploads()) {
            b.append(b.length() > 1 ? ", " : "").append(u.field).append("=<file ").append(u.filename)
                    .append(", ").append(u.data.length).append(" bytes>");
        }
        return b.append('}').toString();
    }

    /** Runs the stand-in on its own: port = first argument (default 8690). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
