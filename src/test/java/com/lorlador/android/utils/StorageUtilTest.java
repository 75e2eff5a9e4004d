/*
 * Pins where humanReadableByteCount switches units: with true it steps at 1000 and uses SI names,
 * with false at 1024 with binary names, showing one decimal once a unit is reached.
 */
package com.lorlador.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The byte counts that the transfer, file and settings screens show. */
public class StorageUtilTest {

    @Test
    public void byteCountsStepAtTheirUnit() {
        assertEquals("999 B", StorageUtil.humanReadableByteCount(999, true));
        assertEquals("1.0 kB", StorageUtil.humanReadableByteCount(1000, true));
        assertEquals("1023 B", StorageUtil.humanReadableByteCount(1023, false));
        assertEquals("1.0 KiB", StorageUtil.humanReadableByteCount(1024, false));
        assertEquals("1.5 MB", StorageUtil.humanReadableByteCountInSI(1500000));
        assertEquals("1.0 GiB", StorageUtil.humanReadableByteCount(1L << 30, false));
    }
}
