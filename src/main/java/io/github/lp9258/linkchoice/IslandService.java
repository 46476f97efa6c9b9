/*
 * Exposes a Messenger whose main-looper handler passes Intent messages to IslandReceiver.receive,
 * naming the sender from the Binder transaction's uid rather than from broadcast identity. Only a
 * uid that maps to exactly one package is passed on, because receive needs a single package name,
 * so shared-uid callers are ignored. Below API 34 the bind returns no binder.
 */
package io.github.lp9258.linkchoice;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public final class IslandService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null;
        return new Messenger(new Handler(Looper.getMainLooper(), message -> {
            // A sendingUid below zero means the sender is unknown, so such messages are dropped.
            if (message.obj instanceof Intent && message.sendingUid >= 0) {
                // Identify the caller from the Binder transaction's uid.
                String[] packages = getPackageManager().getPackagesForUid(message.sendingUid);
                if (packages != null && packages.length == 1) {
                    IslandReceiver.receive(this, (Intent) message.obj, packages[0],
                            message.sendingUid);
                }
            }
            // Every message is reported as handled, including ignored ones.
            return true;
        })).getBinder();
    }
}
