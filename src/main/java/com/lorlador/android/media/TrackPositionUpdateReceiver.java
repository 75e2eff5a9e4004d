/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorlador.android.media;

public class TrackPositionUpdateReceiver {
}
