/*
 * Holds volatile snapshots of the link-menu preferences that read() rebuilds from
 * SharedPreferences: choice order, source packages, a flag, popup settings and per-key exclusion
 * rules. Exclusions live as a JSON object mapping each key to a list of rules. Rules that came
 * from a cloud import are kept apart under PREVIOUS, and imported rules the user deleted are kept
 * under REMOVED. A later import can then replace its earlier rules without touching hand-written
 * ones and without restoring deleted ones. excluded() tests a link against the current snapshot.
 */
package io.github.lp9258.linkchoice;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RouteOptions {
    static final String STANDARD = "0,44,5,0,0,0", DEFAULT = "APP,INTERNAL,EXTERNAL,COPY";
    static final String ORDER = "menuOrder", SOURCES = "scopePackages", SKIP = "tapExceptions", POPUP = "popup15";
    private static final String PREVIOUS = "cloudSkips", REMOVED = "removedSkips";
    private static final Pattern HOST = Pattern.compile("(?:[a-z0-9-]+\\.)+[a-z]{2,63}");
    static volatile List<LinkMenu.Choice> order = parseOrder(DEFAULT);
    static volatile Set<String> sources = Collections.emptySet();
    static volatile boolean nativeIsland;
    static volatile Popup popup = new Popup(STANDARD);
    static volatile Map<String, List<String>> exclusions = Collections.emptyMap();

    /**
     * Returns false without writing when the encoded JSON would pass 65536 characters. Otherwise
     * it records which imported rules of source the user dropped, saves, and refreshes the snapshot
     * through read().
     */
    static boolean saveExclusions(SharedPreferences p, String source, List<String> urls) {
        Map<String, List<String>> m = new HashMap<>(exclusions);
        if (urls.isEmpty()) m.remove(source);
        else m.put(source, urls);
        String s = new JSONObject(m).toString();
        if (s.length() > 65536) return false;
        Map<String, List<String>> removed = parse(p.getString(REMOVED, "{}"));
        List<String> hidden = removed.computeIfAbsent(source, k -> new ArrayList<>());
        List<String> cloud = parse(p.getString(PREVIOUS, "{}")).getOrDefault(source, Collections.emptyList());
        // Imported URLs missing from the new list are remembered as removed, and any URL the user
        // lists again is taken back off that list on the next line.
        for (String url : cloud) if (!urls.contains(url) && !hidden.contains(url)) hidden.add(url);
        hidden.removeAll(urls);
        p.edit().putString(SKIP, s).putString(REMOVED, new JSONObject(removed).toString()).apply();
        read(p);
        return true;
    }

    /**
     * Swaps the previous import for raw and returns an editor that the caller must still apply or
     * commit. It throws IllegalArgumentException when the result is too large and counts added and
     * removed rules into changes.
     */
    static SharedPreferences.Editor prepareExclusions(SharedPreferences p, String raw, CloudRules.Changes changes) {
        Map<String, List<String>> prior = parse(p.getString(PREVIOUS, "{}")), removed = parse(p.getString(REMOVED, "{}"));
        Map<String, List<String>> rules = parse(p.getString(SKIP, "{}")), imported = parse(raw);
        for (String source : prior.keySet()) {
            List<String> l = rules.get(source);
            if (l != null) l.removeAll(prior.get(source));
        }
        Map<String, List<String>> added = new HashMap<>();
        for (String source : imported.keySet()) {
            List<String> l = rules.computeIfAbsent(source, v -> new ArrayList<>());
            for (String url : imported.get(source))
                if (!removed.getOrDefault(source, Collections.emptyList()).contains(url) && !l.contains(url)) {
                    l.add(url);
                    added.computeIfAbsent(source, v -> new ArrayList<>()).add(url);
                }
        }
        // Keys left with no rules are dropped.
        rules.values().removeIf(List::isEmpty);
        Map<String, List<String>> before = parse(p.getString(SKIP, "{}"));
        Set<String> names = new HashSet<>(before.keySet());
        names.addAll(rules.keySet());
        // Diffs each key against the stored rules. For example, before {a:[x,y]} and after
        // {a:[y,z]} add 1 and remove 1.
        for (String source : names) {
            Set<String> old = new HashSet<>(before.getOrDefault(source, Collections.emptyList()));
            for (String url : rules.getOrDefault(source, Collections.emptyList()))
                if (!old.remove(url)) ++changes.added;
            changes.removed += old.size();
        }
        String skipJson = new JSONObject(rules).toString();
        if (skipJson.length() > 65536) throw new IllegalArgumentException("Exclusions too large");
        return p.edit().putString(SKIP, skipJson).putString(PREVIOUS, new JSONObject(added).toString());
    }

    static void read(SharedPreferences p) {
        order = parseOrder(p.getString(ORDER, DEFAULT));
        // An empty preference gives a set holding one empty string.
        sources = new HashSet<>(Arrays.asList(p.getString(SOURCES, "").split(",")));
        nativeIsland = p.getBoolean("nativeIsland", false);
        popup = new Popup(p.getString(POPUP, STANDARD));
        exclusions = Collections.unmodifiableMap(parse(p.getString(SKIP, "{}")));
    }

    /**
     * Rules whose part before the first slash looks like a domain are matched against the host and
     * optional path. Any other rule matches as a substring of the label, the raw URL or the
     * decoded URL.
     */
    static boolean excluded(String source, String label, Uri u) {
        List<String> l = exclusions.get(source);
        if (l == null) return false;
        // URLs with user info get no host, so domain rules never match them.
        String host = u != null && u.getHost() != null && u.getEncodedUserInfo() == null
                ? u.getHost().toLowerCase(Locale.ROOT) : null;
        if (host != null && host.endsWith(".")) host = host.substring(0, host.length() - 1);
        for (String raw : l) {
            String rule = raw;
            int slash = rule.indexOf('/');
            String domain = (slash < 0 ? rule : rule.substring(0, slash)).toLowerCase(Locale.ROOT);
            if (domain.indexOf('.') > 0 && HOST.matcher(domain).matches()) {
                // Subdomains match as well. For example, rule "example.com/a" matches
                // sub.example.com/a and /a/b but not /ab.
                if (host != null && (host.equals(domain) || host.endsWith("." + domain)))
                    if (slash < 0) return true;
                    else {
                        String path = u.getPath(), suffix = rule.substring(slash);
                        if (path != null && (path.equals(suffix) || path.startsWith(suffix + "/")))
                            return true;
                    }
            } else if (label != null && label.contains(rule)
                    || u != null && (u.toString().contains(rule) || Uri.decode(u.toString()).contains(rule)))
                return true;
        }
        return false;
    }

    /**
     * On malformed JSON it keeps the entries read before the error and drops the rest, without
     * throwing.
     */
    private static Map<String, List<String>> parse(String s) {
        Map<String, List<String>> out = new HashMap<>();
        try {
            JSONObject root = new JSONObject(s);
            for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
                String key = keys.next();
                List<String> rules = new ArrayList<>();
                JSONArray arr = root.getJSONArray(key);
                for (int i = 0; i < arr.length(); ++i) rules.add(arr.getString(i));
                out.put(key, rules);
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    static List<LinkMenu.Choice> parseOrder(String s) {
        LinkedHashSet<LinkMenu.Choice> out = new LinkedHashSet<>();
        // Appending DEFAULT makes every default choice appear, and the set keeps first
        // occurrences, so "COPY,APP" becomes COPY, APP, INTERNAL, EXTERNAL. Unknown names are
        // skipped and CANCEL is always removed.
        for (String item : (s + "," + DEFAULT).split(",")) try {
            LinkMenu.Choice c = LinkMenu.Choice.valueOf(item);
            if (c != LinkMenu.Choice.CANCEL) out.add(c);
        } catch (IllegalArgumentException ignored) {
        }
        return Collections.unmodifiableList(new ArrayList<>(out));
    }

    static String label(LinkMenu.Choice c) {
        switch (c) {
            case APP:
                return RuleBook.t("应用打开", "Open in app");
            case INTERNAL:
                return RuleBook.t("内置打开", "Open here");
            case EXTERNAL:
                return RuleBook.t("默认浏览器打开", "Open in browser");
            case COPY:
                return RuleBook.t("复制链接", "Copy link");
            default:
                // Any other choice, such as CANCEL, has no label.
                throw new IllegalArgumentException();
        }
    }

    static final class Popup {
        final int style, size, seconds, x, y;
        final boolean custom;

        /**
         * The fields, separated by commas, are style, size, seconds, x, y and custom. Each is
         * clamped to its range, and a missing or non-numeric field takes its fallback, so
         * "1,100,x" gives style 1, size 80 and seconds 5.
         */
        Popup(String descriptor) {
            String[] parts = descriptor.split(",");
            style = value(parts, 0, 0, 0, 2);
            size = value(parts, 1, 44, 28, 80);
            seconds = value(parts, 2, 5, 2, 15);
            custom = value(parts, 5, 0, 0, 1) == 1;
            x = value(parts, 3, 0, -240, 240);
            y = value(parts, 4, 0, -480, 480);
        }

        private static int value(String[] parts, int index, int fallback, int min, int max) {
            try {
                return Math.max(min, Math.min(max, Integer.parseInt(parts[index])));
            } catch (RuntimeException ignored) {
                return fallback;
            }
        }
    }
}
