/*
 * The screen is started with the widget id in EXTRA_APPWIDGET_ID and lists
 * WanderpostWidget.STYLE_NAMES. A tap stores the row position and repaints the widget through the
 * class that WanderpostWidget.findWidgetClass reports for the id. It then returns RESULT_OK with
 * the id and finishes.
 */
package com.calrilio.wanderpost;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The widget configuration screen: lists the frame styles; a pick is stored as frame_<id> and
// the widget repaints in it.
public class WidgetConfigureActivity extends ListActivity {

    private int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving without a pick cancels the widget's placement.
        setResult(RESULT_CANCELED);
        // Without the extra, the id is INVALID_APPWIDGET_ID and a pick is stored under that key.
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                WanderpostWidget.STYLE_NAMES));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Context context = getApplicationContext();
        // The position indexes both STYLE_NAMES and WanderpostWidget.FRAME_COLORS; for example,
        // row 3 gives FRAME_COLORS[3][0] as the frame background, as ScreensTest checks.
        context.getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE).edit()
                .putInt("frame_" + appWidgetId, position).apply();
        WanderpostWidget.updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId,
                WanderpostWidget.findWidgetClass(context, appWidgetId));
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }
}
