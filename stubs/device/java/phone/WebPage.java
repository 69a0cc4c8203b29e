package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The page's side of a Cordova screen (part of the phone stand-in, used by the tests and the console's page commands).
 * No JS engine runs under Robolectric, so this does what the page's script and the web view would: the page finishes
 * loading, cordova.js opens the bridge (the "gap_init" prompt, polling mode), cordova.exec goes through the same
 * prompt bridge to ActivityPlugin, and the native answers are read back from the bridge's queue as the page's
 * callbacks would receive them.
 */
public final class WebPage {

    private final SystemWebView view;
    private int secret;
    private int nextId = 1;
    /** The last answer per callback id: a string's text, a number's digits, or JSON. */
    private final Map<String, String> answers = new LinkedHashMap<>();

    private WebPage(SystemWebView view) {
        this.view = view;
        secret = openBridge();
    }

    /** cordova.js on a newly loaded page: opens the bridge and gets its secret. */
    private int openBridge() {
        String s = prompt("", "gap_init:0");
        if (s == null || s.isEmpty() || s.startsWith("-")) {
            throw new IllegalStateException("the bridge refused the page " + view.getUrl());
        }
        return Integer.parseInt(s);
    }

    /** The screen's web view has finished loading its page, whose script has opened the bridge. */
    public static WebPage loaded(Activity activity) {
        SystemWebView v = view(activity);
        shadowOf(v).pushEntryToHistory(v.getUrl());
        pageLoads(v);
        return new WebPage(v);
    }

    /**
     * The page goes to another address (a link, its router): it enters the history; another document loads (and
     * its cordova.js opens the bridge again), while a change of the #fragment only keeps the same page.
     */
    public WebPage go(String url) {
        String before = view.getUrl();
        view.loadUrl(url);
        shadowOf(view).pushEntryToHistory(url);
        if (before == null || !before.replaceAll("#.*", "").equals(url.replaceAll("#.*", ""))) {
            pageLoads(view);
            secret = openBridge();
        }
        return this;
    }

