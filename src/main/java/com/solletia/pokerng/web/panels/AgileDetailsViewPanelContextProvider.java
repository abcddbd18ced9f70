/*
 * Supplies the Velocity context for an issue-view web panel: the issue itself, and a JSON array
 * describing the closed estimation session rounds on that issue that the current user may see.
 * Each round entity is mapped through a transformer built once in the constructor from the board
 * settings and participant services, and the resulting list is serialized with Gson. Anonymous
 * viewers get the literal empty array "[]" without any query.
 */
package com.solletia.pokerng.web.panels;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.solletia.pokerng.rest.response.IssueSessionsResponse;
import com.solletia.pokerng.service.BoardSettingsService;
import com.solletia.pokerng.service.ParticipantService;
import com.solletia.pokerng.service.SessionRoundService;
import com.solletia.pokerng.transformers.SessionRoundEntityToIssueSessionResponseTransformer;

import java.util.List;
import java.util.Map;

public class AgileDetailsViewPanelContextProvider implements ContextProvider{

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final SessionRoundService sessionRoundService;
    private final SessionRoundEntityToIssueSessionResponseTransformer sessionRoundEntityToIssueSessionResponseTransformer;

    public AgileDetailsViewPanelContextProvider(SessionRoundService sessionRoundService, JiraAuthenticationContext jiraAuthenticationContext, BoardSettingsService boardSettingsService, ParticipantService participantService) {
        this.sessionRoundService = sessionRoundService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.sessionRoundEntityToIssueSessionResponseTransformer = new SessionRoundEntityToIssueSessionResponseTransformer(boardSettingsService, participantService);
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public Map<String, Object> getContextMap(Map context) {
        // ImmutableMap.of rejects null values, so the context must carry an "issue" entry.
        Issue issue = (Issue) context.get("issue");
        return ImmutableMap.<String, Object>of("issue", issue,
                "data", jiraAuthenticationContext.getUser() != null ? getIssueSessionsAsJson(issue.getId()) : "[]"
        );
    }

    /**
     * Needs a logged-in user, since getUser().getKey() supplies the viewer key to the transformer.
     * Lists.newArrayList copies the lazy Iterables.transform view, so each round is converted once
     * before serialization.
     */
    public String getIssueSessionsAsJson(final long issueId) {
        Gson gson = new Gson();
        final List<IssueSessionsResponse> sessionRounds = Lists.newArrayList(Iterables.transform(
                sessionRoundService.getClosedSessionRoundsWithIssueVisibleToCurrentUser(issueId),
                sessionRoundEntityToIssueSessionResponseTransformer.getForIssue(issueId, jiraAuthenticationContext.getUser().getKey())));

        return gson.toJson(sessionRounds);
    }
}
