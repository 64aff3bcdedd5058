// Stand-in for an obfuscated Google Play services API call base class, which no published
// library has under this name.
package com.google.android.gms.common.api.internal;

public abstract class x_2 {
    public x_2(int code) {}
}
