/*
 * Unchecked exception raised when an event cannot be turned into JSON or its JSON is too long.
 */
package com.solletia.pokerng.service.eventbus.cluster;

public class ClusterMessageException extends RuntimeException {
    public ClusterMessageException(String message) {
        super(message);
    }

    public ClusterMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
