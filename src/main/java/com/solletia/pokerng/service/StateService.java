/*
 * Opens and closes voting, and disables the call to estimate, for an issue in a session. Each
 * operation first checks that the given user may edit the session and then delegates to
 * StateManager.
 */
package com.solletia.pokerng.service;

import com.atlassian.jira.user.ApplicationUser;
import com.solletia.pokerng.service.managers.StateManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StateService {
    private final StateManager stateManager;
    private final AgileEstimatesPermissionService estimatesPermissionService;

    @Autowired
    public StateService(StateManager stateManager, AgileEstimatesPermissionService estimatesPermissionService) {
        this.stateManager = stateManager;
        this.estimatesPermissionService = estimatesPermissionService;
    }

    public boolean openVoting(ApplicationUser user, int sessionId, Long issueId) {
        // The edit check runs first, so StateManager is reached only once it has returned; the
        // boolean result is StateManager's own.
        estimatesPermissionService.validateSessionEditableBy(sessionId, user);
        return stateManager.openVoting(sessionId, issueId);
    }

    public boolean closeVoting(ApplicationUser user, int sessionId, Long issueId) {
        estimatesPermissionService.validateSessionEditableBy(sessionId, user);
        return stateManager.closeVoting(sessionId, issueId);
    }

    public void disableCallToEstimate(ApplicationUser user, int sessionId, Long issueId) {
        estimatesPermissionService.validateSessionEditableBy(sessionId, user);
        stateManager.disableCallToEstimate(sessionId, issueId);
    }
}
