/*
 * Stand-in for the Play services ConnectionResult (com.google.android.gms.common.ConnectionResult).
 * Play services is not served by a reachable registry and no cast device is ever found here, so
 * nothing ever hands the app one; the type only has to exist for the app's cast callbacks.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
