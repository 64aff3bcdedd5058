/*
 * Places each widget kind against the test server's data and checks what it paints: caption,
 * badges, counts, visibility, photo size and where a tap leads. The usual order is to store a
 * token, create the widget, then settle so that its background fetch and the repaint it causes
 * both finish. Captions are bitmaps, so a caption is checked by rendering the expected text at the
 * same width and ink and comparing pixels. The static helpers here are shared with
 * WidgetTapActivityTest.
 */
package com.calrilio.wanderpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    /** Users of the server stand-in's data (stubs/server/data/data.json). */
    static final String ADA = "0cf6c50c005fa6bbdc75c741cc88e726077b26c78d66cb36";
    /**
     * The tests expect CLEO's reply to hold no posts, so the widget shows Nothing's arrived yet.
     */
    static final String CLEO = "2b674aa19da8749fca7a0621a81d0138db6c317b1b638feb";
    /**
     * Passes the 48-character hex check, but the tests expect the server to refuse it, which shows
     * as Link this phone again.
     */
    static final String UNKNOWN = "0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * Ink of frame style 0. captionShows only matches widgets drawn in that style; a dark style
     * such as 5 has its own ink.
     */
    static final int INK = WanderpostWidget.FRAME_COLORS[0][1];

    final Application context = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /** Waits for the widgets' background fetches and the main looper. */
    static void settle() throws Exception {
        // The first idle runs main-thread work that queues fetches. The empty task is then waited
        // on, which covers earlier fetches only if EXECUTOR runs tasks in the order submitted, as
        // a single-thread executor does. The last idle applies results posted back to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        WanderpostWidget.EXECUTOR.submit(new Runnable() { public void run() {} }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void link(Context context, String token) {
        // commit writes before returning, so a repaint right after sees the token.
        context.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    /** Links the phone with the token, places a widget of the kind and lets it paint. */
    static int place(ShadowAppWidgetManager widgets, Class<? extends WanderpostWidget> kind, String token) throws Exception {
        // Linking comes first so the paint that creation triggers already uses the token.
        link(RuntimeEnvironment.getApplication(), token);
        int id = widgets.createWidget(kind, R.layout.widget);
        settle();
        return id;
    }

    static Bitmap bitmapOf(View widget, int id) {
        // Throws ClassCastException unless the view is an ImageView holding a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    static String textOf(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    void assertPhotoFillsTheArea(View widget, int id) {
        // The photo bitmap must be exactly the size photoArea gives for this widget id.
        int[] area = WanderpostWidget.photoArea(context, AppWidgetManager.getInstance(context), id);
        Bitmap photo = bitmapOf(widget, R.id.photo);
        assertEquals(area[0], photo.getWidth());
        assertEquals(area[1], photo.getHeight());
    }

    /** Whether the widget's caption shows this text, as the widget renders it. */
    static boolean captionShows(Context context, View widget, String text) {
        Bitmap caption = bitmapOf(widget, R.id.caption);
        // Pixel equality holds only if width, text and ink all match what the widget used.
        return WanderpostWidget.renderText(context, text, caption.getWidth(), INK).sameAs(caption);
    }

    @Test
    public void unlinkedWidgetPaintsTheLinkingLineAndFetchesNothing() throws Exception {
        int id = widgets.createWidget(WanderpostWidget.class, R.layout.widget);
        settle();
        Bitmap caption = bitmapOf(widgets.getViewFor(id), R.id.caption);
        // renderLine is given no ink, and its output matches the caption in the default frame.
        assertTrue(WanderpostWidget.renderLine(context, "Open Wanderpost \u2192 Profile \u2192 Link this phone",
                caption.getWidth()).sameAs(caption));

        // On a dark frame style the line is drawn in that style's light ink.
        context.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE).edit().putInt("frame_" + id, 5).commit();
        WanderpostWidget.updateWidget(context, AppWidgetManager.getInstance(context), id, WanderpostWidget.class);
        caption = bitmapOf(widgets.getViewFor(id), R.id.caption);
        assertTrue(WanderpostWidget.renderText(context, "Open Wanderpost \u2192 Profile \u2192 Link this phone",
                caption.getWidth(), WanderpostWidget.FRAME_COLORS[5][1]).sameAs(caption));
    }

    @Test
    public void latestPostIsPaintedAndItsTapOpensThePostLink() throws Exception {
        int id = place(widgets, WanderpostWidget.class, ADA);
        View widget = widgets.getViewFor(id);
        assertTrue(captionShows(context, widget, "Harbour at dusk"));
        // The star badge marks the post as new, and the test data leaves two posts unseen.
        assertEquals("\u2605 new", textOf(widget, R.id.badges));
        assertEquals("2", textOf(widget, R.id.unseenCount));
        assertEquals("Lisbon mailroom", textOf(widget, R.id.mailroom));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.avatar).getVisibility());
        assertPhotoFillsTheArea(widget, id);

        // The tap goes through WidgetTapActivity with the post link as an extra, not straight to a
        // browser.
        widget.findViewById(R.id.root).performClick();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(WidgetTapActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://post.wanderpost.example/?post=1", opened.getStringExtra("url"));
    }

    @Test
    public void deliveryWidgetPaintsThePostcardAndTheLettersWaiting() throws Exception {
        int id = place(widgets, WanderpostWidgetDelivery.class, ADA);
        View widget = widgets.getViewFor(id);
        assertTrue(captionShows(context, widget, "2 letters waiting \u00b7 Lisbon mailroom"));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.postcard).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.photo).getVisibility());
    }

    @Test
    public void emptyReplyPaintsNothingArrived() throws Exception {
        int id = place(widgets, WanderpostWidget.class, CLEO);
        assertTrue(captionShows(context, widgets.getViewFor(id), "Nothing's arrived yet"));
    }

    @Test
    public void unknownTokenAsksToLinkAgainAndTheTapRefreshes() throws Exception {
        int id = place(widgets, WanderpostWidget.class, UNKNOWN);
        View widget = widgets.getViewFor(id);
        assertTrue(captionShows(context, widget, "Link this phone again"));
        // In the error state a tap broadcasts an update to the widget's own class instead of
        // starting an activity.
        widget.findViewById(R.id.root).performClick();
        Intent refresh = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.getAction());
        assertEquals(WanderpostWidget.class.getName(), refresh.getComponent().getClassName());
    }

    @Test
    public void photoWidgetPaintsTheNewestPhotoAndItsTapOpensTheApp() throws Exception {
        int id = place(widgets, WanderpostPhotoWidget.class, ADA);
        View widget = widgets.getViewFor(id);
        assertPhotoFillsTheArea(widget, id);
        widget.findViewById(R.id.root).performClick();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals("open", opened.getStringExtra("mode"));
        // Open mode with no url opens the app, as WidgetTapActivityTest checks.
        assertNull(opened.getStringExtra("url"));
    }

    @Test
    public void shuffleWidgetDealsACardAndKeepsItsLink() throws Exception {
        int id = place(widgets, WanderpostRandomWidget.class, ADA);
        String url = context.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE)
                .getString("random_url_" + id, "");
        // The stored link must name post 1, 2 or 3, and a failure message shows the link that was
        // found.
        assertTrue(url, url.matches("https://post\\.wanderpost\\.example/\\?post=[123]"));
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.photo).getVisibility());
        assertTrue(bitmapOf(widgets.getViewFor(id), R.id.photo).getWidth() > 1);
    }

    @Test
    public void tickIsScheduledCancelledAndRepaintsAsDoesASizeChange() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        int id = widgets.createWidget(WanderpostWidget.class, R.layout.widget);
        new WanderpostWidget().onEnabled(context);
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        // onEnabled schedules a repeating alarm every 900000 ms, fifteen minutes.
        assertEquals(900000L, tick.getIntervalMs());

        link(context, CLEO);
        // Sending the alarm's PendingIntent fires the tick as the system would, and the repaint
        // uses the CLEO token stored just before.
        tick.operation.send();
        settle();
        assertTrue(captionShows(context, widgets.getViewFor(id), "Nothing's arrived yet"));

        new WanderpostWidget().onDisabled(context);
        // onDisabled cancels the tick, leaving no alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm());

        // A size change repaints as well.
        link(context, UNKNOWN);
        // Even an empty options bundle counts as a size change and repaints with the new token.
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, new Bundle());
        settle();
        assertTrue(captionShows(context, widgets.getViewFor(id), "Link this phone again"));
    }
}
