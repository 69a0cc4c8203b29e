package com.caldario.epaper.modules.bookstore.ui;

import static com.caldario.epaper.modules.epaper.ui.BookDesk.rows;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.bookstore.bean.BannerBean;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.BasePaging;
import com.caldario.epaper.modules.epaper.bean.NewBook;
import com.caldario.epaper.modules.epaper.bean.Subject;
import com.caldario.epaper.modules.epaper.ui.AllServiceOrBookActivity;
import com.caldario.epaper.modules.epaper.ui.BookDesk;
import com.caldario.epaper.modules.me.ui.BuyServiceActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import phone.Backend;
import phone.Phone;
import server.BookApi;

/**
 * The bookstore's views. Their host page is not in the app: here a screen of the app hosts them,
 * filled from the server as the views' setters take it, and the user taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class BookstoreViewsTest {

    /** Quality books and services from the server; a book opens its service to buy, "查看全部" the whole list. */
    @Test
    public void goodBooksAndServices() {
        BookDesk.extraGoods(0);
        Phone phone = BookDesk.login("13800000001", "abc123");
        Activity host = phone.top();
        GoodBookListView books = new GoodBookListView(host);
        books.setBooks(shop(phone, 4));
        GoodServiceListView services = new GoodServiceListView(host);
        services.setBooks(shop(phone, 5));
        show(phone, books);
        show(phone, services);
        assertEquals(asList("七年级英语(上)同步练习", "八年级数学(上)同步练习"), rows(books.findViewById(R.id.item_recyclerview)));
        assertEquals(3, rows(services.findViewById(R.id.item_recyclerview)).size());

        phone.tap("八年级数学(上)同步练习");
        waitFor(phone, () -> phone.top() instanceof BuyServiceActivity);
        assertEquals(2102, phone.top().getIntent().getIntExtra("INTENT_FLAG_ID", 0));
        phone.back();
        books.findViewById(R.id.btn_check_all).performClick();
        waitFor(phone, () -> phone.top() instanceof AllServiceOrBookActivity);
        assertEquals(4, phone.top().getIntent().getIntExtra("INTENT_FLAG_TYPE", 0));
        assertEquals(2, rows(phone, "swipe_target").size());
    }

    /** The subjects that goods on sale have; a subject opens all goods of that subject. */
    @Test
    public void subjectsOpenTheirGoods() {
        BookDesk.extraGoods(0);
        Phone phone = BookDesk.login("13800000001", "abc123");
        SubjectListView subjects = new SubjectListView(phone.top());
        @SuppressWarnings("unchecked")
        List<Subject> list = (List<Subject>) BookDesk.call(phone,
                cb -> EpaperApi.getSubjects(EApplication.appId, 0, 2, "", 0, 0, cb));
        subjects.setSubjects(list);
        show(phone, subjects);
        assertEquals(asList("语文", "数学", "英语"), rows(subjects.findViewById(R.id.item_recyclerview)));

        phone.tap("英语");
        waitFor(phone, () -> phone.top() instanceof AllServiceOrBookActivity);
        assertEquals(3, ((Subject) phone.top().getIntent().getSerializableExtra("INTENT_FLAG_OBJ")).getSubjectId());
        assertEquals(4, rows(phone, "swipe_target").size());
    }

    /** The banner and the new and hot cards: a link banner opens its page, a service banner the service, a card its list. */
    @Test
    public void bannerAndCards() {
        BookDesk.extraGoods(0);
        Phone phone = BookDesk.login("13800000001", "abc123");
        ItemAdvertisement ad = new ItemAdvertisement(phone.top());
        List<BannerBean> banners = new ArrayList<>();
        for (Map<String, Object> b : Backend.server().area(BookApi.class).banners(Backend.server().getBaseUrl(),
                Backend.server().store())) {
            banners.add(new Gson().fromJson(new Gson().toJson(b), BannerBean.class));
        }
        ad.setData(banners, shop(phone, 3).get(0), shop(phone, 2).get(0));
        show(phone, ad);
        assertEquals("七年级英语(上)同步练习", ((TextView) ad.findViewById(R.id.newbook_name)).getText().toString());
        assertEquals("免费体验", ((TextView) ad.findViewById(R.id.hotbook_name)).getText().toString());

        clickBanner(ad, 0);
        phone.settle();
        assertEquals(BannerAdActivity.class, phone.top().getClass());
        BannerBean opened = (BannerBean) phone.top().getIntent().getSerializableExtra("INTENT_FLAG_OBJ");
        assertEquals(Backend.server().getBaseUrl() + "/book/page/banner1.html", opened.getLinkAddress());
        assertEquals(opened.getLinkAddress(), ((WebView) phone.find("cordovaWebView")).getUrl());
        phone.back();
        clickBanner(ad, 1);
        waitFor(phone, () -> phone.top() instanceof BuyServiceActivity);
        assertEquals(2002, phone.top().getIntent().getIntExtra("INTENT_FLAG_ID", 0));
        phone.back();
        phone.tap("ll_container_newbook");
        waitFor(phone, () -> phone.top() instanceof AllServiceOrBookActivity);
        assertEquals("新书上架", ((TextView) phone.find("title_center")).getText().toString());
    }

    /** The goods of the shop's list of this kind (SHOP_ADV_SERVERS), first page. */
    @SuppressWarnings("unchecked")
    private static List<NewBook> shop(Phone phone, int applyType) {
        BasePaging<NewBook> page = (BasePaging<NewBook>) BookDesk.call(phone,
                cb -> EpaperApi.getNewBookPageByApply(EApplication.appId, applyType, 1, 10, 0, 0, 0, "", cb));
        return page.getPageList();
    }

    private static void show(Phone phone, View view) {
        phone.top().addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        phone.settle();
    }

    /** A tap on the banner's page n (the banner stand-in is a pager of images; two pages are both made at once). */
    private static void clickBanner(ItemAdvertisement ad, int n) {
        ViewPager pager = Phone.first(ad.findViewById(R.id.ad_banner), ViewPager.class);
        pager.setCurrentItem(n, false);
        pager.getChildAt(n).performClick();
    }
}
