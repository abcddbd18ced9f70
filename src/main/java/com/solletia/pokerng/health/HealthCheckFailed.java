/*
 * Unchecked exception raised when a health check fails. Each constructor passes its message, cause
 * or both straight to the matching RuntimeException constructor.
 */
package com.solletia.pokerng.health;

public class HealthCheckFailed extends RuntimeException {
    public HealthCheckFailed() {
    }

    public HealthCheckFailed(String message) {
        super(message);
    }

    public HealthCheckFailed(String message, Throwable cause) {
        super(message, cause);
    }

    public HealthCheckFailed(Throwable cause) {
        super(cause);
    }

    public HealthCheckFailed(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
