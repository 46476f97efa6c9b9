/*
 * Stand-in for the LSPosed framework's hook API (libxposed), holding only the members this module
 * calls. hook records an interceptor on a method; XposedFramework.call runs the interceptors of a
 * method in priority order and proceed reaches the real method by reflection. The Origin invoker
 * calls the real method directly, any other invoker goes through the interceptors.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {
    void log(int priority, String tag, String message);

    HookBuilder hook(Method origin);

    Invoker getInvoker(Method method);

    SharedPreferences getRemotePreferences(String name);

    interface HookBuilder {
        HookBuilder setPriority(int priority);

        void intercept(Hooker hooker);
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();

        Executable getExecutable();

        List<Object> getArgs();

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    interface Invoker {
        Invoker setType(Type type);

        Object invoke(Object thisObject, Object... args)
                throws InvocationTargetException, IllegalAccessException;

        interface Type {
            /** Calls the original method, skipping every interceptor. */
            final class Origin implements Type {
            }
        }
    }
}
