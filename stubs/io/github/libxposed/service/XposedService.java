/*
 * Stand-in for the LSPosed framework's service (libxposed-service), bound in-process by
 * XposedServiceHelper. Its scope is the list it was given and its remote preferences are real
 * SharedPreferences of the given context, shared with the hooked process through XposedFramework.
 */
package io.github.libxposed.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class XposedService {
    private final Context context;
    private final List<String> scope;

    public XposedService(Context context, List<String> scope) {
        this.context = context;
        this.scope = new ArrayList<>(scope);
    }

    public List<String> getScope() {
        return new ArrayList<>(scope);
    }

    public SharedPreferences getRemotePreferences(String group) {
        return context.getSharedPreferences("xposed_remote_" + group, Context.MODE_PRIVATE);
    }
}
