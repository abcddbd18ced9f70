/*
 * Maps Guava's UncheckedExecutionException to HTTP 500. A HealthCheckFailed cause gets the same
 * ErrorResponse body as when thrown directly, and any other cause puts the wrapper exception
 * itself in the entity.
 */
package com.solletia.pokerng.rest.exception;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.solletia.pokerng.health.HealthCheckFailed;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class UncheckedExecutionExceptionMapper implements ExceptionMapper<UncheckedExecutionException> {

    private final HealthCheckFailedMapper healthCheckFailedMapper = new HealthCheckFailedMapper();

    @Override
    public Response toResponse(UncheckedExecutionException exception) {
        // Only the direct cause is checked, so a HealthCheckFailed nested one level deeper falls
        // through to the generic 500.
        Throwable cause = exception.getCause();
        if (cause instanceof HealthCheckFailed) {
            return healthCheckFailedMapper.toResponse((HealthCheckFailed) cause);
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exception).build();
    }
}
