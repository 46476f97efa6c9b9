/*
 * Briefly starts the tool process that hosts the target package's web service, so it is already
 * running when a link is handed to it. prepare() runs at most once per minute of uptime and backs
 * off on low-RAM devices, in power-save mode, under low memory, when the process already shows up
 * under this app's uid, or when the service is declared in another process. It binds with
 * auto-create to start the process, then a Connection drops the binding on the first service
 * callback or after eight seconds, whichever comes first.
 */
package io.github.lp9258.linkchoice;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.List;

final class QqWebWarmup {
    private static final String PROCESS = "com.tencent.mobileqq:tool";
    private static final ComponentName SERVICE = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.webprocess.WebCoreService");
    private final Handler main = new Handler(Looper.getMainLooper());
    private long nextCheck;

    void prepare(Context c) {
        long now = SystemClock.uptimeMillis();
        if (now < nextCheck) return;
        // The next allowed time is set before any check, so a run that bails out early still waits
        // a full minute.
        nextCheck = now + 60000L;
        Context app = c.getApplicationContext();
        try {
            ActivityManager am = app.getSystemService(ActivityManager.class);
            PowerManager pm = app.getSystemService(PowerManager.class);
            if (am == null || am.isLowRamDevice() || pm != null && pm.isPowerSaveMode()) return;
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mem);
            if (mem.lowMemory) return;
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null)
                for (ActivityManager.RunningAppProcessInfo p : processes)
                    if (PROCESS.equals(p.processName) && p.uid == android.os.Process.myUid()) return;
            if (!PROCESS.equals(app.getPackageManager().getServiceInfo(SERVICE, 0).processName)) return;

            Connection conn = new Connection(app);
            // The binding is released even when bindService returns false, so no half-registered
            // connection is left behind.
            if (app.bindService(new Intent().setComponent(SERVICE), conn, Context.BIND_AUTO_CREATE))
                main.postDelayed(conn, 8000);
            else conn.run();
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }
    }

    /**
     * Serves as both the binding callback and the delayed timeout task; the released flag makes
     * run() do its work once, whatever fires first.
     */
    private final class Connection implements ServiceConnection, Runnable {
        private final Context app;
        private boolean released;

        Connection(Context c) {this.app = c;}

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {run();}

        @Override
        public void onNullBinding(ComponentName name) {run();}

        @Override
        public void onBindingDied(ComponentName name) {run();}

        @Override
        public void onServiceDisconnected(ComponentName name) {run();}

        @Override
        public void run() {
            if (released) return;
            released = true;
            // Cancels the pending timeout when a callback gets here first.
            main.removeCallbacks(this);
            try {
                // An IllegalArgumentException, thrown when the connection is no longer registered,
                // is swallowed.
                app.unbindService(this);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
