/*
 * Stand-in for the LSPosed framework's module callbacks (libxposed): the load and package-ready
 * events with the parameters this module reads.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        boolean isFirstPackage();
    }
}
