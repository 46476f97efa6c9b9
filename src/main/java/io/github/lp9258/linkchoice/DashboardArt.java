/*
 * Draws a dashboard's custom visuals: stroked line icons on a 24-unit grid, a round switch thumb,
 * a decorative interlocked-ring illustration, and a bottom tab dock with a sliding selection pill.
 * In the dock, selectTab animates position and stretch, and onDraw turns them into pill bounds. On
 * API 31 and up, Frost records the scene view behind the dock into a blurred RenderNode. On API 33
 * and up, Lens chains a runtime shader after that blur to bend the backdrop near the dock and pill
 * edges; it falls back to the plain blur if the shader throws. Without Frost, the dock surface
 * gets denser colors instead.
 */
package io.github.lp9258.linkchoice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;

final class DashboardArt {

    /**
     * Every constant has its own case in Glyph.onDraw; a new constant without a matching case
     * would draw nothing.
     */
    enum Icon {
        HOME, RULES, LAB, LINK, ARROW, PLUS, SHIELD, REFRESH, EDIT,
        SEARCH, NEXT, CLOSE, APPS, SETTINGS, COPY, CLOUD, HEART, POWER,
        GLOBE, MOON, EYE, DOCK, FEEDBACK
    }

    /**
     * Line icon view. Each case draws in a 24x24 design grid that onDraw scales to fit the padded
     * content box, so one set of coordinates serves every view size.
     */
    static class Glyph extends View {
        final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Icon icon;

