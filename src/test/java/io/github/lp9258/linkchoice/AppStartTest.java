/*
 * Starts the app the way the launcher does: the launcher intent of the package resolves to the
 * enabled alias, whose target MainActivity is created with it. Also the README's app example.
 */
package io.github.lp9258.linkchoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric gives each test an application and package manager built from the app's manifest,
 * which is what lets launch() resolve the real launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Resolves the launcher intent to its component; when that component is an activity-alias,
     * targetActivity names the class to build, otherwise the component's own name is that class.
     */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher entry", launcher);
        ActivityInfo alias = app.getPackageManager().getActivityInfo(launcher.getComponent(),
                PackageManager.GET_META_DATA);
        String target = alias.targetActivity == null ? alias.name : alias.targetActivity;
        System.out.println("launcher: " + launcher.getComponent().flattenToShortString()
                + " -> " + target);
        // asSubclass fails with ClassCastException if the resolved class is not MainActivity or a
        // subclass; setup() runs create, start and resume with the launcher intent.
        return Robolectric.buildActivity(Class.forName(target).asSubclass(MainActivity.class),
                launcher).setup().get();
    }

    @Test
    public void launcherIntentShowsTheDashboard() throws Exception {
        MainActivity dashboard = launch();
        System.out.println("title: " + dashboard.title.getText());
        System.out.println("detail: " + dashboard.detail.getText());
        System.out.println("version: " + dashboard.version.getText());
        System.out.println("rules shown: " + dashboard.rules.size());
        // Nothing binds a service here, so the dashboard is in its inactive state; RuleBook.t
        // chooses the text for the current language, so the check holds in either language.
        assertEquals(RuleBook.t("模块未激活", "Module inactive"), dashboard.title.getText().toString());
        assertEquals(View.VISIBLE, dashboard.healthNotice.getVisibility());
        assertTrue(dashboard.version.getText().toString().endsWith("1.7"));
        // The first page is the one visible right after a launcher start.
        assertEquals(View.VISIBLE, dashboard.pages.get(0).getVisibility());
    }
}
