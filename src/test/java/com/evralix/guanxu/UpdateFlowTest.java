/*
 * Robolectric tests of the in-app update path across UpdateManager, MainActivity and the download
 * receiver. setUp gives each test an installed app at version code 40 with a known signer, plus
 * notification and install permissions. Each test then drives DownloadManager statuses, completion
 * broadcasts and fake archive info to check the download answers, deduplication, permission
 * parking, validation, notifications and the opened installer. The ready flag and the tracked
 * download live in UpdateManager's preferences, which several tests inspect directly.
 */
package com.evralix.guanxu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.update.UpdateManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * An https URL with a host, which startDownload accepts.
     */
    private static final String URL = "https://example.com/guanxu.apk";
    /**
     * Hex form of the signature shared by the installed app and every archive meant to be valid;
     * 0d0e0f stands for a different signer.
     */
    private static final String SIGNER = "0a0b0c";

    private Application context;
    private DownloadManager downloadManager;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // FileProvider keeps each authority's roots for the process, but every test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The application context is shared with UpdateManager, so its preferences and the
        // DownloadManager shadow are what the assertions read.
        context = RuntimeEnvironment.getApplication();
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Starts each test with the app treated as not visible, so a finished download does not
        // open the installer unless a test sets this flag.
        MainActivity.appVisible = false;
        // Without this grant, posted notifications could not be read back by the notification
        // assertions.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Lets startDownload enqueue at once; the permission test turns this off to see the
        // request parked.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // Version code 40 is the baseline: an archive at 41 counts as newer, one at 40 does not.
        installed.setLongVersionCode(40);
        installed.signingInfo = signedBy(SIGNER);
    }

    @Test
    public void startDownloadEnqueuesTheRequestAndAnswersDownloadingForTheSameVersion() {
        // The activity has to be set up so its update channel handler is registered on the
        // messenger.
        BinaryMessenger messenger = Reply.messengerOf(Robolectric.buildActivity(MainActivity.class).setup().get());

        // The channel answer is a map holding a status and, when started, the DownloadManager id.
        Map<?, ?> answer = (Map<?, ?>) startDownload(messenger, URL).value;
        assertEquals("started", answer.get("status"));
        DownloadManager.Request request = shadowOf(downloadManager).getRequest((Long) answer.get("downloadId"));
        assertEquals(URL, shadowOf(request).getUri().toString());
        // The title is the title argument, a space and the version argument: the title text
        // followed by "2.1".
        assertEquals("观序更新 2.1", shadowOf(request).getTitle().toString());
        // The download is written straight to the file that UpdateManager later validates and
        // installs.
        assertEquals(UpdateManager.getApkFile(context).getAbsolutePath(), shadowOf(request).getDestination().getPath());
        // Marking the request running makes it count as in progress for the next call.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);

        // A second request for the same version reuses the running download instead of enqueuing
        // another.
        assertEquals("downloading", ((Map<?, ?>) startDownload(messenger, URL).value).get("status"));
    }

    @Test
    public void withoutInstallPermissionTheRequestIsParkedUntilTheGrant() {
        // With install permission off, startDownload must not download anything it could not
        // install.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("permission", ((Map<?, ?>) startDownload(Reply.messengerOf(activity), URL).value).get("status"));
        // The settings screen is opened for a result, with the request code that onActivityResult
        // uses to resume the download.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(MainActivity.REQUEST_CODE_DOWNLOAD_PERMISSION, settings.requestCode);
        // Nothing has been enqueued while the request is parked.
        assertEquals(0, shadowOf(downloadManager).getRequestCount());

        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, the download-permission result enqueues exactly one parked
        // request and shows a toast.
        activity.onActivityResult(MainActivity.REQUEST_CODE_DOWNLOAD_PERMISSION, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        assertEquals("已开始后台下载，完成后将打开安装界面", ShadowToast.getTextOfLatestToast());

        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        // The install-permission request code, answered while the permission is still off, leads
        // to a different toast explaining that the update cannot finish.
        activity.onActivityResult(MainActivity.REQUEST_CODE_INSTALL_PERMISSION, Activity.RESULT_CANCELED, null);
        assertEquals("需要允许安装未知应用后才能完成更新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badUrlsAnswerInvalidUpdateUrlAndStoreNothing() {
        BinaryMessenger messenger = Reply.messengerOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Covers an empty URL, a non-https scheme, and "https:" with no "//" and so no host; the
        // URL is the assertion message.
        for (String url : new String[] {"", "ftp://example.com/guanxu.apk", "https:guanxu.apk"}) {
            assertEquals(url, "INVALID_UPDATE_URL", startDownload(messenger, url).errorCode);
        }
        // Rejected URLs leave UpdateManager's preferences empty and enqueue nothing.
        assertTrue(UpdateManager.getPrefs(context).getAll().isEmpty());
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void aFailedOrUnverifiedDownloadClearsTheStateAndNotifies() {
        // A failed download clears the tracked state and posts a failure notification.
        broadcastComplete(trackedDownload(DownloadManager.STATUS_FAILED));
        assertTrue(UpdateManager.getPrefs(context).getAll().isEmpty());
        assertEquals("更新包下载失败", notificationTitle(UpdateManager.NOTIFICATION_ID_FAILED));

        // A successful status with no APK written fails validation, clears the state and replaces
        // the failure notification (same id) with a different title.
        broadcastComplete(trackedDownload(DownloadManager.STATUS_SUCCESSFUL));
        assertTrue(UpdateManager.getPrefs(context).getAll().isEmpty());
        assertEquals("更新包校验失败", notificationTitle(UpdateManager.NOTIFICATION_ID_FAILED));
    }

    @Test
    public void aValidDownloadIsFlaggedReadyAndInstalledWhileTheAppIsVisible() throws IOException {
        // The download must be tracked first so the completion broadcast is handled; the archive
        // then carries version 41 and the shared signer.
        long id = trackedDownload(DownloadManager.STATUS_SUCCESSFUL);
        writeApk(41, SIGNER);

        // While the app is not visible, a valid download is only flagged ready and announced; no
        // activity is started.
        broadcastComplete(id);
        assertTrue(UpdateManager.getPrefs(context).getBoolean(UpdateManager.KEY_READY_TO_INSTALL, false));
        Notification ready = shadowOf(notificationManager()).getNotification(UpdateManager.NOTIFICATION_ID_READY);
        // Tapping the ready notification delivers INSTALL_ACTION to MainActivity.
        assertEquals(MainActivity.INSTALL_ACTION, shadowOf(ready.contentIntent).getSavedIntent().getAction());
        assertNull(shadowOf(context).getNextStartedActivity());

        MainActivity.appVisible = true;
        // The same id is broadcast again, so it must still be tracked after the first success;
        // with the app visible the installer opens at once and the ready flag is removed.
        broadcastComplete(id);
        assertInstallerOpened(shadowOf(context).getNextStartedActivity());
        assertFalse(UpdateManager.getPrefs(context).contains(UpdateManager.KEY_READY_TO_INSTALL));
    }

    @Test
    public void mainActivityOpensTheInstallerForAReadyApkOrSaysItIsMissing() throws IOException {
        // A tracked download plus a valid archive and the ready flag is the state onStart finds.
        trackedDownload(DownloadManager.STATUS_SUCCESSFUL);
        writeApk(41, SIGNER);
        UpdateManager.markReadyToInstall(context);
        // onStart retries the pending install.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building the activity opens the installer.
        assertInstallerOpened(shadowOf(activity).getNextStartedActivity());

        UpdateManager.markReadyToInstall(context);
        // INSTALL_ACTION through onNewIntent also opens the installer when the flag is set again.
        activity.onNewIntent(new Intent(context, MainActivity.class).setAction(MainActivity.INSTALL_ACTION));
        assertInstallerOpened(shadowOf(activity).getNextStartedActivity());

        UpdateManager.markReadyToInstall(context);
        // With the APK deleted, the same action starts nothing and shows a toast instead.
        assertTrue(UpdateManager.getApkFile(context).delete());
        activity.onNewIntent(new Intent(context, MainActivity.class).setAction(MainActivity.INSTALL_ACTION));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("更新包不存在或校验失败，请重新下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadIsTheSameTargetByVersionOrElseByUrl() {
        // A running download for version 2.1 is tracked.
        long byVersion = trackedDownload(DownloadManager.STATUS_RUNNING);
        // A different URL with the same version still matches by version, so the running
        // download's id comes back.
        Map<String, Object> otherUrl = UpdateManager.startDownload(context, "https://example.com/other.apk", "2.1", null);
        assertEquals("downloading", otherUrl.get("status"));
        assertEquals(byVersion, otherUrl.get("downloadId"));
        // The same URL with another version is a new target.
        assertEquals("started", UpdateManager.startDownload(context, URL, "2.2", null).get("status"));

        // A blank version (a single space) falls back to matching by URL.
        long byUrl = (Long) UpdateManager.startDownload(context, URL, " ", null).get("downloadId");
        shadowOf(shadowOf(downloadManager).getRequest(byUrl)).setStatus(DownloadManager.STATUS_PAUSED);
        // A paused download counts as in progress, and an empty version also matches by URL, so
        // the id from the blank-version call is returned.
        assertEquals(byUrl, UpdateManager.startDownload(context, URL, "", null).get("downloadId"));
        // An empty version with a different URL is a new target.
        assertEquals("started", UpdateManager.startDownload(context, "https://example.com/other.apk", "", null).get("status"));
    }

    @Test
    public void anApkIsValidOnlyForThisPackageWithAHigherVersionAndASharedSigner() throws IOException {
        // No APK file at all is invalid.
        assertFalse(UpdateManager.isDownloadedApkValid(context));
        writeApk(40, SIGNER);
        // Version 40 equals the installed version, so it is not higher and is rejected.
        assertFalse(UpdateManager.isDownloadedApkValid(context));
        writeApk(41, "0d0e0f");
        // Version 41 with a different signer is rejected.
        assertFalse(UpdateManager.isDownloadedApkValid(context));
        writeApk(41, SIGNER);
        // Same package, higher version and the shared signer: valid.
        assertTrue(UpdateManager.isDownloadedApkValid(context));

        // A null or empty set of signatures on the first side never matches.
        assertFalse(UpdateManager.signaturesMatch(null, new Signature[] {new Signature(SIGNER)}));
        assertFalse(UpdateManager.signaturesMatch(new Signature[0], new Signature[] {new Signature(SIGNER)}));
    }

    private static Reply startDownload(BinaryMessenger messenger, String url) {
        // The same version and title as trackedDownload's target, so it takes part in
        // deduplication.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("url", url);
        arguments.put("version", "2.1");
        arguments.put("title", "观序更新");
        return Reply.call(messenger, MainActivity.UPDATE_CHANNEL, "startDownload", arguments);
    }

    private long trackedDownload(int status) {
        // Calls UpdateManager directly with no title, then sets the shadow status that completion
        // handling reads.
        long id = (Long) UpdateManager.startDownload(context, URL, "2.1", null).get("downloadId");
        shadowOf(shadowOf(downloadManager).getRequest(id)).setStatus(status);
        return id;
    }

    private void broadcastComplete(long id) {
        // Uses the same action the manifest receiver listens for; idling the main looper runs the
        // receiver before the caller asserts.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeApk(long versionCode, String signer) throws IOException {
        File apk = UpdateManager.getApkFile(context);
        apk.getParentFile().mkdirs();
        // A single byte is enough because the shadow package manager returns the archive info
        // registered for this path below, not parsed content.
        Files.write(apk.toPath(), new byte[] {1});
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signedBy(signer);
        // Registers what the package manager reports for this APK path.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    private static SigningInfo signedBy(String signer) {
        // The SigningInfo instance comes from Robolectric, and its shadow is given the signatures.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] {new Signature(signer)});
        return info;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String notificationTitle(int id) {
        // Reads the title the notification was built with from its extras.
        return shadowOf(notificationManager()).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    private static void assertInstallerOpened(Intent installer) {
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The APK is shared through the app's FileProvider authority as a content URI with the APK
        // MIME type.
        assertEquals("com.evralix.guanxu.update.fileprovider", installer.getData().getAuthority());
        assertEquals(UpdateManager.APK_MIME_TYPE, installer.getType());
    }
}
