/*
 * Routes taps on web links to owner.chooseSpan, the caller's link chooser, instead of letting the
 * app handle them directly. It hooks ClickableSpan.onClick on URLSpan, on per-package span
 * classes, and on any span class found under a touch; a tap whose span resolves to a web address
 * goes to the chooser with a runnable that replays the original onClick. For text without spans,
 * the TextView.onTouchEvent hook records the address, view and down time at ACTION_DOWN, and the
 * View.performClick hook consumes that record. The link is offered only when both hooks see the
 * same gesture, so the touch hook must run before the click hook.
 */
package io.github.lp9258.linkchoice;

import android.net.Uri;
import android.text.Layout;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/** Owns the per-class ClickableSpan.onClick hooks and the plain-text link tracking. */
final class LinkSpans {
    /**
     * Exact class names compared in address to pick the field-based URL lookup.
     */
    private static final String QQ = "com.tencent.mobileqq.text.style.LinkSpan";
    private static final String QQ_NT = "com.tencent.qqnt.aio.text.style.LinkSpan";
    /**
     * Prefix for the span classes whose names are compared in address: e0 exactly, and any class
     * under this prefix for the getHrefInfo lookup.
     */
    private static final String WX = "com.tencent.mm.pluginsdk.ui.span.";
    /**
     * Holds the onClick methods already hooked. getMethod returns the inherited method when a
     * subclass does not override onClick, so span classes sharing one onClick get a single
     * callback.
     */
    private final Set<Method> hooks = new HashSet<>();
    private final LinkHook owner;
    /**
     * A weak reference, so a remembered view can still be collected. It is cleared on every
     * ACTION_DOWN and when performClick consumes the record.
     */
    private WeakReference<TextView> plainLinkView = new WeakReference<>(null);
    private Uri plainLink;
    /**
     * Down time of the gesture that set plainLink, compared with owner.lastDownTime() so that a
     * click from another gesture is not offered the link.
     */
    private long plainGesture;

    LinkSpans(LinkHook owner) {
        this.owner = owner;
    }

