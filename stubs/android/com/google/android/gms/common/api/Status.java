// Stand-in for Google Play services' Status (not served by any registry here): a status code,
// 0 meaning success.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** True on success. */
    public boolean e() {
        return statusCode == 0;
    }
}
