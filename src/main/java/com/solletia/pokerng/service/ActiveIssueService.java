/*
 * Guards reads and changes of a planning session's active issue with session permission checks
 * before delegating the work to ActiveIssueManager. Reading needs the session to be visible to the
 * logged-in user, while setting or deleting needs it to be editable, so each check runs before the
 * manager is touched.
 */
package com.solletia.pokerng.service;

import com.atlassian.fugue.Option;
import com.atlassian.jira.issue.Issue;
import com.solletia.pokerng.bm.issue.ActiveIssue;
import com.solletia.pokerng.service.managers.ActiveIssueManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActiveIssueService {

    private final AgileEstimatesPermissionService permissionService;
    private final ActiveIssueManager activeIssueManager;

    @Autowired
    public ActiveIssueService(AgileEstimatesPermissionService permissionService,
                              ActiveIssueManager activeIssueManager) {
        this.permissionService = permissionService;
        this.activeIssueManager = activeIssueManager;
    }

    public Option<ActiveIssue> getActiveIssue(Integer sessionId) {
        permissionService.validateSessionVisibleToCurrentUser(sessionId);
        return activeIssueManager.getActiveIssue(sessionId);
    }

    public void setActiveIssue(Integer sessionId, Issue issue, String userUuid) {
        permissionService.validateSessionEditableByCurrentUser(sessionId);
        activeIssueManager.setActiveIssue(sessionId, issue, userUuid);
    }

    /**
     * Needs the same edit rights as setting. The removal is carried out by the manager's
     * deleteSession for this session id.
     */
    public void deleteActiveIssue(Integer sessionId) {
        permissionService.validateSessionEditableByCurrentUser(sessionId);
        activeIssueManager.deleteSession(sessionId);
    }
}