    /** Hooks all known span-onClick entry points in one target process. */
    void install(String packageName, ClassLoader loader) {
        // Packages other than the two listed return before hooking anything.
        String[] classes;
        if ("com.tencent.mobileqq".equals(packageName))
            classes = new String[]{
                "com.tencent.qqnt.aio.text.style.LinkSpan",
                "com.tencent.mobileqq.text.style.LinkSpan",
                "com.tencent.android.androidbypass.span.ClickableUrlSpan",
                "com.tencent.mobileqq.util.LoginUtil$getHtmlSpannedStr$noUnderlineUrlSpan$1"
            };
        else if ("com.tencent.mm".equals(packageName))
            classes = new String[]{
                "com.tencent.mm.pluginsdk.ui.span.z0",
                "com.tencent.mm.pluginsdk.ui.span.e0",
                "com.tencent.mm.pluginsdk.ui.span.d1",
                "com.tencent.mm.pluginsdk.ui.span.PressableClickSpan"
            };
        else return;
        // Each class is loaded with initialize=false, so its static initializer is not run. A name
        // that does not resolve is skipped.
        for (String name : classes) {
            try {
                hook(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError missing) {
                // Version differences are expected. Hook whatever resolves.
            }
        }
        // The count covers distinct hooked methods, including any hooked earlier by this instance.
        // It can be lower than the class list when classes share an inherited onClick.
        Hooks.log("LinkChoice: " + packageName + " link callbacks=" + hooks.size());
    }

    /**
     * Remembers a plain-text URL under the finger. The link is offered only after
     * the app's own View.performClick accepts the same gesture.
     */
    void watchTextClicks() {
        // Other span classes are hooked lazily at ACTION_DOWN, before the click that comes on
        // release reaches onClick.
        hook(android.text.style.URLSpan.class);
        Hooks.findAndHookMethod(TextView.class, "onTouchEvent",
            MotionEvent.class, new Hooks.Callback() {
                protected void before(Hooks.Call call) {
                    MotionEvent ev = (MotionEvent) call.args[0];
                    if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) return;
                    TextView tv = (TextView) call.thisObject;
                    // Stale state from an earlier gesture is dropped on every down, even when this
                    // touch records nothing.
                    plainLinkView.clear();
                    plainLink = null;
                    if (tv instanceof EditText || tv.onCheckIsTextEditor()) return;
                    if (tv.getTransformationMethod() instanceof PasswordTransformationMethod) return;
                    CharSequence all = tv.getText();
                    if (tv.getLayout() == null || all == null) return;
                    int offset = tv.getOffsetForPosition(ev.getX(), ev.getY());
                    // Out-of-range offsets are rejected before they are used with getSpans and
                    // getLineForOffset.
                    if (offset < 0 || offset > all.length()) return;
                    if (all instanceof Spanned) {
                        ClickableSpan[] spans = ((Spanned) all).getSpans(offset, offset,
                            ClickableSpan.class);
                        // Hooking the spans under the finger sends their clicks through the span
                        // path. Returning when any are present keeps the plain-text path from
                        // offering the same tap twice.
                        for (ClickableSpan span : spans) hook(span.getClass());
                        if (spans.length > 0) return;
                    }
                    if (!tv.hasOnClickListeners() || all.length() < 4) return;
                    String pkg = tv.getContext().getPackageName();
                    boolean knownHost = "com.tencent.mobileqq".equals(pkg)
                        || "com.tencent.mm".equals(pkg);
                    if (!knownHost && !all.subSequence(0, 4).toString().equalsIgnoreCase("www.")) return;
                    Layout layout = tv.getLayout();
                    // Converts the touch into layout coordinates. For example, x 50 with a total
                    // left padding of 16 and a scrollX of 0 gives 34.
                    float x = ev.getX() - tv.getTotalPaddingLeft() + tv.getScrollX();
                    float y = ev.getY() - tv.getTotalPaddingTop() + tv.getScrollY();
                    int line = layout.getLineForOffset(offset);
                    // getOffsetForPosition returns the nearest offset even for touches past the
                    // end of a line, so the point must lie inside the bounds of that offset's
                    // line.
                    if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)
                        || y < layout.getLineTop(line) || y >= layout.getLineBottom(line)) return;
                    String text = all.toString();
                    // The whole text, not just the word under the finger, must be a bare address.
                    plainLink = WebRoute.bareAddress(pkg, text)
                        ? WebRoute.webUri(pkg, text) : null;
                    if (plainLink == null) return;
                    plainLinkView = new WeakReference<>(tv);
                    plainGesture = ev.getDownTime();
                }
            });
        Hooks.findAndHookMethod(View.class, "performClick", new Hooks.Callback() {
                protected void before(Hooks.Call call) {
                    TextView tv = plainLinkView.get();
                    if (tv == null || call.thisObject != tv) return;
                    // The record is consumed once, whatever the outcome below.
                    plainLinkView.clear();
                    Uri link = plainLink;
                    plainLink = null;
                    // Nothing is offered unless the click belongs to the recorded gesture and the
                    // owner has a recent tap.
                    if (link == null || plainGesture != owner.lastDownTime()
                            || owner.recentTap() == null) return;
                    String current = tv.getContext().getPackageName();
                    // The URI is recomputed from the current text, so text that changed after the
                    // down cancels the offer.
                    if (!link.equals(WebRoute.webUri(current, tv.getText().toString()))) return;
                    // The replay calls performClick again. By then plainLinkView is cleared, so
                    // this hook returns early and the app's click runs. TRUE makes this call
                    // report the click as handled.
                    if (owner.chooseSpan(tv, link, tv::performClick)) call.setResult(Boolean.TRUE);
                }
            });
    }

    private void hook(Class<?> candidate) {
        // Classes that are not ClickableSpan are ignored, so callers can pass any class.
        if (!ClickableSpan.class.isAssignableFrom(candidate)) return;
        try {
            Method method = candidate.getMethod("onClick", View.class);
            if (hooks.contains(method)) return;
            Hooks.hookMethod(method, new Hooks.Callback() {
                    protected void before(Hooks.Call call) {
                        View view = (View) call.args[0];
                        // Clicks from editors are left to the app.
                        if (view == null || view instanceof EditText || view.onCheckIsTextEditor()) return;
                        Object span = call.thisObject;
                        Uri uri = address(span, view);
                        if (uri == null) return;
                        // When the chooser takes the tap, a null result skips the original
                        // onClick; otherwise onClick runs normally.
                        if (owner.chooseSpan(view, uri, span,
                                () -> {
                                    // A URLSpan that does not override onClick and holds a bare
                                    // address is replayed as a new URLSpan with the resolved URI.
                                    // Any other span is replayed as is.
                                    Object replay = method.getDeclaringClass() == URLSpan.class
                                            && WebRoute.bareAddress(view.getContext().getPackageName(),
                                                ((android.text.style.URLSpan) span).getURL())
                                        ? new android.text.style.URLSpan(uri.toString()) : span;
                                    try {
                                        Hooks.invokeOriginalMethod(method, replay, new Object[]{view});
                                    } catch (Throwable failure) {
                                        // Runnable cannot throw checked exceptions, so failures
                                        // are rethrown unchecked.
                                        throw new IllegalStateException(failure);
                                    }
                                }))
                            call.setResult(null);
                    }
                });
            // The method is recorded only after hookMethod succeeds, so a failed hook can be
            // retried on a later call.
            hooks.add(method);
        } catch (NoSuchMethodException | RuntimeException | LinkageError unsupported) {
            // A renamed or inaccessible span type must not prevent other hooks.
        }
    }

    /**
     * Tries, in order: the URLSpan URL, the fields of the QQ and QQ_NT classes, the visible text
     * covered by the span, and the WX lookups. Returns null when none gives a web address.
     */
    private static Uri address(Object span, View view) {
        String packageName = view.getContext().getPackageName();
        if (span instanceof android.text.style.URLSpan)
            return WebRoute.webUri(packageName, ((android.text.style.URLSpan) span).getURL());
        String type = span.getClass().getName();
        if (type.equals(QQ_NT) || type.equals(QQ)) {
            Uri uri = fieldUrl(packageName, span, "d");
            if (uri == null) uri = fieldUrl(packageName, span, "mUrl");
            if (uri != null) return uri;
        }
        if (span instanceof ClickableSpan && view instanceof TextView) {
            // Prefer the visible text covered by the span when it is a web address.
            CharSequence rendered = ((TextView) view).getText();
            if (rendered instanceof Spanned) {
                Spanned styledText = (Spanned) rendered;
                int start = styledText.getSpanStart(span);
                int end = styledText.getSpanEnd(span);
                // getSpanStart returns -1 for a span that is not attached to this text, which
                // skips the visible-text check.
                if (start >= 0 && end > start) {
                    Uri visible = WebRoute.webUri(packageName,
                            rendered.subSequence(start, end).toString());
                    if (visible != null) return visible;
                }
            }
        }
        // For the e0 class only field f is tried, and the getHrefInfo route is not reached.
        if (type.equals(WX + "e0")) return fieldUrl(packageName, span, "f");
        if (type.startsWith(WX)) {
            // Resolved destinations of type gc5.n3 keep their URL in the String field c.
            try {
                Object href = span.getClass().getMethod("getHrefInfo").invoke(span);
                if (href != null && href.getClass().getName().equals("gc5.n3"))
                    return fieldUrl(packageName, href, "c");
            } catch (ReflectiveOperationException | RuntimeException missing) {
                // The observed ABI may change. The app's own tap still works.
            }
        }
        return null;
    }

    private static Uri fieldUrl(String packageName, Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            // Only String fields are read; any other type yields null.
            if (field.getType() != String.class) return null;
            field.setAccessible(true);
            return WebRoute.webUri(packageName, (String) field.get(target));
        } catch (ReflectiveOperationException | RuntimeException missing) {
            return null;
        }
    }
}
