/*
 * Follows the same pattern as the diagnostics page: a GET-only action that returns SUCCESS for
 * users the permission service reports as admins and "permissionviolation" otherwise. Rendering is
 * left to whatever views those results map to.
 */
package com.solletia.pokerng.web.actions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.solletia.pokerng.service.AgileEstimatesPermissionService;

@SupportedMethods(RequestMethod.GET)
public class AgileEnterpriseVisibilityAction extends JiraWebActionSupport {

    /**
     * Marked transient so it is left out if the action is ever serialized.
     */
    private final transient AgileEstimatesPermissionService agileEstimatesPermissionService;

    public AgileEnterpriseVisibilityAction(AgileEstimatesPermissionService agileEstimatesPermissionService) {
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
    }

    @Override
    public String doExecute() {

        if (agileEstimatesPermissionService.isCurrentUserAdmin()) {
            return SUCCESS;
        }

        return "permissionviolation";
    }

}
