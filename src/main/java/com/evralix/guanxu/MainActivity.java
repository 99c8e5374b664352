/*
 * Hosts the Flutter UI and serves two method channels: one reports and opens exact-alarm
 * permission settings, the other starts an update download through UpdateManager. Configuring the
 * engine registers WatchSyncBridge and both channel handlers on the same messenger, and engine
 * cleanup unregisters the bridge. The static appVisible flag is true between onStart and onStop. A
 * pending install is retried on every start, on receipt of INSTALL_ACTION and after the
 * install-permission screen returns; the download-permission screen leads to resumeDownload.
 */
package com.evralix.guanxu;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import app.update.UpdateManager;
import app.update.WatchSyncBridge;

public class MainActivity extends FlutterActivity {
    public static final String NOTIFICATION_CHANNEL = "app.notification";
    public static final String UPDATE_CHANNEL = "app.update";
    public static final String INSTALL_ACTION = "com.evralix.guanxu.action.INSTALL_DOWNLOADED_UPDATE";
    public static final int REQUEST_CODE_INSTALL_PERMISSION = 3101;
    public static final int REQUEST_CODE_DOWNLOAD_PERMISSION = 3102;
    /**
     * Written in onStart and onStop; volatile so a read on any thread sees the latest write.
     */
    public static volatile boolean appVisible;

    public static boolean isAppVisible() {
        return appVisible;
    }

    public final boolean hasExactAlarmPermission() {
        // canScheduleExactAlarms exists only from Android 12 (S), so older versions are reported
        // as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // A null AlarmManager yields false instead of a NullPointerException.
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    @Override
    public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // Undoes the register call made in configureFlutterEngine before the engine is torn down.
        WatchSyncBridge.unregister();
        super.cleanUpFlutterEngine(flutterEngine);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Both handlers are method references on this activity, so channel calls from Dart run
        // against this instance.
        WatchSyncBridge.register(this, flutterEngine.getDartExecutor().getBinaryMessenger());
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), NOTIFICATION_CHANNEL)
                .setMethodCallHandler(this::handleMethodCall);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), UPDATE_CHANNEL)
                .setMethodCallHandler(this::handleDownloadCall);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers a cold start by INSTALL_ACTION; onNewIntent covers the case where the activity is
        // already running.
        handleUpdateIntent(getIntent());
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return the new intent rather than the launch intent.
        setIntent(intent);
        handleUpdateIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        appVisible = true;
        // Any pending install is retried each time the activity becomes visible; the returned
        // status is ignored here.
        UpdateManager.resumePendingInstall(this);
    }

    @Override
    public void onStop() {
        appVisible = false;
        super.onStop();
    }

    public final void handleUpdateIntent(Intent intent) {
        if (intent == null || !INSTALL_ACTION.equals(intent.getAction())) {
            return;
        }
        // Clearing the action makes a later pass of this same Intent object, such as one obtained
        // through getIntent, stop at the first check.
        intent.setAction(null);
        String status = UpdateManager.resumePendingInstall(this);
        // Only the "missing" status shows a toast; every other status is silent.
        if ("missing".equals(status)) {
            Toast.makeText(this, "更新包不存在或校验失败，请重新下载", Toast.LENGTH_LONG).show();
        }
    }

    public final void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // Unknown method names answer notImplemented, which the Dart side receives as a
        // missing-plugin error.
        switch (call.method) {
            case "canScheduleExactAlarms":
                result.success(hasExactAlarmPermission());
                break;
            case "openExactAlarmSettings":
                openExactAlarmSettings();
                // true only means the settings screen was launched, not that the permission was
                // granted.
                result.success(true);
                break;
            default:
                result.notImplemented();
        }
    }

    public final void handleDownloadCall(MethodCall call, MethodChannel.Result result) {
        if (!"startDownload".equals(call.method)) {
            result.notImplemented();
            return;
        }
        // Arguments are null when absent and are passed on unchecked; any validation is left to
        // requestUpdate.
        String url = call.argument("url");
        String version = call.argument("version");
        String title = call.argument("title");
        try {
            Map<String, Object> update = UpdateManager.requestUpdate(this, url, version, title);
            // On "ready" the install is attempted at once; the map is returned to Dart whatever
            // the status.
            if ("ready".equals(update.get("status"))) {
                UpdateManager.tryInstall(this);
            }
            result.success(update);
        } catch (IllegalArgumentException ex) {
            result.error("INVALID_UPDATE_URL", ex.getMessage(), null);
        } catch (RuntimeException ex) {
            result.error("UPDATE_DOWNLOAD_FAILED", "无法启动更新包下载，请稍后重试", null);
        }
    }

    public final void openExactAlarmSettings() {
        Intent intent;
        // Android 12 and later have a dedicated exact-alarm screen; older versions fall back to
        // the app's details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName()));
        } else {
            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
        }
        // NEW_TASK lets the settings screen start as a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public final void resumeDownload() {
        // Returns before any download is resumed when package installs are not allowed.
        if (!UpdateManager.canInstallPackages(this)) {
            Toast.makeText(this, "需要允许安装未知应用后才能下载更新", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Map<String, Object> download = UpdateManager.resumePendingDownload(this);
            // String.valueOf turns a missing status into "null", which falls through to the final
            // else.
            String status = String.valueOf(download.get("status"));
            if ("ready".equals(status)) {
                UpdateManager.tryInstall(this);
            } else if ("downloading".equals(status)) {
                Toast.makeText(this, "更新包正在后台下载", Toast.LENGTH_LONG).show();
            } else if ("started".equals(status)) {
                Toast.makeText(this, "已开始后台下载，完成后将打开安装界面", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "更新请求已失效，请重新操作", Toast.LENGTH_LONG).show();
            }
        } catch (RuntimeException ex) {
            Toast.makeText(this, "无法启动更新包下载，请稍后重试", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; each branch checks the permission state directly, with
        // resumeDownload doing its own check.
        if (requestCode == REQUEST_CODE_DOWNLOAD_PERMISSION) {
            resumeDownload();
        } else if (requestCode == REQUEST_CODE_INSTALL_PERMISSION) {
            if (UpdateManager.canInstallPackages(this)) {
                UpdateManager.resumePendingInstall(this);
            } else {
                Toast.makeText(this, "需要允许安装未知应用后才能完成更新", Toast.LENGTH_LONG).show();
            }
        }
    }
}
