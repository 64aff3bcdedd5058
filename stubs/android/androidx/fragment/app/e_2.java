// Stand-in for an AndroidX fragment manager type (obfuscated name, not served by any
// registry here), used only as a type.
package androidx.fragment.app;

public class e_2 {
}
