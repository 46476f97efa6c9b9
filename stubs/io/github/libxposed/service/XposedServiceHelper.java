/*
 * Stand-in for the LSPosed framework's service helper (libxposed-service). The framework side
 * (here the host example or a test) binds a service with bind and ends it with die; registered
 * listeners hear both, and a listener registered after a bind hears of the bound service at once.
 */
package io.github.libxposed.service;

import java.util.ArrayList;
import java.util.List;

public final class XposedServiceHelper {
    private static final List<OnServiceListener> listeners = new ArrayList<>();
    private static XposedService bound;

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private XposedServiceHelper() {
    }

    public static synchronized void registerListener(OnServiceListener listener) {
        listeners.add(listener);
        if (bound != null) listener.onServiceBind(bound);
    }

    public static synchronized void bind(XposedService service) {
        bound = service;
        for (OnServiceListener listener : new ArrayList<>(listeners)) listener.onServiceBind(service);
    }

    public static synchronized void die() {
        XposedService dead = bound;
        bound = null;
        if (dead == null) return;
        for (OnServiceListener listener : new ArrayList<>(listeners)) listener.onServiceDied(dead);
    }
}
