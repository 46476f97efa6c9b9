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
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ModuleStartTest {
    static final String SAMPLE = "com.example.sample";
    static final Uri LINK = Uri.parse("https://example.com/video/1");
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

    /** Picks the browser in the menu now shown and returns what that started. */
    Intent chooseBrowser() {
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue("menu shown", menu instanceof GlassDialog && menu.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        String external = RouteOptions.label(LinkMenu.Choice.EXTERNAL);
        View row = MainActivityTest.text(menu.getWindow().getDecorView(), external);
        System.out.println("menu offers: " + external + " = " + (row != null));
        ((View) row.getParent()).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("chosen: EXTERNAL -> started " + opened);
        return opened;
    }

    @Test
    public void tappedLinkShowsTheMenuAndTheChoiceOpensTheBrowser() throws Throwable {
        tapLink();
        Intent opened = chooseBrowser();
        assertEquals(LINK, opened.getData());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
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
        Intent opened = chooseBrowser();
        assertEquals(LINK, opened.getData());
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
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
}