    /** What the web view tells its clients while a page loads: started, the document's title, finished. */
    private static void pageLoads(SystemWebView v) {
        String url = v.getUrl();
        shadowOf(v).getWebViewClient().onPageStarted(v, url, null);
        String html;
        if (url.startsWith("file://")) {
            try {
                html = new String(java.nio.file.Files.readAllBytes(new java.io.File(url.substring(7).replaceAll("[?#].*", ""))
                        .toPath()), java.nio.charset.StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("no page at " + url, e);
            }
        } else {
            html = fetch(url);
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<title>(.*?)</title>").matcher(html);
        if (m.find() && shadowOf(v).getWebChromeClient() != null) {
            shadowOf(v).getWebChromeClient().onReceivedTitle(v, m.group(1));
        }
        shadowOf(v).getWebViewClient().onPageFinished(v, url);
    }

    /** The page the web view was told to load. */
    public static String url(Activity activity) {
        return view(activity).getUrl();
    }

    /** The web view reports that the page could not be loaded (no server, no network). */
    public static void failToLoad(Activity activity) {
        final SystemWebView v = view(activity);
        WebResourceRequest request = new WebResourceRequest() {
            public android.net.Uri getUrl() {
                return android.net.Uri.parse(v.getUrl());
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new LinkedHashMap<>();
            }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return -2; // ERROR_HOST_LOOKUP
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        };
        shadowOf(v).getWebViewClient().onReceivedError(v, request, error);
    }

    private static SystemWebView view(Activity activity) {
        SystemWebView v = Phone.first(activity.getWindow().getDecorView(), SystemWebView.class);
        if (v == null) {
            throw new IllegalStateException("no Cordova web view in " + activity);
        }
        return v;
    }

    private String prompt(String message, String defaultValue) {
        final String[] out = new String[1];
        JsPromptResult result = new JsPromptResult(r -> out[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), message, defaultValue, result);
        return out[0];
    }

    /**
     * cordova.exec(ok, fail, "ActivityPlugin", action, [arg]) — arg a JSONObject, a String or null; returns the
     * callback id that the screen answers.
     */
    public String call(String action, Object arg) {
        return call("ActivityPlugin", action, new JSONArray().put(arg == null ? org.json.JSONObject.NULL : arg));
    }

    /** cordova.exec(ok, fail, service, action, args); returns the callback id that the screen answers. */
    public String call(String service, String action, JSONArray args) {
        String id = service + nextId++;
        JSONArray head = new JSONArray().put(secret).put(service).put(action).put(id);
        read(prompt(args.toString(), "gap:" + head));
        return id;
    }

    /** The screen's answer to a call so far (cordova.js hands it to the ok callback), or null if none yet. */
    public String answer(String callbackId) {
        String more;
        do {
            more = prompt("0", "gap_poll:" + secret);
        } while (read(more));
        return answers.get(callbackId);
    }

    /**
     * The page runs the script that the screen sent it (WebView.evaluateJavascript) and hands back its value
     * (JSON, as the web view does); fails if the screen sent another script.
     */
    public void evaluates(String script, String valueJson) {
        if (!script.equals(shadowOf(view).getLastEvaluatedJavascript())) {
            throw new IllegalStateException("the screen sent " + shadowOf(view).getLastEvaluatedJavascript());
        }
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(valueJson);
    }

    /** The page runs the last script that the screen sent it and hands back its value (JSON); returns the script. */
    public String evaluate(String valueJson) {
        String script = shadowOf(view).getLastEvaluatedJavascript();
        evaluates(script, valueJson);
        return script;
    }

    /**
     * The page's own start script: the bridge calls that a server page makes once Cordova is ready (those with a
     * literal argument, e.g. SetTitle, GetShareInfo), made in their order.
     */
    public WebPage runItsScript() {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("cordova\\.exec\\([^,]*,[^,]*,'ActivityPlugin','(\\w+)',\\[(.*?)\\]\\);")
                .matcher(fetch(view.getUrl()));
        while (m.find()) {
            try {
                call(m.group(1), new org.json.JSONObject(m.group(2)));
            } catch (JSONException e) {
                throw new IllegalStateException("not a literal argument: " + m.group(2), e);
            }
        }
        return this;
    }

    /** Runs the app until the screen has answered the call (at most 10 s); the answer, or null. */
    public String awaitAnswer(phone.Phone phone, String callbackId) {
        for (int i = 0; i < 10 && answer(callbackId) == null; i++) {
            phone.settle(1000);
        }
        return answer(callbackId);
    }

    /** Takes the answers out of the bridge's messages ("LEN MESSAGE..." + "*" when more wait); true if more wait. */
    private boolean read(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return false;
        }
        int i = 0;
        while (i < encoded.length() && encoded.charAt(i) != '*') {
            int space = encoded.indexOf(' ', i);
            int len = Integer.parseInt(encoded.substring(i, space));
            String msg = encoded.substring(space + 1, space + 1 + len);
            i = space + 1 + len;
            if (msg.charAt(0) != 'S' && msg.charAt(0) != 'F') {
                continue; // a JS statement
            }
            int sp1 = msg.indexOf(' ');
            int status = Integer.parseInt(msg.substring(2, sp1));
            int sp2 = msg.indexOf(' ', sp1 + 1);
            String callbackId = msg.substring(sp1 + 1, sp2);
            String payload = msg.substring(sp2 + 1);
            if (status == 0) {
                continue; // NO_RESULT: the plugin keeps the callback for the screen
            }
            char kind = payload.isEmpty() ? 'N' : payload.charAt(0);
            answers.put(callbackId, kind == 's' || kind == 'n' ? payload.substring(1) : payload);
        }
        return encoded.endsWith("*");
    }

    /**
     * Runs the app (in short steps: the web screens' clocks tick every second, so the app never looks quiet) until
     * a screen of this class is on top, for at most 20 s; returns the top screen.
     */
    public static Activity waitFor(phone.Phone phone, Class<? extends Activity> screen) {
        long end = System.currentTimeMillis() + 20000;
        while (!screen.isInstance(phone.top()) && System.currentTimeMillis() < end) {
            phone.settle(2000);
        }
        return phone.top();
    }

    /** What the web view would show for an http page: its text as the server sends it. */
    public static String fetch(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot load " + url, e);
        }
    }

    /** A JSON object for call(): pairs of name, value. */
    public static org.json.JSONObject json(Object... pairs) {
        org.json.JSONObject o = new org.json.JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
