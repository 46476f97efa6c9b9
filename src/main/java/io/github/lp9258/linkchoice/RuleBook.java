/*
 * Keeps the rules that send a link or a piece of text to a chosen Android package, checks incoming
 * links against them, and stores and shares them. Each Rule is built from user input and becomes
 * either an exact web host-and-path rule or a literal text rule with optional keywords. match
 * picks one enabled rule for the tap or copy mode. save and load keep a local JSON envelope
 * written through AtomicFile. encode and publish push the rules, with per-package details and
 * dashboard settings, into remote preferences from bridge. The english flag, set by options, picks
 * which message text t returns.
 */
package io.github.lp9258.linkchoice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RuleBook {
    /**
     * FILE is the remote preferences name that bridge opens, and KEY is the entry in it where
     * publish stores the encoded rule list.
     */
    static final String FILE = "link_routes";
    static final String KEY = "routes";

    /**
     * Volatile so every thread reading it through t sees updates. options sets it, and only a
     * stored "en" turns it on; a missing value counts as "zh".
     */
    static volatile boolean english;

    static String t(String chinese, String english) {
        return RuleBook.english ? english : chinese;
    }

    static void options(SharedPreferences preferences) {
        english = "en".equals(preferences.getString("language", "zh"));
        RouteOptions.read(preferences);
    }

    /**
     * Written by save. load treats a missing or lower schema as an older format and rejects any
     * other value from 16 up.
     */
    private static final int SCHEMA = 16;

    /**
     * A rule with literal null is exact and matches by host and path. A rule with literal set has
     * an empty host and path and matches text. copy and cloud can change through mode; copy keeps
     * copy-text rules apart from tap rules in match and key.
     */
    static final class Rule {
        final String pkg, host, path, literal;
        final boolean enabled;
        boolean copy, cloud;
        final String[] terms;
        String launcher, label;

        boolean composite() { return terms.length > 1; }

        /**
         * Applies only to rules with two or more keywords, and every keyword must appear: terms
         * ["foo","bar"] match "x bar foo". A single literal relies on the equality check in match.
         */
        boolean containsTerms(String text) {
            if (!composite() || text == null) return false;
            for (String term : terms) if (!text.contains(term)) return false;
            return true;
        }

        Rule(String link, String pkg, boolean enabled) { this(link, pkg, enabled, false); }

        Rule(String link, String pkg, boolean enabled, boolean containsText) {
            if (link.trim().isEmpty()) throw new IllegalArgumentException(t("\u8bf7\u8f93\u5165\u8981\u5339\u914d\u7684\u5185\u5bb9", "Enter a link or text"));
            String trimmed = link.trim();
            // Adding a scheme lets a bare domain parse with a host; input the URI parser rejects
            // falls back to literal.
            if (!trimmed.contains("://")) trimmed = "https://" + trimmed;
            URI uri;
            try { uri = URI.create(trimmed); }
            catch (IllegalArgumentException ignored) { uri = null; }
            boolean exact = !containsText && uri != null && uri.getHost() != null
                && uri.getHost().contains(".")
                && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                && uri.getHost().equalsIgnoreCase(uri.getRawAuthority())
                && uri.getRawQuery() == null && uri.getRawFragment() == null;
            // The literal keeps the text as entered, untrimmed, and match compares it with equals.
            this.literal = exact ? null : link;
            // Keywords are separated by two or more spaces or by "&&".
            this.terms = literal == null ? new String[0] : link.trim().split("(?:[ \\t\\u3000]{2,}|\\s+&&\\s+)");
            // split always yields at least one element. "a  b && c" gives ["a","b","c"], and more
            // than 16 keywords are refused. Exact rules get no keywords.
            if (terms.length > 16) throw new IllegalArgumentException(t("\u6700\u591a\u586b\u5199 16 \u4e2a\u5173\u952e\u8bcd", "Use up to 16 keywords"));
            this.host = exact ? normalizeHost(uri.getHost()) : "";
            String rawPath = exact ? uri.getRawPath() : "";
            while (rawPath.endsWith("/")) rawPath = rawPath.substring(0, rawPath.length() - 1);
            this.path = rawPath; this.pkg = pkg.trim(); this.enabled = enabled;
            // The package is trimmed first and needs at least two dot-separated segments, each
            // starting with a letter. This app's own package is refused.
            if (!this.pkg.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")
                || "io.github.lp9258.linkchoice".equals(this.pkg))
                throw new IllegalArgumentException(t("\u8bf7\u8f93\u5165\u76ee\u6807\u5e94\u7528\u7684 Android \u5305\u540d", "Enter an Android package name"));
        }

        /**
         * For exact rules pattern rebuilds "host/path", which the constructor parses back to the
         * same host and path. That lets toggled recreate either kind, with literal rules passing
         * containsText to stay literal.
         */
        String pattern() { return literal != null ? literal : host + path; }
        Rule mode(boolean copy, boolean cloud) { this.copy = copy; this.cloud = cloud; return this; }
        String key() { return (copy ? "C:" : "T:") + pattern(); }
        Rule toggled() { return new Rule(pattern(), pkg, !enabled, literal != null).mode(copy, cloud); }
        /**
         * Returns the same instance if nothing changes. Otherwise the new rule from toggled
         * carries only pattern, package, copy and cloud, so thumbnail, handler, launcher and label
         * come back null.
         */
        Rule enabled(boolean value) { return enabled == value ? this : toggled(); }
        String thumbnail;
        String handler;
    }

    /**
     * Locale.ROOT gives locale-independent lowercasing, and one trailing dot is dropped:
     * "Example.COM." becomes "example.com".
     */
    static String normalizeHost(String host) {
        String value = host.toLowerCase(Locale.ROOT);
        return value.endsWith(".") ? value.substring(0, value.length() - 1) : value;
    }

    static volatile List<Rule> hostRules = Collections.emptyList();

    static Rule match(List<Rule> rules, String value, Uri uri) { return match(rules, value, uri, false); }

    static Rule match(List<Rule> rules, String value, Uri uri, boolean copy) {
        boolean web = uri != null && uri.getHost() != null && uri.getEncodedUserInfo() == null
            && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
        String host = web ? normalizeHost(uri.getHost()) : "";
        String path = web && uri.getEncodedPath() != null ? uri.getEncodedPath() : "";
        Rule rule = null; for (Rule item : rules) {
            if (!item.enabled || item.copy != copy) continue;
            if (item.literal != null) {
                if (item.literal.equals(value) || item.containsTerms(value)) return item;
                continue;
            }
            // The leading dot stops "badexample.com" from matching "example.com".
            if (!web || !(host.equals(item.host) || host.endsWith("." + item.host))) continue;
            // A path must match exactly or continue with "/": "/video/1" matches "/video",
            // "/videos" does not. Ties on length keep the earlier rule.
            if (!(item.path.isEmpty() || path.equals(item.path) || path.startsWith(item.path + "/"))) continue;
            // Prefer the longest host, then the longest path.
            if (rule == null || item.host.length() > rule.host.length()
                || item.host.length() == rule.host.length() && item.path.length() > rule.path.length()) rule = item;
        }
        return rule;
    }

    static List<Rule> decode(String data) throws JSONException { return decode(new JSONArray(data)); }

    /**
     * Each object needs url, package and on. A rule that fails validation throws
     * IllegalArgumentException and aborts the whole decode. Thumbnails are gathered per package,
     * the last one winning, then set on every rule of that package, even rules whose entry had
     * none.
     */
    private static List<Rule> decode(JSONArray array) throws JSONException {
        Map<String, String> thumbnails = new HashMap<>(); List<Rule> rules = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject json = array.getJSONObject(index);
            Rule rule = new Rule(json.getString("url"), json.getString("package"), json.getBoolean("on"),
                json.optBoolean("exact")).mode(json.optBoolean("copy"), json.optBoolean("cloud"));
            rule.handler = json.optString("handler", "");
            rule.launcher = json.optString("launcher", "");
            rule.label = json.optString("label", "");
            if (json.has("thumbnail")) thumbnails.put(rule.pkg, json.optString("thumbnail", ""));
            rules.add(rule);
        }
        for (Rule rule : rules) rule.thumbnail = thumbnails.get(rule.pkg); return rules;
    }

    /**
     * "exact" stores whether the rule is literal. decode passes it back as containsText, so
     * literal text that would also parse as a host stays literal.
     */
    private static JSONObject row(Rule rule) throws JSONException {
        return new JSONObject().put("url", rule.pattern()).put("package", rule.pkg)
            .put("on", rule.enabled).put("exact", rule.literal != null).put("copy", rule.copy);
    }

    static String encode(List<Rule> rules) { return encode(rules, null); }

    /**
     * Without a context only the stored fields and cloud are written. With one, rules whose
     * package is missing or disabled are dropped, and each lookup is cached per package or per
     * package and pattern.
     */
    static String encode(List<Rule> rules, Context context) {
        Set<String> thumbnails = new HashSet<>(); int budget = 96 * 1536;
        Map<String, Boolean> installed = new HashMap<>(); Map<String, String> launchers = new HashMap<>();
        Map<String, String> labels = new HashMap<>(); Map<String, String> handlers = new HashMap<>();
        JSONArray array = new JSONArray(); try {
            for (Rule rule : rules) {
                JSONObject json = row(rule).put("cloud", rule.cloud);
                if (context != null) {
                    if (!installed.computeIfAbsent(rule.pkg, value -> available(context, value))) continue;
                    // Only the first enabled rule of a package tries an icon, and icons share a 96
                    // × 1536 = 147456 character budget. An icon longer than what remains is
                    // skipped, and the package still counts as tried.
                    if (rule.enabled && budget > 0 && thumbnails.add(rule.pkg)) {
                        String icon = TargetIcon.make(context, rule.pkg);
                        if (icon != null && icon.length() <= budget) {
                            json.put("thumbnail", icon); budget -= icon.length();
                        }
                    }
                    PackageManager manager = context.getPackageManager();
                    // The launchers map also marks that the label was looked up. A null value
                    // given to JSONObject.put removes the key, so decode then reads "".
                    if (!launchers.containsKey(rule.pkg)) {
                        Intent launch = manager.getLaunchIntentForPackage(rule.pkg);
                        launchers.put(rule.pkg, launch != null && launch.getComponent() != null ? launch.getComponent().flattenToString() : null);
                        try {
                            labels.put(rule.pkg, manager.getApplicationInfo(rule.pkg, 0).loadLabel(manager).toString());
                        } catch (PackageManager.NameNotFoundException ignored) {}
                    }
                    // Handlers are resolved only for exact rules, from an https URL of the rule's
                    // host and path, or "/" if the path is empty. The activity name is kept only
                    // if it is exported and belongs to the rule's package.
                    if (rule.literal == null) {
                        String key = rule.pkg + "|" + rule.pattern();
                        if (!handlers.containsKey(key)) {
                            Intent view = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("https://" + rule.host + (rule.path.isEmpty() ? "/" : rule.path))).setPackage(rule.pkg);
                            ResolveInfo target = manager.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
                            handlers.put(key, target != null && target.activityInfo != null && target.activityInfo.exported
                                    && rule.pkg.equals(target.activityInfo.packageName) ? target.activityInfo.name : null);
                        }
                        json.put("handler", handlers.get(key));
                    }
                    json.put("launcher", launchers.get(rule.pkg)).put("label", labels.get(rule.pkg));
                }
                array.put(json);
            }
            return array.toString();
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "link-routes.json"));
    }

    /**
     * Any read, parse or validation failure gives an empty list instead of an exception.
     */
    static List<Rule> local(Context context) {
        try { return load(context); }
        catch (IOException | JSONException | IllegalArgumentException ignored) { return new ArrayList<>(); }
    }

    static synchronized List<Rule> load(Context context) throws IOException, JSONException {
        AtomicFile atomic = file(context); String text;
        // If the base file exists but cannot be read, the exception is rethrown; only an absent
        // file gives an empty list.
        try { text = new String(atomic.readFully(), StandardCharsets.UTF_8).trim(); }
        catch (FileNotFoundException missing) {
            if (atomic.getBaseFile().exists()) throw missing; return new ArrayList<>();
        }
        // Accepts a bare array, an envelope below schema 16 with a "rules" array, or a schema 16
        // envelope with custom and cloud groups.
        if (text.startsWith("[")) return decode(text); JSONObject envelope = new JSONObject(text);
        if (envelope.optInt("schema") < 16) return decode(envelope.getJSONArray("rules"));
        if (envelope.getInt("schema") != SCHEMA) throw new JSONException("Unsupported rule format");
        JSONArray custom = envelope.getJSONArray("custom"), cloud = envelope.getJSONArray("cloud");
        JSONArray stored = new JSONArray(); int total = custom.length() + cloud.length();
        // Positions restore the overall order: custom at 0 and 2 with cloud at 1 give custom,
        // cloud, custom. Each position must be in range and unused; since the count equals total,
        // every slot gets filled. The cloud flag comes from the group, not from the stored field.
        for (JSONArray group : new JSONArray[] { custom, cloud }) for (int i = 0; i < group.length(); i++) {
            JSONObject rule = group.getJSONObject(i); int position = rule.getInt("position");
            if (position < 0 || position >= total || !stored.isNull(position)) throw new JSONException("Invalid rule order");
            stored.put(position, rule.put("cloud", group == cloud));
        }
        return decode(stored);
    }

    static boolean available(Context context, String pkg) {
        try {
            // True only when the package is installed and enabled.
            return context.getPackageManager().getApplicationInfo(pkg, 0).enabled;
        } catch (PackageManager.NameNotFoundException ignored) { return false; }
    }

    static SharedPreferences bridge(Context context) {
        // Returns null when ModuleApp.service is absent or throws a RuntimeException; context is
        // not used.
        try { return ModuleApp.service == null ? null : ModuleApp.service.getRemotePreferences(FILE); }
        catch (RuntimeException ignored) { return null; }
    }

    /**
     * Returns true when the remote copy already matches or the commit succeeds. It returns false
     * with no remote or on any RuntimeException, including the IllegalStateException from encode.
     * The defaults mirror those of the dashboard preferences.
     */
    static boolean publish(Context context, SharedPreferences remote, List<Rule> rules) {
        if (remote == null) return false; try {
        String encoded = RuleBook.encode(rules, context), language = english ? "en" : "zh";
        SharedPreferences dashboard = context.getSharedPreferences("dashboard", Context.MODE_PRIVATE);
        boolean nativeIsland = dashboard.getBoolean("nativeIsland", false);
        String popup = dashboard.getString("popup15", "0,44,5,0,0,0");
        String menu = dashboard.getString("menuOrder", "APP,INTERNAL,EXTERNAL,COPY");
        String tapExceptions = dashboard.getString("tapExceptions", "{}");
        String scope = dashboard.getString("scopePackages", "");
        // Only write when something differs; the "theme" key is always removed.
        return encoded.equals(remote.getString(KEY, null))
            && language.equals(remote.getString("language", "")) && !remote.contains("theme")
            && nativeIsland == remote.getBoolean("nativeIsland", false)
            && popup.equals(remote.getString("popup15", null))
            && menu.equals(remote.getString("menuOrder", null))
            && tapExceptions.equals(remote.getString("tapExceptions", null))
            && scope.equals(remote.getString("scopePackages", null))
            || remote.edit().putBoolean("nativeIsland", nativeIsland)
                .putString("popup15", popup).putString("menuOrder", menu)
                .putString("tapExceptions", tapExceptions).putString("scopePackages", scope)
                .putString(KEY, encoded).putString("language", language).remove("theme").commit();
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Rules are split into custom and cloud groups, and a running position records their order
     * across both for load. Only the fields from row are stored. On failure failWrite drops the
     * partial write, leaving the earlier file in place.
     */
    static synchronized boolean save(Context context, List<Rule> rules) {
        AtomicFile atomic = file(context); FileOutputStream stream = null; try {
            JSONArray custom = new JSONArray(), cloud = new JSONArray(); int position = 0;
            for (Rule rule : rules) (rule.cloud ? cloud : custom).put(row(rule).put("position", position++));
            JSONObject envelope = new JSONObject().put("schema", SCHEMA).put("custom", custom).put("cloud", cloud);
            stream = atomic.startWrite(); stream.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(stream); return true;
        } catch (IOException | JSONException ignored) {
            if (stream != null) atomic.failWrite(stream); return false;
        }
    }
}
