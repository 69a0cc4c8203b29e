package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (stubs/server): a reply sent as it is, outside the usual
 * {"ret","errcode","errmsg","data"} wrapper (files to download, pages, bodies the app parses itself).
 * An endpoint returns one of these instead of its data.
 */
public class Reply {

    public final int status;
    public final String contentType;
    public final byte[] body;
    /** More response headers (e.g. Content-Range of a part of a file). */
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** When above 0: the body goes out in pieces over about this many milliseconds, as over a slow network. */
    public long paceMillis;

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body;
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public Reply paced(long millis) {
        paceMillis = millis;
        return this;
    }

    public static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    public static Reply text(String contentType, String body) {
        return new Reply(200, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply file(File file, String contentType) throws IOException {
        return new Reply(200, contentType, Files.readAllBytes(file.toPath()));
    }

    public static Reply status(int status, String message) {
        return new Reply(status, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
    }
}
