/*
 * Drives an in-app prompt that asks users to review the add-on. A POST asks the service whether to
 * show the prompt on a board and records the showing when the answer is yes. A PUT records what
 * the user did with the prompt: either never show it again or go to rate the add-on. Anonymous
 * users are rejected only on the POST.
 */
package com.solletia.pokerng.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.solletia.pokerng.service.RequestForReviewService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("/request-for-review")
public class RequestForReviewResource {

    private final RequestForReviewService requestForReviewService;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    @Inject
    public RequestForReviewResource(RequestForReviewService requestForReviewService,
            JiraAuthenticationContext jiraAuthenticationContext) {
        this.requestForReviewService = requestForReviewService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @POST
    public Response createRequestForReview(@QueryParam("boardId") Long boardId) {
        if (jiraAuthenticationContext.getUser() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The showing is saved only when the answer is true; a false answer leaves the stored
        // state untouched.
        boolean showRequestForReview = requestForReviewService.shouldShowRequestForReviewForCurrentUser(boardId);
        if (showRequestForReview) {
            requestForReviewService.saveRequestForReviewShownForCurrentUserOnBoard(boardId);
        }
        return Response.ok(new CreateRequestForReviewResponse(showRequestForReview)).build();
    }

    @PUT
    public Response updateRequestForReview(UpdateRequestForReviewMessage updateRequestForReviewMessage) {
        // Each action maps to one service call. The response is 204 with no body in either case.
        switch (updateRequestForReviewMessage.userAction) {
            case NEVER_SHOW_AGAIN:
                requestForReviewService.disableRequestsForReviewForCurrentUser();
                break;
            case RATE_ADD_ON:
                requestForReviewService.saveCurrentUserClickedToRatePlugin();
                break;
        }
        return Response.noContent().build();
    }

    public static class CreateRequestForReviewResponse {
        public boolean showRequestForReview;

        public CreateRequestForReviewResponse(boolean showRequestForReview) {
            this.showRequestForReview = showRequestForReview;
        }
    }

    /**
     * Deserialized from JSON using the enum constant's name, for example {"userAction":
     * "RATE_ADD_ON"}.
     */
    @JsonAutoDetect
    public static class UpdateRequestForReviewMessage {
        public ReviewAction userAction;

        public enum ReviewAction {
            RATE_ADD_ON,
            NEVER_SHOW_AGAIN
        }
    }
}
