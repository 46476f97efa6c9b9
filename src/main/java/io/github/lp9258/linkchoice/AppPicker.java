/*
 * Shows a searchable dialog that lists launchable apps and reports the package the user taps. show
 * builds the panel and attaches the Rows adapter, then loads apps on a background thread that
 * hands a sorted list back on the UI thread. Typing filters that list through watch. Dismissing
 * the dialog interrupts the loader, and the loader's UI step drops its result if the dialog is
 * already gone. The adapter reuses row views and caches icons per package.
 */
package io.github.lp9258.linkchoice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

final class AppPicker {
    /**
     * Forwards the full current text on every edit, so handlers always see the whole query rather
     * than just the change.
     */
    static void watch(EditText editor, Consumer<String> handler) {
        editor.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int first, int removed, int added) {}
            public void onTextChanged(CharSequence value, int first, int removed, int added) {
                handler.accept(value.toString());
            }
            public void afterTextChanged(Editable value) {}
        });
    }

    /**
     * selectedPackage only highlights a row; selected receives the tapped package after the dialog
     * is dismissed.
     */
    static void show(MainActivity host, String selectedPackage, Consumer<String> selected) {
        LinearLayout panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(host, 18), dp(host, 8), dp(host, 18), 0);
        panel.setFocusableInTouchMode(true);

        EditText search = new EditText(host);
        search.setSingleLine();
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setHint(RuleBook.t("搜索应用名称或包名", "Search by app name or package"));
        search.setContentDescription(RuleBook.t("搜索应用名称或包名", "Search by app name or package"));
        host.styleSearch(search);
        panel.addView(search, MATCH_PARENT, WRAP_CONTENT);

        TextView empty = new TextView(host);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, dp(host, 16), 0, dp(host, 16));
        empty.setText(RuleBook.t("正在读取应用…", "Loading apps…"));
        panel.addView(empty, MATCH_PARENT, WRAP_CONTENT);

        ListView list = new ListView(host);
        list.setDividerHeight(0);
        // Weight 1 lets the list take the height left under the search field.
        panel.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1));
        // The adapter starts with no rows, so the empty view shows the loading text until loading
        // ends.
        list.setEmptyView(empty);

        Rows rows = new Rows(host, selectedPackage);
        list.setAdapter(rows);

        AlertDialog picker = new AlertDialog.Builder(host)
            .setTitle(RuleBook.t("选择目标应用", "Choose target app"))
            .setView(panel)
            .setNegativeButton(RuleBook.t("取消", "Cancel"), null)
            .create();

        // place indexes the filtered visible rows, so the package is read from the adapter rather
        // than from the full list.
        list.setOnItemClickListener((List, clicked, place, item) -> {
            String clickedPackage = rows.getItem(place).app.packageName;
            picker.dismiss();
            selected.accept(clickedPackage);
        });
        watch(search, value -> {
            rows.filter(value);
            // Scrolls back to the top after each filter so the first match is visible.
            list.setSelection(0);
        });
        picker.show();
        host.styleDialog(picker);

        // Package queries run off the UI thread; only the final hand-off touches views.
        Thread worker = new Thread(() -> {
            PackageManager manager = host.getPackageManager();
            List<Entry> loaded = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo resolved : manager.queryIntentActivities(launcher, 0)) {
                // Stops early once dismissal has interrupted the thread, leaving the dialog
                // untouched.
                if (Thread.currentThread().isInterrupted()) return;
                ApplicationInfo app = resolved.activityInfo.applicationInfo;
                // Skips this app itself and any package already seen, so an app with several
                // launcher activities is listed once.
                if (host.getPackageName().equals(app.packageName) || !seen.add(app.packageName)) continue;
                loaded.add(new Entry(app, manager));
            }
            // Collator sorts labels by the default locale's rules rather than by raw character
            // codes.
            Collator sorter = Collator.getInstance();
            loaded.sort((left, right) -> sorter.compare(left.label, right.label));
            host.runOnUiThread(() -> {
                // The dialog may have closed or the activity may have been destroyed during
                // loading, and the views must not be updated then.
                if (!picker.isShowing() || host.isDestroyed()) return;
                // From here on an empty list means either no apps at all or no match for the
                // query, so the message is swapped to fit.
                empty.setText(loaded.isEmpty()
                    ? RuleBook.t("没有可列出的应用，可返回手动填包名", "No apps found. Enter a package manually.")
                    : RuleBook.t("没有匹配的应用", "No matching apps"));
                rows.all = loaded;
                // Reapplies whatever was typed during loading, because any earlier filtering ran
                // over the empty initial list.
                rows.filter(search.getText().toString());
            });
        }, "LinkChoice app picker");
        // The listener is set before start, so even a quick dismiss reaches the worker.
        picker.setOnDismissListener(closed -> worker.interrupt());
        worker.start();
    }

    /**
     * Converts dp to pixels. For example, 18 dp at density 2.75 is 49.5, which rounds to 50 px.
     */
    private static int dp(Context host, int unscaled) {
        return Math.round(unscaled * host.getResources().getDisplayMetrics().density);
    }

    private static final class Rows extends BaseAdapter {
        private final Context host;
        private final String selectedPackage;
        /**
         * Caches up to 48 icon states by package. Each row gets its own drawable from newDrawable,
         * so one cached state can back several views.
         */
        private final LruCache<String, Drawable.ConstantState> icons = new LruCache<>(48);
        private final List<Entry> visible = new ArrayList<>();
        /**
         * The loader replaces this list wholesale on the UI thread; visible holds a subset of it
         * in the same order.
         */
        List<Entry> all = new ArrayList<>();

        Rows(Context host, String selectedPackage) {
            this.host = host;
            this.selectedPackage = selectedPackage;
        }

        void filter(String query) {
            // The query is lowercased with Locale.ROOT to match the keys built in Entry. An empty
            // or blank query matches every app, since contains("") is true.
            String exact = query.trim().toLowerCase(Locale.ROOT);
            visible.clear();
            for (Entry app : all) if (app.search.contains(exact)) visible.add(app);
            notifyDataSetChanged();
        }

        @Override public int getCount() { return visible.size(); }
        @Override public Entry getItem(int index) { return visible.get(index); }
        /**
         * Ids are positions, so they change whenever the filter changes.
         */
        @Override public long getItemId(int index) { return index; }
        @Override public View getView(int index, View reused, ViewGroup parent) {
            // Only a recycled Row can be reused; any other view is replaced with a new one.
            Row row = reused instanceof Row ? (Row) reused : new Row(host);
            Entry app = getItem(index);
            row.label.setText(app.label);
            row.pkg.setText(app.app.packageName);
            row.setSelected(app.app.packageName.equals(selectedPackage));
            Drawable.ConstantState cached = icons.get(app.app.packageName);
            Drawable icon = cached == null ? app.app.loadIcon(host.getPackageManager()) : cached.newDrawable(host.getResources());
            // Only icons with a constant state are cached; the others are loaded again each time
            // the row is bound.
            if (cached == null && icon.getConstantState() != null) icons.put(app.app.packageName, icon.getConstantState());
            row.icon.setImageDrawable(icon);
            return row;
        }
    }

    private static final class Row extends LinearLayout {
        final ImageView icon;
        final TextView label;
        final TextView pkg;

        Row(Context host) {
            super(host);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(host, 60));
            setPadding(dp(host, 4), dp(host, 5), dp(host, 4), dp(host, 5));
            icon = new ImageView(host);
            // Screen readers skip the icon, since the text beside it already names the app.
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(icon, dp(host, 38), dp(host, 38));
            LinearLayout text = new LinearLayout(host);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(host, 12), 0, 0, 0);
            label = new TextView(host);
            label.setTextSize(16);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            pkg = new TextView(host);
            pkg.setTextSize(13);
            // Both lines stay on a single line and end with an ellipsis when they are too long.
            for (TextView line : new TextView[]{label, pkg}) {
                line.setSingleLine();
                line.setEllipsize(TextUtils.TruncateAt.END);
                text.addView(line);
            }
            addView(text, new LayoutParams(0, WRAP_CONTENT, 1));
        }
    }

    /**
     * Loads the label once, so sorting and filtering don't query the package manager again. search
     * joins the label and the package in lowercase, so a query can match either one.
     */
    private static final class Entry {
        final ApplicationInfo app;
        final String label;
        final String search;

        Entry(ApplicationInfo app, PackageManager manager) {
            this.app = app;
            label = app.loadLabel(manager).toString();
            search = (label + "\n" + app.packageName).toLowerCase(Locale.ROOT);
        }
    }
}
