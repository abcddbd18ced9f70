/*
 * Shows a sidebar item only for a logged-in user, and only when the render context carries a
 * selectedBoardId that the board visibility service reports as visible. It implements the plain
 * Condition interface, so it is evaluated against the context map on each render and is not
 * written into a resource URL.
 */
package com.solletia.pokerng.conditions.urlreading;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.solletia.pokerng.service.BoardVisibilityService;

import java.util.Map;

public class SidebarItemVisibleCondition implements Condition {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final BoardVisibilityService boardVisibilityService;

    /**
     * Takes no parameters, so init does nothing.
     */
    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        if(!jiraAuthenticationContext.isLoggedInUser()) {
            return false;
        }

        // Runs before the cast, so a missing board id returns false instead of reaching the
        // service. A value that is not a Long makes the cast throw ClassCastException.
        if(context.get("selectedBoardId") == null) {
            return false;
        }

        return boardVisibilityService.isVisibleOnBoard((Long) context.get("selectedBoardId"));
    }

    public SidebarItemVisibleCondition(JiraAuthenticationContext jiraAuthenticationContext, BoardVisibilityService boardVisibilityService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.boardVisibilityService = boardVisibilityService;
    }

}
