package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the stand-in for the app's backend (stubs/server): the Me tab's area — the endpoints of the app's MeAction
 * (modules/me/dao) for schools, classes (the user's, a teacher's, by apply code, detail, members, join, change),
 * the services on sale with prices and free trials, the user's service state, the free trial, the order sign of a
 * free service, the study record and the wrong questions of a submitted work, feedback and points; also the books
 * of a service (ServiceUrls.SERVICE_PRODUCTS_BY_ID, BuyServiceActivity's list) and the network test's download
 * file. Accounts, passwords and phones are {@link UserApi}'s. Reply shapes are the app's beans: SchoolDetail, Clazz,
 * ClassMember, Service, ServiceInfo/ServiceDetail, ExperimentService, SignResult, BasePaging of Answer and of
 * EpaperInfo, WrongQuestion, Issued.
 * <p>
 * Its data is stubs/server/data/me.json; the services themselves are books.json's ({@link BookApi}), with the
 * prices and trials of me.json. Services are unpaid: one is bought only when a test calls
 * {@link Store#setServiceBought}; a free trial (once per user and service, {@link Store#startTrial}) is the only
 * other way to a paid service; free ones (sign 3) are everyone's.
 */
public class MeApi implements Area {

    private static final String DATE = "yyyy-MM-dd HH:mm:ss";
    private static final long DAY = 24L * 3600 * 1000;
    static final String NET_TEST_FILE = "/epaper/20171004165822/catalogue_6803_1081604_v1507107502.res";
    /** Points for each kind of addPoint (RecordTypes: checkin once a day, work, record / top shares). */
    private static final Map<String, Integer> POINTS = new HashMap<>();

    static {
        POINTS.put("checkin", 5);
        POINTS.put("work", 10);
        POINTS.put("record", 2);
        POINTS.put("top", 2);
    }

    private boolean loaded;
    private JsonArray schools = new JsonArray();
    /** The services on sale: books.json's (id, name, logo, sign, salesType, bookId) with me.json's terms. */
    private JsonArray services = new JsonArray();
    private final Map<Long, Integer> points = new ConcurrentHashMap<>();
    /** "userId:yyyy-MM-dd" of each day's check-in. */
    private final Set<String> checkins = new HashSet<>();
    private final List<JsonObject> feedback = new CopyOnWriteArrayList<>();
    private final List<String> feedbackLogs = new ArrayList<>();

    @Override
    public void register(Routes r) {
        // MeAction.ACTION_GET_SCHOOL_INFO
        add(r, "/v1/school/getSchools", this::getSchools);
        // ACTION_GET_CLASS_LIST, _BY_MOBILE, ACTION_GET_CLASS_INFO, ACTION_JOIN_CLASS, _BY_ID, _DETAIL, _MEMBERS
        add(r, "/v1/class/getClassList", this::getClassList);
        add(r, "/v1/class/getClassListByMobile", this::getClassListByMobile);
        add(r, "/v1/class/getClassByApplyCode", this::getClassByApplyCode);
        add(r, "/v1/class/joinByApplyCode", this::joinByApplyCode);
        add(r, "/v1/class/joinById", this::joinById);
        add(r, "/v1/class/getClassDetail", this::getClassDetail);
        add(r, "/v1/class/getClassMembers", this::getClassMembers);
        // ACTION_GET_SERVICE_LIST, ACTION_SERVICE_STATE, ACTION_OPEN_EXPERIMENT, ACTION_REF_PLAY_GET_ORDER
        add(r, "/v1/jfyservice/getServices", this::getServices);
        add(r, "/v1/jfyservice/getServiceState", this::getServiceState);
        add(r, "/v1/jfyservice/openExperiment", this::openExperiment);
        add(r, "/v1/pay/getOrderSign", this::getOrderSign);
        // ServiceUrls.SERVICE_PRODUCTS_BY_ID: the books of a service (BuyServiceActivity's book list)
        add(r, "/v5/service/v2/get_service_products_by_id", this::serviceBooks);
        // ACTION_GET_MY_STUDY_RECORD, ACTION_GET_WRONG_QUESTON
        add(r, "/v1/studyRecord/getMyStudyRecord", this::getMyStudyRecord);
        add(r, "/v1/ework/getWrongQuestions", this::getWrongQuestions);
        // ACTION_GET_ISSUED, ACTION_ADD_FEEDBACK_LOG
        add(r, "/v1/feedback/addIssue", this::addIssue);
        add(r, "/v1/feedback/addLog", this::addLog);
        // ACTION_ADD_POINT, ACTION_USER_POINT_RANK
        add(r, "/v1/integral/addPoint", this::addPoint);
        add(r, "/v1/integral/getRank", this::getRank);
        // NetTestActivity's download speed test: a file of 1024000 bytes (the size its speed sum takes)
        r.open(NET_TEST_FILE, c -> Reply.bytes("application/octet-stream", new byte[1024000]));
    }

    /** For tests: the feedback received, oldest first ({userId, content, mobile, ...}). */
    public List<JsonObject> feedback() {
        return new ArrayList<>(feedback);
    }

    /** For tests: the user's points. */
    public int points(long userId) {
        Integer p = points.get(userId);
        return p == null ? 0 : p;
    }

    private void add(Routes r, String path, Endpoint e) {
        r.add(path, c -> {
            load(c.store());
            return e.handle(c);
        });
    }

    /** Reads me.json on the first call: schools, services, more classes, earlier trials, study records, points. */
    private void load(Store s) {
        if (loaded) {
            return;
        }
        loaded = true;
        JsonElement f = s.file("me.json");
        if (f == null || !f.isJsonObject()) {
            return;
        }
        JsonObject me = f.getAsJsonObject();
        schools = me.getAsJsonArray("schools");
        JsonElement books = s.file("books.json");
        JsonObject offers = me.getAsJsonObject("offers");
        if (books != null && books.isJsonObject()) {
            for (JsonElement e : books.getAsJsonObject().getAsJsonArray("services")) {
                JsonObject b = e.getAsJsonObject();
                String id = b.get("id").getAsString();
                JsonObject offer = offers.has(id) ? offers.getAsJsonObject(id) : new JsonObject();
                JsonObject svc = new JsonObject();
                svc.addProperty("id", b.get("id").getAsInt());
                svc.addProperty("name", b.get("name").getAsString());
                svc.addProperty("logo", b.has("logo") ? b.get("logo").getAsString() : "");
                svc.addProperty("desc", offer.has("desc") ? offer.get("desc").getAsString() : "");
                svc.addProperty("sign", b.get("sign").getAsInt());
                svc.addProperty("salesType", b.get("salesType").getAsInt());
                svc.addProperty("bookId", b.has("bookId") ? b.get("bookId").getAsInt() : 0);
                svc.addProperty("buycount", offer.has("buycount") ? offer.get("buycount").getAsInt()
                        : b.has("buyNum") ? b.get("buyNum").getAsInt() : 0);
                svc.addProperty("gradeName", "");
                svc.addProperty("period", offer.has("period") ? offer.get("period").getAsString() : "");
                svc.add("price", offer.has("price") ? offer.get("price") : new JsonArray());
                svc.add("trial", offer.has("trial") ? offer.get("trial") : new JsonArray());
                svc.add("photos", new JsonArray());
                svc.add("promotion", offer.has("promotion") ? offer.get("promotion") : null);
                services.add(svc);
            }
        }
        for (JsonElement e : me.getAsJsonArray("classes")) {
            long id = e.getAsJsonObject().get("classId").getAsLong();
            if (s.clazz(id) == null) {
                s.classes().add(e.getAsJsonObject().deepCopy());
            }
        }
        for (JsonElement e : me.getAsJsonArray("trials")) {
            JsonObject t = e.getAsJsonObject();
            s.startTrial(t.get("userId").getAsLong(), t.get("serviceType").getAsInt(),
                    parseDate(t.get("end").getAsString()));
        }
        for (JsonElement e : me.getAsJsonArray("studyRecords")) {
            s.addSubmittedWork(e.getAsJsonObject().deepCopy());
        }
        for (Map.Entry<String, JsonElement> e : me.getAsJsonObject("points").entrySet()) {
            points.put(Long.parseLong(e.getKey()), e.getValue().getAsInt());
        }
    }

    // ---- schools ----

    /** The schools: those of the caller's classes first (MeFragment takes the first as the user's), then the rest. */
    private Object getSchools(Call c) {
        Store.User u = c.needUser();
        List<JsonObject> out = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (JsonObject cls : classesOf(c.store(), u)) {
            JsonObject school = cls.getAsJsonObject("school");
            if (school != null && seen.add(school.get("schoolId").getAsInt())) {
                out.add(school);
            }
        }
        for (JsonElement e : schools) {
            if (seen.add(e.getAsJsonObject().get("schoolId").getAsInt())) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    // ---- classes ----

    /** The caller's classes: [Clazz]. */
    private Object getClassList(Call c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject cls : classesOf(c.store(), c.needUser())) {
            out.add(clazz(cls));
        }
        return out;
    }

    /** The classes whose teacher has this mobile (ChangeClassActivity): [Clazz], empty for nobody's. */
    private Object getClassListByMobile(Call c) {
        String mobile = c.need("mobile").trim();
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : c.store().classes()) {
            JsonObject cls = e.getAsJsonObject();
            for (JsonElement m : cls.getAsJsonArray("members")) {
                JsonObject member = m.getAsJsonObject();
                if (member.get("rote").getAsInt() == 2 && mobile.equals(member.get("mobile").getAsString())) {
                    out.add(clazz(cls));
                    break;
                }
            }
        }
        return out;
    }

    /** The class of an apply code (the class number a teacher hands out), with its school: Clazz. */
    private Object getClassByApplyCode(Call c) {
        c.needUser();
        return clazz(byApplyCode(c.store(), c.need("applyCode")));
    }

    /** Joins the caller to the class of the apply code: Clazz. */
    private Object joinByApplyCode(Call c) {
        Store.User u = c.needUser();
        JsonObject cls = byApplyCode(c.store(), c.need("_applyCode"));
        join(u, cls);
        return clazz(cls);
    }

    /** Joins the caller to class to_Id, leaving from_Id (0 = none) when it is another class: a change. Clazz. */
    private Object joinById(Call c) {
        Store s = c.store();
        Store.User u = c.needUser();
        long from = c.longParam("from_Id", 0);
        JsonObject to = s.clazz(c.longParam("to_Id", 0));
        if (to == null) {
            throw new ApiError(ApiError.NOT_FOUND, "班级不存在");
        }
        join(u, to);
        JsonObject old = from == 0 || from == classId(to) ? null : s.clazz(from);
        if (old != null) {
            leave(u, old);
        }
        return clazz(to);
    }

    /** A class with its school, grade and members: Clazz. */
    private Object getClassDetail(Call c) {
        c.needUser();
        JsonObject cls = c.store().clazz(c.longParam("classId", 0));
        if (cls == null) {
            throw new ApiError(ApiError.NOT_FOUND, "班级不存在");
        }
        return clazz(cls);
    }

    /** The students of a class: [ClassMember {userName, avatar}]. */
    private Object getClassMembers(Call c) {
        c.needUser();
        Store s = c.store();
        JsonObject cls = s.clazz(c.longParam("_classId", 0));
        if (cls == null) {
            throw new ApiError(ApiError.NOT_FOUND, "班级不存在");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonElement id : cls.getAsJsonArray("studentIds")) {
            Store.User m = s.user(id.getAsLong());
            if (m != null) {
                Map<String, Object> member = new LinkedHashMap<>();
                member.put("userName", m.realName);
                member.put("avatar", m.avatar == null ? "" : m.avatar);
                out.add(member);
            }
        }
        return out;
    }

    private static List<JsonObject> classesOf(Store s, Store.User u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.classes()) {
            if (isStudent(e.getAsJsonObject(), u)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static JsonObject byApplyCode(Store s, String code) {
        for (JsonElement e : s.classes()) {
            JsonElement ac = e.getAsJsonObject().get("applyCode");
            if (ac != null && ac.getAsString().equals(code.trim())) {
                return e.getAsJsonObject();
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "班级号不存在，请向老师核对");
    }

    private static boolean isStudent(JsonObject cls, Store.User u) {
        for (JsonElement id : cls.getAsJsonArray("studentIds")) {
            if (id.getAsLong() == u.userId) {
                return true;
            }
        }
        return false;
    }

    private static void join(Store.User u, JsonObject cls) {
        if (isStudent(cls, u)) {
            // ClassListAdapter tells this errmsg apart
            throw new ApiError(ApiError.BAD_PARAM, "已经是该班级成员");
        }
        cls.getAsJsonArray("studentIds").add(u.userId);
        if (!u.classIds.contains(classId(cls))) {
            u.classIds.add(classId(cls));
        }
    }

    private static void leave(Store.User u, JsonObject cls) {
        JsonArray ids = cls.getAsJsonArray("studentIds");
        for (int i = ids.size() - 1; i >= 0; i--) {
            if (ids.get(i).getAsLong() == u.userId) {
                ids.remove(i);
            }
        }
        u.classIds.remove(classId(cls));
    }

    private static long classId(JsonObject cls) {
        return cls.get("classId").getAsLong();
    }

    /** A class as the app's Clazz bean (the store's own fields — students, apply code, brand — left out). */
    private static JsonObject clazz(JsonObject cls) {
        JsonObject o = cls.deepCopy();
        o.remove("studentIds");
        o.remove("applyCode");
        o.remove("brandId");
        o.remove("teacherName");
        return o;
    }

    // ---- services ----

    /** The services on sale (serviceId 0) or one of them: [Service]; trlalcount = the caller's trials of it. */
    private Object getServices(Call c) {
        Store s = c.store();
        Store.User u = c.needUser();
        int id = c.intParam("serviceId", 0);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : services) {
            JsonObject svc = e.getAsJsonObject().deepCopy();
            if (id != 0 && svc.get("id").getAsInt() != id) {
                continue;
            }
            String logo = svc.get("logo").getAsString();
            svc.addProperty("logo", logo.isEmpty() ? "" : c.baseUrl() + BookApi.COVER_PATH + logo);
            boolean tried = s.trialEnd(u.userId, svc.get("id").getAsInt()) != null;
            for (JsonElement t : svc.getAsJsonArray("trial")) {
                t.getAsJsonObject().addProperty("trlalcount", tried ? 1 : 0);
            }
            out.add(svc);
        }
        return out;
    }

    /**
     * The service state of each user of uIds (serviceTypeId 0 = every service): [ServiceInfo {userId,
     * service: [ServiceDetail]}], bought or tried services in force first, then free ones, then expired ones (the app
     * selects the first).
     */
    private Object getServiceState(Call c) {
        Store s = c.store();
        c.needUser();
        int only = c.intParam("serviceTypeId", 0);
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : c.need("uIds").split(",")) {
            long userId;
            try {
                userId = Long.parseLong(id.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(ApiError.BAD_PARAM, "参数 uIds 不对");
            }
            List<Map<String, Object>> inForce = new ArrayList<>();
            List<Map<String, Object>> free = new ArrayList<>();
            List<Map<String, Object>> expired = new ArrayList<>();
            for (JsonElement e : services) {
                JsonObject svc = e.getAsJsonObject();
                int type = svc.get("id").getAsInt();
                if (only != 0 && type != only) {
                    continue;
                }
                Map<String, Object> d = detail(s, userId, svc);
                if (d != null) {
                    (Boolean.TRUE.equals(d.get("bExpired")) ? expired
                            : svc.get("sign").getAsInt() == 3 ? free : inForce).add(d);
                }
            }
            inForce.addAll(free);
            inForce.addAll(expired);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("userId", userId);
            info.put("service", inForce);
            out.add(info);
        }
        return out;
    }

    /**
     * The user's ServiceDetail of a service: bought, in a trial, trial over, or free (sign 3: everyone's, as BookApi
     * has it, with no surplus); null if none. surplusData = days left of a bought or tried service.
     */
    private Map<String, Object> detail(Store s, long userId, JsonObject svc) {
        int type = svc.get("id").getAsInt();
        int sign = svc.get("sign").getAsInt();
        long now = System.currentTimeMillis();
        Long trialEnd = s.trialEnd(userId, type);
        long end;
        boolean buy;
        int isFree;
        if (s.isServiceBought(userId, type)) {
            buy = true;
            isFree = 0;
            end = sign == 1 ? parseDate("2099-12-31 23:59:59") : now + 365 * DAY;
        } else if (trialEnd != null) {
            buy = false;
            isFree = 1;
            end = trialEnd;
        } else if (sign == 3) {
            buy = true;
            isFree = 1;
            end = parseDate("2099-12-31 23:59:59");
        } else {
            return null;
        }
        boolean expiredNow = end <= now;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("serviceType", type);
        d.put("serviceTypeName", svc.get("name").getAsString());
        d.put("sign", sign);
        d.put("bExpired", expiredNow);
        d.put("isBuy", buy);
        d.put("isVip", buy && !expiredNow && isFree == 0);
        d.put("isFree", isFree);
        d.put("expireTime", new SimpleDateFormat(DATE).format(new Date(end)));
        d.put("surplusData", expiredNow || sign == 3 ? 0 : (int) Math.min(9999, (end - now + DAY - 1) / DAY));
        d.put("isShow", 1);
        d.put("deleted", false);
        d.put("select", false);
        return d;
    }

    /**
     * Starts the free trial (trial type 5) of a service for the caller, for its trlalsum days: ExperimentService
     * {result:true}. Refused for a service with no free trial, one the caller tried before, or one bought.
     */
    private Object openExperiment(Call c) {
        Store s = c.store();
        Store.User u = c.needUser();
        int type = c.intParam("serviceTypeId", 0);
        JsonObject svc = service(type);
        int days = 0;
        for (JsonElement t : svc.getAsJsonArray("trial")) {
            if (t.getAsJsonObject().get("trlaltypeId").getAsInt() == 5) {
                days = t.getAsJsonObject().get("trlalsum").getAsInt();
            }
        }
        if (days <= 0 || svc.get("sign").getAsInt() == 3) {
            throw new ApiError(ApiError.BAD_PARAM, "该服务没有免费体验");
        }
        if (s.trialEnd(u.userId, type) != null) {
            throw new ApiError(ApiError.BAD_PARAM, "你已体验过该服务");
        }
        if (s.isServiceBought(u.userId, type)) {
            throw new ApiError(ApiError.BAD_PARAM, "你已购买该服务");
        }
        s.startTrial(u.userId, type, System.currentTimeMillis() + days * DAY);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("result", true);
        return data;
    }

    /**
     * An order's sign (BuyServiceActivity.buyService, rechargeType 1): SignResult {flag, bugmsg}. A free service
     * (sign 3, everyone's) costs nothing: bugmsg is "" (nothing to pay). Anything else is an order to pay through
     * the payment library, which this server never sees paid.
     */
    private Object getOrderSign(Call c) {
        Store.User u = c.needUser();
        JsonObject svc = service(c.intParam("serviceId", 0));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("flag", true);
        if (svc.get("sign").getAsInt() == 3) {
            data.put("bugmsg", "");
        } else {
            data.put("bugmsg", "order=" + u.userId + "-" + svc.get("id").getAsInt() + "-" + System.currentTimeMillis()
                    + "&total_fee=" + c.param("total_fee", "0"));
        }
        return data;
    }

    /** The books (books.json's) sold in a service, a page of them: BasePaging of EpaperInfo. */
    private Object serviceBooks(Call c) {
        c.needUser();
        int serviceId = c.intParam("serviceId", 0);
        JsonObject svc = service(serviceId);
        int page = Math.max(1, c.intParam("pageIndex", 1));
        int size = Math.max(1, c.intParam("pageSize", 12));
        List<JsonObject> books = new ArrayList<>();
        JsonElement data = c.store().file("books.json");
        if (data != null && data.isJsonObject()) {
            for (JsonElement e : data.getAsJsonObject().getAsJsonArray("books")) {
                if (e.getAsJsonObject().get("serverId").getAsInt() == serviceId) {
                    books.add(e.getAsJsonObject());
                }
            }
        }
        String logo = svc.get("logo").getAsString();
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("id", serviceId);
        server.put("name", svc.get("name").getAsString());
        server.put("logo", logo.isEmpty() ? "" : c.baseUrl() + BookApi.COVER_PATH + logo);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = (page - 1) * size; i < books.size() && i < page * size; i++) {
            JsonObject b = books.get(i);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("productId", b.get("productId").getAsString());
            m.put("packageId", b.get("productId").getAsString());
            m.put("productName", b.get("productName").getAsString());
            m.put("cover", c.baseUrl() + BookApi.COVER_PATH + b.get("cover").getAsString());
            m.put("bookIntro", text(b, "bookIntro"));
            m.put("grade", b.get("grade").getAsInt());
            m.put("subjectId", b.get("subjectId").getAsInt());
            m.put("period", b.get("period").getAsInt());
            m.put("serverId", serviceId);
            m.put("serverName", svc.get("name").getAsString());
            m.put("salesType", svc.get("salesType").getAsInt());
            m.put("isFree", b.has("isFree") ? b.get("isFree").getAsInt() : 0);
            m.put("required", b.has("required") ? b.get("required").getAsInt() : 0);
            m.put("server", server);
            list.add(m);
        }
        Map<String, Object> paging = new LinkedHashMap<>();
        paging.put("pageList", list);
        paging.put("pageIndex", page);
        paging.put("pageSize", size);
        paging.put("pageCount", (books.size() + size - 1) / size);
        paging.put("totalCount", books.size());
        return paging;
    }

    private JsonObject service(int id) {
        for (JsonElement e : services) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "服务不存在");
    }

    // ---- study record, wrong questions ----

    /** The caller's submitted works, newest first, a page of them: BasePaging of Answer. */
    private Object getMyStudyRecord(Call c) {
        List<JsonObject> works = c.store().submittedWorks(c.needUser().userId);
        int page = Math.max(1, c.intParam("page", 1));
        int size = Math.max(1, c.intParam("pageSize", 20));
        List<JsonObject> list = new ArrayList<>();
        for (int i = (page - 1) * size; i < works.size() && i < page * size; i++) {
            JsonObject a = works.get(i).deepCopy();
            if (!a.has("submitStatus")) {
                a.addProperty("submitStatus", 101);
            }
            list.add(a);
        }
        Map<String, Object> paging = new LinkedHashMap<>();
        paging.put("pageList", list);
        paging.put("pageIndex", page);
        paging.put("pageSize", size);
        paging.put("pageCount", (works.size() + size - 1) / size);
        paging.put("totalCount", works.size());
        return paging;
    }

    /**
     * The wrong questions of one of the caller's submitted works: each answer of its workAnswers scored below its
     * full score (or, unscored, answered other than the reference answer), but none a teacher has still to mark
     * (status 17): [WrongQuestion].
     */
    private Object getWrongQuestions(Call c) {
        String doWorkId = c.need("doWorkId");
        JsonObject work = null;
        for (JsonObject w : c.store().submittedWorks(c.needUser().userId)) {
            if (doWorkId.equals(w.get("doWorkId").getAsString())) {
                work = w;
            }
        }
        if (work == null) {
            throw new ApiError(ApiError.NOT_FOUND, "作业不存在");
        }
        List<JsonObject> out = new ArrayList<>();
        JsonElement answers = work.get("workAnswers");
        if (answers != null && answers.isJsonPrimitive()) {
            try {
                answers = new JsonParser().parse(answers.getAsString());
            } catch (RuntimeException e) {
                answers = null;
            }
        }
        if (answers == null || !answers.isJsonArray()) {
            return out;
        }
        for (JsonElement e : answers.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject a = e.getAsJsonObject();
            String ref = text(a, "refAnswer");
            String mine = text(a, "userAnswer");
            boolean waiting = a.has("status") && a.get("status").getAsInt() == 17; // a teacher still marks it
            boolean wrong = !waiting && (a.has("score") && a.has("fullScore")
                    ? a.get("score").getAsFloat() < a.get("fullScore").getAsFloat()
                    : !ref.isEmpty() && !ref.equalsIgnoreCase(mine));
            if (wrong) {
                JsonObject q = new JsonObject();
                q.addProperty("qtype", a.has("qtype") ? a.get("qtype").getAsInt() : 1);
                q.addProperty("refAnswer", ref);
                q.addProperty("userAnswer", mine);
                q.addProperty("doodleUrl", text(a, "doodleUrl"));
                q.addProperty("solvingIdea", text(a, "solvingIdea"));
                q.addProperty("score", a.has("score") ? a.get("score").getAsFloat() : 0f);
                out.add(q);
            }
        }
        return out;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---- feedback ----

    /** Feedback from IssueRespActivity (POST form): kept; an empty content is refused. Issued {}. */
    private Object addIssue(Call c) {
        Store.User u = c.needUser();
        String content = c.param("content", "").trim();
        if (content.isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "反馈内容不能为空");
        }
        JsonObject f = new JsonObject();
        f.addProperty("id", feedback.size() + 1);
        f.addProperty("userId", u.userId);
        f.addProperty("userName", c.param("userName", ""));
        f.addProperty("mobile", c.param("mobile", ""));
        f.addProperty("appName", c.param("appName", ""));
        f.addProperty("appVersionId", c.param("appVersionId", ""));
        f.addProperty("content", c.param("content"));
        feedback.add(f);
        JsonObject issued = new JsonObject();
        issued.addProperty("id", f.get("id").getAsInt());
        return issued;
    }

    /** A problem log (MeRequest.addFeedbackLog, a raw JSON body): kept; 1. */
    private Object addLog(Call c) {
        c.needUser();
        if (c.body().length == 0) {
            throw new ApiError(ApiError.BAD_PARAM, "缺少日志");
        }
        feedbackLogs.add(c.bodyText());
        return 1;
    }

    // ---- points ----

    /**
     * Adds the points of integralKey (checkin once a day; work; record / top shares) to the caller: the points
     * added. A second check-in on one day is refused.
     */
    private Object addPoint(Call c) {
        Store.User u = c.needUser();
        String key = c.need("integralKey");
        Integer add = POINTS.get(key);
        if (add == null) {
            throw new ApiError(ApiError.BAD_PARAM, "未知的积分类型 " + key);
        }
        if ("checkin".equals(key)
                && !checkins.add(u.userId + ":" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
            throw new ApiError(ApiError.BAD_PARAM, "今天已签到");
        }
        points.put(u.userId, points(u.userId) + add);
        return add;
    }

    /** The caller's points and place among the users: {userId, points, rank}. */
    private Object getRank(Call c) {
        Store.User u = c.needUser();
        int mine = points(u.userId);
        int rank = 1;
        for (Map.Entry<Long, Integer> e : points.entrySet()) {
            if (e.getValue() > mine) {
                rank++;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", u.userId);
        data.put("points", mine);
        data.put("rank", rank);
        return data;
    }

    private static long parseDate(String s) {
        try {
            return new SimpleDateFormat(DATE).parse(s).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException("bad date in me.json: " + s, e);
        }
    }
}
