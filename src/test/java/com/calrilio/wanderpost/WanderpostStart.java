/*
 * A single test walks the app in order: it links through MainActivity, styles one widget through
 * WidgetConfigureActivity, and then places one widget of each class. After each step that starts a
 * paint, WidgetTest.settle waits, and then writeWidget renders the view at the size
 * WanderpostWidget.getWidgetSize reports. write measures and lays out a view at an exact size,
 * draws it into an ARGB_8888 bitmap and saves it as PNG.
 */
package com.calrilio.wanderpost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: Robolectric is the Android host, and this class does the launcher's part. It links
 * the phone through the launcher screen, picks a frame style for one widget through the
 * configuration screen, places each widget kind, lets them paint from the server stand-in and writes a PNG
 * of each widget and screen under target/start/. The token comes from -Dwanderpost.token (Ada of the stand-in's
 * data by default). Run: stubs/server/run, then mvn test -Dtest=WanderpostStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class WanderpostStart {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * This path is relative, so it is resolved against the working directory of the test process.
     */
    final File out = new File("target/start");

    @Test
    public void start() throws Exception {
        // mkdirs does nothing if the directory exists, and FileOutputStream overwrites earlier
        // PNGs of the same name.
        out.mkdirs();
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        // A wanderpost.token system property replaces the default WidgetTest.ADA.
        ScreensTest.linkThrough(launcher, System.getProperty("wanderpost.token", WidgetTest.ADA));
        writeScreen(launcher, "MainActivity");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        // This widget gets style 3, and the loop below places separate widgets, so the styled
        // picture and the plain pictures come from different ids.
        int styled = widgets.createWidget(WanderpostWidget.class, R.layout.widget);
        WidgetConfigureActivity styles = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent(context, WidgetConfigureActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, styled)).setup().get();
        // The screen is captured before the pick, because the click finishes the activity.
        writeScreen(styles, "WidgetConfigureActivity");
        shadowOf(styles.getListView()).performItemClick(3);
        WidgetTest.settle();
        writeWidget(widgets, styled, "WanderpostWidget-" + WanderpostWidget.STYLE_NAMES[3]);
        // The array uses the raw Class type because Java forbids creating arrays of a generic type
        // such as Class<? extends WanderpostWidget>.
        for (Class<? extends WanderpostWidget> kind : new Class[] {WanderpostWidget.class,
                WanderpostWidgetDelivery.class, WanderpostPhotoWidget.class, WanderpostRandomWidget.class}) {
            int id = widgets.createWidget(kind, R.layout.widget);
            WidgetTest.settle();
            writeWidget(widgets, id, kind.getSimpleName());
        }
    }

    void writeScreen(Activity screen, String name) throws Exception {
        View window = screen.getWindow().getDecorView();
        // setupActivity has already laid out the decor view, so its width and height are those of
        // the screen.
        write(window, window.getWidth(), window.getHeight(), name);
    }

    void writeWidget(ShadowAppWidgetManager widgets, int id, String name) throws Exception {
        int[] size = WanderpostWidget.getWidgetSize(context, AppWidgetManager.getInstance(context), id);
        write(widgets.getViewFor(id), size[0], size[1], name);
    }

    void write(View view, int width, int height, String name) throws Exception {
        // EXACTLY forces the given size whatever the layout would ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // Each pixel takes four bytes; for example, a 640x480 view needs 1,228,800 bytes.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        File file = new File(out, name + ".png");
        try (FileOutputStream png = new FileOutputStream(file)) {
            // The quality of 100 is ignored for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("wrote " + file);
    }
}
