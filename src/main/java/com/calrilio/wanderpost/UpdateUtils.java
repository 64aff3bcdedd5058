package com.calrilio.wanderpost;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Self-update: downloads a new package over https and hands it to the system installer.
public abstract class UpdateUtils {

    interface ProgressListener { void onProgress(int percent); }

    /**
     * One fixed id, so the cancel call reaches the same notification.
     */
    static final int UPDATE_NOTIFICATION_ID = 4801;

    // Only on API 31+, with the permission to request installs, and when this app itself
    // installed the current package.
    static boolean canSelfUpdate(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        if (!ctx.getPackageManager().canRequestPackageInstalls()) return false;
        try {
            // True only if this package is recorded as its own installer.
            String installerPkg = ctx.getPackageManager().getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
            return ctx.getPackageName().equals(installerPkg);
        } catch (Exception ignored) {
            return false;
        }
    }

    // Called by the launcher screen on resume. Off the main thread, on the widgets' fetch thread:
    // when the server offers a newer version, downloads it into the cache folder with its
    // progress in the update notification, then hands it to the installer.
    static void checkForUpdate(final Context ctx) {
        if (!canSelfUpdate(ctx)) return;
        WanderpostWidget.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject offer = new JSONObject(
                            WanderpostWidget.fetchText("https://post.wanderpost.example/api/app/version"));
                    if (offer.getLong("versionCode") <= getVersionCode(ctx)) return;
                    final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.createNotificationChannel(new NotificationChannel("update", "App updates",
                            NotificationManager.IMPORTANCE_LOW));
                    final Notification.Builder note = new Notification.Builder(ctx, "update")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentTitle("Updating Wanderpost")
                            .setOngoing(true);
                    nm.notify(UPDATE_NOTIFICATION_ID, note.setProgress(100, 0, false).build());
                    File apk = new File(ctx.getCacheDir(), "update.apk");
                    downloadUpdate(offer.getString("url"), apk, new ProgressListener() {
                        @Override
                        public void onProgress(int percent) {
                            nm.notify(UPDATE_NOTIFICATION_ID, note.setProgress(100, percent, false).build());
                        }
                    });
                    installApk(ctx, apk, isAppInFront(ctx));
                } catch (Exception e) {
                    Log.e("Wanderpost", "self-update failed", e);
                    cancelUpdateNotification(ctx);
                }
            }
        });
    }

    static void cancelUpdateNotification(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(UPDATE_NOTIFICATION_ID);
    }

    // Downloads to a .part file and only renames it over the target once the bytes match the
    // announced length and any old package is gone, so an interrupted download can never sit
    // around looking like a complete update.
    static void downloadUpdate(String url, File dest, ProgressListener progress) throws Exception {
        // Only https: a plain http download could have been altered on the way.
        if (!url.startsWith("https://")) throw new Exception("refusing a plain http update");
        // Kept beside the target, so the rename stays in one directory.
        File part = new File(dest.getParentFile(), dest.getName() + ".part");
        try {
            downloadToFile(url, part, progress);
            if (dest.exists() && !dest.delete()) throw new Exception("couldn't clear the old download");
            if (!part.renameTo(dest)) throw new Exception("couldn't finish the download");
        } finally {
            // Removes the partial file on any failure. After a rename it no longer exists.
            if (part.exists()) part.delete();
        }
    }

    private static void downloadToFile(String url, File dest, ProgressListener progress) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        // HttpURLConnection does not follow a redirect to another protocol, so an https start
        // cannot drop to http.
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("HTTP " + code + " from " + WanderpostWidget.redactToken(url));
        }
        // The value is -1 when the length is unknown, and then neither progress nor the length
        // check applies.
        int total = conn.getContentLength();
        InputStream in = conn.getInputStream();
        FileOutputStream out = new FileOutputStream(dest);
        try {
            byte[] buf = new byte[16384];
            int n;
            int done = 0;
            int lastPct = -1;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (total > 0 && progress != null) {
                    // Multiplies in long: 30,000,000 bytes times 100 would overflow an int.
                    int pct = (int) (done * 100L / total);
                    // Reports only multiples of 5, each once. A read that jumps from 4 % to 6 % skips
                    // 5.
                    if (pct != lastPct && pct % 5 == 0) {
                        progress.onProgress(pct);
                        lastPct = pct;
                    }
                }
            }
        } finally {
            out.close();
            in.close();
            conn.disconnect();
        }
        // A stream that closes early without an error is caught here.
        if (total > 0 && dest.length() != total) {
            throw new Exception("update stopped short: " + dest.length() + " of " + total + " bytes");
        }
    }

    // Hands the downloaded package to the system installer as an update of this app, then
    // deletes it.
    static void installApk(Context ctx, File apk, boolean foreground) throws IOException {
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The session may only install a package with this app's name.
        params.setAppPackageName(ctx.getPackageName());
        // When asked for, the update is installed without a confirmation prompt (API 31+).
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int id = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(id);
        // Declares the full size up front, writing from offset 0.
        OutputStream out = session.openWrite("wanderpost", 0, apk.length());
        FileInputStream in = new FileInputStream(apk);
        try {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Flushes the bytes to disk before commit.
            session.fsync(out);
        } catch (IOException e) {
            session.abandon();
            throw e;
        } finally {
            out.close();
            in.close();
        }
        // Mutable, so the installer can add the session's status to the broadcast.
        Intent result = new Intent(ctx, UpdateReceiver.class);
        // The fixed request code together with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // installs.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 9101, result,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        session.commit(pi.getIntentSender());
        session.close();
        // The session already holds the bytes, so the local copy can go. If deleting fails now, it
        // is retried at exit.
        if (!apk.delete()) {
            apk.deleteOnExit();
        }
    }

    // Reads the installed version without tripping over the API 28 widening of versionCode.
    static long getVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // From API 28 this includes the high part of the version code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Exception e) {
            // 0 when the package info can't be read.
            return 0;
        }
    }

    // Starts the app's launcher activity, if it has one.
    static void relaunchApp(Context ctx) {
        Intent it = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (it != null) {
            // CLEAR_TOP makes an existing launcher activity come to front instead of stacking a
            // new one.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try { ctx.startActivity(it); } catch (Exception ignored) {}
        }
    }

    // Whether the widget preferences mark the app as being in front.
    static boolean isAppInFront(Context ctx) {
        return ctx.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE)
                .getBoolean("app_in_front", false);
    }
}
