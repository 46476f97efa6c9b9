/*
 * Detects a short, still tap on non-editable text that matches a host rule, and opens LinkMenu at
 * that spot when the finger lifts. The down event finds the view and remembers it with its text.
 * Later events either drop that candidate or, on a clean lift, show the menu.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

final class ExactTextTap {

    private WeakReference<View> pressed = new WeakReference<>(null);
    private String original;
    private float downX, downY;

    /**
     * Returns true only when the lift opens the menu. Every other event, the down included,
     * returns false, so the app still receives it.
     */
    boolean handle(Activity host, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            reset();
            // The loop only asks whether any enabled, non-copy rule with a literal exists. The
            // first one found runs the hit test once and then breaks.
            for (RuleBook.Rule rule : RuleBook.hostRules)
                if (rule.enabled && !rule.copy && rule.literal != null) {
                    if (WebRoute.qqMailPage(host.getComponentName()))
                        return false;
                    if ("com.tencent.mm".equals(host.getPackageName())
                            && !WebRoute.wechatLinkSource(host.getComponentName()))
                        return false;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    View view = hit(host.getWindow().getDecorView(), (int) downX, (int) downY);
                    String text = label(view);
                    // A candidate needs readable text that WebRoute.webUri maps to null and that
                    // some host rule matches.
                    if (text != null && WebRoute.webUri("com.tencent.mobileqq", text) == null
                            && RuleBook.match(RuleBook.hostRules, text, null) != null) {
                        pressed = new WeakReference<>(view);
                        original = text;
                    }
                    break;
                }

            return false;
        }

        View view = pressed.get();
        if (view == null) return false;
        int slop = ViewConfiguration.get(host).getScaledTouchSlop();
        // A cancel, a second finger, a move beyond touch slop on either axis, or a press lasting
        // the long-press timeout hands the gesture back to the app.
        if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1
                || Math.abs(event.getRawX() - downX) > slop
                || Math.abs(event.getRawY() - downY) > slop
                || event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
            reset();
            return false;
        }

        if (action != MotionEvent.ACTION_UP) return false;
        String text = original;
        reset();
        // The label is read again, so a view whose text changed or that was detached since the
        // down opens no menu. State was already cleared, so the next down starts fresh.
        if (text.equals(label(view)) && view.isAttachedToWindow()) {
            return LinkMenu.showContent(host, view, new Point((int) downX, (int) downY), text, null, null, ignored -> {});
        }
        return false;
    }

    /**
     * Returns the deepest visible view under a screen point. Children are tried last to first, so
     * siblings drawn later win. A group with no hit child is returned itself, and a point outside
     * the visible rect, or an invisible or gone view, gives null.
     */
    static View hit(View view, int x, int y) {
        Rect bounds = new Rect();
        Point offset = new Point();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(bounds, offset)) return null;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Shifts the screen point into the same root space as bounds, so the test respects
        // clipping by ancestors.
        int contentX = x - location[0] + offset.x + view.getScrollX();
        int contentY = y - location[1] + offset.y + view.getScrollY();
        if (!bounds.contains(contentX, contentY)) return null;
        if (view instanceof ViewGroup group)
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = hit(group.getChildAt(i), x, y);
                if (child != null) return child;
            }
        return view;
    }

    /**
     * Returns null for edit fields, groups and password text, so only leaf display views are read.
     * Non-TextView views fall back to their accessibility text.
     */
    private static String label(View view) {
        if (view == null || view instanceof EditText || view.onCheckIsTextEditor() || view instanceof ViewGroup)
            return null;
        if (view instanceof TextView tv) {
            if (tv.getTransformationMethod() instanceof PasswordTransformationMethod) return null;
            CharSequence text = tv.getText();
            return text == null ? null : text.toString();
        }

        AccessibilityNodeInfo info = view.createAccessibilityNodeInfo();
        if (info == null) return null;
        try {
            CharSequence text = info.isPassword() || info.isEditable() ? null : info.getText();
            return text == null ? null : text.toString();
        } finally {
            info.recycle();
        }
    }

    private void reset() {
        pressed.clear();
        original = null;
    }
}
