// Stand-in for Google Play services' ConnectionResult: result codes of the Play services check.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
