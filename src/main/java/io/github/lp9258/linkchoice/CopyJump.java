/*
 * Watches clipboard writes in the host app and, when the copied text matches an enabled copy rule
 * for another app, offers to open it there through a small icon popup, an island request or an
 * extra suggestion. install registers lifecycle callbacks that track the resumed activity and
 * hooks ClipboardManager.setPrimaryClip. The hook filters each clip and posts onCopy to the main
 * thread, where the text is matched, a route resolved and a Presentation built whose show callback
 * places the popup through show and destination. A generation counter, bumped by invalidateCopy on
 * every new copy or pause, turns callbacks left over from an earlier copy into no-ops.
 * Presentation tracks visibility and press state, so a hide asked for while the icon is held waits
 * for release.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Keeps one live offer at a time: onCopy calls invalidateCopy before building a new one, which
 * ends the old presentation and cancels every channel.
 */
final class CopyJump implements Application.ActivityLifecycleCallbacks {
 /**
  * A matched rule plus the address found for it; url is null when a literal or composite rule
  * matched instead.
  */
 static class Match {
  final RuleBook.Rule rule; final Uri url;
  Match(RuleBook.Rule rule, Uri url) {this.rule = rule; this.url = url; }
 }
 /**
  * Set only while writeFallback writes the clipboard; the hook reads it on the writing thread and
  * treats such writes as not offerable.
  */
 private static final ThreadLocal<Boolean> automatic = new ThreadLocal<>();
 /**
  * View tag keys on the decor view: CLAIM holds {time, text hash} of the last handled copy, WINDOW
  * holds the popup currently shown there.
  */
 private static final int CLAIM = 1816330531, WINDOW = 1816330532;
 /**
  * Bare or http(s) host names of 1 to 127 labels plus a 2 to 63 letter ending, an optional port
  * and a path that stops at whitespace, angle brackets or the listed CJK punctuation; the
  * lookbehind keeps it from starting inside a word or after @. Example: "see example.com/a。"
  * yields "example.com/a".
  */
 private static final java.util.regex.Pattern ADDRESS = java.util.regex.Pattern.compile(
   "(?i)(?<![a-z0-9_@.\\-])(?:https?://)?(?:[a-z0-9-]{1,63}\\.){1,127}[a-z]{2,63}(?::[0-9]{1,5})?(?:[/?#][^\\s\\p{Z}<>【】「」，。！；、]*)?");
 private final Handler ui = new Handler(Looper.getMainLooper());
 /**
  * Volatile because the hook can run on any thread; the reference object itself, not just its
  * activity, is compared later.
  */
 private volatile WeakReference<Activity> foreground = new WeakReference<>(null);
 /**
  * generation is captured as id by each offer's callbacks; any mismatch means the offer was
  * invalidated.
  */
 private PopupWindow popup; private Presentation presentation; private int generation;
 private Runnable cancelSuggestion, cancelIsland;
 static void writeFallback(Context c, String t) {
  automatic.set(true);
  // remove runs in finally so a failing write does not leave the flag set for later copies on this
  // thread.
  try { ClipboardManager m = c.getSystemService(ClipboardManager.class); m.setPrimaryClip(ClipData.newPlainText("LinkChoice", t)); }
  finally { automatic.remove(); }
 }
 static void install(Application app) {
  CopyJump jump = new CopyJump(); app.registerActivityLifecycleCallbacks(jump);
  // Each rejected clip still posts invalidateCopy, so copying something else withdraws a pending
  // offer.
  Hooks.findAndHookMethod(ClipboardManager.class, "setPrimaryClip", ClipData.class, new Hooks.Callback() {
   @Override protected void after(Hooks.Call c) {
    if (!c.completed || c.args[0] == null) return;
    // onActivityResumed makes a new reference every time, so the posted check below fails if any
    // resume or pause happened in between.
    WeakReference<Activity> listener = jump.foreground; if (listener.get() == null) return;
    boolean supported = false;
    for (RuleBook.Rule r : RuleBook.hostRules) if (r.copy && r.enabled) { supported = true; break; }
    if (!supported) { jump.ui.post(jump::invalidateCopy); return; }
    ClipData data = (ClipData) c.args[0];
    if (automatic.get() != null || data.getItemCount() != 1) { jump.ui.post(jump::invalidateCopy); return; }
    // Clips flagged with the platform's sensitive extra are never offered.
    PersistableBundle extras = data.getDescription().getExtras(); boolean sensitive =
      extras != null && extras.getBoolean("android.content.extra.IS_SENSITIVE", false);
    if (sensitive) { jump.ui.post(jump::invalidateCopy); return; }
    CharSequence seq = data.getItemAt(0).getText();
    // Same 32768-character cap that match enforces.
    if (seq == null || seq.length() == 0 || seq.length() > 32768) { jump.ui.post(jump::invalidateCopy); return; }
    String text = seq.toString();
    // Runtime and linkage errors end the offer instead of propagating into the host app.
    jump.ui.post(() -> { if (jump.foreground == listener) try { jump.onCopy(text); } catch (RuntimeException | LinkageError ignored) { jump.invalidateCopy(); } }); }
  });
 }
 private void onCopy(String text) {
  Activity source = foreground.get(); if (source == null || source.isFinishing() || source.isDestroyed()) return;
  View window = source.getWindow().getDecorView(); long now = android.os.SystemClock.elapsedRealtime();
  // Ignore the same text copied again within a short interval
  Object last = window.getTag(CLAIM); if (last instanceof long[] && ((long[]) last).length == 2 && now - ((long[]) last)[0] < 700 && ((long[]) last)[1] == text.hashCode()) return;
  // Example: copy at 1000 ms, same text at 1500 ms → 500 < 700, ignored; the claim is not
  // refreshed by the ignored copy.
  long[] current = new long[] {now, text.hashCode()}; window.setTag(CLAIM, current);
  // Clears only its own claim, so a newer claim written meanwhile survives.
  window.postDelayed(() -> { if (window.getTag(CLAIM) == current) window.setTag(CLAIM, null); }, 750);
  // Removes any popup still attached to this window before a new match is attempted.
  Object old = window.getTag(WINDOW); if (old instanceof PopupWindow) ((PopupWindow) old).dismiss();
  invalidateCopy(); Match match = match(RuleBook.hostRules, text);
  // No offer when the rule points at the app already in front.
  if (match == null || match.rule.pkg.equals(source.getPackageName())) return;
  try {
   RouteOptions.Popup options = RouteOptions.popup;
   // The island path needs API 34, a non-zero style and nativeIsland; it resolves the full route
   // now with find, while the popup path uses preview and defers find to commit.
   boolean island = options.style != 0 && Build.VERSION.SDK_INT >= 34 && RouteOptions.nativeIsland;
   AppRoute peek = island ? AppRoute.find(source, text, match.url, match.rule) : AppRoute.preview(source, text, match.url, match.rule);
   // picked lets the show and commit lambdas share one route; id pins the offer to this
   // generation.
   if (peek == null) return; int id = generation; final AppRoute[] picked = {peek};
   // commit does nothing once the offer is stale or the activity changed; if no route resolves it
   // shows a toast.
   Runnable commit = () -> { if (id != generation || foreground.get() != source || source.isDestroyed() || source.isFinishing()) return;
    invalidateCopy(); AppRoute route = island ? picked[0] : AppRoute.find(source, text, match.url, match.rule);
    if (route != null) route.open(source, true); else Toast.makeText(source, RuleBook.t("未能启动目标应用", "Cannot open app"), Toast.LENGTH_SHORT).show(); };
   // Show callback: tries the island request, and shows the popup through fallback if the request
   // throws or the receiver calls fallback; lifetime schedules expireSolo after options.seconds.
   Presentation created = new Presentation(() -> {
    if (id != generation || foreground.get() != source) { return; } Presentation shown = presentation;
    Runnable lifetime = () -> ui.postDelayed(shown::expireSolo, options.seconds * 1000L);
    Runnable fallback = () -> { if (!shown.done && id == generation && foreground.get() == source) try { show(source, picked[0], commit, shown); lifetime.run(); }
      catch (RuntimeException ignored) {} };
    if (island) try { cancelIsland = IslandReceiver.request(source, match.rule.pkg, picked[0], lifetime, fallback); } catch (RuntimeException e) { fallback.run(); } else fallback.run(); },
    this::dismiss);
   presentation = created;
   created.display(false);
   // The extra suggestion is offered only when the text holds an address; its display(true) marks
   // the presentation paired so the solo timer will not hide it.
   if (Build.VERSION.SDK_INT >= 34 && RouteOptions.sources.contains("com.xiaomi.aicr") && (match.url != null || ADDRESS.matcher(text).find()))
    try { cancelSuggestion = MiuiSuggestion.offer(source, match.rule.pkg, () -> id == generation && !created.done && foreground.get() == source && !source.isDestroyed() && !source.isFinishing(),
      commit, () -> created.display(true), () -> ui.postDelayed(created::hideWhenReleased, 32)); } catch (RuntimeException ignored) {}
   // Non-null here means this offer's suggestion, since invalidateCopy already nulled any earlier
   // one; the whole presentation then ends after 30 s.
   if (cancelSuggestion != null) ui.postDelayed(created::end, 30000);
  } catch (RuntimeException ignored) {}
 }
 /**
  * Cancels each channel once and nulls it, so repeated calls are harmless.
  */
 void dismiss() {
  if (cancelSuggestion != null) { cancelSuggestion.run(); cancelSuggestion = null; }
  if (cancelIsland != null) { cancelIsland.run(); cancelIsland = null; }
  if (popup != null) { try { popup.dismiss(); } catch (RuntimeException ignored) {} popup = null; }
 }
 /**
  * Shows nothing if the decor is detached, lies outside the visible frame, or leaves less than
  * 35×50 dp after the 7 dp inset.
  */
 void show(Activity activity, AppRoute route, Runnable commit, Presentation presentation) {
  View window = activity.getWindow().getDecorView(); if (!window.isAttachedToWindow()) return;
  float density = activity.getResources().getDisplayMetrics().density; GradientDrawable background = new GradientDrawable();
  RouteOptions.Popup options = RouteOptions.popup;
  // Floating places the icon relative to the window centre with user offsets; otherwise it sits at
  // the top centre.
  boolean floating = options.style == 0 && options.custom;
  Rect bounds = new Rect(); window.getWindowVisibleDisplayFrame(bounds); int[] origin = new int[2]; window.getLocationOnScreen(origin);
  int left = origin[0]; if (!bounds.intersect(left, origin[1], left + window.getWidth(), origin[1] + window.getHeight())) return; int inset = Math.round(7 * density); bounds.inset(inset, inset);
  if (bounds.width() < 35 * density || bounds.height() < 50 * density) return;
  int size = Math.min(Math.min(bounds.width(), bounds.height()), Math.round(options.size * density));
  ImageView view = new ImageView(activity); if (Build.VERSION.SDK_INT >= 29) view.setForceDarkAllowed(false); view.setImageTintList(null); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
  if (route.icon != null) view.setImageDrawable(route.icon); else view.setImageResource(android.R.drawable.ic_menu_view);
  String description = RuleBook.t("在 " + route.name + " 中打开", "Open in " + route.name);
  Rect content = new Rect(origin[0], origin[1], origin[0] + window.getWidth(), origin[1] + window.getHeight());
  // In the default position the popup sits below the top display cutout, if any
  Rect cutout = null;
  if (!floating && Build.VERSION.SDK_INT >= 28) {
   WindowInsets insets = window.getRootWindowInsets(); DisplayCutout notch = insets == null ? null : insets.getDisplayCutout();
   // Takes the first non-empty cutout rect starting above the safe top inset, shifted into screen
   // coordinates like bounds.
   if (notch != null) for (Rect bound : notch.getBoundingRects()) if (!bound.isEmpty() && bound.top < notch.getSafeInsetTop()) { cutout = new Rect(bound); cutout.offset(origin[0], origin[1]); break; }
  }
  Rect target = destination(bounds, content, cutout, size, inset, floating, Math.round(options.x * density), Math.round(options.y * density));
  background.setColor(0xffffffff); background.setCornerRadius(size * .25f); view.setBackground(background); view.setClipToOutline(true);
  view.setContentDescription(description); view.setPadding(0, 0, 0, 0);
  PopupWindow popup = new PopupWindow(view, target.width(), target.height(), false); popup.setBackgroundDrawable(new ColorDrawable(0)); popup.setElevation(2 * density);
  // The click commits only while this popup is still the current one.
  popup.setAnimationStyle(0); if (Build.VERSION.SDK_INT >= 29) popup.setTouchModal(false); popup.setOutsideTouchable(false); popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED); view.setOnClickListener(forwarded -> { if (this.popup == popup) commit.run(); });
  view.setOnTouchListener(new View.OnTouchListener() {
   private boolean accepted;
   // A tap counts only if the down was accepted and the up lands within touch slop with no second
   // pointer; press and release keep Presentation from hiding mid-touch.
   @Override public boolean onTouch(View sender, MotionEvent event) {
    int action = event.getActionMasked();
    int slop = ViewConfiguration.get(sender.getContext()).getScaledTouchSlop();
    boolean inside = event.getX() >= -slop && event.getX() < sender.getWidth() + slop
      && event.getY() >= -slop && event.getY() < sender.getHeight() + slop;
    switch (action) {
     case MotionEvent.ACTION_DOWN:
      if (CopyJump.this.popup != popup) return false;
      presentation.press(); accepted = true; sender.setPressed(true); return true;
     case MotionEvent.ACTION_POINTER_DOWN:
      if (inside && event.getPointerCount() == 1) return true;
         accepted = false; sender.setPressed(false); return true;
     case MotionEvent.ACTION_MOVE:
      if (inside && event.getPointerCount() == 1) return true;
         accepted = false; sender.setPressed(false); return true;
     case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
      boolean release = accepted && inside && action == MotionEvent.ACTION_UP;
         accepted = false; sender.setPressed(false);
         try { if (release) sender.performClick(); } finally { presentation.release(); } return true;
     default: return true; }
  } });
  // Tags and the field are cleared only if they still refer to this popup.
  popup.setOnDismissListener(() -> { presentation.release(); if (window.getTag(WINDOW) == popup) window.setTag(WINDOW, null); if (this.popup == popup) this.popup = null; });
  // target is in screen coordinates, so the decor origin is subtracted.
  popup.showAtLocation(window, Gravity.TOP | Gravity.LEFT, target.left - origin[0], target.top - origin[1]); window.setTag(WINDOW, popup);
  View contentWindow = view.getRootView();
  if (contentWindow.getLayoutParams() instanceof WindowManager.LayoutParams) {
   WindowManager.LayoutParams params = (WindowManager.LayoutParams) contentWindow.getLayoutParams();
   params.setTitle("LinkChoice.MessageAction");
   try { activity.getWindowManager().updateViewLayout(contentWindow, params); } catch (RuntimeException ignored) {}
  }
  this.popup = popup; }
 /**
  * Example: bounds (7,7,1073,2293), content (0,0,1080,2300), no cutout, size 112, not floating →
  * centerX 540, x 484, top 7, giving (484,7,596,119); the clamps keep the square inside bounds.
  */
 static Rect destination(Rect bounds, Rect content, Rect cutout, int size, int margin, boolean floating, int offsetX, int offsetY) {
  int half = size / 2;
  int centerX = floating ? content.centerX() + offsetX : cutout != null ? cutout.centerX() : content.centerX(), x = centerX - half;
  int contentTop = floating ? content.centerY() + offsetY - half : cutout != null ? cutout.bottom + margin : bounds.top;
  x = Math.max(bounds.left, Math.min(x, bounds.right - size)); contentTop = Math.max(bounds.top, Math.min(contentTop, bounds.bottom - size));
  return new Rect(x, contentTop, x + size, contentTop + size); }
 /**
  * Priority: the composite rule with the most terms, then a domain rule matched through a found
  * address, then the longest literal contained in the text.
  */
 static Match match(List<RuleBook.Rule> rules, String text) {
  if (text == null || text.isEmpty() || text.length() > 32768) return null;
  RuleBook.Rule literal = null, composite = null; boolean domain = false;
  for (RuleBook.Rule rule : rules) {
   if (!rule.enabled || !rule.copy) continue;
   if (rule.literal == null) domain = true;
   else if (rule.composite()) { if (rule.containsTerms(text) && (composite == null || rule.terms.length > composite.terms.length)) composite = rule; }
   else if (text.contains(rule.literal) && (literal == null || rule.literal.length() > literal.literal.length())) literal = rule;
  }
  if (composite != null) return new Match(composite, null);
  if (domain) {
   java.util.regex.Matcher detector = ADDRESS.matcher(text);
   // Checks at most 32 candidates; trailing punctuation is trimmed, so "example.com/x)." becomes
   // "example.com/x", and URLs with user info are skipped.
   for (int count = 0; count < 32 && detector.find(); count++) {
    String candidate = detector.group().replaceFirst("[.,!;）)\\]]+$", "");
    Uri url = WebRoute.webUri("com.tencent.mobileqq", candidate);
    if (url != null && url.getEncodedUserInfo() == null) { RuleBook.Rule matched = RuleBook.match(rules, candidate, url, true);
     if (matched != null) return new Match(matched, url); } } }
  return literal == null ? null : new Match(literal, null); }
 @Override public void onActivityResumed(Activity a) { foreground = new WeakReference<>(a); }
 /**
  * Only the tracked activity's pause invalidates the offer and clears foreground.
  */
 @Override public void onActivityPaused(Activity a) { AppRoute.cancelPending(a);
  if (foreground.get() == a) { invalidateCopy(); foreground = new WeakReference<>(null); } }
 @Override public void onActivityCreated(Activity a, Bundle b) {}
 @Override public void onActivityStarted(Activity a) {}
 @Override public void onActivityStopped(Activity a) {} @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
 @Override public void onActivityDestroyed(Activity a) {}
 private void invalidateCopy() { generation++;
  if (presentation != null) { presentation.end(); presentation = null; } dismiss(); }
 /**
  * done is terminal: display runs show at most once, end runs hide only if shown, and both
  * callbacks are dropped afterwards.
  */
 static final class Presentation {
  private boolean visible, paired, pressed, pendingHide, done;
  private Runnable show, hide;
  Presentation(Runnable show, Runnable hide) { this.show = show; this.hide = hide; }
  void display(boolean paired) { if (done) return; if (paired) this.paired = true; if (visible) return; visible = true; show.run(); show = null; }
  void press() { if (!done) pressed = true; }
  /**
   * A hide deferred by hideWhenReleased happens here.
   */
  void release() { pressed = false; if (pendingHide) end(); }
  void hideWhenReleased() { if (pressed) pendingHide = true; else end(); }
  /**
   * The solo timer is ignored once a paired display has happened.
   */
  void expireSolo() { if (!paired) hideWhenReleased(); }
  void end() { if (done) return; done = true; if (visible) hide.run(); hide = null; show = null; }
 }
}
