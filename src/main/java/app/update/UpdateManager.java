/*
 * Downloads an APK update with the system DownloadManager into the app's external downloads
 * directory, checks it, and hands it to the package installer. A downloaded APK is accepted only
 * if it has the same package name, a strictly higher version code and a shared signing
 * certificate. All state lives in one private SharedPreferences file: the tracked download id, URL
 * and version, a pending request saved while install permission is missing, and a ready-to-install
 * flag. The usual path is requestUpdate or resumePendingDownload, then startDownload, then
 * onDownloadComplete, which marks the APK ready and notifies. After that, tryInstall or
 * resumePendingInstall calls installApk. cleanupDownload wipes the whole preferences file.
 */
package app.update;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.evralix.guanxu.MainActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class UpdateManager {
    public static final String PREFS_NAME = "app_update_download";
    public static final String KEY_DOWNLOAD_ID = "download_id";
    public static final String KEY_DOWNLOAD_URL = "download_url";
    public static final String KEY_TARGET_VERSION = "target_version";
    /**
     * The three KEY_PENDING_* entries hold a request saved while waiting for the user to allow
     * package installs; resumePendingDownload reads them.
     */
    public static final String KEY_PENDING_URL = "pending_download_url";
    public static final String KEY_PENDING_VERSION = "pending_target_version";
    public static final String KEY_PENDING_TITLE = "pending_download_title";
    /**
     * Set once a valid APK is on disk and cleared just before the installer is launched, so a
     * later resumePendingInstall does not open it twice.
     */
    public static final String KEY_READY_TO_INSTALL = "ready_to_install";
    public static final String UPDATES_DIR = "updates";
    public static final String APK_FILE_NAME = "guanxu-update.apk";
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    public static final String FILE_PROVIDER_SUFFIX = ".update.fileprovider";
    public static final String CHANNEL_ID = "app_update";
    /**
     * Notification ids also serve as PendingIntent request codes in showNotification, which keeps
     * the ready and failed intents distinct.
     */
    public static final int NOTIFICATION_ID_READY = 21001;
    public static final int NOTIFICATION_ID_FAILED = 21002;

    /**
     * parseUpdateUri runs first, so an invalid URL throws IllegalArgumentException before anything
     * is saved. Without install permission, the trimmed request is stored and {status
     * "permission", downloadId -1} is returned. Otherwise any stale pending request is cleared
     * before the download starts.
     */
    public static synchronized Map<String, Object> requestUpdate(
        Activity activity,
        String downloadUrl,
        String targetVersion,
        String downloadTitle
    ) {
        Uri uri = parseUpdateUri(downloadUrl);
        if (!canInstallPackages(activity)) {
            getPrefs(activity).edit()
                .putString(KEY_PENDING_URL, uri.toString())
                .putString(KEY_PENDING_VERSION, targetVersion == null ? "" : targetVersion.trim())
                .putString(KEY_PENDING_TITLE, downloadTitle == null ? "" : downloadTitle.trim())
                .apply();
            // A separate request code keeps this activity result distinct from the install-time
            // request in tryInstall.
            openInstallPermissionSettings(activity, MainActivity.REQUEST_CODE_DOWNLOAD_PERMISSION);
            return buildResult("permission", -1L);
        }
        clearPendingDownload(activity);
        return startDownload(activity, uri.toString(), targetVersion, downloadTitle);
    }

    /**
     * Returns "missing" when no request was saved and "permission" while permission is still
     * absent. The pending keys are cleared only after startDownload returns, so if it throws they
     * remain for another attempt.
     */
    public static synchronized Map<String, Object> resumePendingDownload(Activity activity) {
        SharedPreferences preferences = getPrefs(activity);
        String url = preferences.getString(KEY_PENDING_URL, "");
        if (url == null || url.isEmpty()) {
            return buildResult("missing", -1L);
        }
        if (!canInstallPackages(activity)) {
            return buildResult("permission", -1L);
        }
        Map<String, Object> result = startDownload(
            activity,
            url,
            preferences.getString(KEY_PENDING_VERSION, ""),
            preferences.getString(KEY_PENDING_TITLE, "")
        );
        clearPendingDownload(activity);
        return result;
    }

    /**
     * Returns "none" unless onDownloadComplete or startDownload marked an APK ready; otherwise
     * returns whatever tryInstall returns.
     */
    public static String resumePendingInstall(Activity activity) {
        if (!getPrefs(activity).getBoolean(KEY_READY_TO_INSTALL, false)) {
            return "none";
        }
        return tryInstall(activity);
    }

    /**
     * Returns "missing", "permission" or "opened". An invalid APK triggers cleanupDownload, which
     * also drops the ready flag. On "permission" the flag is kept, so a later resumePendingInstall
     * can retry after the settings screen returns.
     */
    public static String tryInstall(Activity activity) {
        if (!isDownloadedApkValid(activity)) {
            cleanupDownload(activity, getPrefs(activity).getLong(KEY_DOWNLOAD_ID, -1L));
            return "missing";
        }
        cancelNotification(activity, NOTIFICATION_ID_READY);
        if (!canInstallPackages(activity)) {
            openInstallPermissionSettings(activity, MainActivity.REQUEST_CODE_INSTALL_PERMISSION);
            return "permission";
        }
        clearReadyFlag(activity);
        installApk(activity);
        return "opened";
    }

    /**
     * Ignores negative ids and any id other than the tracked one, so unrelated downloads are
     * ignored. A failed status or an APK that fails validation cleans up and posts the failure
     * notification. Success marks the APK ready and posts a tappable notification. The installer
     * is opened right away only if permission is held and the main activity is visible.
     */
    public static void onDownloadComplete(Context context, long completedId) {
        long trackedId = getPrefs(context).getLong(KEY_DOWNLOAD_ID, -1L);
        if (completedId < 0 || completedId != trackedId) {
            return;
        }

        if (queryDownloadStatus(context, completedId) != DownloadManager.STATUS_SUCCESSFUL) {
            cleanupDownload(context, completedId);
            showNotification(
                context,
                NOTIFICATION_ID_FAILED,
                "更新包下载失败",
                "请返回应用后重新尝试升级",
                false
            );
            return;
        }
        if (!isDownloadedApkValid(context)) {
            cleanupDownload(context, completedId);
            showNotification(
                context,
                NOTIFICATION_ID_FAILED,
                "更新包校验失败",
                "下载地址不是有效的观序安装包，请稍后重试",
                false
            );
            return;
        }

        markReadyToInstall(context);
        showNotification(context, NOTIFICATION_ID_READY, "更新包已下载", "点击继续安装新版本", true);
        if (canInstallPackages(context) && MainActivity.isAppVisible()) {
            clearReadyFlag(context);
            installApk(context);
        }
    }

    /**
     * Below API 26 there is no per-app install permission, so this returns true.
     */
    public static boolean canInstallPackages(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Called only with the class lock held, so two requests cannot enqueue at once. When a version
     * is given, "same target" compares versions: "2.1" matches a stored "2.1" even if the URL
     * changed. Without a version it compares URLs. For the same target, a pending, running or
     * paused download returns "downloading" with the old id, and a successful, valid one returns
     * "ready". Every other case removes the old download and clears all stored state before
     * enqueuing a new one.
     */
    public static synchronized Map<String, Object> startDownload(
        Context context,
        String downloadUrl,
        String targetVersion,
        String downloadTitle
    ) {
        Uri uri = parseUpdateUri(downloadUrl);
        String normalizedVersion = targetVersion == null ? "" : targetVersion.trim();
        SharedPreferences preferences = getPrefs(context);

        long lastDownloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L);
        String lastUrl = preferences.getString(KEY_DOWNLOAD_URL, "");
        String lastVersion = preferences.getString(KEY_TARGET_VERSION, "");
        boolean sameTarget = normalizedVersion.isEmpty()
            ? uri.toString().equals(lastUrl)
            : normalizedVersion.equals(lastVersion);
        if (lastDownloadId >= 0 && sameTarget) {
            int status = queryDownloadStatus(context, lastDownloadId);
            if (status == DownloadManager.STATUS_PENDING
                || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED) {
                return buildResult("downloading", lastDownloadId);
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL && isDownloadedApkValid(context)) {
                markReadyToInstall(context);
                return buildResult("ready", lastDownloadId);
            }
        }

        // Also runs when lastDownloadId is -1; it then skips DownloadManager and still deletes any
        // leftover APK and clears the preferences.
        cleanupDownload(context, lastDownloadId);

        File apkFile = getApkFile(context);
        File parentDir = apkFile.getParentFile();
        // getApkFile throws IllegalStateException when external storage is unavailable. A missing
        // updates directory that cannot be created throws here.
        if (parentDir == null || (!parentDir.exists() && !parentDir.mkdirs())) {
            throw new IllegalStateException("无法创建更新包目录");
        }

        // This destination resolves to the same path that getApkFile returns, which is how
        // validation and install find the file later.
        DownloadManager.Request request = new DownloadManager.Request(uri)
            .setMimeType(APK_MIME_TYPE)
            .setTitle(resolveTitle(downloadTitle, normalizedVersion))
            .setDescription("正在后台下载更新包")
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                UPDATES_DIR + "/" + APK_FILE_NAME
            );
        // The id, URL and normalized version are recorded only after enqueue succeeds. Together
        // they are what startDownload and onDownloadComplete compare against.
        long downloadId = getDownloadManager(context).enqueue(request);
        preferences.edit()
            .putLong(KEY_DOWNLOAD_ID, downloadId)
            .putString(KEY_DOWNLOAD_URL, uri.toString())
            .putString(KEY_TARGET_VERSION, normalizedVersion)
            .apply();
        return buildResult("started", downloadId);
    }

    public static void installApk(Context context) {
        File apkFile = getApkFile(context);
        // The authority is the package name plus FILE_PROVIDER_SUFFIX and must match a
        // FileProvider declared for this path, or getUriForFile throws IllegalArgumentException.
        Uri apkUri = FileProvider.getUriForFile(
            context,
            context.getPackageName() + FILE_PROVIDER_SUFFIX,
            apkFile
        );
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the one
        // onDownloadComplete receives.
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(apkUri, APK_MIME_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Putting the URI in ClipData as well makes the read grant cover it for the receiving
        // installer activity.
        intent.setClipData(ClipData.newRawUri("update_apk", apkUri));
        context.startActivity(intent);
    }

    /**
     * Returns false when storage is unavailable, the file is missing or empty, the archive cannot
     * be parsed, the package name differs, or the installed package is not found. It also returns
     * false unless the version code is strictly higher (42 against an installed 42 fails) and at
     * least one signing certificate matches.
     */
    public static boolean isDownloadedApkValid(Context context) {
        File apkFile;
        try {
            apkFile = getApkFile(context);
        } catch (IllegalStateException ignored) {
            return false;
        }
        if (!apkFile.isFile() || apkFile.length() == 0) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo archivePackage = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
        if (archivePackage == null || !context.getPackageName().equals(archivePackage.packageName)) {
            return false;
        }
        try {
            PackageInfo installedPackage = pm.getPackageInfo(context.getPackageName(), flags);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (archivePackage.signingInfo == null || installedPackage.signingInfo == null) {
                    return false;
                }
                // With one signer, the certificate history also includes past rotated
                // certificates, so an APK signed with a rotated key still matches. With multiple
                // signers, the current signers are used.
                Signature[] archiveSignatures = archivePackage.signingInfo.hasMultipleSigners()
                    ? archivePackage.signingInfo.getApkContentsSigners()
                    : archivePackage.signingInfo.getSigningCertificateHistory();
                Signature[] installedSignatures = installedPackage.signingInfo.hasMultipleSigners()
                    ? installedPackage.signingInfo.getApkContentsSigners()
                    : installedPackage.signingInfo.getSigningCertificateHistory();
                return archivePackage.getLongVersionCode() > installedPackage.getLongVersionCode()
                    && signaturesMatch(archiveSignatures, installedSignatures);
            }
            //noinspection deprecation
            return archivePackage.versionCode > installedPackage.versionCode
                && signaturesMatch(archivePackage.signatures, installedPackage.signatures);
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Returns true when any single certificate appears in both arrays, and false for null or empty
     * input.
     */
    public static boolean signaturesMatch(Signature[] archiveSignatures, Signature[] installedSignatures) {
        if (archiveSignatures == null || installedSignatures == null
            || archiveSignatures.length == 0 || installedSignatures.length == 0) {
            return false;
        }
        for (Signature archiveSignature : archiveSignatures) {
            for (Signature installedSignature : installedSignatures) {
                if (archiveSignature.equals(installedSignature)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns -1 for a negative id, an id with no row, a missing status column, or any runtime
     * failure. This includes getDownloadManager's IllegalStateException, which the catch covers
     * because it is thrown while opening the resource. -1 matches none of the statuses callers
     * test for.
     */
    public static int queryDownloadStatus(Context context, long downloadId) {
        if (downloadId < 0) {
            return -1;
        }
        DownloadManager.Query query = new DownloadManager.Query()
            .setFilterById(downloadId);
        try (Cursor cursor = getDownloadManager(context).query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return -1;
            }
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            return statusIndex >= 0 ? cursor.getInt(statusIndex) : -1;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    public static Uri parseUpdateUri(String downloadUrl) {
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("暂未配置 Android 更新地址");
        }
        Uri uri = Uri.parse(downloadUrl.trim());
        String scheme = uri.getScheme();
        if (scheme == null
            || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
            || uri.getHost() == null) {
            throw new IllegalArgumentException("Android 更新地址必须是可直接下载的 HTTP(S) APK 链接");
        }
        return uri;
    }

    public static void clearPendingDownload(Context context) {
        getPrefs(context).edit()
            .remove(KEY_PENDING_URL)
            .remove(KEY_PENDING_VERSION)
            .remove(KEY_PENDING_TITLE)
            .apply();
    }

    /**
     * Removes the download from DownloadManager and deletes the local APK, ignoring failures in
     * both. It then clears the entire preferences file, including the pending request and the
     * ready flag.
     */
    public static void cleanupDownload(Context context, long downloadId) {
        if (downloadId >= 0) {
            try {
                getDownloadManager(context).remove(downloadId);
            } catch (RuntimeException ignored) {
            }
        }
        try {
            File apkFile = getApkFile(context);
            if (apkFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                apkFile.delete();
            }
        } catch (IllegalStateException ignored) {
        }
        getPrefs(context).edit().clear().apply();
    }

    public static void markReadyToInstall(Context context) {
        getPrefs(context).edit()
            .putBoolean(KEY_READY_TO_INSTALL, true)
            .apply();
    }

    public static void clearReadyFlag(Context context) {
        getPrefs(context).edit()
            .remove(KEY_READY_TO_INSTALL)
            .apply();
    }

    /**
     * Every entry point reads and writes the same private file through this method. apply updates
     * the in-memory copy immediately, so a later call sees the change.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static DownloadManager getDownloadManager(Context context) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            throw new IllegalStateException("系统下载服务不可用");
        }
        return downloadManager;
    }

    /**
     * Throws IllegalStateException when external storage is unavailable. isDownloadedApkValid and
     * cleanupDownload catch it.
     */
    public static File getApkFile(Context context) {
        File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (externalDir == null) {
            throw new IllegalStateException("设备存储不可用");
        }
        return new File(new File(externalDir, UPDATES_DIR), APK_FILE_NAME);
    }

    /**
     * Only reached when canInstallPackages is false, which requires API 26+, where this settings
     * action exists. The "package:" URI opens the screen for this app. The result comes back to
     * the activity with the given request code.
     */
    public static void openInstallPermissionSettings(Activity activity, int requestCode) {
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName())
        );
        activity.startActivityForResult(intent, requestCode);
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    /**
     * The tap intent reuses an existing MainActivity through SINGLE_TOP and CLEAR_TOP.
     * INSTALL_ACTION is set only for the ready notification. On API 33+ without POST_NOTIFICATIONS
     * the method returns without posting, and a SecurityException at notify is swallowed.
     */
    public static void showNotification(Context context, int notificationId, String title,
                                        String content, boolean openInstall) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "应用更新",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("更新包下载和安装状态");
            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (openInstall) {
            intent.setAction(MainActivity.INSTALL_ACTION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Using the notification id as the request code keeps the two notifications'
        // PendingIntents separate. FLAG_IMMUTABLE is mandatory on API 31+.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        try {
            //noinspection MissingPermission
            manager.notify(notificationId, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Status is one of "permission", "missing", "downloading", "ready" or "started". downloadId is
     * boxed as a Long and is -1 when there is no download.
     */
    public static Map<String, Object> buildResult(String status, long downloadId) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("downloadId", downloadId);
        return result;
    }

    /**
     * Falls back to a default title when the given one is blank and appends a non-empty version
     * after a space. For example, title "  New " with version "" gives "New", and a null title
     * with version "1.2" gives the default plus " 1.2".
     */
    public static String resolveTitle(String title, String targetVersion) {
        String normalizedTitle = title == null || title.trim().isEmpty()
            ? "观序版本更新"
            : title.trim();
        return targetVersion.isEmpty()
            ? normalizedTitle
            : normalizedTitle + " " + targetVersion;
    }
}
