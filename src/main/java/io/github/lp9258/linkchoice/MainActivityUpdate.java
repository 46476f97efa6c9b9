/*
 * Captures one MainActivity and its status views so that MainActivity.updateViews can be handed
 * around as a Runnable. Each run passes the same references, in the constructor's order, with
 * nothing recomputed.
 */
package io.github.lp9258.linkchoice;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** Runs MainActivity.updateViews with the captured views. */
final class MainActivityUpdate implements Runnable {
    private final MainActivity activity;
    private final TextView[] verification;
    private final ImageView moduleStatusLight;
    private final TextView moduleTitle, moduleDetail;
    private final View healthNotice;
    private final TextView version;

    MainActivityUpdate(MainActivity activity, TextView[] verification,
            ImageView moduleStatusLight, TextView moduleTitle, TextView moduleDetail,
            View healthNotice, TextView version) {
        this.activity = activity;
        this.verification = verification;
        this.moduleStatusLight = moduleStatusLight;
        this.moduleTitle = moduleTitle;
        this.moduleDetail = moduleDetail;
        this.healthNotice = healthNotice;
        this.version = version;
    }

    @Override
    public void run() {
        // The arguments match the parameter order of updateViews, so adding a view means changing
        // both signatures.
        MainActivity.updateViews(activity, verification, moduleStatusLight, moduleTitle,
            moduleDetail, healthNotice, version);
    }
}
