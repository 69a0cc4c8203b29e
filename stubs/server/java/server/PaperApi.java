package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (stubs/server): papers, submissions and their scores, and the web pages
 * of the app's UrlConfig that show them — the endpoints the web-page screens reach: SUBMIT_WORK / SUBMIT_WORK_ALT
 * (one path: every submitted work, the app's Answer JSON as the body), SCORE (Result_scoce of a submission),
 * EXAMINATION_DATA (ExamActivity's paper), the upload URL of UploadManager (PUT stores a file, GET gives it back) and
 * the H5 pages: a submission's detail / report (onlinePaper/, interact/), a content's ranking, the user's points and
 * their rules, grades and learning record. The pages are plain HTML made here from the store; their little script
 * tells the app's screen its title and what to share through the Cordova bridge (SetTitle, GetShareInfo).
 * <p>
 * Papers (data/paper.json's exams; the online-answer and tutorial papers are the resource files of the chapter
 * packages, data/packages/BOOK/CHAPTER/resource/VERSION.json) have questions with their keys: a submission of a
 * paper (module 124, 66 or an exam) is scored here from its answers, a written question (qtype 4) waits for the
 * teacher (hasNoCorrect, workStatus 17); a tutorial read to the end without questions (hasNoAnswers) gets full
 * marks; other modules keep the actualScore the app computed. Each submission is recorded twice in the store:
 * {@link Store#addDoWork} (homework states, WorkApi) and {@link Store#addSubmittedWork} (study record, wrong
 * questions: its workAnswers carry refAnswer, score and fullScore per question).
 */
public class PaperApi implements Area {

    static final String UPLOAD_PATH = "/v1/files/work/";
    private static final String H5 = "/h5/";

    /** Uploaded files by path ("/v1/files/work/USER/NAME"). */
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private int failSubmits;
    private boolean failUploads;

    @Override
    public void register(Routes r) {
        r.add("/v1/ework/submitWork", this::submitWork);
        r.add("/v1/ework/getScore", this::getScore);
        r.add("/v1/Package/ExaminationDataForApp", this::examinationData);
        r.openPrefix(UPLOAD_PATH, this::upload);
        r.open(H5 + "cordova.js", this::cordovaJs);
        r.openPrefix(H5 + "onlinePaper/", this::detailPage);
        r.openPrefix(H5 + "interact/", this::detailPage);
        r.openPrefix(H5 + "ranking/", this::rankingPage);
        r.openPrefix(H5 + "point/", this::pointPage);
        r.openPrefix(H5 + "grade/", this::gradePage);
        r.openPrefix(H5 + "record/", this::recordPage);
    }

    // ---- test hooks ----

    /** For tests: the next n submissions fail with HTTP 500 (the app's "submit failed, try again" view). */
    public synchronized void failNextSubmits(int n) {
        failSubmits = n;
    }

    /** For tests: while on, every upload (PUT) fails with HTTP 500 (a photo that will not go up). */
    public synchronized void failUploads(boolean on) {
        failUploads = on;
    }

    /** For tests: the paths of the uploaded files, oldest first. */
    public synchronized List<String> uploads() {
        return new ArrayList<>(uploads.keySet());
    }

    // ---- papers ----

    private static JsonObject data(Store s) {
        return s.file("paper.json").getAsJsonObject();
    }

    /** The paper of a versionId: an exam of paper.json or a resource file of a chapter package; null if none. */
    static JsonObject paper(Store s, String versionId) {
        if (versionId == null || versionId.isEmpty()) {
            return null;
        }
        JsonObject exams = data(s).getAsJsonObject("exams");
        if (exams.has(versionId)) {
            return exams.getAsJsonObject(versionId);
        }
        File found = find(new File(s.dataDir(), "packages"), versionId + ".json", 0);
        if (found == null) {
            return null;
        }
        try {
            JsonElement e = new JsonParser().parse(new String(Files.readAllBytes(found.toPath()), StandardCharsets.UTF_8));
            return e.isJsonObject() && e.getAsJsonObject().has("questions") ? e.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static File find(File dir, String name, int depth) {
        File[] list = dir.listFiles();
        if (list == null || depth > 6) {
            return null;
        }
        for (File f : list) {
            if (f.isFile() && f.getName().equals(name) && "resource".equals(dir.getName())) {
                return f;
            }
        }
        for (File f : list) {
            if (f.isDirectory()) {
                File r = find(f, name, depth + 1);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static float num(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        if (e == null || e.isJsonNull()) {
            return 0;
        }
        try {
            return e.getAsFloat();
        } catch (RuntimeException x) {
            return 0;
        }
    }

    /** The answers of a submission: workAnswers as the app sends it (a JSON array, often as a string). */
    static JsonArray answers(JsonObject answer) {
        JsonElement a = answer.get("workAnswers");
        try {
            if (a != null && a.isJsonPrimitive()) {
                a = new JsonParser().parse(a.getAsString());
            }
        } catch (RuntimeException e) {
            a = null;
        }
        return a != null && a.isJsonArray() ? a.getAsJsonArray() : new JsonArray();
    }

    /**
     * Scores the answers against the paper: one entry per question {id, qtype, userAnswer, doodleUrl, refAnswer,
     * score, fullScore, solvingIdea, status (1 right, 0 wrong or unanswered, 17 waits for the teacher)}.
     */
    static JsonArray grade(JsonObject paper, JsonArray answers) {
        Map<String, JsonObject> mine = new HashMap<>();
        for (JsonElement e : answers) {
            if (e.isJsonObject()) {
                mine.put(text(e.getAsJsonObject(), "id"), e.getAsJsonObject());
            }
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : paper.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            JsonObject a = mine.get(text(q, "id"));
            int qtype = q.has("qtype") ? q.get("qtype").getAsInt() : 1;
            String user = text(a, "userAnswer").trim();
            String doodle = text(a, "doodleUrl");
            JsonObject g = new JsonObject();
            g.addProperty("id", text(q, "id"));
            g.addProperty("qtype", qtype);
            g.addProperty("userAnswer", user);
            g.addProperty("doodleUrl", doodle);
            g.addProperty("refAnswer", text(q, "answer"));
            g.addProperty("fullScore", num(q, "score"));
            g.addProperty("solvingIdea", text(q, "analysis"));
            boolean answered = !user.isEmpty() || !doodle.isEmpty();
            if (qtype == 4 && answered) {
                g.addProperty("score", 0f);
                g.addProperty("status", 17);
            } else {
                boolean right = answered && user.equalsIgnoreCase(text(q, "answer").trim());
                g.addProperty("score", right ? num(q, "score") : 0f);
                g.addProperty("status", right ? 1 : 0);
            }
            out.add(g);
        }
        return out;
    }

    // ---- endpoints ----

    /** SUBMIT_WORK / SUBMIT_WORK_ALT: body = the app's Answer JSON. {doWorkId, score, hasNoCorrect}. */
    private Object submitWork(Call c) {
        Store.User u = c.needUser();
        synchronized (this) {
            if (failSubmits > 0) {
                failSubmits--;
                return Reply.status(500, "submit refused for the test");
            }
        }
        JsonObject answer;
        try {
            answer = new JsonParser().parse(c.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(ApiError.BAD_PARAM, "答案格式不对");
        }
        JsonObject paper = paper(c.store(), text(answer, "versionId"));
        float workScore = num(answer, "workScore");
        float score = num(answer, "actualScore");
        Float reading = EvaluateApi.readingScore(answer); // repeat-reading (modules 10, 127): from its sentences or words
        score = paper == null && reading != null ? reading : score;
        boolean waiting = false;
        if (paper != null) {
            if (workScore <= 0) {
                workScore = num(paper, "ref_score");
            }
            JsonArray graded = grade(paper, answers(answer));
            boolean readOnly = answer.has("hasNoAnswers") && answer.get("hasNoAnswers").getAsBoolean();
            score = 0;
            for (JsonElement e : graded) {
                score += num(e.getAsJsonObject(), "score");
                waiting |= e.getAsJsonObject().get("status").getAsInt() == 17;
            }
            if (readOnly && paper.getAsJsonArray("questions").size() == 0) {
                score = workScore;
            }
            answer.addProperty("workAnswers", graded.toString());
        }
        JsonObject doWork = new JsonObject();
        doWork.addProperty("userId", u.userId);
        doWork.addProperty("workId", text(answer, "workId").isEmpty() ? "0" : text(answer, "workId"));
        doWork.addProperty("contentId", (int) num(answer, "contentId"));
        doWork.addProperty("workScore", workScore);
        doWork.addProperty("actualScore", score);
        doWork.addProperty("workStatus", waiting ? 17 : 0);
        doWork.addProperty("comment", "");
        doWork.addProperty("doWorkPackageUrl", text(answer, "doWorkPackageUrl"));
        String doWorkId = c.store().addDoWork(doWork);
        answer.addProperty("doWorkId", doWorkId);
        answer.addProperty("userId", u.userId);
        answer.addProperty("userName", u.realName);
        answer.addProperty("workScore", workScore);
        answer.addProperty("actualScore", score);
        answer.addProperty("workStatus", waiting ? 17 : 0);
        answer.addProperty("submitTime", System.currentTimeMillis() / 1000);
        c.store().addSubmittedWork(answer);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("doWorkId", doWorkId);
        data.put("score", score);
        data.put("hasNoCorrect", waiting);
        return data;
    }

    /** A submission by doWorkId: the stored Answer (with answers) or, for the seed's, the homework record; or null. */
    private static JsonObject submission(Store s, String doWorkId) {
        for (JsonObject d : s.doWorks()) {
            if (doWorkId.equals(text(d, "doWorkId"))) {
                long userId = d.get("userId").getAsLong();
                for (JsonObject w : s.submittedWorks(userId)) {
                    if (doWorkId.equals(text(w, "doWorkId"))) {
                        return w;
                    }
                }
                return d;
            }
        }
        return null;
    }

    /** SCORE: Result_scoce {actualScore (text), status 1 scored / 17 waits for the teacher}. */
    private Object getScore(Call c) {
        JsonObject d = submission(c.store(), c.need("doWorkId"));
        if (d == null || d.get("userId").getAsLong() != c.needUser().userId) {
            throw new ApiError(ApiError.NOT_FOUND, "作业不存在");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("actualScore", formatScore(num(d, "actualScore")));
        data.put("status", (int) num(d, "workStatus") == 17 ? 17 : 1);
        return data;
    }

    /** EXAMINATION_DATA: the paper of versionId (the app adds isWork itself). */
    private Object examinationData(Call c) {
        JsonObject paper = paper(c.store(), c.need("versionId"));
        if (paper == null) {
            throw new ApiError(5158, "试卷编码不存在！");
        }
        return paper;
    }

    /** UploadManager: PUT keeps the file at its URL, GET gives it back. */
    private Object upload(Call c) {
        synchronized (this) {
            if (failUploads && ("PUT".equals(c.method()) || "POST".equals(c.method()))) {
                return Reply.status(500, "upload refused for the test");
            }
            if ("PUT".equals(c.method()) || "POST".equals(c.method())) {
                uploads.put(c.path(), c.body());
                return Reply.text("application/json", "{\"ret\":0,\"errcode\":0,\"errmsg\":\"\",\"data\":true}");
            }
            byte[] b = uploads.get(c.path());
            if (b == null) {
                return Reply.status(404, "not found: " + c.path());
            }
            String name = c.path().toLowerCase(Locale.ROOT);
            return Reply.bytes(name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                    : "application/octet-stream", b);
        }
    }

    /** Cordova's page script for the pages below (the build puts it on the class path as server/cordova.js). */
    private Object cordovaJs(Call c) throws IOException {
        try (InputStream in = PaperApi.class.getResourceAsStream("cordova.js")) {
            if (in == null) {
                return Reply.status(404, "cordova.js is not on the class path");
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return Reply.bytes("application/javascript; charset=UTF-8", out.toByteArray());
        }
    }

    // ---- pages ----

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String formatScore(float f) {
        return f == (long) f ? String.valueOf((long) f) : String.valueOf(f);
    }

    /**
     * A page: the title goes to the screen's title bar (SetTitle) and, when share is given, the share button
     * gets its content (GetShareInfo) once Cordova is ready.
     */
    static Reply page(String title, String body, JsonObject share) {
        StringBuilder js = new StringBuilder();
        js.append("document.addEventListener('deviceready',function(){\n")
                .append(" cordova.exec(null,null,'ActivityPlugin','SetTitle',[{title:")
                .append(new com.google.gson.Gson().toJson(title)).append("}]);\n");
        if (share != null) {
            js.append(" cordova.exec(null,null,'ActivityPlugin','GetShareInfo',[").append(share).append("]);\n");
        }
        js.append("},false);\n");
        String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + esc(title) + "</title>\n"
                + "<style>body{font-family:sans-serif;margin:12px;color:#333}table{width:100%;border-collapse:collapse}"
                + "td,th{border-bottom:1px solid #ddd;padding:6px;text-align:left}.right{color:#2a9d5b}.wrong{color:#d9534f}"
                + ".big{font-size:32px;color:#f0883e}.me{background:#fff6e0}.muted{color:#999}</style>\n"
                + "<script src=\"../cordova.js\"></script>\n<script>\n" + js + "</script>\n</head>\n<body>\n"
                + body + "</body>\n</html>\n";
        return Reply.text("text/html; charset=UTF-8", html);
    }

    private static long userParam(Call c) {
        Store.User u = c.user();
        long id = c.longParam("userId", u == null ? 0 : u.userId);
        return id;
    }

    /** The works of work.json by contentId: {workName, resourceName, moduleId}. */
    private static JsonObject content(Store s, int contentId) {
        JsonElement f = s.file("work.json");
        if (f == null) {
            return null;
        }
        for (JsonElement w : f.getAsJsonObject().getAsJsonArray("works")) {
            for (JsonElement e : w.getAsJsonObject().getAsJsonArray("workContents")) {
                if (e.getAsJsonObject().get("contentId").getAsInt() == contentId) {
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    o.addProperty("workName", w.getAsJsonObject().get("workName").getAsString());
                    return o;
                }
            }
        }
        return null;
    }

    private static String name(Store s, JsonObject submission) {
        String n = text(submission, "resourceName");
        if (n.isEmpty()) {
            n = text(content(s, (int) num(submission, "contentId")), "resourceName");
        }
        return n.isEmpty() ? "练习" : n;
    }

    private static int moduleOf(Store s, JsonObject submission) {
        int m = (int) num(submission, "moduleId");
        return m != 0 ? m : (int) num(content(s, (int) num(submission, "contentId")), "moduleId");
    }

    private static String date(JsonObject submission) {
        long t = (long) num(submission, "submitTime");
        return t == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(t * 1000));
    }

    /** onlinePaper/detail.html, onlinePaper/report.html, interact/detail.html: one submission, question by question. */
    private Object detailPage(Call c) {
        String doWorkId = c.param("doWorkId", "");
        JsonObject w = doWorkId.isEmpty() ? null : submission(c.store(), doWorkId);
        String title = c.param("title", "");
        if (w == null) {
            return page(title.isEmpty() ? "作答详情" : title, "<p class=\"muted\">没有找到这次作答。</p>\n", null);
        }
        if (title.isEmpty()) {
            title = name(c.store(), w);
        }
        boolean waiting = (int) num(w, "workStatus") == 17;
        StringBuilder b = new StringBuilder();
        b.append("<h3>").append(esc(title)).append("</h3>\n");
        b.append("<p>得分 <span class=\"big\">").append(formatScore(num(w, "actualScore"))).append("</span> / ")
                .append(formatScore(num(w, "workScore"))).append(waiting ? "（主观题老师批改中）" : "").append("</p>\n");
        b.append("<p class=\"muted\">").append(esc(date(w))).append(num(w, "workLong") > 0
                ? " 用时 " + (int) num(w, "workLong") + " 秒" : "").append("</p>\n");
        JsonObject paper = paper(c.store(), text(w, "versionId"));
        JsonArray graded = answers(w);
        if (paper != null && graded.size() > 0) {
            Map<String, JsonObject> byId = new HashMap<>();
            for (JsonElement e : graded) {
                byId.put(text(e.getAsJsonObject(), "id"), e.getAsJsonObject());
            }
            b.append("<ol>\n");
            for (JsonElement e : paper.getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject();
                JsonObject g = byId.get(text(q, "id"));
                int status = g == null ? 0 : (int) num(g, "status");
                b.append("<li><p>").append(esc(text(q, "stem"))).append("</p>\n");
                if (q.has("options")) {
                    for (JsonElement o : q.getAsJsonArray("options")) {
                        b.append("<div>").append(esc(o.getAsString())).append("</div>\n");
                    }
                }
                String mine = text(g, "userAnswer");
                b.append("<p>你的答案：<span class=\"").append(status == 1 ? "right" : status == 17 ? "" : "wrong").append("\">")
                        .append(mine.isEmpty() ? "未作答" : esc(mine)).append("</span>");
                if (!text(g, "doodleUrl").isEmpty()) {
                    b.append(" <img src=\"").append(esc(text(g, "doodleUrl"))).append("\" style=\"max-width:100%\">");
                }
                b.append("</p>\n");
                if (!text(q, "answer").isEmpty()) {
                    b.append("<p>正确答案：").append(esc(text(q, "answer"))).append("</p>\n");
                }
                b.append("<p class=\"muted\">").append(status == 17 ? "待老师批改" : "得分 " + formatScore(num(g, "score"))
                        + " / " + formatScore(num(q, "score"))).append("　").append(esc(text(q, "analysis"))).append("</p></li>\n");
            }
            b.append("</ol>\n");
        }
        JsonObject share = new JsonObject();
        share.addProperty("moduleId", moduleOf(c.store(), w) == 66 ? 66 : 124);
        share.addProperty("title", title);
        share.addProperty("url", c.baseUrl() + c.path() + "?doWorkId=" + doWorkId + "&userId=" + w.get("userId").getAsLong()
                + "&title=" + enc(title));
        share.addProperty("score", formatScore(num(w, "actualScore")));
        share.addProperty("workStatus", (int) num(w, "workStatus"));
        share.addProperty("doWorkId", doWorkId);
        return page(title, b.toString(), share);
    }

    /** ranking/index.html?contentId: the best score of each student who did the content, highest first. */
    private Object rankingPage(Call c) {
        String contentId = c.param("contentId", "");
        long me = userParam(c);
        Map<Long, Float> best = new LinkedHashMap<>();
        for (JsonObject d : c.store().doWorks()) {
            if (contentId.equals(text(d, "contentId"))) {
                long uid = d.get("userId").getAsLong();
                float s = num(d, "actualScore");
                if (!best.containsKey(uid) || best.get(uid) < s) {
                    best.put(uid, s);
                }
            }
        }
        List<Map.Entry<Long, Float>> rows = new ArrayList<>(best.entrySet());
        rows.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
        JsonObject content = content(c.store(), contentId.matches("\\d+") ? Integer.parseInt(contentId) : -1);
        String title = content == null ? "排行榜" : text(content, "resourceName") + " 排行榜";
        StringBuilder b = new StringBuilder("<h3>").append(esc(title)).append("</h3>\n");
        if (rows.isEmpty()) {
            b.append("<p class=\"muted\">还没有同学完成。</p>\n");
        } else {
            b.append("<table>\n<tr><th>名次</th><th>姓名</th><th>得分</th></tr>\n");
            int place = 0;
            for (Map.Entry<Long, Float> e : rows) {
                place++;
                Store.User u = c.store().user(e.getKey());
                b.append("<tr").append(e.getKey() == me ? " class=\"me\"" : "").append("><td>").append(place)
                        .append("</td><td>").append(esc(u == null ? String.valueOf(e.getKey()) : u.realName))
                        .append("</td><td>").append(formatScore(e.getValue())).append("</td></tr>\n");
            }
            b.append("</table>\n");
        }
        JsonObject share = new JsonObject();
        share.addProperty("moduleId", -1);
        share.addProperty("title", title);
        share.addProperty("url", c.baseUrl() + c.path() + "?contentId=" + contentId);
        return page(title, b.toString(), share);
    }

    /** point/index.html (the user's points and place) and point/rules.html (how points are earned). */
    private Object pointPage(Call c) {
        if (c.path().endsWith("rules.html")) {
            StringBuilder b = new StringBuilder("<h3>积分规则</h3>\n<table>\n<tr><th>行为</th><th>积分</th><th>说明</th></tr>\n");
            for (JsonElement e : data(c.store()).getAsJsonArray("pointRules")) {
                JsonObject r = e.getAsJsonObject();
                b.append("<tr><td>").append(esc(text(r, "name"))).append("</td><td>+").append(text(r, "points"))
                        .append("</td><td>").append(esc(text(r, "note"))).append("</td></tr>\n");
            }
            b.append("</table>\n");
            return page("积分规则", b.toString(), null);
        }
        long me = userParam(c);
        MeApi meApi = c.area(MeApi.class);
        int mine = meApi == null ? 0 : meApi.points(me);
        int place = 1;
        for (Store.User u : c.store().users()) {
            if (u.userId != me && meApi != null && meApi.points(u.userId) > mine) {
                place++;
            }
        }
        String body = "<h3>我的积分</h3>\n<p>当前积分 <span class=\"big\" id=\"points\">" + mine + "</span></p>\n"
                + "<p>积分排名 第 " + place + " 名</p>\n<p class=\"muted\">签到、提交作业、分享成绩都可以获得积分。</p>\n";
        return page("我的积分", body, null);
    }

    /** The user's submissions, newest first, one per doWorkId. */
    private static List<JsonObject> mine(Store s, long userId) {
        List<JsonObject> out = new ArrayList<>();
        List<JsonObject> doWorks = s.doWorks();
        for (int i = doWorks.size() - 1; i >= 0; i--) {
            JsonObject d = doWorks.get(i);
            if (d.get("userId").getAsLong() == userId) {
                JsonObject full = submission(s, text(d, "doWorkId"));
                out.add(full == null ? d : full);
            }
        }
        return out;
    }

    /** grade/index.html: the user's scores, work by work, and the average. */
    private Object gradePage(Call c) {
        List<JsonObject> works = mine(c.store(), userParam(c));
        StringBuilder b = new StringBuilder("<h3>我的成绩</h3>\n");
        if (works.isEmpty()) {
            b.append("<p class=\"muted\">还没有成绩。</p>\n");
            return page("我的成绩", b.toString(), null);
        }
        float sum = 0;
        int scored = 0;
        StringBuilder rows = new StringBuilder();
        for (JsonObject w : works) {
            boolean waiting = (int) num(w, "workStatus") == 17;
            if (!waiting && num(w, "workScore") > 0) {
                sum += num(w, "actualScore") * 100 / num(w, "workScore");
                scored++;
            }
            rows.append("<tr><td>").append(esc(name(c.store(), w))).append("</td><td>")
                    .append(waiting ? "批改中" : formatScore(num(w, "actualScore")) + " / " + formatScore(num(w, "workScore")))
                    .append("</td><td>").append(esc(date(w))).append("</td></tr>\n");
        }
        b.append("<p>完成 ").append(works.size()).append(" 次，平均得分率 <span class=\"big\">")
                .append(scored == 0 ? "-" : Math.round(sum / scored) + "%").append("</span></p>\n")
                .append("<table>\n<tr><th>练习</th><th>得分</th><th>时间</th></tr>\n").append(rows).append("</table>\n");
        return page("我的成绩", b.toString(), null);
    }

    /** record/index.html: the learning record, each submission linking to its detail page. */
    private Object recordPage(Call c) {
        long me = userParam(c);
        List<JsonObject> works = mine(c.store(), me);
        StringBuilder b = new StringBuilder("<h3>学习记录</h3>\n");
        if (works.isEmpty()) {
            b.append("<p class=\"muted\">还没有学习记录。</p>\n");
        } else {
            b.append("<ul>\n");
            for (JsonObject w : works) {
                String page = moduleOf(c.store(), w) == 66 ? "interact/detail.html" : "onlinePaper/detail.html";
                b.append("<li><a href=\"../").append(page).append("?pageType=1&userId=").append(me).append("&doWorkId=")
                        .append(esc(text(w, "doWorkId"))).append("&title=").append(enc(name(c.store(), w))).append("\">")
                        .append(esc(name(c.store(), w))).append("</a> ")
                        .append((int) num(w, "workStatus") == 17 ? "批改中" : formatScore(num(w, "actualScore")) + "分")
                        .append(" <span class=\"muted\">").append(esc(date(w))).append("</span></li>\n");
            }
            b.append("</ul>\n");
        }
        JsonObject share = new JsonObject();
        share.addProperty("moduleId", 0);
        share.addProperty("title", "学习记录");
        share.addProperty("url", c.baseUrl() + c.path() + "?userId=" + me);
        share.addProperty("score", "");
        share.addProperty("doWorkId", "0");
        return page("学习记录", b.toString(), share);
    }
}
