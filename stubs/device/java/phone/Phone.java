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
import java.util.Map;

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
        /** Robolectric's record of the start (target and request code), kept for its result: see requestRecords(). */
        Object startRecord;
        /** The screen that was on top when this one was started: its result goes there. */
        Entry caller;
        /** Results for this screen that wait until it comes to the top again. */
        final List<Runnable> results = new ArrayList<>();

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final java.util.Map<String, android.app.Service> services = new java.util.HashMap<>();

    {
        // a phone with storage: 16 GB, 8 GB free (StatFs answers 0 bytes free otherwise; FileDownloader checks it)
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 4_000_000, 2_000_000, 2_000_000);
        Media.install(); // its media player knows how long each sound file plays
    }
    private String lastToast;
    private String lastTip;
    private Dialog lastTipDialog;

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
        surfaces(c.get(), true);
        if (stack.size() > 1) {
            Entry below = stack.get(stack.size() - 2);
            if (!below.controller.get().isFinishing()) {
                below.controller.stop();
                surfaces(below.controller.get(), false);
            }
        }
    }

    /** Runs the app's pending work: the main looper (at the pace of real time), background threads, starts and finishes. */
    public void settle() {
        settle(patience);
    }

    private long patience = 10000;

    /**
     * How long each action waits at most for the app to look quiet (10 s unless set): shorter for screens whose
     * repeating timers (a countdown ticking each second) never let it look quiet.
     */
    public void setPatience(long maxMillis) {
        patience = maxMillis;
    }

    /**
     * Like {@link #settle()}, but for at most maxMillis: for screens whose repeating timers (a clock ticking each
     * second) never let the app look quiet.
     */
    public void settle(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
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
        android.widget.Toast latest = ShadowToast.getLatestToast();
        if (t == null && latest != null && latest.getView() != null) {
            t = texts(latest.getView()); // a toast with its own view (the app's icon + text toasts)
        }
        if (t != null) {
            lastToast = t;
        }
        // a tip shown at the top of the screen for a moment (a dialog that closes itself): kept for the next print
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d != lastTipDialog && d.isShowing() && d.getWindow() != null
                && (d.getWindow().getAttributes().gravity & android.view.Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.TOP) {
            lastTipDialog = d;
            lastTip = texts(d.getWindow().getDecorView());
        }
    }

    /** Follows the activities the app started and finished; true when something changed. */
    private boolean follow() {
        boolean changed = false;
        // activities started
        // Robolectric logs each start in two lists, the plain one first: starts are taken from the other one (which
        // has their request codes) and the plain one is emptied after, so a start made meanwhile (from a background
        // thread) is still taken once, on the next round. The log gives the newest start first: the starts of one step
        // are stacked in the order the app made them, each with the screen on top then as its caller
        List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
        for (Object next; (next = nextStart(NEXT_FOR_RESULT)) != null; ) {
            starts.add(0, (ShadowActivity.IntentForResult) next);
        }
        while (nextStart(NEXT_PLAIN) != null) {
            continue;
        }
        Entry from = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        for (ShadowActivity.IntentForResult next : starts) {
            if (next.intent.getComponent() == null) {
                ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next.intent, 0);
                if (r == null || r.activityInfo == null) {
                    if (OtherApps.answer(stack.isEmpty() ? null : stack.get(stack.size() - 1).controller, next.intent)) {
                        changed = true; // the phone's camera, gallery, crop screen or permission dialog answered
                        continue;
                    }
                    System.out.println("(an outside app would handle: " + next.intent + ")");
                    continue;
                }
                next.intent.setClassName(r.activityInfo.packageName, r.activityInfo.name);
            }
            Map<Object, Object> records = requestRecords();
            Object record = records == null ? null : records.get(new Intent.FilterComparison(next.intent));
            int at = stack.size();
            push(next.intent, next.requestCode);
            stack.get(at).startRecord = record;
            stack.get(at).caller = from;
            changed = true;
        }
        // services started: the system creates each once and hands it every start
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        // activities finished: destroy them and hand their result to their caller
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (!a.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (a.isResumed()) { // one below the top was paused already: the system pauses once
                e.controller.pause();
            }
            e.controller.stop();
            surfaces(a, false);
            e.controller.destroy();
            // the result waits until the caller comes to the top; a caller that is finishing too never resumes, so it
            // gets no result (as on a phone)
            if (e.requestCode >= 0 && stack.contains(e.caller) && !e.caller.controller.get().isFinishing()) {
                Activity caller = e.caller.controller.get();
                int code = shadowOf(a).getResultCode();
                Intent data = shadowOf(a).getResultIntent();
                e.caller.results.add(() -> {
                    Map<Object, Object> records = requestRecords();
                    if (records != null && e.startRecord != null) {
                        records.put(new Intent.FilterComparison(e.controller.getIntent()), e.startRecord);
                    }
                    shadowOf(caller).receiveResult(e.controller.getIntent(), code, data);
                });
            }
            if (wasTop && !stack.isEmpty()) {
                Entry below = stack.get(stack.size() - 1);
                if (!below.controller.get().isFinishing()) {
                    below.results.forEach(Runnable::run);
                    below.results.clear();
                    below.controller.restart().resume().visible();
                    surfaces(below.controller.get(), true);
                }
            }
            changed = true;
        }
        return changed;
    }

    /** The window's surfaces (SurfaceViews) are made when it shows and go when it hides, as the system does. */
    private void surfaces(Activity a, boolean create) {
        List<View> views = new ArrayList<>();
        collectViews(a.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof android.view.SurfaceView) {
                android.view.SurfaceHolder h = ((android.view.SurfaceView) v).getHolder();
                for (android.view.SurfaceHolder.Callback cb : new ArrayList<>(
                        ((org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder) h).getCallbacks())) {
                    if (create) {
                        cb.surfaceCreated(h);
                        cb.surfaceChanged(h, android.graphics.PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
                    } else {
                        cb.surfaceDestroyed(h);
                    }
                }
            }
        }
    }

    /** The first view of the given type in a view tree, the root included, or null. */
    public static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectViews(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectViews(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Robolectric's record of the started activities' request codes (and fragment targets), one per intent equal by
     * filter: when two screens start the same activity class, the later start overwrites the earlier one's, and a
     * result would reach the wrong request code. Each start's record is kept in its entry and put back before its
     * result is handed over. Null if Robolectric keeps it otherwise.
     */
    @SuppressWarnings("unchecked")
    private static Map<Object, Object> requestRecords() {
        try {
            Object shadow = org.robolectric.shadow.api.Shadow.extract(instrumentation());
            java.lang.reflect.Field f = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredField("intentRequestCodeMap");
            f.setAccessible(true);
            return (Map<Object, Object>) f.get(shadow);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The app's Instrumentation (the system's go-between for starts), whose shadow logs what the app starts. */
    private static android.app.Instrumentation instrumentation() {
        return ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
    }

    /** The two logs of starts (not public in ShadowInstrumentation; all screens share them), looked up once. */
    private static final java.lang.reflect.Method NEXT_FOR_RESULT = startLog("getNextStartedActivityForResult");
    private static final java.lang.reflect.Method NEXT_PLAIN = startLog("getNextStartedActivity");

    private static java.lang.reflect.Method startLog(String name) {
        try {
            java.lang.reflect.Method m = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the next start from one of the two logs. */
    private static Object nextStart(java.lang.reflect.Method log) {
        try {
            return log.invoke(org.robolectric.shadow.api.Shadow.extract(instrumentation()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
        if (lastTip != null && !lastTipDialog.isShowing()) { // one still showing is printed as the dialog
            sb.append("-- tip \"").append(lastTip).append("\"\n");
        }
        lastTip = null;
        return sb.toString();
    }

    /** The sounds the app has given its media players since the phone started, oldest first (file paths or URLs). */
    public List<String> played() {
        return new ArrayList<>(Media.played);
    }

    /** The text of the last toast shown since the last screen() or toast() call, or null. */
    public String toast() {
        noteToast();
        String t = lastToast;
        lastToast = null;
        ShadowToast.reset();
        return t;
    }

    /** The dialog open on the top screen (one of a screen below it is hidden behind the top screen, as on a phone). */
    public Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && onTop(shown.get(i).getContext())) {
                return shown.get(i);
            }
        }
        return null;
    }

    public PopupWindow openPopup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() && (p.getContentView() == null || onTop(p.getContentView().getContext())) ? p : null;
    }

    /** False for a window of another screen than the top one. */
    private boolean onTop(android.content.Context c) {
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return !(c instanceof Activity) || c == top();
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
        if (v instanceof android.webkit.WebView) { // the page a web view shows
            text = "url=" + ((android.webkit.WebView) v).getUrl();
        }
        if (id == null && text == null) {
            return null;
        }
        return (id != null ? "[" + id + "] " : "") + v.getClass().getSimpleName() + (text != null ? " " + text : "")
                + (v.isEnabled() ? "" : " (disabled)") + (v.isSelected() && text != null ? " (selected)" : "");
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
        for (boolean inRows : new boolean[]{false, true}) { // a view in a list's rows only when none outside has it
            for (View r : roots) {
                View f = search(r, idOrText, true, inRows);
                if (f == null) {
                    f = search(r, idOrText, false, inRows);
                }
                if (f != null) {
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("nothing on the screen is called " + idOrText);
    }

    private static View search(View v, String key, boolean byId, boolean inRows) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (byId ? key.equals(idName(v))
                : v instanceof TextView && key.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup && (inRows || !(v instanceof AdapterView))) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = search(((ViewGroup) v).getChildAt(i), key, byId, inRows);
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
        if (top() != null && v.getRootView() == top().getWindow().getDecorView()) {
            shadowOf(top()).setCurrentFocus(v); // Robolectric's Activity.getCurrentFocus() only answers what it is told
        }
        v.setText(text);
        settle();
    }

    /** Presses and releases a key (its KeyEvent name without KEYCODE_, e.g. ENTER) on the open dialog, else the top screen. */
    public void key(String name) {
        int code = android.view.KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
        if (code == android.view.KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("no key " + name);
        }
        Dialog d = openDialog();
        for (int action : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            android.view.KeyEvent e = new android.view.KeyEvent(action, code);
            if (d != null) {
                d.dispatchKeyEvent(e);
            } else if (top() != null) {
                top().dispatchKeyEvent(e);
            }
        }
        settle();
    }

    /**
     * A finger drags across a view, from its middle, by most of its height: "down" (pull to refresh), "up" (pull up
     * to load more), in small steps, as a touch screen reports them.
     */
    public void swipe(String id, String direction) {
        View v = find(id);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f;
        float y0 = at[1] + v.getHeight() / 2f;
        float dy = ("up".equals(direction) ? -1 : 1) * Math.max(v.getHeight() * 0.8f,
                400 * v.getResources().getDisplayMetrics().density);
        long t = android.os.SystemClock.uptimeMillis();
        int steps = 20;
        for (int i = 0; i <= steps + 1; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i > steps ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            float y = y0 + dy * Math.min(i, steps) / steps;
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + 10L * i, action, x, y, 0);
            e.offsetLocation(-at[0], -at[1]);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
    }

    /** Clicks the n-th item (from 0) of a list, grid or recycler. */
    @SuppressWarnings("unchecked")
    public void item(String id, int n) {
        View v = find(id);
        if (v instanceof AdapterView) {
            AdapterView<Adapter> av = (AdapterView<Adapter>) v;
            View item = av.getAdapter().getView(n, null, av);
            if (!av.performItemClick(item, n, av.getAdapter().getItemId(n)) && item.isClickable()) {
                item.performClick(); // a row that takes its own clicks (no item listener on the list)
            }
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

    /** Taps a view (id name or text) inside the n-th item (from 0) of a list, grid or recycler, e.g. a row's button. */
    @SuppressWarnings("unchecked")
    public void tapIn(String id, int n, String idOrText) {
        View v = find(id);
        View row;
        if (v instanceof AdapterView) {
            AdapterView<Adapter> av = (AdapterView<Adapter>) v;
            int shown = n - av.getFirstVisiblePosition();
            row = shown >= 0 && shown < av.getChildCount() ? av.getChildAt(shown) : av.getAdapter().getView(n, null, av);
        } else if (v instanceof RecyclerView) {
            row = recyclerItem((RecyclerView) v, n);
        } else {
            throw new IllegalArgumentException(id + " is no list");
        }
        View f = search(row, idOrText, true, true);
        if (f == null) {
            f = search(row, idOrText, false, true);
        }
        if (f == null) {
            throw new IllegalArgumentException("item " + n + " of " + id + " has nothing called " + idOrText);
        }
        View c = f;
        while (c != row && !c.isClickable() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        (c.isClickable() ? c : f).performClick();
        settle();
    }

    /**
     * The user switches to another app (a share target, another app's screen) and comes back: the top activity
     * pauses and stops, then restarts and resumes.
     */
    public void leaveAndReturn() {
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1).controller;
            c.pause().stop();
            c.restart().resume();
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

    /**
     * Sends a broadcast as the system delivers it: to the receivers registered at run time and to those the manifest
     * declares (a new instance for each broadcast, as the system makes them), e.g. what a push service sends the app.
     */
    public void broadcast(Intent intent) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        List<android.content.BroadcastReceiver> registered = shadowOf(app).getReceiversForIntent(intent);
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            boolean isRegistered = false;
            for (android.content.BroadcastReceiver b : registered) {
                isRegistered |= b.getClass().getName().equals(r.activityInfo.name);
            }
            if (!isRegistered) {
                try {
                    ((android.content.BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor()
                            .newInstance()).onReceive(app, new Intent(intent));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("no receiver " + r.activityInfo.name, e);
                }
            }
        }
        app.sendBroadcast(intent);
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
