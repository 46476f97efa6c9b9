/*
 * Bridges copy-action routing to a MIUI Focus notification. request, called with an activity,
 * binds IslandService and broadcasts the same offer to the io.github.lp9258.linkchoice package at
 * once. It then waits on a ResultReceiver, where 1 runs opened, 0 runs copied and -1 ends the
 * request quietly, and a watchdog falls back to copied. receive checks the sender against
 * scopePackages and its uid, and Tickets screens the offer's elapsedRealtimeNanos stamp. It then
 * posts a notification for the matching local copy rule and records a one-shot grant that consume
 * checks later. probe stores whether Focus notifications can be shown and republishes the rules
 * when that answer changes.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.app.Application;
import android.app.BroadcastOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class IslandReceiver extends BroadcastReceiver {
    private static final String ACTION = "io.github.lp9258.linkchoice.SHOW_FOCUS";
    private static final String CHANNEL = "copy_island";
    private static final int ID = 150;
    /**
     * Window in which a stamp is accepted; the requester's watchdog waits this long plus 200 ms.
     */
    static final long DELIVERY_MS = 2_200;
    private static final Tickets tickets = new Tickets();
    /**
     * Grant state is set only when a notification is posted and is cleared by a successful
     * consume.
     */
    private static String linkKey;
    private static String linkTarget;
    private static long linkUntil;

    static void listen(Application application) {
        try {
            // Exported because offers come from other packages; receive does its own sender
            // checks.
            application.registerReceiver(new IslandReceiver(), new IntentFilter(ACTION),
                    Context.RECEIVER_EXPORTED);
        } catch (RuntimeException ignored) {
            // Without this endpoint there is simply no visual bridge.
        }
    }

    private static boolean supported(Context context) {
        try {
            if (!context.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
                return false;
            }
            Bundle arguments = new Bundle();
            arguments.putString("package", context.getPackageName());
            // Asks the status bar provider about this package; a null bundle or a missing flag
            // counts as unsupported.
            Bundle result = context.getContentResolver().call(Uri.parse(
                    "content://miui.statusbar.notification.public"), "canShowFocus", null, arguments);
            return result != null && result.getBoolean("canShowFocus", false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static void probe(Context context) {
        // Below API 34 nothing is probed, so the stored nativeIsland flag stays as it was.
        if (Build.VERSION.SDK_INT < 34) return;
        Context application = context.getApplicationContext();
        new Thread(() -> {
            boolean supports = supported(application);
            SharedPreferences state = application.getSharedPreferences("dashboard",
                    Context.MODE_PRIVATE);
            // The provider query runs off the main thread; the flag is written and rules are
            // republished only when the answer changes, and publishing is posted back to the main
            // looper.
            if (state.getBoolean("nativeIsland", false) == supports) return;
            state.edit().putBoolean("nativeIsland", supports).apply();
            new Handler(Looper.getMainLooper()).post(() -> {
                RuleBook.options(state);
                RuleBook.publish(application, RuleBook.bridge(application), RuleBook.local(application));
            });
        }, "LinkChoice notification access").start();
    }

    /**
     * One-shot: a matching, unexpired grant clears linkKey, so the same grant cannot succeed
     * twice; target must be non-null, and expiry is compared in elapsedRealtime milliseconds.
     */
    static boolean consume(String grant, String target) {
        if (grant == null || !grant.equals(linkKey) || !target.equals(linkTarget)
                || SystemClock.elapsedRealtime() > linkUntil) {
            return false;
        }
        linkKey = null;
        return true;
    }

    static Runnable request(Activity activity, String copyPackage, AppRoute route,
            Runnable opened, Runnable copied) {
        // The random grant travels both in the offer and in the route's island action, so consume
        // can pair them later.
        String grant = UUID.randomUUID().toString();
        PendingIntent pending;
        try {
            pending = route.islandAction(activity, grant);
        } catch (RuntimeException ignored) {
            // Without an action the receiver falls back to the launcher intent.
            pending = null;
        }
        // Nanoseconds since boot identify this offer for Tickets and let the receiver measure its
        // age.
        long stamp = SystemClock.elapsedRealtimeNanos();
        Handler ui = new Handler(Looper.getMainLooper());
        PendingIntent open = pending;
        Context app = activity.getApplicationContext();
        BroadcastOptions policy = BroadcastOptions.makeBasic();
        // Sharing identity lets onReceive read the sender package and uid that receive requires.
        policy.setShareIdentityEnabled(true);
        Intent offer = new Intent(ACTION).setPackage("io.github.lp9258.linkchoice")
                .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("stamp", stamp);
        class Request implements ServiceConnection {
            final ResultReceiver reply;
            final Intent grantOffer;
            boolean bound, done;
            Messenger remote;

            Request() {
                reply = new ResultReceiver(ui) {
                    @Override
                    protected void onReceiveResult(int code, Bundle unused) {
                        // The offer may arrive over both channels, so only the first reply counts;
                        // a code of -1 ends the request without running either callback.
                        if (done) return;
                        done = true;
                        unbind();
                        if (code == 1) {
                            opened.run();
                        } else if (code == 0) {
                            copied.run();
                        }
                    }
                };
                grantOffer = new Intent(offer).putExtra("open", open)
                        .putExtra("pkg", copyPackage).putExtra("reply", reply)
                        .putExtra("grant", grant);
            }

            /**
             * Returns false when no service connection is live, so cancel can fall back to a
             * broadcast.
             */
            boolean send(Intent intent) {
                if (remote == null) return false;
                Message message = Message.obtain();
                message.obj = intent;
                try {
                    remote.send(message);
                    return true;
                } catch (RemoteException ignored) {
                    return false;
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection arriving after the request finished is released at once.
                if (!bound || done) {
                    unbind();
                    return;
                }
                remote = new Messenger(service);
                send(grantOffer);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                remote = null;
            }

            /**
             * bound makes this idempotent; it is safe to call again from the reply, cancel and a
             * late connection.
             */
            void unbind() {
                if (!bound) return;
                bound = false;
                remote = null;
                try {
                    app.unbindService(this);
                } catch (RuntimeException ignored) {
                    // The framework may have already retired the connection.
                }
            }

            void cancel() {
                // Marked done first, so a reply that arrives afterwards is ignored.
                done = true;
                Intent cancellation = new Intent(offer).putExtra("cancel", true);
                if (!send(cancellation)) {
                    try {
                        app.sendBroadcast(cancellation, null, policy.toBundle());
                    } catch (RuntimeException ignored) {
                        // Cancellation is best effort once a request is abandoned.
                    }
                }
                unbind();
            }
        }
        Request request = new Request();
        Intent service = new Intent().setClassName("io.github.lp9258.linkchoice",
                IslandService.class.getName());
        try {
            // onServiceConnected checks bound and unbinds at once if the bind was not recorded as
            // successful.
            request.bound = app.bindService(service, request, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException ignored) {
            request.bound = false;
        }
        // Attempt both IPC channels at once.
        try {
            // Both channels carry the same stamp; once the first copy is posted, the duplicate
            // finds its ticket current and is answered 1 without a repost.
            app.sendBroadcast(request.grantOffer, null, policy.toBundle());
        } catch (RuntimeException ignored) {
            // The bind may still deliver the offer, and the watchdog falls back otherwise.
        }
        // Waits 2400 ms, slightly longer than the receiver's 2200 ms acceptance window, before
        // cancelling and taking the copy path.
        ui.postDelayed(() -> {
            if (!request.done) {
                request.cancel();
                copied.run();
            }
        }, DELIVERY_MS + 200);
        // Lets the caller abandon the request, which also asks the receiver to remove a
        // notification it has already shown.
        return request::cancel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getSentFromPackage and getSentFromUid need API 34, so earlier versions drop every offer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        receive(context, intent, getSentFromPackage(), getSentFromUid());
    }

    static void receive(Context context, Intent intent, String sender, int uid) {
        try {
            SharedPreferences state = context.getSharedPreferences("dashboard", Context.MODE_PRIVATE);
            // scopePackages is a comma-separated list matched exactly; with "a,b", only a sender
            // named a or b passes.
            if (sender == null || !Arrays.asList(state.getString("scopePackages", "")
                    .split(",")).contains(sender)) {
                return;
            }
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(sender, 0);
            // The uid must match the installed package's uid, so claiming a package name alone is
            // not enough.
            if (!applicationInfo.enabled || applicationInfo.uid != uid) return;
            long stamp = intent.getLongExtra("stamp", 0);
            long now = SystemClock.elapsedRealtimeNanos();
            // Missing, zero or future stamps are rejected; both sides read the same since-boot
            // clock.
            if (stamp <= 0 || stamp > now) return;
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (intent.getBooleanExtra("cancel", false)) {
                // The notification is removed only when this exact stamp from this sender is the
                // one currently shown.
                if (tickets.cancel(sender, stamp)) manager.cancel(ID);
                return;
            }
            ResultReceiver reply = intent.getParcelableExtra("reply", ResultReceiver.class);
            if (reply == null) return;
            String pkg = intent.getStringExtra("pkg");
            // A duplicate of an already posted offer is answered 1 without posting again.
            if (tickets.current(sender, stamp)) {
                reply.send(1, null);
                return;
            }
            // A stale or superseded stamp gets -1, which ends the request without opening or
            // copying.
            if (!tickets.accepts(sender, stamp, now)) {
                reply.send(-1, null);
                return;
            }
            if (!state.getBoolean("nativeIsland", false) || !manager.areNotificationsEnabled()) {
                reply.send(0, null);
                return;
            }
            RuleBook.options(state);
            RouteOptions.Popup options = RouteOptions.popup;
            // The first enabled copy rule for the target package decides; with no match, control
            // reaches the final reply of 0.
            for (RuleBook.Rule rule : RuleBook.local(context)) {
                if (!rule.copy || !rule.enabled || !rule.pkg.equals(pkg)) continue;
                // Style 0 turns popups off, and style 2 also makes the island float first.
                if (options.style == 0) {
                    // Popups are disabled: fall back to the copy path.
                    reply.send(0, null);
                    return;
                }
                PackageManager packageManager = context.getPackageManager();
                Intent launcher = packageManager.getLaunchIntentForPackage(pkg);
                PendingIntent open = intent.getParcelableExtra("open", PendingIntent.class);
                if (open != null && (!open.isImmutable() || !open.isActivity()
                        || !sender.equals(open.getCreatorPackage()) || uid != open.getCreatorUid())) {
                    // Only an immutable activity PendingIntent created by the sender itself is used.
                    reply.send(0, null);
                    return;
                }
                if (open == null && launcher == null) {
                    reply.send(0, null);
                    return;
                }
                ApplicationInfo targetApp = packageManager.getApplicationInfo(pkg, 0);
                String app = targetApp.loadLabel(packageManager).toString();
                String message = RuleBook.t("打开 " + app, "Open " + app);
                // Render the target app's icon into a bitmap for the Focus pictures.
                Drawable drawable = targetApp.loadIcon(packageManager);
                // A fixed 96 by 96 ARGB bitmap feeds the pictures bundle, the large icon and the
                // expanded panel.
                Bitmap iconBitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
                drawable.draw(new Canvas(iconBitmap));

                // Every picture reference uses the key under which the bitmap is stored in the
                // miui.focus.pics bundle.
                JSONObject packageIcon = new JSONObject().put("type", 1).put("pic", "miui.focus.pic_target");
                JSONObject text = new JSONObject().put("title", message);
                JSONObject param = new JSONObject()
                        .put("islandProperty", 1)
                        .put("islandTimeout", options.seconds)
                        .put("bigIslandArea", new JSONObject().put("imageTextInfoLeft",
                                new JSONObject().put("type", 1)
                                        .put("picInfo", packageIcon).put("textInfo", text)))
                        .put("smallIslandArea", new JSONObject().put("picInfo", packageIcon));
                JSONObject v2 = new JSONObject()
                        .put("protocol", 3).put("business", "linkchoice").put("ticker", message)
                        .put("tickerPic", "miui.focus.pic_target")
                        .put("tickerPicDark", "miui.focus.pic_target")
                        .put("iconTextInfo", new JSONObject().put("title", message)
                                .put("animIconInfo", new JSONObject().put("type", 0)
                                        .put("src", "miui.focus.pic_target")
                                        .put("srcDark", "miui.focus.pic_target"))
                                .put("picInfo", packageIcon))
                        .put("enableFloat", options.style == 2)
                        .put("updatable", true).put("reopen", "reopen").put("param_island", param)
                        .put("islandFirstFloat", options.style == 2)
                        .put("timeout", 1);
                Bundle extras = new Bundle();
                Bundle pictures = new Bundle();
                pictures.putParcelable("miui.focus.pic_target", Icon.createWithBitmap(iconBitmap));
                extras.putBundle("miui.focus.pics", pictures);
                extras.putString("miui.focus.param", new JSONObject().put("param_v2", v2).toString());

                // Re-creating an existing channel keeps the user's settings, so a channel the user
                // has blocked is detected below and leads to the copy path.
                NotificationChannel channel = new NotificationChannel(CHANNEL,
                        RuleBook.t("复制跳转", "Copy actions"), NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
                if (manager.getNotificationChannel(CHANNEL).getImportance()
                        == NotificationManager.IMPORTANCE_NONE) {
                    reply.send(0, null);
                    return;
                }
                if (open == null) {
                    // With no usable action, the launcher intent is used, with request code ID and
                    // UPDATE_CURRENT, so one PendingIntent is reused across posts.
                    open = PendingIntent.getActivity(context, ID, launcher,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // Attach the expanded island layout when the app ships one.
                int layout = context.getResources().getIdentifier("focus_target", "layout",
                        context.getPackageName());
                if (layout != 0) {
                    RemoteViews panel = new RemoteViews(context.getPackageName(), layout);
                    panel.setImageViewBitmap(android.R.id.icon, iconBitmap);
                    panel.setTextViewText(android.R.id.text1, message);
                    panel.setOnClickPendingIntent(android.R.id.content, open);
                    extras.putParcelable("miui.focus.rv.island.expand", panel);
                }
                // The timeout in milliseconds matches the islandTimeout seconds, so the island and
                // the notification expire together.
                Notification notification = new Notification.Builder(context, CHANNEL)
                        .setContentTitle(message).setContentIntent(open).setAutoCancel(true)
                        .setOnlyAlertOnce(true).setLocalOnly(true)
                        .setVisibility(Notification.VISIBILITY_SECRET)
                        .setSmallIcon(context.getApplicationInfo().icon)
                        .setLargeIcon(iconBitmap)
                        .addExtras(extras).setTimeoutAfter(options.seconds * 1_000L).build();
                // Re-check the ticket against the current time right before posting.
                if (!tickets.accepts(sender, stamp, SystemClock.elapsedRealtimeNanos())) {
                    reply.send(0, null);
                    return;
                }
                manager.notify(ID, notification);
                // Marks this stamp as current, so duplicates and cancels find it, and later offers
                // must carry a newer stamp.
                tickets.posted(sender, stamp);
                linkKey = intent.getStringExtra("grant");
                linkTarget = pkg;
                // The grant stays valid for the popup's timeout plus a short grace period.
                linkUntil = SystemClock.elapsedRealtime() + options.seconds * 1_000L + 1_500;
                reply.send(1, null);
                return;
            }
            // Reached when no enabled copy rule matches the package.
            reply.send(0, null);
        } catch (Exception failure) {
            // Report failure so the requester falls back.
            Log.d("LinkChoiceUI", "Focus unavailable: " + failure.getClass().getSimpleName());
            try {
                // The reply is read again because the earlier variable is out of scope in this
                // handler.
                ResultReceiver reply = intent.getParcelableExtra("reply", ResultReceiver.class);
                if (reply != null) reply.send(0, null);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * One instance is shared by every receive call; it holds the stamp and owner of the posted
     * notification and each sender's highest cancelled stamp.
     */
    static final class Tickets {
        private final Map<String, Long> cancelled = new HashMap<>();
        private long active;
        private String owner;

        boolean current(String sender, long stamp) {
            return stamp == active && sender.equals(owner);
        }

        /**
         * Window is 2200 ms, or 2.2e9 ns; with stamp 10e9, now at 11e9 is accepted if the stamp is
         * newer than active, while now at 12.5e9 is rejected.
         */
        boolean accepts(String sender, long stamp, long now) {
            long cancelledStamp = cancelled.getOrDefault(sender, 0L);
            long age = now - stamp;
            // Only a stamp newer than the posted and cancelled ones, within the delivery window.
            return stamp > active && stamp > cancelledStamp && age >= 0
                    && age < DELIVERY_MS * 1_000_000L;
        }

        void posted(String owner, long active) {
            // active is not reset by cancel, so an older stamp can never be posted after a newer
            // one.
            this.active = active;
            this.owner = owner;
        }

        boolean cancel(String sender, long stamp) {
            // The highest cancelled stamp is kept even if it was never posted, so an offer whose
            // cancel arrives first is still refused.
            if (stamp > cancelled.getOrDefault(sender, 0L)) cancelled.put(sender, stamp);
            if (!current(sender, stamp)) return false;
            // Clearing owner makes current false for this stamp while active still blocks older
            // stamps.
            owner = null;
            return true;
        }
    }
}
