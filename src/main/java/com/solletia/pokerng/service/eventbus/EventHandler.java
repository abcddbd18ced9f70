package com.solletia.pokerng.service.eventbus;

/**
 * Event bus handler.
 */
public interface EventHandler<T> {
    /**
     * Called on the poster's thread. Any exception reaches the poster.
     */
    void handle(T item);
}
