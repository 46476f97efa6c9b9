/*
 * Catches every touch in the dialog window and drives the menu panel ("glass") by hand. A press
 * outside the panel runs the outside callback. A press inside tracks the row under the finger and
 * slides a highlight plate onto it. Dragging past touch slop stretches and shifts the glass, and
 * lifting on a row clicks it. pressed, tracking and pulling carry one gesture between events. stop
 * lets the dialog freeze it all.
 */
package io.github.lp9258.linkchoice;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

final class GlassTouchFrame extends FrameLayout {
    private static final OvershootInterpolator RETURN = new OvershootInterpolator(1.65f);
    private final LinearLayout rows;
    private final View glass;
    private final View plate;
    private final Runnable outside;
    private final float density;
    private final float slop;
    private final boolean reduced;
    private View pressed;
    private float downX;
    private float downY;
    private boolean tracking;
    private boolean pulling;

    GlassTouchFrame(FrameLayout glass, LinearLayout rows, Rect field, boolean dark,
            boolean reduced, Runnable outside) {
        super(glass.getContext());
        this.glass = glass;
        this.rows = rows;
        this.outside = outside;
        this.reduced = reduced;
        density = getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // The glass keeps the rows' measured size and sits at the field margins. The rest of the
        // frame is therefore the outside area.
        LayoutParams shell = new LayoutParams(rows.getMeasuredWidth(), rows.getMeasuredHeight(),
                Gravity.LEFT | Gravity.TOP);
        shell.leftMargin = field.left;
        shell.topMargin = field.top;
        addView(glass, shell);

        int rowHeight = Math.round(density * 48);
        LayoutParams slab = new LayoutParams(MATCH_PARENT, rowHeight, Gravity.TOP);
        slab.leftMargin = rows.getPaddingLeft();
        slab.rightMargin = rows.getPaddingRight();
        GradientDrawable cushion = new GradientDrawable();
        cushion.setColor(dark ? 0x30FFFFFF : 0x221B293B);
        cushion.setCornerRadius(rowHeight * 0.5f);
        plate = new View(getContext());
        plate.setBackground(cushion);
        plate.setAlpha(0f);
        // Inserted just below rows, so the plate draws over the backdrop and tint but under the
        // row content.
        glass.addView(plate, glass.indexOfChild(rows), slab);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Children never receive touches. Rows are clicked only through performClick on a lift.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                // Hit-testing uses the glass's unscaled space, so a stretched panel still tests
                // against its own size.
                if (!inside(localX(x), localY(y))) {
                    outside.run();
                    break;
                }
                glass.animate().cancel();
                tracking = true;
                downX = x;
                downY = y;
                highlight(rowAt(x, y));
            }
            case MotionEvent.ACTION_MOVE -> {
                if (!tracking) break;
                float dx = x - downX;
                float dy = y - downY;
                // Squared distances avoid a square root. Once pulling starts, small moves keep
                // stretching too.
                if (!pulling && dx * dx + dy * dy <= slop * slop) break;
                pulling = true;
                if (!reduced) pull(dx, dy);
                highlight(rowAt(x, y));
            }
            case MotionEvent.ACTION_UP -> {
                if (!tracking) break;
                View row = rowAt(x, y);
                // The glass springs back only when the finger lifts off every row. After a click,
                // its stretch is left for the closing dialog to unwind.
                release(row == null);
                if (row != null) row.performClick();
            }
            // A second finger ends tracking the same way as a cancel.
            case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> release(true);
        }
        return true;
    }

    /**
     * Undoes the glass's scale about its pivot and its position. Example: glass at x 60, pivot
     * 200, scale 1.1, touch at 500 gives (500-60-200)/1.1+200 ≈ 418.2.
     */
    private float localX(float x) {
        return (x - glass.getX() - glass.getPivotX()) / glass.getScaleX() + glass.getPivotX();
    }

    private float localY(float y) {
        return (y - glass.getY() - glass.getPivotY()) / glass.getScaleY() + glass.getPivotY();
    }

    private boolean inside(float x, float y) {
        return x >= 0 && x < glass.getWidth() && y >= 0 && y < glass.getHeight();
    }

    /**
     * Only the vertical position picks a row. The first enabled, visible, clickable row spanning y
     * wins.
     */
    private View rowAt(float x, float y) {
        x = localX(x);
        y = localY(y);
        if (!inside(x, y)) return null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.isClickable() && row.isEnabled() && row.getVisibility() == VISIBLE
                    && y >= row.getTop() && y < row.getBottom())
                return row;
        }
        return null;
    }

    private void highlight(View row) {
        if (pressed == row) return;
        // The plate slides only from one row to another. The first highlight and a clear both jump
        // at once.
        boolean animate = pressed != null && row != null && !reduced;
        if (pressed != null) pressed.setPressed(false);
        pressed = row;
        plate.animate().cancel();
        if (row == null) {
            plate.setAlpha(0f);
            return;
        }
        row.setPressed(true);
        // Centres the 48dp plate on the row, then scales it to the row's height. Example at
        // density 2: a row spanning 100 to 196 with a 96px plate gives translation 100 and scale
        // 1.
        float middle = (row.getTop() + row.getBottom() - plate.getHeight()) * 0.5f;
        plate.setScaleY((float) row.getHeight() / plate.getHeight());
        if (animate) plate.animate().translationY(middle).setDuration(95).start();
        else plate.setTranslationY(middle);
        plate.setAlpha(1f);
    }

    /**
     * tanh makes the pull taper off. The drag axis grows by up to 18dp while the cross axis
     * shrinks by up to 11dp. Example at density 2: dx 276 gives tanh 1 ≈ 0.76, so width +27.4px
     * and height −16.7px. Growth is capped by the frame's spare room.
     */
    private void pull(float dx, float dy) {
        float xPull = (float) Math.tanh(dx / (density * 138));
        float yPull = (float) Math.tanh(dy / (density * 138));
        float width = (18 * Math.abs(xPull) - 11 * Math.abs(yPull)) * density;
        float height = (18 * Math.abs(yPull) - 11 * Math.abs(xPull)) * density;
        float allowedWidth = Math.min(getWidth() - glass.getWidth(), width);
        float allowedHeight = Math.min(getHeight() - glass.getHeight(), height);
        glass.setScaleX(allowedWidth / glass.getWidth() + 1f);
        glass.setScaleY(allowedHeight / glass.getHeight() + 1f);

        // The shift follows the drag by up to 18dp, clamped so the stretched glass stays inside
        // the frame.
        float x = Math.min(18 * xPull * density,
                getWidth() - (glass.getRight() + allowedWidth * 0.5f));
        float y = Math.min(18 * yPull * density,
                getHeight() - (glass.getBottom() + allowedHeight * 0.5f));
        glass.setTranslationX(Math.max(allowedWidth * 0.5f - glass.getLeft(), x));
        glass.setTranslationY(Math.max(allowedHeight * 0.5f - glass.getTop(), y));
    }

    private void release(boolean cancelled) {
        pulling = false;
        tracking = false;
        highlight(null);
        // With cancelled false, or in reduced mode, the glass keeps its current shape.
        if (!cancelled || reduced) return;
        if (glass.getScaleX() == 1f && glass.getScaleY() == 1f &&
                glass.getTranslationX() == 0f && glass.getTranslationY() == 0f)
            return;
        glass.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f)
                .setInterpolator(RETURN).setDuration(290).start();
    }

    /**
     * Freezes all motion and clears the highlight without springing back, because the dialog's
     * close animates the glass itself.
     */
    void stop() {
        glass.animate().cancel();
        plate.animate().cancel();
        release(false);
    }
}
