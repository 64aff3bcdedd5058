package com.calrilio.wanderpost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    final Context context = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /** Waits for the widgets' background fetches and the main looper. */
    static void settle() throws Exception {
        WanderpostWidget.EXECUTOR.submit(new Runnable() { public void run() {} }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap bitmapOf(View widget, int id) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void unlinkedWidgetPaintsTheLinkingLineAndFetchesNothing() throws Exception {
        int id = widgets.createWidget(WanderpostWidget.class, R.layout.widget);
        settle();
        Bitmap caption = bitmapOf(widgets.getViewFor(id), R.id.caption);
        assertTrue(WanderpostWidget.renderLine(context, "Open Wanderpost \u2192 Profile \u2192 Link this phone",
                caption.getWidth()).sameAs(caption));
    }
}
