/*
 * Drives home-screen widgets that show the newest post for the phone's linked token. The post
 * appears either as a cropped photo with a caption and sender avatar or, for the delivery provider
 * with unread items, as a tilted postcard drawing. Updates, resizes and a repeating fifteen-minute
 * alarm all lead to updateWidget. It builds framed RemoteViews on the calling thread, fetches JSON
 * and images on one shared background thread, then pushes the finished views. The
 * SharedPreferences file "wanderpost_widget" holds the shared state: the link token, each widget's
 * frame index and a per-widget flag for a completed photo paint.
 */
package com.calrilio.wanderpost;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import res.LayoutIds;
import res.ViewIds;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.FaceDetector;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider for the plain widget; its static helpers also serve the other providers listed in
 * WIDGET_CLASSES and the refreshAll entry point.
 */
public class WanderpostWidget extends AppWidgetProvider {

    /**
     * Custom broadcast action carried by the repeating alarm; onReceive matches it before handing
     * any other broadcast to the superclass.
     */
    private static final String TICK_ACTION =
            "com.example.wanderpost.WIDGET_TICK";

    /**
     * One worker thread for all widgets, so network fetches and bitmap work run one after another
     * and never on the broadcast thread.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * PendingIntents with equal intents and equal request codes are merged, and
     * FLAG_UPDATE_CURRENT would then overwrite the extras of another widget. Callers pass a
     * distinct request code per widget and target: appWidgetId for the plain open, 40000 +
     * appWidgetId for the post link.
     */
    static PendingIntent openIntent(Context context, int widgetId, String url, int requestCode) {
        // Every open tap goes through WidgetTapActivity with mode "open" and the widget id; the
        // url extra is added only when a target is known.
        Intent intent = new Intent(context, WidgetTapActivity.class)
                .putExtra("mode", "open")
                .putExtra("appWidgetId", widgetId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (url != null) {
            intent.putExtra("url", url);
        }
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing matching PendingIntent, which is
        // why each widget and target needs its own request code: widget 7 uses 7 for the plain
        // open and 40007 for the post link.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns the {paper, ink} colour pair chosen for one widget, read from the key "frame_" plus
     * its id.
     */
    static int[] getFrameColors(Context context, int appWidgetId, Class<?> cls) {
        SharedPreferences prefs = context.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE);
        int idx = prefs.getInt("frame_" + appWidgetId, 0);
        // A missing key reads as 0, and an out-of-range index such as a stored 12 also falls back
        // to 0, so the array access cannot throw.
        if (idx < 0 || idx >= FRAME_COLORS.length) idx = 0;
        return FRAME_COLORS[idx];
    }

    /**
     * Reads an optional string field where JSON null and blank text both count as absent,
     * returning "" so callers need only an isEmpty check.
     */
    public static String optNonBlank(JSONObject json, String key) {
        String value = json.optString(key, "");
        // optString yields the text null for an explicit JSON null, hence the string comparison;
        // {"avatar": null} and {"avatar": "  "} both give "".
        if ("null".equals(value) || value.trim().isEmpty()) return "";
        return value;
    }

    /**
     * Finds which provider owns a widget id by asking AppWidgetManager for each class's ids, in
     * WIDGET_CLASSES order. An id owned by neither class falls back to the base class.
     */
    static Class<?> findWidgetClass(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> cls : WIDGET_CLASSES) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, cls));
            for (int id : ids) {
                if (id == appWidgetId) return cls;
            }
        }
        return WanderpostWidget.class;
    }

    /**
     * Makes a tap on viewId send a standard update broadcast for just this widget to the given
     * provider, so its onUpdate repaints it. Request code 50000 + id keeps this intent apart from
     * the open intents.
     */
    static void bindRefreshClick(Context context, RemoteViews views, int viewId, int appWidgetId, Class<?> cls) {
        Intent refresh = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        refresh.setComponent(new ComponentName(context, cls));
        refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ appWidgetId });
        views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, 50000 + appWidgetId,
                refresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Hides the token value before a URL goes into a message or log. Everything from token= up to
     * the next ampersand becomes an ellipsis, so a?token=abc&x=1 becomes a?token=…&x=1.
     */
    public static String redactToken(String url) {
        return url.replaceAll("token=[^&]*", "token=\u2026");
    }

    static void logDebug(String message) {
    }

    /**
     * Returns the source untouched for a null bitmap or a non-positive size, and otherwise crops
     * it around its focus point.
     */
    static Bitmap safeCropCenter(Bitmap source, int width, int height) {
        if (source == null || width <= 0 || height <= 0) return source;
        return cropCenter(source, width, height);
    }

    /**
     * Rough skin-tone test used to boost edge weight in findFocusPoint. Red must lead green, green
     * must not trail blue, and the channels must spread enough not to be grey. Example:
     * (200,150,120) passes every test, while grey (128,128,128) fails r > g.
     */
    private static boolean isWarmColor(int pixel) {
        int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = pixel & 0xff;
        int maxc = Math.max(r, Math.max(g, b));
        int minc = Math.min(r, Math.min(g, b));
        return r > 60 && g > 30 && b > 15
                && r > g && g >= b
                && (maxc - minc) > 12
                && Math.abs(r - g) > 8;
    }

    /**
     * Resamples the whole source into a new width×height ARGB bitmap with filtering and dithering,
     * ignoring aspect ratio; cropCenter passes sizes that already keep the ratio.
     */
    private static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(source, null, new RectF(0, 0, width, height), paint);
        return scaled;
    }

    /**
     * Arms the repeating tick, with the first firing one interval from now. Because tickIntent
     * always resolves to the same PendingIntent, calling this again replaces the earlier schedule
     * instead of adding a second one.
     */
    static void scheduleTicks(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            return;
        }
        // Inexact RTC alarm every 15 minutes. It does not wake the device, so ticks can bunch up
        // or arrive late.
        alarms.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, tickIntent(context));
    }

    /**
     * Cancels with an equal PendingIntent from tickIntent, which is how AlarmManager finds the
     * alarm to remove.
     */
    static void cancelTicks(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            alarms.cancel(tickIntent(context));
        }
    }

    /**
     * A fixed action and request code 7001 make every call return the same PendingIntent, which
     * scheduleTicks and cancelTicks rely on. The broadcast is addressed to this class, so only
     * this provider's onReceive sees ticks.
     */
    private static PendingIntent tickIntent(Context context) {
        Intent intent = new Intent(context, WanderpostWidget.class).setAction(TICK_ACTION);
        return PendingIntent.getBroadcast(context, 7001, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Decides whether a failure is a transient connection problem worth one retry. It walks the
     * cause chain, so a wrapped UnknownHostException still counts.
     */
    public static boolean isNetworkError(Exception error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException
                    || t instanceof SocketTimeoutException
                    || t instanceof ConnectException) {
                return true;
            }
            // Platform-internal exception types are matched by simple class name, since they are
            // not referenced as types here.
            String klass = t.getClass().getSimpleName();
            if (klass.equals("GaiException") || klass.equals("ErrnoException")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads bytes with at most one retry. A network-class failure, as judged by
     * isNetworkError, waits 1.5 s and tries once more, and a second failure propagates. HTTP
     * status errors and all other failures are rethrown at once.
     */
    private static byte[] fetchBytes(String url) throws Exception {
        try {
            return downloadBytes(url);
        } catch (Exception error) {
            if (!isNetworkError(error)) {
                throw error;
            }
            Thread.sleep(1500);
            return downloadBytes(url);
        }
    }

    /**
     * Returns the whole body of a 200 response. Any other status disconnects and throws with a
     * message starting "HTTP <status> from", the format that errorMessage and isNotFound parse.
     */
    private static byte[] downloadBytes(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read timeouts of 8 s and 12 s bound each attempt. A timeout raises
        // SocketTimeoutException, which fetchBytes retries once.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        int status = connection.getResponseCode();
        if (status != 200) {
            connection.disconnect();
            throw new Exception("HTTP " + status + " from " + redactToken(url));
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, ending the loop; each pass copies only the bytes
            // actually read.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // Stream and connection are released whether the copy finishes or throws.
            in.close();
            connection.disconnect();
        }
    }

    /**
     * Text counterpart of fetchBytes, with the same single 1.5 s retry on network-class errors
     * only.
     */
    static String fetchText(String url) throws Exception {
        try {
            return downloadText(url);
        } catch (Exception error) {
            if (!isNetworkError(error)) {
                throw error;
            }
            Thread.sleep(1500);
            return downloadText(url);
        }
    }

    /**
     * Same status handling as downloadBytes, but with an 8 s read timeout and a 4 KiB buffer.
     */
    private static String downloadText(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        int status = connection.getResponseCode();
        if (status != 200) {
            connection.disconnect();
            throw new Exception("HTTP " + status + " from " + redactToken(url));
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            // Bytes are decoded as UTF-8 only once the full body is in, so a multi-byte character
            // split across two reads stays intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    /**
     * Accepts exactly 48 lowercase hex digits after trimming. Null, any other length, or an
     * uppercase or non-hex character returns false.
     */
    public static boolean isHexToken(String value) {
        if (value == null) return false;
        String token = value.trim();
        if (token.length() != 48) return false;
        for (int i = 0; i < 48; i++) {
            char c = token.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    /**
     * Turns a failure into a short caption, logging it first. The cause chain is walked from the
     * outermost exception inward. The first link with an "HTTP" message or a recognised type
     * decides the text; nothing matching gives the generic fallback.
     */
    public static String errorMessage(Throwable error) {
        Log.e("Wanderpost", "widget fetch failed", error);
        for (Throwable t = error; t != null; t = t.getCause()) {
            String message = t.getMessage() == null ? "" : t.getMessage();
            if (message.startsWith("HTTP ")) {
                int status = 0;
                // Characters 5 to 7 hold the status, so "HTTP 404 from …" gives "404". A message
                // too short to slice leaves status at 0.
                try { status = Integer.parseInt(message.substring(5, 8).trim()); } catch (Exception ignored) {}
                if (status == 401 || status == 403) return "Link this phone again";
                if (status == 404) return "That photo is gone";
                if (status >= 500) return "Wanderpost had an error";
                // Any other status shows its number, so 429 gives "Server said 429"; an unreadable
                // status shows "Server said no".
                return "Server said " + (status > 0 ? status : "no");
            }
            if (t instanceof UnknownHostException) return "Can't find the server";
            if (t instanceof SocketTimeoutException) return "Server took too long";
            if (t instanceof ConnectException) return "Server didn't answer";
            if (t instanceof SSLException) return "Secure connection failed";
            if (t instanceof JSONException) return "Odd reply from server";
            if (t instanceof FileNotFoundException) return "That photo is gone";
            // Same name-based match as isNetworkError, for platform exceptions raised when no
            // network is usable.
            String klass = t.getClass().getSimpleName();
            if (klass.equals("GaiException") || klass.equals("ErrnoException")) return "No connection";
        }
        return "Couldn't reach Wanderpost";
    }

    /**
     * True when any link in the cause chain is an HTTP 404 or 410 from downloadBytes, or a
     * FileNotFoundException. Either means the resource itself is gone rather than unreachable.
     */
    public static boolean isNotFound(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            String message = t.getMessage() == null ? "" : t.getMessage();
            if (message.startsWith("HTTP 404") || message.startsWith("HTTP 410")) return true;
            if (t instanceof FileNotFoundException) return true;
        }
        return false;
    }

    /**
     * One-line caption in the default dark ink colour.
     */
    static Bitmap renderLine(Context context, String text, int widthPx) {
        return renderText(context, text, widthPx, 0xFF3B342A);
    }

    /**
     * Draws text into a bitmap exactly widthPx wide (at least 1 px) and 34 dp tall, with 19 dp
     * text. At density 2 that is a 68 px strip with 38 px text.
     */
    static Bitmap renderText(Context context, String text, int widthPx, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        int heightPx = Math.round(34 * density);
        int measuredWidth = Math.max(1, widthPx);
        Bitmap bitmap = Bitmap.createBitmap(measuredWidth, heightPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(19 * density);
        try {
            // The bundled script font is loaded from assets on every call; if it is missing or
            // unreadable, the system cursive family is used.
            paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "caveat.ttf"));
        } catch (Throwable t) {
            paint.setTypeface(Typeface.create("cursive", Typeface.NORMAL));
        }

        // Ellipsizing first keeps the text to one line that fits the width, so a long caption ends
        // in an ellipsis instead of wrapping off the strip.
        CharSequence clipped = TextUtils.ellipsize(text == null ? "" : text, paint,
                measuredWidth, TextUtils.TruncateAt.END);

        // API 23 and later use the builder, which also caps the layout at one line. Earlier
        // versions use the older constructor with the same width and spacing.
        StaticLayout layout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layout = StaticLayout.Builder
                    .obtain(clipped, 0, clipped.length(), paint, measuredWidth)
                    .setMaxLines(1)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .setLineSpacing(0, 0.95f)
                    .build();
        } else {
            layout = new StaticLayout(clipped, paint, measuredWidth,
                    Layout.Alignment.ALIGN_NORMAL, 0.95f, 0, false);
        }

        // Centres the line box vertically in the strip. When the layout is taller than the strip,
        // the offset is clamped at 0 so the top stays visible.
        canvas.translate(0, Math.max(0, (heightPx - layout.getHeight()) / 2f));
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * Cuts the largest centred square from the source and paints it as a disc with a light ring. A
     * 120×90 source gives a 90 px square taken from x = 15.
     */
    private static Bitmap circleCrop(Bitmap source) {
        if (source == null) return null;
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source,
                (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float center = size / 2f;
        canvas.drawCircle(center, center, center, paint);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        // Ring width is 4.5 % of the diameter with a 2 px floor. Its radius is pulled in by half
        // the stroke so the outer edge stays inside the bitmap.
        ring.setStrokeWidth(Math.max(2f, size * 0.045f));
        ring.setColor(0xFFF2ECDC);
        canvas.drawCircle(center, center, center - ring.getStrokeWidth() / 2f, ring);
        return output;
    }

    /**
     * Builds a paper-coloured corner piece: a square with a quarter-circle hole, 1.5 ×
     * cornerRadius wide and at least 8 px.
     */
    private static Bitmap cornerMask(Context context, boolean right, int colour) {
        int size = Math.max(8, Math.round(cornerRadius(context) * 1.5f));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Path ring = new Path();
        ring.addRect(0, 0, size, size, Path.Direction.CW);
        Path arc = new Path();
        // A circle of radius size centred on the bottom-right corner (right = true) leaves the
        // top-left area filled. Centred on the bottom-left, it leaves the top-right filled.
        arc.addCircle(right ? size : 0f, size, size, Path.Direction.CW);
        // DIFFERENCE removes the circle from the square, so only the concave corner region gets
        // painted.
        ring.op(arc, Path.Op.DIFFERENCE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        canvas.drawPath(ring, paint);
        return bitmap;
    }

    /**
     * Scales the source to cover width×height, then cuts a window over findFocusPoint's point. A
     * 1000×500 source into 300×300 gives scale 0.6 and a 600×300 image. A focus x of 0.8 then asks
     * for left = 480 − 150 = 330, which is clamped to the last valid value, 300.
     */
    static Bitmap cropCenter(Bitmap source, int width, int height) {
        if (source == null || width <= 0 || height <= 0) return source;
        float[] point = findFocusPoint(source);
        // Taking the larger ratio makes both sides reach the target, so one dimension matches
        // exactly and the other overflows and is cropped.
        float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight());
        int scaledW = Math.max(1, Math.round(source.getWidth() * scale));
        int scaledH = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = scaleBitmap(source, scaledW, scaledH);
        int cropW = Math.min(width, scaledW);
        int cropH = Math.min(height, scaledH);
        // The third value sets where the focus sits vertically in the window. A value of 0.5
        // centres it, while the 0.32 returned for faces puts a face about a third of the way down.
        float biasY = point.length > 2 ? point[2] : 0.5f;
        int left = Math.round(point[0] * scaledW - cropW / 2f);
        int top = Math.round(point[1] * scaledH - cropH * biasY);
        // Clamping keeps the window inside the scaled image, so a focus point near an edge slides
        // the crop to that border.
        left = Math.max(0, Math.min(scaledW - cropW, left));
        top = Math.max(0, Math.min(scaledH - cropH, top));
        return Bitmap.createBitmap(scaled, left, top, cropW, cropH);
    }

    /**
     * Returns {x, y, verticalBias} as fractions of the bitmap: faces first (ML Kit, then the
     * platform detector), otherwise the centre of edge energy, otherwise the middle.
     */
    static float[] findFocusPoint(Bitmap source) {
        // Accumulates x fractions for the platform-detector pass below.
        float sumX = 0f;
        try {
            // The ML Kit detector is created per call and closed in the finally below. Any error
            // from it, including the timeout, drops to the next strategy through the outer catch.
            com.google.mlkit.vision.face.FaceDetector detector = FaceDetection.getClient(
                    new FaceDetectorOptions.Builder()
                            .setPerformanceMode(2)
                            .setLandmarkMode(1)
                            .setClassificationMode(1)
                            .setMinFaceSize(0.06f)
                            .build());
            List<Face> faces;
            try {
                // Blocks the calling thread for up to 6 s waiting for detection; in updateWidget
                // that is the executor thread.
                faces = Tasks.await(detector.process(InputImage.fromBitmap(source, 0)),
                        6L, TimeUnit.SECONDS);
            } finally {
                detector.close();
            }
            if (faces != null && !faces.isEmpty()) {
                float weightedX = 0f;
                float totalWeight = 0f;
                float weightedY = 0f;
                for (Face face : faces) {
                    Rect box = face.getBoundingBox();
                    // Each face counts in proportion to its box area, at least 1, so a large face
                    // dominates. A 100 px² face at x 0.2 and a 300 px² face at x 0.6 average to
                    // 0.5.
                    float weight = Math.max(1, box.width() * box.height());
                    weightedX += box.exactCenterX() / source.getWidth() * weight;
                    weightedY += box.exactCenterY() / source.getHeight() * weight;
                    totalWeight += weight;
                }
                return new float[]{weightedX / totalWeight, weightedY / totalWeight, 0.32f};
            }
        } catch (Throwable ignored) {}
        try {
            // The platform detector needs an even width and RGB_565.
            int sampleW = Math.min(512, source.getWidth() & ~1);
            float sampleWidth = sampleW;
            int sampleH = Math.max(2, Math.round(source.getHeight() * sampleWidth / source.getWidth()));
            Bitmap sample = Bitmap.createScaledBitmap(source, sampleW, sampleH, true)
                    .copy(Bitmap.Config.RGB_565, false);
            FaceDetector.Face[] found = new FaceDetector.Face[4];
            // Finds up to 4 faces; unlike the ML Kit pass, their midpoints are averaged without
            // weights.
            int count = new FaceDetector(sampleW, sampleH, 4).findFaces(sample, found);
            if (count > 0) {
                float sumY = 0f;
                for (int n = 0; n < count; n++) {
                    PointF mid = new PointF();
                    found[n].getMidPoint(mid);
                    sumX += mid.x / sampleWidth;
                    sumY += mid.y / sampleH;
                }
                return new float[]{sumX / count, sumY / count, 0.32f};
            }
        } catch (Throwable ignored) {}
        float gridWidth = 40;
        try {
            // Edge-energy fallback on a 40-column thumbnail whose row count follows the aspect
            // ratio, so a 1000×500 image gives 20 rows.
            int rows = Math.max(2, Math.round(gridWidth * source.getHeight() / source.getWidth()));
            Bitmap grid = Bitmap.createScaledBitmap(source, 40, rows, true);
            int[] pixels = new int[rows * 40];
            grid.getPixels(pixels, 0, 40, 0, 0, 40, rows);
            double total = 0.0;
            double weightedX = 0.0;
            double weightedY = 0.0;
            // Border pixels are skipped so each pixel can be compared with its right and lower
            // neighbours without leaving the array.
            for (int y = 1; y < rows - 1; y++) {
                for (int x = 1; x < 39; x++) {
                    int index = y * 40 + x;
                    int pixel = pixels[index];
                    // Edge strength is the luminance step to the right plus the step downward.
                    double edge = Math.abs(luminance(pixel) - luminance(pixels[index + 1]))
                            + Math.abs(luminance(pixel) - luminance(pixels[(y + 1) * 40 + x]));
                    // Favour skin-like tones, damp blown-out highlights.
                    if (isWarmColor(pixel)) {
                        edge *= 3.5;
                    }
                    // Pixels brighter than 235 keep only a quarter of their weight, so glare pulls
                    // the centre less.
                    if (luminance(pixel) > 235) {
                        edge *= 0.25;
                    }
                    total += edge;
                    weightedX += x * edge;
                    weightedY += edge * y;
                }
            }
            if (total > 0.0) {
                // The weighted centroid becomes fractions by dividing by the grid size, with
                // vertical bias 0.5 because no face was found.
                return new float[]{(float) (weightedX / total / 40), (float) (weightedY / total / rows), 0.5f};
            }
        } catch (Throwable ignored) {}
        // Reached when every strategy fails or the image has no edge energy at all, such as a flat
        // single colour.
        return new float[]{0.5f, 0.5f, 0.5f};
    }

    /**
     * Fallback avatar: a filled disc in one colour with the first character of name in the other,
     * plus the same light ring as circleCrop. A null or empty name shows "?".
     */
    private static Bitmap initialAvatar(String name, int sizePx, int disk, int mark) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(disk);
        float centre = sizePx / 2f;
        canvas.drawCircle(centre, centre, centre, paint);
        paint.setColor(mark);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(sizePx * 0.54f);
        paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The baseline is the centre minus half of ascent + descent, which centres the glyph box
        // vertically.
        canvas.drawText(name == null || name.isEmpty() ? "?" : name.substring(0, 1),
                centre, centre - (metrics.ascent + metrics.descent) / 2f, paint);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Math.max(2f, sizePx * 0.045f));
        ring.setColor(0xFFF2ECDC);
        canvas.drawCircle(centre, centre, centre - ring.getStrokeWidth() / 2f, ring);
        return bitmap;
    }

    /** Approximate luma (0-255) of an RGB pixel. */
    private static int luminance(int pixel) {
        // The weights 77, 151 and 28 sum to 256. Because + binds tighter than >>, the shift
        // divides the whole sum by 256, so pure white gives 255.
        return ((pixel >> 16) & 0xff) * 77 + ((pixel >> 8) & 0xff) * 151 + (pixel & 0xff) * 28 >> 8;
    }

    /**
     * Draws the delivery card: a 3:2 card tilted 4°, with a striped border, sender, stamp with
     * avatar, and recipient. It is scaled so its rotated bounding box fits the widget minus
     * margins. The result is cropped to that box plus a small pad.
     */
    static Bitmap renderPostcard(Context context, int widthPx, int heightPx, String sender,
                                 String recipient, Bitmap avatar, int unseen) {
        Bitmap out = Bitmap.createBitmap(Math.max(1, widthPx), Math.max(1, heightPx),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density = context.getResources().getDisplayMetrics().density;

        final double ANGLE_DEG = 4.0;
        final double angleRad = Math.toRadians(ANGLE_DEG);
        // The margin is 6 dp on each side, 12 dp in total, taken off both width and height.
        float margin = 6 * density * 2f;
        float targetW = widthPx - margin;
        float targetH = targetW / 1.5f;

        // A w×h rectangle rotated by θ has a bounding box w cos θ + h sin θ wide and w sin θ + h
        // cos θ tall. At density 2 and width 300, targetW 276 and targetH 184 give about 288 ×
        // 203.
        float boundingW = (float)(targetW * Math.cos(angleRad) + targetH * Math.sin(angleRad));
        float boundingH = (float)(targetW * Math.sin(angleRad) + targetH * Math.cos(angleRad));

        // With a 200 px height, the height fit gives 176 / 203 ≈ 0.87, smaller than 276 / 288 ≈
        // 0.96. The card therefore becomes about 240 × 160.
        float scale = Math.min(targetW / boundingW, (heightPx - margin) / boundingH);
        float cardW = targetW * scale;
        float cardH = targetH * scale;
        // u is one hundredth of the card height, so every later size and position scales with the
        // card.
        float u = cardH / 100f;
        canvas.save();

        float cx = widthPx / 2f;
        float cy = heightPx / 2f;
        // Rotating the canvas about the widget centre tilts everything drawn until the matching
        // restore. The card itself is laid out as an upright centred rectangle.
        canvas.rotate((float) -ANGLE_DEG, cx, cy);

        float left = (widthPx - cardW) / 2f;
        float top = (heightPx - cardH) / 2f;
        RectF card = new RectF(left, top, left + cardW, top + cardH);

        // A translucent shadow offset 2 dp right and 4 dp down is drawn first, so the card covers
        // most of it.
        paint.setColor(0x55000000);
        canvas.drawRect(card.left + 2 * density, card.top + 4 * density,
                card.right + 2 * density, card.bottom + 4 * density, paint);

        paint.setColor(0xFFEFE7D4);
        canvas.drawRect(card, paint);

        // Border thickness tracks card size but never drops below 3.5 px.
        float border = Math.max(3.5f, 6.5f * u);
        canvas.save();
        Path ring = new Path();
        ring.addRect(card, Path.Direction.CW);
        RectF inner = new RectF(card);
        inner.inset(border, border);
        Path hole = new Path();
        hole.addRect(inner, Path.Direction.CW);
        ring.op(hole, Path.Op.DIFFERENCE);
        // Clipping to the ring between the card edge and the inner rectangle lets the stripes
        // below be long lines that show only in the border.
        canvas.clipPath(ring);
        paint.setStrokeWidth(border);
        // Each stripe rises one card height over the same horizontal distance. Stripes start one
        // card height left of the card, so the diagonals cover both corners. Colours alternate on
        // each step of 2.4 borders.
        float step = border * 2.4f;
        int stripeIndex = 0;
        for (float x = card.left - cardH; x < card.right + cardH; x += step, stripeIndex++) {
            paint.setColor(stripeIndex % 2 == 0 ? 0xFFB0705F : 0xFF6A8299);
            canvas.drawLine(x, card.bottom, x + cardH, card.top, paint);
        }
        paint.setStrokeWidth(0);
        canvas.restore();

        TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        Typeface script = null;
        try {
            script = Typeface.createFromAsset(context.getAssets(), "caveat.ttf");
        } catch (Throwable ignored) {}

        text.setColor(0xFF8A7F6A);
        text.setTextSize(Math.max(7f, u * 7f));
        text.setLetterSpacing(0.16f);
        // A small spaced label, then the sender name in the script font when it loaded, each
        // placed relative to the border and u.
        canvas.drawText("FROM,", card.left + border + 5 * u,
                card.top + border + 14 * u, text);
        if (script != null) text.setTypeface(script);
        text.setColor(0xFF5E5340);
        text.setTextSize(Math.max(12f, u * 15f));
        text.setLetterSpacing(0);
        canvas.drawText(sender == null ? "" : sender,
                card.left + border + 5 * u, card.top + border + 30 * u, text);

        // The stamp is a 26u square tucked into the top-right corner inside the border.
        float stamp = 26 * u;
        float stampMargin = 4 * u;
        RectF stampRect = new RectF(card.right - border - stampMargin - stamp,
                card.top + border + stampMargin,
                card.right - border - stampMargin,
                card.top + border + stampMargin + stamp);
        paint.setColor(0xFFE3D3AE);
        canvas.drawRect(stampRect, paint);
        // The avatar is scaled into the stamp inset by 2.5u and clipped to a circle; without one,
        // only the plain stamp and its outline show.
        if (avatar != null) {
            RectF face = new RectF(stampRect);
            face.inset(2.5f * u, 2.5f * u);
            Path postageHole = new Path();
            postageHole.addCircle(face.centerX(), face.centerY(),
                    face.width() / 2f, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(postageHole);
            canvas.drawBitmap(avatar, null, face, paint);
            canvas.restore();
        }
        // The outline is drawn after the avatar so it sits on top, and the paint style goes back
        // to FILL afterwards.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, u));
        paint.setColor(0x553C3428);
        canvas.drawRect(stampRect, paint);
        paint.setStyle(Paint.Style.FILL);

        // The recipient is centred at 68 % of the card height, with a "TO" label above at 55 %;
        // null names draw as empty.
        text.setTypeface(script != null ? script : Typeface.DEFAULT);
        text.setColor(0xFF4C4334);
        text.setTextSize(Math.max(15f, u * 21f));
        text.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(recipient == null ? "" : recipient,
                card.centerX(), card.top + cardH * 0.68f, text);
        text.setTypeface(Typeface.DEFAULT);
        text.setColor(0xFF8A7F6A);
        text.setTextSize(Math.max(6.5f, border));
        text.setLetterSpacing(0.2f);
        canvas.drawText("TO", card.centerX(), card.top + cardH * 0.55f, text);
        text.setTextAlign(Paint.Align.LEFT);
        // Ends the rotation begun at the first save.
        canvas.restore();

        // The crop is the scaled rotated box around the centre plus 4 dp on each side, clamped to
        // the bitmap, which trims margin left over by the fit.
        int cropLeft = Math.max(0, Math.round(cx - boundingW * scale / 2f - 4 * density));
        int cropTop = Math.max(0, Math.round(cy - boundingH * scale / 2f - 4 * density));
        int cropW = Math.min(out.getWidth() - cropLeft,
                Math.round(boundingW * scale + 8 * density));
        int cropH = Math.min(out.getHeight() - cropTop,
                Math.round(boundingH * scale + 8 * density));

        // A crop of 1 px or less on either side means the box collapsed, so the uncropped bitmap
        // is returned.
        if (cropW > 1 && cropH > 1) {
            return Bitmap.createBitmap(out, cropLeft, cropTop, cropW, cropH);
        }
        return out;
    }

    /**
     * Corner radius for the photo masks. It uses the system widget radius where the platform
     * defines one, otherwise 20 dp, then subtracts 7 dp with a 14 dp floor. At density 2 without
     * the system value, 40 − 14 = 26 px is raised to 28 px.
     */
    private static float cornerRadius(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        float radius = 20 * density;
        try {
            // getIdentifier returns 0 when the dimen does not exist, which leaves the 20 dp
            // default in place.
            int id = context.getResources().getIdentifier(
                    "system_app_widget_background_radius", "dimen", "android");
            if (id != 0) radius = context.getResources().getDimension(id);
        } catch (Exception ignored) {}
        return Math.max(14 * density, radius - 7 * density);
    }

    /**
     * Downloads an image and decodes it no larger than needed. A bounds-only pass reads the size,
     * then inSampleSize doubles while both halved sides still meet the minimum. Example: 4000×3000
     * with a 300×300 minimum steps through 2, 4 and 8, then stops because 16 would give 250 wide.
     * It decodes at 500×375.
     */
    static Bitmap fetchBitmap(String url, int minWidth, int minHeight) throws Exception {
        byte[] data = fetchBytes(url);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        int sample = 1;
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Unknown bounds or a non-positive minimum leave the sample at 1, giving a full-size
        // decode. Data BitmapFactory cannot read yields null, which cropCenter and circleCrop pass
        // through.
        if (minWidth > 0 && minHeight > 0 && bounds.outWidth > 0 && bounds.outHeight > 0) {
            // Largest power of two that keeps the decoded image at least the requested size.
            while (bounds.outWidth / (sample * 2) >= minWidth
                    && bounds.outHeight / (sample * 2) >= minHeight) {
                sample *= 2;
            }
            options.inSampleSize = sample;
        }
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Display names of the frame styles, in the same order as the rows of FRAME_COLORS.
     */
    public static final String[] STYLE_NAMES = {
        "Photo paper","Conservatory","Terracotta","Harbor","Wisteria",
        "Conservatory dark","Terracotta dark","Harbor dark","Wisteria dark"
    };
    /**
     * Each row is {paper, ink}: updateWidget uses element 0 for the frame and element 1 for text.
     * The last four rows swap to dark paper with light ink.
     */
    public static final int[][] FRAME_COLORS = {
        { 0xFFF2ECDC, 0xFF3B342A },
        { 0xFF9BB07E, 0xFF23301F },
        { 0xFFB4714A, 0xFF2E1B10 },
        { 0xFF94AEB8, 0xFF1E2A30 },
        { 0xFFA98CC6, 0xFF241B30 },
        { 0xFF33452F, 0xFFF2ECDC },
        { 0xFF4A3123, 0xFFF2ECDC },
        { 0xFF2E3F4A, 0xFFF2ECDC },
        { 0xFF3D3150, 0xFFF2ECDC },
    };

    /**
     * Providers painted by updateWidget; refreshAll and findWidgetClass scan them in this order.
     */
    static final Class<?>[] WIDGET_CLASSES = {
        WanderpostWidget.class, WanderpostWidgetDelivery.class
    };

    /**
     * Paints each requested id through the paint hook, so subclasses get their own rendering.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            paint(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Resizing changes the photo area, so the widget is repainted at its new size.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle newOptions) {
        paint(context, manager, appWidgetId);
    }

    /** Paints one widget of this provider; the photo and shuffle widgets override it. */
    void paint(Context context, AppWidgetManager manager, int appWidgetId) {
        updateWidget(context, manager, appWidgetId, getClass());
    }

    /**
     * Called when the first widget of this provider is placed; it starts the shared tick.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        scheduleTicks(context);
    }

    /**
     * Called when the last widget of this provider is removed; the tick is cancelled before the
     * default handling.
     */
    @Override
    public void onDisabled(Context context) {
        cancelTicks(context);
        super.onDisabled(context);
    }

    /**
     * A tick re-arms the alarm, refreshes every widget type and returns without the default
     * dispatch. All other broadcasts, including updates, go to the superclass.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (TICK_ACTION.equals(intent == null ? null : intent.getAction())) {
            logDebug("widgets refreshing on the quarter-hour tick");
            scheduleTicks(context);
            refreshAll(context);
            return;
        }
        super.onReceive(context, intent);
    }

    /**
     * Repaints one widget. Without a token it shows the linking hint. Otherwise it shows a
     * placeholder until a photo has been painted once, queues the fetch on EXECUTOR and returns at
     * once. The background task picks the empty, postcard or photo layout, and any exception goes
     * to paintFailure.
     */
    public static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId, Class<?> cls) {
        int[] colors = getFrameColors(context, appWidgetId, cls);
        int paper = colors[0];
        int ink = colors[1];
        // The postcard branch is chosen by the class name ending in "Delivery".
        boolean delivery = cls.getSimpleName().endsWith("Delivery");
        String token = linkedToken(context);
        // The background task captures this views object and changes it further before pushing it.
        // Each later updateAppWidget therefore sends the full state, including the frame and
        // corner bitmaps.
        RemoteViews views = framedViews(context, paper);
        // The default tap opens WidgetTapActivity with no url; it is replaced below when mail is
        // unseen and after a failure.
        views.setOnClickPendingIntent(ViewIds.root, openIntent(context, appWidgetId, null, appWidgetId));
        if (token != null) {
            float density = context.getResources().getDisplayMetrics().density;
            int[] area = photoArea(context, manager, appWidgetId);
            int photoW = area[0];
            int photoH = area[1];
            SharedPreferences prefs = context.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE);
            // The "painted_" flag is set only after a successful photo paint. The placeholder
            // therefore shows on first load and after empty or failed fetches, but never once a
            // photo has been painted.
            if (!prefs.getBoolean("painted_" + appWidgetId, false)) {
                views.setImageViewBitmap(ViewIds.caption,
                        renderText(context, "Checking the post\u2026", photoW, ink));
                manager.updateAppWidget(appWidgetId, views);
            }
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject latest = new JSONObject(
                                fetchText("https://post.wanderpost.example/api/widget/latest?token=" + token));
                        // An "empty" reply paints only the caption and returns; badges, counts and
                        // photo stay as the fresh layout defines them.
                        if (latest.optBoolean("empty")) {
                            paintCaption(context, manager, appWidgetId, views, "Nothing's arrived yet", photoW, ink);
                            return;
                        }
                        String line = captionLine(latest);
                        StringBuilder badgeText = new StringBuilder();
                        JSONArray badges = latest.optJSONArray("badges");
                        if (badges != null) {
                            for (int n = 0; n < badges.length(); n++) {
                                if (badgeText.length() > 0) {
                                    badgeText.append(" ");
                                }
                                badgeText.append(badges.optString(n));
                            }
                        }
                        if (badgeText.length() > 0) {
                            views.setTextViewText(ViewIds.badges, badgeText.toString());
                            views.setViewVisibility(ViewIds.badges, View.VISIBLE);
                        } else {
                            views.setViewVisibility(ViewIds.badges, View.GONE);
                        }
                        int unseen = latest.optInt("unseen", 0);
                        if (unseen > 0) {
                            // Counts above 99 are shown as "99+".
                            views.setTextViewText(ViewIds.unseenCount, unseen > 99 ? "99+" : String.valueOf(unseen));
                            views.setViewVisibility(ViewIds.unseenCount, View.VISIBLE);
                        } else {
                            views.setViewVisibility(ViewIds.unseenCount, View.GONE);
                        }
                        // With unseen items, the root tap targets the post page. It uses request
                        // code 40000 + id so it does not overwrite the plain open intent of this
                        // or another widget.
                        if (unseen > 0) {
                            views.setOnClickPendingIntent(ViewIds.root,
                                    openIntent(context, appWidgetId, "https://post.wanderpost.example/?post=1",
                                            40000 + appWidgetId));
                        }
                        // Postcard mode needs both the delivery provider and at least one unseen
                        // item; anything else takes the photo layout.
                        if (delivery && unseen > 0) {
                            String avatarPath = optNonBlank(latest, "avatar");
                            Bitmap avatar;
                            if (!avatarPath.isEmpty()) {
                                try {
                                    avatar = fetchBitmap("https://post.wanderpost.example" + avatarPath, 120, 120);
                                } catch (Exception avatarError) {
                                    avatar = null;
                                }
                            } else {
                                avatar = null;
                            }
                            // A failed or missing avatar falls back to a 40 dp initial disc. The
                            // "initial" field wins over the first letter of "by".
                            if (avatar == null) {
                                String initial = latest.optString("initial", "");
                                avatar = initialAvatar(initial.isEmpty() ? latest.optString("by", "?") : initial,
                                        Math.round(density * 40), ink, paper);
                            }
                            views.setImageViewBitmap(ViewIds.postcard,
                                    renderPostcard(context, photoW, photoH, latest.optString("by", ""),
                                            latest.optString("toName", ""), avatar, unseen));
                            views.setViewVisibility(ViewIds.postcard, View.VISIBLE);
                            // INVISIBLE keeps the photo's space in the layout, so the postcard
                            // occupies the same area.
                            views.setViewVisibility(ViewIds.photo, View.INVISIBLE);
                            String mailroom = latest.optString("mailroom", "");
                            String waiting;
                            if (unseen == 1) {
                                waiting = "A letter is waiting";
                            } else {
                                waiting = unseen + " letters waiting";
                            }
                            // The mailroom name is appended only when scope is "all". With 3
                            // unseen and mailroom "Hall", this gives "3 letters waiting · Hall".
                            String status = "all".equals(latest.optString("scope", "")) && !mailroom.isEmpty()
                                    ? waiting + " \u00b7 " + mailroom : waiting;
                            views.setImageViewBitmap(ViewIds.caption, renderText(context, status, photoW, ink));
                            views.setViewVisibility(ViewIds.mailroom, View.GONE);
                            views.setViewVisibility(ViewIds.avatar, View.GONE);
                            views.setViewVisibility(ViewIds.badges, View.GONE);
                            manager.updateAppWidget(appWidgetId, views);
                        } else {
                            views.setViewVisibility(ViewIds.postcard, View.GONE);
                            views.setViewVisibility(ViewIds.photo, View.VISIBLE);
                            String mailroom = latest.optString("mailroom", "");
                            if (!mailroom.isEmpty()) {
                                views.setTextViewText(ViewIds.mailroom, mailroom);
                                views.setViewVisibility(ViewIds.mailroom, View.VISIBLE);
                            } else {
                                views.setViewVisibility(ViewIds.mailroom, View.GONE);
                            }
                            String avatarPath = optNonBlank(latest, "avatar");
                            Bitmap avatar;
                            if (!avatarPath.isEmpty()) {
                                try {
                                    // Avatar failures are logged with the token redacted and do
                                    // not stop the photo paint; a 34 dp initial disc is used
                                    // instead.
                                    avatar = circleCrop(fetchBitmap("https://post.wanderpost.example" + avatarPath,
                                            120, 120));
                                } catch (Exception avatarError) {
                                    Log.w("Wanderpost",
                                            "avatar fetch failed: "
                                            + redactToken("https://post.wanderpost.example" + avatarPath), avatarError);
                                    avatar = null;
                                }
                            } else {
                                avatar = null;
                            }
                            if (avatar == null) {
                                String initial = latest.optString("initial", "");
                                avatar = initialAvatar(initial.isEmpty() ? latest.optString("by", "?") : initial,
                                        Math.round(density * 34), ink, paper);
                            }
                            views.setImageViewBitmap(ViewIds.avatar, avatar);
                            views.setViewVisibility(ViewIds.avatar, View.VISIBLE);
                            // getString throws JSONException when "photo" is absent, sending the
                            // whole paint to paintFailure. The decode asks for at least the photo
                            // area so cropCenter can trim it exactly.
                            Bitmap photoBitmap = cropCenter(fetchBitmap("https://post.wanderpost.example"
                                    + latest.getString("photo"), photoW, photoH), photoW, photoH);
                            views.setImageViewBitmap(ViewIds.caption, renderText(context, line, photoW, ink));
                            if (photoBitmap != null) {
                                views.setImageViewBitmap(ViewIds.photo, photoBitmap);
                            }
                            manager.updateAppWidget(appWidgetId, views);
                            // Set only on this path, marking that a photo is on screen.
                            prefs.edit().putBoolean("painted_" + appWidgetId, true).apply();
                        }
                    } catch (Exception error) {
                        // Every failure, including bad JSON and HTTP errors, becomes a caption
                        // plus a tap-to-refresh on the root.
                        paintFailure(context, manager, appWidgetId, views, cls, error, photoW, ink);
                    }
                }
            });
            // Returning here skips the unlinked message while the fetch runs in the background.
            return;
        }
        paintUnlinked(context, manager, appWidgetId, views, ink);
    }

    /** A post's caption, or "from" its sender when it has none. */
    static String captionLine(JSONObject post) {
        // A whitespace-only caption counts as none, so a post with a blank caption and no "by"
        // gives "from someone".
        String caption = post.optString("caption", "");
        return caption.trim().isEmpty() ? "from " + post.optString("by", "someone") : caption;
    }

    /** The stored link token, or null when this phone is not linked. */
    static String linkedToken(Context context) {
        // A missing or whitespace-only token is reported as null, the signal updateWidget uses to
        // show the linking hint.
        String token = context.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE)
                .getString("token", null);
        return token != null && !token.trim().isEmpty() ? token : null;
    }

    /** The widget layout with its frame and photo corners in the paper colour. */
    static RemoteViews framedViews(Context context, int paper) {
        // The frame colour is set through the view's setBackgroundColor method by name. Each top
        // corner gets a paper-coloured mask that rounds the photo's corner.
        RemoteViews views = new RemoteViews(context.getPackageName(), LayoutIds.widget);
        views.setInt(ViewIds.frame, "setBackgroundColor", paper);
        // right = true yields the mask filled at its top-left, so it goes on the top-left corner
        // view.
        views.setImageViewBitmap(ViewIds.topLeftCorner, cornerMask(context, true, paper));
        views.setImageViewBitmap(ViewIds.topRightCorner, cornerMask(context, false, paper));
        return views;
    }

    /**
     * Pixel space for the photo: the widget size minus 18 dp across and 52 dp down, never below 1
     * px. At density 2, a 300×400 px widget gives 264×296.
     */
    static int[] photoArea(Context context, AppWidgetManager manager, int appWidgetId) {
        float density = context.getResources().getDisplayMetrics().density;
        int[] size = getWidgetSize(context, manager, appWidgetId);
        return new int[] {
            Math.max(1, size[0] - Math.round(18 * density)),
            Math.max(1, size[1] - Math.round(52 * density))
        };
    }

    /**
     * Renders text into the caption and pushes the views, along with everything else already set
     * on them.
     */
    static void paintCaption(Context context, AppWidgetManager manager, int appWidgetId,
                             RemoteViews views, String text, int widthPx, int ink) {
        views.setImageViewBitmap(ViewIds.caption, renderText(context, text, widthPx, ink));
        manager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Sets the caption from errorMessage and rebinds the root tap to refresh this widget through
     * its own provider class.
     */
    static void paintFailure(Context context, AppWidgetManager manager, int appWidgetId,
                             RemoteViews views, Class<?> cls, Exception error, int widthPx, int ink) {
        String message = errorMessage(error);
        bindRefreshClick(context, views, ViewIds.root, appWidgetId, cls);
        paintCaption(context, manager, appWidgetId, views, message, widthPx, ink);
    }

    /**
     * The linking hint is laid out at a fixed 150 dp width, regardless of widget size.
     */
    static void paintUnlinked(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, int ink) {
        views.setImageViewBitmap(ViewIds.caption,
                renderText(context, "Open Wanderpost \u2192 Profile \u2192 Link this phone",
                        Math.round(context.getResources().getDisplayMetrics().density * 150), ink));
        manager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Refreshes every widget of every type. Providers in WIDGET_CLASSES go through updateWidget,
     * then the photo and random widgets through their own static methods.
     */
    public static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> cls : WIDGET_CLASSES) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, cls));
            for (int id : ids) {
                updateWidget(context, manager, id, cls);
            }
        }
        int[] photo = manager.getAppWidgetIds(
                new ComponentName(context, WanderpostPhotoWidget.class));
        for (int id : photo) {
            WanderpostPhotoWidget.refreshWidget(context, manager, id);
        }
        int[] random = manager.getAppWidgetIds(
                new ComponentName(context, WanderpostRandomWidget.class));
        for (int id : random) {
            WanderpostRandomWidget.updateWidget(context, manager, id);
        }
    }

    /**
     * Returns the widget's current size in pixels for the device orientation; option sizes are in
     * dp and are multiplied by density.
     */
    static int[] getWidgetSize(Context context, AppWidgetManager manager, int appWidgetId) {
        float density = context.getResources().getDisplayMetrics().density;
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        // On API 31 and later the host may report several candidate sizes. The first whose shape
        // matches the device orientation wins (width ≥ height counts as landscape), else the first
        // entry. Any failure reading them falls through to the older keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                List<SizeF> sizes =
                        options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
                if (sizes != null && !sizes.isEmpty()) {
                    SizeF best = sizes.get(0);
                    for (SizeF candidate : sizes) {
                        boolean isLandscape = candidate.getWidth() >= candidate.getHeight();
                        if (isLandscape == landscape) {
                            best = candidate;
                            break;
                        }
                    }
                    return new int[] {
                        Math.max(1, Math.round(best.getWidth() * density)),
                        Math.max(1, Math.round(best.getHeight() * density))
                    };
                }
            } catch (Throwable ignored) {}
        }

        // With the older keys, landscape uses maximum width and minimum height, and portrait uses
        // minimum width and maximum height, each defaulting to 110 dp. In portrait at density 2.5,
        // a min width of 160 and max height of 220 give 400×550 px.
        int width = landscape
                ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 110)
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
        int height = landscape
                ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        return new int[] {
            Math.max(1, Math.round(width * density)),
            Math.max(1, Math.round(height * density))
        };
    }
}
