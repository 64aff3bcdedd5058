/*
 * Receives integer lifecycle state changes and a bundle of restored state.
 */
package lifecycle;

import android.os.Bundle;

public interface LifecycleListener
{
    void onStateChanged(int state);
    void onRestoreState(Bundle bundle);
}
