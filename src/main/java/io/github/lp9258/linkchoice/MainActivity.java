/*
 * The module's dashboard, built in code. A Dock switches three pages: home (module status from
 * updateViews, the Links art, scope refresh), rules (the local rule list with add, edit, toggle
 * and delete, cloud rules and the release check) and settings (menu order, popup, tap exceptions,
 * language, accent, day/night, launcher icon, support codes). Settings live in the dashboard
 * preferences; every change to rules or options is saved and published to the bound service.
 */
package io.github.lp9258.linkchoice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import io.github.libxposed.service.XposedService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds the state that the three pages share. The colour fields are fixed in onCreate, so a change
 * to dark mode, accent or language goes through recreate() rather than restyling the live views.
 * The status views are assigned while homePage builds and are then handed to updateViews and
 * MainActivityUpdate.
 */
public final class MainActivity extends Activity {
    /**
     * Request code for the notification permission asked for in editPopup;
     * onRequestPermissionsResult matches it before probing again.
     */
    static final int NOTIFY = 150;
    SharedPreferences prefs;
    /**
     * Toggle, delete and edit change this list in place; updateCloud replaces it with a fresh
     * load. Either way commit() saves it and publishes it.
     */
    List<RuleBook.Rule> rules = new ArrayList<>();
    boolean dark;
    /**
     * Index into Palette.DAY, Palette.NIGHT and Palette.names(); onCreate clamps it to 0..7.
     */
    int accent;
    DashboardArt.Dock dock;
    /**
     * Parallel to tabs: entry i of each belongs to the same page, and selectTab walks both with
     * the size of pages.
     */
    final List<View> pages = new ArrayList<>();
    final List<View> tabs = new ArrayList<>();
    LinearLayout ruleList;
    /**
     * Three labels on the home page: [0] the scope count, [1] whether rules were published, [2]
     * the live "loaded in" count from LiveScope.
     */
    TextView[] verification;
    ImageView statusLight;
    TextView title, detail, version;
    View healthNotice;
    ScopeRefresh scope;
    /**
     * Exists only between onResume and onPause; it is null whenever the service was missing or
     * LiveScope failed to start.
     */
    private LiveScope live;
    /**
     * Kept so onDestroy can tell whether ModuleApp.onChange still points at this screen's
     * listener.
     */
    private Runnable listener;
    /**
     * Chosen once from dark in onCreate and used by every builder below.
     */
    private int text, muted, card, background;

    /**
     * Builds the whole screen in a fixed order. Preferences and options load first, then the
     * colours, then the three pages. Only then comes the dock, which needs the tabs, and
     * selectTab, which needs pages and tabs filled. The listener comes last, because homePage is
     * what assigns the views it receives.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("dashboard", Context.MODE_PRIVATE);
        // Each path below that writes options calls this again before publishing, so the pages
        // built next see the same options.
        RuleBook.options(prefs);
        dark = prefs.getBoolean("dark", false);
        // Clamped so a stored value outside the palette cannot index past it: 9 becomes 7 and -2
        // becomes 0.
        accent = Math.max(0, Math.min(7, prefs.getInt("accent", 0)));
        text = dark ? 0xFFF1F3F5 : 0xFF18202A;
        muted = dark ? 0xFFA9B1BA : 0xFF5A6470;
        card = dark ? 0xFF22272E : 0xFFFFFFFF;
        background = dark ? 0xFF14181D : 0xFFF2F4F7;
        rules = RuleBook.local(this);
        // ScopeRefresh reports back through update(), so a refresh redraws the status and
        // publishes the rules again.
        scope = new ScopeRefresh(this, this::update);

        FrameLayout scene = new FrameLayout(this);
        scene.setBackgroundColor(background);
        FrameLayout content = new FrameLayout(this);
        scene.addView(content, MATCH_PARENT, MATCH_PARENT);
        // The order of adding fixes the tab indices: 0 is home, 1 is rules and 2 is settings,
        // matching the icons and names arrays below.
        pages.add(page(content, homePage()));
        pages.add(page(content, rulesPage()));
        pages.add(page(content, settingsPage()));

        dock = new DashboardArt.Dock(this, content, dark, dp(30));
        dock.setPadding(dp(6), dp(6), dp(6), dp(6));
        DashboardArt.Icon[] icons = {DashboardArt.Icon.HOME, DashboardArt.Icon.RULES,
                DashboardArt.Icon.SETTINGS};
        String[] names = {RuleBook.t("主页", "Home"), RuleBook.t("规则", "Rules"),
                RuleBook.t("设置", "Settings")};
        for (int i = 0; i < icons.length; i++) {
            // A per-iteration copy, because the click lambda cannot capture the changing loop
            // variable i.
            int index = i;
            DashboardArt.Glyph tab = new DashboardArt.Glyph(this, icons[i], text);
            tab.setPadding(dp(16), dp(14), dp(16), dp(14));
            tab.setContentDescription(names[i]);
            tab.setOnClickListener(v -> selectTab(index));
            // Width 0 with weight 1 gives each of the three tabs an equal third of the dock.
            dock.addView(tab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            tabs.add(tab);
        }
        // The floating dock is on unless the preference was stored as false.
        dock.setFloating(prefs.getBoolean("floatingDock", true));
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(MATCH_PARENT, dp(64),
                Gravity.BOTTOM);
        // The dock is 64dp tall and sits 18dp above the bottom edge. That is 82dp in all, which
        // page() clears with its 110dp bottom padding.
        at.setMargins(dp(24), 0, dp(24), dp(18));
        scene.addView(dock, at);
        setContentView(scene);
        // Restores the last tab; selectTab sends any out-of-range stored value to home.
        selectTab(prefs.getInt("tab", 0));

        // Built only after homePage has run, since before that the view fields passed here are
        // still null.
        listener = new MainActivityUpdate(this, verification, statusLight, title, detail,
                healthNotice, version);
        ModuleApp.onChange = listener;
        // Asks the island receiver once at start; onRequestPermissionsResult asks again after the
        // notification permission.
        IslandReceiver.probe(this);
    }

    /**
     * Refreshes the status and starts the live load count while the screen is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Also stores the scope again, which may have changed in LSPosed meanwhile.
        update();
        XposedService service = ModuleApp.service;
        // Without a bound service there is no live count, and update() has already cleared
        // verification[2].
        if (service == null) return;
        try {
            // The scope is copied into a set for LiveScope. Each count it reports replaces the
            // third verification line.
            live = new LiveScope(this, new HashSet<>(service.getScope()), count ->
                    verification[2].setText(RuleBook.t("已在 " + count + " 个应用中加载",
                            "Loaded in " + count + " apps")));
            live.start();
        } catch (RuntimeException ignored) {
            live = null;
        }
    }

    /**
     * Stops the live count before the activity pauses and drops the reference so onResume builds a
     * fresh one.
     */
    @Override
    protected void onPause() {
        if (live != null) live.stop();
        live = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only this screen's own listener is cleared; a newer screen may have set its own.
        if (ModuleApp.onChange == listener) ModuleApp.onChange = null;
        super.onDestroy();
    }

