/*
 * Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android.Crashlytics). Crash
 * reporting is a remote service that can't be had here, and the kit is not served by a reachable
 * registry; this plain stand-in only lets the app build the kit and hand it to Fabric.
 */
package com.crashlytics.android;

public class Crashlytics {
}
