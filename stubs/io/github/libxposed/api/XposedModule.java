/*
 * Stand-in for the LSPosed framework's module base class (libxposed): a module is an
 * XposedInterface whose calls go to the framework that loaded it (XposedFramework.load attaches
 * it before onModuleLoaded).
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    XposedInterface base;

    @Override public void log(int priority, String tag, String message) {
        base.log(priority, tag, message);
    }

    @Override public HookBuilder hook(Method origin) {
        return base.hook(origin);
    }

    @Override public Invoker getInvoker(Method method) {
        return base.getInvoker(method);
    }

    @Override public SharedPreferences getRemotePreferences(String name) {
        return base.getRemotePreferences(name);
    }
}
