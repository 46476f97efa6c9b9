/*
 * Stops apps through a root shell so they load the module again on their next start. preview reads
 * the LSPosed scope, filters it to launchable, enabled non-system apps other than the default home
 * and keyboard, and asks the page to confirm. restart checks one package and, after a dialog,
 * stops it and starts it again in the background through a BackgroundRestart plan. Both paths end
 * in execute, which opens a su shell on a worker thread, checks that it runs as uid 0, stops each
 * approved package with am force-stop and reads tagged replies from a queue. The busy flag turns
 * away new requests while a run is in progress, and results come back as dialogs, toasts and the
 * resample callback.
 */
package io.github.lp9258.linkchoice;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class ScopeRefresh {
    private final MainActivity page;
    /**
     * Run on the UI thread after a run that ends without a message, so the page can update what it
     * shows.
     */
    private final Runnable resample;
    /**
     * Set at the start of execute and cleared only in the callback posted back to the UI thread;
     * preview, restart and execute return at once while it is true.
     */
    private boolean busy;

    ScopeRefresh(MainActivity page, Runnable resample) {
        this.page = page;
        this.resample = resample;
    }

    /**
     * Hands a copy of the current scope to confirm; a null service or a failing getScope only
     * shows a dialog.
     */
    void preview() {
        if (busy) return;
        if (ModuleApp.service == null) {
            message(RuleBook.t("刷新未完成", "Refresh unavailable"),
                    RuleBook.t("请先连接 LSPosed", "Connect to LSPosed first"));
            return;
        }
        try {
            confirm(new ArrayList<>(ModuleApp.service.getScope()));
        } catch (RuntimeException ignored) {
            message("LSPosed", RuleBook.t(
                    "无法读取当前作用域",
                    "Could not read scope"));
        }
    }

    /**
     * The package must pass eligible and have a plan whose supportedWindow accepts the page,
     * otherwise a dialog explains why and nothing is stopped.
     */
    void restart(String pkg, String label) {
        if (busy) return;
        List<String> targets = eligible(Collections.singletonList(pkg));
        if (targets.isEmpty()) {
            message(RuleBook.t("无法重启", "Cannot restart"),
                    RuleBook.t("仅支持可启动的普通应用，桌面、输入法和系统组件除外。",
                            "Only launchable user apps can be restarted. Home, keyboards and system components are excluded."));
            return;
        }
        BackgroundRestart plan = BackgroundRestart.plan(page.getPackageManager(), pkg);
        if (plan == null || !plan.supportedWindow(page)) {
            message(RuleBook.t("无法后台重启", "Background restart unavailable"), unsupported());
            return;
        }
        // The dialog keeps the checked single-item list; execute runs eligible on it again after
        // root is confirmed.
        page.styleDialog(new AlertDialog.Builder(page)
                .setTitle(RuleBook.t("后台重启 ", "Restart in background \u00b7 ") + label + "?")
                .setMessage(RuleBook.t("将使用 Root 停止应用并在后台重新启动。请先保存未完成的内容。",
                        "Root will stop the app and restart it in the background. "
                                + "Save unfinished work first."))
                .setNegativeButton(RuleBook.t("取消", "Cancel"), null)
                .setPositiveButton(RuleBook.t("重启", "Restart"), (dialog, which) ->
                        execute(targets, true))
                .show());
    }

    private String unsupported() {
        return RuleBook.t("此应用不支持后台启动，未停止应用。",
                "This app does not support a background start. It was left running.");
    }

    /**
     * restart false stops every target, true stops and relaunches them. message keeps the first
     * problem and finished the packages whose force-stop printed lc:ok; both are read back on the
     * UI thread.
     */
    private void execute(List<String> targets, boolean restart) {
        if (busy) return;
        busy = true;
        Toast.makeText(page, restart
                ? RuleBook.t("正在后台重启…", "Restarting in the background…")
                : RuleBook.t("正在停止已确认的应用…", "Stopping selected apps…"),
                Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            List<String> finished = new ArrayList<>();
            String message = null;
            try {
                // One root shell serves every command of this run; stderr is merged so the reader
                // sees all output lines.
                Process process = new ProcessBuilder("su", "-c", "/system/bin/sh")
                        .redirectErrorStream(true).start();
                LinkedBlockingQueue<String> responses = new LinkedBlockingQueue<>();
                // Forwards only tagged shell replies; "lc:eof" marks the end of output
                Thread reader = new Thread(() -> {
                    try (BufferedReader input = new BufferedReader(
                            new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = input.readLine()) != null) {
                            if (line.startsWith("lc:")) responses.offer(line);
                        }
                    } catch (IOException ignored) {
                    } finally {
                        // Offered even after a read failure, so a waiting poll gets lc:eof at
                        // once, and that line matches none of the expected replies.
                        responses.offer("lc:eof");
                    }
                }, "LinkChoice root response");
                reader.start();
                try {
                    // Autoflush makes each println reach the shell at once, which the timed polls
                    // below depend on.
                    try (PrintWriter shell = new PrintWriter(process.getOutputStream(), true)) {
                        shell.println("echo lc:uid:$(/system/bin/id -u)");
                        // 90 seconds leaves time for the root manager's prompt. null means no
                        // reply; any other line, such as lc:eof from a refused su, counts as not
                        // root.
                        String uid = responses.poll(90, TimeUnit.SECONDS);
                        if (uid == null) {
                            message = RuleBook.t("等待 Root 授权超时。",
                                    "Root authorization timed out.");
                        } else if ("lc:uid:0".equals(uid)) {
                            // Eligibility is checked again because apps may have changed since the
                            // dialog. For a plain stop the list is also cut to the current scope,
                            // and a failing scope read empties it so nothing is stopped.
                            List<String> approved = eligible(targets);
                            if (!restart) try {
                                approved.retainAll(ModuleApp.service.getScope());
                            } catch (RuntimeException ignored) {
                                approved.clear();
                                message = RuleBook.t(
                                        "无法核对作用域，未执行停止操作。",
                                        "Could not verify scope. No apps stopped.");
                            }
                            // Set only when no earlier message exists, so the scope-read failure
                            // text is kept.
                            if (approved.isEmpty() && message == null) {
                                message = RuleBook.t("应用或作用域已改变，请重新确认。",
                                        "App or scope changed. Review the selection again.");
                            }
                            for (String item : approved) {
                                // Android user id of this app's uid
                                int userId = android.os.Process.myUid() / 100000;
                                // For a restart the plan is rebuilt and checked per package, and
                                // the loop ends at the first unsupported one before that app is
                                // stopped.
                                BackgroundRestart plan = restart
                                        ? BackgroundRestart.plan(page.getPackageManager(), item)
                                        : null;
                                if (restart && (plan == null || !plan.supportedWindow(page))) {
                                    message = unsupported();
                                    break;
                                }
                                // currentPid asks through the same shell before the stop; a
                                // negative result ends the loop without stopping the app.
                                int oldPid = plan == null ? 0
                                        : plan.currentPid(shell, responses);
                                if (oldPid < 0) {
                                    message = RuleBook.t(
                                            "无法核实应用进程，未停止应用。",
                                            "Could not check the running process. The app was left unchanged.");
                                    break;
                                }
                                // stopCommand checks the name before it is put into the shell
                                // line; the if/else turns the command's exit status into lc:ok or
                                // lc:error.
                                shell.println("if " + stopCommand(item, userId)
                                        + "; then echo lc:ok; else echo lc:error; fi");
                                // Example: lc:ok adds the item to finished and, for a restart,
                                // runs the plan; lc:error moves on to the next package; null after
                                // 12 seconds or any other line ends the loop with a message.
                                String result = responses.poll(12, TimeUnit.SECONDS);
                                if ("lc:ok".equals(result)) {
                                    finished.add(item);
                                    // run gets the old pid so it can start the app again; if it
                                    // fails, the package still counts as finished.
                                    if (plan != null && !plan.run(page, userId, shell, responses, oldPid)) {
                                        message = RuleBook.t(
                                                "已停止应用，但未能确认后台启动。请手动打开。",
                                                "App stopped. Background startup could not be confirmed. Please open it manually.");
                                    }
                                    continue;
                                }
                                if ("lc:error".equals(result)) continue;
                                message = RuleBook.t(
                                        "已授权，但系统停止命令未正常返回。",
                                        "Root granted, but the stop command did not complete.");
                                break;
                            }
                            // Reached with no message when every force-stop answered lc:error.
                            if (message == null && finished.isEmpty()) message = RuleBook.t(
                                    "已授权，但系统未能停止应用。",
                                    "Root granted, but Android could not stop the app.");
                        } else {
                            message = RuleBook.t(
                                    "未获得 Root 权限，请在 Root 管理器中检查授权。",
                                    "Root access was not granted. Check the root manager.");
                        }
                        // exit lets the shell end by itself; destroy below handles a shell that is
                        // still running.
                        shell.println("exit");
                    }
                } finally {
                    if (process.isAlive()) process.destroy();
                }
            } catch (IOException e) {
                message = RuleBook.t("无法启动 su，请检查 Root 环境。",
                        "Could not start su. Check root availability.");
            } catch (InterruptedException | RuntimeException e) {
                message = RuleBook.t("操作中断，请检查当前应用状态。",
                        "Operation interrupted. Check the app state.");
            }
            String finalMessage = message;
            page.runOnUiThread(() -> {
                // busy is cleared even when the page is gone, so the flag is never left set.
                busy = false;
                if (page.isFinishing() || page.isDestroyed()) return;
                if (finalMessage != null) {
                    message(RuleBook.t("操作未完成", "Action incomplete"),
                            finalMessage + (!restart && !finished.isEmpty()
                                    ? RuleBook.t(" 部分应用已停止。", " Some apps were stopped.")
                                    : ""));
                } else if (restart) {
                    resample.run();
                    Toast.makeText(page, RuleBook.t("已在后台重启", "Restarted in the background"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    resample.run();
                    // Example: 5 targets with 3 lc:ok replies gives "Stopped 3 apps. Skipped 2
                    // apps."; skipped also counts apps dropped by the second eligibility or scope
                    // check.
                    int skipped = targets.size() - finished.size();
                    message(RuleBook.t("刷新结果", "Refresh complete"),
                            RuleBook.t("已停止 ", "Stopped ") + finished.size()
                                    + RuleBook.t(" 个应用。", " apps. ")
                                    + (skipped > 0 ? RuleBook.t("另有 ", "Skipped ") + skipped
                                    + RuleBook.t(" 个未停止。", " apps. ") : "")
                                    + RuleBook.t("下次手动打开时将重新加载模块。",
                                            "Reopen apps to load the module."));
                }
            });
        }, "LinkChoice scope refresh").start();
    }

    /**
     * Accepts two or more dot-separated segments, each a letter followed by letters, digits or
     * underscores: com.example passes, while example and com..x fail. The one literal name below
     * is also rejected. Only such names reach stopCommand's shell line.
     */
    static boolean valid(String pkg) {
        return pkg.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")
                && !"io.github.lp9258.linkchoice".equals(pkg);
    }

    /**
     * Throws IllegalArgumentException for a negative user or a name that valid rejects. Example:
     * com.example.app with user 0 gives /system/bin/am force-stop --user 0 com.example.app.
     */
    static String stopCommand(String pkg, int userId) {
        if (userId < 0 || !valid(pkg)) throw new IllegalArgumentException();
        return "/system/bin/am force-stop --user " + userId + " " + pkg;
    }

    /**
     * Keeps input order and drops, in turn, the default keyboard's package, the default home
     * package, names valid rejects, duplicates and packages with no launch intent. Of the rest,
     * only enabled packages without FLAG_SYSTEM are kept; unknown packages are skipped.
     */
    private List<String> eligible(List<String> targets) {
        PackageManager packageManager = page.getPackageManager();
        android.content.pm.ResolveInfo home = packageManager.resolveActivity(
                new android.content.Intent(android.content.Intent.ACTION_MAIN)
                        .addCategory(android.content.Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        String method = Settings.Secure.getString(page.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        // The setting holds a flattened component name; if it is null or cannot be parsed, no
        // keyboard is excluded.
        android.content.ComponentName defaultInput = method == null
                ? null : android.content.ComponentName.unflattenFromString(method);
        List<String> result = new ArrayList<>();
        for (String item : targets) {
            if (defaultInput != null && item.equals(defaultInput.getPackageName())) continue;
            if (home != null && home.activityInfo != null
                    && item.equals(home.activityInfo.packageName)) continue;
            if (!valid(item) || result.contains(item) || packageManager
                    .getLaunchIntentForPackage(item) == null) continue;
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(item, 0);
                if (info.enabled && (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    result.add(item);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return result;
    }

    /**
     * The confirm callback checks the scope again. If nothing is left, it runs preview with a
     * fresh scope read instead of starting execute with an empty list.
     */
    private void confirm(List<String> targets) {
        List<String> eligible = eligible(targets);
        if (eligible.isEmpty()) {
            message(RuleBook.t("没有可刷新的应用", "No apps to refresh"),
                    RuleBook.t(
                            "请确认已启用模块并勾选作用域。仅处理当前用户的普通应用，跳过系统应用、桌面和输入法。",
                            "Choose source apps in LSPosed. System apps, the launcher and keyboard are excluded."));
            return;
        }
        page.confirmRefresh(eligible, () -> {
            try {
                eligible.retainAll(ModuleApp.service.getScope());
                if (eligible.isEmpty()) {
                    preview();
                    return;
                }
                execute(eligible, false);
            } catch (RuntimeException e) {
                message("LSPosed", RuleBook.t("无法核对作用域",
                        "Could not verify scope"));
            }
        });
    }

    private void message(String title, String body) {
        page.styleDialog(new AlertDialog.Builder(page).setTitle(title).setMessage(body)
                .setPositiveButton(RuleBook.t("知道了", "OK"), null).show());
    }
}
