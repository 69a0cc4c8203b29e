package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.caldario.epaper.ui.MainActivity;
import com.caldario.libs.utils.volley.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import phone.Backend;
import phone.Phone;

/** The homework tab's tests start here: the app from its launcher, signed in, on the homework tab. */
public final class HomeworkTab {

    private HomeworkTab() {
    }

    /** Launches the app and logs in (张小明 13800000001/abc123 is in class 3001; 赵小芳 13800000004/abc000 in none). */
    public static Phone login(String mobile, String password) {
        Backend.pointAppAtServer();
        HttpRequest.setVerifyInfo(null); // an earlier test's session (static) is not this one's
        Phone phone = new Phone();
        phone.launch();
        phone.type("loginAccount", mobile);
        phone.type("edt_loginPassword", password);
        phone.tap("loginLogin");
        for (int i = 0; i < 20 && !(phone.top() instanceof MainActivity); i++) {
            phone.settle();
        }
        assertEquals(MainActivity.class, phone.top().getClass());
        return phone;
    }

    public static MyWorkFragment fragment(Phone phone) {
        for (android.app.Fragment f : phone.top().getFragmentManager().getFragments()) {
            if (f instanceof MyWorkFragment) {
                return (MyWorkFragment) f;
            }
        }
        throw new IllegalStateException("no homework tab on " + phone.top());
    }

    /** The list's rows (header and footer included) as their texts, as the user sees them. */
    public static List<String> rows(ExpandableListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /** Taps the list row (header = 0) that shows this text. */
    public static void tapRow(Phone phone, ExpandableListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                phone.settle();
                return;
            }
        }
        throw new IllegalArgumentException("no row shows " + text + ": " + rows(list));
    }

    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
