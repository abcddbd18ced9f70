/*
 * Exposes calculator data for teams over REST: whether the current user may edit a team's
 * capacity, reading and replacing per-sprint capacity and projected velocity, and the current
 * user's onboarding state. Edit rights come from CapacityCalculatorManager.canEditCapacity. Writes
 * go to SessionStateService, and reads come back through the manager. The team and capacity
 * endpoints first require an authenticated user and answer 401 otherwise.
 */
package com.solletia.pokerng.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.solletia.pokerng.service.CapacityCalculatorManager;
import com.solletia.pokerng.service.state.SessionStateService;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Path("/calculator")
public class CapacityCalculatorResource {
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final SessionStateService sessionStateService;
    private final CapacityCalculatorManager capacityCalculatorManager;

    @Inject
    public CapacityCalculatorResource(JiraAuthenticationContext jiraAuthenticationContext,
                                      SessionStateService sessionStateService,
                                      CapacityCalculatorManager capacityCalculatorManager) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.sessionStateService = sessionStateService;
        this.capacityCalculatorManager = capacityCalculatorManager;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @JsonAutoDetect
    public static class TeamCapacityInfoResponse {
        public Boolean canEdit;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @JsonAutoDetect
    public static class SessionCapacityInfoResponse {
        public Integer sprintId;
        public String sprintCapacity;
        public String projectedVelocity;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @JsonAutoDetect
    public static class CurrentUserOnBoardingStateResponse {
        public CapacityCalculatorManager.UserOnBoardingState onBoardingState;
    }

    @GET
    @Path ("/session/{teamId}")
    public Response getCalculatorInfo(@PathParam("teamId") Integer teamId) {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getUser();
        if (loggedInUser == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        boolean canEdit = capacityCalculatorManager.canEditCapacity(loggedInUser, teamId);

        return Response.ok(new TeamCapacityInfoResponse(canEdit)).build();
    }

    @PUT
    @Path ("/session/{teamId}/capacity")
    public Response setCapacities(@PathParam("teamId") Integer teamId,
                                  List<SessionCapacityInfoResponse> sessions) {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getUser();
        if (loggedInUser == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        if (!capacityCalculatorManager.canEditCapacity(loggedInUser, teamId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        sessionStateService.setCapacities(teamId, sessions);

        return Response.ok().build();
    }

    @GET
    @Path ("/session/{teamId}/capacity")
    public Response getCapacities(@PathParam("teamId") Integer teamId) {
        // Reading capacity needs only a logged-in user, not the edit right that the PUT requires.
        if (jiraAuthenticationContext.getUser() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        return Response.ok(capacityCalculatorManager.getCapacityInfo(teamId)).build();
    }

    @GET
    @Path ("/current-user-on-boarding-state")
    public Response getCurrentUserOnBoardingState() {
        // The two onboarding endpoints make no user check of their own and pass the state straight
        // to and from the manager.
        return Response.ok(new CurrentUserOnBoardingStateResponse(capacityCalculatorManager.getCurrentUserOnBoardingState())).build();
    }

    @PUT
    @Path ("/current-user-on-boarding-state")
    public Response setCurrentUserOnBoardingState(CurrentUserOnBoardingStateResponse userOnBoardingState) {
        capacityCalculatorManager.setCurrentUserOnBoardingState(userOnBoardingState.onBoardingState);

        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
