/*
 * Drives MainActivity and WidgetConfigureActivity under Robolectric. It checks their effects
 * through the shared "wanderpost_widget" preferences and through the views that
 * ShadowAppWidgetManager rendered. linkThrough types and clicks the way a user would.
 * WidgetTest.settle runs before any widget is inspected, so the background paint has time to
 * finish first.
 */
package com.calrilio.wanderpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    final Application context = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    /**
     * This is the same preferences file the app writes, so the assertions see the stored token,
     * the frame pick and the in-front flag.
     */
    final SharedPreferences prefs = context.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE);

    /** Types the code into the launcher screen and taps "Link this phone"; returns the status. */
    static String linkThrough(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.linkCode)).setText(code);
        // performClick runs the listener synchronously, so the status text is already set when it
        // is read.
        screen.findViewById(R.id.linkButton).performClick();
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void goodCodeIsStoredTrimmedAndTheWidgetsRepaint() throws Exception {
        int id = widgets.createWidget(WanderpostWidget.class, R.layout.widget);
        Activity screen = Robolectric.setupActivity(MainActivity.class);
        // The code is padded with spaces on both sides, and the next assertion expects the bare
        // WidgetTest.ADA, which shows that link trims.
        assertEquals(context.getString(R.string.linked), linkThrough(screen, "  " + WidgetTest.ADA + " "));
        assertEquals(WidgetTest.ADA, prefs.getString("token", null));
        WidgetTest.settle();
        // The caption shows that the widget created before linking was repainted with the new
        // token, not only that the token was stored.
        assertTrue(WidgetTest.captionShows(context, widgets.getViewFor(id), "Harbour at dusk"));
    }

    @Test
    public void codesThatAreNotHexTokensAreStoredNowhere() {
        Activity screen = Robolectric.setupActivity(MainActivity.class);
        String refused = context.getString(R.string.link_refused);
        // An uppercase copy and a copy one character short of a valid token must both be refused.
        assertEquals(refused, linkThrough(screen, WidgetTest.ADA.toUpperCase()));
        assertEquals(refused, linkThrough(screen, WidgetTest.ADA.substring(1)));
        // Neither refusal may leave any token behind.
        assertFalse(prefs.contains("token"));
    }

    @Test
    public void appInFrontFollowsResumeAndPause() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // setup has already run onResume, so the flag is true before the pause.
        assertTrue(UpdateUtils.isAppInFront(context));
        screen.pause();
        assertFalse(UpdateUtils.isAppInFront(context));
    }

    @Test
    public void stylePickIsStoredAndTheWidgetRepaintsInItsPaper() throws Exception {
        int id = widgets.createWidget(WanderpostWidgetDelivery.class, R.layout.widget);
        Intent configure = new Intent(context, WidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigureActivity screen = Robolectric.buildActivity(WidgetConfigureActivity.class, configure).setup().get();
        assertEquals(WanderpostWidget.STYLE_NAMES.length, screen.getListView().getCount());
        // After a click on row 3, the checks follow that index through the stored frame_ value,
        // the frame's ColorDrawable compared with FRAME_COLORS[3][0], and the result intent.
        shadowOf(screen.getListView()).performItemClick(3);
        assertEquals(3, prefs.getInt("frame_" + id, 0));
        ColorDrawable paper = (ColorDrawable) widgets.getViewFor(id).findViewById(R.id.frame).getBackground();
        assertEquals(WanderpostWidget.FRAME_COLORS[3][0], paper.getColor());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingTheStyleScreenWithoutAPickCancels() {
        // The activity is built without the widget-id extra. Finishing it without a pick must
        // still give RESULT_CANCELED and no result intent.
        WidgetConfigureActivity screen = Robolectric.buildActivity(WidgetConfigureActivity.class).setup().get();
        screen.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getResultIntent());
    }
}
