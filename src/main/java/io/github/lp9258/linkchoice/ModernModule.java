/*
 * Xposed entry point that records the process name when loaded, then, for the first package of a
 * process, sets Hooks.api and installs LinkHook with that process name, falling back to the
 * package name.
 */
package io.github.lp9258.linkchoice;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public final class ModernModule extends XposedModule {
    private String process;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        process = param.getProcessName();
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        if (!param.isFirstPackage()) return;
        Hooks.api = this;
        new LinkHook().install(param.getPackageName(),
                process == null ? param.getPackageName() : process);
    }
}
