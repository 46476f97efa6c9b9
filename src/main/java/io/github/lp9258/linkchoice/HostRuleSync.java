/*
 * Keeps RuleBook's host rules in step with the remote preferences named link_routes, doing all
 * loading on one background HandlerThread. refresh throttles itself to at most one queued load per
 * second, and the change listener clears that throttle so edits are picked up at once. The worker
 * connects to the preferences on first use, applies options, and decodes the routes string only
 * when it differs from the last decoded one. The constructor queues the first load, and the looper
 * runs posts in order, so the Runnable given to afterInitialLoad runs after that load.
 */
package io.github.lp9258.linkchoice;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import java.util.Collections;

import org.json.JSONException;

final class HostRuleSync {
    /**
     * Clearing nextCheck under the lock lets a change bypass the one-second window, while queued
     * still prevents a second pending load.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (p, k) -> {
        synchronized (this) {
            nextCheck = 0;
        }
        refresh();
    };
    private final Handler worker;
    private SharedPreferences preferences;
    /**
     * Last decoded routes string; preferences and previous are touched only on the worker thread,
     * so they need no lock.
     */
    private String previous;
    private boolean queued;
    private long nextCheck;

    HostRuleSync() {
        HandlerThread thread = new HandlerThread("LinkChoice rules",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        worker = new Handler(thread.getLooper());
        refresh();
    }

    void afterInitialLoad(Runnable then) {
        worker.post(then);
    }

    synchronized void refresh() {
        long now = SystemClock.elapsedRealtime();
        // Example: a refresh at 5000 ms sets nextCheck to 6000, so a call at 5400 is dropped
        // unless the listener resets the window first.
        if (queued || now < nextCheck) return;
        queued = true;
        nextCheck = now + 1_000;
        worker.post(() -> {
            synchronized (this) {
                // Cleared before reading, so a change arriving during this load can queue another
                // pass.
                queued = false;
            }
            try {
                if (preferences == null) {
                    preferences = Hooks.api.getRemotePreferences("link_routes");
                    preferences.registerOnSharedPreferenceChangeListener(listener);
                }
                RuleBook.options(preferences);
                String value = preferences.getString("routes", null);
                // A missing routes key clears the rules and forgets the last value, so a later
                // identical string is decoded again.
                if (value == null) {
                    RuleBook.hostRules = Collections.emptyList();
                    previous = null;
                } else if (!value.equals(previous)) {
                    RuleBook.hostRules = RuleBook.decode(value);
                    previous = value;
                }
            } catch (RuntimeException | JSONException | LinkageError ignored) {
                // Drop the preferences and clear the rules; the next refresh reconnects.
                if (preferences != null) {
                    try {
                        preferences.unregisterOnSharedPreferenceChangeListener(listener);
                    } catch (RuntimeException | LinkageError ignored2) {
                        // Best-effort cleanup.
                    }
                }
                preferences = null;
                previous = null;
                RuleBook.hostRules = Collections.emptyList();
            }
        });
    }
}
