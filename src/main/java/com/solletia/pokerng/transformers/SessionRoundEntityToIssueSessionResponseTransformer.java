/*
 * Builds the per-issue view of poker rounds. getForIssue returns a function that, for each round
 * it is applied to, gathers the session's identity, its board's vote values, its participants'
 * keys and the votes cast on one issue. Vote values are masked for the given user unless the round
 * has ended, the user is a scrum master of the session, or the vote is the user's own. Each apply
 * calls the board settings and participant services, so mapping many rounds makes those calls once
 * per round.
 */
package com.solletia.pokerng.transformers;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.solletia.pokerng.ao.entity.IssueVoteEntity;
import com.solletia.pokerng.ao.entity.SessionEntity;
import com.solletia.pokerng.ao.entity.SessionRoundEntity;
import com.solletia.pokerng.rest.response.IssueSessionsResponse;
import com.solletia.pokerng.rest.response.VoteValueResponse;
import com.solletia.pokerng.rest.state.VoteResponse;
import com.solletia.pokerng.service.BoardSettingsService;
import com.solletia.pokerng.service.ParticipantService;
import com.solletia.pokerng.service.vote.VoteValuesParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SessionRoundEntityToIssueSessionResponseTransformer {
    private final BoardSettingsService boardSettingsService;
    private final ParticipantService participantService;

    public SessionRoundEntityToIssueSessionResponseTransformer(BoardSettingsService boardSettingsService, ParticipantService participantService) {

        this.boardSettingsService = boardSettingsService;
        this.participantService = participantService;
    }

    /**
     * issueId and currentUserKey are captured by the returned function, which can be applied to
     * any number of rounds, producing one response per round.
     */
    public Function<SessionRoundEntity, IssueSessionsResponse> getForIssue(final long issueId, final String currentUserKey) {
        return new Function<SessionRoundEntity, IssueSessionsResponse>() {
            @Override
            public IssueSessionsResponse apply(SessionRoundEntity round) {
                SessionEntity session = round.getSessionEntity();
                // Parsed afresh for every round, from the vote values configured on the board of
                // the round's session.
                List<VoteValueResponse> voteValues = VoteValuesParser.parse(boardSettingsService.getVoteValues(session.getBoardId()));
                return IssueSessionsResponse.builder()
                        .sessionId(session.getID())
                        .boardId(session.getBoardId())
                        .participantsUserKeys(getSessionParticipantsUserKeys(session.getID()))
                        .voteValues(voteValues)
                        .roundId(round.getID())
                        .issueId(issueId)
                        .name(session.getName())
                        .issueVotes(getVotesForIssue(round, currentUserKey, issueId))
                        .build();
            }
        };
    }

    /**
     * The key of every participant the participant service returns for the session, kept in the
     * order the service gives.
     */
    private List<String> getSessionParticipantsUserKeys(int id) {
        return participantService.getAllParticipants(id).stream()
                .map(p -> p.getApplicationUser().getKey())
                .collect(Collectors.toList());
    }

    private Map<String, VoteResponse> getVotesForIssue(SessionRoundEntity round, String currentUserKey, final long issueId) {
        // The scrum master is the single key stored on the session or any of its scrum master
        // entities.
        final boolean isCurrentUserScrumMaster = Objects.equals(round.getSessionEntity().getScrumMasterUserKey(), currentUserKey)
                || Arrays.stream(round.getSessionEntity().getScrumMasterEntities()).anyMatch(scrumMaster -> Objects.equals(scrumMaster.getUserKey(), currentUserKey));
        boolean isVotingOver = round.getEndDate() != null;
        // Only votes cast on the requested issue are kept; the filter is a lazy view over a copied
        // list and is evaluated while the loop below runs.
        Iterable<IssueVoteEntity> votes = Iterables.filter(Lists.newArrayList(round.getIssueVoteEntities()), new Predicate<IssueVoteEntity>() {
            @Override
            public boolean apply(IssueVoteEntity v) {
                return v.getIssueId() == issueId;
            }
        });
        // Keyed by voter, so when one user has two vote rows for the issue, the later one in
        // iteration order replaces the earlier.
        Map<String, VoteResponse> votesByUser = new HashMap<>();
        for (IssueVoteEntity issueVoteEntity : votes) {
            final boolean isCurrentUserVote = Objects.equals(issueVoteEntity.getUserKey(), currentUserKey);
            // vote values stay hidden from others until the round is over
            boolean shouldShowVoteValue = isVotingOver || isCurrentUserScrumMaster || isCurrentUserVote;

            // The vote is flagged present whenever its stored value is non-empty, even when the
            // value itself is masked; canSeeIssue counts as true when unset, a masked value goes
            // out as an empty string, and the comment is always sent.
            votesByUser.put(issueVoteEntity.getUserKey(),
                    new VoteResponse(issueVoteEntity.getIssueId(),
                            issueVoteEntity.getUserKey(),
                            StringUtils.isNotEmpty(issueVoteEntity.getVote()),
                            issueVoteEntity.getCanSeeIssue() != null ? issueVoteEntity.getCanSeeIssue() : true,
                            shouldShowVoteValue ? issueVoteEntity.getVote() : "",
                            issueVoteEntity.getComment()));
        }

        return votesByUser;
    }
}
