/*
 * Stores and reads one vote row per user, issue and latest session round, through ActiveObjects.
 * The write methods all go through getIssueVoteEntity, which finds the current user's row for the
 * session's last round or creates it, then change and save it. Each write stamps a fresh number
 * from SequencerService, so a row's sequence number acts as a version that grows with every
 * change. getVotes and reset work on every user's row for one issue in that same last round. The
 * round is looked up on each call, so rows from earlier rounds are never read or changed here.
 */
package com.solletia.pokerng.service.managers;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.fugue.Option;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.Lists;
import com.solletia.pokerng.ao.entity.IssueVoteEntity;
import com.solletia.pokerng.ao.entity.SessionRoundEntity;
import com.solletia.pokerng.bm.UserVote;
import com.solletia.pokerng.bm.vote.Vote;
import com.solletia.pokerng.service.AgileEstimatesPermissionService;
import com.solletia.pokerng.service.SequencerService;

import java.util.Collection;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VotesManager {
    private static final Logger log = LoggerFactory.getLogger(VotesManager.class);
    private final ActiveObjects ao;
    private final UserManager userManager;

    private final AgileEstimatesPermissionService permissionService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final SequencerService sequencerService;

    private final SessionRoundManager sessionRoundManager;

    @Autowired
    VotesManager(UserManager userManager,
                 AgileEstimatesPermissionService permissionService,
                 ActiveObjects ao,
                 JiraAuthenticationContext jiraAuthenticationContext,
                 SequencerService sequencerService,
                 SessionRoundManager sessionRoundManager) {
        this.userManager = userManager;
        this.permissionService = permissionService;
        this.ao = ao;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.sequencerService = sequencerService;
        this.sessionRoundManager = sessionRoundManager;
    }

    /**
     * Overwrites the current user's value and comment, and sets canSeeIssue back to true. A row
     * marked by markCannotSeeIssueForCurrentUser is therefore cleared as soon as that user votes
     * again.
     */
    public void setSelectedVoteForCurrentUser(int sessionId, long issueId, String voteValue, String voteComment) {
        IssueVoteEntity voteEntity = getIssueVoteEntity(sessionId, issueId, jiraAuthenticationContext.getUser().getKey());
        voteEntity.setVote(voteValue);
        voteEntity.setComment(voteComment);
        voteEntity.setCanSeeIssue(true);
        voteEntity.setSequenceNumber(sequencerService.getNext());
        voteEntity.save();
    }

    /**
     * Passing nulls clears both value and comment, but the row stays and its sequence number still
     * advances. getVotes then reports an empty Option for this user.
     */
    public void removeSelectedVoteForCurrentUser(int sessionId, long issueId) {
        setSelectedVoteForCurrentUser(sessionId, issueId, null, null);
    }

    /**
     * Changes only the visibility flag. The vote, comment and sequence number are kept as they
     * were.
     */
    public void markCannotSeeIssueForCurrentUser(int sessionId, long issueId) {

        IssueVoteEntity voteEntity = getIssueVoteEntity(sessionId, issueId, jiraAuthenticationContext.getUser().getKey());
        voteEntity.setCanSeeIssue(false);
        voteEntity.save();

    }

    /**
     * Checks visibility before reading and fails through the permission service if the session is
     * hidden. Only rows whose issue id matches are turned into UserVote objects.
     */
    public Collection<UserVote> getVotes(int sessionId, long issueId) {
        permissionService.validateSessionVisibleToCurrentUser(sessionId);
        SessionRoundEntity sessionRoundEntity = sessionRoundManager.getLastSessionRoundEntityOrCreateOne(sessionId);
        List<UserVote> result = Lists.newArrayList();

        for (IssueVoteEntity issueVoteEntity : sessionRoundEntity.getIssueVoteEntities()) {
            Long currentIssueId = issueVoteEntity.getIssueId();
            if (currentIssueId == issueId) {
                String userKey = issueVoteEntity.getUserKey();
                ApplicationUser user = userManager.getUserByKey(userKey);
                Option<String> vote = Option.option(issueVoteEntity.getVote());

                // Rows saved before the flag was set can hold null, and null counts as able to see
                // the issue.
                boolean canSeeIssue = issueVoteEntity.getCanSeeIssue() != null ? issueVoteEntity.getCanSeeIssue() : true;
                String comment = issueVoteEntity.getComment();
                // A missing sequence number is reported as version 0, which is below any number
                // the sequencer has issued for a saved write.
                Long sequenceNumber = issueVoteEntity.getSequenceNumber() != null ? issueVoteEntity.getSequenceNumber().longValue() : 0l;

                // Votes of users who have since been deleted are left out.
                if (user != null) {
                    result.add(new UserVote(user, new Vote(vote, comment, sequenceNumber, currentIssueId, canSeeIssue)));
                }
            }
        }

        return result;
    }

    /**
     * Clears the value of every user's row for the issue in the last round. Each cleared row gets
     * its own new sequence number. Comments and visibility flags are kept.
     */
    public void reset(int sessionId, long issueId) {
        SessionRoundEntity sessionRoundEntity = sessionRoundManager.getLastSessionRoundEntityOrCreateOne(sessionId);
        for (IssueVoteEntity issueVoteEntity : sessionRoundEntity.getIssueVoteEntities()) {
            if (issueId == issueVoteEntity.getIssueId()) {
                issueVoteEntity.setVote(null);
                issueVoteEntity.setSequenceNumber(sequencerService.getNext());
                issueVoteEntity.save();
            }
        }
    }

    /**
     * synchronized makes the find-then-create below run for one caller at a time on this instance.
     * Without it, two calls for the same user could both find nothing and each insert a row.
     */
    private synchronized IssueVoteEntity getIssueVoteEntity(int sessionId, long issueId, String userKey) {
        SessionRoundEntity sessionRoundEntity = sessionRoundManager.getLastSessionRoundEntityOrCreateOne(sessionId);

        // The three columns together identify one user's vote on one issue in one round.
        IssueVoteEntity[] issueVotes = ao.find(IssueVoteEntity.class, Query.select()
                .where("SESSION_ROUND_ENTITY_ID = ? AND ISSUE_ID = ? AND USER_KEY = ?", sessionRoundEntity.getID(), issueId, userKey));

        // If duplicates exist, the first one found is used and logged rather than failing. The
        // others are left in place.
        if (issueVotes.length > 1) {
            log.error("There are multiple entries with the same sessionId, issueId and userKey");
            return issueVotes[0];
        } else if (issueVotes.length == 1) {
            return issueVotes[0];
        } else {
            // A new row starts with an empty string for both value and comment, not null, and
            // takes its own sequence number.
            IssueVoteEntity result = ao.create(IssueVoteEntity.class, new DBParam[0]);
            result.setSequenceNumber(sequencerService.getNext());
            result.setUserKey(userKey);
            result.setVote("");
            result.setComment("");
            result.setSessionRoundEntity(sessionRoundEntity);
            result.setIssueId(issueId);
            result.save();
            return result;
        }
    }
}
