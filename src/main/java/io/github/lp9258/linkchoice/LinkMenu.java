/*
 * Builds and places a floating menu of link actions for a touched link in an Activity, and reports
 * the chosen action to a Listener. The three show overloads all end in showContent. First, the
 * text the user saw is resolved. Then exclusion rules, window focus and usable screen space are
 * checked. Rows are built in RouteOptions.order, the panel is measured, and a GlassDialog is
 * placed below or above the anchor. State is shared on the decor view under two tags. onTouchDown
 * stores the gesture's down time, and a Bundle records whether a menu is visible and which gesture
 * opened it. A repeat call for the same gesture, or any call while a menu is visible, returns true
 * without opening another.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Builds the link choice menu and positions it near the touched link. */
final class LinkMenu {
    /**
     * Keys for View.setTag on the decor view. The first holds the Long down time of the current
     * gesture; the second holds the menu state Bundle.
     */
    private static final int GESTURE_TAG = 0x6C430101;
    private static final int MENU_TAG = 0x6C430102;

    /**
     * INTERNAL and EXTERNAL need a web URI, and APP needs an app route. CANCEL is also reported
     * when the dialog is canceled or an app route fails to open.
     */
    enum Choice { INTERNAL, EXTERNAL, COPY, CANCEL, APP }

    interface Listener { void choose(Choice choice); }

