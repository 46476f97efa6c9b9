/*
 * Recognises a short single-finger tap in two browser activities of one app. If the tapped web
 * view reports an anchor link that should leave the app, the link is handed to
 * LinkHook.chooseSpan. The fields carry one gesture's start across calls, so handle must receive
 * every event of a gesture, starting with its ACTION_DOWN.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.lang.reflect.Method;

/** Detects a tap on a link in QQ's built-in browser WebView. */
final class QqWebTap {
    /**
     * down holds the down time of the gesture being tracked, or -1 when none is tracked; x and y
     * are its raw start coordinates.
     */
    private long down = -1L; private float x, y;
    static boolean browser(Activity activity) {
        String name = activity.getComponentName().getClassName();
        return name.equals("com.tencent.mobileqq.activity.QQBrowserActivity")
                || name.equals("com.tencent.mobileqq.activity.QQBrowserActivityInMain");
    }

    boolean handle(Activity activity, MotionEvent event, LinkHook hook) {
        if (!browser(activity)) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            x = event.getRawX(); y = event.getRawY(); down = event.getDownTime();
            return false;
        }
        // Events from a gesture whose down was not recorded, or that was already abandoned, are
        // ignored.
        if (down != event.getDownTime()) return false;
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // A cancel, a second pointer, movement beyond the touch slop on either axis, or a press
        // reaching the long-press timeout abandons the gesture.
        if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1
                || Math.abs(event.getRawX() - x) > slop
                || Math.abs(event.getRawY() - y) > slop
                || event.getEventTime() - down >= ViewConfiguration.getLongPressTimeout()) {
            down = -1L;
            return false;
        }
        if (action != MotionEvent.ACTION_UP) return false;
        down = -1L;
        View root = activity.getWindow().getDecorView();
        // The hit test uses the down point and then walks up the parent chain. Methods are looked
        // up reflectively, so any view exposing these method names is treated alike. A failure on
        // one view moves on to its parent.
        View view = ExactTextTap.hit(root, (int) x, (int) y);
        while (view != null) {
            try {
                Object result = view.getClass().getMethod("getHitTestResult").invoke(view);
                if (result != null && ((Integer) result.getClass().getMethod("getType")
                        .invoke(result)) == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    String extra = (String) result.getClass().getMethod("getExtra").invoke(result);
                    Uri uri = WebRoute.webUri("com.tencent.mobileqq", extra);
                    // Returning false here leaves an unusable link, or one that WebRoute keeps in
                    // the app, to the page itself.
                    if (uri == null || WebRoute.keepInApp("com.tencent.mobileqq", uri)) return false;
                    Method load = view.getClass().getMethod("loadUrl", String.class);
                    View target = view;
                    // The fallback loads the link in the same view; a reflection failure there
                    // surfaces as IllegalStateException.
                    return hook.chooseSpan(view, uri,
                            () -> {
                                try { load.invoke(target, uri.toString()); }
                                catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
                            });
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }
}
