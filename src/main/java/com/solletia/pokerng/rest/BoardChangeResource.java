/*
 * REST endpoint a client calls after changing the board in a session. It passes the session id and
 * an optional issue id to the session state service, which broadcasts the change and refreshes the
 * board. It answers 204 with no body and logs how long the request took.
 */
package com.solletia.pokerng.rest;

import com.solletia.pokerng.rest.request.BoardChangeRequest;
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

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("/boardchange/{sessionId}")
public class BoardChangeResource {

    public static final Logger log = LoggerFactory.getLogger(BoardChangeResource.class);

    private final SessionStateService sessionStateService;

    @Inject
    public BoardChangeResource(SessionStateService sessionStateService) {
        this.sessionStateService = sessionStateService;
    }

    @POST
    public Response broadcastBoardChange(@PathParam("sessionId") Integer sessionId, BoardChangeRequest boardChangeRequest) {
        log.debug("POST:/boardchange/" + sessionId);
        TimerMetric timer = new TimerMetric();
        // The service takes a primitive long, so a missing issueId is sent as 0. For example, a
        // request without issueId calls broadcastChangeAndRefreshBoard(sessionId, 0).
        long issueId = boardChangeRequest.getIssueId() != null ? boardChangeRequest.getIssueId() : 0;
        sessionStateService.broadcastChangeAndRefreshBoard(sessionId, issueId);
        log.debug("POST:/boardchange/" + sessionId + " took: " + timer.end() + " ms");
        // 204 is returned whenever the service call completes without throwing.
        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