        Glyph(Context c, Icon icon, int color) {
            super(c);
            this.icon = icon;
            pen.setColor(color);
            pen.setStyle(Paint.Style.STROKE);
            // The width is in grid units, so it scales with the icon: a 48-pixel content box gives
            // scale 2 and a 3.4-pixel stroke.
            pen.setStrokeWidth(1.7f);
            pen.setStrokeJoin(Paint.Join.ROUND);
            pen.setStrokeCap(Paint.Cap.ROUND);
            // The icons are decorative, so they are hidden from accessibility services.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            // Using the smaller padded side keeps the grid square, so icons never stretch.
            float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
            float scale = size / 24f;
            canvas.save();
            // Centres the scaled grid in the full view. For example, a 48x40 view with no padding
            // gives size 40 and scale 1.667, so the square is shifted 4 pixels right and 0 pixels
            // down.
            canvas.translate((getWidth() - 24f * scale) / 2f, (getHeight() - 24f * scale) / 2f);
            canvas.scale(scale, scale);
            switch (icon) {
                case HOME:
                    line(canvas, 3, 10, 12, 3, 21, 10, 21, 20, 15, 20, 15, 14, 9, 14, 9, 20, 3, 20, 3, 10);
                    break;
                case RULES:
                    line(canvas, 3, 6, 8, 6);
                    canvas.drawCircle(11, 6, 2.5f, pen);
                    line(canvas, 14, 6, 21, 6);
                    line(canvas, 3, 16, 13, 16);
                    canvas.drawCircle(16, 16, 2.5f, pen);
                    line(canvas, 19, 16, 21, 16);
                    break;
                case LAB:
                    line(canvas, 8, 3, 16, 3);
                    line(canvas, 9, 3, 9, 10, 3.8f, 18.8f, 5, 21, 19, 21, 20.2f, 18.8f, 15, 10, 15, 3);
                    line(canvas, 7, 15, 17, 15);
                    break;
                case LINK:
                    // Tilts the two rounded links about the grid centre; the restore at the end of
                    // onDraw undoes this rotation.
                    canvas.rotate(-40, 12, 12);
                    canvas.drawRoundRect(1, 8, 13, 16, 4, 4, pen);
                    canvas.drawRoundRect(11, 8, 23, 16, 4, 4, pen);
                    break;
                case ARROW:
                    line(canvas, 7, 17, 17, 7);
                    line(canvas, 7, 7, 17, 7, 17, 17);
                    break;
                case PLUS:
                    line(canvas, 4, 12, 20, 12);
                    line(canvas, 12, 4, 12, 20);
                    break;
                case SHIELD:
                    line(canvas, 12, 2, 21, 6, 20, 14, 17, 18, 12, 22, 7, 18, 4, 14, 3, 6, 12, 2);
                    line(canvas, 8, 12, 11, 15, 16, 9);
                    break;
                case REFRESH:
                    canvas.drawArc(4, 4, 20, 20, 0, 300, false, pen);
                    line(canvas, 20, 3, 20, 8, 15, 8);
                    break;
                case EDIT:
                    line(canvas, 4, 20, 6, 14, 16, 4, 20, 8, 10, 18, 4, 20);
                    break;
                case SEARCH:
                    canvas.drawCircle(10.5f, 10.5f, 6.8f, pen);
                    line(canvas, 15.5f, 15.5f, 21, 21);
                    break;
                case NEXT:
                    line(canvas, 9, 6, 15, 12, 9, 18);
                    break;
                case CLOSE:
                    line(canvas, 6, 6, 18, 18);
                    line(canvas, 18, 6, 6, 18);
                    break;
                case APPS:
                    // x and y each take only the values 3 and 14, giving a 2x2 grid of 7-unit
                    // squares with a 4-unit gap.
                    for (int x = 3; x <= 14; x += 11)
                        for (int y = 3; y <= 14; y += 11) canvas.drawRoundRect(x, y, x + 7, y + 7, 2, 2, pen);
                    break;
                case SETTINGS:
                    canvas.drawCircle(12, 12, 3.1f, pen);
                    Path gear = new Path();
                    // Places 32 vertices every pi/16 radians, offset by half a step. Because i % 4
                    // < 2 alternates two outer points at radius 10 with two inner points at 8.15,
                    // the outline forms 8 teeth.
                    for (int i = 0; i < 32; i++) {
                        double angle = (i + 0.5d) * Math.PI / 16d;
                        float radius = i % 4 < 2 ? 10f : 8.15f;
                        float x = 12f + (float) Math.cos(angle) * radius;
                        float y = 12f + (float) Math.sin(angle) * radius;
                        if (i == 0) gear.moveTo(x, y);
                        else gear.lineTo(x, y);
                    }
                    gear.close();
                    canvas.drawPath(gear, pen);
                    break;
                case COPY:
                    canvas.drawRoundRect(8, 7, 20, 21, 3, 3, pen);
                    line(canvas, 5, 16, 3, 15, 3, 5, 5, 3, 14, 3, 15, 4);
                    break;
                case CLOUD:
                    Path cloud = new Path();
                    cloud.moveTo(7, 18);
                    cloud.cubicTo(-2, 18, 1, 8, 6, 9);
                    cloud.cubicTo(7, 1, 18, 1, 18, 9);
                    cloud.cubicTo(25, 10, 23, 18, 17, 18);
                    canvas.drawPath(cloud, pen);
                    line(canvas, 12, 11, 12, 21);
                    line(canvas, 8, 17, 12, 21, 16, 17);
                    break;
                case HEART:
                    Path heart = new Path();
                    heart.moveTo(12, 21);
                    heart.cubicTo(-7, 8, 6, -1, 12, 7);
                    heart.cubicTo(18, -1, 31, 8, 12, 21);
                    canvas.drawPath(heart, pen);
                    break;
                case POWER:
                    canvas.drawRoundRect(2, 6, 20, 18, 3, 3, pen);
                    line(canvas, 22, 10, 22, 14);
                    line(canvas, 12, 8, 9, 12, 13, 12, 10, 16);
                    break;
                case GLOBE:
                    canvas.drawCircle(12, 12, 9.5f, pen);
                    canvas.drawOval(8, 2.5f, 16, 21.5f, pen);
                    line(canvas, 3, 12, 21, 12);
                    break;
                case MOON:
                    Path moon = new Path();
                    moon.moveTo(10, 3);
                    moon.cubicTo(0, 6, 2, 22, 14, 21);
                    moon.quadTo(20, 20, 21, 14);
                    moon.cubicTo(14, 17, 7, 10, 10, 3);
                    canvas.drawPath(moon, pen);
                    break;
                case EYE:
                    Path eye = new Path();
                    eye.moveTo(2, 12);
                    eye.quadTo(12, -2, 22, 12);
                    eye.quadTo(12, 26, 2, 12);
                    canvas.drawPath(eye, pen);
                    canvas.drawCircle(12, 12, 3, pen);
                    break;
                case DOCK:
                    canvas.drawRoundRect(2, 6, 22, 18, 6, 6, pen);
                    canvas.drawCircle(8, 12, 2.6f, pen);
                    line(canvas, 14, 12, 17, 12);
                    break;
                case FEEDBACK:
                    Path speech = new Path();
                    speech.moveTo(7, 4);
                    speech.lineTo(17, 4);
                    speech.quadTo(21, 4, 21, 8);
                    speech.lineTo(21, 14);
                    speech.quadTo(21, 18, 17, 18);
                    speech.lineTo(10, 18);
                    speech.lineTo(5, 21);
                    speech.lineTo(5, 17.5f);
                    speech.quadTo(3, 17, 3, 14);
                    speech.lineTo(3, 8);
                    speech.quadTo(3, 4, 7, 4);
                    canvas.drawPath(speech, pen);
                    line(canvas, 8, 9, 16, 9);
                    line(canvas, 8, 13, 13, 13);
                    break;
            }
            // Pairs with the save above, so the translate, scale and any LINK rotation do not leak
            // into the rest of the view's drawing.
            canvas.restore();
        }

