package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Part of the stand-in for the app's backend (stubs/server): its store, in memory. At start it reads every
 * {@code *.json} file of the data folder (stubs/server/data): {@code seed.json} holds the clients (app id +
 * secret), brands, users and classes; other areas keep their own files and read them with {@link #file(String)}.
 * Changes live as long as the server. Tokens, SMS codes and bought services are made here.
 * <p>
 * Every endpoint runs while holding this object's lock, so the areas' code needs no locking of its own;
 * the methods here that tests call take the same lock.
 */
public class Store {

    public static final long ACCESS_TOKEN_SECONDS = 7200;
    public static final long REFRESH_TOKEN_SECONDS = 30L * 24 * 3600;
    public static final long SMS_CODE_SECONDS = 600;

    /** A user account (the seed's "users"). */
    public static class User {
        public long userId;
        public String mobile;
        public String password;
        public String realName;
        public String nickName;
        public String avatar;
        public String backGround;
        public int brandId;
        public int sex = 1;
        public int level = 1;
        public List<Long> classIds = new ArrayList<>();
    }

    /** An app that may ask for tokens (the seed's "clients"): AppConfig's client id and secret. */
    public static class Client {
        public String clientId;
        public String secret;
        public String name;
    }

    /** A token pair handed out by a login or a refresh. Times in ms since the epoch. */
    public static class Token {
        public String accessToken;
        public String refreshToken;
        public String clientId;
        public long userId;
        public long accessExpiresAt;
        public long refreshExpiresAt;
    }

    /** An SMS that the server "sent" (none can be delivered: tests read them here). */
    public static class Sms {
        public String mobile;
        public String code;
        /** template_id of the request: 1 bind (and change) phone, 2 register, 3 reset password. */
        public int template;
        public String businessId;
        public long sentAt;
        public long expiresAt;
        public boolean used;
    }

    public final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final File dataDir;
    private final Map<String, JsonElement> files = new TreeMap<>();
    private final List<User> users;
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final JsonArray brands;
    private final JsonArray classes;
    private final Map<String, Token> byAccess = new HashMap<>();
    private final Map<String, Token> byRefresh = new HashMap<>();
    private final Map<String, Sms> codes = new HashMap<>();
    private final List<Sms> outbox = new ArrayList<>();
    private final Set<String> bought = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    Store(File dataDir) throws IOException {
        this.dataDir = dataDir;
        File[] list = dataDir.listFiles();
        if (list == null) {
            throw new IOException("no data folder " + dataDir);
        }
        for (File f : list) {
            if (f.isFile() && f.getName().endsWith(".json")) {
                try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                    files.put(f.getName(), new JsonParser().parse(r));
                } catch (RuntimeException e) {
                    throw new IOException("bad JSON in " + f + ": " + e.getMessage(), e);
                }
            }
        }
        JsonElement seedFile = files.get("seed.json");
        if (seedFile == null || !seedFile.isJsonObject()) {
            throw new IOException("no seed.json in " + dataDir);
        }
        JsonObject seed = seedFile.getAsJsonObject();
        for (Client c : gson.<List<Client>>fromJson(seed.get("clients"), new TypeToken<List<Client>>() {
        }.getType())) {
            clients.put(c.clientId, c);
        }
        users = gson.fromJson(seed.get("users"), new TypeToken<List<User>>() {
        }.getType());
        for (User u : users) {
            if (u.classIds == null) {
                u.classIds = new ArrayList<>();
            }
        }
        brands = seed.has("brands") ? seed.getAsJsonArray("brands") : new JsonArray();
        classes = seed.has("classes") ? seed.getAsJsonArray("classes") : new JsonArray();
    }

    public File dataDir() {
        return dataDir;
    }

    /** A data file as loaded (live: an area may keep its changes in it), or null. */
    public synchronized JsonElement file(String name) {
        return files.get(name);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ---- clients, brands, classes ----

    public synchronized Client client(String clientId) {
        return clientId == null ? null : clients.get(clientId);
    }

    /** The seed's brands: {brandId, brandName}. */
    public synchronized JsonArray brands() {
        return brands;
    }

    /** The seed's classes, in the shape of the app's Clazz bean plus "studentIds" and "applyCode". */
    public synchronized JsonArray classes() {
        return classes;
    }

    public synchronized JsonObject clazz(long classId) {
        for (JsonElement e : classes) {
            if (e.getAsJsonObject().get("classId").getAsLong() == classId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- users ----

    public synchronized List<User> users() {
        return Collections.unmodifiableList(users);
    }

    public synchronized User user(long userId) {
        for (User u : users) {
            if (u.userId == userId) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userByMobile(String mobile) {
        if (mobile == null || mobile.isEmpty()) {
            return null;
        }
        for (User u : users) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    /** A new account with the next free user id. */
    public synchronized User addUser(String mobile, String password, String realName, int sex, int brandId) {
        long max = 100000;
        for (User u : users) {
            max = Math.max(max, u.userId);
        }
        User u = new User();
        u.userId = max + 1;
        u.mobile = mobile;
        u.password = password;
        u.realName = realName;
        u.nickName = realName;
        u.avatar = "";
        u.backGround = "";
        u.sex = sex;
        u.brandId = brandId;
        users.add(u);
        return u;
    }

    // ---- tokens ----

    /** A new token pair for the user, for this client. */
    public synchronized Token issueToken(long userId, String clientId) {
        Token t = new Token();
        t.userId = userId;
        t.clientId = clientId;
        t.accessToken = randomHex(16);
        t.refreshToken = randomHex(16);
        t.accessExpiresAt = now() + ACCESS_TOKEN_SECONDS * 1000;
        t.refreshExpiresAt = now() + REFRESH_TOKEN_SECONDS * 1000;
        byAccess.put(t.accessToken, t);
        byRefresh.put(t.refreshToken, t);
        return t;
    }

    /** The token pair whose access token this is, when it is unexpired, issued to this client, its user there. */
    public synchronized Token checkAccessToken(String accessToken, String clientId) {
        Token t = accessToken == null ? null : byAccess.get(accessToken);
        if (t == null || t.accessExpiresAt <= now() || !t.clientId.equals(clientId) || user(t.userId) == null) {
            return null;
        }
        return t;
    }

    /** Swaps an unexpired refresh token of this client for a new pair (the old pair stops working), or null. */
    public synchronized Token refresh(String refreshToken, String clientId) {
        Token old = refreshToken == null ? null : byRefresh.get(refreshToken);
        if (old == null || old.refreshExpiresAt <= now() || !old.clientId.equals(clientId)
                || user(old.userId) == null) {
            return null;
        }
        byAccess.remove(old.accessToken);
        byRefresh.remove(old.refreshToken);
        return issueToken(old.userId, clientId);
    }

    /** Ends every token of the user (a password reset does this). */
    public synchronized void revokeTokens(long userId) {
        for (Iterator<Token> it = byAccess.values().iterator(); it.hasNext(); ) {
            if (it.next().userId == userId) {
                it.remove();
            }
        }
        for (Iterator<Token> it = byRefresh.values().iterator(); it.hasNext(); ) {
            if (it.next().userId == userId) {
                it.remove();
            }
        }
    }

    /** For tests: lets the user's access tokens run out now (their refresh tokens still work). */
    public synchronized void expireAccessTokens(long userId) {
        for (Token t : byAccess.values()) {
            if (t.userId == userId) {
                t.accessExpiresAt = now() - 1;
            }
        }
    }

    // ---- SMS codes ----

    /** "Sends" a new 6-digit code to the mobile; it replaces any earlier one of that mobile. */
    public synchronized Sms sendSmsCode(String mobile, int template, String businessId) {
        Sms s = new Sms();
        s.mobile = mobile;
        s.template = template;
        s.businessId = businessId;
        s.code = String.format("%06d", random.nextInt(1000000));
        s.sentAt = now();
        s.expiresAt = s.sentAt + SMS_CODE_SECONDS * 1000;
        codes.put(mobile, s);
        outbox.add(s);
        System.err.println("[sms to " + mobile + "] code " + s.code); // the phone's inbox: nothing is really sent
        return s;
    }

    /**
     * Whether code is the mobile's current, unexpired, unused code; with template &gt; 0 it must also have been
     * sent for that purpose. When consume is true, a matching code is used up.
     */
    public synchronized boolean checkSmsCode(String mobile, String code, int template, boolean consume) {
        Sms s = mobile == null ? null : codes.get(mobile);
        if (s == null || s.used || s.expiresAt <= now() || !s.code.equals(code)
                || (template > 0 && s.template != template)) {
            return false;
        }
        if (consume) {
            s.used = true;
        }
        return true;
    }

    /** For tests: the last code "sent" to this mobile, or null. */
    public synchronized String lastSmsCode(String mobile) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).mobile.equals(mobile)) {
                return outbox.get(i).code;
            }
        }
        return null;
    }

    /** For tests: every SMS "sent" so far, oldest first. */
    public synchronized List<Sms> sentSms() {
        return new ArrayList<>(outbox);
    }

    // ---- bought services ----

    /** For tests: marks a service (by its service type id) bought, or not, for the user. Nothing else buys one. */
    public synchronized void setServiceBought(long userId, int serviceType, boolean isBought) {
        if (isBought) {
            bought.add(userId + ":" + serviceType);
        } else {
            bought.remove(userId + ":" + serviceType);
        }
    }

    /** False unless a test set it with {@link #setServiceBought}. */
    public synchronized boolean isServiceBought(long userId, int serviceType) {
        return bought.contains(userId + ":" + serviceType);
    }

    // ---- homework submissions (the submit endpoints record them, the homework lists read them: WorkApi) ----

    private final List<JsonObject> doWorks = new ArrayList<>();
    private long nextDoWorkId = 900100;

    /**
     * Records one submission of a homework content: {userId, workId, contentId, workScore, actualScore, workStatus,
     * comment, doWorkPackageUrl} (the app's Answer has these names). Gives it a new doWorkId and the time
     * (submitTime, seconds) when it has none; returns the doWorkId.
     */
    public synchronized String addDoWork(JsonObject doWork) {
        JsonObject d = doWork.deepCopy();
        if (!d.has("doWorkId") || d.get("doWorkId").isJsonNull() || d.get("doWorkId").getAsString().isEmpty()
                || "0".equals(d.get("doWorkId").getAsString())) {
            d.addProperty("doWorkId", String.valueOf(nextDoWorkId++));
        }
        if (!d.has("submitTime")) {
            d.addProperty("submitTime", now() / 1000);
        }
        doWorks.add(d);
        return d.get("doWorkId").getAsString();
    }

    /** Every recorded submission, oldest first (copies). */
    public synchronized List<JsonObject> doWorks() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : doWorks) {
            out.add(d.deepCopy());
        }
        return out;
    }

    // ---- free trials (MeApi's openExperiment starts them) and the right to a service ----

    private final Map<String, Long> trials = new HashMap<>();

    /** Records a free trial of the service for the user, running until untilMillis (one per user and service). */
    public synchronized void startTrial(long userId, int serviceType, long untilMillis) {
        trials.put(userId + ":" + serviceType, untilMillis);
    }

    /** When the user's trial of the service ends (ms since the epoch; maybe past), or null if none was taken. */
    public synchronized Long trialEnd(long userId, int serviceType) {
        return trials.get(userId + ":" + serviceType);
    }

    /** Whether the user may use the service now: bought, or in an unexpired free trial (what CHECK_VALID answers). */
    public synchronized boolean hasServiceRight(long userId, int serviceType) {
        Long end = trialEnd(userId, serviceType);
        return isServiceBought(userId, serviceType) || (end != null && end > now());
    }

    // ---- submitted works (the study record and its wrong questions read them) ----

    private final List<JsonObject> submittedWorks = new ArrayList<>();

    /**
     * Keeps a submitted work: the app's Answer JSON (userId, doWorkId, resourceName, actualScore, workAnswers...).
     * A missing doWorkId gets a new one, which is returned. Whoever serves a submit endpoint may call this.
     */
    public synchronized String addSubmittedWork(JsonObject answer) {
        if (!answer.has("doWorkId") || answer.get("doWorkId").isJsonNull()
                || answer.get("doWorkId").getAsString().isEmpty()) {
            answer.addProperty("doWorkId", String.valueOf(9000000 + submittedWorks.size() + 1));
        }
        submittedWorks.add(answer);
        return answer.get("doWorkId").getAsString();
    }

    /** The user's submitted works, newest first. */
    public synchronized List<JsonObject> submittedWorks(long userId) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = submittedWorks.size() - 1; i >= 0; i--) {
            JsonElement u = submittedWorks.get(i).get("userId");
            if (u != null && !u.isJsonNull() && u.getAsLong() == userId) {
                out.add(submittedWorks.get(i));
            }
        }
        return out;
    }
}
