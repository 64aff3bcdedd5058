/*
 * Drives WidgetTapActivity by hand with the intents a widget tap would start, and steps the main
 * looper's clock to check its timers. A shuffle tap opens the card's link only after 350 ms with
 * no second tap, while a second tap inside that window deals a new card instead. Open mode starts
 * its link or the app at once, then repaints the widget at 3, 12 and 40 seconds. Placing, linking
 * and waiting come from WidgetTest's helpers.
 */
package com.calrilio.wanderpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTapActivityTest {
    final Application context = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    final SharedPreferences prefs = context.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE);

    /** Places a shuffle widget that has dealt its card, and returns its tap intent. */
    Intent shuffleTap() throws Exception {
        // Clicking the painted root fires the widget's tap intent. Robolectric records the started
        // activity instead of launching it, so the test builds the activity from that intent
        // itself.
        int id = WidgetTest.place(widgets, WanderpostRandomWidget.class, WidgetTest.ADA);
        widgets.getViewFor(id).findViewById(R.id.root).performClick();
        return shadowOf(context).getNextStartedActivity();
    }

    static void advance(long millis) {
        // idleFor moves the looper's clock forward and runs every delayed task that falls due on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void oneTapOpensTheCardAfter350ms() throws Exception {
        Intent tap = shuffleTap();
        int id = tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        Robolectric.buildActivity(WidgetTapActivity.class, tap).create();
        // At 349 ms nothing has opened; one more millisecond reaches 350 and the link opens.
        advance(349);
        assertNull(shadowOf(context).getNextStartedActivity());
        advance(1);
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(prefs.getString("random_url_" + id, null), opened.getDataString());
        WidgetTest.settle();
    }

    @Test
    public void twoQuickTapsDealAnotherCardAndOpenNothing() throws Exception {
        Intent tap = shuffleTap();
        int id = tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // A marker URL, so a freshly dealt card shows up as a changed link.
        prefs.edit().putString("random_url_" + id, "stale").commit();
        Robolectric.buildActivity(WidgetTapActivity.class, tap).create();
        advance(200);
        // The second tap comes 200 ms after the first, inside the 350 ms window, and the 1000 ms
        // that follow would let any pending open fire.
        Robolectric.buildActivity(WidgetTapActivity.class, tap).create();
        advance(1000);
        WidgetTest.settle();
        assertNull(shadowOf(context).getNextStartedActivity());
        assertTrue(prefs.getString("random_url_" + id, "").startsWith("https://post.wanderpost.example/?post="));
    }

    @Test
    public void openModeWithoutALinkOpensTheApp() {
        Intent open = new Intent(context, WidgetTapActivity.class).putExtra("mode", "open");
        // With no url extra the app's main screen opens.
        Robolectric.buildActivity(WidgetTapActivity.class, open).create();
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openModeOpensTheLinkThenRepaintsAt3And12And40Seconds() throws Exception {
        int id = widgets.createWidget(WanderpostWidget.class, R.layout.widget);
        Intent open = new Intent(context, WidgetTapActivity.class).putExtra("mode", "open")
                .putExtra("url", "https://post.wanderpost.example/?post=2");
        Robolectric.buildActivity(WidgetTapActivity.class, open).create();
        assertEquals("https://post.wanderpost.example/?post=2", shadowOf(context).getNextStartedActivity().getDataString());

        // Linking only after the open means a repaint before 3 s would still show the unlinked
        // line.
        WidgetTest.link(context, WidgetTest.CLEO);
        advance(2999);
        WidgetTest.settle();
        assertTrue(WidgetTest.captionShows(context, widgets.getViewFor(id), "Open Wanderpost \u2192 Profile \u2192 Link this phone"));
        advance(1);
        WidgetTest.settle();
        assertTrue(WidgetTest.captionShows(context, widgets.getViewFor(id), "Nothing's arrived yet"));
        WidgetTest.link(context, WidgetTest.UNKNOWN);
        // The steps add up: 3000 plus 9000 is 12000 ms, and adding 28000 gives 40000 ms. Changing
        // the token before each step shows which repaint ran.
        advance(9000);
        WidgetTest.settle();
        assertTrue(WidgetTest.captionShows(context, widgets.getViewFor(id), "Link this phone again"));
        WidgetTest.link(context, WidgetTest.CLEO);
        advance(28000);
        WidgetTest.settle();
        assertTrue(WidgetTest.captionShows(context, widgets.getViewFor(id), "Nothing's arrived yet"));
    }
}
