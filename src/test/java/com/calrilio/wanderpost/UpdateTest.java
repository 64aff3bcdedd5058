/*
 * Tests the self-update path: the check made on resume, the gate on the installer source, the
 * refusals and cleanup in downloadUpdate, and UpdateReceiver's handling of installer status
 * broadcasts. installedBy controls what PackageManager reports as the installer. resumeApp builds
 * MainActivity so that its onResume runs checkForUpdate, then waits. With the default version code
 * the check opens an installer session. With the installed version code raised to 2, it opens
 * none.
 */
package com.calrilio.wanderpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    final Application context = RuntimeEnvironment.getApplication();
    final PackageManager pm = context.getPackageManager();
    final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The tests check both this file and a sibling with ".part" appended for leftovers.
     */
    final File apk = new File(context.getCacheDir(), "update.apk");

    void installedBy(String installer) {
        // Installs may be requested in every case, so the tests vary only the installer package.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // The initiating package and the installing package are set to the same name.
        shadowOf(pm).setInstallSourceInfo(context.getPackageName(), installer, installer);
    }

    /** Opens the launcher screen, whose resume checks for an update, and waits for the check. */
    void resumeApp() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // settle lets the background work of the check finish before the assertions run.
        WidgetTest.settle();
    }

    @Test
    public void newerVersionIsDownloadedAndCommittedToTheInstaller() throws Exception {
        installedBy(context.getPackageName());
        resumeApp();
        // Exactly one session means the package was handed to the installer, and no update.apk may
        // be left in the cache afterwards.
        assertEquals(1, pm.getPackageInstaller().getAllSessions().size());
        assertFalse(apk.exists());
        // Robolectric's installer answers a commit at once, through the session's status intent.
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // The last broadcast must be addressed to UpdateReceiver, which shows that the session's
        // status intent points at it.
        assertEquals(UpdateReceiver.class.getName(),
                broadcasts.get(broadcasts.size() - 1).getComponent().getClassName());
    }

    @Test
    public void sameVersionFetchesNoPackage() throws Exception {
        installedBy(context.getPackageName());
        // With version code 2 installed, the check must open no session and post no update
        // notification.
        shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).setLongVersionCode(2);
        resumeApp();
        assertTrue(pm.getPackageInstaller().getAllSessions().isEmpty());
        assertNull(shadowOf(nm).getNotification(UpdateUtils.UPDATE_NOTIFICATION_ID));
    }

    @Test
    public void onlyTheAppAsItsOwnInstallerMaySelfUpdate() {
        // An app installed by another package is refused; only the app's own package name as
        // installer is accepted.
        installedBy("com.android.vending");
        assertFalse(UpdateUtils.canSelfUpdate(context));
        installedBy(context.getPackageName());
        assertTrue(UpdateUtils.canSelfUpdate(context));
    }

    @Test
    public void plainHttpAndShortDownloadsLeaveNoFile() throws Exception {
        try {
            UpdateUtils.downloadUpdate("http://post.wanderpost.example/packages/wanderpost-2.apk", apk, null);
            fail();
        } catch (Exception refused) {
            // The message must match exactly, so any change to the refusal text in downloadUpdate
            // breaks this assertion.
            assertEquals("refusing a plain http update", refused.getMessage());
        }
        // A server that announces 1000 bytes and sends 10, with the stand-in's key.
        char[] password = "changeit".toCharArray();
        // A PKCS12 key store from the stubs directory gives the local HTTPS server its
        // certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are passed, because the server presents a certificate and checks no
        // client certificates.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort().
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // The response announces 1000 bytes but sends only 10 before closing, so the client
            // sees the body end early, and the test expects downloadUpdate to throw.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        server.start();
        try {
            UpdateUtils.downloadUpdate("https://post.wanderpost.example:" + server.getAddress().getPort()
                    + "/short.apk", apk, null);
            fail();
        } catch (Exception shortDownload) {
            // After the failed download, neither the target file nor the ".part" file may remain.
            assertFalse(apk.exists());
            assertFalse(new File(apk.getPath() + ".part").exists());
        } finally {
            // stop(0) shuts the server down at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void receiverOnSuccessCancelsTheNotificationAndRelaunchesWhenInFront() {
        // A notification is posted under the update id first, so that its removal can be seen.
        nm.notify(UpdateUtils.UPDATE_NOTIFICATION_ID, new Notification.Builder(context, "update")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        context.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE).edit()
                .putBoolean("app_in_front", true).commit();
        context.sendBroadcast(new Intent(context, UpdateReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // The broadcast is queued, and idling the main looper runs onReceive.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(UpdateUtils.UPDATE_NOTIFICATION_ID));
        // The relaunch shows up as MainActivity being the next activity started.
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void receiverOnPendingUserActionStartsTheConfirmation() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        context.sendBroadcast(new Intent(context, UpdateReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The started confirmation must carry FLAG_ACTIVITY_NEW_TASK, which the receiver adds.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
