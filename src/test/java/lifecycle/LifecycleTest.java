/*
 * LifecycleHost refuses a null activity, and a callback registered late on LifecycleFragment or
 * LifecycleFragmentSupport is replayed the steps it missed. StatusResultUtils completes a
 * CompletionSource only once, and ApiClientBase delivers its notices on the main thread in the
 * order they were raised.
 */
package lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import common.AccountAccess;
import connection.ConnectResult;
import results.ClientResult;
import tasks.CompletionSource;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /** Records the steps a callback gets, onCreate with the bundle it was handed. */
    static final class Recorder extends LifecycleCallback {
        final List<Object> steps = new ArrayList<Object>();

        Recorder() { super(null); }

        /**
         * A non-null saved state is recorded as the bundle itself, so a test can check exactly
         * which bundle reached the callback.
         */
        @Override public void onCreate(Bundle savedState) { steps.add(savedState == null ? "onCreate" : savedState); }
        @Override public void onStart() { steps.add("onStart"); }
        @Override public void onResume() { steps.add("onResume"); }
        @Override public void onStop() { steps.add("onStop"); }
        @Override public void onDestroy() { steps.add("onDestroy"); }
    }

    /** Registers a new recorder on the fragment and returns the steps replayed to it. */
    static List<Object> lateSteps(LifecycleFragment fragment) {
        Recorder recorder = new Recorder();
        fragment.registerCallback("late", recorder);
        // Replay is posted to the main looper, so the steps appear only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.steps;
    }

    @Test
    public void hostRefusesNull() {
        assertEquals("Activity must not be null",
                assertThrows(NullPointerException.class, () -> new LifecycleHost(null)).getMessage());
    }

    @Test
    public void lateCallbacksGetTheStepsTheyMissed() {
        ActivityController<Activity> created = Robolectric.buildActivity(Activity.class).create();
        // An activity that was only created replays just onCreate.
        assertEquals(List.of("onCreate"), lateSteps(LifecycleFragment.get(new LifecycleHost(created.get()))));

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        LifecycleFragment fragment = LifecycleFragment.get(new LifecycleHost(controller.get()));
        // A second host on the same activity gets the same fragment.
        assertSame(fragment, LifecycleFragment.get(new LifecycleHost(controller.get())));
        assertEquals(List.of("onCreate", "onStart", "onResume"), lateSteps(fragment));

        Bundle mine = new Bundle();
        Bundle saved = new Bundle();
        saved.putBundle("late", mine);
        // After onCreate with a saved state, a callback registered as late gets only onCreate,
        // with the bundle stored under its own key rather than the whole saved state.
        fragment.onCreate(saved);
        assertEquals(List.of(mine), lateSteps(fragment));

        LifecycleFragmentSupport support = new LifecycleFragmentSupport();
        controller.get().getFragmentManager().beginTransaction().add(support, "support").commitNow();
        // Even after the activity is destroyed, the support fragment replays all five steps in
        // order.
        controller.pause().stop().destroy();
        assertEquals(List.of("onCreate", "onStart", "onResume", "onStop", "onDestroy"), lateSteps(support));
    }

    @Test
    public void statusCompletesTheSourceOnce() {
        CompletionSource success = new CompletionSource();
        assertTrue(StatusResultUtils.dispatchResult(new Status(0), "done", success));
        assertEquals("done", success.getResult());
        // A second dispatch to a source that is already complete returns false and leaves the
        // result as it was.
        assertFalse(StatusResultUtils.dispatchResult(new Status(8), null, success));
        assertEquals("done", success.getResult());

        CompletionSource failure = new CompletionSource();
        // A failing status completes the source with an exception named after its code and ignores
        // the result argument.
        assertTrue(StatusResultUtils.dispatchResult(new Status(8), "ignored", failure));
        assertEquals("status 8", failure.getException().getMessage());
    }

    @Test
    public void clientNoticesReachItsCallbacksOnTheMainThread() {
        final List<Object> heard = new ArrayList<Object>();
        Set<String> scopes = Collections.singleton("profile");
        ApiClientBase client = new ApiClientBase(new ClientCallbacks() {
            @Override public void onSuspended(int cause) {}
            @Override public void onFailed(ConnectResult result) { heard.add(result.getCode()); }
            @Override public void onAccessResolved(AccountAccess access, Set granted) { heard.add(access); heard.add(granted); }
        }, scopes);
        AccountAccess access = new AccountAccess() {};
        client.notifyConnectionFailed();
        client.postResult(new ClientResult(new ConnectResult(0), access));
        client.postResult(new ClientResult(new ConnectResult(7), null));
        // Nothing is delivered while the notices are queued. Idling runs them in order: code 4
        // from the failure notice, then the access and the scopes for result code 0, then code 7
        // for the failed result.
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(4, access, scopes, 7), heard);
    }
}
