/*
 * Carries a one-tap "open in app" suggestion between two processes: offer runs in the app holding
 * a link and broadcasts it, with a reply Messenger, to the PACKAGE app. listen runs in every
 * process through install and, inside PACKAGE, rewrites that app's collapsed bubble so its browser
 * label and icon name the rule's target app. The two sides exchange Messenger messages stamped
 * with the offer's created time. RECEIVED, READY and CONFIRM agree on the bubble window, SHOWN and
 * HIDDEN report visibility, and OPEN or CANCEL end the offer. All handlers run on the main looper.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.app.Application;
import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.function.BooleanSupplier;

final class MiuiSuggestion {
    /**
     * Action of the offer broadcast; ONLINE tells offering apps that the listening side has loaded
     * its rules and can be sent to again.
     */
    private static final String OFFER = "io.github.lp9258.linkchoice.action.COPY_TARGET";
    private static final String ONLINE = OFFER + ".ONLINE";
    /**
     * Message codes shared by both sides.
     */
    private static final int OPEN = 1;
    private static final int RECEIVED = 2;
    private static final int READY = 3;
    private static final int CONFIRM = 4;
    private static final int CANCEL = 5;
    private static final int SHOWN = 6;
    private static final int HIDDEN = 7;
    /**
     * Milliseconds: an offer can be matched to a bubble only within JOIN_WINDOW of its created
     * time, and lives at most LIFETIME.
     */
    private static final int JOIN_WINDOW = 7000;
    private static final int LIFETIME = 30000;
    static final String PACKAGE = "com.xiaomi.aicr";

    /**
     * created is the elapsedRealtime stamp of the offer being served and acts as its identity in
     * every message; attached is when the current bubble window was added.
     */
    private long created;
    private long attached;
    private long requestTime;
    /**
     * Bumped for each new bubble container so a CONFIRM meant for an earlier window is ignored.
     */
    private int windowId;
    private Messenger callback;
    private String target;
    /**
     * Text written into title; comparing title's text with it tells whether the host has since
     * overwritten the label.
     */
    private String applied;
    private TextView title;
    private ImageView icon;
    private CharSequence originalTitle;
    private Drawable originalIcon;
    private Drawable replacement;
    private boolean tracking;
    private float startX;
    private float startY;
    private boolean consumed;
    private boolean iconRequested;
    private boolean iconReady;
    private boolean shownReported;
    /**
     * Weak so a detached bubble container can be collected; cleared on detach.
     */
    private WeakReference<ViewGroup> current = new WeakReference<>(null);
    private final HostRuleSync sync = new HostRuleSync();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Receives CANCEL and CONFIRM from the offering side; messages whose time stamp is not the
     * current offer's created value are stale and dropped.
     */
    private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        if (message.getData().getLong("time") != created || callback == null) {
            return true;
        }
        if (message.what == CANCEL) {
            clearOffer();
        } else if (message.what == CONFIRM && message.arg1 == windowId && iconRequested && fresh()) {
            iconReady = true;
            ViewGroup container = current.get();
            if (container != null) apply(container);
        }
        return true;
    }));

    /**
     * Runs in the offering app and returns a Runnable that cancels the offer; onOpen, onShown and
     * onHidden run on the main thread when the bubble side reports a tap, a visible label or a
     * hide, and alive is polled so a finished activity stops responding.
     */
    static Runnable offer(Activity activity, String target, BooleanSupplier alive,
                          Runnable onOpen, Runnable onShown, Runnable onHidden) {
        long created = SystemClock.elapsedRealtime();
        // One-element arrays let the lambdas below share mutable state.
        boolean[] complete = new boolean[1];
        Messenger[] callback = new Messenger[1];
        boolean[] cancelled = new boolean[1];
        Context context = activity.getApplicationContext();
        BroadcastReceiver[] online = new BroadcastReceiver[1];
        Handler main = new Handler(Looper.getMainLooper());
        // Stops further retries and the ONLINE listener; it may run repeatedly, since online[0] is
        // nulled after the first unregister.
        Runnable release = () -> {
            main.removeCallbacksAndMessages(null);
            if (online[0] == null) return;
            try { context.unregisterReceiver(online[0]); } catch (RuntimeException ignored) { }
            online[0] = null;
        };
        Runnable cancel = () -> {
            if (cancelled[0]) return;
            cancelled[0] = true;
            release.run();
            // Tells the bubble side to drop the offer, only once its reply Messenger is known.
            if (callback[0] != null) send(callback[0], CANCEL, created, 0, null);
        };
        Handler replies = new Handler(Looper.getMainLooper(), message -> {
            // RECEIVED or READY carries the bubble side's Messenger; the first one ends retrying,
            // and READY within JOIN_WINDOW is answered with CONFIRM echoing the window id in arg1.
            if (message.what == RECEIVED || message.what == READY) {
                if (message.replyTo == null) return true;
                callback[0] = message.replyTo;
                // If the offer was cancelled or the activity is gone before the reply arrived, the
                // receiver is told to cancel instead.
                if (cancelled[0] || !alive.getAsBoolean()) {
                    send(callback[0], CANCEL, created, 0, null);
                    return true;
                }
                complete[0] = true;
                release.run();
                if (message.what == READY
                        && SystemClock.elapsedRealtime() - created <= JOIN_WINDOW) {
                    send(callback[0], CONFIRM, created, message.arg1, null);
                }
            } else if (message.what == SHOWN && !cancelled[0] && alive.getAsBoolean()) {
                onShown.run();
            } else if (message.what == HIDDEN && !cancelled[0]) {
                cancelled[0] = true;
                onHidden.run();
            } else if (message.what == OPEN && !cancelled[0] && alive.getAsBoolean()
                    && SystemClock.elapsedRealtime() - created < LIFETIME) {
                cancelled[0] = true;
                onOpen.run();
            }
            return true;
        });
        // Registered-only, foreground delivery reaches a running PACKAGE process promptly; the
        // Messenger extra is how the receiver replies.
        Intent offer = new Intent(OFFER).setPackage(PACKAGE)
                .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("target", target).putExtra("created", created)
                .putExtra("action", new Messenger(replies));
        BroadcastOptions options = BroadcastOptions.makeBasic();
        // Shares the sender's identity so the receiver can check getSentFromPackage against its
        // allowed sources.
        options.setShareIdentityEnabled(true);
        Runnable publish = () -> {
            // Does nothing once a reply arrived, after cancel, when the activity is gone, or past
            // JOIN_WINDOW.
            if (complete[0] || cancelled[0] || !alive.getAsBoolean()
                    || SystemClock.elapsedRealtime() - created > JOIN_WINDOW) return;
            try {
                activity.sendBroadcast(offer, null, options.toBundle());
            } catch (RuntimeException ignored) {
            }
        };
        online[0] = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ignored, Intent ignoredIntent) {
                // A listening side that starts late announces ONLINE; only an announcement from
                // PACKAGE triggers a re-send.
                if (PACKAGE.equals(getSentFromPackage())) publish.run();
            }
        };
        try {
            context.registerReceiver(online[0], new IntentFilter(ONLINE),
                    Context.RECEIVER_EXPORTED);
        } catch (RuntimeException ignored) {
            // Without this receiver only the timed retries remain.
            online[0] = null;
        }
        publish.run();
        // Retries cover a listener not yet registered; the last, at 6300, stays inside JOIN_WINDOW
        // (7000), where release removes anything still pending.
        for (int delay : new int[]{450, 1200, 2100, 3100, 4900, 6300}) {
            main.postDelayed(publish, delay);
        }
        main.postDelayed(release, JOIN_WINDOW);
        return cancel;
    }

    /**
     * Packs what, window as arg1, and created under "time", which both sides check; returns false
     * if delivery fails, so callers record whether a step actually went out.
     */
    private static boolean send(Messenger callback, int what, long created, int window,
                                Messenger replies) {
        Message message = Message.obtain(null, what, window, 0);
        message.replyTo = replies;
        message.getData().putLong("time", created);
        try {
            callback.send(message);
            return true;
        } catch (RemoteException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Hooks Application.attach so every process gets a listener on its own application context.
     */
    static void install() {
        Hooks.findAndHookMethod(Application.class, "attach", Context.class, new Hooks.Callback() {
            @Override
            protected void after(Hooks.Call call) {
                Context context = (Context) call.args[0];
                LiveScope.listen(context);
                new MiuiSuggestion().listen(context);
            }
        });
    }

    private boolean fresh() {
        return SystemClock.elapsedRealtime() - created <= JOIN_WINDOW;
    }

    /**
     * Ends the current offer: reports HIDDEN only if SHOWN was sent, puts back the bubble's own
     * text and icon, and resets per-offer flags; created is kept so older offers stay rejected.
     */
    private void clearOffer() {
        if (shownReported && callback != null) send(callback, HIDDEN, created, windowId, null);
        shownReported = false;
        restore();
        callback = null;
        consumed = false;
        iconReady = false;
        iconRequested = false;
    }

    /**
     * Receives offers, announces ONLINE to source apps after rules first load, and hooks window
     * creation and touch dispatch; the hooks act only where the bubble window is added.
     */
    private void listen(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent data) {
                try {
                    accept(data, getSentFromPackage());
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
            private void accept(Intent data, String source) {
                // Unidentified senders are ignored; sync.refresh is called before
                // RouteOptions.sources and RuleBook.hostRules are read.
                if (source == null) return;
                sync.refresh();
                if (!RouteOptions.sources.contains(source)) return;
                String target = data.getStringExtra("target");
                long created = data.getLongExtra("created", 0);
                long age = SystemClock.elapsedRealtime() - created;
                // Rejects clock-skewed, expired or not-newer offers, so retries of the same offer,
                // which carry the same created value, are dropped. Example: created 10000, now
                // 12000 gives age 2000, accepted if the current offer's created is below 10000.
                if (age < 0 || age > JOIN_WINDOW || created <= MiuiSuggestion.this.created) return;
                for (RuleBook.Rule rule : RuleBook.hostRules) {
                    // Only an enabled copy rule for the named target package accepts the offer.
                    if (!rule.enabled || !rule.copy || !rule.pkg.equals(target)) continue;
                    Messenger callback = data.getParcelableExtra("action", Messenger.class);
                    // RECEIVED hands the sender our replies Messenger; if it cannot be delivered
                    // the offer is not taken and the previous one stays.
                    if (callback == null || !send(callback, RECEIVED, created, 0, replies)) return;
                    clearOffer();
                    MiuiSuggestion.this.created = created;
                    MiuiSuggestion.this.callback = callback;
                    MiuiSuggestion.this.target = target;
                    ViewGroup visible = current.get();
                    // A bubble already on screen is rewritten at once.
                    if (visible != null) apply(visible);
                    // Drops the offer if no bubble was rewritten shortly after JOIN_WINDOW; both
                    // timers compare created so they do nothing once a newer offer replaced this
                    // one. With age 2000 this fires after 5100 ms.
                    main.postDelayed(() -> {
                        if (MiuiSuggestion.this.created == created && title == null) clearOffer();
                    }, JOIN_WINDOW + 100 - age);
                    // Hard end at LIFETIME from creation, e.g. after 28000 ms for age 2000.
                    main.postDelayed(() -> {
                        if (MiuiSuggestion.this.created == created) clearOffer();
                    }, LIFETIME - age);
                    return;
                }
            }
        }, new IntentFilter(OFFER), Context.RECEIVER_EXPORTED);
        sync.afterInitialLoad(() -> {
            BroadcastOptions options = BroadcastOptions.makeBasic();
            options.setShareIdentityEnabled(true);
            for (String pkg : RouteOptions.sources) {
                // Skips empty entries and PACKAGE itself.
                if (pkg.isEmpty() || PACKAGE.equals(pkg)) continue;
                try {
                    context.sendBroadcast(new Intent(ONLINE).setPackage(pkg).addFlags(
                            Intent.FLAG_RECEIVER_REGISTERED_ONLY
                                    | Intent.FLAG_RECEIVER_FOREGROUND), null, options.toBundle());
                } catch (RuntimeException ignored) {
                }
            }
        });
        Hooks.findAndHookMethod("android.view.WindowManagerImpl", null, "addView",
                View.class, ViewGroup.LayoutParams.class, new Hooks.Callback() {
                    @Override protected void after(Hooks.Call call) {
                        // Tracks only a successfully added window titled as the collapsed bubble;
                        // its add time is taken now and attach is posted so the view hierarchy is
                        // in place.
                        if (!call.completed || !(call.args[1] instanceof WindowManager.LayoutParams params))
                            return;
                        if (!"com.xiaomi.aicr.bubble.collapsed".contentEquals(params.getTitle())) return;
                        View window = (View) call.args[0];
                        long created = SystemClock.elapsedRealtime();
                        window.post(() -> attach(window, created));
                    }
                });
        Hooks.findAndHookMethod(ViewGroup.class, "dispatchTouchEvent", MotionEvent.class,
                new Hooks.Callback() {
                    @Override protected void before(Hooks.Call call) {
                    // Handles touches only on the tracked container while a label is applied; if
                    // the host changed the text, the rewrite is undone and touches flow normally.
                    if (call.thisObject != current.get() || title == null || callback == null)
                        return;
                    if (!applied.contentEquals(title.getText())) {
                        restore();
                        return;
                    }
                    MotionEvent event = (MotionEvent) call.args[0];
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN -> {
                            tracking = true;
                            startX = event.getX();
                            startY = event.getY();
                        }
                        case MotionEvent.ACTION_UP -> {
                            float slop = ViewConfiguration.get(title.getContext())
                                    .getScaledTouchSlop();
                            // A tap is an up within touch slop of its down; consumed records a
                            // delivered OPEN so a further tap sends nothing.
                            if (tracking && Math.hypot(event.getX() - startX,
                                    event.getY() - startY) < slop && !consumed)
                                consumed = send(callback, OPEN, created, windowId, null);
                            tracking = false;
                        }
                        case MotionEvent.ACTION_CANCEL -> tracking = false;
                            default -> { }
                        }
                        // Every event on the rewritten bubble is swallowed so the host's own
                        // browser action does not run.
                        call.setResult(true);
                    }
                });
    }

    /**
     * Looks up an id in PACKAGE's resources; an unknown name gives 0 and so null.
     */
    private View byId(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", PACKAGE);
        return id == 0 ? null : root.findViewById(id);
    }

    /**
     * Tracks a newly added bubble container in place of any earlier one: the old rewrite is
     * undone, windowId is bumped so pending confirmations go stale, and a pre-draw listener
     * reapplies the rewrite before each frame.
     */
    private void attach(View root, long created) {
        View raw = byId(root, "bubble_container");
        if (!(raw instanceof ViewGroup) || !root.isAttachedToWindow()) return;
        ViewGroup container = (ViewGroup) raw;
        if (current.get() == container) return;
        restore();
        windowId++;
        iconReady = false;
        iconRequested = false;
        current = new WeakReference<>(container);
        attached = created;
        ViewTreeObserver.OnPreDrawListener listener = () -> {
            apply(container);
            if (container != current.get() || callback == null) return true;
            // Hold the frame briefly while the offer's sender confirms this window.
            if (iconRequested && !iconReady
                    && SystemClock.elapsedRealtime() - requestTime < 85) {
                // Returning false skips this frame and the invalidate requests another, so for up
                // to 85 ms after READY the host's own label is not drawn before CONFIRM arrives.
                container.postInvalidateOnAnimation();
                return false;
            }
            // SHOWN is sent once per offer, when the rewritten label is actually visible.
            if (title != null && !shownReported && title.isShown()
                    && applied.contentEquals(title.getText()))
                shownReported = send(callback, SHOWN, this.created, windowId, null);
            return true;
        };
        container.getViewTreeObserver().addOnPreDrawListener(listener);
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View ignored) {
            }

            @Override public void onViewDetachedFromWindow(View ignored) {
                container.removeOnAttachStateChangeListener(this);
                // Listeners are removed on detach; a rewritten or tapped offer ends with its
                // window, while one not yet applied stays for the next bubble.
                if (container.getViewTreeObserver().isAlive())
                    container.getViewTreeObserver().removeOnPreDrawListener(listener);
                if (current.get() != container) return;
                if (title != null || consumed) clearOffer();
                current.clear();
            }
        });
        apply(container);
    }

    /**
     * Matches the host's browser labels in Chinese ("在…中打开") or English ("open in …", any case);
     * only these are replaced.
     */
    private static boolean browserLabel(CharSequence text) {
        String label = text.toString().trim();
        return (label.startsWith("在") && label.endsWith("中打开"))
                || label.toLowerCase(Locale.ROOT).startsWith("open in ");
    }

    private void apply(ViewGroup container) {
        if (container != current.get() || !container.isAttachedToWindow()
                || callback == null) return;
        // Already rewritten: reapplies if the host reset the text to another browser label or
        // swapped the icon, but leaves non-browser text alone.
        if (title != null) {
            if (!applied.contentEquals(title.getText())) {
                if (!browserLabel(title.getText())) return;
                originalTitle = title.getText();
                title.setText(applied);
            }
            if (icon.getDrawable() != replacement) {
                originalIcon = icon.getDrawable();
                icon.setImageDrawable(replacement);
            }
            return;
        }
        // The first rewrite needs a fresh, untapped offer and a bubble added no earlier than 350
        // ms before it and no later than JOIN_WINDOW after. Example: offer at 10000, bubble at
        // 9700 passes; bubble at 9600 does not.
        if (!fresh() || attached < created - 350 || attached - created > JOIN_WINDOW
                || consumed) return;
        View rawTitle = byId(container, "bubble_title");
        View rawIcon = byId(container, "bubble_icon");
        if (!(rawTitle instanceof TextView) || !(rawIcon instanceof ImageView)) return;
        TextView candidate = (TextView) rawTitle;
        if (!browserLabel(candidate.getText())) return;
        // The first match sends READY with this windowId and waits; CONFIRM then sets iconReady
        // and calls apply again.
        if (!iconReady) {
            if (!iconRequested) {
                requestTime = SystemClock.elapsedRealtime();
                iconRequested = send(callback, READY, created, windowId, replies);
            }
            return;
        }
        try {
            PackageManager pm = container.getContext().getPackageManager();
            CharSequence label = target;
            replacement = null;
            // Label and icon come from the first enabled copy rule for target, else from the
            // installed app, else a letter icon; the label falls back to the package name.
            for (RuleBook.Rule rule : RuleBook.hostRules) {
                if (!rule.copy || !rule.enabled || !target.equals(rule.pkg)) continue;
                if (rule.label != null && !rule.label.isEmpty()) label = rule.label;
                replacement = TargetIcon.get(container.getContext(), rule.thumbnail);
                break;
            }
            if (replacement == null) {
                try {
                    ApplicationInfo info = pm.getApplicationInfo(target, 0);
                    label = info.loadLabel(pm);
                    replacement = TargetIcon.local(container.getContext(), info);
                } catch (Exception ignored) {
                }
            }
            if (replacement == null) replacement = TargetIcon.letter(
                    container.getContext(), label.toString());
            // Originals are saved before writing so restore can put them back.
            originalTitle = candidate.getText();
            icon = (ImageView) rawIcon;
            originalIcon = icon.getDrawable();
            applied = RuleBook.t("在 " + label + " 中打开", "Open in " + label);
            title = candidate;
            title.setText(applied);
            icon.setImageDrawable(replacement);
        } catch (Exception ignored) {
            // Any failure while building the rewrite abandons the offer.
            clearOffer();
        }
    }

    private void restore() {
        // Restores only while our text is still shown, so a label the host set since is kept.
        if (title != null && applied.contentEquals(title.getText())) {
            title.setText(originalTitle);
            icon.setImageDrawable(originalIcon);
        }
        tracking = false;
        title = null;
        icon = null;
        originalTitle = null;
        originalIcon = null;
        replacement = null;
    }
}
