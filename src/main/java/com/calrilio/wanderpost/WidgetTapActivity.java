package com.calrilio.wanderpost;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// All widget taps land here: a trampoline that opens the tapped link, or on the shuffle
// widget tells a single tap (open the card) from a double tap (deal another card).
public class WidgetTapActivity extends Activity {

    /**
     * Delays in ms for the widget refreshes after an open: 3 s, 12 s and 40 s.
     */
    private static final long[] retryDelays = {3000L, 12000L, 40000L};
    /**
     * Static and on the main looper, so delayed opens still run after this activity has finished.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Pending single-tap opens, keyed by widget id.
    private static final Map<Integer, Runnable> pendingTasks = new HashMap<Integer, Runnable>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No transition either way, so the trampoline never shows on screen.
        overridePendingTransition(0, 0);
        handleIntent(getIntent());
        finishWithoutAnimation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the tap now being handled.
        setIntent(intent);
        handleIntent(intent);
        finishWithoutAnimation();
    }

    private void finishWithoutAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }

    private void handleIntent(Intent intent) {
        final int id = (intent == null) ? AppWidgetManager.INVALID_APPWIDGET_ID : intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // An "open" tap is served before the id check, so it needs no widget id.
        if (intent != null && "open".equals(intent.getStringExtra("mode"))) {
            openUrl(intent.getStringExtra("url"));
            return;
        }
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }

        final Context ctx = getApplicationContext();
        final SharedPreferences prefs = ctx.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE);
        final long now = SystemClock.uptimeMillis();
        final long lastTap = prefs.getLong("random_tap_" + id, 0);
        final long lastLaunch = prefs.getLong("random_launched_" + id, 0);

        // Remember this tap, so the delayed open can tell whether another one followed it.
        prefs.edit().putLong("random_tap_" + id, now).apply();

        Runnable pending = pendingTasks.get(id);
        // A tap counts as second when an open is still pending, when it follows the last tap
        // within 350 ms, or when it comes within 1200 ms of the last launch. Taps at 1000 and 1300
        // ms are 300 ms apart, so the second one deals.
        final boolean second = pending != null || (lastTap > 0 && now - lastTap < 350L)
                || (lastLaunch > 0 && now - lastLaunch < 1200L);
        if (second) {
            WanderpostWidget.logDebug("shuffle tap: second — dealing another, opening nothing");
            if (pending != null) {
                mainHandler.removeCallbacks(pending);
                pendingTasks.remove(id);
            }
            // Clear both; the grace must answer once, not for every remaining tap of the burst.
            prefs.edit().putLong("random_tap_" + id, 0)
                    .putLong("random_launched_" + id, 0).apply();
            WanderpostRandomWidget.paintWidget(ctx, AppWidgetManager.getInstance(ctx), id, true);
            return;
        }

        // First tap: open behind a small delay, so a fast second tap can still revoke it.
        WanderpostWidget.logDebug("shuffle tap: first — waiting 350ms");
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                pendingTasks.remove(id);
                try {
                    // Each tap overwrites this key, so a value other than our own time means a
                    // later tap took over.
                    if (prefs.getLong("random_tap_" + id, 0) != now) {
                        return; // a second tap arrived and owns this now
                    }
                    String url = prefs.getString("random_url_" + id, null);
                    Intent it = (url != null) ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            : ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                    if (it != null) {
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Recording the launch time lets taps in the next 1200 ms count as second
                        // instead of opening again.
                        prefs.edit().putLong("random_launched_" + id, SystemClock.uptimeMillis()).apply();
                        WanderpostWidget.logDebug("shuffle tap: single — opening the app");
                        ctx.startActivity(it);
                    }
                    WanderpostRandomWidget.paintWidget(ctx, AppWidgetManager.getInstance(ctx), id, true);
                } catch (Exception e) {
                    Log.e("Wanderpost", "shuffle tap failed", e);
                }
            }
        };
        // Stored before posting, so a tap within the 350 ms finds it and can cancel it.
        pendingTasks.put(id, task);
        mainHandler.postDelayed(task, 350L);
    }

    // Opens the link, or the app when there is none, then repaints the widgets a few times
    // while things settle.
    private void openUrl(String url) {
        Context ctx = getApplicationContext();
        try {
            Intent it = (url != null) ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    : ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (it != null) {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(it);
            }
        } catch (Exception e) {
            Log.e("Wanderpost", "opening from a widget failed", e);
        }

        for (final long delay : retryDelays) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WanderpostWidget.logDebug("widgets settling after an open (+" + delay + "ms)");
                    WanderpostWidget.refreshAll(ctx);
                }
            }, delay);
        }
    }
}
