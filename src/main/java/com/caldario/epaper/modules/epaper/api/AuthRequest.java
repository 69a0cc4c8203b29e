package com.caldario.epaper.modules.epaper.api;

import com.caldario.libs.utils.volley.HttpRequest;
import com.android.volley.Response;

import java.util.Map;

/**
 * Request of the app's API that posts a JSON body of its own: callers override getBody() with the
 * content. Routing, reply parsing and the user's token (clientId and accessToken in the query
 * string) are those of {@link HttpRequest}; the map carries only the routing keys (and, for GET,
 * query parameters).
 */
public class AuthRequest extends HttpRequest {

    public AuthRequest(int method, Map<String, ?> params, Response.ErrorListener errorListener,
                       ResponseCallback callback) {
        super(method, params, errorListener, callback);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
}
