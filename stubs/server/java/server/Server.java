package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in for the app's backend, which can't be had: a small HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) serving the endpoints the app calls under {@code /gateway} (the app's HOST, set by
 * {@code MY_APP_HOST} in its setting file), with the reply wrapper the app's request layer parses:
 * {@code {"ret":0,"errcode":0,"errmsg":"","data":...}}. It works on its own in-memory {@link Store}, loaded at
 * start from the data folder (stubs/server/data). Parameters come from the query and a form body; endpoints added
 * with {@link Routes#add} need {@code accessToken} + {@code clientId} in the query (errcode 17 otherwise).
 * Paths nobody serves answer HTTP 404.
 * <p>
 * Each area of the backend is one class (an {@link Area}), listed in {@link #newAreas()}; every server makes its own
 * instances, so an area may keep state in its fields.
 */
public class Server {

    /** The backend's areas, one class each: a new area is one more line here. */
    static List<Area> newAreas() {
        return Arrays.<Area>asList(
                new UserApi(),
                new MeApi(),
                new BookApi(),
                new WorkApi(), new MsgApi(),
                new CatalogApi(),
                new ScanApi(),
                new PaperApi(),
                new ListenSpeakApi(),
                new EvaluateApi(), new WordBookApi()
        );
    }

    public static final String PREFIX = "/gateway";

    private HttpServer http;
    private ExecutorService executor;
    private Store store;
    private Routes routes;
    private List<Area> areas;
    private final List<String> calls = new ArrayList<>();

    /** Starts on 127.0.0.1 (port 0 = a free port) with the data of dataDir. */
    public synchronized Server start(int port, File dataDir) throws IOException {
        if (http != null) {
            throw new IllegalStateException("already started");
        }
        store = new Store(dataDir);
        routes = new Routes();
        areas = Collections.unmodifiableList(newAreas());
        for (Area area : areas) {
            area.register(routes);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        // started from a daemon thread, so that its dispatcher thread is a daemon too and never keeps a JVM alive
        final HttpServer h = http;
        Thread starter = new Thread(h::start, "backend-stand-in-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    public synchronized int getPort() {
        if (http == null) {
            throw new IllegalStateException("not started");
        }
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/gateway: the app's MY_APP_HOST. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + PREFIX;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public Store store() {
        return store;
    }

    /** This server's instance of an area (for tests to reach state an area keeps), or null. */
    public <T extends Area> T area(Class<T> type) {
        for (Area a : areas) {
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        return null;
    }

    /** For tests: "METHOD /path" of each call so far (path after /gateway, no query), oldest first. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = handle(ex);
        } catch (Throwable e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            if ("HEAD".equals(ex.getRequestMethod())) { // the headers only, Content-Length as for a GET
                ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
                ex.sendResponseHeaders(reply.status, -1);
                return;
            }
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    writeBody(out, reply);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static void writeBody(OutputStream out, Reply reply) throws IOException {
        if (reply.paceMillis <= 0) {
            out.write(reply.body);
            return;
        }
        int pieces = 20;
        int size = (reply.body.length + pieces - 1) / pieces;
        for (int from = 0; from < reply.body.length; from += size) {
            out.write(reply.body, from, Math.min(size, reply.body.length - from));
            out.flush();
            try {
                Thread.sleep(reply.paceMillis / pieces);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private Reply handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String fullPath = ex.getRequestURI().getPath();
        if (!fullPath.startsWith(PREFIX + "/")) {
            return Reply.status(404, "not found: " + fullPath);
        }
        String path = fullPath.substring(PREFIX.length());
        synchronized (calls) {
            calls.add(method + " " + path);
        }
        if (Boolean.getBoolean("server.log")) {
            System.err.println("[backend] " + method + " " + ex.getRequestURI());
        }
        Routes.Route route = routes.find(path);
        if (route == null) {
            return Reply.status(404, "not found: " + fullPath);
        }
        byte[] body = readAll(ex.getRequestBody());
        Map<String, List<String>> params = Call.newParams();
        Call.parseForm(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            Call.parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        Call call = new Call(this, method, path, params, headers, body);
        Object data;
        try {
            synchronized (store) {
                if (route.needsToken) {
                    call.needUser();
                }
                data = route.endpoint.handle(call);
            }
        } catch (ApiError e) {
            return wrap(1, e.errcode, e.getMessage(), null);
        }
        if (data instanceof Reply) {
            return (Reply) data;
        }
        return wrap(0, 0, "", data);
    }

    private Reply wrap(int ret, int errcode, String errmsg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", ret);
        o.addProperty("errcode", errcode);
        o.addProperty("errmsg", errmsg == null ? "" : errmsg);
        o.add("data", store.gson.toJsonTree(data));
        return Reply.text("application/json", store.gson.toJson(o));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs a server by itself: {@code java server.Server [PORT [DATA_DIR]]} (defaults: 8080, stubs/server/data). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = args.length > 1 ? new File(args[1]) : new File("stubs/server/data");
        Server s = new Server().start(port, data);
        System.out.println("backend stand-in at " + s.getBaseUrl());
        Thread.currentThread().join();
    }
}
