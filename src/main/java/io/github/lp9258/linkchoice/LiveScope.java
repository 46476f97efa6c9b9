/*
 * Counts the supported packages that answer a probe broadcast. Each poll starts a new round: it
 * bumps generation, clears the set and broadcasts PING with the round number and a reply
 * Messenger. Packages running listen answer with a PendingIntent identity. During the first 1200
 * ms the count is shown once when the window closes; later new packages are shown immediately.
 * Polling repeats every 5000 ms until stop, which bumps generation so that replies still in flight
 * are dropped.
 */
package io.github.lp9258.linkchoice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntConsumer;

/** Periodically probes which supported packages have the module loaded. */
final class LiveScope {
    private static final String PING = "io.github.lp9258.linkchoice.PING_LOADED";
    /**
     * Receivers registered by listen accept PING only from senders holding this permission.
     */
    private static final String PERMISSION = "io.github.lp9258.linkchoice.permission.PROBE";
    private final Context ctx;
    private final IntConsumer display;
    private final Messenger reply;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Set<String> packages = new HashSet<>();
    private boolean active, collecting;
    /**
     * Round number. Replies whose arg1 differs are dropped.
     */
    private int generation;
    private final Runnable poll = new Runnable() { public void run() {
        if (!active) return;
        generation++;
        packages.clear();
        // While collecting is set, replies only add to the set; the delayed task then shows the
        // total once.
        collecting = true;
        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, as
        // listen does.
        ctx.sendBroadcast(new Intent(PING).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY |
            Intent.FLAG_RECEIVER_FOREGROUND).putExtra("round", generation).putExtra("reply", reply));
        ui.postDelayed(() -> { collecting = false; display.accept(packages.size()); }, 1200);
        // Poll again every five seconds while active.
        ui.postDelayed(this, 5000);
    }};

    LiveScope(Context ctx, Set<String> supportedPackages, IntConsumer display) {
        this.ctx = ctx;
        this.display = display;
        // Both the reply handler and the poll run on the main looper, so packages and generation
        // are touched from one thread.
        reply = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            if (!active || message.arg1 != generation) return true;
            try {
                PendingIntent identity = message.getData().getParcelable("identity");
                // The creator uid must match the Binder sending uid, tying the system-reported
                // package to the replying process. add returns false for duplicates, so each
                // package counts once per round.
                if (identity != null && identity.getCreatorUid() == message.sendingUid
                        && supportedPackages.contains(identity.getCreatorPackage())
                        && packages.add(identity.getCreatorPackage()) && !collecting)
                    display.accept(packages.size());
            } catch (RuntimeException malformedReply) {
                // Malformed replies are ignored.
            }
            return true;
        }));
    }

    void start() {
        if (active) return;
        active = true;
        // Runs the first round at once. Later rounds come from the runnable's own 5000 ms repost.
        poll.run();
    }

    void stop() {
        active = false;
        generation++;
        // Removes the pending poll and the display task.
        ui.removeCallbacksAndMessages(null);
    }

    static void listen(Context ctx) {
        BroadcastReceiver ping = new BroadcastReceiver() { public void onReceive(Context receiver,
                Intent intent) {
            try {
                Messenger replyTo = intent.getParcelableExtra("reply");
                if (replyTo == null) return;
                // The system reports the creator package and uid of this PendingIntent, which lets
                // the prober identify the replier.
                PendingIntent identity = PendingIntent.getBroadcast(receiver, 0,
                    new Intent(PING + ".IDENTITY").setPackage(receiver.getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);
                Message reply = Message.obtain();
                // The round number lets the prober reject late replies.
                reply.arg1 = intent.getIntExtra("round", 0);
                reply.getData().putParcelable("identity", identity);
                replyTo.send(reply);
            } catch (RemoteException | RuntimeException ignored) {
            }
        }};
        try {
            // From API 33 a runtime receiver must declare whether it is exported.
            if (Build.VERSION.SDK_INT >= 33)
                ctx.registerReceiver(ping, new IntentFilter(PING), PERMISSION, null,
                    Context.RECEIVER_EXPORTED);
            else ctx.registerReceiver(ping, new IntentFilter(PING), PERMISSION, null);
        } catch (RuntimeException ignored) {
        }
    }
}
