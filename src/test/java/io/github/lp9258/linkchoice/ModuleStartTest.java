/*
 * Starts the module the way the framework does, through the stand-in: java_init.list is read,
 * ModernModule is loaded into a sample app process, and a tap then a link start in a sample
 * activity run through the hooks LinkHook installed. Also the README's module example.
 */
package io.github.lp9258.linkchoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.service.XposedService;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ModuleStartTest {
    static final String SAMPLE = "com.example.sample";
    static final Uri LINK = Uri.parse("https://example.com/video/1");
    static final String BROWSER = "com.example.browser";
    Application app;
    XposedService service;
    XposedFramework framework;
    Activity activity;

    /** An activity of the sample app, the process the module is loaded into. */
    public static class SampleActivity extends Activity {
        @Override public String getPackageName() { return SAMPLE; }
    }

    @Before
    public void start() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        RuleBook.english = true;
        service = new XposedService(app, Collections.singletonList(SAMPLE));
        framework = new XposedFramework(service);
        System.out.println("loaded: " + framework.load(getClass().getClassLoader(), SAMPLE, SAMPLE));
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        System.out.println("hooked Activity.startActivityForResult: " + framework.hooked(
                Activity.class.getDeclaredMethod("startActivityForResult", Intent.class,
                        int.class, Bundle.class)));
        Application sample = new Application();
        framework.call(attach, sample, app.getBaseContext());
        // The sample activities belong to the application the attach hook saw.
        RuntimeEnvironment.application = sample;
        activity = Robolectric.buildActivity(SampleActivity.class).setup().windowFocusChanged(true).get();
        MainActivityTest.install(app, BROWSER, "Browser", ".Main", MainActivityTest.links(null));
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /** Touch events at one point of the sample activity, through the hooked dispatch. */
    void touch(int... actions) throws Throwable {
        long now = SystemClock.uptimeMillis();
        Method dispatch = Activity.class.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
        for (int action : actions) {
            framework.call(dispatch, activity, MotionEvent.obtain(now, now, action, 40, 60, 0));
        }
    }

    /** A tap, then the start of an https link, as the sample app would do it. */
    void tapLink() throws Throwable {
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        Method start = Activity.class.getDeclaredMethod("startActivityForResult", Intent.class,
                int.class, Bundle.class);
        // The sample app opens the link in its own web page activity.
        Intent page = new Intent(Intent.ACTION_VIEW, LINK).setClassName(SAMPLE, SAMPLE + ".WebViewActivity");
        framework.call(start, activity, page, -1, null);
    }

    /** Picks the browser in the menu now shown and checks that the link reached it. */
    void chooseBrowser() {
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue("menu shown", menu instanceof GlassDialog && menu.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        String external = RouteOptions.label(LinkMenu.Choice.EXTERNAL);
        View row = MainActivityTest.text(menu.getWindow().getDecorView(), external);
        System.out.println("menu offers: " + external + " = " + (row != null));
        ((View) row.getParent()).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("chosen: EXTERNAL -> started " + opened);
        assertEquals(LINK, opened.getData());
        assertEquals(BROWSER + ".Main", opened.getComponent().getClassName());
    }

    @Test
    public void tappedLinkShowsTheMenuAndTheChoiceOpensTheBrowser() throws Throwable {
        tapLink();
        chooseBrowser();
    }

    @Test
    public void tappedLinkSpanShowsTheMenuAndTheChoiceOpensTheBrowser() throws Throwable {
        TextView text = new TextView(activity);
        URLSpan span = new URLSpan(LINK.toString());
        SpannableString words = new SpannableString("watch this");
        words.setSpan(span, 0, words.length(), 0);
        text.setText(words);
        activity.setContentView(text);
        shadowOf(Looper.getMainLooper()).idle();
        touch(MotionEvent.ACTION_UP);
        framework.call(URLSpan.class.getMethod("onClick", View.class), span, text);
        chooseBrowser();
    }

    @Test
    public void tappedRuleTextShowsTheMenuUnlessTheTextIsHidden() throws Throwable {
        MainActivityTest.installTarget(app);
        RuleBook.hostRules = Collections.singletonList(
                new RuleBook.Rule("watch later", MainActivityTest.TARGET, true, true));
        FrameLayout page = new FrameLayout(activity);
        TextView shown = new TextView(activity);
        shown.setText("other words");
        TextView hidden = new TextView(activity);
        hidden.setText("watch later");
        hidden.setVisibility(View.INVISIBLE);
        page.addView(shown);
        page.addView(hidden);
        activity.setContentView(page);
        shadowOf(Looper.getMainLooper()).idle();
        // Text drawn above but not shown opens no menu.
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertNull(ShadowDialog.getLatestDialog());
        hidden.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue("menu shown", menu instanceof GlassDialog && menu.isShowing());
        assertTrue(MainActivityTest.text(menu.getWindow().getDecorView(), "Target") != null);
    }

    @Test
    public void copiedLinkOffersTheRuleAppAndItsIconOpensIt() throws Throwable {
        MainActivityTest.installTarget(app);
        RuleBook.hostRules = Collections.singletonList(
                new RuleBook.Rule("example.com/video", MainActivityTest.TARGET, true).mode(true, false));
        Method setClip = ClipboardManager.class.getMethod("setPrimaryClip", ClipData.class);
        framework.call(setClip, app.getSystemService(ClipboardManager.class),
                ClipData.newPlainText("link", "see https://example.com/video/1 now"));
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow offer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("copy offer: " + offer.getContentView().getContentDescription());
        offer.getContentView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityTest.TARGET + ".Player", opened.getComponent().getClassName());
        assertEquals(LINK, opened.getData());
    }

    @Test
    public void publishedRulesReachTheHookedProcess() throws Throwable {
        MainActivityTest.installTarget(app);
        List<RuleBook.Rule> rules = Collections.singletonList(
                new RuleBook.Rule("example.com/video", MainActivityTest.TARGET, true));
        assertTrue(RuleBook.publish(app, service.getRemotePreferences(RuleBook.FILE), rules));
        MainActivityTest.await(() -> !RuleBook.hostRules.isEmpty());
        assertEquals("example.com", RuleBook.hostRules.get(0).host);
        // The matching app is offered.
        tapLink();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(MainActivityTest.text(menu.getWindow().getDecorView(), "Target") != null);
        menu.dismiss();
        // An exception for this source app removes the menu: the start goes ahead unchanged.
        app.getSharedPreferences("dashboard", Context.MODE_PRIVATE).edit()
                .putString("tapExceptions", "{\"" + SAMPLE + "\":[\"example.com\"]}").commit();
        assertTrue(RuleBook.publish(app, service.getRemotePreferences(RuleBook.FILE), rules));
        MainActivityTest.await(() -> !RouteOptions.exclusions.isEmpty());
        // Past the 3500 ms tap window, so the next tap is a new gesture.
        SystemClock.sleep(5000);
        tapLink();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(LINK, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void copiedShortLinkPostsTheIslandWhoseActionOpensTheRuleApp() throws Throwable {
        MainActivityTest.install(app, NativeLinks.BILI, "Bili", ".Main", MainActivityTest.launcher());
        int uid = 10123;
        MainActivityTest.install(app, SAMPLE, "Sample", ".Main");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(SAMPLE).applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, SAMPLE);
        // The app side: the island style, the sample app in scope, the status bar answering yes
        // and a copy rule for the short link's app, published to the hooked process.
        SharedPreferences dashboard = app.getSharedPreferences("dashboard", Context.MODE_PRIVATE);
        dashboard.edit().putString("language", "en").putString(RouteOptions.POPUP, "1,44,5,0,0,0")
                .putString(RouteOptions.SOURCES, SAMPLE).commit();
        Robolectric.setupContentProvider(MainActivityTest.StatusBar.class,
                "miui.statusbar.notification.public");
        IslandReceiver.probe(app);
        MainActivityTest.await(() -> dashboard.getBoolean("nativeIsland", false));
        List<RuleBook.Rule> rules = Collections.singletonList(
                new RuleBook.Rule("b23.tv", NativeLinks.BILI, true).mode(true, false));
        RuleBook.save(app, rules);
        assertTrue(RuleBook.publish(app, service.getRemotePreferences(RuleBook.FILE), rules));
        MainActivityTest.await(() -> !RuleBook.hostRules.isEmpty());
        // Robolectric binds no real service and carries no identity: the framework's part,
        // IslandService's binder and the sample app's uid on the Binder and on the offer's
        // action, is handed in.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, IslandService.class),
                Robolectric.setupService(IslandService.class).onBind(null));
        ShadowBinder.setCallingUid(uid);
        framework.call(ClipboardManager.class.getMethod("setPrimaryClip", ClipData.class),
                app.getSystemService(ClipboardManager.class),
                ClipData.newPlainText("link", "https://b23.tv/abc"));
        // The copy is offered, with the action the sample app created.
        shadowOf(Looper.getMainLooper()).runOneTask();
        PendingIntent action = shadowOf(app).getBroadcastIntents().get(0)
                .getParcelableExtra("open", PendingIntent.class);
        shadowOf(action).setCreatorPackage(SAMPLE);
        shadowOf(action).setCreatorUid(uid);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        System.out.println("posted: " + posted);
        assertEquals(1, posted.size());
        assertEquals("Open Bili", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The notification's action starts BrowserActivity SHORT, which opens the rule's app.
        posted.get(0).contentIntent.send();
        Intent reopen = shadowOf(app).getNextStartedActivity();
        System.out.println("action: " + reopen);
        assertEquals(BrowserActivity.SHORT, reopen.getAction());
        // The short link's lookup goes to a closed port on this machine, so the app opens it.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        Activity browser = Robolectric.buildActivity(BrowserActivity.class, reopen).setup().get();
        MainActivityTest.await(() -> shadowOf(browser).peekNextStartedActivity() != null);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        Intent opened = shadowOf(browser).getNextStartedActivity();
        System.out.println("opened: " + opened);
        assertEquals(NativeLinks.BILI, opened.getPackage());
        assertEquals("https://b23.tv/abc", opened.getDataString());
        // The grant was used up.
        assertFalse(IslandReceiver.consume(reopen.getStringExtra("grant"), NativeLinks.BILI));
    }
}