        /**
         * Points are x,y pairs, so the array must hold an even number of at least two values. The
         * first pair starts the path and each later pair adds a straight segment. The path stays
         * open unless the last pair repeats the first, as HOME and SHIELD do.
         */
        private void line(Canvas canvas, float... points) {
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
            canvas.drawPath(path, pen);
        }
    }

    /**
     * Switch thumb drawable: a white disc whose radius is 0.39 of the smaller bounds side, leaving
     * a margin inside the thumb area. Its intrinsic size is the size passed in.
     */
    static final class SwitchThumb extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;

        SwitchThumb(int size) {
            this.size = size;
            paint.setColor(0xFFFFFFFF);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) * 0.39f, paint);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        /**
         * Reported as translucent because the disc leaves the corners of its bounds transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
    }

    /**
     * Decorative illustration anchored to the top-right of the view: a soft halo, a fan of faint
     * curves, and three ring layers.
     */
    static final class Links extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path wave = new Path();
        private final LinearGradient glass;
        private final RadialGradient halo;

        Links(Context c, int themeIndex) {
            super(c);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int accent = Palette.NIGHT[themeIndex];
            // Coordinates are in the design units used after the scale in onDraw, so the gradient
            // spans the rings. The AND with 0x99ffffff keeps the accent hue and lowers an opaque
            // accent's alpha to 0x99.
            glass = new LinearGradient(-52, -19, 45, 23,
                    new int[]{0xffffffff, accent, accent & 0x99ffffff, Palette.mix(accent, 0xffffffff, .35f), 0xffffffff},
                    null, Shader.TileMode.CLAMP);
            // Fades from the accent at alpha 0x54, for an opaque accent, to the same hue at zero
            // alpha, so the halo edge does not darken toward black.
            halo = new RadialGradient(0, 0, 102, accent & 0x54ffffff, accent & 0x00ffffff, Shader.TileMode.CLAMP);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Width takes the full spec size. resolveSize(0, ...) yields 0 for UNSPECIFIED and
            // AT_MOST specs, so the view only gets height from an EXACTLY spec.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), resolveSize(0, heightSpec));
        }

        @Override protected void onDraw(Canvas canvas) {
            // The layout is designed for a 330-unit width and capped at 1.2 times the density. For
            // example, at width 1080 and density 3, 1080/330 = 3.27 stays under the 3.6 cap.
            float scale = Math.min(getWidth() / 330f, getResources().getDisplayMetrics().density * 1.2f);
            canvas.save();
            // The origin sits 63 design units from the right edge and at the smaller of 49 units
            // or 26.8% of the height down.
            canvas.translate(getWidth() - 63f * scale, Math.min(49f * scale, getHeight() * .268f));
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(halo);
            canvas.drawCircle(0, 0, 102f, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            // Draws 19 thin, faint strokes. Their start, control and end points shift per index,
            // so the curves fan out beneath the rings.
            for (int i = 0; i < 19; i++) {
                wave.rewind();
                wave.moveTo(-260f, 110 + i * 3);
                wave.cubicTo(-110f, 72 + i * 4, 7f, 126 - i * 3, 90f, -50 + i * 2);
                paint.setColor(0x20cdffee);
                paint.setStrokeWidth(.55f);
                canvas.drawPath(wave, paint);
            }
            // Shrinks the rings to 81% and tilts them by -42 degrees around the halo centre.
            canvas.scale(.81f, .81f);
            canvas.rotate(-42f);
            paint.setStyle(Paint.Style.STROKE);
            // Layers 0 and 2 are the left ring at x -18, and layer 1 is the right ring at x +18.
            // Layer 2 redraws the left ring through a small clip window, so that segment is
            // painted over the right ring. This makes the rings appear interlocked.
            for (int layer = 0; layer < 3; layer++) {
                canvas.save();
                float tx = layer == 1 ? 18f : -18f;
                if (layer == 2) canvas.clipRect(-16f, -22f, 18f, 1f);
                // Each ring is built from four strokes: a dark band offset 2 units down as a
                // shadow, the glass-gradient band, a thin outer outline and a thin inner outline.
                paint.setStrokeWidth(10f);
                paint.setColor(0x401b705f);
                canvas.drawRoundRect(tx - 26, -13f, tx + 26, 17f, 15f, 15f, paint);
                paint.setStrokeWidth(9f);
                paint.setColor(0xffffffff);
                paint.setShader(glass);
                canvas.drawRoundRect(tx - 26, -15f, tx + 26, 15f, 15f, 15f, paint);
                paint.setShader(null);
                paint.setStrokeWidth(1f);
                paint.setColor(0xc2ffffff);
                canvas.drawRoundRect(tx - 30, -19f, tx + 30, 19f, 19f, 19f, paint);
                paint.setColor(0x75e5fff4);
                canvas.drawRoundRect(tx - 22, -11f, tx + 22, 11f, 11f, 11f, paint);
                canvas.restore();
            }
            canvas.restore();
        }
    }

    /**
     * Bottom tab bar. Children are equal-width tabs, and onDraw paints the surface, rim and
     * selection pill behind them.
     */
    static final class Dock extends LinearLayout {
        private final View scene;
        private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GradientDrawable surface;
        private final GradientDrawable selection;
        private final float density;
        private final boolean dark;
        private final Frost frost;
        /**
         * position is the fractional tab index of the pill's left edge. stretch widens the pill by
         * that many tab widths on each side while it slides.
         */
        private float position;
        private float stretch;
        private boolean floating = true;
        private ValueAnimator motion;

        /**
         * Holds the RenderNode and blur reused every frame, plus an optional Lens. While a lens is
         * active, the node's effect is the lens chain; otherwise it is the plain blur.
         */
        private static final class Frost {
            final RenderNode node = new RenderNode("LinkChoice glass");
            final RenderEffect blur;
            Lens lens;

            Frost(float density) {
                // The blur radius is 5.2 dp, for example 15.6 pixels at density 3.
                float blurRadius = density * 5.2f;
                blur = RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP);
                node.setRenderEffect(blur);
                // RuntimeShader needs API 33. If building the lens throws, lens stays null and the
                // node keeps the plain blur.
                if (Build.VERSION.SDK_INT >= 33) try {
                    lens = new Lens(blur, node);
                } catch (RuntimeException e) {
                    lens = null;
                }
            }

            void draw(Canvas canvas, View scene, View dock, int left, int right, int height) {
                // Sizes the node to the dock so the recorded backdrop and the shader's extent
                // uniform share one coordinate space.
                node.setPosition(0, 0, dock.getWidth(), dock.getHeight());
                if (Build.VERSION.SDK_INT >= 33 && lens != null) try {
                    lens.update(dock.getWidth(), dock.getHeight(), left, right, height);
                } catch (RuntimeException e) {
                    // Fall back to the plain blur if the shader effect fails.
                    lens = null;
                    node.setRenderEffect(blur);
                }
                Canvas recording = node.beginRecording();
                try {
                    // Shifts by the difference between the two views' left and top edges and by
                    // the scene's scroll, so the part of the scene behind the dock lands at the
                    // node origin.
                    recording.translate(scene.getLeft() - dock.getLeft() - scene.getScrollX(), scene.getTop() - dock.getTop() - scene.getScrollY());
                    scene.draw(recording);
                } finally {
                    // Ending in finally keeps the node out of the recording state even if
                    // scene.draw throws.
                    node.endRecording();
                }
                // The node's render effect (blur alone, or blur then lens) is applied when the
                // node is drawn here.
                canvas.drawRenderNode(node);
            }
        }

        // Bends the blurred backdrop near the dock and pill edges and adds a highlight.
        private static final class Lens {
            /**
             * For a point, lensAt returns the unit direction from the nearest point on a capsule's
             * centre segment, plus the distance over the capsule radius. Near the outer dock edge
             * (from 0.53 of the radius) and near the pill rim, the sample point is pulled inward,
             * bending the backdrop. Light from the upper left then mixes in up to 82% white.
             */
            final RuntimeShader shader = new RuntimeShader(
                    "uniform shader scene; uniform float2 extent; uniform float3 pill; "
                            + "float3 lensAt(float2 p, float2 halfSize) { float r=halfSize.y; float w=max(0.0, halfSize.x-r); "
                            + "float2 n=p-float2(clamp(p.x,-w,w),0); float d=length(n); "
                            + "return float3(n/max(d,1.0),d/max(r,1.0)); } "
                            + "half4 main(float2 p) { float2 q=p-extent*0.5; float3 outer=lensAt(q,extent*.5); "
                            + "float3 inner=lensAt(float2(p.x-pill.x,q.y),pill.yz); "
                            + "float e=smoothstep(0.53,1.0,outer.z); "
                            + "float f=smoothstep(0.42,1.0,inner.z)*(1.0-smoothstep(0.99,1.08,inner.z)); "
                            + "float2 uv=p-extent.y*(outer.xy*e*e*.165+inner.xy*f*f*.15); "
                            + "half4 col=scene.eval(clamp(uv,float2(0),extent-float2(1))); "
                            + "float2 light=float2(-.59,-.8); "
                            + "float shine=pow(e,3.0)*max(0.0,dot(outer.xy,light))*.66 + pow(f,3.0)*max(0.0,dot(inner.xy,light))*.65; "
                            + "return mix(col,half4(1.0),half(min(shine,.82))); }");
            final RenderEffect blur;
            final RenderNode node;
            int width, height;
            /**
             * The last inputs are cached so update rebuilds the effect only when the dock size or
             * pill bounds change.
             */
            int lastLeft, lastRight, lastHeight;

            Lens(RenderEffect blur, RenderNode node) {
                this.blur = blur;
                this.node = node;
            }

            void update(int dockWidth, int dockHeight, int indicatorLeft, int indicatorRight, int indicatorHeight) {
                if (width == dockWidth && height == dockHeight && lastLeft == indicatorLeft && lastRight == indicatorRight
                        && lastHeight == indicatorHeight) return;
                width = dockWidth;
                height = dockHeight;
                lastLeft = indicatorLeft;
                lastRight = indicatorRight;
                lastHeight = indicatorHeight;
                shader.setFloatUniform("extent", dockWidth, dockHeight);
                // Sets the pill uniform to its centre x, half width and half height, matching the
                // halfSize argument that lensAt expects.
                shader.setFloatUniform("pill", (indicatorLeft + indicatorRight) * .5f, (indicatorRight - indicatorLeft) * .5f, indicatorHeight * .5f);
                // A chain effect applies its inner effect first, so the blur runs before the lens
                // samples the scene.
                node.setRenderEffect(RenderEffect.createChainEffect(RenderEffect.createRuntimeShaderEffect(shader, "scene"), blur));
            }
        }

        Dock(Context c, View scene, boolean dark, int cornerRadius) {
            super(c);
            this.scene = scene;
            this.dark = dark;
            density = c.getResources().getDisplayMetrics().density;
            // LinearLayout skips onDraw by default; without this line the surface, rim and pill
            // would not be painted.
            setWillNotDraw(false);
            GradientDrawable base = new GradientDrawable();
            base.setCornerRadius(cornerRadius);
            base.setColor(dark ? 0x11161b22 : 0x0affffff);
            setBackground(base);
            // Clipping to the rounded background outline keeps the frosted backdrop and children
            // inside the dock's corners.
            setClipToOutline(true);
            setElevation(13f * density);
            if (Build.VERSION.SDK_INT >= 28) {
                setOutlineAmbientShadowColor(dark ? 0xff000000 : 0xff45505b);
                setOutlineSpotShadowColor(dark ? 0xff000000 : 0xff556977);
            }
            surface = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, dark
                    ? new int[]{0x96343a44, 0x85161b23, 0xa5222730}
                    : new int[]{0xa8ffffff, 0x61f7f9fc, 0x93f9fbff});
            surface.setCornerRadius(cornerRadius);
            selection = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, dark
                    ? new int[]{0x63576269, 0x3f75818d, 0x675e676f}
                    : new int[]{0x4d88959f, 0x2f939fa6, 0x4fa7b2b8});
            selection.setCornerRadius(cornerRadius);
            // RenderEffect needs API 31. Without Frost there is no blurred backdrop, so the
            // surface switches to more opaque two-stop colors.
            frost = Build.VERSION.SDK_INT >= 31 ? new Frost(density) : null;
            if (frost == null) surface.setColors(dark
                    ? new int[]{0xf02b3139, 0xe21b2028}
                    : new int[]{0xebffffff, 0xddeef2f7});
            rim.setStyle(Paint.Style.STROKE);
        }

        /**
         * Non-floating mode drops elevation, clipping and the rounded background for a flat opaque
         * bar; onDraw then only draws a 1-pixel top divider.
         */
        void setFloating(boolean floating) {
            this.floating = floating;
            if (!floating) {
                setElevation(0f);
                setClipToOutline(false);
                setBackgroundColor(dark ? 0xff1d2228 : 0xffffffff);
            }
        }

        /**
         * Any running slide is cancelled first, so position continues from wherever it stopped.
         * The pill jumps without animating when the dock is not laid out yet, the index is
         * unchanged, or system animations are off.
         */
        void selectTab(int index) {
            if (motion != null) motion.cancel();
            stretch = 0;
            if (!isLaidOut() || position == index || !ValueAnimator.areAnimatorsEnabled()) {
                position = index;
                invalidate();
                return;
            }
            motion = ValueAnimator.ofFloat(position, index);
            motion.setDuration(320);
            motion.setInterpolator(new PathInterpolator(.2f, .75f, .24f, 1f));
            motion.addUpdateListener(animation -> {
                position = (float) animation.getAnimatedValue();
                // Stretch follows a sine curve over the animation, peaking at 0.105 tab widths per
                // side at the midpoint. At that point the pill is 1.21 tabs wide, and it returns
                // to exactly one tab at both ends.
                stretch = (float) Math.sin(animation.getAnimatedFraction() * Math.PI) * .105f;
                invalidate();
            });
            motion.start();
        }

        @Override protected void onDetachedFromWindow() {
            // Cancelling here stops the listener from invalidating a view that is no longer
            // attached.
            if (motion != null) motion.cancel();
            super.onDetachedFromWindow();
        }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The rim gradient spans the view height, so it is rebuilt on each size change and
            // skipped while either side is zero.
            if (w == 0 || h == 0) return;
            rim.setShader(new LinearGradient(0, 0, 0, h,
                    dark ? new int[]{0xa2ffffff, 0x26ffffff, 0x174b5565, 0x66b6c2ca}
                            : new int[]{0xffffffff, 0xb6ffffff, 0x30657080, 0xeaffffff},
                    new float[]{0f, .20f, .72f, 1f}, Shader.TileMode.CLAMP));
        }

        @Override protected void onDraw(Canvas canvas) {
            if (!floating) {
                Paint line = new Paint();
                line.setColor(dark ? 0xff30363c : 0xffe4e7eb);
                canvas.drawRect(0, 0, getWidth(), 1, line);
                return;
            }
            if (getChildCount() == 0) return;
            // Each child gets an equal share of the padded width. For example, width 400 with 20
            // padding per side and 4 children gives tab 90; position 1.5 with no stretch gives
            // left 155 and right 245.
            float tab = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / getChildCount();
            int left = getPaddingLeft() + Math.round((position - stretch) * tab);
            int right = getPaddingLeft() + Math.round((position + 1f + stretch) * tab);
            int pillTop = getPaddingTop();
            int pillBottom = getHeight() - getPaddingBottom();
            // drawRenderNode requires a hardware-accelerated canvas; on a software canvas only the
            // surface colors show.
            if (Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated() && frost != null)
                frost.draw(canvas, scene, this, left, right, pillBottom - pillTop);
            // The surface is drawn over the frosted backdrop, and its translucent colors let the
            // blur show through.
            surface.setBounds(0, 0, getWidth(), getHeight());
            surface.draw(canvas);
            float inset = density * .7f;
            // Setting the corner to half the height minus the inset makes the rim a full capsule
            // whatever cornerRadius was passed. The inset keeps the stroke inside the outline
            // clip.
            float corner = getHeight() / 2f - inset;
            rim.setStrokeWidth(inset * 2f);
            canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset, corner, corner, rim);
            selection.setBounds(left, pillTop, right, pillBottom);
            selection.draw(canvas);
            float pillCorner = (pillBottom - pillTop) / 2f;
            rim.setStrokeWidth(density);
            // The pill rim is drawn at reduced alpha, then reset to 255 because the same rim paint
            // draws the outer rim at full alpha on the next frame.
            rim.setAlpha(195);
            canvas.drawRoundRect(left, pillTop, right, pillBottom, pillCorner, pillCorner, rim);
            rim.setAlpha(255);
        }
    }
}
