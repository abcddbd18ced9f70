/*
 * Builds the read-only state snapshot a client gets for a session. createSessionStateResponse
 * looks up the active issue first. Participants, the timer, capacities and the session's timers
 * are always included. Votes, voting state and the issue id are added only when an issue is
 * active. All data comes from the injected managers and services at call time, and nothing is
 * cached here. Vote reading goes through VotesManager.getVotes, so its visibility check applies to
 * every full snapshot that has an active issue.
 */
package com.solletia.pokerng.service.state;

import com.atlassian.fugue.Option;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.solletia.pokerng.bm.UserVote;
import com.solletia.pokerng.bm.issue.ActiveIssue;
import com.solletia.pokerng.bm.session.Participant;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.bm.state.IssueState;
import com.solletia.pokerng.bm.vote.Vote;
import com.solletia.pokerng.rest.state.ActiveIssueResponse;
import com.solletia.pokerng.rest.state.ParticipantResponse;
import com.solletia.pokerng.rest.state.QuickSessionStateResponse;
import com.solletia.pokerng.rest.state.TimerResponse;
import com.solletia.pokerng.rest.state.VoteResponse;
import com.solletia.pokerng.rest.state.VotingStateResponse;
import com.solletia.pokerng.service.CapacityCalculatorManager;
import com.solletia.pokerng.service.ParticipantService;
import com.solletia.pokerng.service.SessionService;
import com.solletia.pokerng.service.TimerService;
import com.solletia.pokerng.service.managers.ActiveIssueManager;
import com.solletia.pokerng.service.managers.StateManager;
import com.solletia.pokerng.service.managers.VotesManager;
import com.solletia.pokerng.transformers.Transformers;

