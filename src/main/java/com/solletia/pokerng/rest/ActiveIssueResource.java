/*
 * REST endpoint that makes an issue the active one in a live session. It looks up the issue key as
 * the current user through the issue service bridge, so Jira applies its own existence and
 * permission checks. A valid issue goes to the session state service together with the id of the
 * client that made the change. Otherwise the errors are logged and 400 is returned. Each request's
 * duration goes to the debug log.
 */
package com.solletia.pokerng.rest;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.compatibility.bridge.issue.IssueServiceBridge;
import com.atlassian.jira.compatibility.factory.issue.IssueServiceBridgeFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.solletia.pokerng.rest.request.ActiveIssueRequest;
import com.solletia.pokerng.service.state.SessionStateService;
import com.solletia.pokerng.util.ErrorLogUtil;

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
@Path("/session/{sessionId}/active")
public class ActiveIssueResource {

    private static final Logger log = LoggerFactory.getLogger(ActiveIssueResource.class);

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final IssueServiceBridge issueService;
    private final ErrorLogUtil errorLogUtil;
    private final SessionStateService sessionStateService;

    @Inject
    public ActiveIssueResource(SessionStateService sessionStateService,
                               JiraAuthenticationContext jiraAuthenticationContext,
                               IssueServiceBridgeFactory issueServiceBridgeFactory,
                               ErrorLogUtil errorLogUtil) {
        this.sessionStateService = sessionStateService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        try {
            // The factory returns Object, hence the cast. Any failure to get the bridge is
            // rethrown unchecked and stops construction of the resource.
            this.issueService = (IssueServiceBridge) issueServiceBridgeFactory.getObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        this.errorLogUtil = errorLogUtil;
    }

    @POST
    public Response setActiveIssue(@PathParam("sessionId") Integer sessionId, ActiveIssueRequest activeIssueRequest) {
        TimerMetric timer = new TimerMetric();
        log.debug("POST:/session/" + sessionId + "/active/ issueKey:" + activeIssueRequest.getIssueKey());

        ApplicationUser user = this.jiraAuthenticationContext.getUser();
        // The lookup runs with the caller's identity, so an issue the user cannot load produces an
        // invalid result and the 400 branch.
        IssueService.IssueResult issueResult = this.issueService.getIssue(user, activeIssueRequest.getIssueKey());
        if (issueResult.isValid()) {
            // The requesting client's UUID goes along with the resolved issue.
            sessionStateService.setActiveIssue(sessionId, issueResult.getIssue(), activeIssueRequest.getChangingClientUuid()
            );
            log.debug("POST:/session/" + sessionId + "/active/ issueKey:" + activeIssueRequest.getIssueKey() + " 201, took:" + timer.end() + " ms.");
            return Response.status(Response.Status.CREATED).build();
        } else {
            // The error collection explains why the issue could not be loaded. It is only logged,
            // and the 400 response has no body.
            errorLogUtil.logErrorsFromErrorCollection(issueResult.getErrorCollection(), log);
            log.debug("POST:/session/" + sessionId + "/active/ issueKey:" + activeIssueRequest.getIssueKey() + " 400, took:" + timer.end() + " ms.");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }
}
