/*
 * Keeps the active issue of each estimation session in ActiveIssueEntity rows, found by
 * SESSION_ID, and joins that row with live Jira issue data when read. Every method goes through
 * findActiveIssue, which orders rows by ID, so "the" active issue is the lowest-ID row for the
 * session. getActiveIssue returns the issue id, key, summary and stored user UUID, or none.
 * setActiveIssue updates that row or creates one, and deleteSession removes every row for the
 * session.
 */
package com.solletia.pokerng.service.managers;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.fugue.Option;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.solletia.pokerng.ao.entity.ActiveIssueEntity;
import com.solletia.pokerng.bm.issue.ActiveIssue;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActiveIssueManager {

    /**
     * The session id is bound to the placeholder rather than joined into the SQL text.
     */
    private static final String WHERE_SESSION_ID = "SESSION_ID = ? ";

    private final ActiveObjects ao;
    private final IssueManager issueManager;

    @Autowired
    public ActiveIssueManager(ActiveObjects aoIn, IssueManager issueManagerIn) {
        ao = aoIn;
        issueManager = issueManagerIn;
    }

    public Option<ActiveIssue> getActiveIssue(Integer sessionId) {
        ActiveIssueEntity[] issues = findActiveIssue(sessionId);
        // If a session has several rows, only the lowest-ID one is read.
        if (activeIssueExists(issues)) {
            ActiveIssueEntity activeIssueEntity = issues[0];
            final MutableIssue issueData = issueManager.getIssueObject(activeIssueEntity.getIssueId());
            // A row whose issue Jira no longer returns gives none rather than partial data. The
            // row itself stays in the table.
            if (issueData == null) {
                return Option.none();
            }
            final ActiveIssue issue = ActiveIssue.builder()
                    .issueId(activeIssueEntity.getIssueId())
                    .issueKey(issueData.getKey())
                    .summary(issueData.getSummary())
                    .userUuid(activeIssueEntity.getUserUuid())
                    .build();
            return Option.option(issue);
        } else {
            return Option.none();
        }
    }

    /**
     * Updates in place instead of adding rows. For example, session 5 with rows ID 3 and ID 8 has
     * row 3 set to the new issue and user UUID, and row 8 is left unchanged.
     */
    public void setActiveIssue(final Integer sessionId, Issue issue, String userUuid) {
        ActiveIssueEntity[] issues = findActiveIssue(sessionId);
        if (activeIssueExists(issues)) {
            ActiveIssueEntity activeIssue = issues[0];
            activeIssue.setIssueId(issue.getId());
            activeIssue.setUserUuid(userUuid);
            activeIssue.save();
            // Flushes the entity's cached values after the save, so later reads see the new issue
            // id and UUID.
            ao.flush(activeIssue);
        } else {
            // The session id is stored as a long in SESSION_ID; the first call for a session
            // creates its only row.
            ao.create(ActiveIssueEntity.class, new DBParam("ISSUE_ID", issue.getId()), new DBParam("USER_UUID", userUuid), new DBParam("SESSION_ID", sessionId.longValue()));
        }
    }

    public void deleteSession(Integer sessionId) {
        ActiveIssueEntity[] issues = findActiveIssue(sessionId);
        // Deletes every row found for the session, not just the one getActiveIssue would read.
        ao.delete(issues);
    }

    private boolean activeIssueExists(ActiveIssueEntity[] issues) {
        return issues.length > 0;
    }

    private ActiveIssueEntity[] findActiveIssue(final Integer sessionId) {
        return ao.find(ActiveIssueEntity.class, Query.select().where(WHERE_SESSION_ID, sessionId).order("ID"));
    }
}
