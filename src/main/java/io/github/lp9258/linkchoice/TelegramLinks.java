/*
 * Hooks the host app's static link-opening method so that a link the user just tapped can go
 * through the owner's chooser. install looks up the method under its readable class name first,
 * then under fallback names, and only logs if no candidate has the expected signature. The hook
 * swaps the Uri argument for its web form. If chooseSpan accepts the link, the original call is
 * skipped; the chooser later replays it with the rewritten arguments through the supplied
 * runnable.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class TelegramLinks {
    static void install(Context context, LinkHook owner) {
        ClassLoader loader = context.getClassLoader();
        Method method = find(loader, "org.telegram.messenger.browser.Browser",
                "openUrl", "org.telegram.messenger.browser.Browser$Progress");
        // Obfuscated builds: try the known class names, preferring the one matching the version.
        if (method == null) try {
            int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // The pair matching the running version is tried first. The last two lines try both
            // pairs regardless of version, so an unlisted version still gets hooked if either
            // signature exists.
            if (version == 74211) method = find(loader, "nx0", "t", "mx0");
            if (version == 74071) method = find(loader, "jx0", "t", "ix0");
            if (method == null) method = find(loader, "nx0", "t", "mx0");
            if (method == null) method = find(loader, "jx0", "t", "ix0");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (method == null) {
            Hooks.log("LinkChoice: Telegram dispatcher unavailable");
            return;
        }
        Hooks.hookMethod(method, new Hooks.Callback() {
            protected void before(final Hooks.Call call) {
                Uri uri = (Uri) call.args[1];
                // Acts only right after a recorded tap; other openings pass through untouched.
                if (uri == null || owner.recentTap() == null) return;
                Uri selected = WebRoute.webUri(uri.toString());
                final Activity activity = call.args[0] instanceof Activity
                        ? (Activity) call.args[0] : owner.lastTouchedActivity();
                // The activity must be the last touched one, so calls from another window go ahead
                // normally. continuing lets a link that was already chosen through, so the
                // replayed original call is not intercepted again.
                if (activity != null && activity == owner.lastTouchedActivity()
                        && selected != null && !WebRoute.keepInApp("org.telegram.messenger", selected)
                        && !owner.continuing(selected)) {
                    // The runnable gets its own copy of the arguments holding the rewritten Uri.
                    // The receiver is null because find accepts only static methods.
                    final Object[] args = call.args.clone();
                    args[1] = selected;
                    final Method original = call.method;
                    // setResult(null) suppresses the original only when chooseSpan returns true.
                    if (owner.chooseSpan(activity.getWindow().getDecorView(), selected, () -> {
                        try {
                            Hooks.invokeOriginalMethod(original, null, args);
                        } catch (Throwable error) {
                            // Checked throwables are wrapped because the runnable cannot throw
                            // them.
                            throw new IllegalStateException(error);
                        }
                    })) call.setResult(null);
                }
            }
        });
    }

    private static Method find(ClassLoader loader, String className, String name, String progressClass) {
        Method method = null;
        try {
            Class<?> type = Class.forName(className, false, loader);
            Method candidate = type.getDeclaredMethod(name, Context.class, Uri.class,
                    boolean.class, boolean.class, boolean.class,
                    Class.forName(progressClass, false, loader), String.class,
                    boolean.class, boolean.class, boolean.class, boolean.class);
            // Only a static void method with exactly this eleven-parameter list is accepted.
            // Anything else leaves null, so the caller tries the next candidate.
            if (Modifier.isStatic(candidate.getModifiers()) && candidate.getReturnType() == void.class) method = candidate;
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        return method;
    }
}
