/*
 * Adapts the libxposed hook API to a before/after callback style. hookMethod registers an
 * interceptor that wraps each call in a Call, runs the callback's before, and runs the original
 * with the possibly edited arguments unless before supplied a result. It then runs after in every
 * case and returns call.result. The static api field is shared by every helper here and must be
 * assigned before any of them runs. The findAndHookMethod overloads resolve one declared method
 * from a varargs list whose last element is the Callback.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

final class Hooks {
    /**
     * Every helper dereferences this field, so any call made before it is assigned throws a
     * NullPointerException.
     */
    static XposedInterface api;

    static void log(String message) {
        api.log(Log.INFO, "LinkChoice", message);
    }

    static void hookMethod(Method method, Callback cb) {
        api.hook(method).setPriority(cb.priority).intercept(chain -> {
            Call call = new Call(chain);
            try {
                // If before throws, the original runs with the chain's own arguments and after is
                // skipped, so a half-applied callback has no effect on the call.
                cb.before(call);
            } catch (Throwable t) {
                log("Skipped " + method.getName() + ": " + t.getClass().getSimpleName());
                return chain.proceed();
            }
            try {
                if (!call.handled) {
                    // call.args is the array built in the Call constructor, so before can change
                    // arguments by replacing its elements in place.
                    call.result = chain.proceed(call.args);
                    call.completed = true;
                }
            } finally {
                // Runs even when the original throws; completed then stays false and the exception
                // propagates once after returns.
                try {
                    cb.after(call);
                } catch (Throwable ignored) {
                    // A listener cannot make the target app fail.
                }
            }
            return call.result;
        });
    }

    static void hookAllMethods(Class<?> type, String name, Callback cb) {
        // getDeclaredMethods covers only this type's own methods, not inherited ones, and every
        // overload with the given name is hooked.
        for (Method m : type.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            try {
                hookMethod(m, cb);
            } catch (RuntimeException | LinkageError ignored) {
                // One incompatible overload should not disable the rest.
            }
        }
    }

    static void findAndHookMethod(String className, ClassLoader loader, String name,
            Object... parameterTypesAndCallback) {
        try {
            // initialize is false, so looking the class up does not run its static initializers.
            findAndHookMethod(Class.forName(className, false, loader), name, parameterTypesAndCallback);
        } catch (ClassNotFoundException unavailable) {
            throw new MissingType();
        }
    }

    static void findAndHookMethod(Class<?> type, String name, Object... parameterTypesAndCallback) {
        // For ("onCreate", Bundle.class, cb) the parameters become [Bundle] and the callback
        // becomes cb; the last element is always taken as the callback.
        Class<?>[] parameters = new Class<?>[parameterTypesAndCallback.length - 1];
        System.arraycopy(parameterTypesAndCallback, 0, parameters, 0, parameters.length);
        Callback callback = (Callback) parameterTypesAndCallback[parameters.length];
        try {
            hookMethod(type.getDeclaredMethod(name, parameters), callback);
        } catch (NoSuchMethodException unavailable) {
            // Rethrown as NoSuchMethodError, a LinkageError like MissingType, so callers can catch
            // both lookup failures together.
            throw new NoSuchMethodError(name);
        }
    }

    static Object invokeOriginalMethod(Member method, Object receiver, Object[] args)
            throws Throwable {
        try {
            // The Origin invoker type calls the original method, skipping installed hooks;
            // unwrapping the InvocationTargetException lets callers see the target's own
            // exception.
            return api.getInvoker((Method) method)
                    .setType(new XposedInterface.Invoker.Type.Origin())
                    .invoke(receiver, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static void callMethod(Object receiver, String name, Class<?>[] parameterTypes, Object... args) {
        try {
            // The method is always looked up on Activity, and any reflective failure, including
            // one thrown by the invoked method, is wrapped in IllegalStateException.
            api.getInvoker(Activity.class.getDeclaredMethod(name, parameterTypes))
                    .invoke(receiver, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static class Callback {
        /**
         * Callbacks built with the no-argument constructor get priority 50.
         */
        static final int PRIORITY_HIGHEST = Integer.MAX_VALUE;
        final int priority;

        Callback() {
            this(50);
        }

        Callback(int priority) {
            this.priority = priority;
        }

        protected void before(Call call) throws Throwable {}

        protected void after(Call call) throws Throwable {}
    }

    static final class Call {
        final Object thisObject;
        final Method method;
        final Object[] args;
        boolean handled;
        boolean completed;
        Object result;

        Call(XposedInterface.Chain chain) {
            thisObject = chain.getThisObject();
            method = (Method) chain.getExecutable();
            args = chain.getArgs().toArray();
        }

        void setResult(Object value) {
            // Setting handled makes the interceptor skip the original and return this value.
            handled = true;
            result = value;
        }
    }

    static final class MissingType extends LinkageError {
        private static final long serialVersionUID = 1L;
    }
}
