/*
 * Wraps Android's DownloadManager so callers can enqueue a download, poll its percentage and
 * cancel it, all keyed by the long id the system returns. -1 serves throughout as the "no
 * download" value. StartDownload checks write-storage permission first; without it, it asks the
 * activity for permission and returns -1, so the caller must retry once permission is granted.
 */
package com.lorletix.downloadhelper;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class DownloadHelper {
    private Activity mActivity;
    private Context mContext;
    private DownloadManager manager;

    public DownloadHelper(Context context) {
        mContext = context;
        // The context must be an Activity, or this cast throws during construction.
        mActivity = (Activity)context;
        manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public int GetDownloadProgress(long downloadID)
    {
        if (downloadID == -1) {
            return -1;
        } else {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadID);
            try (Cursor cursor = manager.query(query)) {
                // No row: the download was removed, as after CancelDownload.
                if (!cursor.moveToFirst()) {
                    return -1;
                }
                long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // The total stays -1 until the server gives the size.
                if (bytes_total <= 0) {
                    return 0;
                }
                // Multiplies before dividing so integer division keeps precision, in long to avoid
                // overflow; for example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                return (int)(bytes_downloaded * 100l / bytes_total);
            }
        }
    }

    public long StartDownload(String srcUri, String dstUri, String title)
    {
        // special check for write permissions
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

        } else {// No permission - request it
            // 1024 is the request code handed back to the activity's permission-result callback.
            ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1024);
            return -1;
        }

        // by this point we have the permissions necessary
        try {
            long downloadID = 0;
            DownloadManager.Request request = new DownloadManager.Request((Uri.parse(srcUri)));
            // set meta data for the download
            request.setTitle(title);
            request.allowScanningByMediaScanner();
            // set the notification visibility
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // set the destination uri
            request.setDestinationUri(Uri.parse(dstUri));
            // The id returned here is what GetDownloadProgress and CancelDownload expect.
            downloadID = manager.enqueue(request);

            return downloadID;
        } catch (Exception e) {
            // Any exception from building or enqueuing the request ends up here and is reported to
            // the caller as -1.
            Log.e("Exception", e.toString());
            return -1;
        }
    }

    public void CancelDownload(long id)
    {
        if (id != -1) {
            // Removing the entry deletes its row, so later progress queries for this id return -1.
            manager.remove(id);
        }
    }
}
