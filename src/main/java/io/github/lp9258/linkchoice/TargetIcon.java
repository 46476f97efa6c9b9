/*
 * Turns an installed package's icon into small images. make renders the icon, compresses it to
 * WebP and returns it as Base64 text, caching the text by package and APK path. get turns such
 * text back into a drawable after checking its size. local renders the icon for direct display,
 * and letter draws a coloured rounded tile with the label's first character. Every path except
 * letter returns null when visible finds the rendered pixels nearly transparent.
 */
package io.github.lp9258.linkchoice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

final class TargetIcon {
    static final int BUDGET = 144 * 1024;
    /**
     * Holds up to 64 encoded icons. The key includes sourceDir, so an install at a new path misses
     * the cache. Null results are never stored, so a failing package is retried on every call.
     */
    private static final LruCache<String, String> cache = new LruCache<>(64);

    static String make(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            String key = packageName + "@" + info.sourceDir;
            String cached = cache.get(key);
            if (cached != null) return cached;
            Drawable drawable = info.loadIcon(context.getPackageManager()).mutate();
            // Tries 80 pixels first, then 48. The first WebP of at most 12288 bytes wins, which
            // keeps the Base64 text within 16384 characters (12288 × 4 / 3), the limit get
            // enforces. If both sizes are too large, the loop ends and null is returned.
            for (int size : new int[]{80, 48}) {
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, size, size);
                drawable.draw(new Canvas(bitmap));
                // A transparent rendering returns null at once, without trying the smaller size.
                if (!visible(bitmap)) return null;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (bitmap.compress(Bitmap.CompressFormat.WEBP, 94, output)
                        && output.size() <= 12288) {
                    String encoded = Base64.encodeToString(output.toByteArray(),
                            Base64.NO_WRAP);
                    cache.put(key, encoded);
                    return encoded;
                }
            }
        } catch (Exception ignored) {
        }
        // Also reached when getApplicationInfo throws for a package that is not installed.
        return null;
    }

    // Target packages can throw arbitrary runtime exceptions from package resources.
    static Drawable local(Context context, ApplicationInfo info) {
        try {
            Drawable drawable = info.loadIcon(context.getPackageManager()).mutate();
            Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, 80, 80);
            drawable.draw(new Canvas(bitmap));
            return visible(bitmap) ? new BitmapDrawable(context.getResources(), bitmap) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns true at the first pixel with alpha above 32 of 255, so a fully transparent icon
     * gives false. All pixels are copied into one array first: 6400 ints for 80×80.
     */
    private static boolean visible(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) if ((pixel >>> 24) > 32) return true;
        return false;
    }

    static Drawable letter(Context context, String label) {
        label = label == null ? "" : label.trim();
        // Takes the first code point rather than the first char, so a surrogate pair stays whole.
        // A null or blank label shows the arrow instead.
        String first = label.isEmpty() ? "↗" : label.substring(0, label.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // floorMod keeps the index non-negative for negative hash codes; for example, hash −1 with
        // five colours picks index 4. The same label always gets the same colour.
        paint.setColor(Palette.DAY[Math.floorMod(label.hashCode(), Palette.DAY.length)]);
        canvas.drawRoundRect(0, 0, 80, 80, 22, 22, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(45f);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline to
        // where the glyph's box is centred at 40.
        float y = 40f - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(first, 40f, y, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    static Drawable get(Context context, String encoded) {
        if (encoded == null || encoded.isEmpty() || encoded.length() > 16384) return null;
        try {
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the header without allocating pixels, so an oversized
            // image is rejected cheaply.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // Reject impossible image headers before decoding the pixels.
            if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 80 || bounds.outHeight > 80) {
                return null;
            }
            // The full decode can still return null for corrupt data, which the next check
            // handles.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            return bitmap == null || !visible(bitmap)
                    ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
