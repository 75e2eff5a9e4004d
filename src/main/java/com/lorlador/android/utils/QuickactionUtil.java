/*
 * Declares an empty utility class, with no fields or methods.
 */
package com.lorlador.android.utils;

public class QuickactionUtil {
}
