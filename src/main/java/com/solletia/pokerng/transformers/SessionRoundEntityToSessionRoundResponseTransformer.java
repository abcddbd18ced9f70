/*
 * Builds the full REST view of a poker round for one current user. It holds a map from each issue
 * in the round to its votes keyed by voter, the issues whose call to estimate is switched off, and
 * the round's start and end as epoch milliseconds. Vote values are masked unless the round has
 * ended, the current user matches one of the session's scrum master entities, or the vote is the
 * user's own. Unlike the per-issue transformer, the session's single scrum master key is not
 * checked here.
 */
package com.solletia.pokerng.transformers;

import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.solletia.pokerng.ao.entity.IssueStateEntity;
import com.solletia.pokerng.ao.entity.IssueVoteEntity;
import com.solletia.pokerng.ao.entity.ScrumMasterEntity;
import com.solletia.pokerng.ao.entity.SessionRoundEntity;
import com.solletia.pokerng.rest.response.SessionRoundResponse;
import com.solletia.pokerng.rest.state.VoteResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class SessionRoundEntityToSessionRoundResponseTransformer implements Function<SessionRoundEntity, SessionRoundResponse> {
    /**
     * Read once at construction, so the user passed in must not be null.
     */
    final String currentUserKey;

    public SessionRoundEntityToSessionRoundResponseTransformer(ApplicationUser currentUser) {
        this.currentUserKey = currentUser.getKey();
    }

    @Override
    public SessionRoundResponse apply(SessionRoundEntity entity) {
        List<Long> issuesWithEstimationSaved = Lists.newArrayList();
        Map<Long, Map<String, VoteResponse>> votes = Maps.newHashMap();
        for (IssueStateEntity issueStateEntity : entity.getIssueStateEntities()) {
            // An issue whose call to estimate is no longer shown is reported as having its
            // estimation saved.
            if (!issueStateEntity.getShowCallToEstimate()) {
                issuesWithEstimationSaved.add(issueStateEntity.getIssueId());
            }
        }
        String existingIssueIds = entity.getIssueIds();
        // Every issue listed on the round gets an entry, so an issue with no votes appears with an
        // empty map. For example, "12,34" gives keys 12 and 34. A null or empty list leaves the map empty,
        // and then every vote is skipped below.
        if (StringUtils.isNotEmpty(existingIssueIds)) {
            for (String issueId : existingIssueIds.split(",")) {
                // Long.parseLong throws NumberFormatException on a non-numeric or space-padded id
                // such as " 34".
                votes.put(Long.parseLong(issueId), Maps.newHashMap());
            }
        }

        // True when any scrum master entity of the round's session carries the current user's key;
        // a session with no entities gives false.
        boolean isCurrentUserScrumMaster = Iterables.any(Arrays.asList(entity.getSessionEntity().getScrumMasterEntities()), new Predicate<ScrumMasterEntity>() {
            @Override
            public boolean apply(@Nullable ScrumMasterEntity scrumMasterEntity) {
                return Objects.equals(scrumMasterEntity.getUserKey(), currentUserKey);
            }
        });
        boolean isVotingOver = entity.getEndDate() != null;

        for (IssueVoteEntity issueVoteEntity : entity.getIssueVoteEntities()) {
            final boolean isCurrentUserVote = Objects.equals(issueVoteEntity.getUserKey(), currentUserKey);
            boolean shouldShowVoteValue = isVotingOver || isCurrentUserScrumMaster || isCurrentUserVote;

            // votes for issues no longer in the round are skipped
            Map<String, VoteResponse> votesForIssue = votes.get(issueVoteEntity.getIssueId());
            if (votesForIssue != null) {
                // A later vote row from the same user on the same issue replaces the earlier one;
                // the present flag follows a non-empty stored vote even when the value is masked,
                // and canSeeIssue counts as true when unset.
                votesForIssue.put(issueVoteEntity.getUserKey(),
                        new VoteResponse(issueVoteEntity.getIssueId(),
                                issueVoteEntity.getUserKey(),
                                StringUtils.isNotEmpty(issueVoteEntity.getVote()),
                                issueVoteEntity.getCanSeeIssue() != null ? issueVoteEntity.getCanSeeIssue() : true,
                                shouldShowVoteValue ? issueVoteEntity.getVote() : "",
                                issueVoteEntity.getComment()));
            }
        }

        // Each date is sent as epoch milliseconds, or as null when the round has not started or
        // has not ended.
        return SessionRoundResponse.builder()
                .id(entity.getID())
                .startTimestamp(entity.getStartDate() != null ? entity.getStartDate().getTime() : null)
                .endTimestamp(entity.getEndDate() != null ? entity.getEndDate().getTime() : null)
                .issueVotes(votes)
                .issuesWithEstimationSaved(issuesWithEstimationSaved)
                .build();
    }

}
