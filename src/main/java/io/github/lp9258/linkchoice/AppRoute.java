/*
 * Builds and launches the route to a target app for a link. find turns a rule into a deep-link
 * intent, a launcher intent, a display name and an icon, and returns null when neither intent can
 * be made; preview can skip that work when the rule carries its own label and a cached thumbnail.
 * open resolves short links on a background thread and keeps one pending token per activity in a
 * shared map, so only the latest request launches. launch then tries the resolved web URI, then
 * the deep link, then the launcher.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class AppRoute {
    final String label;
    final String name;
    final Drawable icon;
    /**
     * Deep-link intent pinned to the target; null when only the launcher can be used.
     */
    private final Intent intent;
    /**
     * Launcher intent, used when the deep link is absent or fails.
     */
    private final Intent launcher;
    private final String pkg;
    /**
     * Link text handed to CopyJump.writeFallback before the launcher opens.
     */
    private final String payload;
    private final Uri url;
    /**
     * Holds one token per activity that marks its latest short-link lookup; weak keys let a
     * finished activity drop out of the map.
     */
    private static final Map<Activity, Object> pending = new WeakHashMap<>();

    private AppRoute(Intent deep, Intent fallback, String url, String targetName, Drawable targetIcon, String packageName, Uri redirectedUrl) {
        name = targetName;
        pkg = packageName;
        this.url = redirectedUrl;
        intent = deep;
        launcher = fallback;
        payload = url;
        // A route with no deep link opens the app through its launcher, hence the copy-and-open
        // label.
        label = deep == null ? RuleBook.t("复制并打开 ", "Copy and open ") + name : RuleBook.t("用 " + name + " 打开", "Open in " + name);
        icon = targetIcon;
    }

    /**
     * Returns true only if a lookup was waiting; that lookup's result is then ignored because its
     * token no longer matches.
     */
    static boolean cancelPending(Activity host) {
        return pending.remove(host) != null;
    }

    void open(Activity host, boolean browser) { open(host, browser, complete -> {}); }

    void open(Activity host, boolean browser, Consumer<Boolean> completed) {
        // Runs on the UI thread. A failed launch shows a toast and reports false; a successful one
        // reports true.
        Consumer<Uri> started = resolved -> {
            if (host.isDestroyed() || host.isFinishing()) return;
            try { launch(host, browser, resolved); } catch (RuntimeException ignored) {
                Toast.makeText(host, RuleBook.t("未能启动目标应用", "Cannot open app"),
                    Toast.LENGTH_SHORT).show();
                completed.accept(false);
                return;
            }
            completed.accept(true);
        };
        // Drops any earlier lookup for this activity, so a second tap replaces the first.
        cancelPending(host);
        // Links that are not short links resolve at once, without a thread.
        if (!NativeLinks.shortLink(pkg, url)) { started.accept(NativeLinks.target(pkg, url)); return; }
        // A fresh object serves as the token; comparing by identity tells this request apart from
        // later ones.
        Object request = new Object();
        pending.put(host, request);
        new Thread(() -> {
            Uri resolved = NativeLinks.resolve(pkg, url);
            host.runOnUiThread(() -> {
                // Ignores the result if another open or cancelPending has replaced or cleared this
                // token in the meantime.
                if (pending.get(host) != request) return;
                pending.remove(host);
                started.accept(resolved);
            });
        }, "LinkChoice short link").start();
    }

    /**
     * Tries the resolved web URI in the target package, then the deep link, then the launcher; a
     * failed step falls through to the next one.
     */
    private void launch(Activity host, boolean browser, Uri resolvedWeb) {
        if (resolvedWeb != null) {
            try {
                BrowserActivity.openSelected(host, new Intent(Intent.ACTION_VIEW, resolvedWeb).setPackage(pkg));
                return;
            } catch (RuntimeException ignored) { }
        }
        if (intent != null) {
            try {
                BrowserActivity.openSelected(host, intent);
                return;
            } catch (ActivityNotFoundException | SecurityException failed) {
                // With no launcher to fall back on, the deep-link failure propagates to open,
                // which reports it.
                if (launcher == null) throw failed;
            }
        }
        // In browser mode the link is not written out before the launcher opens.
        if (!browser) CopyJump.writeFallback(host, payload);
        BrowserActivity.openSelected(host, launcher);
    }

    /**
     * When the rule has a non-empty label and a cached thumbnail, returns a display-only route
     * with no intents and no package lookup.
     */
    static AppRoute preview(Context host, String rawUrl, Uri uri, RuleBook.Rule rule) {
        if (rule.label != null && !rule.label.isEmpty() && rule.thumbnail != null) {
            Drawable cached = TargetIcon.get(host, rule.thumbnail);
            if (cached != null) return new AppRoute(null, null, null, rule.label, cached, rule.pkg, null);
        }
        return find(host, rawUrl, uri, rule);
    }

    PendingIntent islandAction(Activity host, String request) {
        if (NativeLinks.shortLink(pkg, url)) {
            // Short links are sent back to BrowserActivity with the grant and the package, so they
            // are resolved when the action fires.
            Intent island = new Intent("io.github.lp9258.linkchoice.SHORT", url)
                .setClassName("io.github.lp9258.linkchoice", BrowserActivity.class.getName())
                .putExtra("grant", request).putExtra("pkg", pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request's hash serves as the request code, so actions for different requests
            // don't replace each other.
            return PendingIntent.getActivity(host, request.hashCode(), island,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }
        Intent target = intent;
        Uri deep = NativeLinks.target(pkg, url);
        // A known deep URI is pinned to its exact activity and takes precedence over the stored
        // intent.
        if (deep != null) {
            Intent exact = resolved(host.getPackageManager(),
                new Intent(Intent.ACTION_VIEW, deep).setPackage(pkg));
            if (exact != null) target = exact;
        }
        // Only an intent pinned to a component in the target package is wrapped; otherwise no
        // action is offered.
        if (target == null || target.getComponent() == null
            || !pkg.equals(target.getComponent().getPackageName())) return null;
        // Both kinds of action are one-shot and immutable.
        return PendingIntent.getActivity(host, 150, new Intent(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    static AppRoute find(Context host, String rawUrl, Uri uri, RuleBook.Rule rule) {
        // A missing rule, or a rule pointing at this app itself, gives no route.
        if (rule == null || rule.pkg.equals(host.getPackageName())) return null;
        PackageManager manager = host.getPackageManager();
        // The name starts as the rule's label or package and is replaced by the installed app's
        // label when that loads.
        String targetName = rule.label == null || rule.label.isEmpty() ? rule.pkg : rule.label;
        Drawable targetIcon = TargetIcon.get(host, rule.thumbnail);
        try {
            ApplicationInfo target = manager.getApplicationInfo(rule.pkg, 0);
            // A disabled app gives no route.
            if (!target.enabled) return null;
            try { targetName = target.loadLabel(manager).toString(); } catch (RuntimeException ignored) { }
            if (targetIcon == null) targetIcon = TargetIcon.local(host, target);
        } catch (PackageManager.NameNotFoundException | RuntimeException missing) {
            // An app that isn't found can still be routed, but only through the launcher component
            // the rule names.
            if (rule.launcher == null || rule.launcher.isEmpty()) return null;
        }
        // As a last resort, a letter icon is built from the name.
        if (targetIcon == null) targetIcon = TargetIcon.letter(host, targetName);
        Intent deep = null;
        if (uri != null) {
            // Prefers an activity that accepts BROWSABLE links, then falls back to any VIEW
            // handler in the package.
            deep = resolved(manager, new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(rule.pkg));
            if (deep == null) {
                deep = resolved(manager, new Intent(Intent.ACTION_VIEW, uri).setPackage(rule.pkg));
            }
            // Fall back to QQ's forward scheme, passing the whole URL Base64-encoded as url_prefix.
            if (deep == null && "com.tencent.mobileqq".equals(rule.pkg) && uri.getEncodedUserInfo() == null) {
                // NO_WRAP keeps the Base64 text free of line breaks, so it fits in one query
                // value.
                String prefix = Base64.encodeToString(uri.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                Uri forward = Uri.parse("mqqapi://forward/url").buildUpon()
                    .appendQueryParameter("version", "1").appendQueryParameter("src_type", "web")
                    .appendQueryParameter("url_prefix", prefix).build();
                deep = resolved(manager, new Intent(Intent.ACTION_VIEW, forward).setPackage(rule.pkg));
            }
        }
        // URIs that carry user info get no forced route. Otherwise the rule's handler class is
        // used when the hosts match and no literal is set, or else the package's known link form.
        if (deep == null && uri != null && uri.getEncodedUserInfo() == null) {
            if (rule.handler != null && !rule.handler.isEmpty() && rule.literal == null
                && RuleBook.normalizeHost(uri.getHost()).equals(rule.host)) {
                // This intent is not resolved first, so a missing class fails at launch and launch
                // falls back to the launcher.
                deep = new Intent(Intent.ACTION_VIEW, uri).setClassName(rule.pkg, rule.handler);
            } else if (NativeLinks.known(rule.pkg, uri)) {
                deep = new Intent(Intent.ACTION_VIEW, uri).setPackage(rule.pkg);
            }
        }
        // The payload is the parsed URI's text when there is one, otherwise the raw input.
        String payload = uri == null ? rawUrl : uri.toString();
        Intent launcher = null;
        try { launcher = manager.getLaunchIntentForPackage(rule.pkg); } catch (RuntimeException ignored) { }
        if (launcher == null && rule.launcher != null) {
            ComponentName component = ComponentName.unflattenFromString(rule.launcher);
            // The rule's component is used only when it belongs to the rule's package. For
            // example, "com.example/.Main" unflattens to package com.example.
            if (component != null && rule.pkg.equals(component.getPackageName())) {
                launcher = Intent.makeMainActivity(component);
            }
        }
        // A route needs at least one intent it can launch.
        if (deep == null && launcher == null) return null;
        return new AppRoute(deep, launcher, payload, targetName, targetIcon, rule.pkg, uri);
    }

    // Pins the request to the resolved activity if it is exported and belongs to the requested package; else null.
    private static Intent resolved(PackageManager manager, Intent request) {
        ResolveInfo target;
        try {
            // MATCH_DEFAULT_ONLY limits results to activities that accept the DEFAULT category, as
            // implicit starts require.
            target = manager.resolveActivity(request, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (RuntimeException ignored) {
            return null;
        }
        // Every caller sets the package on request, so getPackage() is not null in this
        // comparison.
        if (target == null || target.activityInfo == null || !target.activityInfo.exported
            || !request.getPackage().equals(target.activityInfo.packageName)) return null;
        // setClassName changes request itself and returns it.
        return request.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }
}
