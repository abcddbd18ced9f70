/*
 * Handles a JSON POST that sets the voting state of one issue in a session, taking the session and
 * issue ids from the path and two flags from the body. It first records the caller's first
 * activity, then stores the state, and replies 204 No Content.
 */
package com.solletia.pokerng.rest;

import com.solletia.pokerng.rest.request.VotingStateRequest;
import com.solletia.pokerng.service.RequestForReviewService;
import com.solletia.pokerng.service.state.SessionStateService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("/votingState/session/{sessionId}/issue/{issueId}")
public class VotingStateResource {
    private final SessionStateService sessionStateService;
    private final RequestForReviewService requestForReviewService;

    @Inject
    public VotingStateResource(SessionStateService sessionStateService, RequestForReviewService requestForReviewService) {
        this.sessionStateService = sessionStateService;
        this.requestForReviewService = requestForReviewService;
    }

    @POST
    @Produces(MediaType.WILDCARD)
    public Response setState(@PathParam("sessionId") Integer sessionId, @PathParam("issueId") Long issueId,
                             VotingStateRequest votingStateRequest) {

        // This runs before the state change, so the activity is already recorded even if setState
        // then throws.
        requestForReviewService.saveCurrentUserFirstActivity();
        sessionStateService.setState(sessionId, issueId, votingStateRequest.isVotingOpened(), votingStateRequest.isCallToEstimate());
        // The response has no entity, and the method-level wildcard @Produces overrides the
        // class-level JSON type for it.
        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
