package io.github.lp9258.linkchoice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudRules {
    static final String HOME = "https://github.com/example-dev/LinkChoice";
    private static final String RAW =
            "https://raw.githubusercontent.com/example-dev/LinkChoice/main/rules/linkchoice.json";

    static final class Download {
        final List<RuleBook.Rule> rules;
        final String exclude;

        Download(String body) throws JSONException {
            JSONObject root = new JSONObject(body);
            rules = parse(root);
            JSONObject sourceMap = root.has("exclude") ? root.getJSONObject("exclude") : null;
            exclude = sourceMap != null ? sourceMap.toString() : null;
            if (sourceMap == null) return;
            if (exclude.length() > 24 * 1024) throw new JSONException("Too many exclusions");
            Iterator<String> keys = sourceMap.keys();
            while (keys.hasNext()) {
                String source = keys.next();
                if (!source.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) {
                    throw new JSONException("Invalid source");
                }
                JSONArray values = sourceMap.getJSONArray(source);
                for (int index = 0; index < values.length(); index++) {
                    if (!(values.opt(index) instanceof String)) throw new JSONException("Expected exclusion text");
                    String value = values.getString(index);
                    if (value.trim().isEmpty() || value.length() > 512) {
                        throw new JSONException("Invalid exclusion");
                    }
                }
            }
        }
    }

    static final class Changes {
        int added;
        int updated;
        int removed;

        void compare(List<RuleBook.Rule> before, List<RuleBook.Rule> after) {
            Map<String, String> old = new HashMap<>();
            for (RuleBook.Rule rule : before) if (rule.cloud) old.put(rule.key(), rule.pkg);
            for (RuleBook.Rule rule : after) {
                if (!rule.cloud) continue;
                String previous = old.remove(rule.key());
                if (previous == null) added++;
                else if (!previous.equals(rule.pkg)) updated++;
            }
            removed += old.size();
        }

        String message() {
            if (added + updated + removed == 0) return RuleBook.t("规则已是最新", "Rules are up to date");
            return RuleBook.t("新增 " + added + " · 更新 " + updated + " · 移除 " + removed,
                    added + " added · " + updated + " updated · " + removed + " removed");
        }
    }

    static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > 192 * 1024) throw new IOException("Oversize response");
            output.write(buffer, 0, count);
        }
        return output.toString("UTF-8");
    }

    static List<RuleBook.Rule> parse(String body) throws JSONException {
        return parse(new JSONObject(body));
    }

    private static List<RuleBook.Rule> parse(JSONObject root) throws JSONException {
        if (root.getInt("schema") != 1) throw new JSONException("Unknown format");
        Map<String, RuleBook.Rule> parsed = new LinkedHashMap<>();
        for (String field : new String[]{"click", "copy"}) {
            JSONArray array = root.getJSONArray(field);
            if (array.length() > 400) throw new JSONException("Too many rules");
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                if (!(item.opt("match") instanceof String) || !(item.opt("package") instanceof String)) {
                    throw new JSONException("Expected a pattern and package");
                }
                String pattern = item.getString("match");
                String pkg = item.getString("package");
                if (pattern.length() > 512 || pkg.length() > 210 || pattern.trim().isEmpty()
                        || pattern.contains("\u0000")
                        || pattern.contains("://") && !pattern.matches("(?i)https?://.*")) {
                    throw new JSONException("Bad rule");
                }
                RuleBook.Rule rule = new RuleBook.Rule(pattern, pkg, true).mode("copy".equals(field), true);
                parsed.putIfAbsent(rule.key(), rule);
            }
        }
        return new ArrayList<>(parsed.values());
    }

    // User-created rules always win. Published rules fill the gaps.
    static List<RuleBook.Rule> merge(List<RuleBook.Rule> current, List<RuleBook.Rule> remote) {
        Map<String, RuleBook.Rule> incoming = new LinkedHashMap<>();
        Map<String, RuleBook.Rule> result = new LinkedHashMap<>();
        for (RuleBook.Rule rule : remote) incoming.putIfAbsent(rule.key(), rule);
        for (RuleBook.Rule old : current) {
            RuleBook.Rule fresh = incoming.remove(old.key());
            if (!old.cloud) result.put(old.key(), old);
            else if (fresh != null) result.putIfAbsent(old.key(), fresh.enabled(old.enabled));
        }
        for (RuleBook.Rule rule : incoming.values()) result.putIfAbsent(rule.key(), rule);
        return new ArrayList<>(result.values());
    }

    static Changes apply(Context context, SharedPreferences preferences, Download download)
            throws IOException, JSONException {
        List<RuleBook.Rule> before = RuleBook.load(context);
        List<RuleBook.Rule> after = merge(before, download.rules);
        Changes changes = new Changes();
        changes.compare(before, after);
        // Exclusions are prepared first and applied only after the rules are stored.
        SharedPreferences.Editor excludeEditor = download.exclude == null ? null
                : RouteOptions.prepareExclusions(preferences, download.exclude, changes);
        if (!RuleBook.save(context, after)) throw new IOException("Cannot store rules");
        if (excludeEditor != null) excludeEditor.apply();
        return changes;
    }

    static HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setConnectTimeout(3500 + 4000);
        connection.setReadTimeout(3500 * 2 + 2000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "LinkChoice-Android/1.7");
        return connection;
    }

    static Download download(boolean useMirrorFirst) throws Exception {
        String minute = "v=" + System.currentTimeMillis() / 60000;
        // The linkchoice.rules system property points the download at another rules file.
        String raw = System.getProperty("linkchoice.rules", RAW), canonical = raw + "?" + minute;
        String[] urls = useMirrorFirst ? new String[]{
                "https://gh-proxy.com/" + canonical,
                canonical,
                raw,
        } : new String[]{canonical, raw};
        JSONException format = null;
        IOException ioError = null;
        for (String address : urls) {
            HttpURLConnection connection = null;
            try {
                connection = connect(address);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                try (InputStream input = connection.getInputStream()) {
                    return new Download(read(input));
                }
            } catch (JSONException | IllegalArgumentException error) {
                // Remember the format error and try the next address.
                format = new JSONException("Invalid rule file");
            } catch (IOException error) {
                ioError = error;
                if (address.equals(canonical) && error instanceof UnknownHostException) break;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        if (format != null) throw format;
        if (ioError != null) throw ioError;
        throw new IOException();
    }

    /** The linkchoice.home system property points the release check at another site. */
    static String releases() {
        return System.getProperty("linkchoice.home", HOME) + "/releases/latest";
    }

    static String latest(SharedPreferences preferences) throws IOException {
        long checked = preferences.getLong("checked", 0);
        long age = System.currentTimeMillis() - checked;
        if (age >= 0 && age < 60L * 60 * 1000 && preferences.contains("release")) {
            return preferences.getString("release", "");
        }
        HttpURLConnection connection = connect(releases());
        try {
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code < 300 || code > 399 || location == null || !location.contains("/releases/tag/")) {
                throw new IOException();
            }
            String tag = location.substring(location.lastIndexOf('/') + 1);
            if (!tag.matches("[vV]?[0-9]{1,6}(\\.[0-9]{1,6}){1,3}")) throw new IOException();
            preferences.edit().putLong("checked", System.currentTimeMillis()).putString("release", tag).apply();
            return tag;
        } finally {
            connection.disconnect();
        }
    }

    static boolean newer(String latest, String current) {
        String[] a = latest.replaceFirst("^[vV]", "").split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }
}
