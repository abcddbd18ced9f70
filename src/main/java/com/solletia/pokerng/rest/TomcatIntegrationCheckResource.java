/*
 * Reports over GET whether the Tomcat integration has failed, wrapping the boolean from
 * TomcatIntegrationInfoService in a TomcatIntegrationCheckResponse.
 */
package com.solletia.pokerng.rest;

import com.solletia.pokerng.rest.response.TomcatIntegrationCheckResponse;
import com.solletia.pokerng.service.TomcatIntegrationInfoService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Path("/tomcatIntegrationCheck")
public class TomcatIntegrationCheckResource {
    public static final Logger log = LoggerFactory.getLogger(TomcatIntegrationCheckResource.class);

    private final TomcatIntegrationInfoService tomcatIntegrationInfoService;

    @Inject
    public TomcatIntegrationCheckResource(TomcatIntegrationInfoService tomcatIntegrationInfoService) {
        this.tomcatIntegrationInfoService = tomcatIntegrationInfoService;
    }

    @GET
    public Response doTomcatIntegrationCheck() {
        // A failed check is still answered with 200; the outcome travels only in the response
        // body, so clients must read the flag rather than the status code.
        boolean isFailed = tomcatIntegrationInfoService.isFailed();
        return Response.ok(new TomcatIntegrationCheckResponse(isFailed)).build();
    }
}
