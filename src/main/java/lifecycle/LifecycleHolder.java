/*
 * Contract for an object that stores lifecycle callbacks under tags, finds them again by tag and
 * type, exposes its host activity, and starts activities for results.
 */
package lifecycle;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleHolder
{

    void registerCallback(String tag, LifecycleCallback callback);

    LifecycleCallback findCallback(String tag, Class type);

    Activity getHostActivity();

    void startActivityForResult(Intent intent, int requestCode);
}