import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PokerStateProvider {
    private final VotesManager votesManager;
    private final ActiveIssueManager activeIssueManager;
    private final SessionService sessionService;
    private final StateManager stateManager;
    private final ParticipantService participantService;
    private final TimerService timerService;
    private final CapacityCalculatorManager capacityCalculatorManager;
    private final AvatarService avatarService;
    private final JiraAuthenticationContext context;

    @Autowired
    public PokerStateProvider(VotesManager votesManager, ActiveIssueManager activeIssueManager, SessionService sessionService, StateManager stateManager, ParticipantService participantService, TimerService timerService, CapacityCalculatorManager capacityCalculatorManager, AvatarService avatarService, JiraAuthenticationContext context) {
        this.votesManager = votesManager;
        this.activeIssueManager = activeIssueManager;
        this.sessionService = sessionService;
        this.stateManager = stateManager;
        this.participantService = participantService;
        this.timerService = timerService;
        this.capacityCalculatorManager = capacityCalculatorManager;
        this.avatarService = avatarService;
        this.context = context;
    }

    /**
     * The active-issue lookup comes first because its issue id decides which parts are added
     * below.
     */
    public QuickSessionStateResponse createSessionStateResponse(int sessionId) {

        ActiveIssueResponse activeIssueResponse = createActiveIssueResponse(sessionId);
        Long issueId = activeIssueResponse.issueId;

        Session session = sessionService.getSession(sessionId);

        // Only the session's timer list is guarded against a missing session. session(null) is
        // passed on as it is, and the timer list falls back to an empty list.
        QuickSessionStateResponse.QuickSessionStateResponseBuilder responseBuilder = QuickSessionStateResponse.builder()
                .session(session)
                .participants(
                        getAllParticipantsForSession(sessionId)
                )
                .timer(createTimerResponse(sessionId, null))
                .capacities(capacityCalculatorManager.getCapacityInfo(sessionId))
                .timers(session == null ? Lists.newArrayList() : session.getTimers());

        // With no active issue the builder leaves votes, state, activeIssue and issueId unset. The
        // active-issue response with only the user names is then not attached either.
        if(issueId != null) {
            responseBuilder = responseBuilder
                    .votes(createVotesResponse(sessionId, issueId))
                    .state(createVotingStateResponse(sessionId, issueId))
                    .activeIssue(activeIssueResponse)
                    .issueId(issueId);
        }


        return responseBuilder.build();
    }

    /**
     * Collections2.transform returns a lazy view, so the mapping runs again each time the result
     * is iterated. getVotes itself is called only once, here.
     */
    public Collection<VoteResponse> createVotesResponse(final int sessionId, final Long issueId) {

        return Collections2.transform(votesManager.getVotes(sessionId, issueId), new Function<UserVote, VoteResponse>() {
            @Override
            public VoteResponse apply(UserVote userVote) {
                String userName = userVote.getApplicationUser().getName();
                String userKey = userVote.getApplicationUser().getKey();
                Vote vote = userVote.getVote();
                String voteValue = vote.getValue().getOrNull();
                String voteComment = vote.getComment();
                long version = vote.getVersion();
                boolean canSeeIssue = vote.getCanSeeIssue();
                // The third argument is true only for a non-empty value. Both a null value and the
                // empty string that a new row starts with count as not voted.
                return new VoteResponse(userName, userKey, StringUtils.isNotEmpty(voteValue), canSeeIssue, voteValue, voteComment, version, issueId);
            }
        });
    }

    /**
     * Only the OPEN state counts as opened, and every other state reports voting as closed. The
     * state's version is passed on unchanged.
     */
    private VotingStateResponse createVotingStateResponse(int sessionId, Long issueId) {
        IssueState issueState = stateManager.getIssueVotingState(sessionId, issueId);
        boolean isVotingOpened = issueState.getState().equals(IssueState.State.OPEN);
        boolean callToEstimate = issueState.isCallToEstimate();
        return new VotingStateResponse(isVotingOpened, callToEstimate, issueState.getVersion());
    }

    /**
     * The current user's name and display name are filled in even when no issue is active. Both
     * stay null when no user is logged in.
     */
    private ActiveIssueResponse createActiveIssueResponse(int sessionId) {
        Option<ActiveIssue> activeIssueOption = activeIssueManager.getActiveIssue(sessionId);

        ApplicationUser currentUser = context.getUser();
        String userName = currentUser != null ? currentUser.getName() : null;
        String userDisplayName = currentUser != null ? currentUser.getDisplayName() : null;
        if(activeIssueOption.isDefined()){
            ActiveIssue activeIssue = activeIssueOption.get();
            return new ActiveIssueResponse(activeIssue.getIssueId(), activeIssue.getIssueKey(), activeIssue.getSummary(), activeIssue.getUserUuid(), userName, userDisplayName);
        }
        // Without an active issue, all issue fields are null. createSessionStateResponse reads a
        // null issueId from this and skips the vote section.
        return new ActiveIssueResponse(null, null, null, null, userName, userDisplayName);
    }

    /**
     * Both the active keys and the full participant list are read before mapping. The mapper is
     * given the active keys for each participant.
     */
    private Collection<ParticipantResponse> getAllParticipantsForSession(int sessionId) {
        Collection<String> activeUserKeys = participantService.getActiveParticipantKeys(sessionId);
        Collection<Participant> sessionUsers = participantService.getAllParticipants(sessionId);
        Collection<ParticipantResponse> participantResponses = getParticipantResponses(sessionUsers, activeUserKeys);
        // Copies the immutable list into a new ArrayList, so the caller gets a list it can change.
        return Lists.<ParticipantResponse>newArrayList(participantResponses);
    }

    /**
     * Uses context.getLoggedInUser(), while the rest of this class uses getUser().
     */
    private ImmutableList<ParticipantResponse> getParticipantResponses(Collection<Participant> sessionUsers, Collection<String> activeUsers) {
        return ImmutableList.copyOf(Collections2.transform(sessionUsers,
                Transformers.toParticipantResponse(avatarService, context.getLoggedInUser(), activeUsers)));
    }

    /**
     * When changingUser is null, the response carries only the stop time, with null username and
     * display name. createSessionStateResponse always passes null here.
     */
    private TimerResponse createTimerResponse(int sessionId, @Nullable ApplicationUser changingUser) {
        if (changingUser != null) {
            return new TimerResponse(timerService.getStopTime(sessionId), changingUser.getUsername(), changingUser.getDisplayName());
        }
        return new TimerResponse(timerService.getStopTime(sessionId), null, null);
    }




}