    /**
     * The instance entry point, used by onResume, commit and the ScopeRefresh callback.
     */
    void update() {
        updateViews(this, verification, statusLight, title, detail, healthNotice, version);
    }

    /**
     * Static, with every view passed in, so it touches no activity field except prefs and rules.
     * It draws the status dot, title, detail, notice and version, stores the current scope and
     * publishes the rules when bound. It writes the first two verification lines and clears the
     * third when unbound.
     */
    static void updateViews(MainActivity activity, TextView[] verification,
            ImageView moduleStatusLight, TextView moduleTitle, TextView moduleDetail,
            View healthNotice, TextView version) {
        // Returns early once the activity is destroyed, since the callers that outlive it could
        // otherwise reach views that are no longer shown.
        if (activity.isDestroyed()) return;
        XposedService service = ModuleApp.service;
        boolean bound = service != null;
        GradientDrawable light = new GradientDrawable();
        light.setShape(GradientDrawable.OVAL);
        // A green dot when the service is bound and a red one when it is not.
        light.setColor(bound ? 0xFF2E9E5B : 0xFFC8453B);
        moduleStatusLight.setImageDrawable(light);
        moduleTitle.setText(bound ? RuleBook.t("模块已激活", "Module active")
                : RuleBook.t("模块未激活", "Module inactive"));
        moduleDetail.setText(bound
                ? RuleBook.t("已连接 LSPosed，规则会同步到作用域内的应用。",
                        "Connected to LSPosed. Rules reach the apps in scope.")
                : RuleBook.t("请在 LSPosed 中启用模块并勾选作用域应用。",
                        "Enable the module in LSPosed and choose its scope."));
        // The notice is shown only while the module is not bound.
        healthNotice.setVisibility(bound ? View.GONE : View.VISIBLE);
        String name;
        try {
            name = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A "?" stands in the version line when the package lookup fails.
            name = "?";
        }
        version.setText(RuleBook.t("版本 ", "Version ") + name);
        String scope;
        try {
            // packages stays null when unbound, so the size below is only read on the bound
            // branch.
            List<String> packages = bound ? service.getScope() : null;
            if (packages != null) {
                // Stored before publishing, as the comma-separated list that IslandReceiver and
                // RouteOptions read.
                activity.prefs.edit().putString(RouteOptions.SOURCES, String.join(",", packages))
                        .apply();
            }
            // If a bound service returns null, packages.size() throws a NullPointerException. It
            // is caught below and shows "unreadable" instead of a count.
            scope = bound ? RuleBook.t("作用域：" + packages.size() + " 个应用",
                    "Scope: " + packages.size() + " apps")
                    : RuleBook.t("作用域：未连接", "Scope: not connected");
        } catch (RuntimeException e) {
            scope = RuleBook.t("作用域：无法读取", "Scope: unreadable");
        }
        verification[0].setText(scope);
        // Short-circuits, so nothing is published while unbound, and a failed publish shows "not
        // synced".
        boolean published = bound
                && RuleBook.publish(activity, RuleBook.bridge(activity), activity.rules);
        verification[1].setText(published ? RuleBook.t("规则已同步", "Rules synced")
                : RuleBook.t("规则未同步", "Rules not synced"));
        // Clears the live count when unbound; when bound, the line keeps whatever LiveScope last
        // wrote.
        if (!bound) verification[2].setText("");
    }

