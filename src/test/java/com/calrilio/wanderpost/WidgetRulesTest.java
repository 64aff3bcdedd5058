/*
 * Checks WanderpostWidget's static rules one at a time: how a failure becomes a caption, when a
 * failure counts as not found, what a linking token must look like, which size a widget is drawn
 * at, and where a photo is cut. Native graphics mode gives decoded bitmaps real pixels, so the
 * crop test can read colours back. Only the size test touches widget state, through Robolectric's
 * AppWidgetManager shadow.
 */
package com.calrilio.wanderpost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SizeF;

import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void errorMessageMapsTheFirstRecognisableCause() {
        // The status is read from the exception message in the form HTTP code, and both 401 and
        // 403 lead to the relinking prompt.
        assertEquals("Link this phone again", WanderpostWidget.errorMessage(new Exception("HTTP 401 from x")));
        assertEquals("Link this phone again", WanderpostWidget.errorMessage(new Exception("HTTP 403 from x")));
        assertEquals("That photo is gone", WanderpostWidget.errorMessage(new Exception("HTTP 404 from x")));
        assertEquals("Wanderpost had an error", WanderpostWidget.errorMessage(new Exception("HTTP 503 from x")));
        // A status with no wording of its own is echoed, so 418 gives Server said 418, while an
        // unreadable status falls back to Server said no.
        assertEquals("Server said 418", WanderpostWidget.errorMessage(new Exception("HTTP 418 from x")));
        assertEquals("Server said no", WanderpostWidget.errorMessage(new Exception("HTTP ?")));
        // The UnknownHostException sits one level down as a cause, so the mapping looks through
        // the cause chain and not only at the outer exception.
        assertEquals("Can't find the server",
                WanderpostWidget.errorMessage(new RuntimeException("wrapped", new UnknownHostException("post"))));
        assertEquals("Secure connection failed", WanderpostWidget.errorMessage(new SSLException("handshake")));
        assertEquals("Odd reply from server", WanderpostWidget.errorMessage(new JSONException("not json")));
        // Anything unrecognised, here an exception with no message at all, gets the general
        // reachability line.
        assertEquals("Couldn't reach Wanderpost", WanderpostWidget.errorMessage(new IllegalStateException()));
    }

    @Test
    public void notFoundIsA404Or410OrAMissingFile() {
        assertTrue(WanderpostWidget.isNotFound(new Exception("HTTP 404 from x")));
        assertTrue(WanderpostWidget.isNotFound(new Exception("HTTP 410 from x")));
        // As in the error mapping, a FileNotFoundException counts even when it is only the cause.
        assertTrue(WanderpostWidget.isNotFound(new Exception("fetch", new FileNotFoundException())));
        assertFalse(WanderpostWidget.isNotFound(new Exception("HTTP 500 from x")));
    }

    @Test
    public void hexTokenIsExactly48LowercaseHexCharacters() {
        // Three copies of the sixteen hex digits, 48 characters.
        String token = "0123456789abcdef0123456789abcdef0123456789abcdef";
        // Leading and trailing whitespace is allowed, so the value is trimmed before it is
        // checked.
        assertTrue(WanderpostWidget.isHexToken(" " + token + "\n"));
        assertFalse(WanderpostWidget.isHexToken(token.toUpperCase()));
        // 47 characters fail, as does a 48-character string ending in g; null gives false rather
        // than an exception.
        assertFalse(WanderpostWidget.isHexToken(token.substring(1)));
        assertFalse(WanderpostWidget.isHexToken(token.substring(1) + "g"));
        assertFalse(WanderpostWidget.isHexToken(null));
    }

    @Test
    public void widgetSizeTakesTheSizeMatchingTheOrientationElseTheRange() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(WanderpostWidget.class, R.layout.widget);
        float density = context.getResources().getDisplayMetrics().density;
        Bundle options = new Bundle();
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
                new ArrayList<SizeF>(Arrays.asList(new SizeF(300, 150), new SizeF(120, 200))));
        manager.updateAppWidgetOptions(id, options);
        // Sizes in the list are in dp, and the expected pair is the taller 120 by 200 entry, not
        // the first one. It is converted to pixels by density and rounded, so at density 2 it
        // would be 240 by 400.
        assertArrayEquals(new int[] {Math.round(120 * density), Math.round(200 * density)},
                WanderpostWidget.getWidgetSize(context, manager, id));

        id = shadowOf(manager).createWidget(WanderpostWidget.class, R.layout.widget);
        options = new Bundle();
        // Without a sizes list the range is used, and the expected pair is the minimum width with
        // the maximum height.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 130);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
        manager.updateAppWidgetOptions(id, options);
        assertArrayEquals(new int[] {Math.round(130 * density), Math.round(180 * density)},
                WanderpostWidget.getWidgetSize(context, manager, id));
    }

    @Test
    public void cropKeepsAnOffCentreSubjectInFrame() throws Exception {
        // A 240x160 harbour with a warm face-like oval centred at (180, 60).
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/data/photos/harbour.png"));
        Bitmap source = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The focus x is a fraction of the width: the oval's centre at 180 of 240 is 0.75, and the
        // check only requires more than 0.6.
        float[] focus = WanderpostWidget.findFocusPoint(source);
        assertTrue("focus x " + focus[0], focus[0] > 0.6f);
        Bitmap crop = WanderpostWidget.cropCenter(source, 100, 100);
        assertEquals(100, crop.getWidth());
        assertEquals(100, crop.getHeight());
        // Scaled to 150x100 and cut at the right edge, the oval's middle lands at about (62, 37);
        // a centred cut would show the sky there.
        int pixel = crop.getPixel(62, 37);
        // Red above green above blue marks the warm oval rather than the sky.
        assertTrue(Color.red(pixel) > Color.green(pixel) && Color.green(pixel) > Color.blue(pixel));
    }
}
