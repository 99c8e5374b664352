/*
 * Broadcast entry point that forwards a finished download's id to UpdateManager.
 */
package com.evralix.guanxu;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.update.UpdateManager;

/**
 * Receives DownloadManager.ACTION_DOWNLOAD_COMPLETE (see the manifest) and hands the download id
 * to UpdateManager, which ignores all but its own.
 */
public final class UpdateDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is what gets forwarded when the broadcast carries no download id.
        UpdateManager.onDownloadComplete(context, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L));
    }
}
