/*
 * get finds the activity's fragment under TAG, or adds one. Callbacks are kept by tag. Each
 * lifecycle method first records its state number and then calls the same step on every registered
 * callback. A callback registered after onCreate gets a replay from replay(), which subclasses
 * override. getState and getSavedBundle expose the state and bundle that such a replay needs.
 */
package lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * A headless fragment that forwards its lifecycle to the callbacks registered on it, by tag.
 * State: 0 before onCreate, then 1 created, 2 started, 3 resumed, 4 stopped, 5 destroyed.
 */
public class LifecycleFragment extends Fragment implements LifecycleHolder
{
    static final String TAG = "LifecycleFragment";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Map<String, LifecycleCallback> callbacks = new HashMap<String, LifecycleCallback>();
    private int state;
    /**
     * Holds the bundle onCreate received, kept for callbacks that register later; it is null on a
     * first start.
     */
    private Bundle savedBundle;

    /**
     * The fragment on the host's activity, added there when it has none yet.
     */
    public static LifecycleFragment get(LifecycleHost host)
    {
        FragmentManager manager = host.getActivity().getFragmentManager();
        LifecycleFragment fragment = (LifecycleFragment) manager.findFragmentByTag(TAG);
        if (fragment == null)
        {
            fragment = new LifecycleFragment();
            // commitNowAllowingStateLoss adds the fragment synchronously, so a later get finds it
            // by tag. It also works after the activity has saved its state.
            manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }

    static int getState(LifecycleFragment fragment)
    {
        return fragment.state;
    }

    static Bundle getSavedBundle(LifecycleFragment fragment)
    {
        return fragment.savedBundle;
    }

    /**
     * A callback registered after onCreate gets the steps it missed, posted to the main thread.
     */
    @Override
    public void registerCallback(String tag, LifecycleCallback callback)
    {
        // Registering again under the same tag replaces the earlier callback.
        callbacks.put(tag, callback);
        // State 0 means onCreate has not run yet, and onCreate will then deliver every step, so no
        // replay is posted.
        if (state > 0)
        {
            mainHandler.post(replay(callback, tag));
        }
    }

    Runnable replay(LifecycleCallback callback, String tag)
    {
        return new LifecycleRunnableA(this, callback, tag);
    }

    @Override
    public LifecycleCallback findCallback(String tag, Class type)
    {
        // An unknown tag gives null, and a stored callback of another type makes Class.cast throw
        // ClassCastException.
        return (LifecycleCallback) type.cast(callbacks.get(tag));
    }

    @Override
    public Activity getHostActivity()
    {
        return getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        state = 1;
        savedBundle = savedInstanceState;
        for (Map.Entry<String, LifecycleCallback> entry : callbacks.entrySet())
        {
            // Each callback gets only the sub-bundle saved under its own tag, or null when there
            // is no saved state.
            entry.getValue().onCreate(savedInstanceState != null ? savedInstanceState.getBundle(entry.getKey()) : null);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        state = 2;
        for (LifecycleCallback callback : callbacks.values())
        {
            callback.onStart();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        state = 3;
        for (LifecycleCallback callback : callbacks.values())
        {
            callback.onResume();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        state = 4;
        for (LifecycleCallback callback : callbacks.values())
        {
            callback.onStop();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        state = 5;
        for (LifecycleCallback callback : callbacks.values())
        {
            callback.onDestroy();
        }
    }
}
