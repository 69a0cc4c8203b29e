package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (stubs/server): books, the services they are sold in, the shop, and each
 * user's book desk — the endpoints of the app's ServiceUrls (modules/epaper/api) that EpaperApi calls for them. Data:
 * {@code data/books.json} (books, services, grades, subjects, hot words, banners, seeded desks) and the images of
 * {@code data/covers}, served at {@code /book/cover/NAME}; replies carry full URLs.
 * <p>
 * Reply shapes are the app's beans: EpaperInfo (a book; {@code productId} = {@code packageId}), EpaperInfo.Server,
 * BookCaseBean (its {@code pageCount} is the number of matches, which AddBook/SearchBook compare with the rows they
 * hold), UserEpage, BasePaging&lt;NewBook&gt; (the shop's goods: services, salesType 0, and books sold alone, salesType
 * 1), Subject, SearchBookKeyNameBean.
 * <p>
 * The user's services are the free ones (sign 3) and the ones bought or on a free trial
 * ({@link Store#hasServiceRight}); "my books" are the books of those services. The desk ("recently used books") is a
 * list per user, the last used first: adding a book puts it at the head (again, when it is already there), removing
 * takes it out.
 */
public class BookApi implements Area {

    static final String COVER_PATH = "/book/cover/";
    static final String PAGE_PATH = "/book/page/";
    /** AddBook's grade code for "其他": a grade outside 1101..1109. */
    private static final String OTHER_GRADES = "333333";

    /** user id → product ids on the desk, the last used first (made from books.json "desks" on first use). */
    private final Map<Long, List<String>> desks = new HashMap<>();

    @Override
    public void register(Routes r) {
        // ServiceUrls.EPAGE_USER_SERVICES, USER_PRODUCT_BY_KEY, BOOK_KEY (AddBook, SearchBook, ShopSearch)
        r.add("/v5/service/v2/get_epage_user_services", this::userServices);
        r.add("/v5/user/v2/get_user_product_by_key", this::userBooks);
        r.add("/v5/service/v2/get_book_key", this::hotWords);
        // GET_HEAD_LAST_BOOKS (BookDeskFragment), SET_HEAD_LAST_BOOKS (CatalogNew's desk toggle)
        r.add("/v5/user/v2/get_head_lastbooks", this::desk);
        r.add("/v5/user/v2/set_head_lastbooks", this::setDesk);
        // SELECT_USER_BOOKCASE (EditBook), DEL_USER_BOOKCASE (EditBook's grid)
        r.add("/v5/service/v2/select_epage_user_bookcase", this::bookcase);
        r.add("/v5/service/v2/del_epage_user_bookcase", this::deleteFromBookcase);
        // SHOP_SERVERS, SHOP_ADV_SERVERS, SHOP_HEAD_SUBJECTS (AllServiceOrBook, ShopSearch, ItemSubjectType)
        r.add("/v5/shop/v2/get_shop_servers", this::shop);
        r.add("/v5/shop/v2/get_shop_advservers", this::shopByApply);
        r.add("/v5/shop/v2/get_shop_headsubjects", this::shopSubjects);
        // the images and the banners' pages
        r.openPrefix(COVER_PATH, c -> file(c, COVER_PATH, "covers", "image/png"));
        r.openPrefix(PAGE_PATH, c -> file(c, PAGE_PATH, "bookpages", "text/html; charset=UTF-8"));
    }

    // ---- data ----

    private static JsonObject data(Store s) {
        return s.file("books.json").getAsJsonObject();
    }

    private static JsonObject book(Store s, String productId) {
        for (JsonElement e : data(s).getAsJsonArray("books")) {
            if (e.getAsJsonObject().get("productId").getAsString().equals(productId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject service(Store s, int id) {
        for (JsonElement e : data(s).getAsJsonArray("services")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String url(Call c, String file) {
        return file == null || file.isEmpty() ? "" : c.baseUrl() + COVER_PATH + file;
    }

    private static String name(JsonArray list, String idKey, int id, String nameKey) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get(idKey).getAsInt() == id) {
                return e.getAsJsonObject().get(nameKey).getAsString();
            }
        }
        return "";
    }

    /** Free services (sign 3) and those the user bought or tries for free ({@link Store#hasServiceRight}). */
    private static boolean hasService(Store s, long userId, JsonObject service) {
        return service.get("sign").getAsInt() == 3 || s.hasServiceRight(userId, service.get("id").getAsInt());
    }

    /** An EpaperInfo.Server. */
    private static Map<String, Object> server(Call c, JsonObject service) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", service.get("id").getAsInt());
        m.put("name", service.get("name").getAsString());
        m.put("logo", url(c, service.get("logo").getAsString()));
        m.put("required", service.get("required").getAsInt());
        return m;
    }

    /** An EpaperInfo for the caller (isBookCase 1 when it is on the caller's desk). */
    private Map<String, Object> epaperInfo(Call c, JsonObject book, long userId) {
        JsonObject service = service(c.store(), book.get("serverId").getAsInt());
        String id = book.get("productId").getAsString();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("productId", id);
        m.put("packageId", id);
        m.put("productName", book.get("productName").getAsString());
        m.put("cover", url(c, book.get("cover").getAsString()));
        m.put("bookIntro", book.get("bookIntro").getAsString());
        m.put("grade", book.get("grade").getAsInt());
        m.put("subjectId", book.get("subjectId").getAsInt());
        m.put("period", book.get("period").getAsInt());
        m.put("packageType", 0);
        m.put("serverId", service.get("id").getAsInt());
        m.put("serverName", service.get("name").getAsString());
        m.put("salesType", service.get("salesType").getAsInt());
        m.put("isFree", book.get("isFree").getAsInt());
        m.put("required", book.get("required").getAsInt());
        m.put("isBookCase", desk(c.store(), userId).contains(id) ? 1 : 0);
        m.put("server", server(c, service));
        return m;
    }

    /** The user's desk (live list), the last used first. */
    private List<String> desk(Store s, long userId) {
        List<String> d = desks.get(userId);
        if (d == null) {
            d = new ArrayList<>();
            JsonObject seeded = data(s).getAsJsonObject("desks");
            if (seeded != null && seeded.has(String.valueOf(userId))) {
                for (JsonElement e : seeded.getAsJsonArray(String.valueOf(userId))) {
                    d.add(e.getAsString());
                }
            }
            desks.put(userId, d);
        }
        return d;
    }

    /** For tests: the product ids on the user's desk, the last used first. */
    public List<String> deskOf(Store s, long userId) {
        synchronized (s) {
            return new ArrayList<>(desk(s, userId));
        }
    }

    /** For tests, to start from a known state: puts these books (the last used first) on the user's desk. */
    public void setDesk(Store s, long userId, String... productIds) {
        synchronized (s) {
            List<String> d = desk(s, userId);
            d.clear();
            Collections.addAll(d, productIds);
        }
    }

    // ---- the user's services and books ----

    /** EPAGE_USER_SERVICES: brandId → List&lt;EpaperInfo.Server&gt;, the caller's services. */
    private Object userServices(Call c) {
        long uid = c.needUser().userId;
        List<Object> out = new ArrayList<>();
        for (JsonElement e : data(c.store()).getAsJsonArray("services")) {
            if (hasService(c.store(), uid, e.getAsJsonObject())) {
                out.add(server(c, e.getAsJsonObject()));
            }
        }
        return out;
    }

    /**
     * USER_PRODUCT_BY_KEY: brandId, grade ("0" all, "333333" other), serviceId ("0" all), keyWords (URL-encoded by
     * the app before the request layer encodes it again; "" none), pageIndex (from 1), pageSize → BookCaseBean
     * {product: that page of the caller's books, pageCount: the number of matches}.
     */
    private Object userBooks(Call c) {
        Store s = c.store();
        long uid = c.needUser().userId;
        String grade = c.param("grade", "0");
        int serviceId = c.intParam("serviceId", 0);
        String key = Call.decode(c.param("keyWords", "")).trim().toLowerCase();
        int pageIndex = Math.max(1, c.intParam("pageIndex", 1));
        int pageSize = Math.max(1, c.intParam("pageSize", 30));
        JsonObject d = data(s);
        List<Map<String, Object>> found = new ArrayList<>();
        for (JsonElement e : d.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject service = service(s, b.get("serverId").getAsInt());
            if (!hasService(s, uid, service)) {
                continue;
            }
            if (serviceId != 0 && service.get("id").getAsInt() != serviceId) {
                continue;
            }
            int g = b.get("grade").getAsInt();
            if (OTHER_GRADES.equals(grade) ? (g >= 1101 && g <= 1109) : (!"0".equals(grade) && !grade.equals(String.valueOf(g)))) {
                continue;
            }
            if (!key.isEmpty()) {
                String text = (b.get("productName").getAsString() + " " + service.get("name").getAsString() + " "
                        + name(d.getAsJsonArray("subjects"), "subjectId", b.get("subjectId").getAsInt(), "subjectName") + " "
                        + name(d.getAsJsonArray("grades"), "gradeId", g, "gradeName")).toLowerCase();
                if (!text.contains(key)) {
                    continue;
                }
            }
            found.add(epaperInfo(c, b, uid));
        }
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("product", page(found, pageIndex, pageSize));
        bean.put("pageCount", found.size());
        return bean;
    }

    /** BOOK_KEY: brandId, schoolId → List&lt;SearchBookKeyNameBean&gt; {keyName}. */
    private Object hotWords(Call c) {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : data(c.store()).getAsJsonArray("hotWords")) {
            out.add(Collections.singletonMap("keyName", e.getAsString()));
        }
        return out;
    }

    // ---- the desk ----

    private List<Object> deskBooks(Call c, long uid) {
        List<Object> out = new ArrayList<>();
        for (String id : desk(c.store(), uid)) {
            JsonObject b = book(c.store(), id);
            if (b != null) {
                out.add(epaperInfo(c, b, uid));
            }
        }
        return out;
    }

    /** GET_HEAD_LAST_BOOKS: brandId → List&lt;EpaperInfo&gt;, the caller's desk, the last used first. */
    private Object desk(Call c) {
        return deskBooks(c, c.needUser().userId);
    }

    /**
     * SET_HEAD_LAST_BOOKS: productId, serviceId, userId, action (0 add, or use again: to the head; 1 remove) →
     * EpaperInfo of the book as it is now. The desk is the caller's (the token's user).
     */
    private Object setDesk(Call c) {
        long uid = c.needUser().userId;
        String productId = c.need("productId");
        JsonObject b = book(c.store(), productId);
        if (b == null) {
            throw new ApiError(ApiError.NOT_FOUND, "没有这本书");
        }
        int action = c.intParam("action", 0);
        List<String> d = desk(c.store(), uid);
        d.remove(productId);
        if (action == 0) {
            d.add(0, productId);
        } else if (action != 1) {
            throw new ApiError(ApiError.BAD_PARAM, "action 只能是 0 或 1");
        }
        return epaperInfo(c, b, uid);
    }

    /** SELECT_USER_BOOKCASE: brandId → UserEpage {product: the caller's desk, totalCount}. */
    private Object bookcase(Call c) {
        List<Object> books = deskBooks(c, c.needUser().userId);
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("product", books);
        bean.put("totalCount", books.size());
        return bean;
    }

    /** DEL_USER_BOOKCASE: brandId, productId, serviceId → true; the book leaves the caller's desk. */
    private Object deleteFromBookcase(Call c) {
        String productId = c.need("productId");
        if (!desk(c.store(), c.needUser().userId).remove(productId)) {
            throw new ApiError(ApiError.NOT_FOUND, "书桌上没有这本书");
        }
        return true;
    }

    // ---- the shop ----

    /** The service's books. */
    private static List<JsonObject> booksOf(Store s, int serviceId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data(s).getAsJsonArray("books")) {
            if (e.getAsJsonObject().get("serverId").getAsInt() == serviceId) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** Goods on sale matching the filters: gradeId / subjectId 0 = all, salesType 2 = all, applyType 0 = all. */
    private static List<JsonObject> goods(Store s, int gradeId, int subjectId, int salesType, int applyType, String key) {
        JsonObject d = data(s);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : d.getAsJsonArray("services")) {
            JsonObject g = e.getAsJsonObject();
            if (salesType != 2 && g.get("salesType").getAsInt() != salesType) {
                continue;
            }
            if (applyType != 0 && !g.getAsJsonArray("apply").contains(new JsonPrimitive(applyType))) {
                continue;
            }
            boolean grade = gradeId == 0, subject = subjectId == 0;
            StringBuilder text = new StringBuilder(g.get("name").getAsString());
            for (JsonObject b : booksOf(s, g.get("id").getAsInt())) {
                grade |= b.get("grade").getAsInt() == gradeId;
                subject |= b.get("subjectId").getAsInt() == subjectId;
                text.append(' ').append(b.get("productName").getAsString()).append(' ')
                        .append(name(d.getAsJsonArray("subjects"), "subjectId", b.get("subjectId").getAsInt(), "subjectName"));
            }
            if (grade && subject && (key.isEmpty() || text.toString().toLowerCase().contains(key))) {
                out.add(g);
            }
        }
        return out;
    }

    /** A NewBook. */
    private static Map<String, Object> newBook(Call c, JsonObject g) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serviceId", g.get("id").getAsInt());
        m.put("serviceName", g.get("name").getAsString());
        m.put("salesType", g.get("salesType").getAsInt());
        StringBuilder grades = new StringBuilder();
        for (JsonObject b : booksOf(c.store(), g.get("id").getAsInt())) {
            String n = name(data(c.store()).getAsJsonArray("grades"), "gradeId", b.get("grade").getAsInt(), "gradeName");
            if (grades.indexOf(n) < 0) {
                grades.append(grades.length() == 0 ? "" : "、").append(n);
            }
        }
        m.put("gradeName", grades.toString());
        m.put("period", g.get("period").getAsString());
        m.put("logo", url(c, g.get("logo").getAsString()));
        m.put("buyNum", g.get("buyNum").getAsInt());
        return m;
    }

    /** BasePaging&lt;NewBook&gt; of one page (pIndex from 1, psize). */
    private static Object paging(Call c, List<JsonObject> goods) {
        int pIndex = Math.max(1, c.intParam("pIndex", 1));
        int psize = Math.max(1, c.intParam("psize", 10));
        List<Object> all = new ArrayList<>();
        for (JsonObject g : goods) {
            all.add(newBook(c, g));
        }
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("pageList", page(all, pIndex, psize));
        p.put("pageIndex", pIndex);
        p.put("pageSize", psize);
        p.put("pageCount", (all.size() + psize - 1) / psize);
        p.put("totalCount", all.size());
        return p;
    }

    /**
     * SHOP_SERVERS: brandId, schoolId, gradeId, subjectId, salesType (2 all, 0 services, 1 books), area, pIndex,
     * psize, keyWords (optional, URL-encoded twice like USER_PRODUCT_BY_KEY's) → BasePaging&lt;NewBook&gt;, newest first.
     */
    private Object shop(Call c) {
        String key = Call.decode(c.param("keyWords", "")).trim().toLowerCase();
        List<JsonObject> list = goods(c.store(), c.intParam("gradeId", 0), c.intParam("subjectId", 0),
                c.intParam("salesType", 2), 0, key);
        list.sort(Comparator.comparing((JsonObject g) -> g.get("onShelf").getAsString()).reversed());
        return paging(c, list);
    }

    /**
     * SHOP_ADV_SERVERS: brandId, applyType (2 hot, 3 new, 4 quality books, 5 quality services), gradeId, subjectId,
     * schoolId, pIndex, psize, area → BasePaging&lt;NewBook&gt;: the goods listed under that applyType, hot ones by
     * buyers, the others newest first.
     */
    private Object shopByApply(Call c) {
        int applyType = c.intParam("applyType", 0);
        if (applyType < 2 || applyType > 5) {
            throw new ApiError(ApiError.BAD_PARAM, "applyType 只能是 2 到 5");
        }
        List<JsonObject> list = goods(c.store(), c.intParam("gradeId", 0), c.intParam("subjectId", 0), 2, applyType, "");
        list.sort(applyType == 2 ? Comparator.comparing((JsonObject g) -> g.get("buyNum").getAsInt()).reversed()
                : Comparator.comparing((JsonObject g) -> g.get("onShelf").getAsString()).reversed());
        return paging(c, list);
    }

    /**
     * SHOP_HEAD_SUBJECTS: gradeId, brandId, salesType, area, schoolId, applyType (0 = every list) → List&lt;Subject&gt;
     * of the subjects that goods matching the grade, sales type and list have.
     */
    private Object shopSubjects(Call c) {
        Store s = c.store();
        int gradeId = c.intParam("gradeId", 0);
        int salesType = c.intParam("salesType", 2);
        int applyType = c.intParam("applyType", 0);
        List<Object> out = new ArrayList<>();
        for (JsonElement e : data(s).getAsJsonArray("subjects")) {
            int subjectId = e.getAsJsonObject().get("subjectId").getAsInt();
            boolean has = false;
            for (JsonObject g : goods(s, gradeId, subjectId, salesType, applyType, "")) {
                for (JsonObject b : booksOf(s, g.get("id").getAsInt())) {
                    has |= b.get("subjectId").getAsInt() == subjectId && (gradeId == 0 || b.get("grade").getAsInt() == gradeId);
                }
            }
            if (has) {
                out.add(e);
            }
        }
        return out;
    }

    // ---- files ----

    private static Object file(Call c, String prefix, String folder, String type) throws Exception {
        String name = c.path().substring(prefix.length());
        File f = new File(new File(c.store().dataDir(), folder), name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile()) {
            return Reply.status(404, "not found: " + c.path());
        }
        return Reply.file(f, type);
    }

    /** For tests and the bookstore views (no endpoint of the app asks for them): the banners, with full URLs. */
    public List<Map<String, Object>> banners(String baseUrl, Store s) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (s) {
            for (JsonElement e : data(s).getAsJsonArray("banners")) {
                JsonObject b = e.getAsJsonObject();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("photo", baseUrl + COVER_PATH + b.get("photo").getAsString());
                m.put("linkType", b.get("linkType").getAsInt());
                String link = b.get("linkAddress").getAsString();
                m.put("linkAddress", link.isEmpty() ? "" : baseUrl + "/" + link);
                m.put("serviceId", b.get("serviceId").getAsInt());
                out.add(m);
            }
        }
        return out;
    }

    private static <T> List<T> page(List<T> all, int index, int size) {
        int from = Math.min(all.size(), (index - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }
}
