/*
 * Intercepts link opens inside a host app and shows a choice menu before the app's own handler
 * runs. Touch hooks on Activity, and on QQ's DecorView, record the last touched activity, the
 * gesture's down time and the raw tap point. The activity-start hooks and chooseSpan use that
 * recent tap to decide whether to show LinkMenu. When the user picks an option, the saved call is
 * replayed through invokeOriginalMethod, with the replaying intent or resumingSpan letting it pass
 * the hooks. An in-app choice stores internalUrl with a 3500 ms deadline, so the launch that
 * follows is not intercepted a second time.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Member;
import java.util.WeakHashMap;

final class LinkHook {

	/**
	 * Down time of the current gesture, taken from MotionEvent.getDownTime. It is in the
	 * uptimeMillis time base, so callers compare it with SystemClock.uptimeMillis.
	 */
	private long lastDown;
	/**
	 * Event time of the last DOWN or UP. recentTap counts a tap as recent for 3500 ms after it.
	 */
	private long touchedAt;
	private Point point;
	private HostRuleSync rules;
	/**
	 * URL the user chose to open inside the app. Only a launch for this exact URL before
	 * internalUntil passes without a menu.
	 */
	private Uri internalUrl;
	private long internalUntil;
	/**
	 * True only while a span click is being replayed. Every interception check returns early while
	 * it is set.
	 */
	private boolean resumingSpan;
	private boolean loggedMatch;
	private QqWebWarmup qqWarmup;
	/**
	 * Held weakly so a finished activity is not kept alive by the hook.
	 */
	private WeakReference<Activity> touched = new WeakReference<Activity>(null);
	/**
	 * Intent currently being relaunched on this thread. It is compared by identity, so only the
	 * exact replayed object passes the start hooks.
	 */
	private final ThreadLocal<Intent> replaying = new ThreadLocal<Intent>();
	/**
	 * Filled by afterResume, and keyed weakly by decor view so discarded windows drop out.
	 */
	private final WeakHashMap<View, WeakReference<Activity>> qqWindows =
			new WeakHashMap<View, WeakReference<Activity>>();

	/**
	 * Early returns limit hooking: com.xiaomi.aicr gets only the suggestion hook, in its :aibubble
	 * process on API 34 and above, and WeChat is hooked only in its main and :tools processes.
	 */
	void install(final String packageName, String processName) {
		if ("com.xiaomi.aicr".equals(packageName)) {
			if (Build.VERSION.SDK_INT >= 34
					&& processName.equals(packageName + ":aibubble")) MiuiSuggestion.install();
			return;
		}
		// Skip the system server and this module itself.
		if ("android".equals(packageName) || "io.github.lp9258.linkchoice".equals(packageName)) return;
		if ("com.tencent.mm".equals(packageName)
				&& !"com.tencent.mm".equals(processName)
				&& !processName.startsWith("com.tencent.mm:tools")) {
			return;
		}

		Hooks.log("LinkChoice: loaded " + processName);
		if ("com.tencent.mobileqq".equals(packageName)
				&& "com.tencent.mobileqq".equals(processName)) {
			qqWarmup = new QqWebWarmup();
		}

		final LinkSpans spans = new LinkSpans(this);
		// Runs after Application.attach, because span hooks need the app's real class loader and
		// package name, which exist only once the context is attached.
		Hooks.findAndHookMethod(Application.class, "attach", Context.class, new Hooks.Callback() {
			@Override protected void after(Hooks.Call call) {
				Context context = (Context) call.args[0];
				rules = new HostRuleSync();
				LiveScope.listen(context);
				try {
					CopyJump.install((Application) call.thisObject);
				} catch (RuntimeException | LinkageError e) {
					Hooks.log("Copy hook unavailable");
				}
				spans.install(context.getPackageName(), context.getClassLoader());

				if ("org.telegram.messenger".equals(context.getPackageName())) {
					TelegramLinks.install(context, LinkHook.this);
				}
			}
		});
		// Installed at once rather than in attach, so text clicks are watched from process start.
		spans.watchTextClicks();
		final ExactTextTap textTap = new ExactTextTap();

		if (BrowserPage.supports(packageName)) new BrowserPage(packageName).install(this);

		if ("com.tencent.mobileqq".equals(packageName)) {
			final QqWebTap webTap = new QqWebTap();
			try {
				// Records an anchor for every QQ touch, but tracks and handles only windows
				// registered by afterResume. When webTap consumes the touch, the original handler
				// gets an ACTION_CANCEL copy so views end the gesture cleanly. setResult(true)
				// then stops the real event from being delivered.
				Hooks.findAndHookMethod("com.android.internal.policy.DecorView", null,
						"dispatchTouchEvent", MotionEvent.class, new Hooks.Callback() {
					@Override protected void before(Hooks.Call call) throws Throwable {
						LinkAnchor.record((View) call.thisObject, (MotionEvent) call.args[0]);
						WeakReference<Activity> ref = qqWindows.get(call.thisObject);
						Activity activity = ref == null ? null : ref.get();
						if (activity == null) return;
						MotionEvent touch = (MotionEvent) call.args[0];
						trackTouch(activity, touch);
						if (!webTap.handle(activity, touch, LinkHook.this)) return;
						MotionEvent cancel = MotionEvent.obtain(touch);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						try {
							Hooks.invokeOriginalMethod(call.method, call.thisObject,
									new Object[] {cancel});
						} finally {
							cancel.recycle();
						}
						call.setResult(true);
					}
				});
			} catch (NoSuchMethodError | Hooks.MissingType ignored) {
			}
		}
		// Same cancel-and-consume pattern as the QQ hook, applied to every activity with the
		// exact-text tap handler.
		Hooks.findAndHookMethod(Activity.class, "dispatchTouchEvent", MotionEvent.class,
				new Hooks.Callback() {
					@Override protected void before(Hooks.Call call) throws Throwable {
						Activity activity = (Activity) call.thisObject;
						MotionEvent touch = (MotionEvent) call.args[0];
						trackTouch(activity, touch);
						if (!textTap.handle(activity, touch)) return;
						MotionEvent cancel = MotionEvent.obtain(touch);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						try {
							Hooks.invokeOriginalMethod(call.method, activity, new Object[] {cancel});
						} finally {
							cancel.recycle();
						}
						call.setResult(true);
					}
				});

		// The intercept arguments are the positions of the Intent and the request code in each
		// hooked signature. ContextImpl.startActivity has no request code, so it passes -1.
		// Overloads missing on a device are skipped.
		Hooks.findAndHookMethod(Activity.class, "startActivityForResult",
				Intent.class, Integer.TYPE, Bundle.class, intercept(0, 1));
		try {
			Hooks.findAndHookMethod(Activity.class, "startActivityForResult",
					String.class, Intent.class, Integer.TYPE, Bundle.class, intercept(1, 2));
		} catch (NoSuchMethodError ignored) {
		}
		try {
			Hooks.findAndHookMethod("android.app.ContextImpl", null, "startActivity",
					Intent.class, Bundle.class, intercept(0, -1));
		} catch (NoSuchMethodError | Hooks.MissingType ignored) {
		}
	}

	/**
	 * Logs only the first menu shown in the process.
	 */
	private void match(String source) {
		if (!loggedMatch) {
			loggedMatch = true;
			Hooks.log("LinkChoice: menu " + source);
		}
	}

	/**
	 * Example: with touchedAt at 1000 and uptime at 4000, 3000 < 3500 returns the point. At 4600
	 * it returns null.
	 */
	Point recentTap() {
		return SystemClock.uptimeMillis() - touchedAt < 3500 ? point : null;
	}

	/**
	 * Prefers an anchor recorded for the view, or for the decor view when no view is given. It
	 * falls back to the raw tap only when this same activity was the last one touched.
	 */
	Point tapFor(Activity activity, View source) {
		if (activity == null) return null;
		Point anchored = LinkAnchor.recent(source == null ? activity.getWindow().getDecorView() : source);
		if (anchored != null) return anchored;
		if (touched.get() == activity) return recentTap();
		return null;
	}

	Activity lastTouchedActivity() {
		return touched.get();
	}

	long lastDownTime() {
		return lastDown;
	}

	/**
	 * Only DOWN and UP events count. A DOWN with a new down time, or in a different activity,
	 * starts a new gesture: rules refresh, any earlier in-app choice is dropped, and LinkMenu is
	 * told. Both DOWN and UP update the time and point.
	 */
	private void trackTouch(Activity activity, MotionEvent touch) {
		int action = touch.getActionMasked();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) return;
		if (action == MotionEvent.ACTION_DOWN && (lastDown != touch.getDownTime()
				|| touched.get() != activity)) {
			if (rules != null) rules.refresh();
			BrowserPage.clearQqInternal(activity);
			lastDown = touch.getDownTime();
			internalUrl = null;
			LinkMenu.onTouchDown(activity, lastDown);
		}
		if (touched.get() != activity) touched = new WeakReference<Activity>(activity);
		touchedAt = touch.getEventTime();
		point = new Point((int) touch.getRawX(), (int) touch.getRawY());
	}

	boolean resuming(Intent intent) {
		return intent == replaying.get() || alreadyChoseInternal(intent);
	}

	/**
	 * True only within 1000 ms of the gesture's DOWN, in the same activity, when that activity is
	 * QQ's browser.
	 */
	boolean freshBrowserTap(Activity activity) {
		return activity != null && touched.get() == activity
				&& QqWebTap.browser(activity)
				&& SystemClock.uptimeMillis() - lastDown < 1000;
	}

	boolean wechatChatTap(Activity activity) {
		return activity != null && activity == touched.get() && recentTap() != null
				&& WebRoute.wechatLinkSource(activity.getComponentName());
	}

	/**
	 * For WeChat, forgetting the last touch on resume means a tap made before the activity came
	 * back cannot trigger a menu.
	 */
	void afterResume(Activity activity) {
		if (rules != null) rules.refresh();
		if ("com.tencent.mobileqq".equals(activity.getPackageName())
				&& activity.getWindow() != null) {
			qqWindows.put(activity.getWindow().getDecorView(),
					new WeakReference<Activity>(activity));
		}
		if ("com.tencent.mm".equals(activity.getPackageName())) {
			touched.clear();
			point = null;
		}
	}

	/**
	 * && binds tighter than ||, so resumingSpan alone is enough. Otherwise the URL read from the
	 * intent for its target package must equal internalUrl before the deadline.
	 */
	boolean alreadyChoseInternal(Intent intent) {
		return resumingSpan || internalUrl != null
				&& SystemClock.uptimeMillis() <= internalUntil
				&& intent.getComponent() != null
				&& internalUrl.equals(WebRoute.read(
						intent.getComponent().getPackageName(), intent));
	}

	boolean continuing(Uri uri) {
		return resumingSpan || uri.equals(internalUrl) && SystemClock.uptimeMillis() <= internalUntil;
	}

	boolean chooseSpan(View view, final Uri uri, final Runnable clicked) {
		return chooseSpan(view, uri, null, clicked);
	}

	/**
	 * Returns false to let the caller handle the click normally. Walks the ContextWrapper chain to
	 * find the Activity, stopping on null or a self-reference. If none is found, it uses the last
	 * touched activity.
	 */
	boolean chooseSpan(View view, final Uri uri, Object route, final Runnable clicked) {
		if (resumingSpan || uri == null || Looper.myLooper() != Looper.getMainLooper()) return false;
		if (WebRoute.keepInApp(view.getContext().getPackageName(), uri)) return false;
		Object base = view.getContext();
		while (!(base instanceof Activity) && base instanceof ContextWrapper) {
			Context next = ((ContextWrapper) base).getBaseContext();
			if (next == null || next == base) break;
			base = next;
		}
		final Activity activity = base instanceof Activity ? (Activity) base : touched.get();
		if (activity == null || !view.isAttachedToWindow()
				|| WebRoute.qqMailPage(activity.getComponentName())) return false;
		if ("com.tencent.mm".equals(activity.getPackageName())
				&& !WebRoute.wechatLinkSource(activity.getComponentName())) return false;
		boolean offered = LinkMenu.show(activity, view, tapFor(activity, view), uri, route,
				choice -> {
					try {
						if (choice == LinkMenu.Choice.EXTERNAL) {
							BrowserActivity.openDefault(activity, uri);
						} else if (choice == LinkMenu.Choice.INTERNAL) {
							BrowserPage.rememberQqInternal(activity);
							internalUrl = uri;
							internalUntil = SystemClock.uptimeMillis() + 3500;
							resumingSpan = true;
							try {
								clicked.run();
							} finally {
								resumingSpan = false;
							}
						}
					} catch (RuntimeException e) {
						Toast.makeText(activity, RuleBook.t("打开失败，请重新点按链接。",
								"Could not open. Tap the link to try again."), Toast.LENGTH_SHORT).show();
						Hooks.log("LinkChoice: click failed (" + e.getClass().getSimpleName() + ")");
					}
				});
		if (offered) {
			match("span");
			if (qqWarmup != null) qqWarmup.prepare(activity);
		}
		return offered;
	}

	/**
	 * Builds a before-hook for one start method, constructed with Integer.MAX_VALUE. A tap within
	 * the last 3500 ms is required, so launches not caused by a touch run untouched. Any
	 * RuntimeException leaves the original call to proceed.
	 */
	private Hooks.Callback intercept(final int intentIndex, final int requestIndex) {
		return new Hooks.Callback(Integer.MAX_VALUE) {
			@Override protected void before(Hooks.Call call) {
				if (Looper.myLooper() != Looper.getMainLooper()) return;
				final Intent intent = (Intent) call.args[intentIndex];
				if (intent == null || intent == replaying.get() || resumingSpan) return;
				final Context context = (Context) call.thisObject;
				if (recentTap() == null) return;
				Activity candidate = context instanceof Activity
						? (Activity) context : touched.get();
				if (candidate == null || BrowserPage.delegate(candidate)
						|| WebRoute.qqMailPage(candidate.getComponentName())) return;
				try {
				// In WeChat, only a chat tap that opens WeChat's browser without a result request
				// gets the menu.
				if ("com.tencent.mm".equals(context.getPackageName())
						&& !(wechatChatTap(candidate)
						&& BrowserPage.wechatBrowser(intent.getComponent())
						&& (requestIndex < 0 || (Integer) call.args[requestIndex] < 0))) return;
				if ("com.tencent.mobileqq".equals(context.getPackageName())) {
					if (WebRoute.qqForward(candidate.getIntent())
							&& !freshBrowserTap(candidate)) return;
					if (WebRoute.qqMailPage(intent.getComponent())) return;
					if (intent.hasExtra("isQQMail") && WebRoute.qqInternalIntent(intent)) return;
					// Removes a stale internal flag from a fresh QQ browser tap, so the
					// internal-extra check below does not skip the menu.
					if (freshBrowserTap(candidate)
							&& !alreadyChoseInternal(intent)
							&& intent.getComponent() != null
							&& "com.tencent.mobileqq".equals(intent.getComponent().getPackageName())) {
						intent.removeExtra("io.github.lp9258.linkchoice.internal");
					}
					BrowserPage.markQqLaunch(candidate, intent);
				}
				if (BrowserPage.supports(context.getPackageName())
						&& intent.getBooleanExtra("io.github.lp9258.linkchoice.internal", false)) return;
				Uri uri = WebRoute.read(context.getPackageName(), intent);
				if (uri == null) return;
				if (WebRoute.keepInApp(context.getPackageName(), uri)) return;
				// A launch matching the in-app choice passes once: internalUrl is cleared, so a
				// second launch of the same URL is intercepted again.
				if (uri.equals(internalUrl)
						&& SystemClock.uptimeMillis() <= internalUntil) {
					if (BrowserPage.supports(context.getPackageName())) {
						intent.putExtra("io.github.lp9258.linkchoice.internal", true);
					}
					internalUrl = null;
					return;
				}
				final Activity activity = candidate;
				final Point point = tapFor(activity, null);
				final Member method = call.method;
				// The arguments and the intent are copied, so the replay uses its own values. A
				// bare address in a VIEW intent is replaced by the resolved URI.
				final Object[] args = call.args.clone();
				final Intent byChoice = new Intent(intent);
				String data = intent.getDataString();
				if (Intent.ACTION_VIEW.equals(intent.getAction())
						&& WebRoute.bareAddress(context.getPackageName(), data)) {
					byChoice.setDataAndType(uri, intent.getType());
				}
				args[intentIndex] = byChoice;
				if (LinkMenu.show(activity, point, uri, choice -> {
					// True only for startActivityForResult calls with a request code >= 0. A
					// negative code means the caller expects no result.
					boolean requested = requestIndex >= 0 && (Integer) args[requestIndex] >= 0;
					if (choice == LinkMenu.Choice.INTERNAL
							&& BrowserPage.supports(context.getPackageName())) {
						((Intent) args[intentIndex]).putExtra("io.github.lp9258.linkchoice.internal", true);
					}
					if (choice == LinkMenu.Choice.CANCEL
							|| choice == LinkMenu.Choice.COPY
							|| choice == LinkMenu.Choice.APP) {
						// Nothing is launched, so a caller waiting for a result gets
						// RESULT_CANCELED. The fragment overload passes its who string from
						// args[0].
						if (requested) returnCanceled(activity, intentIndex == 0
								? null : (String) args[0], (Integer) args[requestIndex]);
						return;
					}
					if (choice == LinkMenu.Choice.EXTERNAL && !requested
							&& "com.tencent.mobileqq".equals(context.getPackageName())) {
						try {
							BrowserActivity.openDefault(activity, uri);
						} catch (RuntimeException e) {
							Toast.makeText(activity, RuleBook.t("无法启动默认浏览器",
									"Could not open the default browser"), Toast.LENGTH_SHORT).show();
						}
						return;
					}
					if (choice == LinkMenu.Choice.EXTERNAL) {
						Intent byDefault = BrowserActivity.defaultBrowser(context, uri);
						// ContextImpl.startActivity from a non-activity context needs NEW_TASK.
						if (!(context instanceof Activity)) {
							byDefault.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						args[intentIndex] = byDefault;
					}
					// Marks the replayed intent so this hook lets the re-entrant call pass.
					replaying.set((Intent) args[intentIndex]);
					try {
						Hooks.invokeOriginalMethod(method, context, args);
					} catch (Throwable error) {
						try {
							Toast.makeText(activity, RuleBook.t("打开失败，请重新点按链接。",
									"Could not open. Tap the link to try again."), Toast.LENGTH_SHORT).show();
							Hooks.log("LinkChoice: launch failed (" + error.getClass().getSimpleName() + ")");
						} finally {
							replaying.remove();
						}
						return;
					}
					replaying.remove();
				})) {
					match("activity");
					if (qqWarmup != null) qqWarmup.prepare(activity);
					// Skips the original start because the menu now owns the launch. If show
					// returns false, the original call proceeds.
					call.setResult(null);
				}
				} catch (RuntimeException ignored) {
				}
			}
		};
	}

	/**
	 * With a who string, the result goes through Activity.dispatchActivityResult, called by
	 * reflection with a reason string. Without one, a one-shot immutable pending result delivers
	 * RESULT_CANCELED to onActivityResult. Failures are only logged.
	 */
	private static void returnCanceled(Activity activity, String who, int request) {
		try {
			if (who != null) {
				Hooks.callMethod(activity, "dispatchActivityResult", new Class<?>[] {
						String.class, Integer.TYPE, Integer.TYPE,
						Intent.class, String.class
				}, who, request, Activity.RESULT_CANCELED, null, "LinkChoice");
			} else {
				PendingIntent pending = activity.createPendingResult(request, new Intent(),
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
				if (pending != null) pending.send(Activity.RESULT_CANCELED);
			}
		} catch (RuntimeException | PendingIntent.CanceledException
				| LinkageError error) {
			Hooks.log("LinkChoice: cancellation delivery " + error.getClass().getSimpleName());
		}
	}
}
