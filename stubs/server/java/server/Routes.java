package server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (stubs/server): the routing table. Paths are those after
 * {@code /gateway} (the app's HOST), e.g. {@code /v1/oauth/getUserToken}; GET and POST are both taken.
 */
public class Routes {

    static class Route {
        final Endpoint endpoint;
        final boolean needsToken;

        Route(Endpoint endpoint, boolean needsToken) {
            this.endpoint = endpoint;
            this.needsToken = needsToken;
        }
    }

    private final Map<String, Route> exact = new LinkedHashMap<>();
    private final Map<String, Route> prefixes = new LinkedHashMap<>();

    /** An endpoint that needs a valid access token (accessToken + clientId in the query). */
    public void add(String path, Endpoint endpoint) {
        put(exact, path, new Route(endpoint, true));
    }

    /** An endpoint open to anyone; {@link Call#user()} is still the caller when a valid token comes along. */
    public void open(String path, Endpoint endpoint) {
        put(exact, path, new Route(endpoint, false));
    }

    /** An open endpoint for every path that starts with prefix (e.g. files to download); the longest prefix wins. */
    public void openPrefix(String prefix, Endpoint endpoint) {
        put(prefixes, prefix, new Route(endpoint, false));
    }

    private static void put(Map<String, Route> map, String path, Route route) {
        if (map.containsKey(path)) {
            throw new IllegalStateException("two endpoints for " + path);
        }
        map.put(path, route);
    }

    Route find(String path) {
        Route r = exact.get(path);
        if (r != null) {
            return r;
        }
        String best = null;
        for (String p : prefixes.keySet()) {
            if (path.startsWith(p) && (best == null || p.length() > best.length())) {
                best = p;
            }
        }
        return best == null ? null : prefixes.get(best);
    }
}
