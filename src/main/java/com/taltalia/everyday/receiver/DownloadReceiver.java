package com.taltalia.everyday.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Hears DOWNLOAD_COMPLETE while Main or About has it registered. When the finished download is
 * the APK whose id is kept under "download_new_apk"/"downloadId", it starts the installer for it.
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        long apkId = context.getSharedPreferences("download_new_apk", Context.MODE_PRIVATE)
                .getLong("downloadId", -1);
        if (id < 0 || id != apkId) {
            return;
        }
        // Null unless the download succeeded.
        Uri apk = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(id);
        if (apk == null) {
            Log.d("DOWNLOAD_RECEIVER", "apk download failed: " + id);
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apk, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}
