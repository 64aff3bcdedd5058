// Stand-in for an obfuscated Google Play services internal type, which no published library
// has under this name; used only as a type.
package com.google.android.gms.common.api.internal;

public class e_2 {
}
