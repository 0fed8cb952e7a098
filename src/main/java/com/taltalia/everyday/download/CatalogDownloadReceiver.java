package com.taltalia.everyday.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.taltalia.data.db.FoodSportDbHelper;

import java.io.File;
import java.io.IOException;

/**
 * Hears DownloadManager's completions. The one whose id Splash stored in prefs
 * download_foodSportDb/downloadId is the food and sport catalogue: a successful one is installed
 * and its version kept, then the listener is told.
 */
public class CatalogDownloadReceiver extends BroadcastReceiver {

    public interface OnDownloadCompleteListener {
        void onDownloadComplete();
    }

    private OnDownloadCompleteListener listener;

    public void setOnDownloadCompleteListener(OnDownloadCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (downloadId != context.getSharedPreferences("download_foodSportDb", Context.MODE_PRIVATE).getLong("downloadId", 0)) {
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()
                    || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                return;
            }
            // DownloadManager names the file anew when one is there, so its record tells where it
            // is; the new catalogue takes the old one's place and its version is read from it.
            File downloaded = new File(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
            File catalogue = FoodSportDbHelper.getDatabaseFile(context);
            if (!downloaded.equals(catalogue) && !downloaded.renameTo(catalogue)) {
                throw new IOException("not moved: " + downloaded);
            }
            FoodSportDbHelper.openDatabase(context);
        } catch (IOException e) {
            Log.e("[CatalogDownloadReceiver]", "install failed", e);
            return;
        } finally {
            cursor.close();
        }
        if (listener != null) {
            listener.onDownloadComplete();
        }
    }
}
