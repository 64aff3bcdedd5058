/*
 * Keeps one card per widget in the "wanderpost_widget" preferences, under random_photo_,
 * random_caption_ and random_url_ followed by the widget id. paint and updateWidget reuse the
 * stored card, and paintWidget with deal true fetches a new one. The random request and the image
 * download run on EXECUTOR, and the photo and caption are then read back from the preferences.
 * Because of this, a held card survives restarts without a new random request.
 */
package com.calrilio.wanderpost;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import org.json.JSONObject;

import res.ViewIds;

// The shuffle widget: holds one card dealt at random from the user's posts. Taps go to
// WidgetTapActivity, which opens the card on a single tap and deals another on a double tap.
public class WanderpostRandomWidget extends WanderpostWidget {

    @Override
    void paint(Context context, AppWidgetManager manager, int appWidgetId) {
        updateWidget(context, manager, appWidgetId);
    }

    /** Repaints the card the widget holds, dealing one only when it holds none. */
    static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        paintWidget(context, manager, appWidgetId, false);
    }

    /**
     * deal true forces a new card even when one is stored; with false, a card is fetched only when
     * random_photo_<id> is missing.
     */
    static void paintWidget(final Context context, final AppWidgetManager manager, final int appWidgetId,
                            final boolean deal) {
        final int[] colors = getFrameColors(context, appWidgetId, WanderpostRandomWidget.class);
        final RemoteViews views = framedViews(context, colors[0]);
        // The widget id extra tells WidgetTapActivity which widget's card to open or replace.
        // Because of FLAG_UPDATE_CURRENT, a repaint refreshes the extras of the PendingIntent
        // already registered under the same request code.
        Intent tap = new Intent(context, WidgetTapActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // 60000 + appWidgetId: a request code no other PendingIntent of the app uses.
        views.setOnClickPendingIntent(ViewIds.root, PendingIntent.getActivity(context, 60000 + appWidgetId, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        final String token = linkedToken(context);
        if (token == null) {
            paintUnlinked(context, manager, appWidgetId, views, colors[1]);
            return;
        }
        // These preferences are read on the calling thread and shared with the task. Edits use
        // apply, so later reads in this process see them at once.
        final SharedPreferences prefs = context.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE);
        final int[] area = photoArea(context, manager, appWidgetId);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The three keys are always written together and removed together, so testing
                    // the photo key stands for the whole card.
                    if (deal || !prefs.contains("random_photo_" + appWidgetId)) {
                        JSONObject card = new JSONObject(
                                fetchText("https://post.wanderpost.example/api/widget/random?token=" + token));
                        // An empty reply stores nothing, so the next paint asks the server again.
                        if (card.optBoolean("empty")) {
                            paintCaption(context, manager, appWidgetId, views, "Nothing's arrived yet", area[0], colors[1]);
                            return;
                        }
                        // The card is stored before its photo is fetched, and if that fetch fails
                        // with not-found, the catch removes the card again.
                        prefs.edit()
                                .putString("random_photo_" + appWidgetId, card.getString("photo"))
                                .putString("random_caption_" + appWidgetId, captionLine(card))
                                .putString("random_url_" + appWidgetId,
                                        "https://post.wanderpost.example/?post=" + card.getString("id"))
                                .apply();
                    }
                    // Both a fresh card and a held card are painted from the stored values, so
                    // they take the same path from here on.
                    views.setImageViewBitmap(ViewIds.photo, safeCropCenter(fetchBitmap("https://post.wanderpost.example"
                            + prefs.getString("random_photo_" + appWidgetId, ""), area[0], area[1]), area[0], area[1]));
                    // No updateAppWidget call follows in this branch, so the photo reaches the
                    // widget only through the views handed to paintCaption.
                    paintCaption(context, manager, appWidgetId, views,
                            prefs.getString("random_caption_" + appWidgetId, ""), area[0], colors[1]);
                } catch (Exception error) {
                    // Any other failure keeps the card, so the next paint tries the same card
                    // again.
                    if (isNotFound(error)) {
                        // The card's photo is gone: forget the card, so the next paint deals again.
                        prefs.edit().remove("random_photo_" + appWidgetId).remove("random_caption_" + appWidgetId)
                                .remove("random_url_" + appWidgetId).apply();
                    }
                    paintFailure(context, manager, appWidgetId, views, WanderpostRandomWidget.class,
                            error, area[0], colors[1]);
                }
            }
        });
    }
}
