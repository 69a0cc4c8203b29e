package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (stubs/server): homework — the works the teachers assigned to the
 * caller's classes with their states computed from the submissions ({@link Store#doWorks()}): the list of
 * ServiceUrls.USER_WORKS (EpaperApi.getMyWorkPage: MyWorkFragment workType 1, HasDoneHomeWorkActivity 2,
 * EarlierHomeWorkActivity 3) as a BasePaging of MyWork with WorkContents, and EWORK_READ_STATUS (a work opened).
 * The push id of MsgAction.ACTION_GET_MSG_PUSHID (MainActivity's start) is kept here too. Messages are
 * {@link MsgApi}'s.
 * <p>
 * Data: stubs/server/data/work.json (teachers, works, earlier submissions). A content is done once submitted
 * (modules 10/127: as often as its requirement's readtimes); a work is done when all its contents are.
 * workType 1 = the unfinished works sent in the last 30 days, 2 = the done works, 3 = all unfinished works;
 * newest first. hasWork: the classes have works; hasOldWork: unfinished works older than 30 days exist.
 */
public class WorkApi implements Area {

    static final long DAY = 24L * 3600;
    static final int RECENT_DAYS = 30;

    /** user id -> the push id MainActivity sent last ("" when the device has none). */
    private final Map<Long, String> pushIds = new LinkedHashMap<>();

    @Override
    public void register(Routes r) {
        // ServiceUrls.USER_WORKS, EWORK_READ_STATUS
        r.add("/v1/studentWork/getUserWorks", this::getUserWorks);
        r.add("/v1/studentWork/setEWorkReadStatus", this::setReadStatus);
        // MsgAction.ACTION_GET_MSG_PUSHID
        r.add("/v5/service/setuserpushId", this::setPushId);
    }

    /** For tests: the push id the user's app sent last, or null when it sent none. */
    public synchronized String pushId(long userId) {
        return pushIds.get(userId);
    }

    /**
     * For tests: the teacher assigns copies more of a work to its class (new work ids, each sent a day before the
     * one before it), e.g. to fill more than one page.
     */
    public void assignCopies(Store s, String workId, int copies) {
        synchronized (s) {
            JsonObject d = data(s);
            JsonObject work = work(d, workId);
            if (work == null) {
                throw new IllegalArgumentException("no work " + workId);
            }
            for (int i = 1; i <= copies; i++) {
                JsonObject w = work.deepCopy();
                w.addProperty("workId", workId + "-" + i);
                w.addProperty("workName", work.get("workName").getAsString() + " (" + i + ")");
                w.addProperty("sentDaysAgo", work.get("sentDaysAgo").getAsDouble() + i);
                int n = 0;
                for (JsonElement e : w.getAsJsonArray("workContents")) {
                    e.getAsJsonObject().addProperty("contentId", e.getAsJsonObject().get("contentId").getAsInt() * 1000 + i * 10 + n++);
                }
                d.getAsJsonArray("works").add(w);
            }
        }
    }

    // ---- endpoints ----

    /** One page of the caller's works of a workType: BasePaging of MyWork, plus hasWork and hasOldWork. */
    private Object getUserWorks(Call c) {
        Store s = c.store();
        Store.User u = c.needUser();
        int type = c.intParam("workType", 1);
        int page = Math.max(1, c.intParam("page", 1));
        int pageSize = Math.max(1, c.intParam("pageSize", 20));
        if (type < 1 || type > 3) {
            throw new ApiError(ApiError.BAD_PARAM, "未知的作业类型 " + type);
        }
        JsonObject d = data(s);
        List<JsonObject> chosen = new ArrayList<>();
        boolean hasWork = false;
        boolean hasOldWork = false;
        for (JsonObject w : worksOf(s, u.userId)) {
            JsonObject mine = myWork(c, d, u.userId, w);
            boolean done = isDone(mine);
            boolean recent = w.get("sentDaysAgo").getAsDouble() <= RECENT_DAYS;
            boolean withdrawn = mine.get("isDel").getAsInt() == 1;
            hasWork |= !withdrawn;
            hasOldWork |= !withdrawn && !done && !recent;
            if (type == 1 && !done && recent || type == 2 && done || type == 3 && !done) {
                chosen.add(mine);
            }
        }
        int total = chosen.size();
        int pageCount = (total + pageSize - 1) / pageSize;
        List<JsonObject> pageList = new ArrayList<>();
        for (int i = (page - 1) * pageSize; i < Math.min(total, page * pageSize); i++) {
            pageList.add(chosen.get(i));
        }
        Map<String, Object> paging = new LinkedHashMap<>();
        paging.put("pageList", pageList);
        paging.put("pageIndex", page);
        paging.put("pageSize", pageSize);
        paging.put("pageCount", pageCount);
        paging.put("totalCount", total);
        paging.put("hasWork", hasWork);
        paging.put("hasOldWork", hasOldWork);
        return paging;
    }

    /** The caller opened works (workIds, comma-separated): their new-work messages are read. Boolean. */
    private Object setReadStatus(Call c) {
        Store.User u = c.needUser();
        JsonObject d = data(c.store());
        JsonObject read = d.getAsJsonObject("readWorks");
        String key = String.valueOf(u.userId);
        if (!read.has(key)) {
            read.add(key, new JsonArray());
        }
        for (String id : c.need("workIds").split(",")) {
            id = id.trim();
            if (!id.isEmpty() && work(d, id) != null && !contains(read.getAsJsonArray(key), id)) {
                read.getAsJsonArray(key).add(id);
            }
        }
        return true;
    }

    /** The device's push id (pushId, "" when the push service gave none) for the caller: PushInfo (no fields). */
    private Object setPushId(Call c) {
        Store.User u = c.needUser();
        synchronized (this) {
            pushIds.put(u.userId, c.param("pushId", ""));
        }
        return new JsonObject();
    }

    // ---- shared with MsgApi ----

    /** work.json as loaded (live), with the server's start time and the earlier submissions moved to the store. */
    static JsonObject data(Store s) {
        JsonElement f = s.file("work.json");
        if (f == null || !f.isJsonObject()) {
            throw new ApiError(ApiError.NOT_FOUND, "没有作业数据");
        }
        JsonObject d = f.getAsJsonObject();
        if (!d.has("_startedAt")) {
            long start = Store.now() / 1000;
            d.addProperty("_startedAt", start);
            d.add("readWorks", new JsonObject());
            for (JsonElement e : d.getAsJsonArray("doWorks")) {
                JsonObject dw = e.getAsJsonObject().deepCopy();
                dw.addProperty("submitTime", start - (long) (dw.get("submittedDaysAgo").getAsDouble() * DAY));
                s.addDoWork(dw);
            }
        }
        return d;
    }

    static long startedAt(JsonObject d) {
        return d.get("_startedAt").getAsLong();
    }

    static JsonObject work(JsonObject d, String workId) {
        for (JsonElement e : d.getAsJsonArray("works")) {
            if (e.getAsJsonObject().get("workId").getAsString().equals(workId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The works of the classes the user is a student of (the classes' studentIds), newest first. */
    static List<JsonObject> worksOf(Store s, long userId) {
        JsonObject d = data(s);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : d.getAsJsonArray("works")) {
            JsonObject cls = s.clazz(e.getAsJsonObject().get("classId").getAsLong());
            if (cls != null && contains(cls.getAsJsonArray("studentIds"), String.valueOf(userId))) {
                out.add(e.getAsJsonObject());
            }
        }
        out.sort(Comparator.comparingDouble(w -> w.get("sentDaysAgo").getAsDouble()));
        return out;
    }

    static String teacherName(JsonObject d, long teacherId) {
        for (JsonElement e : d.getAsJsonArray("teachers")) {
            if (e.getAsJsonObject().get("teacherId").getAsLong() == teacherId) {
                return e.getAsJsonObject().get("name").getAsString();
            }
        }
        return "老师";
    }

    static long sendDate(JsonObject d, JsonObject work) {
        return startedAt(d) - (long) (work.get("sentDaysAgo").getAsDouble() * DAY);
    }

    static long effectiveDate(JsonObject d, JsonObject work) {
        return startedAt(d) + (long) (work.get("dueInDays").getAsDouble() * DAY);
    }

    /** The work as the user's MyWork: its contents with the user's states. */
    static JsonObject myWork(Call call, JsonObject d, long userId, JsonObject work) {
        JsonObject w = new JsonObject();
        w.addProperty("workId", work.get("workId").getAsString());
        w.addProperty("classId", work.get("classId").getAsString());
        w.addProperty("subjectId", work.get("subjectId").getAsInt());
        w.addProperty("workName", work.get("workName").getAsString());
        w.addProperty("workMessage", work.has("workMessage") ? work.get("workMessage").getAsString() : "");
        w.addProperty("effectiveDate", effectiveDate(d, work));
        w.addProperty("sendDate", sendDate(d, work));
        w.addProperty("isDel", work.has("isDel") ? work.get("isDel").getAsInt() : 0);
        w.addProperty("serviceType", work.get("serviceType").getAsInt());
        JsonArray contents = new JsonArray();
        List<JsonObject> doWorks = call.store().doWorks();
        for (JsonElement e : work.getAsJsonArray("workContents")) {
            contents.add(contentState(call, doWorks, userId, work.get("workId").getAsString(), e.getAsJsonObject()));
        }
        w.add("workContents", contents);
        return w;
    }

    /**
     * A content as the user's WorkContents: submitCount = the user's submissions of it, and from the latest one
     * doWorkId, workScore, workStatus, the package URL and the teacher's comment; actualScore = the best one.
     * Not submitted: doWorkId "0", actualScore 0, workScore the content's {@link #fullScore}.
     */
    static JsonObject contentState(Call call, List<JsonObject> doWorks, long userId, String workId, JsonObject content) {
        JsonObject c = new JsonObject();
        for (String key : new String[]{"moduleId", "contentId", "packageId", "cId", "versionId", "parentVersionId",
                "resourceName", "resourceType", "requirementContent", "resourceUrl", "workTag", "checkedResource",
                "commentContent"}) {
            c.add(key, content.has(key) ? content.get(key) : null);
        }
        for (String key : new String[]{"resourceUrl", "checkedResource", "commentContent", "resourceType"}) {
            if (c.get(key) == null || c.get(key).isJsonNull()) {
                c.addProperty(key, "");
            }
        }
        int count = 0;
        float best = 0;
        JsonObject last = null;
        for (JsonObject dw : doWorks) {
            if (dw.get("userId").getAsLong() == userId && workId.equals(dw.get("workId").getAsString())
                    && dw.get("contentId").getAsInt() == content.get("contentId").getAsInt()) {
                count++;
                best = Math.max(best, num(dw, "actualScore"));
                last = dw;
            }
        }
        c.addProperty("submitCount", count);
        c.addProperty("doWorkId", last == null ? "0" : last.get("doWorkId").getAsString());
        c.addProperty("workScore", last == null ? fullScore(call, content) : num(last, "workScore"));
        c.addProperty("actualScore", best);
        c.addProperty("workStatus", last == null ? 0 : (int) num(last, "workStatus"));
        c.addProperty("doWorkPackageUrl", last != null && last.has("doWorkPackageUrl") && !last.get("doWorkPackageUrl").isJsonNull()
                ? last.get("doWorkPackageUrl").getAsString() : "");
        if (last != null && last.has("comment") && !last.get("comment").isJsonNull()) {
            c.addProperty("commentContent", last.get("comment").getAsString());
        }
        return c;
    }

    /** A content's full score, as its submission counts it: its listen-speak exam's totalScore or its paper's ref_score (else 0). */
    static float fullScore(Call call, JsonObject content) {
        String versionId = content.has("versionId") ? content.get("versionId").getAsString() : "";
        JsonObject exam = call.area(ListenSpeakApi.class).exam(call.store(), versionId);
        JsonObject paper = exam == null ? PaperApi.paper(call.store(), versionId) : null;
        return exam != null ? num(exam, "totalScore") : paper != null ? num(paper, "ref_score") : 0;
    }

    /** How often a content must be submitted: modules 10 and 127 as their requirement's readtimes, others once. */
    static int timesNeeded(JsonObject content) {
        int module = content.get("moduleId").getAsInt();
        JsonElement req = content.get("requirementContent");
        if ((module == 10 || module == 127) && req != null && !req.isJsonNull() && !req.getAsString().isEmpty()) {
            JsonObject r = new JsonParser().parse(req.getAsString()).getAsJsonObject();
            return r.has("readtimes") ? Math.max(1, r.get("readtimes").getAsInt()) : 1;
        }
        return 1;
    }

    /** A MyWork (with states) is done when every content has been submitted as often as needed. */
    static boolean isDone(JsonObject myWork) {
        for (JsonElement e : myWork.getAsJsonArray("workContents")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("submitCount").getAsInt() < timesNeeded(c)) {
                return false;
            }
        }
        return true;
    }

    static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static float num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsFloat() : 0;
    }
}
