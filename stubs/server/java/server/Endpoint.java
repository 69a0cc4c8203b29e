package server;

/**
 * Part of the stand-in for the app's backend (stubs/server): one endpoint. It returns the reply's data (any object
 * Gson can write, or null), which the server wraps as {"ret":0,"errcode":0,"errmsg":"","data":...}, or a
 * {@link Reply} to send as it is. It refuses by throwing {@link ApiError}.
 */
public interface Endpoint {
    Object handle(Call call) throws Exception;
}
