/*
 * Adds an issue tab listing the closed estimation session rounds on an issue that the current user
 * can see. The ApplicationUser overloads hand off to the older User overloads via
 * getDirectoryUser. The tab is shown only to a non-null user, and only when the session round
 * service returns at least one such round. Its content is a single SessionsIssueAction whose
 * Velocity parameters are the issue and the rounds as a JSON array, built with the same
 * transformer and Gson steps as the details panel.
 */
package com.solletia.pokerng.web.panels;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.solletia.pokerng.rest.response.IssueSessionsResponse;
import com.solletia.pokerng.service.BoardSettingsService;
import com.solletia.pokerng.service.ParticipantService;
import com.solletia.pokerng.service.SessionRoundService;
import com.solletia.pokerng.transformers.SessionRoundEntityToIssueSessionResponseTransformer;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ViewIssueTabPanel extends AbstractIssueTabPanel {

    private final SessionRoundService sessionRoundService;
    private final JiraAuthenticationContext context;
    private final SessionRoundEntityToIssueSessionResponseTransformer sessionRoundEntityToIssueSessionResponseTransformer;

    public ViewIssueTabPanel(SessionRoundService sessionRoundService, JiraAuthenticationContext context, BoardSettingsService boardSettingsService, ParticipantService participantService) {
        this.sessionRoundService = sessionRoundService;
        this.context = context;
        this.sessionRoundEntityToIssueSessionResponseTransformer = new SessionRoundEntityToIssueSessionResponseTransformer(boardSettingsService, participantService);
    }



    @Override
    public boolean showPanel(Issue issue, ApplicationUser applicationUser) {
        return applicationUser != null && showPanel(issue, applicationUser.getDirectoryUser());
    }

    @Override
    public List<IssueAction> getActions(Issue issue, ApplicationUser applicationUser) {
        // Calls getDirectoryUser without a null check, so this expects a non-null user.
        return getActions(issue, applicationUser.getDirectoryUser());
    }



    @Override
    public boolean showPanel(Issue issue, User user) {
        // Runs the round query only to test for emptiness; rendering runs the same query again in
        // populateVelocityParams.
        return user != null && sessionRoundService.getClosedSessionRoundsWithIssueVisibleToCurrentUser(issue.getId()).size() > 0;
    }

    @Override
    public List<IssueAction> getActions(Issue issue, User user) {
        // descriptor is the module descriptor field inherited from AbstractIssueTabPanel.
        final SessionsIssueAction sessionsIssueAction = new SessionsIssueAction(descriptor, issue);
        return ImmutableList.<IssueAction>of(sessionsIssueAction);
    }

    /**
     * Non-static inner class, so it can reach the outer panel's service, transformer and
     * authentication context.
     */
    public class SessionsIssueAction extends AbstractIssueAction {
        private final Issue issue;

        public SessionsIssueAction(IssueTabPanelModuleDescriptor descriptor, Issue issue) {
            super(descriptor);
            this.issue = issue;
        }

        @Override
        protected void populateVelocityParams(Map map) {
            map.put("issue", issue);
            map.put("data", getIssueSessionsAsJson(issue.getId()));
        }

        @Override
        public Date getTimePerformed() {
            // The entry holds no stored timestamp, so it reports the time of rendering.
            return new Date();
        }

        @Override
        public boolean isDisplayActionAllTab() {
            // Keeps this entry out of the All tab, so it appears only in this panel's own tab.
            return false;
        }

        /**
         * context.getUser() must be non-null here; each round is converted once into a copied list
         * before Gson writes it.
         */
        public String getIssueSessionsAsJson(final long issueId) {
            Gson gson = new Gson();
            final List<IssueSessionsResponse> sessionRounds = Lists.newArrayList(Iterables.transform(
                    sessionRoundService.getClosedSessionRoundsWithIssueVisibleToCurrentUser(issueId),
                    sessionRoundEntityToIssueSessionResponseTransformer.getForIssue(issueId, context.getUser().getKey())));

            return gson.toJson(sessionRounds);
        }
    }
}
