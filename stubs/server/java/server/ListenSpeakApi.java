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
 * Part of the stand-in for the app's backend (stubs/server): the listen-and-speak exam (module 15) — the endpoints
 * of the app's ServiceUrls that AnswerUploader calls.
 * <ul>
 * <li>LISTEN_FILE_CORRECT {@code /v1/listenfile/correct}: one recorded answer, a multipart form (qtype, sessionId,
 * versionId, parentVersionId, refAnswer, refScore, is_objective, fileLength, fileName and the file "voice").
 * The file is kept and scored at once: its voiced 20 ms frames against the time the reference text takes to say
 * (0.35 s a word), times refScore (silence scores 0). Answers RecordSubmitPart {partId}. A file whose size is not
 * the fileLength sent is refused (errcode 5301).</li>
 * <li>LISTEN_SPEAK_SUBMIT {@code /v1/listenspeak/submit}: the sitting, a JSON body (LswCommitAnswer: sessionId,
 * workId, contentId, workLong, workScore, versionId, audioAnswerSize, textWorkAnswers [{versionId, refScore,
 * answerType 2 choice / 3 blanks, answer [{sid, content, refAnswer}]}]...). The score is computed from what was
 * submitted: a choice scores refScore when its content is the reference option, blanks share refScore by the blanks
 * filled right (case and outer spaces aside), and each recording uploaded in the sitting (sessionId; the last one of
 * each question) adds its score. Recordings the server has lost (a test's {@link #losePart}) come back in
 * reSubmitParts and the sitting is not recorded until they are sent again. Answers LswUploadResult {doworkId,
 * reSubmitParts}; the submission goes to the homework states (Store.addDoWork) and the study record
 * (Store.addSubmittedWork). A workScore of 0 (the app sends the work's last score) is the exam's totalScore.</li>
 * <li>LISTEN_SPEAK_SCORE {@code /v1/listenspeak/getScore}: doWorkId → LswScoreResult {status 1 scored, score}.</li>
 * <li>The pages of UrlConfig.lsUrl / listenSpeakReportUrl / lsShareUrl ({@code /h5/listenSpeak/*.html?doWorkId=..}):
 * the sitting's score and, question by question, the answer given and its score.</li>
 * </ul>
 * Exams are the package files of data/packages/** whose top-level "versionId" and "items" make a ListenspeakExam.
 */
public class ListenSpeakApi implements Area {

    static final int SIZE_MISMATCH = 5301;

    /** A recording as kept: the form's fields, the file and its score. */
    public static class Part {
        public String partId;
        public long userId;
        public String sessionId;
        public String versionId;
        public String refAnswer;
        public float refScore;
        public float score;
        public String fileName;
        public byte[] file;
        public boolean lost;
    }

    private final List<Part> parts = new ArrayList<>();
    private final Map<String, JsonObject> scored = new HashMap<>();
    private int nextPart = 1;
    private int failUploads;

    @Override
    public void register(Routes r) {
        r.add("/v1/listenfile/correct", this::correct);
        r.add("/v1/listenspeak/submit", this::submit);
        r.add("/v1/listenspeak/getScore", this::getScore);
        // UrlConfig's listen-speak pages: the detail (lsUrl), the report and the shared page of a sitting
        r.openPrefix("/h5/listenSpeak/", this::resultPage);
    }

    // ---- test hooks ----

    /** For tests: the next n recordings are refused (HTTP 500), as by a server that is down. */
    public synchronized void failUploads(int n) {
        failUploads = n;
    }

    /** For tests: the recordings kept so far, oldest first. */
    public synchronized List<Part> parts() {
        return new ArrayList<>(parts);
    }

    /** For tests: the server loses this recording; the next submit of its sitting asks for it again. */
    public synchronized void losePart(String partId) {
        for (Part p : parts) {
            if (p.partId.equals(partId)) {
                p.lost = true;
            }
        }
    }

    // ---- endpoints ----

    private Object correct(Call c) {
        Store.User u = c.needUser();
        synchronized (this) {
            if (failUploads > 0) {
                failUploads--;
                return Reply.status(500, "upload refused for the test");
            }
        }
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        multipart(c, fields, files);
        byte[] voice = files.get("voice");
        if (voice == null || voice.length == 0) {
            throw new ApiError(ApiError.BAD_PARAM, "缺少录音文件");
        }
        String length = fields.get("fileLength");
        if (length != null && !length.isEmpty() && Long.parseLong(length.trim()) != voice.length) {
            throw new ApiError(SIZE_MISMATCH, "录音文件不完整，请重新上传");
        }
        Part p = new Part();
        p.userId = u.userId;
        p.sessionId = need(fields, "sessionId");
        p.versionId = need(fields, "versionId");
        p.refAnswer = fields.getOrDefault("refAnswer", "");
        p.refScore = parseFloat(fields.get("refScore"));
        p.fileName = fields.getOrDefault("fileName", "voice.wav");
        p.file = voice;
        p.score = speechScore(voice, p.refAnswer, p.refScore);
        synchronized (this) {
            p.partId = "p" + (nextPart++);
            parts.add(p);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("partId", p.partId);
        return data;
    }

    private Object submit(Call c) {
        Store.User u = c.needUser();
        JsonObject a;
        try {
            a = new JsonParser().parse(c.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(ApiError.BAD_PARAM, "答案格式不对");
        }
        String sessionId = text(a, "sessionId");
        // the last recording of each question in this sitting
        Map<String, Part> recorded = new LinkedHashMap<>();
        List<Object> resubmit = new ArrayList<>();
        synchronized (this) {
            for (Part p : parts) {
                if (p.userId == u.userId && p.sessionId.equals(sessionId)) {
                    recorded.put(p.versionId, p);
                }
            }
            for (Part p : recorded.values()) {
                if (p.lost) {
                    Map<String, Object> one = new LinkedHashMap<>();
                    one.put("partId", p.partId);
                    resubmit.add(one);
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        if (!resubmit.isEmpty()) {
            data.put("doworkId", "");
            data.put("reSubmitParts", resubmit);
            return data;
        }
        float score = 0;
        JsonArray objective = a.has("textWorkAnswers") && a.get("textWorkAnswers").isJsonArray()
                ? a.getAsJsonArray("textWorkAnswers") : new JsonArray();
        for (JsonElement e : objective) {
            score += objectiveScore(e.getAsJsonObject());
        }
        for (Part p : recorded.values()) {
            score += p.score;
        }
        score = Math.round(score * 10) / 10f;
        float workScore = num(a, "workScore");
        if (workScore <= 0) {
            JsonObject exam = exam(c.store(), text(a, "versionId"));
            workScore = exam == null ? 0 : num(exam, "totalScore");
        }
        String workId = text(a, "workId").isEmpty() ? "0" : text(a, "workId");
        JsonObject doWork = new JsonObject();
        doWork.addProperty("userId", u.userId);
        doWork.addProperty("workId", workId);
        doWork.addProperty("contentId", (int) num(a, "contentId"));
        doWork.addProperty("workScore", workScore);
        doWork.addProperty("actualScore", score);
        doWork.addProperty("workStatus", 0);
        doWork.addProperty("comment", "");
        doWork.addProperty("doWorkPackageUrl", "");
        String doWorkId = c.store().addDoWork(doWork);

        JsonObject answer = a.deepCopy();
        JsonArray spoken = new JsonArray();
        for (Part p : recorded.values()) {
            JsonObject one = new JsonObject();
            one.addProperty("versionId", p.versionId);
            one.addProperty("partId", p.partId);
            one.addProperty("refScore", p.refScore);
            one.addProperty("score", p.score);
            spoken.add(one);
        }
        answer.add("audioAnswers", spoken);
        answer.addProperty("doWorkId", doWorkId);
        answer.addProperty("userId", u.userId);
        answer.addProperty("userName", u.realName);
        answer.addProperty("workId", workId);
        answer.addProperty("workScore", workScore);
        answer.addProperty("actualScore", score);
        answer.addProperty("workStatus", 0);
        answer.addProperty("submitTime", System.currentTimeMillis() / 1000);
        c.store().addSubmittedWork(answer);
        synchronized (this) {
            scored.put(doWorkId, answer);
        }
        data.put("doworkId", doWorkId);
        data.put("reSubmitParts", new ArrayList<>());
        return data;
    }

    private Object getScore(Call c) {
        Store.User u = c.needUser();
        JsonObject a;
        synchronized (this) {
            a = scored.get(c.need("doWorkId"));
        }
        if (a == null || a.get("userId").getAsLong() != u.userId) {
            throw new ApiError(ApiError.NOT_FOUND, "作业不存在");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", 1);
        data.put("score", num(a, "actualScore"));
        return data;
    }

    /** A sitting's page: its score and each question's answer and score (PaperApi's page frame). */
    private Object resultPage(Call c) {
        String doWorkId = c.param("doWorkId", "");
        JsonObject a;
        synchronized (this) {
            a = scored.get(doWorkId);
        }
        String title = c.param("title", "");
        if (a == null) {
            return PaperApi.page(title.isEmpty() ? "听说模考" : title, "<p class=\"muted\">没有找到这次作答。</p>\n", null);
        }
        if (title.isEmpty()) {
            title = text(a, "resourceName");
        }
        StringBuilder b = new StringBuilder();
        b.append("<h3>").append(PaperApi.esc(title)).append("</h3>\n");
        b.append("<p>得分 <span class=\"big\">").append(PaperApi.formatScore(num(a, "actualScore"))).append("</span> / ")
                .append(PaperApi.formatScore(num(a, "workScore"))).append("</p>\n<table>\n");
        JsonArray objective = a.has("textWorkAnswers") && a.get("textWorkAnswers").isJsonArray()
                ? a.getAsJsonArray("textWorkAnswers") : new JsonArray();
        for (JsonElement e : objective) {
            JsonObject q = e.getAsJsonObject();
            StringBuilder mine = new StringBuilder();
            StringBuilder ref = new StringBuilder();
            for (JsonElement x : q.getAsJsonArray("answer")) {
                mine.append(mine.length() > 0 ? ", " : "").append(text(x.getAsJsonObject(), "content"));
                ref.append(ref.length() > 0 ? ", " : "").append(text(x.getAsJsonObject(), "refAnswer"));
            }
            float got = objectiveScore(q);
            b.append("<tr><td>").append(PaperApi.esc(text(q, "versionId"))).append("</td><td class=\"")
                    .append(got > 0 ? "right" : "wrong").append("\">").append(mine.toString().trim().isEmpty() ? "未作答"
                    : PaperApi.esc(mine.toString())).append("</td><td>").append(PaperApi.esc(ref.toString())).append("</td><td>")
                    .append(PaperApi.formatScore(got)).append(" / ").append(PaperApi.formatScore(num(q, "refScore")))
                    .append("</td></tr>\n");
        }
        for (JsonElement e : a.getAsJsonArray("audioAnswers")) {
            JsonObject q = e.getAsJsonObject();
            b.append("<tr><td>").append(PaperApi.esc(text(q, "versionId"))).append("</td><td>录音</td><td></td><td>")
                    .append(PaperApi.formatScore(num(q, "score"))).append(" / ").append(PaperApi.formatScore(num(q, "refScore")))
                    .append("</td></tr>\n");
        }
        b.append("</table>\n");
        return PaperApi.page(title, b.toString(), null);
    }

    // ---- scoring ----

    /** A choice (type 2) or the blanks (type 3) of one question, as submitted. */
    static float objectiveScore(JsonObject q) {
        float refScore = num(q, "refScore");
        JsonArray answer = q.has("answer") && q.get("answer").isJsonArray() ? q.getAsJsonArray("answer") : new JsonArray();
        if (answer.size() == 0) {
            return 0;
        }
        int right = 0;
        for (JsonElement e : answer) {
            String content = text(e.getAsJsonObject(), "content").trim();
            String ref = text(e.getAsJsonObject(), "refAnswer").trim();
            if (!content.isEmpty() && content.equalsIgnoreCase(ref)) {
                right++;
            }
        }
        return (int) num(q, "answerType") == 2 ? (right > 0 ? refScore : 0) : refScore * right / answer.size();
    }

    /**
     * A recording (RIFF/WAVE, 16-bit PCM) against its reference text: the share of the text's speaking time (0.35 s
     * a word, at least 0.6 s) covered by voiced 20 ms frames, times refScore, to one decimal.
     */
    static float speechScore(byte[] wav, String refText, float refScore) {
        int rate = 16000;
        int channels = 1;
        int at = 12;
        int dataAt = -1;
        int dataLen = 0;
        while (at + 8 <= wav.length) {
            String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
            int size = le(wav, at + 4, 4);
            if (id.equals("fmt ")) {
                channels = Math.max(1, le(wav, at + 10, 2));
                rate = le(wav, at + 12, 4);
            } else if (id.equals("data")) {
                dataAt = at + 8;
                dataLen = Math.max(0, Math.min(size, wav.length - dataAt));
                break;
            }
            at += 8 + Math.max(0, size) + (size & 1);
        }
        if (dataAt < 0 || rate <= 0) {
            return 0;
        }
        int frame = Math.max(1, rate / 50) * 2 * channels;
        int voiced = 0;
        for (int f = dataAt; f + frame <= dataAt + dataLen; f += frame) {
            double sum = 0;
            for (int i = f; i < f + frame; i += 2) {
                double s = (short) ((wav[i] & 0xff) | wav[i + 1] << 8);
                sum += s * s;
            }
            if (Math.sqrt(sum / (frame / 2)) > 500) {
                voiced++;
            }
        }
        String[] words = refText == null ? new String[0] : refText.trim().split("[^A-Za-z0-9']+");
        int n = 0;
        for (String w : words) {
            n += w.isEmpty() ? 0 : 1;
        }
        double expected = Math.max(0.6, n * 0.35);
        double share = Math.min(1, voiced * 0.02 / expected);
        return Math.round(refScore * share * 10) / 10f;
    }

    // ---- exams ----

    private final Map<String, JsonObject> exams = new HashMap<>();

    /** The exam (ListenspeakExam JSON) of this versionId among the package files, or null. */
    JsonObject exam(Store s, String versionId) {
        if (exams.isEmpty()) {
            collect(new File(s.dataDir(), "packages"));
        }
        return exams.get(versionId);
    }

    private void collect(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f);
            } else if (f.getName().endsWith(".json")) {
                try {
                    JsonElement e = new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    if (e.isJsonObject() && e.getAsJsonObject().has("items") && e.getAsJsonObject().has("versionId")) {
                        exams.putIfAbsent(e.getAsJsonObject().get("versionId").getAsString(), e.getAsJsonObject());
                    }
                } catch (IOException | RuntimeException ignored) {
                    // not an exam
                }
            }
        }
    }

    // ---- helpers ----

    /** The fields and files of a multipart/form-data body (UTF-8 text fields). */
    private static void multipart(Call c, Map<String, String> fields, Map<String, byte[]> files) {
        String type = c.header("content-type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            throw new ApiError(ApiError.BAD_PARAM, "不是 multipart 表单");
        }
        byte[] sep = ("--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = c.body();
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, sep, headEnd < 0 ? start : headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name");
            if (name != null) {
                if (attr(head, "filename") != null) {
                    files.put(name, content);
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static String attr(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + name.length() + 3;
        int to = head.indexOf('"', from);
        return to < 0 ? null : head.substring(from, to);
    }

    private static int indexOf(byte[] a, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i + pat.length <= a.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (a[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static int le(byte[] b, int at, int n) {
        if (at + n > b.length) {
            return 0;
        }
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[at + i] & 0xff);
        }
        return v;
    }

    private static String need(Map<String, String> fields, String name) {
        String v = fields.get(name);
        if (v == null || v.trim().isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "缺少参数 " + name);
        }
        return v;
    }

    private static float parseFloat(String v) {
        try {
            return v == null ? 0 : Float.parseFloat(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static float num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) {
            return 0;
        }
        try {
            return e.getAsFloat();
        } catch (RuntimeException ex) {
            return 0;
        }
    }
}
