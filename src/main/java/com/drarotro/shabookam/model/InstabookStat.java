/*
 * Read-only view of a counter and its last date as text.
 */
package com.drarotro.shabookam.model;

public interface InstabookStat {
    int getCounter();
    String getLastDate();
}
