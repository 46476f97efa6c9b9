/*
 * Stand-in for the LSPosed framework itself, which is not rebuilt here (no ART method hooking, no
 * zygote injection). load does the framework's part of a start: it reads
 * META-INF/xposed/java_init.list, constructs each listed module, attaches it to this framework and
 * calls onModuleLoaded and onPackageReady. The hooks the module records are real: call runs a
 * method through its interceptors in priority order, the way a hooked call runs on a device, and
 * proceed reaches the real method by reflection. Remote preferences are those of the bound
 * XposedService, so what the module's app publishes reaches the hooked process.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.util.Log;

import io.github.libxposed.service.XposedService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XposedFramework implements XposedInterface {
    private final XposedService service;
    private final Map<Method, List<Hook>> hooks = new HashMap<>();

    private static final class Hook {
        final int priority;
        final Hooker hooker;

        Hook(int priority, Hooker hooker) {
            this.priority = priority;
            this.hooker = hooker;
        }
    }

    public XposedFramework(XposedService service) {
        this.service = service;
    }

    /** Loads every module that java_init.list names into the given app process. */
    public List<XposedModule> load(ClassLoader loader, String packageName, String processName)
            throws IOException, ReflectiveOperationException {
        // A class loader may list the same file more than once; each module loads once.
        Set<String> names = new LinkedHashSet<>();
        Enumeration<URL> lists = loader.getResources("META-INF/xposed/java_init.list");
        while (lists.hasMoreElements()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    lists.nextElement().openStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) names.add(line.trim());
                }
            }
        }
        List<XposedModule> modules = new ArrayList<>();
        for (String name : names) {
            XposedModule module = (XposedModule) loader.loadClass(name)
                    .getDeclaredConstructor().newInstance();
            module.base = this;
            module.onModuleLoaded(() -> processName);
            module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
                @Override public String getPackageName() { return packageName; }
                @Override public boolean isFirstPackage() { return true; }
            });
            modules.add(module);
        }
        return modules;
    }

    /** True when a module has hooked the method. */
    public boolean hooked(Method method) {
        return hooks.containsKey(method);
    }

    /** Calls the method the way a hooked call runs: through its interceptors, then the method. */
    public Object call(Method method, Object thisObject, Object... args) throws Throwable {
        List<Hook> chain = hooks.getOrDefault(method, Collections.emptyList());
        return new Link(method, thisObject, args, chain, 0).proceed();
    }

    private static Object invokeOrigin(Method method, Object thisObject, Object[] args)
            throws Throwable {
        try {
            method.setAccessible(true);
            return method.invoke(thisObject, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static final class Link implements Chain {
        final Method method;
        final Object thisObject;
        final Object[] args;
        final List<Hook> chain;
        final int index;

        Link(Method method, Object thisObject, Object[] args, List<Hook> chain, int index) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
            this.chain = chain;
            this.index = index;
        }

        @Override public Object getThisObject() { return thisObject; }
        @Override public Executable getExecutable() { return method; }
        @Override public List<Object> getArgs() { return Arrays.asList(args); }
        @Override public Object proceed() throws Throwable { return proceed(args); }

        @Override public Object proceed(Object[] with) throws Throwable {
            if (index == chain.size()) return invokeOrigin(method, thisObject, with);
            return chain.get(index).hooker.intercept(
                    new Link(method, thisObject, with, chain, index + 1));
        }
    }

    @Override public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    @Override public HookBuilder hook(Method origin) {
        return new HookBuilder() {
            int priority = 50;

            @Override public HookBuilder setPriority(int value) {
                priority = value;
                return this;
            }

            @Override public void intercept(Hooker hooker) {
                List<Hook> list = hooks.computeIfAbsent(origin, m -> new ArrayList<>());
                list.add(new Hook(priority, hooker));
                // Higher priorities run first; equal ones keep their order of registration.
                list.sort((a, b) -> Integer.compare(b.priority, a.priority));
            }
        };
    }

    @Override public Invoker getInvoker(Method method) {
        return new Invoker() {
            boolean origin;

            @Override public Invoker setType(Type type) {
                origin = type instanceof Type.Origin;
                return this;
            }

            @Override public Object invoke(Object thisObject, Object... args)
                    throws InvocationTargetException {
                try {
                    return origin ? invokeOrigin(method, thisObject, args)
                            : call(method, thisObject, args);
                } catch (Throwable e) {
                    throw new InvocationTargetException(e);
                }
            }
        };
    }

    @Override public SharedPreferences getRemotePreferences(String name) {
        return service.getRemotePreferences(name);
    }
}
