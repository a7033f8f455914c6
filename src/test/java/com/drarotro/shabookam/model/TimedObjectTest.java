/*
 * Checks that wrapping content in TimedObject stamps it with CacheConstants.TODAY.
 */
package com.drarotro.shabookam.model;

import static org.junit.Assert.assertEquals;

import com.drarotro.shabookam.utils.CacheConstants;

import org.junit.Test;

public class TimedObjectTest {

    @Test
    public void contentIsStampedWithToday() {
        assertEquals(CacheConstants.TODAY, new TimedObject<>(new Config()).getDate());
    }
}
