// Stand-in for a Google Play services API call base class (not served by any registry here).
package com.google.android.gms.common.api.internal;

public abstract class x_2 {
    public x_2(int code) {}
}
