/*
 * Sets a stop time on a session's timer through SessionStateService. The session id comes from the
 * path and the stop time from the JSON body, and the answer is 200 with no entity.
 */
package com.solletia.pokerng.rest;

import com.solletia.pokerng.rest.request.TimerRequest;
import com.solletia.pokerng.service.state.SessionStateService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Path("/session/{sessionId}/timer")
public class TimerResource {
    public static final Logger log = LoggerFactory.getLogger(TimerResource.class);

    private final SessionStateService sessionStateService;

    @Inject
    public TimerResource(SessionStateService sessionStateService) {
        this.sessionStateService = sessionStateService;
    }

    @POST
    public Response set(@PathParam("sessionId") Integer sessionId, TimerRequest timerRequest) {
        // Any validation of the session or the stop time is left to setTimer; this method passes
        // both values on as received.
        sessionStateService.setTimer(sessionId, timerRequest.stopTime);
        return Response.ok().build();
    }
}
