/*
 * Manages per-team reference issues and the user's triangulation side-panel preferences over REST.
 * Every endpoint first rejects anonymous users with 401. Reading reference issues then asks
 * AgileEstimatesPermissionService for visibility, while setting or removing one asks for edit
 * rights, passing teamId where those checks take a session id. ReferenceIssueManager stores
 * reference issues as team, index and issue key, and they are read back into a fixed three-slot
 * array. Side-panel flags are saved as per-user booleans in PropertyStore.
 */
package com.solletia.pokerng.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.solletia.pokerng.ao.entity.ReferenceIssueEntity;
import com.solletia.pokerng.service.AgileEstimatesPermissionService;
import com.solletia.pokerng.service.PropertyStore;
import com.solletia.pokerng.service.managers.ReferenceIssueManager;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Path("/triangulation")
public class TriangulationResource {
    private static final Logger log = LoggerFactory.getLogger(TriangulationResource.class);

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ReferenceIssueManager referenceIssueManager;
    private final PropertyStore propertyStore;

    private final AgileEstimatesPermissionService agileEstimatesPermissionService;

    @Inject
    public TriangulationResource(JiraAuthenticationContext jiraAuthenticationContext, ReferenceIssueManager referenceIssueManager, PropertyStore propertyStore, AgileEstimatesPermissionService agileEstimatesPermissionService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.referenceIssueManager = referenceIssueManager;
        this.propertyStore = propertyStore;
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
    }

    @GET
    @Path("/referenceIssues/{teamId}")
    public Response getReferenceIssues(@PathParam("teamId") Integer teamId) {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getUser();
        if (loggedInUser == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        agileEstimatesPermissionService.validateSessionVisibleTo(teamId, loggedInUser);

        // The answer is always a three-element array indexed by slot: entities at index 0 and 2
        // give [key0, null, key2], and an entity with index 3 or more is skipped.
        String[] referenceIssues = new String[3];
        for (ReferenceIssueEntity referenceIssue : referenceIssueManager.findReferenceIssuesForTeam(teamId)) {
            if (referenceIssue.getIndex() < referenceIssues.length) {
                referenceIssues[referenceIssue.getIndex()] = referenceIssue.getIssueKey();
            }
        }
        return Response.ok(referenceIssues).build();
    }

    @PUT
    @Path("/referenceIssues/{teamId}/{index}")
    public Response setReferenceIssue(@PathParam("teamId") Integer teamId, @PathParam("index") Integer index, ReferenceIssueRequest request) {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getUser();
        if (loggedInUser == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        agileEstimatesPermissionService.validateSessionEditableBy(teamId, loggedInUser);

        // Reading back shows only slots 0 to 2, whatever index is stored here.
        referenceIssueManager.setReferenceIssue(teamId, index, request.issueKey);
        return Response.ok().build();
    }

    @DELETE
    @Path("/referenceIssues/{teamId}/{index}")
    public Response removeReferenceIssue(@PathParam("teamId") Integer teamId, @PathParam("index") Integer index) {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getUser();
        if (loggedInUser == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        agileEstimatesPermissionService.validateSessionEditableBy(teamId, loggedInUser);

        referenceIssueManager.removeReferenceIssue(teamId, index);
        return Response.ok().build();
    }

    @PUT
    @Path("/side-panel-state")
    public Response setTriangulationSidePanelState(TriangulationSidePanelStateRequest request) {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getUser();
        if (loggedInUser == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Each flag is written only when present, so a body carrying just one of them leaves the
        // other stored value as it was.
        if (request.isTriangulationSidePanelEnabled != null) {
            propertyStore.setBooleanForCurrentUser("isTriangulationSidePanelEnabled", request.isTriangulationSidePanelEnabled);
        }
        if (request.isTriangulationOnBoardingDone != null) {
            propertyStore.setBooleanForCurrentUser("isTriangulationOnBoardingDone", request.isTriangulationOnBoardingDone);
        }

        // Answers 204 even when both flags are null and nothing was written.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    // Request body for setReferenceIssue; Jackson fills the public field through the no-argument
    // constructor.
    @JsonAutoDetect
    public static class ReferenceIssueRequest {
        public String issueKey;

        public ReferenceIssueRequest() {
        }

        public ReferenceIssueRequest(String issueKey) {
            this.issueKey = issueKey;
        }
    }

    // Body for the side-panel endpoint; the fields are Boolean rather than boolean, so an omitted
    // flag arrives as null and is skipped.
    @JsonAutoDetect
    public static class TriangulationSidePanelStateRequest {
        public Boolean isTriangulationSidePanelEnabled;
        public Boolean isTriangulationOnBoardingDone;

        public TriangulationSidePanelStateRequest() {
        }

        public TriangulationSidePanelStateRequest(Boolean isTriangulationSidePanelEnabled, Boolean isTriangulationOnBoardingDone) {
            this.isTriangulationSidePanelEnabled = isTriangulationSidePanelEnabled;
            this.isTriangulationOnBoardingDone = isTriangulationOnBoardingDone;
        }
    }
}
