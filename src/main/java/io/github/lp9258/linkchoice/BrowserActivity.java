/*
 * Opens web links in the browser that handles their scheme by default, and for the SHORT action
 * reopens an allowed link in the app it came from. defaultBrowser resolves a dummy URL to find the
 * browser and openSelected starts the chosen intent. onCreate reports cancelled and finishes
 * unless a short link passes the package, grant and rule checks, in which case AppRoute opens the
 * app and the activity finishes from its callback.
 */
package io.github.lp9258.linkchoice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public final class BrowserActivity extends Activity {
	static final String PACKAGE = "io.github.lp9258.linkchoice";
	static final String SHORT = PACKAGE + ".SHORT";

	private static Intent view(Uri uri) {
		return new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	static Intent defaultBrowser(Context context, Uri uri) {
		var defaultIntent = view(uri);
		// A host under the reserved .invalid domain matches no app's link filter, so only
		// browser-like handlers can resolve it.
		var probe = view(Uri.parse(uri.getScheme() + "://browser-check.invalid/"));
		var resolved = context.getPackageManager()
			.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
		// Without one exported, real match, the probe becomes the selector so the system picks a
		// handler as for a plain browser link.
		if (resolved == null || resolved.activityInfo == null ||
			!resolved.activityInfo.exported || resolved.match == 0) {
			defaultIntent.setSelector(probe);
			return defaultIntent;
		}
		return defaultIntent.setComponent(new ComponentName(resolved.activityInfo.packageName,
			resolved.activityInfo.name));
	}

	static void openDefault(Activity activity, Uri uri) {
		openSelected(activity, defaultBrowser(activity, uri));
	}

	static void openSelected(Activity activity, Intent intent) {
		// Inside QQ, start through a one-shot PendingIntent, falling back to a direct start.
		if ("com.tencent.mobileqq".equals(activity.getPackageName())) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			var pending = PendingIntent.getActivity(activity, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			try {
				pending.send();
			} catch (PendingIntent.CanceledException err) {
				activity.startActivity(intent);
			}
			return;
		}
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// Cancelled is the result for every path that finishes early.
		setResult(RESULT_CANCELED);
		var uri = WebRoute.webUri(getIntent().getDataString());
		if (SHORT.equals(getIntent().getAction()) && uri != null) {
			var originalPkg = getIntent().getStringExtra("pkg");
			if (NativeLinks.shortLink(originalPkg, uri) &&
				IslandReceiver.consume(getIntent().getStringExtra("grant"), originalPkg)) {
				var rule = RuleBook.match(RuleBook.local(this), uri.toString(), uri, true);
				// The matching rule must point back to the same app the link came from.
				if (rule != null && originalPkg.equals(rule.pkg)) {
					var app = AppRoute.find(this, uri.toString(), uri, rule);
					if (app != null) {
						app.open(this, true, ok -> finish());
						return;
					}
				}
			}
		}
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes only when AppRoute.cancelPending returns true.
		if (AppRoute.cancelPending(this))
			finish();
	}
}
