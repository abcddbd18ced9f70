/*
 * Lets a logged-in client ask whether an analytics event identified by eventKey should be sent.
 * The resource rejects anonymous callers and delegates the decision to
 * EventSentOncePerJiraService. The service's boolean answer is returned to the client as
 * shouldSendEvent.
 */
package com.solletia.pokerng.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.solletia.pokerng.service.EventSentOncePerJiraService;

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
@Path("/event-sent-once-per-jira")
public class EventSentOncePerJiraResource {

    private final EventSentOncePerJiraService eventSentOncePerJiraService;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    @Inject
    public EventSentOncePerJiraResource(EventSentOncePerJiraService eventSentOncePerJiraService,
            JiraAuthenticationContext jiraAuthenticationContext) {
        this.eventSentOncePerJiraService = eventSentOncePerJiraService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @POST
    @Path("/{eventKey}")
    public Response createAnalyticsEventRequest(@PathParam("eventKey") String eventKey) {
        // Anonymous callers get 401 before the service is called, so their requests never reach
        // it.
        if (jiraAuthenticationContext.getUser() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        boolean shouldSendEvent = eventSentOncePerJiraService.createRequestToSendEvent(eventKey);
        return Response.ok(new CreateEventSentOncePerJiraResponse(shouldSendEvent)).build();
    }

    /**
     * Serialized as a JSON body such as {"shouldSendEvent": true}.
     */
    public static class CreateEventSentOncePerJiraResponse {
        public boolean shouldSendEvent;

        public CreateEventSentOncePerJiraResponse(boolean shouldSendEvent) {
            this.shouldSendEvent = shouldSendEvent;
        }
    }
}
