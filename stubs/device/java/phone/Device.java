package phone;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone stand-in's console (stubs/device/run.sh starts it): Robolectric is the phone. It starts the backend
 * replacement, points the app at it, taps the app's icon (its launcher intent) and then reads commands from
 * standard input, one a line, printing what the top screen shows after each:
 * <pre>
 * screen | tap ID|TEXT | type ID TEXT | item ID N | tapin ID N ID|TEXT (in that item) | key NAME (e.g. ENTER) | swipe ID down|up | back | start CLASS [key=value ...] | wait [SECONDS] | quit
 * broadcast ACTION [key=value ...] | patience MS | page load|call SERVICE ACTION [JSON_ARGS]|value JSON|fail|fetch
 * </pre>
 * {@code camera FILE} puts a picture in front of the camera; {@code mic WAV...} is what the user says into the
 * microphone, one file a recording (e.g. stubs/device/voice/*.wav). {@code patience MS} is how long each step waits
 * at most for the app to look quiet (on a screen whose clock ticks, a short one lets a step hit an answer window).
 * {@code broadcast ACTION [key=value ...]} sends a broadcast to the app's receivers, as the system (a push) would.
 * On a web (Cordova) screen, the console does the page's part: {@code page load} (the page has loaded and its
 * cordova.js opened the bridge), {@code page call SERVICE ACTION [JSON_ARGS]} (a cordova.exec call; prints the
 * native answer), {@code page value JSON} (the page hands back the value of the script the screen ran on it),
 * {@code page go URL} (the page goes to an address relative to its own, e.g. its router's {@code #!/form}),
 * {@code page fail} (the page fails to load) and {@code page fetch} (prints what the server sends for the page).
 * In {@code start} and {@code broadcast}, {@code key=value} puts a string extra; {@code key:int=5} (or
 * {@code key:int=@string/go_back}, a resource's id), {@code key:long=5},
 * {@code key:bool=true} and {@code key:list=a,b} (an ArrayList of strings) put typed ones.
 * With {@code -Dphone.nolaunch=true} nothing is launched until a {@code start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

    public static void main(String[] args) throws Exception {
        Backend.startForApp();
        org.junit.runner.Result r = new JUnitCore().run(Device.class);
        for (org.junit.runner.notification.Failure f : r.getFailures()) {
            System.out.println("! the phone stopped: " + f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Backend.pointAppAtServer();
        Phone phone = new Phone();
        if (!Boolean.getBoolean("phone.nolaunch")) {
            phone.launch();
            System.out.print(phone.screen());
        }
        WebPage page = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] w = line.split("\\s+");
            try {
                switch (w[0]) {
                    case "screen":
                        break;
                    case "tap":
                        phone.tap(line.substring(4).trim());
                        break;
                    case "type":
                        phone.type(w[1], w.length > 2 ? line.split("\\s+", 3)[2] : "");
                        break;
                    case "swipe":
                        phone.swipe(w[1], w.length > 2 ? w[2] : "down");
                        break;
                    case "key":
                        phone.key(w[1]);
                        break;
                    case "item":
                        phone.item(w[1], Integer.parseInt(w[2]));
                        break;
                    case "tapin":
                        phone.tapIn(w[1], Integer.parseInt(w[2]), line.split("\\s+", 4)[3]);
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "start":
                        phone.start(intent(w).setClassName(RuntimeEnvironment.getApplication(), w[1]));
                        break;
                    case "broadcast":
                        phone.broadcast(intent(w).setAction(w[1]));
                        break;
                    case "patience":
                        phone.setPatience(Long.parseLong(w[1]));
                        break;
                    case "page":
                        switch (w.length > 1 ? w[1] : "") {
                            case "load":
                                page = WebPage.loaded(phone.top());
                                phone.settle();
                                break;
                            case "call":
                                if (page == null || w.length < 4) {
                                    throw new IllegalStateException("page load first; page call SERVICE ACTION [JSON_ARGS]");
                                }
                                String args = w.length > 4 ? line.split("\\s+", 5)[4] : "";
                                String answer = page.awaitAnswer(phone, page.call(w[2], w[3],
                                        new org.json.JSONArray(args.startsWith("[") ? args : "[" + args + "]")));
                                System.out.println(answer == null ? "(no answer)" : "= " + answer);
                                break;
                            case "value":
                                if (page == null) {
                                    throw new IllegalStateException("page load first");
                                }
                                System.out.println("(the page ran " + page.evaluate(line.split("\\s+", 3)[2]) + ")");
                                phone.settle();
                                break;
                            case "go":
                                if (page == null || w.length < 3) {
                                    throw new IllegalStateException("page load first; page go URL");
                                }
                                String at = WebPage.url(phone.top());
                                String to = java.net.URI.create(at).resolve(w[2]).toString(); // file:/ for file:///
                                page.go(at.startsWith("file:///") ? to.replaceFirst("^file:/+", "file:///") : to);
                                phone.settle();
                                break;
                            case "fail":
                                WebPage.failToLoad(phone.top());
                                phone.settle();
                                break;
                            case "fetch":
                                System.out.println(WebPage.fetch(WebPage.url(phone.top())));
                                break;
                            default:
                                throw new IllegalArgumentException("page load|call SERVICE ACTION [JSON_ARGS]|value JSON|go URL|fail|fetch");
                        }
                        break;
                    case "camera":
                        StillCamera.show(w.length > 1 ? new java.io.File(line.substring(6).trim()) : null);
                        phone.settle();
                        break;
                    case "mic":
                        java.io.File[] said = new java.io.File[w.length - 1];
                        for (int i = 1; i < w.length; i++) {
                            said[i - 1] = new java.io.File(w[i]);
                        }
                        Microphone.hear(said);
                        break;
                    case "wait":
                        long until = System.currentTimeMillis() + 1000L * (w.length > 1 ? Integer.parseInt(w[1]) : 1);
                        do {
                            phone.settle();
                        } while (System.currentTimeMillis() < until);
                        break;
                    case "quit":
                        phone.quit();
                        return;
                    default:
                        System.out.println("? commands: screen, tap ID|TEXT, type ID TEXT, item ID N, tapin ID N ID|TEXT, key NAME, swipe ID down|up, back, start CLASS [key=value ...], broadcast ACTION [key=value ...], camera [FILE], mic [WAV ...], wait [S], patience MS, page load|call|value|fail|fetch, quit");
                        continue;
                }
            } catch (RuntimeException | org.json.JSONException e) {
                System.out.println("! " + e);
            }
            System.out.print(phone.screen());
        }
        phone.quit();
    }

    private static Intent intent(String[] w) {
        Intent intent = new Intent();
        for (String kv : Arrays.copyOfRange(w, 2, w.length)) {
            int eq = kv.indexOf('=');
            String key = kv.substring(0, eq);
            String value = kv.substring(eq + 1);
            String type = key.contains(":") ? key.substring(key.indexOf(':') + 1) : "";
            key = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
            switch (type) {
                case "int": // a number, or an app resource's id by name (@string/go_back) as the app's launchers put one
                    intent.putExtra(key, value.startsWith("@") ? RuntimeEnvironment.getApplication().getResources()
                            .getIdentifier(value.substring(1), null, RuntimeEnvironment.getApplication().getPackageName())
                            : Integer.parseInt(value));
                    break;
                case "long":
                    intent.putExtra(key, Long.parseLong(value));
                    break;
                case "bool":
                    intent.putExtra(key, Boolean.parseBoolean(value));
                    break;
                case "list":
                    intent.putStringArrayListExtra(key, new ArrayList<>(Arrays.asList(value.split(","))));
                    break;
                default:
                    intent.putExtra(key, value);
            }
        }
        return intent;
    }
}
