/*
 * Restarts another app's main process without bringing it forward, then confirms the restart by
 * watching its pid through a shell. plan picks the first route that fits, in order: an exported
 * profile-installer receiver guarded by the DUMP permission, a known startup content provider in
 * the same process, or launching the main activity behind the current task. run triggers that
 * route, then polls currentPid until a new pid holds steady. Callers supply a shell writer and a
 * queue of its output lines, which run and currentPid use in strict request-then-reply order.
 */
package io.github.lp9258.linkchoice;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class BackgroundRestart {
	private static final String ACTION = "androidx.profileinstaller.action.SKIP_FILE";
	private static final String RECEIVER = "androidx.profileinstaller.ProfileInstallReceiver";
	/**
	 * Each pair is an authority suffix appended to the package name and the provider class that
	 * must back it; findInitializer tries them in this order.
	 */
	private static final String[][] STARTUP = {
			{".AGCInitializeProvider", "com.huawei.agconnect.core.provider.AGConnectInitializeProvider"},
			{".MLInitializerProvider", "com.huawei.hms.mlsdk.common.provider.MLInitializerProvider"},
			{".firebaseinitprovider", "com.google.firebase.provider.FirebaseInitProvider"},
	};
	private final String pkg, process, initializer;
	private final int uid;
	private final Intent behind;

	private BackgroundRestart(String pkg, int uid, String process, Intent behind, String initializer) {
		this.pkg = pkg;
		this.uid = uid;
		this.process = process;
		this.behind = behind;
		this.initializer = initializer;
	}

	static BackgroundRestart plan(PackageManager pm, String pkg) {
		// Every rejected check returns null, so a null plan means no restart route fits this
		// package.
		if (!ScopeRefresh.valid(pkg)) return null;
		try {
			var intent = pm.getLaunchIntentForPackage(pkg);
			if (intent == null || intent.getComponent() == null || !pkg.equals(intent.getComponent().getPackageName()))
				return null;
			var resolved = pm.resolveActivity(intent, 0);
			var activity = resolved == null ? null : resolved.activityInfo;
			if (activity == null || !activity.exported || !pkg.equals(activity.packageName) ||
					!intent.getComponent().getClassName().equals(activity.name))
				return null;
			var process = activity.processName;
			// The process name is later spliced into a sed pattern, so only letters, digits,
			// underscore, dot and colon are allowed, and it cannot start with a dot or colon.
			if (process == null || !process.matches("[A-Za-z0-9_][A-Za-z0-9_.:]*")) return null;
			var probe = new Intent(ACTION).setPackage(pkg);
			for (var receiver : pm.queryBroadcastReceivers(probe,
					PackageManager.MATCH_DIRECT_BOOT_AWARE | PackageManager.MATCH_DIRECT_BOOT_UNAWARE)) {
				var info = receiver.activityInfo;
				// The receiver must run in the activity's own process, otherwise the broadcast
				// would wake a different process from the one whose pid is watched.
				if ((info != null) && info.exported &&
						RECEIVER.equals(info.name) &&
						pkg.equals(info.packageName) && process.equals(info.processName) &&
						Manifest.permission.DUMP.equals(info.permission))
					return new BackgroundRestart(pkg, activity.applicationInfo.uid, process, null, null);
			}
			var initializer = findInitializer(pm, pkg, process, activity.applicationInfo.uid);
			if (initializer != null)
				return new BackgroundRestart(pkg, activity.applicationInfo.uid, process, null, initializer);
			// The launch-behind route is the last resort and is refused for singleTask or
			// singleInstance activities and for other document launch modes.
			if (!canLaunchBehind(activity)) return null;
			return new BackgroundRestart(pkg, activity.applicationInfo.uid, process,
					Intent.makeMainActivity(intent.getComponent()).addFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
									Intent.FLAG_ACTIVITY_NO_ANIMATION), null);
		} catch (RuntimeException err) {
			return null;
		}
	}

	static String findInitializer(PackageManager pm, String pkg, String process, int uid) {
		for (var startup : STARTUP) {
			var authority = pkg + startup[0];
			try {
				var info = pm.resolveContentProvider(authority, 0);
				// A match needs the same uid, package, process, authority and class; a mismatch or
				// a thrown lookup just moves on to the next entry.
				if (info == null || info.applicationInfo == null ||
						info.applicationInfo.uid != uid || !pkg.equals(info.packageName) ||
						!process.equals(info.processName) || !authority.equals(info.authority) ||
						!startup[1].equals(info.name)) continue;
				return authority;
			} catch (RuntimeException err) {
			}
		}
		return null;
	}

	static boolean canLaunchBehind(ActivityInfo activity) {
		return (activity.launchMode == ActivityInfo.LAUNCH_MULTIPLE ||
				activity.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) &&
				(activity.documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_NONE ||
						activity.documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_ALWAYS);
	}

	boolean supportedWindow(Activity current) {
		// Only the launch-behind route refuses multi-window mode; the shell routes just need a
		// live activity.
		return !current.isFinishing() && !current.isDestroyed() &&
				(behind == null || !current.isInMultiWindowMode());
	}

	boolean launchBehind(Activity current) {
		if (behind == null || !supportedWindow(current) || !current.hasWindowFocus()) return false;
		try {
			// Must run on the UI thread; run reaches it through runOnUiThread.
			current.startActivity(behind, ActivityOptions.makeTaskLaunchBehind().toBundle());
			return true;
		} catch (RuntimeException err) {
			return false;
		}
	}

	int currentPid(PrintWriter shell, BlockingQueue<String> results) throws InterruptedException {
		// Prints lc:pid: followed by the first pid whose ps row has this uid and exactly this
		// process name, with dots escaped to match literally. For uid 10123 and process
		// com.example:push this yields e.g. lc:pid:4567, or bare lc:pid: when no such process
		// runs.
		shell.println("echo lc:pid:$(/system/bin/ps -A -o UID,PID,NAME | /system/bin/sed -n 's/^[[:space:]]*" + uid +
				"[[:space:]][[:space:]]*\\([0-9][0-9]*\\)[[:space:]][[:space:]]*" +
				process.replace(".", "[.]") +
				"[[:space:]]*$/\\1/p' | /system/bin/head -n 1)");
		var line = results.poll(3, TimeUnit.SECONDS);
		if (line == null || !line.startsWith("lc:pid:")) return -1;
		// 0 means not running, while -1 means no usable reply arrived within three seconds.
		if (line.equals("lc:pid:")) return 0;
		try {
			return Integer.parseInt(line.substring(7));
		} catch (NumberFormatException err) {
			return -1;
		}
	}

	boolean run(Activity current, int user, PrintWriter shell, BlockingQueue<String> results,
				int oldPid) throws InterruptedException {
		if (user < 0) return false;
		if (initializer != null) {
			shell.println("/system/bin/timeout 8 /system/bin/content gettype --user " + user +
					" --uri content://" + initializer +
					" >/dev/null 2>&1; echo lc:sent");
			// The 10-second poll outlasts the 8-second command timeout, so a reply is expected
			// even when the provider call hangs.
			if (!"lc:sent".equals(results.poll(10, TimeUnit.SECONDS))) return false;
		} else if (behind == null) {
			shell.println("/system/bin/am broadcast --user " + user + " --include-stopped-packages" +
					" --receiver-foreground -a " + ACTION +
					" -n " + pkg + "/" + RECEIVER +
					" >/dev/null 2>&1; echo lc:sent");
			if (!"lc:sent".equals(results.poll(12, TimeUnit.SECONDS))) return false;
		} else {
			// Waits up to 15 × 50 ms = 750 ms for window focus, which launchBehind requires.
			for (int i = 0; i < 15 && !current.hasWindowFocus(); i++)
				Thread.sleep(50);
			var future = new FutureTask<>(() -> launchBehind(current));
			current.runOnUiThread(future);
			boolean started;
			try {
				started = Boolean.TRUE.equals(future.get(2, TimeUnit.SECONDS));
			} catch (ExecutionException | TimeoutException err) {
				// Cancelling without interrupt stops the task from running later if the UI thread
				// had not reached it yet.
				future.cancel(false);
				return false;
			}
			if (!started) return false;
		}
		// Restart counts as done once the same new pid is seen twice in a row.
		int previous = 0;
		// Up to 12 polls 300 ms apart. With oldPid 100, readings 0, 250, 250 return true on the
		// third poll; a reading equal to oldPid never counts.
		for (int i = 0; i < 12; i++) {
			Thread.sleep(300);
			int pid = currentPid(shell, results);
			// A failed pid query ends the attempt at once.
			if (pid < 0) return false;
			if (pid > 0 && pid != oldPid && pid == previous) return true;
			previous = pid;
		}
		return false;
	}
}
