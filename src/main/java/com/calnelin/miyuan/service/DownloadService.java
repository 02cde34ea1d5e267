/*
 * Downloads an APK from the URL in the apk_download_url extra into the app's APK directory, shows
 * percentage progress in notification 0 while writing, then opens the system installer on the
 * file. onHandleIntent creates the notification builder and manager that updateProgress uses, so
 * updateProgress only works after that setup. On any failure, the notification switches to a
 * failure text and the partial file is deleted. Both streams are closed in every case.
 */
package com.calnelin.miyuan.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.preference.StorageDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    public DownloadService() {
        super("DownloadService");
    }

    private void updateProgress(int currentProgress) {
        try {
            notificationBuilder.setContentText(getString(R.string.download_apk_progress, currentProgress))
                    .setProgress(100, currentProgress, false);
            // Each update attaches a new PendingIntent wrapping an empty Intent, and
            // FLAG_CANCEL_CURRENT replaces the previous one.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);
            notificationManager.notify(0, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolve '..' segments and symbolic links. It requires a
     * trailing separator so that a dir of /x/apk does not accept /x/apkold/a.apk.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    private void installApk(File file) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        try {
            // Makes the downloaded file world-readable before the installer is asked to open it.
            // If chmod cannot be started, the IOException is ignored and installation goes ahead.
            ProcessBuilder builder = new ProcessBuilder("chmod", "644", file.toString());
            builder.start();
        } catch (IOException ignored) {
        }

        installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(installIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        String appName = intent.getStringExtra("app_name");
        String packageName = intent.getStringExtra("apk_package_name");

        int iconResId = getApplicationInfo().icon;
        notificationBuilder.setContentTitle(appName).setSmallIcon(iconResId);
        String apkDownloadUrl = intent.getStringExtra("apk_download_url");
        InputStream is = null;
        FileOutputStream fos = null;
        File f = null;

        try {
            URL url = new URL(apkDownloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();
            // getContentLength returns -1 when the server sends no length, and the progress
            // formula then gives 0 for the whole download.
            long totalBytes = conn.getContentLength();
            is = conn.getInputStream();
            File apkDir = StorageDirs.ensureApkDir();
            // Both parts of the name come straight from intent extras, so a name with separators
            // or '..' could resolve outside apkDir; the check below rejects that before the file
            // is opened.
            String fileName = appName + "_" + packageName + ".apk";
            File target = new File(apkDir, fileName);
            if (!isInsideDir(apkDir, target)) {
                throw new IOException("invalid apk file name");
            }
            // f is assigned only after the check passes, so the failure path can only delete a
            // file inside apkDir.
            f = target;

            fos = new FileOutputStream(f);
            int bytesRead = -1;
            long totalRead = 0;
            int count = 10 * 1024;
            byte[] buffers = new byte[count];
            int lastProgress = 0;

            while ((bytesRead = is.read(buffers)) != -1) {
                totalRead += bytesRead;
                fos.write(buffers, 0, bytesRead);
                // The multiplication is done in long before dividing: with 5,242,880 of 10,485,760
                // bytes read, 524,288,000 / 10,485,760 gives 50.
                int progress = totalBytes > 0 ? (int) (totalRead * 100 / totalBytes) : 0;
                // The notification is posted only when the whole percentage changes, so each 10 KB
                // read does not trigger its own update.
                if (progress != lastProgress) {
                    updateProgress(progress);
                }
                lastProgress = progress;
            }
            installApk(f);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
            notificationManager.cancel(0);
        } catch (Exception e) {
            // This path is also reached for a null or malformed URL, an HTTP error on
            // getInputStream, or a rejected file name.
            Log.e("DownloadService", "download apk file error");
            notificationBuilder.setContentText(getString(R.string.download_failure)).setProgress(0, 0, false);
            notificationManager.notify(0, notificationBuilder.build());
            if (f != null && f.exists()) {
                f.delete();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
