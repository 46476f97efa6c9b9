/*
 * The dashboard's jobs, each driven through the control a user touches in MainActivity: module
 * status, rules, cloud rules and the release check (against a local HTTP server), menu settings,
 * scope refresh, appearance, launcher icon, support codes, the island probe and BrowserActivity.
 */
package io.github.lp9258.linkchoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test runs in a Robolectric sandbox with its own application, package manager and dialog
 * shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The only package in the service's scope, and the app every rule in these tests points at.
     */
    static final String TARGET = "com.example.target";
    Application app;
    SharedPreferences prefs;
    XposedService service;
    /**
     * Set only by serve(), which is why stop() checks it for null.
     */
    HttpServer server;

    /**
     * Runs before every test. It forces English so taps can match English labels such as "Add
     * rule", creates a service that is not yet bound, and installs the target app; each test binds
     * when it wants the active state.
     */
    @Before
    public void english() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("dashboard", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the language is stored before launch() creates the
        // activity.
        prefs.edit().putString("language", "en").commit();
        service = new XposedService(app, Collections.singletonList(TARGET));
        installTarget(app);
    }

    /** Installs an app labelled label with one exported activity that takes the filters. */
    static void install(Application app, String pkg, String label, String activity,
            IntentFilter... filters) {
        // Robolectric's package manager knows only packages installed through its shadow;
        // nonLocalizedLabel is the label the dashboard shows, e.g. "Target".
        PackageInfo target = new PackageInfo();
        target.packageName = pkg;
        target.applicationInfo = new ApplicationInfo();
        target.applicationInfo.packageName = pkg;
        target.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(target);
        // The activity name is appended to the package: TARGET with ".Player" gives
        // com.example.target.Player.
        ComponentName component = new ComponentName(pkg, pkg + activity);
        // Exported so that intents from other packages can resolve to the activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).exported = true;
        for (IntentFilter filter : filters) {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    static IntentFilter launcher() {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        return launcher;
    }

    /** Links a tap can open, on any host when host is null. */
    static IntentFilter links(String host) {
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("https");
        // A null port matches the host on any port; with host null no authority is added, so any
        // https link matches.
        if (host != null) links.addDataAuthority(host, null);
        return links;
    }

    /** The target app of the rules: labelled "Target", launchable and opening example.com links. */
    static void installTarget(Application app) {
        install(app, TARGET, "Target", ".Player", launcher(), links("example.com"));
    }

    /**
     * Runs after every test: unbinding the helper keeps a bound service from reaching the next
     * test, and stopping the server frees its port.
     */
    @After
    public void stop() {
        XposedServiceHelper.die();
        if (server != null) server.stop(0);
    }

    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Depth-first in child order, testing the root before its children; returns the first match,
     * or null when no view matches.
     */
    static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Matches by substring, so "Menu order:" finds that row whatever order it currently shows.
     */
    static View text(View root, String text) {
        return find(root, v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains(text));
    }

    /** Clicks the row that holds the given text, as a finger would. */
    static void tap(Activity activity, String text) {
        // Text views are usually not clickable themselves, so this climbs to the nearest ancestor
        // that has a click listener; it throws if the text is not on screen.
        View view = text(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Runs what the click posted to the main looper before the test checks the result.
        idle();
    }

    /** Types the values into the form's text fields, in their order. */
    static void fill(AlertDialog form, String... values) {
        List<View> fields = new ArrayList<>();
        // The predicate is always false, because add() returns true, so find() walks the whole
        // tree and collects every EditText in order instead of stopping at the first.
        find(form.getWindow().getDecorView(), v -> v instanceof EditText && !fields.add(v));
        // Passing more values than there are fields throws; fewer values leave the later fields as
        // they are.
        for (int i = 0; i < values.length; i++) ((EditText) fields.get(i)).setText(values[i]);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for a background job, running what it posts to the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the five seconds. On timeout it returns without error, so the
        // next assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling each round runs callbacks the background job posted, which may be what done
            // is waiting for.
            idle();
        }
    }

    /** Waits for a background job that ends with a dialog. */
    static AlertDialog awaitDialog() throws InterruptedException {
        // Returns as soon as any dialog exists, so it only waits correctly when the test showed no
        // dialog before the background job.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * android.R.id.message is the TextView that holds an AlertDialog's message.
     */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void statusFollowsTheServiceBindingAndDeath() {
        MainActivity dashboard = launch();
        assertEquals("Module inactive", dashboard.title.getText().toString());
        assertEquals(View.VISIBLE, dashboard.healthNotice.getVisibility());
        // Binding is delivered through the main looper, so idle() is needed before the title
        // changes.
        XposedServiceHelper.bind(service);
        idle();
        assertEquals("Module active", dashboard.title.getText().toString());
        assertEquals(View.GONE, dashboard.healthNotice.getVisibility());
        // The count comes from the service's one-package scope.
        assertEquals("Scope: 1 apps", dashboard.verification[0].getText().toString());
        assertEquals("Rules synced", dashboard.verification[1].getText().toString());
        // The scope is stored and published for the island's sender check.
        assertEquals(TARGET, prefs.getString(RouteOptions.SOURCES, null));
        assertEquals(TARGET, service.getRemotePreferences(RuleBook.FILE)
                .getString(RouteOptions.SOURCES, null));
        // After the service dies, the dashboard returns to the inactive state.
        XposedServiceHelper.die();
        idle();
        assertEquals("Module inactive", dashboard.title.getText().toString());
    }

    @Test
    public void ruleIsAddedToggledAndDeletedAndPublished() throws Exception {
        XposedServiceHelper.bind(service);
        MainActivity dashboard = launch();
        SharedPreferences remote = service.getRemotePreferences(RuleBook.FILE);
        // An empty link is refused with a message and the form stays open.
        tap(dashboard, "Add rule");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Both fields are still empty at this click.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a link or text", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        // The fields are in form order: the link first, then the package.
        fill(form, "example.com/video", TARGET);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<RuleBook.Rule> saved = RuleBook.load(app);
        assertEquals(1, saved.size());
        assertEquals("example.com/video", saved.get(0).pattern());
        // The "[]" default makes a missing remote value decode to an empty list.
        assertEquals(TARGET, RuleBook.decode(remote.getString(RuleBook.KEY, "[]")).get(0).pkg);
        // The row shows the label given at install, not the package name.
        assertNotNull(text(dashboard.ruleList, "Target"));

        // Appending "" turns a null content description into "null", so contentEquals never gets
        // null.
        find(dashboard.ruleList, v -> "Enabled".contentEquals(v.getContentDescription() + ""))
                .performClick();
        assertFalse(RuleBook.load(app).get(0).enabled);
        find(dashboard.ruleList, v -> "Delete".contentEquals(v.getContentDescription() + ""))
                .performClick();
        assertTrue(RuleBook.load(app).isEmpty());
        // Deleting a rule clears it both from local storage and from the published copy.
        assertTrue(RuleBook.decode(remote.getString(RuleBook.KEY, "[]")).isEmpty());
    }

    // Cloud rules: the rules file and the release page come from a local server.
    void serve(String rules) throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rules.json", exchange -> {
            byte[] body = rules.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which can differ from the string's length
            // in chars.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/releases/latest", exchange -> {
            // A 302 with no body (-1); the release check has to read the version from the Location
            // target, "v9.0".
            exchange.getResponseHeaders().add("Location", "/releases/tag/v9.0");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // These properties point the rule download and the release check at this server.
        System.setProperty("linkchoice.rules", base + "/rules.json");
        System.setProperty("linkchoice.home", base);
    }

    @Test
    public void cloudRulesAreMergedWithTheOwnRules() throws Exception {
        // Two published click rules: example.com/video is new, while example.org is also an own
        // rule saved just below.
        serve("{\"schema\":1,\"click\":[{\"match\":\"example.com/video\",\"package\":\"" + TARGET
                + "\"},{\"match\":\"example.org\",\"package\":\"" + TARGET + "\"}],\"copy\":[]}");
        RuleBook.save(app, Collections.singletonList(new RuleBook.Rule("example.org", "com.example.own", true)));
        MainActivity dashboard = launch();
        tap(dashboard, "Update cloud rules");
        // Only example.com/video counts as added; the published example.org rule is neither added
        // nor an update, because the own rule is kept. That gives "1 added · 0 updated · 0
        // removed".
        assertEquals("1 added · 0 updated · 0 removed", message(awaitDialog()));
        List<RuleBook.Rule> merged = RuleBook.load(app);
        assertEquals(2, merged.size());
        // The user's own rule for example.org wins over the published one.
        assertEquals("com.example.own", merged.get(0).pkg);
        // Own rules come first in the merged list, and the rule taken from the file is marked
        // cloud.
        assertTrue(merged.get(1).cloud);
        assertEquals(2, dashboard.rules.size());
    }

    @Test
    public void malformedRuleFileIsReported() throws Exception {
        // The click entry has a match but no package, so the whole file is refused and nothing is
        // saved.
        serve("{\"schema\":1,\"click\":[{\"match\":\"example.com\"}],\"copy\":[]}");
        tap(launch(), "Update cloud rules");
        assertEquals("Update failed: Invalid rule file", message(awaitDialog()));
        assertTrue(RuleBook.load(app).isEmpty());
    }

    @Test
    public void releaseCheckOffersTheNewerVersion() throws Exception {
        // The rules body is never read here; serve() is called for the release redirect.
        serve("{}");
        MainActivity dashboard = launch();
        tap(dashboard, "Check for updates");
        AlertDialog offer = awaitDialog();
        assertEquals("v9.0", prefs.getString("release", null));
        assertNotNull(text(offer.getWindow().getDecorView(), "New version v9.0"));
        // A tag that equals the current version except for its leading v does not count as newer.
        assertFalse(CloudRules.newer("v1.7", "1.7"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The page opened is the one that was checked.
        assertEquals(System.getProperty("linkchoice.home") + "/releases/latest",
                shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuOrderAndPopupAreStoredAndPublished() throws InterruptedException {
        XposedServiceHelper.bind(service);
        tap(launch(), "Menu order:");
        // Item 3 of the order dialog; the choice is checked in prefs, in RouteOptions.order and in
        // the remote "menuOrder" key.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("COPY,APP,INTERNAL,EXTERNAL", prefs.getString(RouteOptions.ORDER, null));
        assertEquals(LinkMenu.Choice.COPY, RouteOptions.order.get(0));
        SharedPreferences remote = service.getRemotePreferences(RuleBook.FILE);
        assertEquals("COPY,APP,INTERNAL,EXTERNAL", remote.getString("menuOrder", null));

        MainActivity dashboard = launch();
        tap(dashboard, "Popup: Icon · 5 s");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        View window = form.getWindow().getDecorView();
        // The island style stores as style 2.
        text(window, "Island, floating first").performClick();
        // Values in form-field order: an out-of-range value, a large one, a negative one and an
        // empty one.
        fill(form, "60", "99", "-30", "");
        text(window, "Custom position").performClick();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Out of range and empty fields are read as their limit and default.
        assertEquals("2,60,99,-30,,1", remote.getString("popup15", null));
        RouteOptions.Popup popup = RouteOptions.popup;
        // The stored string keeps the values as typed, while RouteOptions.popup holds the values
        // after clamping and defaults.
        assertEquals(2, popup.style);
        assertEquals(15, popup.seconds);
        assertEquals(0, popup.y);
        assertTrue(popup.custom);
        // An island style asks for notifications, and the answer probes the status bar again.
        assertEquals(MainActivity.NOTIFY, shadowOf(dashboard).getLastRequestedPermission().requestCode);
        // The provider has to be registered before the permission answer, because that answer
        // starts the probe.
        Robolectric.setupContentProvider(StatusBar.class, "miui.statusbar.notification.public");
        // The result arrays are empty; only the request code is passed through.
        dashboard.onRequestPermissionsResult(MainActivity.NOTIFY, new String[0], new int[0]);
        // The flag is stored first and published from a later main-thread post.
        await(() -> remote.getBoolean("nativeIsland", false));
        assertTrue(prefs.getBoolean("nativeIsland", false));
    }

    @Test
    public void scopeRefreshAsksBeforeStoppingTheAppsInScope() throws InterruptedException {
        MainActivity dashboard = launch();
        // When no service is bound, the action shows a "connect first" dialog instead of a
        // confirmation.
        tap(dashboard, "Stop apps in scope to reload");
        assertNotNull(text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                "Connect to LSPosed first"));
        XposedServiceHelper.bind(service);
        tap(dashboard, "Stop apps in scope to reload");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(text(confirm.getWindow().getDecorView(), "Stop these apps?"));
        // The confirmation lists the apps in scope by their labels.
        assertEquals("Target", shadowOf(confirm).getItems()[0].toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Compares by reference: it waits until a dialog other than the confirmation is the latest
        // one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Refresh complete", shadowOf(result).getTitle().toString());
        // One package is in scope, so one app is stopped.
        assertTrue(message(result).startsWith("Stopped 1 apps."));
    }

    @Test
    public void languageAccentAndNightAreKeptAcrossRestarts() {
        MainActivity dashboard = launch();
        tap(dashboard, "Accent:");
        // Accent index 3, checked after the restart against Palette.names()[3].
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        tap(dashboard, "Dark mode");
        // Tapping the language row switches from English and updates RuleBook.english at once.
        tap(dashboard, "Language: English");
        assertEquals("zh", prefs.getString("language", null));
        assertFalse(RuleBook.english);
        // A new activity reads the stored choices again, so accent 3, dark mode and the Chinese
        // labels must survive the restart.
        MainActivity again = launch();
        assertEquals(3, again.accent);
        assertTrue(again.dark);
        assertNotNull(text(again.getWindow().getDecorView(), "语言：中文"));
        assertNotNull(text(again.getWindow().getDecorView(), "主题色：" + Palette.names()[3]));
    }

    @Test
    public void launcherIconIsHiddenAndShownAgain() {
        MainActivity dashboard = launch();
        PackageManager manager = app.getPackageManager();
        // The component that is disabled while the icon is hidden; after showing the icon again,
        // the test checks the LauncherEn component instead.
        ComponentName chinese = new ComponentName(app, app.getPackageName() + ".Launcher");
        tap(dashboard, "Hide launcher icon");
        assertTrue(new LauncherIcon(app).hidden());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                manager.getComponentEnabledSetting(chinese));
        tap(dashboard, "Hide launcher icon");
        assertFalse(new LauncherIcon(app).hidden());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, manager.getComponentEnabledSetting(
                new ComponentName(app, app.getPackageName() + ".LauncherEn")));
    }

    @Test
    public void supportCodeIsSavedToTheChosenDocument() {
        MainActivity dashboard = launch();
        tap(dashboard, "WeChat Pay");
        // The tap starts a CREATE_DOCUMENT picker; the test plays the picker's part by returning a
        // chosen Uri.
        Intent create = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri chosen = Uri.parse("content://documents/wechat.png");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Writes the app makes to the chosen Uri land in the in-memory stream.
        shadowOf(app.getContentResolver()).registerOutputStream(chosen, file);
        shadowOf(dashboard).receiveResult(create, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        byte[] png = file.toByteArray();
        // Bytes 1 to 3 of the PNG signature are 'P', 'N', 'G', and a real image is longer than the
        // 8-byte signature.
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
    }

    /** The status bar's provider, answering that focus notifications can be shown. */
    public static class StatusBar extends ContentProvider {
        /**
         * Answers canShowFocus true only when the method is "canShowFocus"; any other method gets
         * false.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putBoolean("canShowFocus", "canShowFocus".equals(method));
            return answer;
        }
        /**
         * Returning true marks the provider as started; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void islandProbeStoresTheStatusBarAnswer() throws InterruptedException {
        // Registered before launch, because starting the dashboard runs the probe in the
        // background; the test then waits for the stored flag.
        Robolectric.setupContentProvider(StatusBar.class, "miui.statusbar.notification.public");
        launch();
        await(() -> prefs.getBoolean("nativeIsland", false));
        assertTrue(prefs.getBoolean("nativeIsland", false));
        // The probe's answer is kept in RouteOptions as well as in prefs.
        assertTrue(RouteOptions.nativeIsland);
    }

    @Test
    public void browserActivityRefusesAShortLinkWithoutAGrant() {
        // No grant was issued in this test, so "forged" matches none. The activity must finish
        // with RESULT_CANCELED and start nothing.
        Intent reopen = new Intent(BrowserActivity.SHORT, Uri.parse("https://b23.tv/abc"))
                .putExtra("pkg", TARGET).putExtra("grant", "forged");
        Activity browser = Robolectric.buildActivity(BrowserActivity.class, reopen).setup().get();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
        assertNull(shadowOf(browser).getNextStartedActivity());
    }
}
