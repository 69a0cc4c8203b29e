package phone;

import com.caldario.mobilelib.utils.AppDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import server.Server;

/**
 * The phone stand-in's side of the stand-in for the app's backend (stubs/server): starts one {@link Server} on a
 * free loopback port and points the app at it through the app's own setting file ({@code MY_APP_HOST} in
 * {@code AppDirs.configPath}, which ApiConfig reads when it is first loaded).
 * <p>
 * Robolectric runs the app and the tests in a sandbox class loader with its own copy of this class; the running
 * server's base URL is therefore also kept in the system property {@value #URL_PROPERTY}. {@link #server()} reaches
 * the store only of a server started in the same class loader (a test's own, started by its first
 * {@link #pointAppAtServer()} or {@link #server()}); one started outside the sandbox (Device.main) serves the app
 * but its store is not reachable from inside.
 * The data folder is {@code -Dserver.data=DIR}, else stubs/server/data under the working folder (or above the
 * compiled classes).
 */
public final class Backend {

    /** http://127.0.0.1:PORT/gateway of the running server. */
    public static final String URL_PROPERTY = "phone.backend.url";
    /** "outside" when the server of {@link #URL_PROPERTY} runs outside a Robolectric sandbox, else "sandbox". */
    public static final String OWNER_PROPERTY = "phone.backend.owner";

    private static Server server;

    private Backend() {
    }

    /** Starts the server of this class loader once; later calls do nothing. Records its URL in the property. */
    public static synchronized void startForApp() {
        if (server == null) {
            try {
                server = new Server().start(0, dataDir());
            } catch (IOException e) {
                throw new IllegalStateException("the backend stand-in does not start: " + e, e);
            }
        }
        System.setProperty(URL_PROPERTY, server.getBaseUrl());
        System.setProperty(OWNER_PROPERTY, inSandbox() ? "sandbox" : "outside");
    }

    /**
     * Writes MY_APP_HOST=&lt;server URL&gt; into the app's setting file (other settings kept), starting a server
     * first if none serves: this loader's own, or else one started outside the sandbox. Call it before the app
     * first loads ApiConfig (its URL tables read the setting once).
     */
    public static synchronized void pointAppAtServer() {
        String url;
        if (server != null) {
            url = server.getBaseUrl();
        } else if (System.getProperty(URL_PROPERTY) != null && "outside".equals(System.getProperty(OWNER_PROPERTY))) {
            url = System.getProperty(URL_PROPERTY);
        } else {
            startForApp();
            url = server.getBaseUrl();
        }
        File file = new File(AppDirs.configPath);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot make " + dir);
        }
        Properties settings = new Properties();
        try {
            if (file.isFile()) {
                try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    settings.load(in);
                }
            }
            settings.setProperty("MY_APP_HOST", url);
            // the video SDK stand-in's cloud (com.lecloud in stubs/java) is served by the backend stand-in too
            System.setProperty("lecloud.cloud", url + "/lecloud");
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                settings.store(out, "the app's settings (LocalConfigUtils); MY_APP_HOST points at the backend stand-in");
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file + ": " + e, e);
        }
    }

    /**
     * The server of this class loader, for tests to reach its store (an SMS code sent, a service set bought...);
     * started when there is none. Throws when the app's server runs outside the sandbox (Device.main).
     */
    public static synchronized Server server() {
        if (server == null) {
            if (System.getProperty(URL_PROPERTY) != null && "outside".equals(System.getProperty(OWNER_PROPERTY))
                    && inSandbox()) {
                throw new IllegalStateException("the backend stand-in runs outside the Robolectric sandbox "
                        + System.getProperty(URL_PROPERTY) + "; its store is not reachable from here");
            }
            startForApp();
        }
        return server;
    }

    private static boolean inSandbox() {
        ClassLoader loader = Backend.class.getClassLoader();
        return loader != null && loader.getClass().getName().startsWith("org.robolectric.");
    }

    private static File dataDir() {
        String given = System.getProperty("server.data");
        if (given != null && !given.isEmpty()) {
            return new File(given);
        }
        File here = new File(System.getProperty("user.dir"), "stubs/server/data");
        if (here.isDirectory()) {
            return here;
        }
        try {
            File d = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; d != null; d = d.getParentFile()) {
                File f = new File(d, "stubs/server/data");
                if (f.isDirectory()) {
                    return f;
                }
            }
        } catch (URISyntaxException | RuntimeException e) {
            // fall through
        }
        return here;
    }
}
