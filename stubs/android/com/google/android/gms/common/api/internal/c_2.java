// Stand-in for a Google Play services internal type (not served by any registry here),
// used only as a type.
package com.google.android.gms.common.api.internal;

public class c_2 {
}
