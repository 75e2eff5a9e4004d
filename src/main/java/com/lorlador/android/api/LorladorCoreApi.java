/*
 * Declares an empty public class with no members.
 */
package com.lorlador.android.api;

public class LorladorCoreApi {
}
