package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone stand-in: a back stack of activities run by Robolectric, as a launcher and the system would run them.
 * It starts the launcher activity, follows every activity the app starts, hands results back to the caller,
 * and lets a user (the device console or a test) look at the top screen and act on it.
 */
public class Phone {

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final java.util.Map<String, android.app.Service> services = new java.util.HashMap<>();
    private String lastToast;

    /** Starts the app from its launcher intent (MAIN/LAUNCHER of the manifest). */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_ALL);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest declares no launcher activity");
        }
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(intent);
    }

    /** Starts an activity by intent, as another app or the system would. */
    public Activity start(Intent intent) {
        push(intent, -1);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + intent.getComponent(), e);
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(new Entry(c, requestCode));
        c.create();
        if (c.get().isFinishing()) {
            return;
        }
        c.start().postCreate(null).resume().visible();
        if (stack.size() > 1) {
            Entry below = stack.get(stack.size() - 2);
            if (!below.controller.get().isFinishing()) {
                below.controller.stop();
            }
        }
    }

    /** Runs the app's pending work: the main looper (at the pace of real time), background threads, starts and finishes. */
    public void settle() {
        long end = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            boolean busy = !main.isIdle();
            main.idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            busy |= follow();
            noteToast();
            Duration next = main.getNextScheduledTaskTime();
            if (busy || (next.toMillis() != 0 && next.toMillis() - android.os.SystemClock.uptimeMillis() < 1500)) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 600) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void noteToast() {
        String t = ShadowToast.getTextOfLatestToast();
        if (t != null) {
            lastToast = t;
        }
    }

    /** Follows the activities the app started and finished; true when something changed. */
    private boolean follow() {
        boolean changed = false;
        // activities started
        while (true) {
            Activity t = top();
            ShadowActivity.IntentForResult next = t != null ? shadowOf(t).getNextStartedActivityForResult() : null;
            if (next == null) {
                Intent plain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (plain == null) {
                    break;
                }
                next = new ShadowActivity.IntentForResult(plain, -1);
            }
            if (next.intent.getComponent() == null) {
                ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next.intent, 0);
                if (r == null || r.activityInfo == null) {
                    System.out.println("(an outside app would handle: " + next.intent + ")");
                    continue;
                }
                next.intent.setClassName(r.activityInfo.packageName, r.activityInfo.name);
            }
            push(next.intent, next.requestCode);
            changed = true;
        }
        // services started: the system creates each once and hands it every start
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        // activities finished: destroy them and hand their result to the one below
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (!a.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            e.controller.pause().stop().destroy();
            if (i > 0 && e.requestCode >= 0) {
                Activity caller = stack.get(i - 1).controller.get();
                shadowOf(caller).receiveResult(e.controller.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                Entry below = stack.get(stack.size() - 1);
                if (!below.controller.get().isFinishing()) {
                    below.controller.restart().resume().visible();
                }
            }
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            if (r == null || r.serviceInfo == null) {
                return;
            }
            intent.setClassName(r.serviceInfo.packageName, r.serviceInfo.name);
        }
        String name = intent.getComponent().getClassName();
        android.app.Service s = services.get(name);
        if (s == null) {
            try {
                s = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + name, e);
            }
            services.put(name, s);
        }
        s.onStartCommand(intent, 0, services.size());
    }

    // ---- looking at the screen ----

    /** What the top screen shows: its views with id, class and text, list items, an open dialog or popup. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        if (a == null) {
            return "(no activity: the app has finished)\n";
        }
        sb.append("== ").append(a.getClass().getName()).append('\n');
        dump(a.getWindow().getDecorView(), sb, "  ");
        Dialog d = openDialog();
        if (d != null) {
            sb.append("-- dialog ").append(d.getClass().getName()).append('\n');
            dump(d.getWindow().getDecorView(), sb, "  ");
        }
        PopupWindow p = openPopup();
        if (p != null && p.getContentView() != null) {
            sb.append("-- popup\n");
            dump(p.getContentView(), sb, "  ");
        }
        if (lastToast != null) {
            sb.append("-- toast \"").append(lastToast).append("\"\n");
            lastToast = null;
            ShadowToast.reset();
        }
        return sb.toString();
    }

    public Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    public PopupWindow openPopup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() <= 0) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private void dump(View v, StringBuilder sb, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = describe(v);
        if (line != null) {
            sb.append(indent).append(line).append('\n');
            indent += "  ";
        }
        if (v instanceof AdapterView) {
            Adapter ad = ((AdapterView<?>) v).getAdapter();
            int n = ad == null ? 0 : ad.getCount();
            sb.append(indent).append(n).append(" items\n");
            for (int i = 0; i < n && i < 50; i++) {
                View item = ad.getView(i, null, (ViewGroup) v);
                sb.append(indent).append(i).append(": ").append(texts(item)).append('\n');
            }
            return;
        }
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            RecyclerView.Adapter ad = rv.getAdapter();
            int n = ad == null ? 0 : ad.getItemCount();
            sb.append(indent).append(n).append(" items\n");
            for (int i = 0; i < n && i < 50; i++) {
                sb.append(indent).append(i).append(": ").append(texts(recyclerItem(rv, i))).append('\n');
            }
            return;
        }
        if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
            sb.append(indent).append("page ").append(((ViewPager) v).getCurrentItem() + 1).append(" of ")
                    .append(((ViewPager) v).getAdapter().getCount()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), sb, indent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static View recyclerItem(RecyclerView rv, int i) {
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        if (h != null) {
            return h.itemView;
        }
        RecyclerView.Adapter ad = rv.getAdapter();
        h = ad.createViewHolder(rv, ad.getItemViewType(i));
        ad.bindViewHolder(h, i);
        return h.itemView;
    }

    private static String describe(View v) {
        String id = idName(v);
        String text = null;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            text = "\"" + (t == null ? "" : t) + "\"";
            if (v instanceof EditText && ((EditText) v).getHint() != null) {
                text += " hint=\"" + ((EditText) v).getHint() + "\"";
            }
            if (v instanceof CompoundButton) {
                text += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
            }
        }
        if (id == null && text == null) {
            return null;
        }
        return (id != null ? "[" + id + "] " : "") + v.getClass().getSimpleName() + (text != null ? " " + text : "")
                + (v.isEnabled() ? "" : " (disabled)");
    }

    private static String texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out.isEmpty() ? "(no text)" : String.join(" | ", out);
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    // ---- acting on the screen ----

    /** Finds a visible view by its id name or its text, in an open popup, dialog, then the screen. */
    public View find(String idOrText) {
        List<View> roots = new ArrayList<>();
        PopupWindow p = openPopup();
        if (p != null && p.getContentView() != null) {
            roots.add(p.getContentView());
        }
        Dialog d = openDialog();
        if (d != null) {
            roots.add(d.getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        for (View r : roots) {
            View f = search(r, idOrText, true);
            if (f == null) {
                f = search(r, idOrText, false);
            }
            if (f != null) {
                return f;
            }
        }
        throw new IllegalArgumentException("nothing on the screen is called " + idOrText);
    }

    private static View search(View v, String key, boolean byId) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (byId ? key.equals(idName(v))
                : v instanceof TextView && key.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = search(((ViewGroup) v).getChildAt(i), key, byId);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Taps a view: the view itself if it takes clicks, else the nearest parent that does. */
    public void tap(String idOrText) {
        View v = find(idOrText);
        View c = v;
        while (c != null && !c.isClickable() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        (c != null && c.isClickable() ? c : v).performClick();
        settle();
    }

    public void type(String id, String text) {
        TextView v = (TextView) find(id);
        v.requestFocus();
        v.setText(text);
        settle();
    }

    /** Clicks the n-th item (from 0) of a list, grid or recycler. */
    @SuppressWarnings("unchecked")
    public void item(String id, int n) {
        View v = find(id);
        if (v instanceof AdapterView) {
            AdapterView<Adapter> av = (AdapterView<Adapter>) v;
            View item = av.getAdapter().getView(n, null, av);
            av.performItemClick(item, n, av.getAdapter().getItemId(n));
        } else if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            rv.scrollToPosition(n);
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(n);
            if (h == null) {
                throw new IllegalArgumentException(id + " shows no item " + n);
            }
            h.itemView.performClick();
        } else {
            throw new IllegalArgumentException(id + " is no list");
        }
        settle();
    }

    /** The back key: closes a popup or dialog, else goes to the top activity. */
    public void back() {
        PopupWindow p = openPopup();
        Dialog d = openDialog();
        if (p != null) {
            p.dismiss();
        } else if (d != null) {
            d.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }

    /** Ends every activity, top first. */
    public void quit() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i).controller;
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        stack.clear();
        for (android.app.Service s : services.values()) {
            s.onDestroy();
        }
        services.clear();
    }
}
