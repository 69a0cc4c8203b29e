package server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (stubs/server): one request as an endpoint sees it. Parameters are
 * the query's and, for a form body (application/x-www-form-urlencoded), the body's, each URL-decoded once
 * (UTF-8); where a name comes twice the first wins (the query's clientId + accessToken come first).
 */
public class Call {

    private final Server server;
    private final String method;
    private final String path;
    private final Map<String, List<String>> params;
    private final Map<String, String> headers;
    private final byte[] body;
    private Store.User user;
    private boolean userLooked;

    Call(Server server, String method, String path, Map<String, List<String>> params, Map<String, String> headers,
         byte[] body) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.params = params;
        this.headers = headers;
        this.body = body;
    }

    public Store store() {
        return server.store();
    }

    /** This server's instance of an area, for an area that hands out another's things (e.g. its packages). */
    public <T extends Area> T area(Class<T> type) {
        return server.area(type);
    }

    /** GET or POST. */
    public String method() {
        return method;
    }

    /** The path after /gateway, e.g. /v1/oauth/getUserToken. */
    public String path() {
        return path;
    }

    /** http://127.0.0.1:PORT/gateway, to build URLs into replies (e.g. files to download). */
    public String baseUrl() {
        return server.getBaseUrl();
    }

    /** A header (name in lower case), or null. */
    public String header(String lowerCaseName) {
        return headers.get(lowerCaseName);
    }

    /** The raw body (a JSON body, say); empty for a GET. */
    public byte[] body() {
        return body;
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public Map<String, List<String>> params() {
        return params;
    }

    /** The parameter, or null. */
    public String param(String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public String param(String name, String fallback) {
        String v = param(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    /** The parameter; refuses the call (BAD_PARAM) when it is missing or empty. */
    public String need(String name) {
        String v = param(name);
        if (v == null || v.trim().isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "缺少参数 " + name);
        }
        return v;
    }

    /**
     * A parameter the app URL-encodes itself before the request layer encodes it again (e.g. getUserToken's
     * passWord, registerUser's realName): decoded once more.
     */
    public String needEncodedTwice(String name) {
        return decode(need(name));
    }

    public int intParam(String name, int fallback) {
        String v = param(name);
        if (v == null || v.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.BAD_PARAM, "参数 " + name + " 不是整数");
        }
    }

    public long longParam(String name, long fallback) {
        String v = param(name);
        if (v == null || v.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.BAD_PARAM, "参数 " + name + " 不是整数");
        }
    }

    /**
     * The signed-in caller: the user of a valid access token, or null (an open endpoint called without one).
     * On an endpoint added with {@link Routes#add} it is never null.
     */
    public Store.User user() {
        if (!userLooked) {
            userLooked = true;
            Store.Token t = store().checkAccessToken(param("accessToken"), param("clientId"));
            user = t == null ? null : store().user(t.userId);
        }
        return user;
    }

    /** The signed-in caller; refuses the call (TOKEN_INVALID) when there is none. */
    public Store.User needUser() {
        Store.User u = user();
        if (u == null) {
            throw new ApiError(ApiError.TOKEN_INVALID, "登录已失效，请重新登录");
        }
        return u;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> list = into.get(k);
            if (list == null) {
                list = new ArrayList<>();
                into.put(k, list);
            }
            list.add(v);
        }
    }

    static Map<String, List<String>> newParams() {
        return new LinkedHashMap<>();
    }
}
