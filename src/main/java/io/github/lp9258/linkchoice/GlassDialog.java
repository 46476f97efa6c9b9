/*
 * Shows a floating menu panel as a dialog. setPanel builds the panel from stacked layers inside a
 * GlassTouchFrame: an optional blurred snapshot of the host, a gradient tint, then the rows. It
 * must run on measured rows before the dialog is shown. drawPhase maps one progress value, kept in
 * fraction, to the panel shape. Attaching plays it from 0 to 1, growing a small pill into the full
 * panel. cancel and select start the reverse, and the real dismissal happens only when that
 * reverse animation ends.
 */
package io.github.lp9258.linkchoice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

final class GlassDialog extends Dialog {
    private final boolean dark;
    /**
     * True under battery saver or with animators disabled. The panel then appears and closes at
     * once.
     */
    private final boolean reduced;
    private final boolean frostAllowed;
    private final float density;

    private Pane panel;
    private View tint;
    private View frost;
    private LinearLayout rows;
    private GlassTouchFrame frame;
    private ValueAnimator motion;
    private boolean closing;
    private boolean above;
    private boolean fromRight;
    private int width;
    private int height;
    private float fraction;

    GlassDialog(Activity host, boolean dark) {
        super(host, dark
                ? android.R.style.Theme_Material_Dialog_NoActionBar
                : android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        this.dark = dark;
        density = host.getResources().getDisplayMetrics().density;
        PowerManager power = host.getSystemService(PowerManager.class);
        boolean batterySaver = power != null && power.isPowerSaveMode();
        reduced = batterySaver || !ValueAnimator.areAnimatorsEnabled();
        frostAllowed = Build.VERSION.SDK_INT >= 31 && !batterySaver
                && (host.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) == 0
                && host.getWindowManager().isCrossWindowBlurEnabled();
    }

    /**
     * Returns the margin kept around the panel, at most 30dp per side but never more than the room
     * left to the viewport edge. Example at density 2: a panel 20px from the viewport's left edge
     * gets field.left 20, not 60. The touch frame counts touches in this margin as outside.
     */
    Rect setPanel(LinearLayout view, int gap, boolean above, View host,
            int left, int top, Rect viewport) {
        rows = view;
        this.above = above;
        width = rows.getMeasuredWidth();
        height = rows.getMeasuredHeight();
        int proposedX = left + gap;
        // The side chosen here is the side the pill docks to while it grows.
        fromRight = proposedX > viewport.centerX();

        GradientDrawable skin = new GradientDrawable(GradientDrawable.Orientation.TL_BR, dark
                ? new int[]{0xFF484953, 0xFF23242A, 0xFF343740}
                : new int[]{0xFFFFFFFF, 0xFFF7F9FC, 0xFFE7EBF1});
        skin.setAlpha(0xF6);

        panel = new Pane(width, height);
        boolean sampled = false;
        // Frost is built inside a try. Failing blur support then leaves a plain panel, and sampled
        // stays false.
        if (Build.VERSION.SDK_INT >= 31 && frostAllowed && host != null
                && host.isHardwareAccelerated()) {
            try {
                frost = new Frost(host, left, top, width, height, density, skin);
                panel.addView(frost, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                sampled = true;
            } catch (RuntimeException ignored) {
            } catch (LinkageError ignored) {
            }
        }
        // Over a blurred backdrop the tint is made partly see-through, more so in the light theme.
        // Otherwise it stays almost opaque.
        skin.setAlpha(sampled ? (dark ? 0xB8 : 0x9B) : 0xF6);
        tint = new View(getContext());
        tint.setBackground(skin);
        panel.addView(tint, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        panel.addView(rows, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        int exterior = Math.round(density * 30);
        Rect field = new Rect(Math.min(exterior, left - viewport.left),
                Math.min(exterior, top - viewport.top),
                Math.min(exterior, viewport.right - left - width),
                Math.min(exterior, viewport.bottom - top - height));
        // The dialog's own cancel is the callback for touches outside the panel.
        frame = new GlassTouchFrame(panel, rows, field, dark, reduced, this::cancel);
        setContentView(frame);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        View decor = window.getDecorView();
        decor.setPadding(0, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= 29) decor.setForceDarkAllowed(false);
        // Reduced mode draws the finished panel at once, because no open animation will run.
        drawPhase(reduced ? 1f : 0f);
        return field;
    }

    /**
     * Smoothstep over a window. Example: value 0.62 in window 0.24 to 1 is 0.5 linearly and stays
     * 0.5 after easing. Values outside the window clamp to 0 or 1.
     */
    private static float ease(float value, float begin, float end) {
        float linear = Math.max(0f, Math.min(1f, (value - begin) / (end - begin)));
        return linear * linear * (3f - 2f * linear);
    }

    /**
     * Staggered windows drive the shape. Example at density 2 for a 400×300 panel: at 0 it is a
     * 100×62 capsule with corner 31. The extra width shrinks away by 0.21, leaving a 62px circle.
     * The body grows from 0.24 on. At 1 it is 400×300 with the corner eased down to 46.
     */
    private void drawPhase(float value) {
        fraction = value;
        float rest = Math.min(31f * density, Math.min(width, height));
        float core = rest + (Math.min(width, height) - rest) * value;
        float body = ease(value, 0.24f, 1f);
        float start = ease(value, 0f, 0.21f);
        float slide = Math.min(19f * density, width - rest) * (1f - start);
        float morphWidth = Math.min(width, slide + core + (width - core) * body);
        float morphHeight = core + (height - core) * body;
        // The growing shape stays pinned to the corner nearest the anchor: the right edge when
        // fromRight, the bottom edge when above.
        float dockedX = fromRight ? width - morphWidth : 0f;
        float dockedY = above ? height - morphHeight : 0f;
        float corner = Math.min(morphWidth, morphHeight) * 0.5f;
        corner += (Math.min(corner, 23f * density) - corner) * ease(value, 0.46f, 1f);
        panel.shape(dockedX, dockedY, morphWidth, morphHeight, corner);

        float anchorX = dockedX + morphWidth * 0.5f;
        float anchorY = dockedY + morphHeight * 0.5f;
        float illumination = ease(value, 0.22f, 0.84f);
        if (frost != null) {
            frost.setPivotX(anchorX);
            frost.setPivotY(anchorY);
            // The backdrop starts zoomed by 19% about the shape's centre and settles to normal
            // size as the body opens.
            float inflate = 1f + 0.19f * (1f - body);
            frost.setScaleX(inflate);
            frost.setScaleY(inflate);
            tint.setAlpha(0.49f + 0.51f * illumination);
        }

        // Rows follow the shape's centre, grow from 74% to full size and fade in with
        // illumination.
        float compression = 1f - 0.26f * (1f - value);
        rows.setTranslationX(anchorX - width * 0.5f);
        rows.setTranslationY(anchorY - height * 0.5f);
        rows.setScaleX(compression);
        rows.setScaleY(compression);
        rows.setAlpha(illumination);
    }

    /**
     * Animates from the current fraction, so a close that interrupts the opening reverses from
     * where it stands. A close lasts 182ms times the fraction, but at least 64ms. An open always
     * lasts 225ms.
     */
    private void play(boolean cancel) {
        boolean dismissing = closing;
        float originX = panel.getTranslationX();
        float originY = panel.getTranslationY();
        float excessX = panel.getScaleX() - 1f;
        float excessY = panel.getScaleY() - 1f;
        motion = ValueAnimator.ofFloat(fraction, dismissing ? 0f : 1f);
        motion.setInterpolator(dismissing ? CLOSE : OPEN);
        motion.setDuration(dismissing ? Math.max(64, Math.round(fraction * 182f)) : 225);
        motion.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            drawPhase(value);
            // While closing, any stretch or offset left by dragging is also unwound to zero. The
            // panel fades only in the last 5.5% of the time.
            if (dismissing) {
                float exit = 1f - animation.getAnimatedFraction();
                panel.setScaleX(1f + excessX * exit);
                panel.setScaleY(1f + excessY * exit);
                panel.setTranslationX(originX * exit);
                panel.setTranslationY(originY * exit);
                panel.setAlpha(ease(exit, 0f, 0.055f));
            }
        });
        motion.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                motion = null;
                if (dismissing) finishClose(cancel);
            }
        });
        motion.start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!reduced && !closing) play(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Once closing, every touch is swallowed, so no row can be tapped twice.
        return closing || super.dispatchTouchEvent(event);
    }

    @Override
    public void cancel() {
        close(true);
    }

    /**
     * Returns whether this call began the close. A second call, or one on a hidden dialog, returns
     * false.
     */
    boolean select() {
        if (closing || !isShowing()) return false;
        close(false);
        return true;
    }

    private void close(boolean cancel) {
        if (closing) return;
        closing = true;
        if (panel != null) stopMotion();
        // The close skips animation when nothing visible can animate: reduced mode, hidden dialog,
        // detached panel, or a shape already at 0.
        if (reduced || !isShowing() || panel == null || !panel.isAttachedToWindow() || fraction <= 0f) {
            finishClose(cancel);
            return;
        }
        play(cancel);
    }

    private void finishClose(boolean cancel) {
        // The super calls are needed here. Calling this.cancel would re-enter close, which returns
        // early once closing is set, so the dialog would never go away.
        if (cancel) super.cancel();
        else super.dismiss();
    }

    private void stopMotion() {
        if (motion != null) {
            // Listeners are removed before cancelling. Cancelling fires onAnimationEnd, which
            // would otherwise finish the close for an animation that was abandoned.
            motion.removeAllListeners();
            motion.cancel();
            motion = null;
        }
        if (frame != null) frame.stop();
    }

    @Override
    protected void onStop() {
        if (panel != null) stopMotion();
        super.onStop();
    }

    /**
     * Clips its children to the current rounded shape and draws a gradient rim along it. The
     * outline also places the elevation shadow.
     */
    private final class Pane extends FrameLayout {
        private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect shape = new Rect();
        private Path softwareClip;
        private float radius;

        Pane(int width, int height) {
            super(GlassDialog.this.getContext());
            rim.setStyle(Paint.Style.STROKE);
            rim.setStrokeWidth(Math.max(1f, density * 0.85f));
            rim.setShader(new LinearGradient(0, 0, width * 0.4f, height, dark
                    ? new int[]{0x99FFFFFF, 0x24FFFFFF, 0x50FFFFFF}
                    : new int[]{0xFAFFFFFF, 0x53FFFFFF, 0xD0FFFFFF}, null,
                    Shader.TileMode.CLAMP));
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(shape, radius);
                }
            });
            setClipToOutline(true);
            setElevation(density * 7f);
        }

        void shape(float x, float y, float width, float height, float radius) {
            shape.set(Math.round(x), Math.round(y),
                    Math.round(x + width), Math.round(y + height));
            this.radius = radius;
            // The outline refresh updates the clip and shadow, and invalidate redraws the rim.
            invalidateOutline();
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int save = canvas.save();
            // Outline clipping applies only to hardware rendering, so a software canvas clips by
            // path here instead.
            if (!canvas.isHardwareAccelerated()) {
                if (softwareClip == null) softwareClip = new Path();
                softwareClip.rewind();
                softwareClip.addRoundRect(shape.left, shape.top, shape.right,
                        shape.bottom, radius, radius, Path.Direction.CW);
                canvas.clipPath(softwareClip);
            }
            super.dispatchDraw(canvas);
            // The rim is inset by half its stroke so it stays inside the clipped shape.
            float inset = rim.getStrokeWidth() * 0.5f;
            canvas.drawRoundRect(shape.left + inset, shape.top + inset,
                    shape.right - inset, shape.bottom - inset,
                    radius - inset, radius - inset, rim);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Holds a one-time blurred snapshot of the host under the panel. It does not follow later
     * changes in the host.
     */
    private static final class Frost extends View {
        private final RenderNode backdrop = new RenderNode("LinkChoice.menu");
        private final GradientDrawable surface;

        Frost(View host, int menuX, int menuY, int width, int height, float density,
                GradientDrawable surface) {
            super(host.getContext());
            this.surface = surface;
            int[] location = new int[2];
            host.getLocationOnScreen(location);
            // The snapshot is taken at a third of the size, rounded up, and blurred by 3.8dp
            // before being drawn back at full size. Example: a 301px wide panel gives a 101px wide
            // node.
            int frostWidth = (width + 2) / 3;
            int frostHeight = (height + 2) / 3;
            backdrop.setPosition(0, 0, frostWidth, frostHeight);
            float sigma = density * 3.8f;
            backdrop.setRenderEffect(RenderEffect.createBlurEffect(sigma, sigma,
                    Shader.TileMode.CLAMP));
            Canvas canvas = backdrop.beginRecording();
            try {
                canvas.clipRect(0, 0, frostWidth, frostHeight);
                canvas.scale((float) frostWidth / width, (float) frostHeight / height);
                canvas.scale(1.055f, 1.055f, width * 0.5f, height * 0.5f);
                // The host is shifted so its area under the menu lands at the node's origin. It is
                // also enlarged by 5.5% about the centre.
                canvas.translate(location[0] - menuX, location[1] - menuY);
                host.draw(canvas);
            } finally {
                backdrop.endRecording();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (canvas.isHardwareAccelerated() && backdrop.hasDisplayList()) {
                int save = canvas.save();
                canvas.scale((float) getWidth() / backdrop.getWidth(),
                        (float) getHeight() / backdrop.getHeight());
                canvas.drawRenderNode(backdrop);
                canvas.restoreToCount(save);
            } else surface.setAlpha(0xF6);
        }

        @Override
        protected void onDetachedFromWindow() {
            backdrop.discardDisplayList();
            super.onDetachedFromWindow();
        }
    }

    private static final PathInterpolator OPEN = new PathInterpolator(0.22f, 0.24f, 0.23f, 1f);
    private static final PathInterpolator CLOSE = new PathInterpolator(0.35f, 0.12f, 0.55f, 1f);
}
