/*
 * Turns a HealthCheckFailed thrown from a resource into an HTTP 500 response whose entity is an
 * ErrorResponse holding the exception's message as its error.
 */
package com.solletia.pokerng.rest.exception;

import com.solletia.pokerng.health.HealthCheckFailed;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class HealthCheckFailedMapper implements ExceptionMapper<HealthCheckFailed> {

    @Override
    public Response toResponse(HealthCheckFailed healthCheckFailed) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(ErrorResponse.builder().error(healthCheckFailed.getMessage()).build()).build();
    }

}
