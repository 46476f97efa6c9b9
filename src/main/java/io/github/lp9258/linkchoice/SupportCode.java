/*
 * Describes two bundled PNG assets, each with a package name and a square crop area. preview
 * decodes only that square for display. chooseDocument asks the user where to save, using a
 * request code per constant. save copies the whole asset to the chosen Uri, or, when none is
 * given, into a pending MediaStore image under Pictures/LinkChoice that is published once the copy
 * succeeds.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

enum SupportCode {
    WECHAT("wechat", "com.tencent.mm", 290, 438, 698),
    ALIPAY("alipay", "com.eg.android.AlipayGphone", 287, 753, 606);

    /**
     * Base request code; each constant adds its ordinal, so WECHAT uses 3100 and ALIPAY 3101, and
     * a result handler can subtract 3100 to find the constant.
     */
    static final int CREATE_FILE = 3100;
    final String name;
    final String pkg;
    /**
     * Square crop in asset pixels: right and bottom are left and top plus size, so WECHAT gives
     * Rect(290, 438, 988, 1136).
     */
    private final Rect preview;

    SupportCode(String name, String pkg, int left, int top, int size) {
        this.name = name;
        this.pkg = pkg;
        preview = new Rect(left, top, left + size, top + size);
    }

    String label() {
        return this == WECHAT
                ? RuleBook.t("微信支付", "WeChat Pay")
                : RuleBook.t("支付宝", "Alipay");
    }

    /**
     * For ALIPAY the app name is the same text as label.
     */
    String app() {
        return this == WECHAT
                ? RuleBook.t("微信", "WeChat")
                : label();
    }

    /**
     * The caller must close the returned stream.
     */
    private InputStream original(Context context) throws IOException {
        return context.getAssets().open("support/" + name + ".png");
    }

    Bitmap preview(Context context) throws IOException {
        try (InputStream input = original(context)) {
            // Region decoding reads only the crop area instead of the whole image; a null decoder
            // or region becomes IOException, and the decoder is recycled either way.
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(input, false);
            if (decoder == null) throw new IOException();
            try {
                Bitmap region = decoder.decodeRegion(preview, null);
                if (region == null) throw new IOException();
                return region;
            } finally {
                decoder.recycle();
            }
        }
    }

    private String filename() {
        return "LinkChoice-" + name + ".png";
    }

    void chooseDocument(Activity activity) {
        activity.startActivityForResult(
                new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/png")
                        .putExtra(Intent.EXTRA_TITLE, filename()),
                CREATE_FILE + ordinal());
    }

    void save(ContentResolver resolver, Context context, Uri destination) throws IOException {
        if (destination != null) {
            write(resolver, context, destination);
            return;
        }
        // Without a destination the MediaStore path is used, and it needs the RELATIVE_PATH and
        // IS_PENDING columns, which exist from API 29.
        if (Build.VERSION.SDK_INT < 29) throw new IOException();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/LinkChoice");
        // IS_PENDING 1 keeps the new row hidden from other apps until the copy is done.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri row = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (row == null) throw new IOException();
        try {
            write(resolver, context, row);
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Publishing must update exactly one row; otherwise the row is deleted like on any
            // other failure.
            if (resolver.update(row, values, null, null) != 1) throw new IOException();
        } catch (IOException | RuntimeException e) {
            try {
                // Errors during cleanup are ignored so the first failure is the one rethrown.
                resolver.delete(row, null, null);
            } catch (RuntimeException ignored) {
            }
            throw e;
        }
    }

    private void write(ContentResolver resolver, Context context, Uri destination)
            throws IOException {
        try (InputStream input = original(context);
             OutputStream output = resolver.openOutputStream(destination, "w")) {
            // A null stream from the resolver becomes IOException; the PNG bytes are copied
            // unchanged in 16 KiB chunks.
            if (output == null) throw new IOException();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }
}
