/*
 * Hooks Instrumentation so that, in a supported host app, starts of the app's own web-browser
 * activities can be intercepted and the user offered a menu to keep the page in the app or open it
 * in the default browser. The execStartActivity hook tags outgoing browser intents with a tap
 * position and the INTERNAL flag, and can show the menu before the launch, replaying the start
 * later with an INTERNAL copy. The resume and new-intent hooks pass intents to schedule, which
 * records one intent per browser activity and posts offer, which retries until the window has
 * focus and a URL is known. The INTERNAL extra is the signal shared by every path: once it is set,
 * none of them offers the menu again. For the com.tencent.mobileqq host, a thread-local holds the
 * delegate activity's intent during its create or new-intent callback, so starts it makes inherit
 * its flags and tap position.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.WeakHashMap;

final class BrowserPage {
    /**
     * Key of a decor-view tag holding an uptime deadline in milliseconds; rememberQqInternal sets
     * it and markQqLaunch consumes it.
     */
    private static final int QQ_INTERNAL_CHOICE = 0x6c430103;
    /**
     * Boolean extra meaning the page stays in the app's browser; every menu path returns early
     * when it is true.
     */
    static final String INTERNAL = "io.github.lp9258.linkchoice.internal";
    private static final String DELEGATE = "com.tencent.mobileqq.activity.QQBrowserDelegationActivity";
    /**
     * X and Y are int extras carrying the tap position used to place the menu.
     */
    private static final String X = "io.github.lp9258.linkchoice.tapX";
    private static final String Y = "io.github.lp9258.linkchoice.tapY";
    /**
     * Set only for the com.tencent.mm host on plain starts that follow a chat tap; schedule
     * requires it before offering a menu there.
     */
    private static final String WECHAT_LINK_TAP = "io.github.lp9258.linkchoice.wechatLinkTap";
    /**
     * Weak keys let destroyed activities drop out. offer stops once the stored intent is no longer
     * the one it was posted for, so a newer intent cancels pending retries.
     */
    private final WeakHashMap<Activity, Intent> scheduled = new WeakHashMap<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set in the delegate callback's before step and removed in its after step, so it is non-null
     * only while that callback runs on this thread.
     */
    private final ThreadLocal<Intent> creatingDelegate = new ThreadLocal<>();
    private final String host;
    /**
     * State for duplicate: last source activity, page key and uptime of the last accepted launch.
     */
    private WeakReference<Activity> lastSource = new WeakReference<>(null);
    private int lastPage;
    private long lastInternalAt;

    BrowserPage(String host) {
        this.host = host;
    }

    /**
     * The dot in the suffix test means that, for a root r, "a.r" matches but "ar" does not; the
     * host is lowercased with Locale.ROOT so case never affects the match.
     */
    static boolean qqRepeatCandidate(Uri uri) {
        if (uri == null || !WebRoute.keepInApp("com.tencent.mobileqq", uri)) return false;
        String h = uri.getHost();
        if (h == null) return false;
        String lower = h.toLowerCase(Locale.ROOT);
        for (String root : new String[]{"qun.qq.com", "mail.qq.com", "exmail.qq.com", "mail.foxmail.com"})
            if (lower.equals(root) || lower.endsWith("." + root))
                return true;
        return false;
    }

    // Suppresses a second identical in-app launch from the same activity within a short window.
    private boolean duplicate(Activity from, Intent intent) {
        if (from == null || delegate(from) || browser(from.getComponentName())) return false;
        Uri uri = WebRoute.read(host, intent);
        if (!qqRepeatCandidate(uri)) return false;
        long now = SystemClock.uptimeMillis();
        // Page key mixes the target component's hash with the URI's hash, so the same URL sent to
        // a different activity counts as a different page.
        int page = (intent.getComponent().hashCode() * 31) + uri.hashCode();
        // Example: taps at uptime 1000 and 1300 from the same activity give the same key and a 300
        // ms gap, so the second returns true. Because the timestamp is only updated on accepted
        // launches, a tap at 2300 is accepted and becomes the new reference.
        if (from == lastSource.get() && page == lastPage && now - lastInternalAt < 1200) return true;
        lastPage = page;
        lastInternalAt = now;
        lastSource = new WeakReference<>(from);
        return false;
    }

    static boolean supports(String host) {
        // Only these two host packages are handled.
        return "com.tencent.mobileqq".equals(host) || "com.tencent.mm".equals(host);
    }

    static boolean delegate(Activity activity) {
        // Matches on the activity's component class name only.
        return activity != null && DELEGATE.equals(activity.getComponentName().getClassName());
    }

    static void rememberQqInternal(Activity from) {
        // Deadline is six seconds ahead; activities outside the com.tencent.mobileqq package are
        // ignored.
        if ("com.tencent.mobileqq".equals(from.getPackageName()))
            from.getWindow().getDecorView().setTag(QQ_INTERNAL_CHOICE,
                    SystemClock.uptimeMillis() + 6000L);
    }

    static void clearQqInternal(Activity from) {
        if ("com.tencent.mobileqq".equals(from.getPackageName()))
            from.getWindow().getDecorView().setTag(QQ_INTERNAL_CHOICE, null);
    }

    static void markQqLaunch(Activity from, Intent intent) {
        ComponentName target = intent.getComponent();
        // Only same-package starts from the com.tencent.mobileqq app to one of its three browser
        // classes are considered.
        if (from == null || target == null || !"com.tencent.mobileqq".equals(target.getPackageName()) ||
                !"com.tencent.mobileqq".equals(from.getPackageName())) return;
        String launch = target.getClassName();
        if (!launch.equals("com.tencent.mobileqq.activity.QQBrowserDelegationActivity") &&
                !launch.equals("com.tencent.mobileqq.activity.QQBrowserActivity") &&
                !launch.equals("com.tencent.mobileqq.activity.QQBrowserActivityInMain")) return;
        View source = from.getWindow().getDecorView();
        Object state = source.getTag(QQ_INTERNAL_CHOICE);
        if (!(state instanceof Long)) return;
        // The tag is cleared before the expiry check, so a remembered choice affects at most one
        // launch. Example: remembered at 10000 gives a deadline of 16000; a launch at 15000 gets
        // INTERNAL, while one at 17000 only clears the tag.
        source.setTag(QQ_INTERNAL_CHOICE, null);
        if (SystemClock.uptimeMillis() <= (Long) state) intent.putExtra(INTERNAL, true);
    }

    static boolean wechatBrowser(ComponentName component) {
        return component != null && "com.tencent.mm".equals(component.getPackageName()) &&
                (component.getClassName().equals("com.tencent.mm.plugin.webview.ui.tools.MMWebViewUI") ||
                        component.getClassName().equals("com.tencent.mm.plugin.webview.ui.tools.WebViewUI"));
    }

    private boolean browser(ComponentName component) {
        // The delegate class is not a browser here; callers check it separately through DELEGATE.
        if (component == null || !host.equals(component.getPackageName())) return false;
        String activity = component.getClassName();
        if ("com.tencent.mm".equals(host)) return wechatBrowser(component);
        return activity.equals(host + ".activity.QQBrowserActivity") ||
                activity.equals(host + ".activity.QQBrowserActivityInMain");
    }

    void install(LinkHook owner) {
        if ("com.tencent.mobileqq".equals(host)) {
            Hooks.Callback delegateCreated = new Hooks.Callback() {
                @Override
                protected void before(Hooks.Call call) {
                    Activity starter = (Activity) call.args[0];
                    if (!delegate(starter)) return;
                    // For onNewIntent args[1] is the new intent; for onCreate it is not an Intent,
                    // so the activity's own intent is used.
                    Intent launch = call.args[1] instanceof Intent intent ? intent : starter.getIntent();
                    creatingDelegate.set(launch);
                }

                @Override
                protected void after(Hooks.Call call) {
                    if (delegate((Activity) call.args[0])) creatingDelegate.remove();
                }
            };
            Hooks.hookAllMethods(Instrumentation.class, "callActivityOnCreate", delegateCreated);
            Hooks.hookAllMethods(Instrumentation.class, "callActivityOnNewIntent", delegateCreated);
        }
        Hooks.hookAllMethods(Instrumentation.class, "execStartActivity", new Hooks.Callback() {
            @Override
            protected void before(Hooks.Call call) {
                Activity source = null;
                Intent intent = null;
                // Source and intent are found by type because the overloads of execStartActivity
                // place them differently.
                for (Object arg : call.args) {
                    if (arg instanceof Activity activity) source = activity;
                    if (arg instanceof Intent target) intent = target;
                }
                // Implicit intents pass through untouched.
                if (intent == null || intent.getComponent() == null) return;
                ComponentName target = intent.getComponent();
                if (!host.equals(target.getPackageName()) ||
                        (!browser(target) && !DELEGATE.equals(target.getClassName()))) return;
                // A request code of -1 marks a plain start rather than a start for result.
                boolean button = call.args.length > 5 && Integer.valueOf(-1).equals(call.args[5]);
                if ("com.tencent.mobileqq".equals(host)) {
                    Activity resolved = source != null ? source : owner.lastTouchedActivity();
                    // A fresh tap inside the browser, on an intent that is not resuming, strips
                    // INTERNAL so a new link opened from the browser gets its own choice.
                    if (owner.freshBrowserTap(resolved) && !owner.resuming(intent))
                        intent.removeExtra(INTERNAL);
                }
                // For the com.tencent.mobileqq host, intents that WebRoute treats as internal,
                // starts from a mail page, and forwards not caused by a fresh browser tap are all
                // forced in-app and never shown the menu here.
                if ("com.tencent.mobileqq".equals(host) && (WebRoute.qqInternalIntent(intent) ||
                        (source != null && (WebRoute.qqMailPage(source.getComponentName()) ||
                                WebRoute.qqForward(source.getIntent()) && !owner.freshBrowserTap(source))))) {
                    if (!WebRoute.qqInternalIntent(intent)) intent.putExtra(INTERNAL, true);
                    if (button && Looper.myLooper() == Looper.getMainLooper() &&
                            duplicate(source, intent)) {
                        // A null result skips the original start, dropping the repeated launch.
                        call.setResult(null);
                    }
                    return;
                }
                if ("com.tencent.mm".equals(host)) {
                    Activity resolved = source != null ? source : owner.lastTouchedActivity();
                    // Starts for result, or ones not following a chat tap, are left alone.
                    if (!button || !owner.wechatChatTap(resolved)) return;
                    intent.putExtra(WECHAT_LINK_TAP, true);
                }
                Intent pending = creatingDelegate.get();
                if (delegate(source) || pending != null) {
                    // Carry the delegate's choice and tap position over to the real browser launch.
                    if (pending == null) pending = source.getIntent();
                    if (pending == null) return;
                    // The browser launch inherits INTERNAL if the delegate carried it, or if the
                    // delegate's intent is an internal route and the new intent has no readable
                    // URL.
                    if (pending.getBooleanExtra(INTERNAL, false) || (WebRoute.qqInternalIntent(pending) &&
                            WebRoute.read(host, intent) == null)) intent.putExtra(INTERNAL, true);
                    if (pending.hasExtra(X)) {
                        intent.putExtra(X, pending.getIntExtra(X, 0));
                        intent.putExtra(Y, pending.getIntExtra(Y, 0));
                    }
                    return;
                }
                if ("com.tencent.mobileqq".equals(host))
                    markQqLaunch(source != null ? source : owner.lastTouchedActivity(), intent);
                Activity resolved = source != null ? source : owner.lastTouchedActivity();
                // tap may be null; the menu below needs it, but the extras are optional.
                Point tap = owner.tapFor(resolved, null);
                if (tap != null) {
                    intent.putExtra(X, tap.x);
                    intent.putExtra(Y, tap.y);
                }
                if (owner.alreadyChoseInternal(intent)) intent.putExtra(INTERNAL, true);
                // The menu is shown before launch only for main-thread plain starts with a known
                // tap that are not already marked in-app.
                if (intent.getBooleanExtra(INTERNAL, false) || !button || tap == null ||
                        Looper.myLooper() != Looper.getMainLooper()) return;
                if (source == null) source = owner.lastTouchedActivity();
                // A tap inside the browser that is not fresh is not treated as a new link choice.
                if (source == null || source.getWindow() == null ||
                        (browser(source.getComponentName()) &&
                                !owner.freshBrowserTap(source))) return;
                Uri pageUri = WebRoute.read(host, intent);
                if (pageUri == null || WebRoute.keepInApp(host, pageUri)) return;
                // The copy carries INTERNAL, and the cloned arguments swap it in by identity, so
                // the deferred replay launches the in-app version while the original intent is
                // left as it was.
                Intent internal = new Intent(intent).putExtra(INTERNAL, true);
                Object[] args = call.args.clone();
                for (int i = 0; i < args.length; i++) if (args[i] == intent) args[i] = internal;
                // When chooseSpan returns true the original start is cancelled and the runnable
                // replays it later. Checked throwables are wrapped because the runnable cannot
                // throw them.
                if (owner.chooseSpan(source.getWindow().getDecorView(), pageUri,
                        () -> {
                            try { Hooks.invokeOriginalMethod(call.method, call.thisObject, args); }
                            catch (Throwable e) { throw new IllegalStateException(e); }
                        })) {
                    call.setResult(null);
                }
            }
        });
        Hooks.hookAllMethods(Instrumentation.class, "callActivityOnResume", new Hooks.Callback() {
            @Override
            protected void after(Hooks.Call call) {
                Activity activity = (Activity) call.args[0];
                // schedule runs on resume only for activities not yet recorded, so later resumes
                // do not reconsider the same activity.
                owner.afterResume(activity);
                Intent intent = activity.getIntent();
                if (!scheduled.containsKey(activity)) schedule(activity, intent);
            }
        });
        Hooks.hookAllMethods(Instrumentation.class, "callActivityOnNewIntent", new Hooks.Callback() {
            @Override
            protected void after(Hooks.Call call) {
                if (call.args.length < 2 || !(call.args[0] instanceof Activity activity)
                        || !(call.args[1] instanceof Intent intent)) return;
                schedule(activity, intent);
            }
        });
    }

    private void schedule(Activity activity, Intent intent) {
        // Also returns when this exact intent was already recorded, so the same intent is never
        // offered twice.
        if (intent == null || !browser(activity.getComponentName()) ||
                scheduled.get(activity) == intent) return;
        // The intent is recorded even when no menu follows, which makes later offers for older
        // intents stop.
        scheduled.put(activity, intent);
        if (intent.getBooleanExtra(INTERNAL, false)) return;
        if ("com.tencent.mobileqq".equals(host) && WebRoute.qqInternalIntent(intent)) return;
        if ("com.tencent.mm".equals(host) &&
                !intent.getBooleanExtra(WECHAT_LINK_TAP, false)) return;
        // For the com.tencent.mobileqq host, the post-launch menu needs a tap position.
        if ("com.tencent.mobileqq".equals(host) && !intent.hasExtra(X)) return;
        ui.post(() -> offer(activity, intent, 0));
    }

    // Retries until the browser window has focus and a URL is known, then shows the menu once.
    private void offer(Activity activity, Intent intent, int tries) {
        if (activity.isFinishing() || activity.isDestroyed() || scheduled.get(activity) != intent)
            return;
        try {
            if (intent.getBooleanExtra(INTERNAL, false)) return;
            View decor = activity.getWindow().getDecorView();
            Uri uri = WebRoute.read(host, intent);
            // The live WebView URL is used only as a fallback, and only once the window has focus.
            if (uri == null && decor.hasWindowFocus()) uri = pageUrl(decor);
            if (WebRoute.keepInApp(host, uri)) return;
            Point tap = intent.hasExtra(X) ?
                    new Point(intent.getIntExtra(X, 0), intent.getIntExtra(Y, 0)) : null;
            Uri target = uri;
            if (uri != null && decor.hasWindowFocus() && LinkMenu.show(activity, tap, uri, choice -> {
                // Keeping the page does nothing; any other choice finishes the browser, after
                // first opening the default browser for EXTERNAL.
                if (choice == LinkMenu.Choice.INTERNAL) return;
                try {
                    if (choice == LinkMenu.Choice.EXTERNAL) BrowserActivity.openDefault(activity, target);
                    activity.finish();
                } catch (RuntimeException failed) {
                    // If opening fails, the toast is shown and the browser activity is not
                    // finished.
                    Toast.makeText(activity,
                            RuleBook.t("无法启动默认浏览器", "Could not open the default browser"),
                            Toast.LENGTH_SHORT).show();
                }
            })) {
                // Marks the intent so later retries or schedules for it stop.
                intent.putExtra(INTERNAL, true);
                Hooks.log("LinkChoice: menu " + host + " browser");
                return;
            }
            // Up to 16 retries 250 ms apart, roughly four seconds after the first attempt, before
            // logging whether focus or URL was missing.
            if (tries < 16) ui.postDelayed(() -> offer(activity, intent, tries + 1), 250L);
            else Hooks.log("LinkChoice: " + host + " browser no menu focus=" +
                    decor.hasWindowFocus() + " url=" + (uri != null));
        } catch (RuntimeException e) {
            Hooks.log("LinkChoice: browser read failed " + e.getClass().getSimpleName());
        }
    }

    private Uri pageUrl(View view) {
        // Invisible or gone subtrees are skipped entirely, so hidden web views are never read.
        if (view.getVisibility() != View.VISIBLE) return null;
        Class<?> type = view.getClass();
        // Walks the class chain by name up to View, so subclasses of the listed web views are
        // matched too.
        while (type != null && type != View.class) {
            String name = type.getName();
            if (name.equals("android.webkit.WebView") ||
                    name.equals("com.tencent.smtt.sdk.WebView") ||
                    name.equals("com.tencent.xweb.WebView") ||
                    name.equals("com.tencent.biz.pubaccount.CustomWebView")) {
                try {
                    Object value = type.getMethod("getUrl").invoke(view);
                    // Only String results count; if getUrl fails or returns anything else, the
                    // class walk stops but children are still searched.
                    if (value instanceof String url) return WebRoute.webUri(host, url);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
                break;
            }
            type = type.getSuperclass();
        }
        // Depth-first search; the first child subtree that yields a URL wins.
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            Uri found = pageUrl(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
