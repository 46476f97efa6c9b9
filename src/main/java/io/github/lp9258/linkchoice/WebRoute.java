package io.github.lp9258.linkchoice;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;

import java.util.Locale;

final class WebRoute {
    static final String COOLAPK = "com.coolapk.market";
    static final String WECHAT = "com.tencent.mm";
    static final String QQ = "com.tencent.mobileqq";
    static final String TELEGRAM = "org.telegram.messenger";
    /**
     * read checks these keys in order, and the first extra that parses wins.
     */
    private static final String[] URL_KEYS = {
            "rawUrl", "url", "web_url", "webUrl", "webview_url",
            "targetUrl", "target_url", "loadUrl"
    };

    static boolean keepInApp(String packageName, Uri uri) {
        return uri != null && RouteOptions.excluded(packageName, null, uri);
    }

    static boolean wechatChat(ComponentName source) {
        if (source == null || !WECHAT.equals(source.getPackageName())) return false;
        String activity = source.getClassName();
        return activity.equals("com.tencent.mm.ui.LauncherUI")
                || activity.startsWith("com.tencent.mm.ui.chatting.");
    }

    // Besides chats, Moments and favorites also count as link sources.
    static boolean wechatLinkSource(ComponentName source) {
        if (wechatChat(source)) return true;
        if (source == null || !WECHAT.equals(source.getPackageName())) return false;
        String activity = source.getClassName();
        return activity.startsWith("com.tencent.mm.plugin.sns.ui.")
                || activity.startsWith("com.tencent.mm.plugin.fav.ui.");
    }

    static boolean articlePage(ComponentName source) {
        return source != null && WECHAT.equals(source.getPackageName())
                && source.getClassName()
                .startsWith("com.tencent.mm.plugin.brandservice.ui.timeline.preload.ui.TmplWebView");
    }

    static boolean qqMailPage(ComponentName source) {
        if (source == null || !QQ.equals(source.getPackageName())) return false;
        String activity = source.getClassName().toLowerCase(Locale.ROOT);
        return activity.contains(".qqmail.") || activity.contains(".mail.")
                || activity.contains(".mailbox.") || activity.contains("mailactivity")
                || activity.contains("mailboxactivity");
    }

    static boolean qqForward(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        return uri != null && "mqqapi".equalsIgnoreCase(uri.getScheme())
                && "forward".equalsIgnoreCase(uri.getHost())
                && "/url".equals(uri.getPath());
    }

    static boolean qqInternalIntent(Intent intent) {
        if (intent == null) return false;
        try {
            if (qqMailPage(intent.getComponent())) return true;
            if (intent.hasExtra("isQQMail")) {
                Object value = intent.getExtras().get("isQQMail");
                // String.valueOf lets a Boolean true, an Integer 1, "1" or "true" all match.
                if ("1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value))) return true;
            }
            Uri uri = read(QQ, intent);
            return uri != null && keepInApp(QQ, uri);
        } catch (RuntimeException ignored) {
            // Any runtime failure while reading the intent counts as not internal.
            return false;
        }
    }

    static Uri webUri(String value) {
        return webUri(null, value);
    }

    static boolean bareAddress(String packageName, String value) {
        if (value == null) return false;
        if (value.regionMatches(true, 0, "www.", 0, 4)) return true;
        if (!QQ.equals(packageName) && !WECHAT.equals(packageName)) return false;
        if (value.isEmpty() || !Character.isLetterOrDigit(value.charAt(0))) return false;
        int dot = value.indexOf('.');
        if (dot < 1) return false;
        for (int i = 0; i < dot; i++) {
            char c = value.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-') return false;
        }
        return true;
    }

    static Uri webUri(String packageName, String value) {
        if (value == null) return null;
        // For QQ only, protocol-relative text such as "//host/path" becomes https.
        if (QQ.equals(packageName) && value.startsWith("//")) value = "https:" + value;
        boolean bare = bareAddress(packageName, value);
        Uri uri = Uri.parse(bare ? "https://" + value : value).normalizeScheme();
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) return null;
        String host = uri.getHost();
        if (host == null || host.isEmpty() || value.indexOf('\\') >= 0) return null;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i)) || Character.isWhitespace(value.charAt(i))
                    || Character.isSpaceChar(value.charAt(i))) return null;
        }
        // A bare address must be a plain domain name with an optional port.
        if (bare) {
            String authority = uri.getEncodedAuthority();
            boolean domain = host.indexOf('.') >= 1
                    && Patterns.DOMAIN_NAME.matcher(host).matches() && !host.matches("[0-9.]+");
            if (domain && authority.equalsIgnoreCase(host)) return uri;
            if (!domain || !authority.regionMatches(true, 0, host + ":", 0, host.length() + 1)) return null;
            String port = authority.substring(host.length() + 1);
            // The 1–5 digit pattern keeps parseInt from overflowing. "example.com:8080" passes,
            // while "example.com:70000" fails the 65535 limit.
            if (!port.matches("[0-9]{1,5}") || Integer.parseInt(port) > 65535) return null;
        }
        return uri;
    }

    static Uri read(String packageName, Intent intent) {
        ComponentName source = intent.getComponent();
        // Article pages are never treated as link sources.
        if (articlePage(source)) return null;
        String data = intent.getDataString();
        // This check runs before the component check, so a bare address in an intent without a
        // component still resolves.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && bareAddress(packageName, data)) {
            return webUri(packageName, data);
        }
        if (source == null || !packageName.equals(source.getPackageName())) return null;

        String name = source.getClassName();
        // Keeps the lowercased simple class name; for example, "com.x.ui.QQBrowserActivity"
        // becomes "qqbrowseractivity", which contains "browser".
        name = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!(name.contains("webview") || name.contains("browser")
                || name.endsWith("webactivity") || name.endsWith("h5activity")
                || name.endsWith("webpageactivity"))) return null;
        // For QQ, the "url" extra takes precedence over the other keys.
        if (QQ.equals(packageName)) {
            Uri resolved = webUri(QQ, intent.getStringExtra("url"));
            if (resolved != null) return resolved;
        }
        for (String key : URL_KEYS) {
            String raw = intent.getStringExtra(key);
            Uri resolved = webUri(packageName, raw);
            if (resolved != null) return resolved;
        }
        // The data string is the last fallback and goes through the same validation.
        return webUri(packageName, data);
    }
}
