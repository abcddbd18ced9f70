/*
 * Collects session ids that need broadcasting in a thread-safe queue and hands each queued id to a
 * broadcaster when drained; the same id can be queued, and delivered, more than once.
 */
package com.solletia.pokerng.service;

import com.google.common.base.Function;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.stereotype.Component;

@Component
public class SessionBroadcastBufferManager {
    private final Queue<Integer> sessionIdQueue = new ConcurrentLinkedQueue<>();

    public void addSessionToBeBroadcasted(int sessionId) {
        sessionIdQueue.add(sessionId);
    }

    /**
     * Drains the queue, passing each buffered session id to the broadcaster.
     */
    public void forEach(Function<Integer, Void> broadcaster) {
        // Polling until null also picks up ids added during the drain.
        for(Integer sessionId = sessionIdQueue.poll(); sessionId != null; sessionId = sessionIdQueue.poll()) {
            broadcaster.apply(sessionId);
        }
    }
}
