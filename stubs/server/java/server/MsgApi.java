package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the app's backend (stubs/server): messages — the endpoints of the app's MsgAction
 * (modules/msg/dao) that MyWorkFragment, MyMessageActivity and WorkMessageActivity call: the unread counts
 * (List of MessageCount), the message list (one MessageInfo per sender and type: its latest message and unread
 * count), one sender's messages of a type (BasePaging of MessageInfo), marking a type read (Boolean), whether a
 * work was withdrawn (IsDelWorkBean) and a submitted work's content (WorkContents).
 * <p>
 * The messages are msg.json's letters (type 30) and those made from work.json ({@link WorkApi}): 11 a new work
 * (to its class), 13 a withdrawn work, 12 a corrected work (a submission with a teacher's comment, to its student).
 * Read state lives as long as the server: a type read by setReadByType, a new-work message by opening the work.
 */
public class MsgApi implements Area {

    private static final String IMAGE_PATH = "/msg/img/";

    /** "userId:msgId" of the messages read. */
    private final Set<String> read = new HashSet<>();

    @Override
    public void register(Routes r) {
        // MsgAction.ACTION_GET_NOREAD_MSGCOUNT, ACTION_GET_MSG, ACTION_GET_MSG_BY_SENDERID, ACTION_GET_MSG_SETALLREAD
        r.add("/v5/message/getNoReadMsgCount", this::getNoReadMsgCount);
        r.add("/v5/message/getMsgList", this::getMsgList);
        r.add("/v5/message/getMsgsByType", this::getMsgsByType);
        r.add("/v5/message/setReadByType", this::setReadByType);
        // ACTION_ISDELWORK, ACTION_GET_DO_WORK_INFO
        r.add("/v1/studentWork/isDelWork", this::isDelWork);
        r.add("/v5/epaperwork/getDoWorkInfo", this::getDoWorkInfo);
        r.openPrefix(IMAGE_PATH, this::image);
    }

    // ---- endpoints ----

    /** The caller's unread messages, one count per sender and type: [{senderId, msgType, msgCount}]. */
    private Object getNoReadMsgCount(Call c) {
        Store.User u = c.needUser();
        List<Map<String, Object>> out = new ArrayList<>();
        for (List<JsonObject> group : groups(messagesOf(c, u.userId))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("senderId", group.get(0).get("senderId").getAsInt());
            m.put("msgType", group.get(0).get("msgType").getAsInt());
            m.put("msgCount", unread(u.userId, group));
            out.add(m);
        }
        return out;
    }

    /** One row per sender and type, the latest first: that sender's latest message of the type, with noReadCount. */
    private Object getMsgList(Call c) {
        Store.User u = c.needUser();
        List<JsonObject> out = new ArrayList<>();
        for (List<JsonObject> group : groups(messagesOf(c, u.userId))) {
            JsonObject row = group.get(0).deepCopy();
            row.addProperty("noReadCount", unread(u.userId, group));
            out.add(row);
        }
        return out;
    }

    /** One page of the caller's messages of msgType from senderId (0 = any sender), the latest first. */
    private Object getMsgsByType(Call c) {
        Store.User u = c.needUser();
        int type = c.intParam("msgType", 0);
        long sender = c.longParam("senderId", 0);
        int page = Math.max(1, c.intParam("page", 1));
        int pageSize = Math.max(1, c.intParam("pageSize", 10));
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonObject m : messagesOf(c, u.userId)) {
            if (m.get("msgType").getAsInt() == type && (sender == 0 || m.get("senderId").getAsLong() == sender)) {
                JsonObject row = m.deepCopy();
                row.addProperty("noReadCount", isRead(u.userId, m) ? 0 : 1);
                chosen.add(row);
            }
        }
        int pageCount = (chosen.size() + pageSize - 1) / pageSize;
        List<JsonObject> pageList = new ArrayList<>();
        for (int i = (page - 1) * pageSize; i < Math.min(chosen.size(), page * pageSize); i++) {
            pageList.add(chosen.get(i));
        }
        Map<String, Object> paging = new LinkedHashMap<>();
        paging.put("pageList", pageList);
        paging.put("pageIndex", page);
        paging.put("pageSize", pageSize);
        paging.put("pageCount", pageCount);
        paging.put("totalCount", chosen.size());
        return paging;
    }

    /** Every message of msgType to the caller is read: true. */
    private Object setReadByType(Call c) {
        Store.User u = c.needUser();
        int type = c.intParam("msgType", -1);
        for (JsonObject m : messagesOf(c, u.userId)) {
            if (m.get("msgType").getAsInt() == type) {
                read.add(u.userId + ":" + m.get("msgId").getAsString());
            }
        }
        return true;
    }

    /** Whether the teacher withdrew the work (or it is gone): {isDel}. */
    private Object isDelWork(Call c) {
        c.needUser();
        JsonObject work = WorkApi.work(WorkApi.data(c.store()), c.need("workId"));
        JsonObject bean = new JsonObject();
        bean.addProperty("isDel", work == null || work.has("isDel") && work.get("isDel").getAsInt() == 1);
        return bean;
    }

    /** The content of one of the caller's submissions (doWorkId), with the caller's states: WorkContents. */
    private Object getDoWorkInfo(Call c) {
        Store s = c.store();
        Store.User u = c.needUser();
        String doWorkId = c.need("doWorkId");
        JsonObject d = WorkApi.data(s);
        List<JsonObject> doWorks = s.doWorks();
        for (JsonObject dw : doWorks) {
            if (dw.get("doWorkId").getAsString().equals(doWorkId) && dw.get("userId").getAsLong() == u.userId) {
                JsonObject work = WorkApi.work(d, dw.get("workId").getAsString());
                if (work != null) {
                    for (JsonElement e : work.getAsJsonArray("workContents")) {
                        if (e.getAsJsonObject().get("contentId").getAsInt() == dw.get("contentId").getAsInt()) {
                            return WorkApi.contentState(c, doWorks, u.userId, work.get("workId").getAsString(), e.getAsJsonObject());
                        }
                    }
                }
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "没有找到这次作业");
    }

    /** A letter's image (data/msgimg). */
    private Object image(Call c) throws java.io.IOException {
        String name = c.path().substring(IMAGE_PATH.length());
        File f = new File(new File(c.store().dataDir(), "msgimg"), name);
        if (name.contains("/") || name.contains("..") || !f.isFile()) {
            return Reply.status(404, "no image " + name);
        }
        return Reply.file(f, "image/png");
    }

    // ---- the messages ----

    /** Every message to the user, the latest first, in the shape of MessageInfo (plus msgId). */
    private List<JsonObject> messagesOf(Call c, long userId) {
        Store s = c.store();
        JsonObject d = WorkApi.data(s);
        long start = WorkApi.startedAt(d);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject w : WorkApi.worksOf(s, userId)) {
            long teacher = w.get("teacherId").getAsLong();
            String name = WorkApi.teacherName(d, teacher);
            String workName = w.get("workName").getAsString();
            JsonObject content = workContent(d, w, null);
            out.add(message("11-" + w.get("workId").getAsString(), teacher, name, 11, "新作业",
                    name + "布置了新作业：" + workName, WorkApi.sendDate(d, w), content));
            // a new-work message is read once its work was opened (WorkApi's setEWorkReadStatus)
            JsonArray opened = d.getAsJsonObject("readWorks").getAsJsonArray(String.valueOf(userId));
            if (opened != null && WorkApi.contains(opened, w.get("workId").getAsString())) {
                read.add(userId + ":11-" + w.get("workId").getAsString());
            }
            if (w.has("isDel") && w.get("isDel").getAsInt() == 1) {
                long when = start - (long) (w.has("deletedDaysAgo") ? w.get("deletedDaysAgo").getAsDouble() * WorkApi.DAY : 0);
                out.add(message("13-" + w.get("workId").getAsString(), teacher, name, 13, "作业已取消",
                        name + "取消了作业：" + workName, when, content));
            }
        }
        for (JsonObject dw : s.doWorks()) {
            if (dw.get("userId").getAsLong() != userId || !dw.has("comment")) {
                continue;
            }
            JsonObject w = WorkApi.work(d, dw.get("workId").getAsString());
            if (w == null) {
                continue;
            }
            long teacher = w.get("teacherId").getAsLong();
            String name = WorkApi.teacherName(d, teacher);
            String resourceName = resourceName(w, dw.get("contentId").getAsInt());
            out.add(message("12-" + dw.get("doWorkId").getAsString(), teacher, name, 12, "作业已批改",
                    name + "批改了" + resourceName + "：" + dw.get("comment").getAsString(),
                    dw.get("submitTime").getAsLong(), workContent(d, w, dw.get("doWorkId").getAsString())));
        }
        JsonElement f = s.file("msg.json");
        if (f != null && f.isJsonObject()) {
            for (JsonElement e : f.getAsJsonObject().getAsJsonArray("letters")) {
                JsonObject l = e.getAsJsonObject();
                if (!letterTo(s, l, userId)) {
                    continue;
                }
                long when = start - (long) (l.get("daysAgo").getAsDouble() * WorkApi.DAY);
                JsonObject content = new JsonObject();
                content.addProperty("content", l.get("content").getAsString());
                String image = l.has("image") ? l.get("image").getAsString() : "";
                content.addProperty("imgUrl", image.isEmpty() ? "" : c.baseUrl() + IMAGE_PATH + image);
                content.addProperty("publishDate", when);
                out.add(message(l.get("msgId").getAsString(), l.get("senderId").getAsLong(),
                        l.get("senderName").getAsString(), 30, l.get("title").getAsString(),
                        l.get("msgIntr").getAsString(), when, content));
            }
        }
        out.sort(Comparator.comparingLong((JsonObject m) -> m.get("publishDate").getAsLong()).reversed());
        return out;
    }

    private static boolean letterTo(Store s, JsonObject letter, long userId) {
        if (letter.has("userIds") && WorkApi.contains(letter.getAsJsonArray("userIds"), String.valueOf(userId))) {
            return true;
        }
        if (letter.has("classId")) {
            JsonObject cls = s.clazz(letter.get("classId").getAsLong());
            return cls != null && WorkApi.contains(cls.getAsJsonArray("studentIds"), String.valueOf(userId));
        }
        return false;
    }

    private static JsonObject message(String msgId, long senderId, String senderName, int type, String title,
                                      String intro, long publishDate, JsonObject content) {
        JsonObject m = new JsonObject();
        m.addProperty("msgId", msgId);
        m.addProperty("senderId", senderId);
        m.addProperty("senderName", senderName);
        m.addProperty("msgType", type);
        m.addProperty("title", title);
        m.addProperty("msgIntr", intro);
        m.addProperty("publishDate", publishDate);
        m.addProperty("noReadCount", 0);
        m.add("content", content);
        return m;
    }

    /** MessageInfo.Content of a homework message: the work (wordId = its id), and the submission's doWorkId. */
    private static JsonObject workContent(JsonObject d, JsonObject work, String doWorkId) {
        JsonObject content = new JsonObject();
        content.addProperty("wordId", work.get("workId").getAsString());
        content.addProperty("workName", work.get("workName").getAsString());
        content.addProperty("doWorkId", doWorkId == null ? "" : doWorkId);
        content.addProperty("content", "");
        content.addProperty("imgUrl", "");
        content.addProperty("publishDate", WorkApi.sendDate(d, work));
        content.addProperty("effectiveDate", WorkApi.effectiveDate(d, work));
        return content;
    }

    private static String resourceName(JsonObject work, int contentId) {
        for (JsonElement e : work.getAsJsonArray("workContents")) {
            if (e.getAsJsonObject().get("contentId").getAsInt() == contentId) {
                return e.getAsJsonObject().get("resourceName").getAsString();
            }
        }
        return work.get("workName").getAsString();
    }

    /** The messages grouped by sender and type, each group the latest first; groups ordered by their latest. */
    private static List<List<JsonObject>> groups(List<JsonObject> messages) {
        Map<String, List<JsonObject>> byKey = new LinkedHashMap<>();
        for (JsonObject m : messages) {
            byKey.computeIfAbsent(m.get("senderId").getAsString() + ":" + m.get("msgType").getAsString(),
                    k -> new ArrayList<>()).add(m);
        }
        return new ArrayList<>(byKey.values());
    }

    private boolean isRead(long userId, JsonObject m) {
        return read.contains(userId + ":" + m.get("msgId").getAsString());
    }

    private int unread(long userId, List<JsonObject> group) {
        int n = 0;
        for (JsonObject m : group) {
            if (!isRead(userId, m)) {
                n++;
            }
        }
        return n;
    }
}
