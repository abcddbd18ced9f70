/*
 * Exposes a single PUT endpoint that updates the caller's own participant entry in a poker
 * session's state. The entry is built from the authenticated user and the observer flag in the
 * request body, and is handed to SessionStateService.
 */
package com.solletia.pokerng.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.solletia.pokerng.bm.session.Participant;
import com.solletia.pokerng.rest.request.UpdateParticipantRequest;
import com.solletia.pokerng.service.state.SessionStateService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("/session/{sessionId}/participant")
public class ParticipantResource {
    private final JiraAuthenticationContext context;

    private final SessionStateService sessionStateService;


    @Inject
    public ParticipantResource(
            final JiraAuthenticationContext context,
            final SessionStateService sessionStateService
    ) {
        this.context = context;
        this.sessionStateService = sessionStateService;
    }

    @PUT
    @Path("me")
    public Response updateParticipant(@PathParam("sessionId") Integer sessionId, UpdateParticipantRequest participantRequest) {
        // The identity comes from the authentication context, never from the request. Only
        // isObserver is taken from the body.
        sessionStateService.updateParticipant(sessionId, new Participant(context.getLoggedInUser(), participantRequest.isObserver));
        return Response.ok().build();
    }

}
