package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (stubs/server): the codes the app scans — the endpoints of the app's
 * ScanAction (modules/scan/request) that ScanApi calls: QR_BOOK (a book code, QrBook), SERVERS (the services of a
 * book, List&lt;EpaperInfo.Server&gt;), QR_INFO (a code printed in a book, EpaperQRInfo) and PAPER_CODE (the paper
 * of an answer card, PaperCodeInfo); and the video cloud of the video SDK stand-in (com.lecloud in stubs/java): the
 * videos by vuid at {@code /lecloud/video/VUID.mp4}.
 * <p>
 * Data: {@code data/scan.json} (codes, paper codes, videos) over the books of books.json and the packages of
 * data/packages, whose zips and URLs {@link CatalogApi} makes. Unknown codes are refused with the codes the app
 * reads: 5001 for a code without resources (ScanManager goes back to its "no data" screen), 5158 for a paper code.
 */
public class ScanApi implements Area {

    static final String VIDEO_PATH = "/lecloud/video/";
    static final int NO_CODE = 5001;
    static final int NO_PAPER = 5158;

    @Override
    public void register(Routes r) {
        r.add("/v5/scan/getQrBook", this::qrBook);
        r.add("/v5/scan/getServers", this::servers);
        r.add("/v5/scan/getQrInfo", this::qrInfo);
        r.add("/v5/scan/getPaperCode", this::paperCode);
        r.openPrefix(VIDEO_PATH, this::video);
    }

    private static JsonObject data(Store s) {
        return s.file("scan.json").getAsJsonObject();
    }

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

    private static int intOf(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : 0;
    }

    private static String strOf(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static String cover(Call c, JsonObject book) {
        String cover = strOf(book, "cover");
        return cover.isEmpty() ? "" : c.baseUrl() + BookApi.COVER_PATH + cover;
    }

    /** QR_BOOK: packageId (a book id) → QrBook. */
    private Object qrBook(Call c) {
        String id = c.need("packageId");
        JsonObject book = book(c.store(), id);
        if (book == null) {
            throw new ApiError(ApiError.NOT_FOUND, "没有找到这本书");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("packageId", Integer.parseInt(id));
        m.put("packageName", strOf(book, "productName"));
        m.put("packageType", intOf(book, "packageType"));
        m.put("bookIntro", strOf(book, "bookIntro"));
        m.put("cover", cover(c, book));
        m.put("gradeId", intOf(book, "grade"));
        m.put("periodId", intOf(book, "period"));
        m.put("productId", Integer.parseInt(id));
        m.put("subjectId", intOf(book, "subjectId"));
        return m;
    }

    /** SERVERS: brandId, productId → the services the book is sold in (none for an unknown book). */
    private Object servers(Call c) {
        List<Object> list = new ArrayList<>();
        JsonObject book = book(c.store(), c.need("productId"));
        JsonObject svc = book == null ? null : service(c.store(), intOf(book, "serverId"));
        if (svc != null) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", svc.get("id").getAsInt());
            m.put("name", strOf(svc, "name"));
            m.put("logo", strOf(svc, "logo").isEmpty() ? "" : c.baseUrl() + BookApi.COVER_PATH + strOf(svc, "logo"));
            m.put("required", intOf(svc, "required"));
            list.add(m);
        }
        return list;
    }

    /** QR_INFO: url (the text of a code) → EpaperQRInfo of its chapter package (cType 0) or resources (cType 1). */
    private Object qrInfo(Call c) throws IOException {
        Store s = c.store();
        String url = c.need("url");
        JsonObject codes = data(s).getAsJsonObject("codes");
        JsonObject code = codes.has(url) ? codes.getAsJsonObject(url) : null;
        JsonObject book = code == null ? null : book(s, strOf(code, "book"));
        if (book == null) {
            throw new ApiError(NO_CODE, "无匹配资源");
        }
        String bookId = strOf(code, "book");
        String chapterId = strOf(code, "chapter");
        CatalogApi packages = c.area(CatalogApi.class);
        boolean resources = code.has("resources");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", url);
        m.put("cType", resources ? 1 : 0);
        m.put("cId", chapterId);
        m.put("cName", strOf(code, "name"));
        m.put("codeName", strOf(code, "name"));
        m.put("packageId", bookId);
        m.put("packageName", strOf(book, "productName"));
        m.put("packageCover", cover(c, book));
        m.put("subjectId", intOf(book, "subjectId"));
        String key = "chapter/" + bookId + "/" + chapterId;
        byte[] zip = resources ? null : packages.zip(s, key);
        m.put("isPublish", resources || zip != null ? 1 : 0);
        m.put("downLoadUrl", zip == null ? "" : CatalogApi.url(c, key, zip));
        m.put("fileSize", zip == null ? "" : CatalogApi.size(zip));
        List<Object> list = new ArrayList<>();
        if (resources) {
            for (JsonElement e : code.getAsJsonArray("resources")) {
                JsonObject r = e.getAsJsonObject();
                String k = "module/" + bookId + "/" + chapterId + "/" + intOf(r, "moduleId") + "/" + strOf(r, "versionId");
                byte[] z = packages.zip(s, k);
                Map<String, Object> one = new LinkedHashMap<>();
                one.put("resourceUrl", z == null ? "" : CatalogApi.url(c, k, z));
                one.put("fileSize", z == null ? "" : CatalogApi.size(z));
                one.put("moduleId", intOf(r, "moduleId"));
                one.put("moduleName", strOf(r, "moduleName"));
                one.put("resourceName", strOf(r, "resourceName"));
                one.put("resourceType", strOf(r, "resourceType"));
                one.put("versionId", strOf(r, "versionId"));
                list.add(one);
            }
        }
        m.put("resourceList", list);
        return m;
    }

    /** PAPER_CODE: codeId (9 digits) → PaperCodeInfo. */
    private Object paperCode(Call c) {
        JsonObject papers = data(c.store()).getAsJsonObject("papers");
        String code = c.need("codeId");
        if (!papers.has(code)) {
            throw new ApiError(NO_PAPER, "试卷编码不存在");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("resourceName", papers.get(code).getAsString());
        return m;
    }

    /** GET /lecloud/video/VUID.mp4: a video of the cloud. */
    private Object video(Call c) throws IOException {
        String name = c.path().substring(VIDEO_PATH.length());
        String vuid = name.endsWith(".mp4") ? name.substring(0, name.length() - 4) : name;
        JsonObject videos = data(c.store()).getAsJsonObject("videos");
        if (!videos.has(vuid)) {
            return Reply.status(404, "no video " + vuid);
        }
        File file = new File(c.store().dataDir(), videos.getAsJsonObject(vuid).get("file").getAsString());
        return Reply.file(file, "video/mp4");
    }
}
