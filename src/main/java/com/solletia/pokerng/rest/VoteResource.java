/*
 * Records, removes and flags the current user's votes on one issue within a session. Each endpoint
 * checks in a fixed order and stops at the first failure. It checks license validity first (403
 * with a text message), then session existence (404). For voting and removal it also checks that
 * the session is not closed (403), and for voting alone that the user is not an observer. Only
 * when all checks pass does setVote record first activity and an analytics event before handing
 * the vote to SessionStateService. Every success answers 204.
 */
package com.solletia.pokerng.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.license.License;
import com.solletia.pokerng.rest.request.VoteRequest;
import com.solletia.pokerng.service.AnalyticsExperimentsService;
import com.solletia.pokerng.service.RequestForReviewService;
import com.solletia.pokerng.service.SessionService;
import com.solletia.pokerng.service.state.SessionStateService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Path("/session/{sessionId}/issue/{issueId}/vote")
public class VoteResource {

    private final RequestForReviewService requestForReviewService;
    private final AnalyticsExperimentsService analyticsExperimentsService;
    private final SessionStateService sessionStateService;
    private final SessionService sessionService;
    private final License license;

    private final JiraAuthenticationContext context;

    @Inject
    public VoteResource(RequestForReviewService requestForReviewService, AnalyticsExperimentsService analyticsExperimentsService, SessionStateService sessionStateService, SessionService sessionService, License license, JiraAuthenticationContext context) {
        this.requestForReviewService = requestForReviewService;
        this.analyticsExperimentsService = analyticsExperimentsService;
        this.sessionStateService = sessionStateService;
        this.sessionService = sessionService;
        this.license = license;
        this.context = context;
    }

    @POST
    public Response setVote(@PathParam("issueId") Long issueId, @PathParam("sessionId") Integer sessionId, VoteRequest voteRequest) {
        // The license check comes first, so with an invalid license even a missing session answers
        // 403, not 404.
        if (!license.isValid()) {
            return Response.status(Response.Status.FORBIDDEN).entity("Invalid license").build();
        }

        Session session = sessionService.getSession(sessionId);
        if (session == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Calling equals on the CLOSED constant keeps a null state from throwing; a null state
        // counts as open.
        if (Session.State.CLOSED.equals(session.getState())) {
            return Response.status(Response.Status.FORBIDDEN).entity("Session is already closed").build();
        }

        if (session.isObserver(context.getLoggedInUser())) {
            return Response.status(Response.Status.FORBIDDEN).entity("Observer is not allowed to vote").build();
        }

        // These two side effects run only after every rejection case above, so a refused vote is
        // never recorded as activity or counted by analytics.
        requestForReviewService.saveCurrentUserFirstActivity();

        analyticsExperimentsService.userVoted();

        // The vote value and comment are passed on as sent, and the state service attributes them
        // to the current user.
        sessionStateService.setSelectedVoteForCurrentUser(sessionId, issueId, voteRequest.getSelectedVote(), voteRequest.getVoteComment());
        return Response.noContent().build();
    }

    @DELETE
    public Response removeVote(@PathParam("issueId") Long issueId, @PathParam("sessionId") Integer sessionId) {
        if (!license.isValid()) {
            return Response.status(Response.Status.FORBIDDEN).entity("Invalid license").build();
        }

        Session session = sessionService.getSession(sessionId);
        if (session == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Removal repeats the closed check but not the observer check.
        if (Session.State.CLOSED.equals(session.getState())) {
            return Response.status(Response.Status.FORBIDDEN).entity("Session is already closed").build();
        }

        sessionStateService.removeSelectedVoteForCurrentUser(sessionId, issueId);

        return Response.noContent().build();
    }

    @POST
    @Path("/cannotSeeIssue")
    public Response cannotSeeIssue(@PathParam("issueId") Long issueId, @PathParam("sessionId") Integer sessionId) {
        // Marking an issue as not visible needs only a valid license and an existing session; it
        // is allowed in a closed session and for observers.
        if (!license.isValid()) {
            return Response.status(Response.Status.FORBIDDEN).entity("Invalid license").build();
        }

        Session session = sessionService.getSession(sessionId);
        if (session == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        sessionStateService.markCannotSeeIssueForCurrentUser(sessionId, issueId);
        return Response.noContent().build();
    }
}
