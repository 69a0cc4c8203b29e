package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the stand-in for the app's backend (stubs/server): a book's catalogue and contents — the endpoints of the
 * app's ServiceUrls that EpaperApi calls for them: CATALOGUES_PACKAGE (a book's units and chapters, CatelogBean),
 * BOOK_RESOURCES (the modules of a chapter whose resources come one by one, List&lt;Module&gt;), RECEIVE_BOOKCHAPTERS
 * (the chapters of an exam book that the user's teachers have given out), CATALOGUE_INFO_V2 (one chapter or resource
 * with its package, EpaperQRInfo), CHECK_VALID (the right to a book's content, CheckValidBean) and H5_UPDATE_URL
 * (the H5 packages, List&lt;ZipPackageInfo&gt;); and the packages themselves (zip files the app downloads and unzips).
 * <p>
 * Data: {@code data/catalog.json} (the catalogues by book id of books.json, the chapters given out per class) and
 * folders of plain files under {@code data/packages/}, which the server zips when asked, with the entries under
 * the paths the app reads them at (its unzip folder is the root): a chapter package is the folder
 * {@code packages/BOOK/CHAPTER/} (main.json, catalogue.json, resource/...), zipped as {@code BOOK/CHAPTER/...}; a
 * resource (module) package is {@code packages/BOOK/CHAPTER/MODULE/VERSION/} (resource.json, media/...), zipped
 * as {@code BOOK/CHAPTER/MODULE/VERSION/...}. A chapter without its folder is not published (no URL). The H5
 * packages are the app's own built-in pages (src/main/h5, each top folder of each zip is a package of that name):
 * the maker publishes the pages it builds into the app. Download URLs carry the package's MD5 in their path, so a
 * changed package is a new file for the app. Files are served with plain GET, HEAD and Range (206).
 * <p>
 * Rights (CHECK_VALID): a free chapter, a free service (books.json sign 3), a service bought or in a free trial
 * ({@link Store#hasServiceRight}) give the right; nothing else does (isValid 0 with the services that would).
 */
public class CatalogApi implements Area {

    static final String FILE_PATH = "/package/file/";
    private static final long ZIP_TIME = 1700000000000L;

    /** Built zips by package key ("chapter/BOOK/CHAPTER", "module/BOOK/CHAPTER/MODULE/VERSION", "h5/REPO"). */
    private final Map<String, byte[]> zips = new HashMap<>();
    private final Set<String> broken = ConcurrentHashMap.newKeySet();
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private volatile long paceMillis;

    @Override
    public void register(Routes r) {
        r.add("/v2/package/catalogues_package", this::catalogue);
        r.add("/v2/package/book_resources_v2", this::resources);
        r.add("/v5/epaperwork/getReceiveBookchapters", this::givenChapters);
        r.add("/v2/package/catalogue_info", this::catalogueInfo);
        r.add("/v1/jfyservice/v3/checkValid", this::checkValid);
        // asked by MainActivity's start and before H5 screens; the list is public
        r.open("/v1/repos/hybrid/v1805_2_6", this::h5Packages);
        r.open("/v1/repos/hybrid/v1805_2_6P", this::h5Packages);
        r.openPrefix(FILE_PATH, this::file);
    }

    // ---- test hooks ----

    /** For tests: package downloads go out in pieces over about this many ms (0 = at once), to catch them midway. */
    public void setPaceMillis(long millis) {
        paceMillis = millis;
    }

    /** For tests: the package of this chapter is served cut short (not a zip any more) until {@link #repair}. */
    public void breakChapterPackage(String bookId, String chapterId) {
        broken.add("chapter/" + bookId + "/" + chapterId);
    }

    public void repair() {
        broken.clear();
    }

    /** For tests: the Range headers of the package requests, oldest first (null for a request without one). */
    public List<String> ranges() {
        return new ArrayList<>(ranges);
    }

    /** For tests: the download URL of a chapter's package as CATALOGUES_PACKAGE gives it (null: not published). */
    public String chapterUrl(Server server, String bookId, String chapterId) throws IOException {
        synchronized (server.store()) {
            String key = "chapter/" + bookId + "/" + chapterId;
            byte[] zip = zip(server.store(), key);
            return zip == null ? null : server.getBaseUrl() + FILE_PATH + key + "/" + md5(zip) + ".zip";
        }
    }

    // ---- data ----

    private static JsonObject data(Store s) {
        return s.file("catalog.json").getAsJsonObject();
    }

    private static JsonObject bookData(Store s, String bookId) {
        JsonObject books = data(s).getAsJsonObject("books");
        return bookId != null && books.has(bookId) ? books.getAsJsonObject(bookId) : null;
    }

    /** The book of books.json, or null. */
    private static JsonObject book(Store s, String bookId) {
        for (JsonElement e : s.file("books.json").getAsJsonObject().getAsJsonArray("books")) {
            if (e.getAsJsonObject().get("productId").getAsString().equals(bookId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject service(Store s, int id) {
        for (JsonElement e : s.file("books.json").getAsJsonObject().getAsJsonArray("services")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The services a book is sold in: its own (serverId) and those sold for it alone (bookId). */
    private static List<JsonObject> servicesOf(Store s, JsonObject book) {
        List<JsonObject> out = new ArrayList<>();
        String id = book.get("productId").getAsString();
        for (JsonElement e : s.file("books.json").getAsJsonObject().getAsJsonArray("services")) {
            JsonObject svc = e.getAsJsonObject();
            if (svc.get("id").getAsInt() == book.get("serverId").getAsInt()
                    || (svc.has("bookId") && svc.get("bookId").getAsString().equals(id))) {
                out.add(svc);
            }
        }
        return out;
    }

    /** The catalogue node with this id (any depth), or null. */
    private static JsonObject chapter(JsonArray nodes, String id) {
        if (nodes == null) {
            return null;
        }
        for (JsonElement e : nodes) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("id").getAsString().equals(id)) {
                return n;
            }
            JsonObject found = chapter(n.getAsJsonArray("children"), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JsonObject needBook(Store s, String bookId) {
        JsonObject b = bookData(s, bookId);
        if (b == null || book(s, bookId) == null) {
            throw new ApiError(ApiError.NOT_FOUND, "书籍不存在");
        }
        return b;
    }

    private static JsonObject needChapter(Store s, String bookId, String chapterId) {
        JsonObject c = chapter(needBook(s, bookId).getAsJsonArray("catalogues"), chapterId);
        if (c == null) {
            throw new ApiError(ApiError.NOT_FOUND, "章节不存在");
        }
        return c;
    }

    private static int intOf(JsonObject o, String key, int fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback;
    }

    private static String strOf(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    // ---- packages ----

    private static File packagesDir(Store s) {
        return new File(s.dataDir(), "packages");
    }

    /** The folder of a package key, or null when the package is not published. */
    private File folder(Store s, String key) {
        File f;
        if (key.startsWith("h5/")) {
            f = null;
            for (File zipDir : h5Zips(s)) {
                File d = new File(zipDir, key.substring(3));
                if (d.isDirectory()) {
                    f = d;
                }
            }
        } else {
            f = new File(packagesDir(s), key.substring(key.indexOf('/') + 1));
        }
        return f != null && f.isDirectory() ? f : null;
    }

    /** The zip of a package, built once, or null when it is not published. */
    byte[] zip(Store s, String key) throws IOException {
        byte[] z = zips.get(key);
        if (z == null) {
            File dir = folder(s, key);
            if (dir == null) {
                return null;
            }
            // entries under the path the app unzips them to: BOOK/CHAPTER[/MODULE/VERSION]/..., or REPO/...
            String prefix = key.substring(key.indexOf('/') + 1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                addFiles(out, dir, prefix);
                if (key.startsWith("h5/")) {
                    addCordovaJs(out, dir, prefix);
                }
            }
            z = bytes.toByteArray();
            zips.put(key, z);
        }
        return z;
    }

    /** Files in name order, with fixed times: the same folder gives the same zip (and MD5). */
    private static void addFiles(ZipOutputStream out, File dir, String path) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            String name = path + "/" + f.getName();
            if (f.isDirectory()) {
                addFiles(out, f, name);
            } else {
                ZipEntry e = new ZipEntry(name);
                e.setTime(ZIP_TIME);
                out.putNextEntry(e);
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
    }

    /**
     * As build/resources.sh does for the built-in zips: a page folder without its own cordova.js gets the one of
     * the build (server/cordova.js on the class path), so the server's pages are the app's.
     */
    private static void addCordovaJs(ZipOutputStream out, File dir, String path) throws IOException {
        File[] pages = dir.listFiles((d, name) -> name.endsWith(".html"));
        if (pages == null || pages.length == 0 || new File(dir, "cordova.js").exists()) {
            return;
        }
        try (InputStream js = CatalogApi.class.getResourceAsStream("/server/cordova.js")) {
            if (js == null) {
                return;
            }
            ZipEntry e = new ZipEntry(path + "/cordova.js");
            e.setTime(ZIP_TIME);
            out.putNextEntry(e);
            byte[] buf = new byte[8192];
            int n;
            while ((n = js.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.closeEntry();
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "0.02 MB": the app keeps the number before the space (CatalogNewActivity, NewContentActivity2). */
    static String size(byte[] zip) {
        return String.format(Locale.US, "%.2f MB", Math.max(0.01, zip.length / (1024.0 * 1024.0)));
    }

    /** The download URL of a package: its key with the zip's MD5 as the file name. */
    static String url(Call c, String key, byte[] zip) {
        return c.baseUrl() + FILE_PATH + key + "/" + md5(zip) + ".zip";
    }

    /** GET/HEAD {@code /package/file/KEY/MD5.zip}, whole or a Range of it. */
    private Object file(Call c) throws IOException {
        String rest = c.path().substring(FILE_PATH.length());
        int slash = rest.lastIndexOf('/');
        if (slash <= 0 || !rest.endsWith(".zip") || rest.contains("..")) {
            return Reply.status(404, "not found: " + c.path());
        }
        String key = rest.substring(0, slash);
        byte[] zip = zip(c.store(), key);
        if (zip == null) {
            return Reply.status(404, "not found: " + c.path());
        }
        if (broken.contains(key)) {
            zip = Arrays.copyOf(zip, zip.length / 2);
        }
        String range = c.header("range");
        ranges.add(range);
        String etag = "\"" + md5(zip) + "\"";
        Reply reply;
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            long from = ends[0].isEmpty() ? 0 : Long.parseLong(ends[0].trim());
            long to = ends.length > 1 && !ends[1].trim().isEmpty() ? Long.parseLong(ends[1].trim()) : zip.length - 1;
            to = Math.min(to, zip.length - 1);
            if (from > to) {
                return new Reply(416, "text/plain", new byte[0]).header("Content-Range", "bytes */" + zip.length);
            }
            reply = new Reply(206, "application/zip", Arrays.copyOfRange(zip, (int) from, (int) to + 1))
                    .header("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
        } else {
            reply = Reply.bytes("application/zip", zip);
        }
        return reply.header("Accept-Ranges", "bytes").header("ETag", etag).paced(paceMillis);
    }

    // ---- endpoints ----

    /** CATALOGUES_PACKAGE: packageId → CatelogBean. */
    private Object catalogue(Call c) throws IOException {
        Store s = c.store();
        String bookId = c.need("packageId");
        JsonObject data = needBook(s, bookId);
        JsonObject book = book(s, bookId);
        int[] counts = new int[2];
        List<Object> catalogues = nodes(c, bookId, data.getAsJsonArray("catalogues"), counts);
        Map<String, Object> packages = new LinkedHashMap<>();
        packages.put("package_id", bookId);
        packages.put("book_name", book.get("productName").getAsString());
        String cover = strOf(book, "cover");
        packages.put("cover", cover.isEmpty() ? "" : c.baseUrl() + BookApi.COVER_PATH + cover);
        packages.put("description", strOf(book, "bookIntro"));
        packages.put("gradeId", String.valueOf(intOf(book, "grade", 0)));
        packages.put("subjectId", intOf(book, "subjectId", 0));
        packages.put("periodId", intOf(book, "period", 0));
        packages.put("watchs", strOf(data, "watchs"));
        Map<String, Object> video = new LinkedHashMap<>();
        video.put("video_unique", strOf(data, "video"));
        packages.put("video", video);
        packages.put("packageinfo", data.has("packageinfo") ? data.get("packageinfo") : new JsonArray());
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("catalogues", catalogues);
        bean.put("published", counts[0]);
        bean.put("periods", counts[1]);
        bean.put("isdesc", intOf(data, "isdesc", 0));
        bean.put("packages", packages);
        return bean;
    }

    /** CatalogueInfo nodes; counts[0] += published chapters, counts[1] += chapters (leaves). */
    private List<Object> nodes(Call c, String bookId, JsonArray list, int[] counts) throws IOException {
        List<Object> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        for (JsonElement e : list) {
            JsonObject n = e.getAsJsonObject();
            String id = n.get("id").getAsString();
            int type = intOf(n, "type", 0);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("name", n.get("name").getAsString());
            m.put("isFree", intOf(n, "isFree", 0));
            m.put("type", type);
            m.put("hash", "");
            m.put("downLoadUrl", "");
            m.put("fileSize", "");
            JsonArray children = n.getAsJsonArray("children");
            if (children == null || children.size() == 0) {
                counts[1]++;
                byte[] zip = type == 0 ? zip(c.store(), "chapter/" + bookId + "/" + id) : null;
                if (zip != null) {
                    m.put("hash", md5(zip));
                    m.put("downLoadUrl", url(c, "chapter/" + bookId + "/" + id, zip));
                    m.put("fileSize", size(zip));
                }
                if (zip != null || (type == 1 && n.has("modules"))) {
                    counts[0]++;
                }
            }
            m.put("children", nodes(c, bookId, children, counts));
            out.add(m);
        }
        return out;
    }

    /** BOOK_RESOURCES: packageId, cId (a type-1 chapter) → List&lt;Module&gt; with each resource's package. */
    private Object resources(Call c) throws IOException {
        String bookId = c.need("packageId");
        String chapterId = c.need("cId");
        JsonObject chapter = needChapter(c.store(), bookId, chapterId);
        List<Object> modules = new ArrayList<>();
        if (!chapter.has("modules")) {
            return modules;
        }
        for (JsonElement e : chapter.getAsJsonArray("modules")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            JsonObject info = m.getAsJsonObject("moduleInfo");
            info.addProperty("cId", chapterId);
            int moduleId = info.get("moduleId").getAsInt();
            for (JsonElement r : m.getAsJsonArray("resourceList")) {
                JsonObject res = r.getAsJsonObject();
                String key = "module/" + bookId + "/" + chapterId + "/" + moduleId + "/" + res.get("versionId").getAsString();
                byte[] zip = zip(c.store(), key);
                res.addProperty("resourceFile", key.substring(7) + "/resource.json");
                res.addProperty("resourceUrl", zip == null ? "" : url(c, key, zip));
                res.addProperty("fileSize", zip == null ? "" : size(zip));
                if (!res.has("parentVersionId")) {
                    res.addProperty("parentVersionId", "0");
                }
            }
            modules.add(m);
        }
        return modules;
    }

    /** RECEIVE_BOOKCHAPTERS: packageId → the chapter ids given out to the caller's classes (exam books). */
    private Object givenChapters(Call c) {
        Store.User u = c.needUser();
        String bookId = c.need("packageId");
        Set<String> ids = new LinkedHashSet<>();
        JsonObject given = data(c.store()).getAsJsonObject("given");
        if (given != null && given.has(bookId)) {
            JsonObject byClass = given.getAsJsonObject(bookId);
            for (Long classId : u.classIds) {
                if (byClass.has(String.valueOf(classId))) {
                    for (JsonElement e : byClass.getAsJsonArray(String.valueOf(classId))) {
                        ids.add(e.getAsString());
                    }
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /** CATALOGUE_INFO_V2: packageId, cId [, moduleId, versionId] → EpaperQRInfo of the chapter or the resource. */
    private Object catalogueInfo(Call c) throws IOException {
        Store s = c.store();
        String bookId = c.need("packageId");
        String chapterId = c.need("cId");
        JsonObject chapter = needChapter(s, bookId, chapterId);
        JsonObject book = book(s, bookId);
        int type = intOf(chapter, "type", 0);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", "");
        m.put("cType", type);
        m.put("cId", chapterId);
        m.put("cName", chapter.get("name").getAsString());
        m.put("codeName", chapter.get("name").getAsString());
        m.put("packageId", bookId);
        m.put("packageName", book.get("productName").getAsString());
        String cover = strOf(book, "cover");
        m.put("packageCover", cover.isEmpty() ? "" : c.baseUrl() + BookApi.COVER_PATH + cover);
        m.put("subjectId", intOf(book, "subjectId", 0));
        String key = "chapter/" + bookId + "/" + chapterId;
        if (type == 1) {
            String moduleId = c.param("moduleId", "");
            String versionId = c.param("versionId", "");
            key = "module/" + bookId + "/" + chapterId + "/" + moduleId + "/" + versionId;
        }
        byte[] zip = zip(s, key);
        m.put("isPublish", zip == null ? 0 : 1);
        m.put("downLoadUrl", zip == null ? "" : url(c, key, zip));
        m.put("fileSize", zip == null ? "" : size(zip));
        m.put("hash", zip == null ? "" : md5(zip));
        List<Object> resources = new ArrayList<>();
        if (type == 1 && chapter.has("modules")) {
            for (JsonElement e : chapter.getAsJsonArray("modules")) {
                JsonObject info = e.getAsJsonObject().getAsJsonObject("moduleInfo");
                for (JsonElement r : e.getAsJsonObject().getAsJsonArray("resourceList")) {
                    JsonObject res = r.getAsJsonObject();
                    String k = "module/" + bookId + "/" + chapterId + "/" + info.get("moduleId").getAsInt() + "/"
                            + res.get("versionId").getAsString();
                    byte[] z = zip(s, k);
                    Map<String, Object> one = new LinkedHashMap<>();
                    one.put("resourceUrl", z == null ? "" : url(c, k, z));
                    one.put("fileSize", z == null ? "" : size(z));
                    one.put("moduleId", info.get("moduleId").getAsInt());
                    one.put("moduleName", strOf(info, "moduleName"));
                    one.put("resourceName", strOf(res, "resourceName"));
                    one.put("resourceType", strOf(res, "resourceType"));
                    one.put("versionId", res.get("versionId").getAsString());
                    resources.add(one);
                }
            }
        }
        m.put("resourceList", resources);
        return m;
    }

    /**
     * CHECK_VALID: brandId, serviceTypeId?, goodsId? (the book), chapterId? → CheckValidBean. Valid: a free chapter,
     * or a service (the one asked, else those the book is sold in) that is free or that the caller may use.
     */
    private Object checkValid(Call c) {
        Store s = c.store();
        Store.User u = c.needUser();
        String bookId = c.param("goodsId");
        String chapterId = c.param("chapterId");
        int serviceId = c.intParam("serviceTypeId", -1);
        JsonObject book = bookId == null ? null : book(s, bookId);
        List<JsonObject> candidates = new ArrayList<>();
        if (serviceId > 0 && service(s, serviceId) != null) {
            candidates.add(service(s, serviceId));
        } else if (book != null) {
            candidates.addAll(servicesOf(s, book));
        }
        boolean valid = false;
        if (book != null && chapterId != null && bookData(s, bookId) != null) {
            JsonObject chapter = chapter(bookData(s, bookId).getAsJsonArray("catalogues"), chapterId);
            valid = chapter != null && intOf(chapter, "isFree", 0) == 1;
        }
        for (JsonObject svc : candidates) {
            valid |= svc.get("sign").getAsInt() == 3 || s.hasServiceRight(u.userId, svc.get("id").getAsInt());
        }
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("isValid", valid ? 1 : 0);
        bean.put("msg", valid ? "" : "开通服务后才能使用该资源");
        List<Object> services = new ArrayList<>();
        if (!valid) {
            for (JsonObject svc : book != null ? servicesOf(s, book) : candidates) {
                Map<String, Object> one = new LinkedHashMap<>();
                one.put("id", svc.get("id").getAsInt());
                one.put("name", svc.get("name").getAsString());
                String logo = strOf(svc, "logo");
                one.put("logo", logo.isEmpty() ? "" : c.baseUrl() + BookApi.COVER_PATH + logo);
                services.add(one);
            }
        }
        bean.put("services", services);
        return bean;
    }

    // ---- H5 packages ----

    /** The folders of the app's built-in H5 zips (src/main/h5/ZIPNAME), beside the data folder's project. */
    private static List<File> h5Zips(Store s) {
        List<File> out = new ArrayList<>();
        File h5 = new File(s.dataDir().getAbsoluteFile(), "../../../src/main/h5");
        File[] zipDirs = h5.listFiles();
        if (zipDirs != null) {
            Arrays.sort(zipDirs);
            for (File d : zipDirs) {
                if (d.isDirectory()) {
                    out.add(d);
                }
            }
        }
        return out;
    }

    /** H5_UPDATE_URL: version → List&lt;ZipPackageInfo&gt;, one package per top folder of each built-in zip. */
    private Object h5Packages(Call c) throws IOException {
        List<Object> out = new ArrayList<>();
        int repoId = 1;
        for (File zipDir : h5Zips(c.store())) {
            File[] repos = zipDir.listFiles();
            if (repos == null) {
                continue;
            }
            Arrays.sort(repos);
            for (File repo : repos) {
                if (!repo.isDirectory()) {
                    continue;
                }
                String key = "h5/" + repo.getName();
                byte[] zip = zip(c.store(), key);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("repoId", repoId++);
                m.put("repoName", repo.getName());
                m.put("digest", md5(zip));
                m.put("url", url(c, key, zip));
                out.add(m);
            }
        }
        return out;
    }
}
