package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (stubs/server): repeat-reading with oral scoring (modules 10 and 127:
 * sentence repeat and word reading). The app scores each sentence or word on the phone (its oral-evaluation engine)
 * and submits the work through SUBMIT_WORK, served by {@link PaperApi}, which takes the work's score from here: the
 * mean of the scores of its sentences or words ({@link #readingScore}). The sentences and words themselves are the
 * resource files of the chapter packages (data/packages/BOOK/CHAPTER/resource/VERSION.json, or a module package's
 * resource.json), with their audio beside them.
 * <p>
 * Pages of the app's UrlConfig.readingUrl and readReportUrl ({@code /h5/reading/result.html}, {@code report.html}):
 * one submission sentence by sentence or word by word, each with its score and the student's recording (the URL the
 * app uploaded it to). pageType 1 (words) and 3 (sentences) are the detail pages of the app's web-page screen;
 * 2 and 4 are the pages a share opens, whose query the app sends Base64-encoded in {@code p}.
 */
public class EvaluateApi implements Area {

    static final String READING = "/h5/reading/";

    @Override
    public void register(Routes r) {
        r.openPrefix(READING, this::readingPage);
    }

    /** The score of a repeat-reading submission: the rounded mean of its sentences' or words' scores; else null. */
    static Float readingScore(JsonObject answer) {
        int moduleId = (int) num(answer, "moduleId");
        if (moduleId != 10 && moduleId != 127) {
            return null;
        }
        JsonArray items = PaperApi.answers(answer);
        if (items.size() == 0) {
            return null;
        }
        float sum = 0;
        for (JsonElement e : items) {
            sum += num(e.getAsJsonObject(), "score");
        }
        return (float) Math.round(sum / items.size());
    }

    /** The query of a reading page: its parameters, or those Base64-encoded in p (a shared page). */
    private static Map<String, String> query(Call c) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String name : c.params().keySet()) {
            q.put(name, c.param(name));
        }
        String p = q.get("p");
        if (p != null && !p.isEmpty()) {
            try {
                String plain = new String(Base64.getUrlDecoder().decode(p), StandardCharsets.UTF_8);
                for (String pair : plain.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            } catch (Exception e) {
                // not ours: the plain parameters stay
            }
        }
        return q;
    }

    /** A submission by doWorkId: the user's stored Answer, or the homework record of a seeded one; or null. */
    private static JsonObject submission(Store s, long userId, String doWorkId) {
        List<JsonObject> mine = s.submittedWorks(userId);
        for (JsonObject w : mine) {
            if (doWorkId.equals(text(w, "doWorkId"))) {
                return w;
            }
        }
        for (JsonObject d : s.doWorks()) {
            if (doWorkId.equals(text(d, "doWorkId")) && d.get("userId").getAsLong() == userId) {
                return d;
            }
        }
        return null;
    }

    /** reading/result.html and reading/report.html: one submission with its sentences or words. */
    private Object readingPage(Call c) {
        Map<String, String> q = query(c);
        String pageType = q.getOrDefault("pageType", "3");
        boolean words = "1".equals(pageType) || "2".equals(pageType);
        String doWorkId = q.getOrDefault("doWorkId", "");
        long userId;
        try {
            userId = Long.parseLong(q.getOrDefault("userId", ""));
        } catch (NumberFormatException e) {
            userId = c.user() == null ? 0 : c.user().userId;
        }
        JsonObject w = doWorkId.isEmpty() ? null : submission(c.store(), userId, doWorkId);
        String title = q.getOrDefault("title", "");
        if (w == null) {
            return PaperApi.page(title.isEmpty() ? "跟读详情" : title, "<p class=\"muted\">没有找到这次跟读。</p>\n", null);
        }
        if (title.isEmpty()) {
            title = text(w, "resourceName").isEmpty() ? "跟读" : text(w, "resourceName");
        }
        Store.User u = c.store().user(userId);
        StringBuilder b = new StringBuilder();
        b.append("<h3>").append(PaperApi.esc(title)).append("</h3>\n");
        b.append("<p>").append(PaperApi.esc(u == null ? "" : u.realName)).append(" 得分 <span class=\"big\">")
                .append(PaperApi.formatScore(num(w, "actualScore"))).append("</span></p>\n");
        long time = (long) num(w, "submitTime");
        b.append("<p class=\"muted\">").append(time == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                .format(new Date(time * 1000))).append(num(w, "workLong") > 0 ? " 用时 " + (int) num(w, "workLong") + " 秒" : "")
                .append("</p>\n");
        JsonArray items = PaperApi.answers(w);
        if (items.size() > 0) {
            b.append("<table>\n<tr><th>").append(words ? "单词" : "句子").append("</th><th>得分</th><th>录音</th></tr>\n");
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject();
                JsonArray answers = item.has("answers") && item.get("answers").isJsonArray()
                        ? item.getAsJsonArray("answers") : new JsonArray();
                JsonObject said = answers.size() > 0 ? answers.get(0).getAsJsonObject() : new JsonObject();
                String shown = text(said, said.has("word") ? "word" : "text");
                float score = num(item, "score");
                String audio = text(said, "audioUrl");
                b.append("<tr><td>").append(PaperApi.esc(shown)).append("</td><td class=\"")
                        .append(score >= 80 ? "right" : score < 60 ? "wrong" : "").append("\">")
                        .append(PaperApi.formatScore(score)).append("</td><td>")
                        .append(audio.startsWith("http") ? "<audio controls src=\"" + PaperApi.esc(audio) + "\"></audio>" : "")
                        .append("</td></tr>\n");
            }
            b.append("</table>\n");
        }
        JsonObject share = null;
        if ("1".equals(pageType) || "3".equals(pageType)) {
            String sharedQuery = "pageType=" + (words ? 2 : 4) + "&userId=" + userId + "&versionId=" + text(w, "versionId")
                    + "&doWorkId=" + doWorkId;
            share = new JsonObject();
            share.addProperty("moduleId", (int) num(w, "moduleId") == 0 ? 10 : (int) num(w, "moduleId"));
            share.addProperty("title", title);
            share.addProperty("url", c.baseUrl() + READING + "result.html?p="
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(sharedQuery.getBytes(StandardCharsets.UTF_8)));
            share.addProperty("score", PaperApi.formatScore(num(w, "actualScore")));
            share.addProperty("doWorkId", doWorkId);
        }
        return PaperApi.page(title, b.toString(), share);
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
}
