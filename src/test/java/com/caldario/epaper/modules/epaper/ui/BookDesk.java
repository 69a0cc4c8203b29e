package com.caldario.epaper.modules.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.ui.MainActivity;
import com.caldario.libs.utils.volley.HttpRequest;
import com.caldario.mobilelib.callback.RequestCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import phone.Backend;
import phone.Phone;
import server.BookApi;
import server.Store;

/**
 * The book desk's tests start here: the app from its launcher, signed in, on the desk tab. The server's
 * desks are set first, so that each test starts from a known state (desks live as long as the test class's server).
 */
public final class BookDesk {

    /** 张小明 (13800000001/abc123): the seeded desk holds 10001 (used last) and 10004. */
    public static final long XIAOMING = 100001;
    /** 李小红 (13800000002/abc456): an empty desk. */
    public static final long XIAOHONG = 100002;

    private BookDesk() {
    }

    /** Puts these books on the user's desk on the server (the last used first). */
    public static void setDesk(long userId, String... productIds) {
        Backend.pointAppAtServer();
        Backend.server().area(BookApi.class).setDesk(Backend.server().store(), userId, productIds);
    }

    /**
     * Puts exactly n services on sale besides the seeded ones (ids 3001.., "同步练习包 1".., bought by few, on the
     * shelf before the others), so that the shop's lists run over one page (10 a page); 0 takes them away.
     */
    public static void extraGoods(int n) {
        Backend.pointAppAtServer();
        Store store = Backend.server().store();
        synchronized (store) {
            JsonArray services = store.file("books.json").getAsJsonObject().getAsJsonArray("services");
            for (int i = services.size() - 1; i >= 0; i--) {
                if (services.get(i).getAsJsonObject().get("id").getAsInt() > 3000) {
                    services.remove(i);
                }
            }
            for (int i = 1; i <= n; i++) {
                JsonObject g = services.get(1).getAsJsonObject().deepCopy();
                g.addProperty("id", 3000 + i);
                g.addProperty("name", "同步练习包 " + i);
                g.addProperty("buyNum", i);
                g.addProperty("onShelf", String.format("2023-01-%02d", i));
                services.add(g);
            }
        }
    }

    /**
     * Pulls the list "up" (load more) or "down" (refresh) until the condition holds: while the list is not at that
     * end yet, a swipe first scrolls it there, as a finger does.
     */
    public static void pull(Phone phone, String id, String direction, BooleanSupplier condition) {
        for (int i = 0; i < 8 && !condition.getAsBoolean(); i++) {
            phone.swipe(id, direction);
        }
        waitFor(phone, condition);
    }

    /** The product ids on the user's desk on the server, the last used first. */
    public static List<String> deskOf(long userId) {
        return Backend.server().area(BookApi.class).deskOf(Backend.server().store(), userId);
    }

    /** Launches the app as at a first start (no token kept from an earlier test) and signs in; the home screen is up. */
    public static Phone login(String mobile, String password) {
        Backend.pointAppAtServer();
        HttpRequest.setVerifyInfo(null);
        Phone phone = new Phone();
        phone.launch();
        phone.type("loginAccount", mobile);
        phone.type("edt_loginPassword", password);
        phone.tap("loginLogin");
        waitFor(phone, () -> phone.top() instanceof MainActivity);
        assertEquals(MainActivity.class, phone.top().getClass());
        return phone;
    }

    /** Signs in and opens the desk tab (main_tab2), once its books are in from the server. */
    public static Phone openDesk(String mobile, String password) {
        Phone phone = login(mobile, password);
        phone.tap("main_tab2");
        phone.settle();
        return phone;
    }

    /** Runs the phone until the condition holds (at most about 20 s). */
    public static void waitFor(Phone phone, BooleanSupplier condition) {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            phone.settle();
            if (!condition.getAsBoolean()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Makes one request through the app's request classes and runs the phone until it answers: the reply's data, or
     * the refusal as {@code "failed CODE MESSAGE"} / {@code "failed ERROR"}.
     */
    public static Object call(Phone phone, Consumer<RequestCallback> request) {
        final Object[] answer = new Object[1];
        final boolean[] done = {false};
        request.accept(new RequestCallback() {
            @Override
            public void success(Object data) {
                answer[0] = data;
                done[0] = true;
            }

            @Override
            public void failed(int code, Object error) {
                answer[0] = "failed " + code + " " + error;
                done[0] = true;
            }

            @Override
            public void failed(Object error) {
                answer[0] = "failed " + error;
                done[0] = true;
            }
        });
        waitFor(phone, () -> done[0]);
        assertTrue("no answer", done[0]);
        return answer[0];
    }

    /** The rows of a list, grid or recycler as the user reads them: each row's texts joined by " | ". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> rows(View list) {
        List<String> out = new ArrayList<>();
        if (list instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) list;
            for (int i = 0; i < av.getAdapter().getCount(); i++) {
                out.add(texts(av.getAdapter().getView(i, null, av)));
            }
        } else {
            RecyclerView rv = (RecyclerView) list;
            RecyclerView.Adapter a = rv.getAdapter();
            for (int i = 0; i < a.getItemCount(); i++) {
                RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
                a.bindViewHolder(h, i);
                out.add(texts(h.itemView));
            }
        }
        return out;
    }

    /** The rows of the list, grid or recycler that has this id on the screen. */
    public static List<String> rows(Phone phone, String id) {
        return rows(phone.find(id));
    }

    static String texts(View v) {
        return HomeworkTab.texts(v);
    }
}