    /**
     * For one specific host package, the host's own theme class is asked through reflection with
     * the activity's class loader. If that fails or returns a non-Boolean, the system uiMode night
     * flag decides.
     */
    private static boolean isNightMode(Activity activity) {
        if ("com.tencent.mobileqq".equals(activity.getPackageName())) {
            try {
                Object night = Class.forName("com.tencent.mobileqq.utils.QQTheme", false,
                        activity.getClassLoader()).getMethod("isNowThemeIsNight").invoke(null);
                if (night instanceof Boolean) return (Boolean) night;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        return (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Stores the down time that showContent later reads as the gesture id. When the activity has
     * no window nothing is stored, and showContent then uses -1.
     */
    static void onTouchDown(Activity activity, long downTime) {
        if (activity.getWindow() != null)
            activity.getWindow().getDecorView().setTag(GESTURE_TAG, downTime);
    }

    static boolean show(Activity activity, Point point, Uri webUri, Listener listener) {
        return show(activity, null, point, webUri, listener);
    }

    static boolean show(Activity activity, View source, Point point, Uri webUri, Listener listener) {
        return show(activity, source, point, webUri, null, listener);
    }

    /**
     * Chooses the link text to match against rules. A URLSpan's own URL wins when it is non-null.
     * For any other span in a Spanned TextView, the covered text is used only if WebRoute maps it
     * back to this same webUri. Example: a span over "example.com" whose mapped URI equals webUri
     * gives visibleLink "example.com". Otherwise the URI's string form is kept.
     */
    static boolean show(Activity activity, View source, Point point, Uri webUri, Object hitSpan,
            Listener listener) {
        String visibleLink = webUri.toString();
        if (hitSpan instanceof URLSpan) {
            String url = ((URLSpan) hitSpan).getURL();
            if (url != null) visibleLink = url;
        } else if (hitSpan != null && source instanceof TextView
                && ((TextView) source).getText() instanceof Spanned) {
            final Spanned text = (Spanned) ((TextView) source).getText();
            final int start = text.getSpanStart(hitSpan);
            final int end = text.getSpanEnd(hitSpan);
            if (start >= 0 && end > start) {
                final String label = text.subSequence(start, end).toString();
                if (webUri.equals(WebRoute.webUri(activity.getPackageName(), label)))
                    visibleLink = label;
            }
        }
        return showContent(activity, source, point, visibleLink, webUri, hitSpan, listener);
    }

    static boolean showContent(Activity activity, View source, Point point, String visibleLink,
            Uri webUri, Object hitSpan, Listener listener) {
        // Returning false lets the caller handle the link its usual way.
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return false;
        final String host = activity.getPackageName();
        // Links kept in the host app or excluded by the user's options get no menu.
        if (WebRoute.keepInApp(host, webUri)
                || RouteOptions.excluded(host, visibleLink, webUri)) return false;
        final View decor = activity.getWindow().getDecorView();
        final Object touchTag = decor.getTag(GESTURE_TAG);
        final long gestureId = touchTag instanceof Long ? (Long) touchTag : -1L;
        final Object menuTag = decor.getTag(MENU_TAG);
        if (menuTag instanceof Bundle) {
            final Bundle state = (Bundle) menuTag;
            // && binds tighter than ||. A gesture id of -1 therefore never matches; only a real,
            // recorded down time can block a second menu.
            if (state.getBoolean("visible") || gestureId >= 0 && gestureId == state.getLong("down"))
                return true;
        }
        // A source view may live in another window, such as a popup, so its root is measured and
        // checked for focus instead of the activity's decor.
        final View anchorRoot = source != null ? source.getRootView() : decor;
        if (!anchorRoot.isAttachedToWindow() || !anchorRoot.hasWindowFocus()) return false;
        final Rect usable = new Rect();
        anchorRoot.getWindowVisibleDisplayFrame(usable);
        final int[] rootOffset = new int[2];
        anchorRoot.getLocationOnScreen(rootOffset);
        // The usable area is the visible display frame clipped to the root's on-screen rectangle.
        // No overlap, or nothing left after the 8dp inset, means there is no room for the menu.
        if (!usable.intersect(rootOffset[0], rootOffset[1],
                rootOffset[0] + anchorRoot.getWidth(), rootOffset[1] + anchorRoot.getHeight()))
            return false;
        final int margin = dp(activity, 8);
        usable.inset(margin, margin);
        if (usable.isEmpty()) return false;

        final boolean night = isNightMode(activity);
        final GlassDialog dialog = new GlassDialog(activity, night);
        // The state is stored before any view is built, so a call arriving meanwhile sees a
        // visible menu. The catch block below clears it again if building fails.
        final Bundle thisMenu = new Bundle();
        thisMenu.putLong("down", gestureId);
        thisMenu.putBoolean("visible", true);
        decor.setTag(MENU_TAG, thisMenu);
        try {

        final LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        final int m = dp(activity, 5);
        panel.setPadding(m, m, m, m);

        // The rule set depends on the host package: one fixed package name uses RuleBook.local,
        // and all others use RuleBook.hostRules. find may return null when no app route applies.
        final AppRoute appRoute = AppRoute.find(activity, visibleLink, webUri,
                RuleBook.match("io.github.lp9258.linkchoice".equals(activity.getPackageName())
                        ? RuleBook.local(activity) : RuleBook.hostRules, visibleLink, webUri));
        // Without a web URI or an app route there is nothing to offer.
        if (webUri == null && appRoute == null) {
            decor.setTag(MENU_TAG, null);
            return false;
        }
        // Rows follow the configured order. Unavailable choices are skipped, and a divider goes
        // only between two rows, never before the first.
        for (Choice choice : RouteOptions.order) {
            if (choice == Choice.APP && appRoute == null) continue;
            if (webUri == null && (choice == Choice.INTERNAL
                    || choice == Choice.EXTERNAL)) continue;
            if (panel.getChildCount() > 0) divider(panel, night);
            if (choice == Choice.APP) {
                ImageView appIcon = addRow(panel, appRoute.label, choice, night, dialog,
                        picked -> appRoute.open(activity, false, ok -> listener.choose(ok ? picked : Choice.CANCEL)));
                if (appRoute.icon != null) appIcon.setImageDrawable(appRoute.icon);
            } else if (choice == Choice.COPY) {
                final String copyLabel = webUri == null
                        ? RuleBook.t("复制文字", "Copy text")
                        : RouteOptions.label(choice);
                // Copies the URI string, or the visible text when there is no URI. The toast is
                // limited to SDK below 33 because newer Android shows its own clipboard
                // confirmation. On failure an error toast appears and the listener is not called.
                addRow(panel, copyLabel, choice, night, dialog, picked -> {
                    try {
                        activity.getSystemService(ClipboardManager.class).setPrimaryClip(
                                ClipData.newPlainText(copyLabel, webUri != null
                                        ? webUri.toString() : visibleLink));
                        if (Build.VERSION.SDK_INT < 33)
                            Toast.makeText(activity,
                                    RuleBook.t("已复制", "Copied"),
                                    Toast.LENGTH_SHORT).show();
                        listener.choose(picked);
                    } catch (RuntimeException error) {
                        Toast.makeText(activity,
                                RuleBook.t("复制失败，请重试", "Could not copy"),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } else addRow(panel, RouteOptions.label(choice), choice, night, dialog, listener);
        }

        // Two measuring passes. The first finds the natural width, which is raised to at least
        // 184dp. The second fixes that width, capped at the usable width, and limits height to the
        // usable height. Example: natural 150dp becomes 184dp, and a 170dp-wide usable area then
        // forces 170dp.
        panel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = Math.max(dp(activity, 184), panel.getMeasuredWidth());
        panel.measure(
                View.MeasureSpec.makeMeasureSpec(Math.min(usable.width(), width),
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(usable.height(), View.MeasureSpec.AT_MOST));
        width = panel.getMeasuredWidth();
        int height = panel.getMeasuredHeight();

        // Only for one specific host package, and only with a web URI, does LinkAnchor supply the
        // link's on-screen rectangle.
        final boolean nativeAnchor = webUri != null && "com.tencent.mobileqq".equals(activity.getPackageName());
        final Rect menuAnchor = nativeAnchor
                ? LinkAnchor.find(source != null ? source : anchorRoot, point, webUri, hitSpan) : null;
        Point fallbackAnchor = point;
        // Without a touch point, anchor below the visible part of a single-line text view.
        if (menuAnchor == null && point == null && source instanceof TextView
                && ((TextView) source).getLineCount() == 1) {
            Rect visible = new Rect();
            if (source.getLocalVisibleRect(visible) && visible.height() < usable.height() / 2) {
                int[] location = new int[2];
                source.getLocationOnScreen(location);
                fallbackAnchor = new Point(location[0] + visible.centerX(),
                        location[1] + visible.bottom);
            }
        }
        // With a link rectangle and a touch point, the touch x is clamped into the rectangle.
        // Example: left 100, right 300 and touch x 350 give 300. A rectangle alone gives its
        // center, and with neither the usable center is used.
        final int anchorX = menuAnchor != null
                ? (fallbackAnchor == null ? menuAnchor.centerX()
                : Math.max(menuAnchor.left, Math.min(menuAnchor.right, fallbackAnchor.x)))
                : fallbackAnchor == null ? usable.centerX() : fallbackAnchor.x;
        final int anchorY = menuAnchor != null ? menuAnchor.bottom
                : fallbackAnchor == null ? usable.centerY() : fallbackAnchor.y;
        // Centers the menu on anchorX, then keeps it inside usable. Example: usable 16..1064,
        // width 400 and anchorX 1000 give min(800, 664), which is 664.
        int left = Math.max(usable.left, Math.min(anchorX - width / 2, usable.right - width));
        // The menu goes below the anchor plus margin unless that overflows the bottom. Then it
        // goes above the link rectangle's top, or above anchorY, minus height and margin. The
        // result is clamped into usable.
        int top = Math.max(usable.top, Math.min(
                anchorY + margin + height > usable.bottom
                        ? (menuAnchor != null ? menuAnchor.top : anchorY) - height - margin
                        : anchorY + margin,
                usable.bottom - height));
        final boolean above = top < anchorY;
        // Undoes the earlier inset so setPanel receives the full usable area.
        usable.inset(-margin, -margin);
        // The arrow offset is relative to the panel's left edge. The decor is passed only when
        // anchoring to the activity's own window, and the returned padding sizes the window.
        final Rect windowPadding = dialog.setPanel(panel, anchorX - left, above,
                anchorRoot == decor ? decor : null, left, top, usable);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(canceled -> listener.choose(Choice.CANCEL));
        // The Bundle is cleared 1500ms after dismissal, and only if no newer menu has replaced it.
        // Until then, the same gesture id still blocks a reopen.
        dialog.setOnDismissListener(closed -> {
            thisMenu.putBoolean("visible", false);
            decor.postDelayed(() -> {
                if (decor.getTag(MENU_TAG) == thisMenu) decor.setTag(MENU_TAG, null);
            }, 1500);
        });
        final Window window = dialog.getWindow();
        window.setTitle("LinkChoice Menu");
        // No dimming, no window animation and no elevation. ALT_FOCUSABLE_IM keeps this focusable
        // window from interacting with the input method.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setElevation(0f);
        window.setWindowAnimations(0);
        final WindowManager.LayoutParams layout = window.getAttributes();
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        // The window includes the padding returned by setPanel around the panel.
        layout.width = width + windowPadding.left + windowPadding.right;
        layout.height = height + windowPadding.top + windowPadding.bottom;
        final Rect frame = new Rect();
        anchorRoot.getWindowVisibleDisplayFrame(frame);
        // Converts screen coordinates into coordinates relative to the visible frame's origin. The
        // padding is subtracted so the panel itself lands at left and top.
        layout.x = left - windowPadding.left - frame.left;
        layout.y = top - windowPadding.top - frame.top;
        window.setAttributes(layout);
        dialog.show();
        return true;
        } catch (RuntimeException ignored) {
            // The menu could not be shown; clear its state and let the caller fall back.
            if (decor.getTag(MENU_TAG) == thisMenu) decor.setTag(MENU_TAG, null);
            if (dialog.isShowing()) dialog.dismiss();
            return false;
        }
    }

    /**
     * One-pixel separator whose color depends on night mode.
     */
    private static void divider(LinearLayout panel, boolean night) {
        View line = new View(panel.getContext());
        line.setBackgroundColor(night ? 0x29FFFFFF : 0x1D283747);
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        p.leftMargin = dp(panel.getContext(), 43); // align with the row text
        p.rightMargin = dp(panel.getContext(), 12);
        panel.addView(line, p);
    }

    /**
     * Returns the icon so the APP row can replace the drawn glyph with the app's own icon.
     */
    private static ImageView addRow(LinearLayout panel, String label, Choice choice, boolean night,
            final GlassDialog dialog, final Listener listener) {
        Context context = panel.getContext();
        int text = night ? 0xFFF4F5F7 : 0xFF19202B;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(context, 48));
        row.setPadding(dp(context, 12), dp(context, 6), dp(context, 16), dp(context, 6));
        ImageView icon = new ImageView(context);
        icon.setImageTintList(null);
        icon.setImageDrawable(new MenuIcon(context, choice, text));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(icon, dp(context, 21), dp(context, 21));
        TextView item = new TextView(context);
        item.setText(label);
        item.setTextSize(16);
        item.setTextColor(text);
        item.setPadding(dp(context, 12), 0, 0, 0);
        row.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GradientDrawable rowBackground = new GradientDrawable();
        rowBackground.setCornerRadius(dp(context, 24));
        // Only the focused state gets a tint, so rows are transparent until focused.
        rowBackground.setColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_focused}, new int[0]},
                new int[]{night ? 0x30FFFFFF : 0x221B293B, Color.TRANSPARENT}));
        row.setBackground(rowBackground);
        row.setFocusable(true);
        row.setOnClickListener(view -> {
            // The choice is reported only when dialog.select() returns true.
            if (dialog.select()) listener.choose(choice);
        });
        panel.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return icon;
    }

    /**
     * Rounds to whole pixels. Example: density 2.75 times 8 is 22.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws line icons on a 24-unit grid scaled to its bounds. The stroke width of 1.65 is in grid
     * units, because the scale is applied before drawing.
     */
    private static final class MenuIcon extends Drawable {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Choice choice;

        MenuIcon(Context context, Choice choice, int color) {
            this.choice = choice;
            pen.setColor(color);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(1.65f);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
            setBounds(0, 0, dp(context, 20), dp(context, 20));
        }

        @Override public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            if (choice == Choice.APP) {
                // Rounded square with an arrow pointing to the top right.
                canvas.drawRoundRect(3, 3, 21, 21, 5, 5, pen);
                canvas.drawLine(8, 16, 16, 8, pen);
                canvas.drawLine(9, 8, 16, 8, pen);
                canvas.drawLine(16, 8, 16, 15, pen);
            } else if (choice == Choice.INTERNAL) {
                // Browser frame with a top bar.
                canvas.drawRoundRect(2.8f, 4, 21.2f, 20, 3.4f, 3.4f, pen);
                canvas.drawLine(3.5f, 9, 20.5f, 9, pen);
            } else if (choice == Choice.EXTERNAL) {
                // Compass with a needle.
                canvas.drawCircle(12, 12, 9.2f, pen);
                Path needle = new Path();
                needle.moveTo(16.2f, 7.8f); needle.lineTo(13.3f, 13.3f);
                needle.lineTo(7.8f, 16.2f); needle.lineTo(10.7f, 10.7f);
                needle.close();
                canvas.drawPath(needle, pen);
            } else {
                // Two overlapping documents.
                canvas.drawRoundRect(8, 8, 20.5f, 21, 2.5f, 2.5f, pen);
                Path back = new Path();
                back.moveTo(5, 16); back.quadTo(3.5f, 16, 3.5f, 14);
                back.lineTo(3.5f, 5.5f); back.quadTo(3.5f, 3, 6, 3);
                back.lineTo(14, 3); back.quadTo(16, 3, 16, 5.5f);
                canvas.drawPath(back, pen);
            }
            canvas.restore();
        }

        /**
         * Alpha and color filter are applied to the single pen, so they affect every stroke.
         */
        @Override public void setAlpha(int alpha) { pen.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { pen.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
