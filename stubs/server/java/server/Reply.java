package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the stand-in for the app's backend (stubs/server): a reply sent as it is, outside the usual
 * {"ret","errcode","errmsg","data"} wrapper (files to download, pages, bodies the app parses itself).
 * An endpoint returns one of these instead of its data.
 */
public class Reply {

    public final int status;
    public final String contentType;
    public final byte[] body;

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body;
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
