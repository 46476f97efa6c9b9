/*
 * Application of the module's own app that keeps the bound XposedService in a static field and
 * runs the UI listener on the main thread whenever the service binds or dies; IslandReceiver
 * listens only on API 34 and above.
 */
package io.github.lp9258.linkchoice;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

public final class ModuleApp extends Application {
    static volatile XposedService service;
    static Runnable onChange;

    static void notifyUi() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // onChange is read when the post runs, so a listener set or cleared in between is
            // respected.
            Runnable listener = onChange;
            if (listener != null) listener.run();
        });
    }

    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 34) IslandReceiver.listen(this);
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override public void onServiceBind(XposedService bound) {
                service = bound;
                notifyUi();
            }

            @Override public void onServiceDied(XposedService dead) {
                // A death notice for a service other than the current one is ignored.
                if (service != dead) return;
                service = null;
                notifyUi();
            }
        });
    }
}