    /**
     * Shows one page and hides the rest, marks the matching tab and dock slot, and stores the
     * index. A stored 5 or -1 falls back to 0, the home page.
     */
    void selectTab(int index) {
        if (index < 0 || index >= pages.size()) index = 0;
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
            tabs.get(i).setSelected(i == index);
        }
        dock.selectTab(index);
        prefs.edit().putInt("tab", index).apply();
    }

    // ---- pages -------------------------------------------------------------------------------

    private View page(FrameLayout content, LinearLayout column) {
        // Wraps a page column in its own scroll view, stacked in the shared content frame. The
        // scroll view is what lands in pages, so selectTab toggles its visibility.
        ScrollView scroll = new ScrollView(this);
        // The 110dp bottom padding lets the last row scroll above the dock, which takes 82dp with
        // its margin.
        column.setPadding(dp(18), dp(24), dp(18), dp(110));
        scroll.addView(column, MATCH_PARENT, WRAP_CONTENT);
        content.addView(scroll, MATCH_PARENT, MATCH_PARENT);
        return scroll;
    }

    /**
     * A plain vertical LinearLayout, the base of every page, section and form.
     */
    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Builds the home page. This is where statusLight, title, detail, version, healthNotice and
     * verification get assigned. They start empty, and updateViews fills them.
     */
    private LinearLayout homePage() {
        LinearLayout home = column();
        FrameLayout hero = new FrameLayout(this);
        int[] shades = Palette.hero(accent);
        GradientDrawable heroBackground = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, shades);
        heroBackground.setCornerRadius(dp(26));
        hero.setBackground(heroBackground);
        // The art is drawn 180dp tall, and the status column added next to it in the same frame is
        // drawn over it.
        hero.addView(new DashboardArt.Links(this, accent), MATCH_PARENT, dp(180));
        LinearLayout status = column();
        status.setPadding(dp(20), dp(20), dp(20), dp(20));
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        statusLight = new ImageView(this);
        head.addView(statusLight, dp(12), dp(12));
        title = label(head, "", 22, 0xFFFFFFFF);
        title.setPadding(dp(10), 0, 0, 0);
        status.addView(head);
        detail = label(status, "", 14, 0xE6FFFFFF);
        version = label(status, "", 13, 0xB3FFFFFF);
        hero.addView(status, MATCH_PARENT, WRAP_CONTENT);
        home.addView(hero, MATCH_PARENT, WRAP_CONTENT);

        // The notice text is set once here; updateViews only toggles its visibility.
        healthNotice = label(home, RuleBook.t("模块尚未生效：在 LSPosed 中启用后重启作用域应用。",
                "The module is not active yet: enable it in LSPosed, then restart the apps in scope."),
                14, 0xFFC8453B);
        healthNotice.setPadding(dp(4), dp(14), dp(4), 0);
        LinearLayout checks = section(home, RuleBook.t("状态核对", "Checks"));
        verification = new TextView[3];
        // Each label starts empty; updateViews and LiveScope set their text.
        for (int i = 0; i < verification.length; i++) verification[i] = label(checks, "", 14, text);

        LinearLayout refresh = section(home, RuleBook.t("作用域刷新", "Scope refresh"));
        action(refresh, DashboardArt.Icon.REFRESH, RuleBook.t("停止作用域应用以重新加载",
                "Stop apps in scope to reload"), v -> scope.preview());
        action(refresh, DashboardArt.Icon.POWER, RuleBook.t("后台重启一个应用",
                "Restart an app in the background"), v -> AppPicker.show(this, null,
                pkg -> scope.restart(pkg, appLabel(pkg))));
        return home;
    }

    /**
     * Builds the rules page. ruleList must be assigned before showRules runs, because every later
     * call to showRules rebuilds that column.
     */
    private LinearLayout rulesPage() {
        LinearLayout page = column();
        LinearLayout actions = section(page, RuleBook.t("链接规则", "Link rules"));
        action(actions, DashboardArt.Icon.PLUS, RuleBook.t("添加规则", "Add rule"),
                v -> editRule(-1));
        action(actions, DashboardArt.Icon.CLOUD, RuleBook.t("更新云端规则", "Update cloud rules"),
                v -> updateCloud());
        action(actions, DashboardArt.Icon.ARROW, RuleBook.t("检查新版本", "Check for updates"),
                v -> checkRelease());
        ruleList = column();
        page.addView(ruleList, MATCH_PARENT, WRAP_CONTENT);
        showRules();
        return page;
    }

    /**
     * Builds the settings page. Labels here are composed once from the current options. Each
     * change ends in saveOption or restyle, which call recreate(), so the labels are rebuilt with
     * the new values. The icon style row is the exception and updates its own label.
     */
    private LinearLayout settingsPage() {
        LinearLayout page = column();
        LinearLayout menu = section(page, RuleBook.t("菜单", "Menu"));
        action(menu, DashboardArt.Icon.LINK, RuleBook.t("菜单顺序：", "Menu order: ") + orderText(),
                v -> chooseOrder());
        RouteOptions.Popup popup = RouteOptions.popup;
        action(menu, DashboardArt.Icon.DOCK, RuleBook.t("提示：", "Popup: ")
                + popupStyles()[popup.style] + " · " + popup.seconds + RuleBook.t(" 秒", " s"),
                v -> editPopup());
        action(menu, DashboardArt.Icon.SHIELD, RuleBook.t("点按例外", "Tap exceptions"),
                v -> AppPicker.show(this, null, this::editExclusions));

        LinearLayout look = section(page, RuleBook.t("外观", "Appearance"));
        action(look, DashboardArt.Icon.GLOBE, RuleBook.t("语言：中文", "Language: English"),
                v -> restyle(prefs.edit().putString("language", RuleBook.english ? "zh" : "en")));
        action(look, DashboardArt.Icon.EYE, RuleBook.t("主题色：", "Accent: ")
                + Palette.names()[accent], v -> chooseAccent());
        toggle(look, DashboardArt.Icon.MOON, RuleBook.t("深色模式", "Dark mode"), dark,
                value -> restyle(prefs.edit().putBoolean("dark", value)));

        LinearLayout icon = section(page, RuleBook.t("桌面图标", "Launcher icon"));
        LauncherIcon launcher = new LauncherIcon(this);
        toggle(icon, DashboardArt.Icon.APPS, RuleBook.t("隐藏桌面图标", "Hide launcher icon"),
                launcher.hidden(), value -> launcher.setHidden(value, variant(), RuleBook.english));
        action(icon, DashboardArt.Icon.EDIT, RuleBook.t("图标样式 ", "Icon style ") + variant(),
                v -> {
                    int next = (variant() + 1) % 8;
                    prefs.edit().putInt("iconVariant", next).apply();
                    launcher.refresh(next, RuleBook.english);
                    ((TextView) ((ViewGroup) v).getChildAt(1)).setText(
                            RuleBook.t("图标样式 ", "Icon style ") + next);
                });

        LinearLayout support = section(page, RuleBook.t("支持开发", "Support"));
        // Each support code gets a save action plus a 160dp preview when its image loads.
        for (SupportCode code : SupportCode.values()) {
            action(support, DashboardArt.Icon.HEART, code.label(), v -> code.chooseDocument(this));
            try {
                ImageView preview = new ImageView(this);
                preview.setImageBitmap(code.preview(this));
                preview.setAdjustViewBounds(true);
                preview.setContentDescription(code.label());
                support.addView(preview, dp(160), dp(160));
            } catch (java.io.IOException | RuntimeException ignored) {
                // Without the asset only the save action is offered.
            }
        }
        return page;
    }

    // ---- rules -------------------------------------------------------------------------------

    void showRules() {
        // Rebuilds every row from rules. Each listener captures its row's index, so a change that
        // alters the list ends in commit(), which calls this again and hands out fresh indices.
        ruleList.removeAllViews();
        if (rules.isEmpty()) {
            label(ruleList, RuleBook.t("还没有规则。", "No rules yet."), 14, muted)
                    .setPadding(dp(4), dp(16), 0, 0);
        }
        for (int i = 0; i < rules.size(); i++) {
            int index = i;
            RuleBook.Rule rule = rules.get(i);
            LinearLayout row = row();
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(ruleIcon(rule.pkg));
            row.addView(icon, dp(36), dp(36));
            LinearLayout words = column();
            words.setPadding(dp(12), 0, dp(8), 0);
            label(words, appLabel(rule.pkg), 16, text);
            // The subtitle reads like "Copy: <pattern> · cloud", with each prefix and suffix
            // present only when that flag is set.
            label(words, (rule.copy ? RuleBook.t("复制：", "Copy: ") : "") + rule.pattern()
                    + (rule.cloud ? RuleBook.t(" · 云端", " · cloud") : ""), 13, muted);
            row.addView(words, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Switch enabled = new Switch(this);
            // The checked state is set before the listener is attached, so building the row does
            // not fire a commit.
            enabled.setChecked(rule.enabled);
            enabled.setContentDescription(RuleBook.t("启用", "Enabled"));
            enabled.setOnCheckedChangeListener((button, value) -> {
                // The rule returned by enabled(value) replaces the entry at the same position.
                rules.set(index, rules.get(index).enabled(value));
                commit();
            });
            row.addView(enabled);
            DashboardArt.Glyph delete = new DashboardArt.Glyph(this, DashboardArt.Icon.CLOSE, muted);
            delete.setContentDescription(RuleBook.t("删除", "Delete"));
            delete.setPadding(dp(8), dp(8), dp(8), dp(8));
            delete.setOnClickListener(v -> {
                // Removing shifts the later rules down one place; the rebuild in commit gives
                // their rows the new indices.
                rules.remove(index);
                commit();
            });
            row.addView(delete, dp(40), dp(40));
            row.setOnClickListener(v -> editRule(index));
            ruleList.addView(row);
        }
    }

    /**
     * Uses the app's own icon when the package is installed and TargetIcon returns one. Otherwise
     * it falls back to a letter icon made from the label, which is the package name itself when
     * not installed.
     */
    private Drawable ruleIcon(String pkg) {
        try {
            Drawable icon = TargetIcon.local(this,
                    getPackageManager().getApplicationInfo(pkg, 0));
            if (icon != null) return icon;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return TargetIcon.letter(this, appLabel(pkg));
    }

    /**
     * The installed app's display name, or the package name unchanged when the package is not
     * installed.
     */
    String appLabel(String pkg) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, 0);
            return info.loadLabel(getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }

    /** Saves the rules, publishes them with the options and shows the list again. */
    void commit() {
        // Saves first, then reloads the options before publishing, so the published options match
        // the preferences. The list is then redrawn, and update() publishes once more when the
        // service is bound.
        RuleBook.save(this, rules);
        RuleBook.options(prefs);
        RuleBook.publish(this, RuleBook.bridge(this), rules);
        showRules();
        update();
    }

    /** index -1 adds a rule. */
    void editRule(int index) {
        // old is null when adding. When editing, the form starts from the old rule's pattern,
        // package and flags.
        RuleBook.Rule old = index < 0 ? null : rules.get(index);
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), 0);
        EditText link = new EditText(this);
        link.setHint(RuleBook.t("链接或文字", "Link or text"));
        link.setText(old == null ? "" : old.pattern());
        form.addView(link);
        EditText pkg = new EditText(this);
        pkg.setHint(RuleBook.t("目标应用包名", "Target app package"));
        pkg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        pkg.setText(old == null ? "" : old.pkg);
        form.addView(pkg);
        Button pick = new Button(this);
        pick.setText(RuleBook.t("选择目标应用", "Choose target app"));
        // The picker starts from whatever package is typed and writes its choice back into the
        // field.
        pick.setOnClickListener(v -> AppPicker.show(this, pkg.getText().toString(), pkg::setText));
        form.addView(pick);
        CheckBox contains = new CheckBox(this);
        contains.setText(RuleBook.t("按文字匹配", "Match as text"));
        // The text box starts checked only for a rule that holds a literal.
        contains.setChecked(old != null && old.literal != null);
        form.addView(contains);
        CheckBox copy = new CheckBox(this);
        copy.setText(RuleBook.t("复制时跳转", "Jump on copy"));
        copy.setChecked(old != null && old.copy);
        form.addView(copy);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(old == null ? RuleBook.t("添加规则", "Add rule")
                        : RuleBook.t("编辑规则", "Edit rule"))
                .setView(form)
                .setPositiveButton(RuleBook.t("保存", "Save"), null)
                .setNegativeButton(RuleBook.t("取消", "Cancel"), null)
                .create();
        dialog.show();
        styleDialog(dialog);
        // Set after show so a refused rule keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // A new rule starts enabled, while an edited one keeps its enabled state. The Rule
            // constructor's IllegalArgumentException message becomes a toast, and the dialog stays
            // open for a correction.
            RuleBook.Rule rule;
            try {
                rule = new RuleBook.Rule(link.getText().toString(), pkg.getText().toString(),
                        old == null || old.enabled, contains.isChecked())
                        .mode(copy.isChecked(), false);
            } catch (IllegalArgumentException refused) {
                Toast.makeText(this, refused.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            // An edit replaces the rule at its old position, so the list order is kept.
            if (old == null) rules.add(rule);
            else rules.set(index, rule);
            dialog.dismiss();
            commit();
        });
    }

    /**
     * Downloads cloud rules on a worker thread and applies them. It then reloads the local rules
     * and commits on the UI thread. The mirror flag is read before the thread starts. Any
     * exception becomes a message, using the exception's class name when it has no message. The
     * reload and commit run even when the update failed.
     */
    void updateCloud() {
        Toast.makeText(this, RuleBook.t("正在更新云端规则…", "Updating cloud rules…"),
                Toast.LENGTH_SHORT).show();
        boolean mirror = prefs.getBoolean("mirror", false);
        new Thread(() -> {
            String message;
            try {
                message = CloudRules.apply(this, prefs, CloudRules.download(mirror)).message();
            } catch (Exception error) {
                message = RuleBook.t("更新失败：", "Update failed: ")
                        + (error.getMessage() == null ? error.getClass().getSimpleName()
                        : error.getMessage());
            }
            // An effectively final copy for the UI lambda, since message is assigned in two
            // branches.
            String shown = message;
            runOnUiThread(() -> {
                // The thread can finish after the screen is gone, so nothing is touched then.
                if (isDestroyed()) return;
                rules = RuleBook.local(this);
                commit();
                message(RuleBook.t("云端规则", "Cloud rules"), shown);
            });
        }, "LinkChoice cloud rules").start();
    }

    /**
     * Fetches the latest release name off the UI thread and compares it with the installed
     * version. A failure sets latest to null, which reports that the check could not run.
     */
    void checkRelease() {
        String current = versionName();
        new Thread(() -> {
            String latest;
            try {
                latest = CloudRules.latest(prefs);
            } catch (java.io.IOException | RuntimeException error) {
                latest = null;
            }
            String found = latest;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (found == null) {
                    message(RuleBook.t("检查更新", "Updates"),
                            RuleBook.t("无法检查新版本", "Could not check for updates"));
                } else if (CloudRules.newer(found, current)) {
                    styleDialog(new AlertDialog.Builder(this)
                            .setTitle(RuleBook.t("有新版本 ", "New version ") + found)
                            .setPositiveButton(RuleBook.t("前往下载", "Open"), (d, w) ->
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(CloudRules.releases()))))
                            .setNegativeButton(RuleBook.t("取消", "Cancel"), null).show());
                } else {
                    message(RuleBook.t("检查更新", "Updates"),
                            RuleBook.t("已是最新版本", "You have the latest version"));
                }
            });
        }, "LinkChoice release check").start();
    }

    /**
     * Falls back to "0" when the package lookup fails, the value then passed to CloudRules.newer.
     */
    String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    // ---- settings ----------------------------------------------------------------------------

    private String orderText() {
        // Joins the labels of the current order with " · " for the menu row.
        StringBuilder out = new StringBuilder();
        for (LinkMenu.Choice choice : RouteOptions.order) {
            if (out.length() > 0) out.append(" · ");
            out.append(RouteOptions.label(choice));
        }
        return out.toString();
    }

    /** The picked choice moves to the top of the menu. */
    void chooseOrder() {
        // Works on a copy of the order. Picking index 2 of [A, B, C] removes C and inserts it
        // first, giving [C, A, B]. That is stored as "C,A,B" from the enum names.
        List<LinkMenu.Choice> order = RouteOptions.order;
        String[] labels = new String[order.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = RouteOptions.label(order.get(i));
        styleDialog(new AlertDialog.Builder(this)
                .setTitle(RuleBook.t("置顶一项", "Move to top"))
                .setItems(labels, (d, which) -> {
                    List<LinkMenu.Choice> next = new ArrayList<>(order);
                    next.add(0, next.remove(which));
                    StringBuilder joined = new StringBuilder();
                    for (LinkMenu.Choice choice : next) {
                        if (joined.length() > 0) joined.append(',');
                        joined.append(choice.name());
                    }
                    saveOption(prefs.edit().putString(RouteOptions.ORDER, joined.toString()));
                }).show());
    }

    /**
     * Index order matches popup.style: 0 is the icon, while 1 and 2 are the island styles.
     */
    private static String[] popupStyles() {
        return new String[]{RuleBook.t("图标", "Icon"), RuleBook.t("灵动岛", "Island"),
                RuleBook.t("灵动岛，先悬浮", "Island, floating first")};
    }

    /** The popup's six fields in one form: style, size, seconds, x, y and custom position. */
    void editPopup() {
        // Fills a form from the current popup and writes all six fields back as one
        // comma-separated string.
        RouteOptions.Popup popup = RouteOptions.popup;
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), 0);
        RadioGroup style = new RadioGroup(this);
        String[] styles = popupStyles();
        for (int i = 0; i < styles.length; i++) {
            RadioButton choice = new RadioButton(this);
            // The radio id is the style plus one, and the save handler subtracts one again.
            // Checking "Island" gives id 2, which becomes chosen 1.
            choice.setId(i + 1);
            choice.setText(styles[i]);
            style.addView(choice);
        }
        style.check(popup.style + 1);
        form.addView(style);
        String[] names = {RuleBook.t("图标大小（28–80 dp）", "Icon size (28–80 dp)"),
                RuleBook.t("停留秒数（2–15）", "Seconds shown (2–15)"),
                RuleBook.t("横向偏移（±240 dp）", "Horizontal offset (±240 dp)"),
                RuleBook.t("纵向偏移（±480 dp）", "Vertical offset (±480 dp)")};
        // Same order as names, and the same order as the numbers written into the descriptor.
        int[] values = {popup.size, popup.seconds, popup.x, popup.y};
        EditText[] fields = new EditText[names.length];
        for (int i = 0; i < names.length; i++) {
            label(form, names[i], 13, muted);
            fields[i] = new EditText(this);
            fields[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            fields[i].setText(String.valueOf(values[i]));
            form.addView(fields[i]);
        }
        CheckBox custom = new CheckBox(this);
        custom.setText(RuleBook.t("自定义位置", "Custom position"));
        custom.setChecked(popup.custom);
        form.addView(custom);
        styleDialog(new AlertDialog.Builder(this)
                .setTitle(RuleBook.t("提示", "Popup"))
                .setView(form)
                .setPositiveButton(RuleBook.t("保存", "Save"), (d, w) -> {
                    int chosen = style.getCheckedRadioButtonId() - 1;
                    // The island is a notification, so an island style asks for that permission.
                    if (chosen > 0 && Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY);
                    }
                    // RouteOptions.Popup clamps each field and gives an empty one its default.
                    StringBuilder descriptor = new StringBuilder().append(chosen);
                    for (EditText field : fields) descriptor.append(',').append(field.getText().toString().trim());
                    saveOption(prefs.edit().putString(RouteOptions.POPUP,
                            descriptor + "," + (custom.isChecked() ? 1 : 0)));
                })
                .setNegativeButton(RuleBook.t("取消", "Cancel"), null)
                .show());
    }

    /**
     * Passes the result on, then reacts only to this screen's own notification request.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Asks the status bar again now that notifications may be allowed.
        if (request == NOTIFY) IslandReceiver.probe(this);
    }

    /** One exception a line: a domain with an optional path, or text to find in the link. */
    void editExclusions(String source) {
        // Edits one source app's exceptions as text. Lines are trimmed, and blank and repeated
        // lines are dropped, so " a.com \n\na.com\nb.com" saves [a.com, b.com]. A refused save
        // only shows a toast; unlike editRule, the button is set on the builder, so the dialog
        // closes either way.
        EditText lines = new EditText(this);
        lines.setMinLines(4);
        lines.setGravity(Gravity.TOP);
        List<String> current = RouteOptions.exclusions.get(source);
        lines.setText(current == null ? "" : String.join("\n", current));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(RuleBook.t("点按例外：", "Tap exceptions: ") + appLabel(source))
                .setView(lines)
                .setPositiveButton(RuleBook.t("保存", "Save"), (d, w) -> {
                    List<String> urls = new ArrayList<>();
                    for (String line : lines.getText().toString().split("\n")) {
                        if (!line.trim().isEmpty() && !urls.contains(line.trim())) urls.add(line.trim());
                    }
                    if (!RouteOptions.saveExclusions(prefs, source, urls)) {
                        Toast.makeText(this, RuleBook.t("例外太多", "Too many exceptions"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The screen is not recreated here, so the options are reloaded and published
                    // directly.
                    RuleBook.options(prefs);
                    RuleBook.publish(this, RuleBook.bridge(this), rules);
                })
                .setNegativeButton(RuleBook.t("取消", "Cancel"), null)
                .show();
        styleDialog(dialog);
    }

    private void saveOption(SharedPreferences.Editor editor) {
        // Written with commit() rather than apply(), so the values are on disk before the options
        // reload and before recreate() builds a new screen that reads them.
        editor.commit();
        RuleBook.options(prefs);
        RuleBook.publish(this, RuleBook.bridge(this), rules);
        recreate();
    }

    /**
     * Picking a colour dismisses the list and restyles with the new accent index.
     */
    void chooseAccent() {
        styleDialog(new AlertDialog.Builder(this)
                .setTitle(RuleBook.t("主题色", "Accent"))
                .setSingleChoiceItems(Palette.names(), accent, (d, which) -> {
                    d.dismiss();
                    restyle(prefs.edit().putInt("accent", which));
                }).show());
    }

    /** Language also renames the launcher alias, which carries an En variant. */
    private void restyle(SharedPreferences.Editor editor) {
        // Writes synchronously, reloads the options and refreshes the launcher alias for the
        // current variant and language. It then publishes and recreates so the new colours and
        // language take effect.
        editor.commit();
        RuleBook.options(prefs);
        new LauncherIcon(this).refresh(variant(), RuleBook.english);
        RuleBook.publish(this, RuleBook.bridge(this), rules);
        recreate();
    }

    private int variant() {
        // Clamped to the eight icon styles, 0..7, as with accent.
        return Math.max(0, Math.min(7, prefs.getInt("iconVariant", 0)));
    }

    /**
     * Each support code starts its file save with request code CREATE_FILE plus its ordinal, so
     * subtracting recovers which code to write. Other requests, cancelled results and results with
     * no URI are ignored.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        int ordinal = request - SupportCode.CREATE_FILE;
        if (ordinal < 0 || ordinal >= SupportCode.values().length
                || result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            SupportCode.values()[ordinal].save(getContentResolver(), this, data.getData());
            Toast.makeText(this, RuleBook.t("已保存", "Saved"), Toast.LENGTH_SHORT).show();
        } catch (java.io.IOException | RuntimeException e) {
            Toast.makeText(this, RuleBook.t("保存失败", "Could not save"), Toast.LENGTH_SHORT).show();
        }
    }

    // ---- shared look -------------------------------------------------------------------------

    int accentColor() {
        // Picks the night or day shade of the same accent index.
        return dark ? Palette.NIGHT[accent] : Palette.DAY[accent];
    }

    /**
     * Gives a dialog the card colour with rounded corners and paints its buttons in the accent
     * colour. Callers run it after show(), and any button a dialog lacks comes back null and is
     * skipped.
     */
    void styleDialog(AlertDialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return;
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(card);
        surface.setCornerRadius(dp(24));
        dialog.getWindow().setBackgroundDrawable(surface);
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) button.setTextColor(accentColor());
        }
    }

    /**
     * Gives a search field the rounded look and colours of the current theme.
     */
    void styleSearch(EditText search) {
        GradientDrawable field = new GradientDrawable();
        field.setColor(dark ? 0xFF2C323A : 0xFFEDF0F4);
        field.setCornerRadius(dp(22));
        search.setBackground(field);
        search.setPadding(dp(16), dp(10), dp(16), dp(10));
        search.setTextColor(text);
        search.setHintTextColor(muted);
    }

    /**
     * Lists the display names of the apps about to be stopped. The items have no click handler,
     * and only the Stop button runs onConfirm.
     */
    void confirmRefresh(List<String> eligible, Runnable onConfirm) {
        String[] names = new String[eligible.size()];
        for (int i = 0; i < names.length; i++) names[i] = appLabel(eligible.get(i));
        styleDialog(new AlertDialog.Builder(this)
                .setTitle(RuleBook.t("停止这些应用？", "Stop these apps?"))
                .setItems(names, null)
                .setPositiveButton(RuleBook.t("停止", "Stop"), (d, w) -> onConfirm.run())
                .setNegativeButton(RuleBook.t("取消", "Cancel"), null)
                .show());
    }

    /**
     * A titled message with a single OK button, styled like every other dialog.
     */
    private void message(String heading, String body) {
        styleDialog(new AlertDialog.Builder(this).setTitle(heading).setMessage(body)
                .setPositiveButton(RuleBook.t("知道了", "OK"), null).show());
    }

    /**
     * Adds an accent-coloured heading to parent, then a rounded card below it, and returns the
     * card for rows to go into.
     */
    private LinearLayout section(LinearLayout parent, String heading) {
        label(parent, heading, 13, accentColor()).setPadding(dp(6), dp(22), 0, dp(8));
        LinearLayout box = column();
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(card);
        surface.setCornerRadius(dp(20));
        box.setBackground(surface);
        box.setPadding(dp(14), dp(6), dp(14), dp(6));
        parent.addView(box, MATCH_PARENT, WRAP_CONTENT);
        return box;
    }

    /**
     * The base row, with content centred vertically and at least 54dp tall.
     */
    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(54));
        row.setPadding(0, dp(6), 0, dp(6));
        return row;
    }

    /**
     * Adds the label to parent straight away and returns it so callers can adjust its padding.
     */
    private TextView label(ViewGroup parent, String value, int size, int color) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        parent.addView(label);
        return label;
    }

    /**
     * Builds a clickable row: a 24dp glyph as child 0 and a label as child 1 taking the remaining
     * width. The settings icon style row depends on that child order.
     */
    private LinearLayout action(LinearLayout parent, DashboardArt.Icon icon, String value,
            View.OnClickListener click) {
        LinearLayout row = row();
        row.addView(new DashboardArt.Glyph(this, icon, accentColor()), dp(24), dp(24));
        TextView label = label(row, value, 15, text);
        label.setPadding(dp(14), 0, 0, 0);
        label.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.setOnClickListener(click);
        parent.addView(row, MATCH_PARENT, WRAP_CONTENT);
        return row;
    }

    /**
     * An action row with a switch at its end. A click anywhere on the row flips the switch, and
     * the switch's listener then reports the new state.
     */
    private Switch toggle(LinearLayout parent, DashboardArt.Icon icon, String value,
            boolean checked, java.util.function.Consumer<Boolean> changed) {
        LinearLayout row = action(parent, icon, value, null);
        Switch control = new Switch(this);
        control.setChecked(checked);
        control.setContentDescription(value);
        control.setOnCheckedChangeListener((button, on) -> changed.accept(on));
        row.addView(control);
        row.setOnClickListener(v -> control.toggle());
        return control;
    }

    int dp(int value) {
        // Scales by screen density and rounds; at density 2.75, dp(30) is 82.5, which rounds to 83
        // pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
