/*
 * Answers permission questions for the logged-in user or a given Jira user, and guards access to
 * sessions. The admin checks use Jira global permissions through GlobalPermissionManager. The
 * session validators let Jira administrators through and hand every other user to
 * SessionPermissionsService for its own check. Board editing is decided by a proxy wrapped around
 * the board service from GreenHopperUtilsService. Each CurrentUser variant reads the logged-in
 * user from the authentication context and delegates to the variant that takes a user.
 */
package com.solletia.pokerng.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AgileEstimatesPermissionService {

    private static final Logger log = LoggerFactory.getLogger(AgileEstimatesPermissionService.class);

    private final JiraAuthenticationContext context;
    private final GlobalPermissionManager globalPermissionManager;
    private final GreenHopperUtilsService greenHopperUtilsService;
    private final SessionPermissionsService sessionPermissionsService;

    @Autowired
    public AgileEstimatesPermissionService(JiraAuthenticationContext context,
                                           GlobalPermissionManager globalPermissionManager,
                                           GreenHopperUtilsService greenHopperUtilsService,
                                           SessionPermissionsService sessionPermissionsService) {
        this.context = context;
        this.globalPermissionManager = globalPermissionManager;
        this.greenHopperUtilsService = greenHopperUtilsService;
        this.sessionPermissionsService = sessionPermissionsService;
    }

    /**
     * Builds a new proxy on each call, wrapping the given user and the rapid view service, and
     * returns the proxy's verdict for the board id.
     */
    public boolean canEditBoard(User user, Long boardId) {
        GreenHopperUtilsService.RapidViewPermissionServiceProxy rapidViewPermissionServiceProxy =
                new GreenHopperUtilsService.RapidViewPermissionServiceProxy(user, greenHopperUtilsService.getRapidViewService());
        return rapidViewPermissionServiceProxy.canEdit(boardId);
    }

    public boolean isCurrentUserSysAdmin() {
        ApplicationUser applicationUser = context.getLoggedInUser();
        return isUserSysadmin(applicationUser);
    }

    /**
     * A null user, as when no one is logged in, yields false without consulting the permission
     * manager.
     */
    public boolean isUserSysadmin(ApplicationUser applicationUser) {
        // 44: system administrator global permission
        return applicationUser != null && globalPermissionManager.hasPermission(44, applicationUser);
    }

    public boolean isCurrentUserAdmin() {
        ApplicationUser applicationUser = context.getLoggedInUser();
        return isUserJiraAdmin(applicationUser);
    }

    public boolean isUserJiraAdmin(ApplicationUser applicationUser) {
        // 0: Jira administrator global permission
        return applicationUser != null && globalPermissionManager.hasPermission(0, applicationUser);
    }

    /**
     * Jira administrators skip the session check entirely. Every other user, null included since
     * isUserJiraAdmin returns false for it, is checked by sessionPermissionsService. This method
     * returns nothing, so any rejection has to come from that delegated call.
     */
    public void validateSessionVisibleTo(Integer sessionId, ApplicationUser user) {
        if (!isUserJiraAdmin(user)) {
            sessionPermissionsService.validateVisibleTo(sessionId, user);
        }
    }

    public void validateSessionVisibleToCurrentUser(Integer sessionId) {
        validateSessionVisibleTo(sessionId, context.getLoggedInUser());
    }

    /**
     * Uses the same admin bypass as the visibility check but delegates to validateEditableBy. It
     * takes a primitive int, so the Integer passed by validateSessionEditableByCurrentUser is
     * unboxed.
     */
    public void validateSessionEditableBy(int sessionId, ApplicationUser user) {
        if (!isUserJiraAdmin(user)) {
            sessionPermissionsService.validateEditableBy(sessionId, user);
        }
    }

    public void validateSessionEditableByCurrentUser(Integer sessionId) {
        validateSessionEditableBy(sessionId, context.getLoggedInUser());
    }
}
