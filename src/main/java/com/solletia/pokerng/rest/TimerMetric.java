/*
 * Measures the milliseconds elapsed from construction to each call of end.
 */
package com.solletia.pokerng.rest;

import java.util.Date;

public class TimerMetric {
    private final long time = new Date().getTime();

    public long end() {
        long now = new Date().getTime();
        return now - time;
    }
}
