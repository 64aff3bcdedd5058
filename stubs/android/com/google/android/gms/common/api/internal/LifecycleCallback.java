// Stand-in for Google Play services' LifecycleCallback (not served by any registry here): the
// lifecycle hooks a fragment forwards, each doing nothing unless overridden.
package com.google.android.gms.common.api.internal;

import android.os.Bundle;

public abstract class LifecycleCallback {
    /** onCreate, with the bundle saved for this callback or null. */
    public void f(Bundle savedState) {}

    /** onStart. */
    public void j() {}

    /** onResume. */
    public void h() {}

    /** onStop. */
    public void k() {}

    /** onDestroy. */
    public void g() {}
}
