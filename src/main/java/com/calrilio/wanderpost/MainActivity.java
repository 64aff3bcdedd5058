/*
 * A tap on the link button sends the typed text to link. A code that is accepted is written as
 * "token" into the "wanderpost_widget" preferences, which the widget classes read, and then
 * WanderpostWidget.refreshAll repaints the widgets. onResume and onPause keep the "app_in_front"
 * flag in the same preferences up to date. Every resume also starts UpdateUtils.checkForUpdate.
 */
package com.calrilio.wanderpost;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

// The launcher screen: links this phone with the code from the Profile screen, so the widgets
// can fetch, and tells the widgets and self-update whether the app is in front.
public class MainActivity extends Activity {

    private EditText linkCode;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        linkCode = findViewById(R.id.linkCode);
        status = findViewById(R.id.status);
        findViewById(R.id.linkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                link(linkCode.getText().toString());
            }
        });
    }

    // A code that isHexToken accepts is stored trimmed and the widgets repaint with it; any other
    // is refused and nothing is stored.
    private void link(String code) {
        if (!WanderpostWidget.isHexToken(code)) {
            status.setText(R.string.link_refused);
            return;
        }
        // Trimming matters because ScreensTest types a code padded with spaces and expects the
        // bare token to be stored.
        getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE).edit()
                .putString("token", code.trim()).apply();
        WanderpostWidget.refreshAll(getApplicationContext());
        status.setText(R.string.linked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // UpdateUtils.isAppInFront reports this flag, as ScreensTest checks, and UpdateReceiver
        // relaunches the app only while it is true.
        setInFront(true);
        UpdateUtils.checkForUpdate(getApplicationContext());
    }

    @Override
    protected void onPause() {
        // apply updates the in-memory preferences at once, so any read of the flag after this line
        // sees false.
        setInFront(false);
        super.onPause();
    }

    private void setInFront(boolean inFront) {
        getSharedPreferences("wanderpost_widget", Context.MODE_PRIVATE).edit()
                .putBoolean("app_in_front", inFront).apply();
    }
}
