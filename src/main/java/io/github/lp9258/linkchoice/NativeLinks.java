/*
 * Decides whether a link opened for an app package can become that app's own deep-link URI, and
 * builds that URI. shortLink recognises share-shortener hosts, and target with its helpers
 * rewrites full web addresses into native schemes by host and path segments. known combines both
 * tests with a few domains that are accepted without a rewrite. resolve joins them: it follows a
 * short link's HTTP redirects one hop at a time and returns the first hop that target can map.
 * Unmatched input gives null or false rather than an exception.
 */
package io.github.lp9258.linkchoice;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/** Maps web links of known apps to the matching native deep links. */
final class NativeLinks {
    static final String BILI = "tv.danmaku.bili";
    static final String MUSIC = "com.netease.cloudmusic";

    static final String GITHUB = "com.github.android";
    static final String XHS = "com.xingin.xhs";

    private static final String DOUYIN = "com.ss.android.ugc.aweme";
    private static final String JD = "com.jingdong.app.mall";
    private static final String TAOBAO = "com.taobao.taobao";
    private static final String XIAOMI = "com.xiaomi.vipaccount";

    static boolean shortLink(String pkg, Uri uri) {
        if (uri == null || uri.getHost() == null || !uri.getHost().equalsIgnoreCase(uri.getEncodedAuthority())
                || !("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))) return false;
        switch (uri.getHost().toLowerCase(Locale.ROOT)) {
            case "v.douyin.com": return DOUYIN.equals(pkg);
            case "e.tb.cn": case "m.tb.cn": return TAOBAO.equals(pkg);
            case "u.jd.com": case "3.cn": return JD.equals(pkg);
            case "s.xiaomi.cn": return XIAOMI.equals(pkg);
            case "b23.tv": case "bili2233.cn": return BILI.equals(pkg);
            case "xhslink.cn": case "xhslink.com": case "www.xhslink.cn": case "www.xhslink.com": return XHS.equals(pkg);
            case "www.163cn.tv": case "163cn.tv": return MUSIC.equals(pkg);
            default: return false;
        }
    }

    /**
     * Accepts a link for pkg if it is a short link, lies on one of four app domains (subdomains
     * included), or already maps to a native URI. Because && binds tighter than ||, each package
     * test pairs only with its own domain.
     */
    static boolean known(String pkg, Uri uri) {
        return shortLink(pkg, uri) || MUSIC.equals(pkg) && domain(uri, "music.163.com")
                || GITHUB.equals(pkg) && domain(uri, "github.com")
                || XHS.equals(pkg) && domain(uri, "xiaohongshu.com")
                || BILI.equals(pkg) && domain(uri, "bilibili.com")
                || target(pkg, uri) != null;
    }

    /**
     * Matches the root itself or any subdomain of it. With root github.com, gist.github.com
     * passes, but notgithub.com fails because the suffix must include the dot. Links with user
     * info never match.
     */
    private static boolean domain(Uri uri, String root) {
        if (uri == null || uri.getHost() == null || uri.getEncodedUserInfo() != null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.equals(root) || host.endsWith("." + root);
    }

    /**
     * Accepts 1 to 20 ASCII digits with no sign; null gives false.
     */
    private static boolean number(String value) { return value != null && value.matches("[0-9]{1,20}"); }

    private static Uri musicPage(Uri uri) {
        if (!domain(uri, "music.163.com") || uri.getPort() != -1) return null;
        String fragment = uri.getEncodedFragment();
        // A route kept in the fragment replaces the whole link, so the path and query below come
        // from the fragment. A fragment starting with // is not used this way.
        if (fragment != null && fragment.startsWith("/") && !fragment.startsWith("//"))
            uri = Uri.parse("https://music.163.com" + fragment);
        List<String> segments = uri.getPathSegments();
        // A leading m or mobile segment is skipped, so /m/song/5 and /song/5 both yield kind song
        // and id 5.
        int offset = !segments.isEmpty() && ("m".equals(segments.get(0)) || "mobile".equals(segments.get(0))) ? 1 : 0;
        // After the offset, the path must hold either the kind alone (the id then comes from the
        // id query parameter) or the kind plus an id segment. Anything longer, or an empty path,
        // is rejected.
        if (segments.size() <= offset || segments.size() > offset + 2) return null;
        String kind = segments.get(offset);
        if (!"song".equals(kind) && !"playlist".equals(kind) && !"album".equals(kind)
                && !"artist".equals(kind) && !"mv".equals(kind)) return null;
        String id = segments.size() == offset + 2 ? segments.get(offset + 1)
                : uri.getQueryParameter("id");
        // The id must be 1 to 18 digits with no leading zero.
        return id == null || !id.matches("[1-9][0-9]{0,17}") ? null
                : Uri.parse("orpheus://" + kind + "/" + id);
    }

    /**
     * Only plain http or https links without user info or a port are considered, and music and
     * netdisk links are delegated wholesale. The remaining branches are tried in order. A branch
     * whose pattern does not match falls through, so an unmatched link ends at the final null.
     */
    static Uri target(String pkg, Uri uri) {
        if (uri == null || uri.getEncodedUserInfo() != null
                || !("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))) return null;
        if (uri.getPort() != -1) return null;
        if (MUSIC.equals(pkg)) return musicPage(uri);
        if ("com.baidu.netdisk".equals(pkg)) return baiduShare(uri);
        List<String> segments = uri.getPathSegments();
        if ("com.taobao.idlefish".equals(pkg)
                && (domain(uri, "goofish.com") || "2.taobao.com".equalsIgnoreCase(uri.getHost()))) {
            // itemId is read first, and id is a fallback only on the older host. A non-numeric
            // value falls through.
            String itemId = uri.getQueryParameter("itemId");
            if (itemId == null && "2.taobao.com".equalsIgnoreCase(uri.getHost()))
                itemId = uri.getQueryParameter("id");
            if (number(itemId)) return Uri.parse("fleamarket://item?id=" + itemId);
        }
        if (XIAOMI.equals(pkg) && domain(uri, "vip.miui.com")) {
            String postId = uri.getQueryParameter("postId");
            if (number(postId)) return Uri.parse("mio://web.vip.miui.com/page/info/mio/mio/detail?postId=" + postId);
        }
        // The two query-only branches above run before this guard, so a link with no path can
        // still match them. Every branch below indexes segments and needs at least one.
        if (segments.isEmpty()) return null;
        String first = segments.get(0);
        if ("com.coolapk.market".equals(pkg) && domain(uri, "coolapk.com")
                && segments.size() == 2 && first.equals("feed") && number(segments.get(1)))
            return Uri.parse("coolmarket://feed/" + segments.get(1));
        if ("org.telegram.messenger".equals(pkg)
                && ("t.me".equalsIgnoreCase(uri.getHost())
                || "telegram.me".equalsIgnoreCase(uri.getHost()))
                && segments.size() == 2 && first.matches("[a-zA-Z][a-zA-Z0-9_]{3,31}")
                && number(segments.get(1)) && uri.getEncodedQuery() == null
                && uri.getEncodedFragment() == null)
            return Uri.parse("tg://resolve?domain=" + first + "&post=" + segments.get(1));
        if ("com.twitter.android".equals(pkg)
                && (domain(uri, "x.com") || domain(uri, "twitter.com"))) {
            // statusIndex points at the status segment: 1 for /user/status/123, 2 for
            // /i/web/status/123, and -1 for any other shape, so the check below fails.
            int statusIndex = segments.size() == 3 && first.matches("[a-zA-Z0-9_]{1,15}") ? 1
                    : segments.size() == 4 && first.equals("i") && "web".equals(segments.get(1)) ? 2 : -1;
            if (statusIndex > 0 && "status".equals(segments.get(statusIndex))
                    && number(segments.get(statusIndex + 1)))
                return Uri.parse("twitter://status?id=" + segments.get(statusIndex + 1));
        }
        if ("com.sina.weibo".equals(pkg)
                && (domain(uri, "weibo.cn") || domain(uri, "weibo.com"))
                && segments.size() == 2 && number(segments.get(1))) {
            // u opens a profile, and detail or status opens a post; any other first segment falls
            // through.
            if ("u".equals(first)) return Uri.parse("sinaweibo://userinfo?uid=" + segments.get(1));
            if ("detail".equals(first) || "status".equals(first))
                return Uri.parse("sinaweibo://detail?mblogid=" + segments.get(1));
        }
        // The product mapping's result, including null, is returned directly, so no later branch
        // is tried for this package.
        if (JD.equals(pkg)) return jdProduct(uri, segments);
        // The last path segment must be item.htm or detail.htm on one of five exact hosts.
        // segments is non-empty here because of the guard above.
        if (TAOBAO.equals(pkg) && ("item.taobao.com".equalsIgnoreCase(uri.getHost())
                || "detail.tmall.com".equalsIgnoreCase(uri.getHost())
                || "detail.m.tmall.com".equalsIgnoreCase(uri.getHost())
                || "h5.m.taobao.com".equalsIgnoreCase(uri.getHost())
                || "item.m.taobao.com".equalsIgnoreCase(uri.getHost()))
                && ("item.htm".equals(segments.get(segments.size() - 1))
                || "detail.htm".equals(segments.get(segments.size() - 1)))) {
            String id = uri.getQueryParameter("id");
            if (number(id))
                return Uri.parse("taobao://item.taobao.com/item.htm?id=" + id);
        }
        if ("com.ss.android.ugc.aweme".equals(pkg) && (domain(uri, "douyin.com") || domain(uri, "iesdouyin.com"))) {
            // An optional leading share segment is skipped, so /share/video/7 and /video/7 both
            // give detail 7.
            int offset = "share".equals(first) ? 1 : 0;
            if (segments.size() == offset + 2 && "video".equals(segments.get(offset))
                    && number(segments.get(offset + 1)))
                return Uri.parse("snssdk1128://aweme/detail/" + segments.get(offset + 1));
        }
        if ("com.mfcloudcalculate.networkdisk".equals(pkg) && (domain(uri, "123pan.com") || domain(uri, "123pan.cn")
                || domain(uri, "123864.com") || domain(uri, "123865.com"))
                && segments.size() == 2 && (first.equals("s") || first.equals("123pan"))
                && segments.get(1).matches("[a-zA-Z0-9_-]{1,128}")) {
            // A password, when present, must be 1 to 32 letters, digits, underscores or dashes, or
            // the whole link is rejected. A missing password becomes an empty sharePwd value. The
            // builder percent-encodes each appended value.
            String password = uri.getQueryParameter("pwd");
            if (password != null && !password.matches("[a-zA-Z0-9_-]{1,32}")) return null;
            return Uri.parse("pan://umeng.com/share/list").buildUpon()
                    .appendQueryParameter("sharePwd", password == null ? "" : password)
                    .appendQueryParameter("_sdk_", "umeng").appendQueryParameter("action", "share_list")
                    .appendQueryParameter("shareKey", segments.get(1)).build();
        }
        if ("com.guangshanyun.pan".equals(pkg) && domain(uri, "guangyapan.com")
                && segments.size() == 2 && first.equals("s") && segments.get(1).matches("[a-zA-Z0-9_-]{1,128}"))
            return Uri.parse("gyp://pan?scene=share_download&action=restore&shareId=" + segments.get(1));
        if ("com.dianping.v1".equals(pkg) && domain(uri, "m.dianping.com") && segments.size() == 2) {
            if ((first.equals("shopshare") || first.equals("shopinfo"))
                    && segments.get(1).matches("[a-zA-Z0-9]{1,64}"))
                return Uri.parse("dianping://shopinfo?shopuuid=" + segments.get(1));
            // Shop links take an alphanumeric id. Feed links need both a numeric id segment and a
            // numeric bizType query value.
            String bizType = uri.getQueryParameter("bizType");
            if (first.equals("feeddetail") && number(segments.get(1)) && number(bizType))
                return Uri.parse("dianping://feeddetail?type=" + bizType + "&mainid=" + segments.get(1)
                        + "&styletype=1");
        }
        if (XHS.equals(pkg) && domain(uri, "xiaohongshu.com")) {
            // Three path shapes are recognised: /user/profile/<id>, /explore/<id> and
            // /discovery/item/<id>. Extra trailing segments are tolerated.
            String type = null, id = null;
            if (segments.size() >= 3 && first.equals("user") && "profile".equals(segments.get(1))) {
                type = "user"; id = segments.get(2);
            } else if (segments.size() >= 2 && (first.equals("explore")
                    || first.equals("discovery") && segments.size() >= 3 && "item".equals(segments.get(1)))) {
                type = "item"; id = segments.get(first.equals("explore") ? 1 : 2);
            }
            // Only a 24-character hex id is mapped. The three listed query parameters are copied
            // when present, and all others are dropped.
            if (id != null && id.matches("[0-9a-fA-F]{24}")) {
                Uri.Builder result = Uri.parse("xhsdiscover://" + type + "/" + id).buildUpon();
                for (String name : new String[]{"xsec_token", "xsec_source", "source"}) {
                    String value = uri.getQueryParameter(name);
                    if (value != null) result.appendQueryParameter(name, value);
                }
                return result.build();
            }
        }
        if (BILI.equals(pkg) && domain(uri, "bilibili.com")) {
            // A live room id comes from /h5/<id> or else from the first segment. A non-numeric id
            // falls through to the checks below.
            if (domain(uri, "live.bilibili.com")) {
                String id = first.equals("h5") && segments.size() == 2 ? segments.get(1) : first;
                if (number(id)) return Uri.parse("bilibili://live/" + id);
            }
            if ((domain(uri, "t.bilibili.com") || domain(uri, "m.bilibili.com")) && number(first))
                return Uri.parse("bilibili://following/detail/" + first);
            if ((first.equals("opus") || first.equals("dynamic")) && segments.size() == 2
                    && number(segments.get(1)))
                return Uri.parse("bilibili://following/detail/" + segments.get(1));
            // Space links use either the host form /<mid> or the path form /space/<mid>, each with
            // 1 to 20 digits.
            if (domain(uri, "space.bilibili.com") && first.matches("[0-9]{1,20}"))
                return Uri.parse("bilibili://space/" + first);
            if (segments.size() >= 2 && first.equals("space") && segments.get(1).matches("[0-9]{1,20}"))
                return Uri.parse("bilibili://space/" + segments.get(1));
            if (segments.size() >= 2 && first.equals("video")
                    && segments.get(1).matches("BV[0-9a-zA-Z]{10}|av[0-9]{1,19}")) {
                Uri.Builder result = Uri.parse("bilibili://video/"
                        + segments.get(1).replaceFirst("^av", "")).buildUpon();
                String part = uri.getQueryParameter("p");
                if (part != null && part.matches("[1-9][0-9]{0,4}"))
                    result.appendQueryParameter("p", part);
                return result.build();
            }
        }
        return null;
    }

    private static Uri jdProduct(Uri uri, List<String> segments) {
        boolean pc = "item.jd.com".equalsIgnoreCase(uri.getHost()) && segments.size() == 1;
        boolean mobile = "item.m.jd.com".equalsIgnoreCase(uri.getHost()) && segments.size() == 2
                && "product".equals(segments.get(0));
        if (!pc && !mobile) return null;
        String sku = segments.get(segments.size() - 1);
        if (!sku.matches("[0-9]{1,20}[.]html")) return null;
        String skuId = sku.substring(0, sku.length() - ".html".length());
        String params = "{\"category\":\"jump\",\"des\":\"productDetail\",\"skuId\":\"" + skuId + "\"}";
        return Uri.parse("openapp.jdmobile://virtual").buildUpon().appendQueryParameter("params", params).build();
    }

    /**
     * Accepts /s/1<code> with the leading 1 dropped, or /share/init?surl=<code>, on two exact
     * hosts; /s/1AbC gives surl AbC. The code must be letters, digits, underscores or dashes. A
     * non-empty pwd query value is carried over.
     */
    static Uri baiduShare(Uri uri) {
        if (!"pan.baidu.com".equalsIgnoreCase(uri.getHost())
                && !"yun.baidu.com".equalsIgnoreCase(uri.getHost())) return null;
        if (uri.getUserInfo() != null) return null;
        List<String> segments = uri.getPathSegments();
        String code = null;
        if (segments.size() == 2 && "s".equals(segments.get(0))
                && segments.get(1).startsWith("1")) code = segments.get(1).substring(1);
        else if ("/share/init".equals(uri.getPath())) code = uri.getQueryParameter("surl");
        if (code == null || !code.matches("[A-Za-z0-9_-]+")) return null;
        Uri.Builder result = Uri.parse("bdnetdisk://n/action.SHARE_LINK").buildUpon()
                .appendQueryParameter("m_n_v", "8.3.0")
                .appendQueryParameter("behavior", "save_view").appendQueryParameter("surl", code);
        String password = uri.getQueryParameter("pwd");
        if (password != null && !password.isEmpty())
            result.appendQueryParameter("pwd", password);
        return result.build();
    }

    /**
     * Follows a short link's redirects and returns the first native URI that target can build, or
     * null. Each pass makes one request, so at most three hops are followed. The loop stops as
     * soon as the current link is no longer a short link for pkg. Any exception, including
     * timeouts and network errors, ends in null.
     */
    static Uri resolve(String pkg, Uri link) {
        try {
            for (int i = 0; i < 3 && shortLink(pkg, link); ++i) {
                // A plain http short link is upgraded to https before the request.
                if ("http".equals(link.getScheme())) link = link.buildUpon().scheme("https").build();
                HttpURLConnection connection = (HttpURLConnection) new URL(link.toString()).openConnection();
                connection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Mobile Safari/537.36");
                // Redirects are not followed automatically, so the Location header of each hop can
                // be read. Caching is off, and both timeouts are under two seconds.
                connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(1700); connection.setReadTimeout(1800);
                try {
                    int status = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    // Only a 3xx answer with a Location header continues; any other response means
                    // there is no native target.
                    if (status < 300 || status >= 400 || location == null) return null;
                    // A relative Location is resolved against the connection's URL before it is
                    // parsed. A redirect with an explicit port is rejected, just as target would
                    // reject it.
                    Uri redirect = WebRoute.webUri(new URL(connection.getURL(), location).toString());
                    if (redirect == null || redirect.getPort() != -1) return null;
                    Uri native_ = target(pkg, redirect);
                    if (native_ != null) return native_;
                    // An unmapped hop becomes the next link. If it is no longer a short link, the
                    // loop ends and null is returned.
                    link = redirect;
                } finally { connection.disconnect(); }
            }
        } catch (Exception ignored) {}
        return null;
    }
}
