/*
 * Hands out increasing long values from one shared atomic counter, which starts at the
 * construction time in milliseconds rounded down to a whole second.
 */
package com.solletia.pokerng.service;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component
public class SequencerService {
    private final AtomicLong sequencer;

    public SequencerService() {
        sequencer = new AtomicLong(System.currentTimeMillis() / 1000 * 1000);
    }

    public long getNext() {
        return sequencer.getAndIncrement();
    }
}
