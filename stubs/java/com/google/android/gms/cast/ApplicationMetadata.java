/*
 * Stand-in for the Play services cast ApplicationMetadata (com.google.android.gms.cast
 * .ApplicationMetadata). Play services cast is not served by a reachable registry and no cast
 * device is ever found here, so nothing ever hands the app one; the type only has to exist for the
 * app's cast callbacks.
 */
package com.google.android.gms.cast;

public class ApplicationMetadata {
}
