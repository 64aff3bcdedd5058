/*
 * Builds the frame, the tap target and the unlinked case on the calling thread. It then fetches
 * the newest post's JSON and its photo on EXECUTOR and pushes the RemoteViews from that thread. An
 * "empty" reply paints a caption instead of a photo. Any exception, from the network, the JSON or
 * the bitmap, goes to paintFailure.
 */
package com.calrilio.wanderpost;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import org.json.JSONObject;

import res.ViewIds;

// The newest photo alone, in the widget frame. It extends WanderpostWidget for the quarter-hour
// tick; only the painting differs.
public class WanderpostPhotoWidget extends WanderpostWidget {

    @Override
    void paint(Context context, AppWidgetManager manager, int appWidgetId) {
        refreshWidget(context, manager, appWidgetId);
    }

    static void refreshWidget(final Context context, final AppWidgetManager manager, final int appWidgetId) {
        // colors[0] paints the frame, and colors[1] is handed to every caption painter below.
        final int[] colors = getFrameColors(context, appWidgetId, WanderpostPhotoWidget.class);
        final RemoteViews views = framedViews(context, colors[0]);
        // The tap target is set before any branch, so the unlinked, empty and failure paints all
        // keep it.
        views.setOnClickPendingIntent(ViewIds.root, openIntent(context, appWidgetId, null, appWidgetId));
        final String token = linkedToken(context);
        if (token == null) {
            paintUnlinked(context, manager, appWidgetId, views, colors[1]);
            return;
        }
        // The area is read on the calling thread and captured by the task; its two values size
        // both the fetch and the centre crop.
        final int[] area = photoArea(context, manager, appWidgetId);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject latest = new JSONObject(
                            fetchText("https://post.wanderpost.example/api/widget/latest?token=" + token));
                    if (latest.optBoolean("empty")) {
                        paintCaption(context, manager, appWidgetId, views, "Nothing's arrived yet", area[0], colors[1]);
                        return;
                    }
                    // "photo" holds a path that is appended to the server origin.
                    views.setImageViewBitmap(ViewIds.photo, safeCropCenter(fetchBitmap(
                            "https://post.wanderpost.example" + latest.getString("photo"), area[0], area[1]),
                            area[0], area[1]));
                    manager.updateAppWidget(appWidgetId, views);
                } catch (Exception error) {
                    paintFailure(context, manager, appWidgetId, views, WanderpostPhotoWidget.class,
                            error, area[0], colors[1]);
                }
            }
        });
    }
}
