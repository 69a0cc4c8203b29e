package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (stubs/server): the student's word book (练习册) — the endpoints of the
 * app's WordlistAction: WORD_BOOKS ({@code /v5/wordbook/getWordList}: a page of the words the student has read, each
 * with its last reading, WorkBookBean) and WORD_BOOK_POST ({@code /v5/wordbook/submitWordAnswers}: the readings of a
 * word-book practice, a JSON list of {wordId, score, audioUrl}, answered true); and the words' audio and pictures
 * ({@code /wordbook/media/PATH}, the files of the packages).
 * <p>
 * The words are those of the packages' word resources (data/packages/.../VERSION.json or .../VERSION/resource.json:
 * lists of {wId, words, wordFile, pretations, symbol, sentences, wordPic}); a word's id is VERSION_WID. A student's
 * word book holds every word they have read, with their latest reading of it: the readings of data/wordbook.json
 * (earlier ones, daysAgo before the server's start), the words of their word-reading submissions (SUBMIT_WORK of a
 * module 10/127 word resource: each word's score and recording) and their word-book practice; newest first.
 * scoreRange "lo,hi" keeps the words whose last score is at least lo and below hi (up to and with 100).
 */
public class WordBookApi implements Area {

    static final String MEDIA = "/wordbook/media/";
    private static final long DAY = 24L * 3600 * 1000;

    private final long startedAt = System.currentTimeMillis();
    /** Word-book practice by user: wordId → {score, audioUrl, time}. */
    private final Map<Long, Map<String, JsonObject>> practised = new HashMap<>();
    /** The words of the packages by id (VERSION_WID), read once. */
    private Map<String, JsonObject> words;
    private int failWordLists;

    @Override
    public void register(Routes r) {
        r.add("/v5/wordbook/getWordList", this::wordList);
        r.add("/v5/wordbook/submitWordAnswers", this::submitWordAnswers);
        r.openPrefix(MEDIA, this::media);
    }

    // ---- test hooks ----

    /** For tests: the next n word-list pages fail with HTTP 500, as from a server that is down. */
    public synchronized void failNextWordLists(int n) {
        failWordLists = n;
    }

    // ---- words ----

    private synchronized Map<String, JsonObject> words(Store s) {
        if (words == null) {
            words = new HashMap<>();
            collect(new File(s.dataDir(), "packages"), words);
        }
        return words;
    }

    private static void collect(File dir, Map<String, JsonObject> into) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, into);
            } else if (f.getName().endsWith(".json")) {
                String version = f.getName().equals("resource.json") ? f.getParentFile().getName()
                        : f.getName().substring(0, f.getName().length() - 5);
                try {
                    JsonElement e = new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    if (!e.isJsonArray()) {
                        continue;
                    }
                    for (JsonElement w : e.getAsJsonArray()) {
                        if (w.isJsonObject() && w.getAsJsonObject().has("wId") && w.getAsJsonObject().has("words")) {
                            into.put(version + "_" + w.getAsJsonObject().get("wId").getAsString(), w.getAsJsonObject());
                        }
                    }
                } catch (IOException | RuntimeException ignored) {
                    // not a word resource
                }
            }
        }
    }

    /** The user's word book: wordId → latest reading {score, audioUrl, time}, newest first. */
    private Map<String, JsonObject> readings(Store s, long userId) {
        List<JsonObject> all = new ArrayList<>();
        JsonElement data = s.file("wordbook.json");
        if (data != null && data.getAsJsonObject().has("readings")) {
            for (JsonElement e : data.getAsJsonObject().getAsJsonArray("readings")) {
                JsonObject r = e.getAsJsonObject();
                if (r.get("userId").getAsLong() == userId) {
                    all.add(reading(r.get("wordId").getAsString(), r.get("score").getAsInt(), "",
                            startedAt - (long) (r.get("daysAgo").getAsDouble() * DAY)));
                }
            }
        }
        for (JsonObject w : s.submittedWorks(userId)) {
            JsonElement module = w.get("moduleId");
            if (module == null || module.isJsonNull() || (module.getAsInt() != 10 && module.getAsInt() != 127)) {
                continue;
            }
            long time = w.has("submitTime") ? w.get("submitTime").getAsLong() * 1000 : startedAt;
            for (JsonElement e : PaperApi.answers(w)) {
                JsonObject item = e.getAsJsonObject();
                JsonArray said = item.has("answers") && item.get("answers").isJsonArray() ? item.getAsJsonArray("answers") : null;
                if (said == null || said.size() == 0 || !said.get(0).getAsJsonObject().has("word")) {
                    continue; // a sentence, not a word
                }
                JsonElement audio = said.get(0).getAsJsonObject().get("audioUrl");
                all.add(reading(w.get("versionId").getAsString() + "_" + item.get("versionId").getAsString(),
                        item.get("score").getAsInt(), audio == null || audio.isJsonNull() ? "" : audio.getAsString(), time));
            }
        }
        synchronized (this) {
            if (practised.containsKey(userId)) {
                all.addAll(practised.get(userId).values());
            }
        }
        all.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject r : all) {
            if (!latest.containsKey(r.get("wordId").getAsString()) && words(s).containsKey(r.get("wordId").getAsString())) {
                latest.put(r.get("wordId").getAsString(), r);
            }
        }
        return latest;
    }

    private static JsonObject reading(String wordId, int score, String audioUrl, long time) {
        JsonObject r = new JsonObject();
        r.addProperty("wordId", wordId);
        r.addProperty("score", score);
        r.addProperty("audioUrl", audioUrl);
        r.addProperty("time", time);
        return r;
    }

    // ---- endpoints ----

    /** WORD_BOOKS: userId, brandId, page (from 1), pageSize, scoreRange "lo,hi" → {page, pageCount, pageList}. */
    private Object wordList(Call c) {
        Store.User u = c.needUser();
        long userId = c.longParam("userId", u.userId);
        if (userId != u.userId) {
            throw new ApiError(ApiError.BAD_PARAM, "只能查看自己的练习册");
        }
        synchronized (this) {
            if (failWordLists > 0) {
                failWordLists--;
                return Reply.status(500, "word list refused for the test");
            }
        }
        int page = Math.max(1, c.intParam("page", 1));
        int pageSize = Math.max(1, c.intParam("pageSize", 20));
        int lo = 0;
        int hi = 100;
        String range = c.param("scoreRange", "");
        if (!range.isEmpty()) {
            try {
                String[] ends = range.split(",");
                lo = Integer.parseInt(ends[0].trim());
                hi = Integer.parseInt(ends[1].trim());
            } catch (RuntimeException e) {
                throw new ApiError(ApiError.BAD_PARAM, "分数区间不对");
            }
        }
        List<Object> matching = new ArrayList<>();
        for (JsonObject r : readings(c.store(), userId).values()) {
            int score = r.get("score").getAsInt();
            if (score >= lo && (score < hi || (hi >= 100 && score <= hi))) {
                matching.add(pageItem(c, r));
            }
        }
        int pageCount = (matching.size() + pageSize - 1) / pageSize;
        int from = Math.min(matching.size(), (page - 1) * pageSize);
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("page", page);
        bean.put("pageCount", pageCount);
        bean.put("pageList", new ArrayList<>(matching.subList(from, Math.min(matching.size(), from + pageSize))));
        return bean;
    }

    /** A PageListBean: the word, its resource (audio, meaning, sentences, symbol, picture) and its latest reading. */
    private Object pageItem(Call c, JsonObject reading) {
        JsonObject w = words(c.store()).get(reading.get("wordId").getAsString());
        Map<String, Object> resource = new LinkedHashMap<>();
        resource.put("audioUrl", mediaUrl(c, text(w, "wordFile")));
        resource.put("pretatuins", text(w, "pretations"));
        List<Object> sentences = new ArrayList<>();
        for (String line : text(w, "sentences").split("\r?\n")) {
            if (!line.trim().isEmpty()) {
                Map<String, Object> one = new LinkedHashMap<>();
                one.put("text", line.trim());
                sentences.add(one);
            }
        }
        resource.put("sentences", sentences);
        resource.put("symbol", text(w, "symbol"));
        resource.put("picture_url", mediaUrl(c, text(w, "wordPic")));
        Map<String, Object> records = new LinkedHashMap<>();
        records.put("score", reading.get("score").getAsInt());
        records.put("audioUrl", reading.get("audioUrl").getAsString());
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("wordId", reading.get("wordId").getAsString());
        item.put("content", text(w, "words"));
        item.put("resource", resource);
        item.put("records", records);
        return item;
    }

    private static String mediaUrl(Call c, String path) {
        return path.isEmpty() ? "" : c.baseUrl() + MEDIA + path;
    }

    /** WORD_BOOK_POST: body [{wordId, score, audioUrl}] → true; each becomes the word's latest reading. */
    private Object submitWordAnswers(Call c) {
        Store.User u = c.needUser();
        JsonArray list;
        try {
            list = new JsonParser().parse(c.bodyText()).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new ApiError(ApiError.BAD_PARAM, "答案格式不对");
        }
        long now = System.currentTimeMillis();
        synchronized (this) {
            Map<String, JsonObject> mine = practised.computeIfAbsent(u.userId, k -> new LinkedHashMap<>());
            for (JsonElement e : list) {
                JsonObject a = e.getAsJsonObject();
                String wordId = text(a, "wordId");
                if (!words(c.store()).containsKey(wordId)) {
                    throw new ApiError(ApiError.NOT_FOUND, "单词不存在");
                }
                mine.put(wordId, reading(wordId, a.has("score") ? a.get("score").getAsInt() : 0, text(a, "audioUrl"), now++));
            }
        }
        return true;
    }

    /** GET /wordbook/media/PATH: a file of the packages (a word's audio or picture). */
    private Object media(Call c) throws IOException {
        String rest = c.path().substring(MEDIA.length());
        File f = new File(new File(c.store().dataDir(), "packages"), rest);
        if (rest.contains("..") || !f.isFile()) {
            return Reply.status(404, "not found: " + c.path());
        }
        String name = f.getName().toLowerCase();
        return Reply.file(f, name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
