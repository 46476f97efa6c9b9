/*
 * Finds the on-screen box of the last visible line of a link inside a view tree. record() keeps
 * the time and raw position of the latest touch as a tag on a view, and recent() reads it back
 * from the root view while it is under 3.5 seconds old. find() walks the tree from that point down
 * to the TextView under it. There textLine() locates the link's text range and measures that line
 * on screen.
 */
package io.github.lp9258.linkchoice;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class LinkAnchor {
  /**
   * Tag key under which record() stores the touch as {event time, raw x, raw y}.
   */
  private static final int TOUCH = 0x6c430104;

  static void record(View root, MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_UP:
        root.setTag(TOUCH, new long[]{event.getEventTime(), (int) event.getRawX(), (int) event.getRawY()});
        break;
      case MotionEvent.ACTION_CANCEL:
        // A cancelled gesture leaves no position, so recent() returns null until the next down or
        // up.
        root.setTag(TOUCH, null);
        break;
    }
  }

  static Point recent(View root) {
    Object tag = root.getRootView().getTag(TOUCH);
    if (!(tag instanceof long[])) return null;
    long[] v = (long[]) tag;
    // Event times use the uptime clock, so the age compares directly; a touch 3500 ms old or more
    // is ignored.
    return SystemClock.uptimeMillis() - v[0] < 3500
        ? new Point((int) v[1], (int) v[2]) : null;
  }

  static Rect find(View view, Point point, Uri uri, Object span) {
    if (view == null || !view.isShown()) return null;
    if (view instanceof TextView) return textLine((TextView) view, point, uri, span);
    // Without a point there is nothing to hit-test, so only a TextView passed in directly can
    // match.
    if (point == null || !(view instanceof ViewGroup)) return null;
    ViewGroup group = (ViewGroup) view;
    int[] loc = new int[2];
    // Children are checked from last to first, so the one drawn on top wins where views overlap.
    // Only children whose screen bounds contain the point are searched.
    for (int i = group.getChildCount() - 1; i >= 0; i--) {
      View child = group.getChildAt(i);
      child.getLocationOnScreen(loc);
      if (point.x < loc[0] || point.y < loc[1]
          || point.x >= loc[0] + child.getWidth()
          || point.y >= loc[1] + child.getHeight()) continue;
      Rect match = find(child, point, uri, span);
      if (match != null) return match;
    }
    return null;
  }

  private static Rect textLine(TextView view, Point point, Uri uri, Object span) {
    Layout layout = view.getLayout();
    if (layout == null) return null;
    CharSequence text = layout.getText();
    int start = -1;
    int end = -1;
    if (text instanceof Spanned) {
      Spanned spanned = (Spanned) text;
      // A span that is not attached to this text gives -1, which falls through to the lookups
      // below.
      if (span != null) {
        start = spanned.getSpanStart(span);
        end = spanned.getSpanEnd(span);
      }
      if (start < 0 && point != null) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int offset = view.getOffsetForPosition(
            point.x - loc[0], point.y - loc[1]);
        // Takes the first clickable span at the touched character whose URL, or its own text if it
        // is not a URLSpan, maps through WebRoute.webUri to the same uri.
        if (offset >= 0) for (ClickableSpan item : spanned.getSpans(offset, offset, ClickableSpan.class)) {
          int s = spanned.getSpanStart(item);
          int e = spanned.getSpanEnd(item);
          String raw = item instanceof URLSpan
              ? ((URLSpan) item).getURL() : text.subSequence(s, e).toString();
          if (uri.equals(WebRoute.webUri("com.tencent.mobileqq", raw))) {
            start = s;
            end = e;
            break;
          }
        }
      }
    }
    if (start < 0) {
      String target = uri.toString();
      start = TextUtils.indexOf(text, target);
      if (start < 0 && target.contains("://")) {
        target = target.substring(target.indexOf("://") + 3);
        start = TextUtils.indexOf(text, target);
      }
      if (start < 0 || target.isEmpty()) return null;
      end = start + target.length();
    }
    if (end <= start || end > text.length()) return null;
    int[] view_loc = new int[2];
    view.getLocationOnScreen(view_loc);
    // Screen position of the layout origin after padding and scroll, used to turn layout
    // coordinates into screen coordinates.
    int x = view_loc[0] + view.getTotalPaddingLeft() - view.getScrollX();
    int y = view_loc[1] + view.getTotalPaddingTop() - view.getScrollY();
    Rect window = new Rect();
    view.getWindowVisibleDisplayFrame(window);
    Rect local = new Rect();
    if (!view.getLocalVisibleRect(local)) return null;
    local.offset(view_loc[0] - view.getScrollX(), view_loc[1] - view.getScrollY());
    if (!window.intersect(local)) return null;
    // Picks the last line of the link that still lies within the visible area. If the link begins
    // below that area, there is nothing to show.
    int end_y = window.bottom - 1;
    int last = Math.min(layout.getLineForOffset(end - 1), layout.getLineForVertical(end_y - y));
    if (last < layout.getLineForOffset(start)) return null;
    int row_start = Math.max(start, layout.getLineStart(last));
    int row_end = Math.min(end, layout.getLineEnd(last));
    Path path = new Path();
    // Only the part of the link on that one line is measured, so a link that wraps gives the box
    // of its last visible line.
    layout.getSelectionPath(row_start, row_end, path);
    RectF box = new RectF();
    path.computeBounds(box, true);
    Rect out = new Rect((int) Math.floor(box.left) + x, layout.getLineTop(last) + y,
        x + (int) Math.ceil(box.right), y + layout.getLineBottom(last));
    if (!out.intersect(window)) return null;
    return out;
  }
}
