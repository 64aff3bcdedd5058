/*
 * Prints rather than asserts, as a runnable demonstration. A callback registered on an already
 * resumed activity is replayed the steps it missed, a success Status completes a CompletionSource
 * with its result, and a client's connection failure reaches its callbacks once the main looper
 * runs.
 */
package lifecycle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import common.AccountAccess;
import connection.ConnectResult;
import tasks.CompletionSource;

/**
 * A short example of the lifecycle library, with Robolectric as the Android host:
 * mvn test -Dtest=LifecycleExample
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleExample {

    @Test
    public void example() {
        // A callback registered after the activity has resumed still gets onCreate, onStart and
        // onResume.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // get returns the fragment held for this activity, so later calls with the same activity
        // share it.
        LifecycleFragment fragment = LifecycleFragment.get(new LifecycleHost(activity));
        fragment.registerCallback("example", new LifecycleCallback(null) {
            @Override
            public void onCreate(Bundle savedState) { System.out.println("late callback: onCreate, saved state " + savedState); }

            @Override
            public void onStart() { System.out.println("late callback: onStart"); }

            @Override
            public void onResume() { System.out.println("late callback: onResume"); }
        });
        // The replayed steps are posted to the main looper, so nothing prints until it idles.
        shadowOf(Looper.getMainLooper()).idle();

        // A status completes a task source: with the result on success.
        CompletionSource source = new CompletionSource();
        // Status code 0 is success, so the source's result becomes the given string.
        StatusResultUtils.dispatchResult(new Status(0), "profile loaded", source);
        System.out.println("dispatched a success: " + source.getResult());

        // A client's connection failure reaches its callbacks on the main thread.
        ApiClientBase client = new ApiClientBase(new ClientCallbacks() {
            @Override
            public void onSuspended(int cause) {}

            @Override
            public void onFailed(ConnectResult result) { System.out.println("client failed with code " + result.getCode()); }

            @Override
            public void onAccessResolved(AccountAccess connection, Set scopes) {}
        }, Collections.singleton("profile"));
        // The failure notice is posted as well; LifecycleTest shows it arrives with code 4.
        client.notifyConnectionFailed();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
