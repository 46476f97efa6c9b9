/*
 * Chooses which launcher entry the app shows by enabling one activity alias and disabling the rest
 * through the package manager. visible() lists the aliases that currently resolve for the launcher
 * intent. refresh() and setHidden() pass that list and a chosen alias to replace(), which applies
 * the changes.
 */
package io.github.lp9258.linkchoice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

final class LauncherIcon {
  private final Context context;
  private final PackageManager pm;

  LauncherIcon(Context context) {
    this.context = context;
    pm = context.getPackageManager();
  }

  /**
   * Builds the alias name from the package name, an En suffix and the variant number, where 0 adds
   * nothing: variant 2 in English gives <package>.LauncherEn2, and variant 0 otherwise gives
   * <package>.Launcher.
   */
  private ComponentName alias(int variant, boolean english) {
    return new ComponentName(context, context.getPackageName()
        + ".Launcher" + (english ? "En" : "") + (variant == 0 ? "" : variant));
  }

  /**
   * Disabled components do not resolve, so only aliases enabled right now are listed; an empty
   * result means the app has no launcher entry.
   */
  private List<ComponentName> visible() {
    Intent query = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    List<ComponentName> out = new ArrayList<>();
    for (ResolveInfo r : pm.queryIntentActivities(query, 0)) {
      String name = r.activityInfo.name;
      if (name.startsWith(context.getPackageName() + ".Launcher")) out.add(new ComponentName(context, name));
    }
    return out;
  }

  boolean hidden() {
    return visible().isEmpty();
  }

  /**
   * Does nothing while no entry is shown, so changing the variant or language never brings back a
   * hidden icon.
   */
  void refresh(int variant, boolean english) {
    List<ComponentName> visible = visible();
    if (!visible.isEmpty()) replace(visible, alias(variant, english));
  }

  void setHidden(boolean value, int variant, boolean english) {
    replace(visible(), value ? null : alias(variant, english));
  }

  private void replace(List<ComponentName> visible, ComponentName enabled) {
    // An alias that is already enabled is left alone and dropped from the list to disable; if
    // nothing then remains to change, no call is made.
    if (enabled != null && visible.remove(enabled)) enabled = null;
    if (enabled == null && visible.isEmpty()) return;
    // From API 33 all changes go in one batch call; before that, the chosen alias is enabled
    // before the others are disabled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      List<PackageManager.ComponentEnabledSetting> settings = new ArrayList<>();
      if (enabled != null) settings.add(new PackageManager.ComponentEnabledSetting(enabled,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP));
      for (ComponentName c : visible) settings.add(new PackageManager.ComponentEnabledSetting(c,
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP));
      pm.setComponentEnabledSettings(settings);
    } else {
      if (enabled != null) pm.setComponentEnabledSetting(enabled,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      for (ComponentName c : visible) pm.setComponentEnabledSetting(c,
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
  }
}
