/*
 * Coordinates a planning-poker session by turning user actions into calls on the state, vote,
 * participant, timer and session services. setState opens voting and clears the issue's votes, or
 * closes voting. When voting is closed, setState may also turn off the call to estimate. Each vote
 * is stored through VotesManager. When the board auto-shows votes, or the session cannot be found,
 * voting is closed by the system once every estimator holds a defined vote. The current user comes
 * from JiraAuthenticationContext on each call and is not kept between calls.
 */
package com.solletia.pokerng.service.state;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.solletia.pokerng.bm.UserVote;
import com.solletia.pokerng.bm.session.Participant;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.service.ActiveIssueService;
import com.solletia.pokerng.service.AgileEstimatesPermissionService;
import com.solletia.pokerng.service.BoardSettingsService;
import com.solletia.pokerng.service.ParticipantService;
import com.solletia.pokerng.service.SessionService;
import com.solletia.pokerng.service.StateService;
import com.solletia.pokerng.service.TimerService;
import com.solletia.pokerng.service.managers.StateManager;
import com.solletia.pokerng.service.managers.VotesManager;
import com.solletia.pokerng.transformers.Transformers;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PokerLogicService {

    private static final Logger log = LoggerFactory.getLogger(PokerLogicService.class);

    private final StateManager stateManager;
    private final StateService stateService;
    private final VotesManager votesManager;
    private final ActiveIssueService activeIssueService;
    private final JiraAuthenticationContext context;
    private final ParticipantService participantService;
    private final TimerService timerService;
    private final BoardSettingsService boardSettingsService;
    private final SessionService sessionService;
    private final AgileEstimatesPermissionService agileEstimatesPermissionService;


    @Autowired
    public PokerLogicService(ParticipantService participantService, StateManager stateManager, StateService stateService, VotesManager votesManager, ActiveIssueService activeIssueService, JiraAuthenticationContext context, TimerService timerService, BoardSettingsService boardSettingsService, SessionService sessionService, AgileEstimatesPermissionService agileEstimatesPermissionService) {
        this.participantService = participantService;
        this.stateManager = stateManager;
        this.stateService = stateService;
        this.votesManager = votesManager;
        this.activeIssueService = activeIssueService;
        this.context = context;
        this.timerService = timerService;
        this.boardSettingsService = boardSettingsService;
        this.sessionService = sessionService;
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
    }

    /**
     * The edit check runs first, so neither branch runs for a user who may not edit the session.
     */
    public void setState(Integer sessionId, Long issueId, boolean votingOpened, boolean callToEstimate) {
        agileEstimatesPermissionService.validateSessionEditableByCurrentUser(sessionId);
        if(votingOpened) {
            openVotingAndResetVotes(sessionId, issueId);
        } else {
            boolean votingClosed = closeVoting(context.getUser(), sessionId, issueId);
            // The call to estimate is turned off only when closeVoting returned false and the
            // caller did not ask for one. For example, closeVoting false with callToEstimate false
            // disables it. closeVoting true leaves it alone.
            boolean dontCallToEstimate = !votingClosed && !callToEstimate;
            if(dontCallToEstimate) {
                stateService.disableCallToEstimate(context.getUser(), sessionId, issueId);
            }
        }

    }

    /**
     * Votes are reset only when openVoting returns true. If it returns false, the votes already
     * cast are kept.
     */
    @VisibleForTesting
    void openVotingAndResetVotes(int sessionId, long issueId) {
        boolean votingOpened = stateService.openVoting(context.getUser(), sessionId, issueId);
        if(votingOpened) {
            votesManager.reset(sessionId, issueId);
        }
    }

    /**
     * Goes to StateManager with no user, unlike closeVoting, which passes the acting user to
     * StateService.
     */
    @VisibleForTesting
    boolean closeVotingBySystem(int sessionId, long issueId) {
        return stateManager.closeVoting(sessionId, issueId);
    }

    @VisibleForTesting
    boolean closeVoting(ApplicationUser user, int sessionId, long issueId) {
        return stateService.closeVoting(user, sessionId, issueId);
    }

    /**
     * The vote is saved before the check, so the voter's new value already counts toward closing
     * voting.
     */
    public void setSelectedVoteForCurrentUser(int sessionId, long issueId, String selectedVote, String voteComment) {
        votesManager.setSelectedVoteForCurrentUser(sessionId, issueId, selectedVote, voteComment);
        Session session = sessionService.getSession(sessionId);
        // A missing session is handled like a board with auto-show on, so voting can still close
        // on its own.
        if (session == null || boardSettingsService.isAutoShowVotes(session.getBoardId())) {
            closeVotingIfAllParticipantsVoted(sessionId, issueId);
        }
    }

    public void removeSelectedVoteForCurrentUser(int sessionId, long issueId) {
        votesManager.removeSelectedVoteForCurrentUser(sessionId, issueId);
    }

    public void markCannotSeeIssueForCurrentUser(int sessionId, long issueId) {
        votesManager.markCannotSeeIssueForCurrentUser(sessionId, issueId);
    }

    public void setActiveIssue(int sessionId, Issue issue, String userUuid) {
        activeIssueService.setActiveIssue(sessionId, issue, userUuid);
    }

    /**
     * With no logged-in user, this returns false without calling ParticipantService.
     */
    public boolean addUserToSession(int sessionId) {
        ApplicationUser user = context.getUser();
        return user != null && participantService.addUserToSession(sessionId, user);
    }

    public boolean disconnectCurrentUser(int sessionId) {
        return participantService.disconnectUser(sessionId, context.getUser());
    }

    public void setTimer(int sessionId, Long timerValue) {
        timerService.setTimer(sessionId, timerValue);
    }

    /**
     * The active issue and timer are removed before the session itself. The result is true only
     * when SessionService returns the deleted session.
     */
    public boolean deleteSession(Integer sessionId) {
        activeIssueService.deleteActiveIssue(sessionId);
        timerService.deleteTimer(sessionId);
        Session session = sessionService.deleteSession(sessionId);
        return session != null;
    }

    public void updateSession(Session session) {
        sessionService.saveSession(session);
    }


    /**
     * Voting closes only when every estimator is among the voters, and extra voters do not matter.
     * With estimators {a, b}, voters {a, b, c} close voting and voters {a} do not. An empty
     * estimator list always passes containsAll, so voting closes on the first vote.
     */
    private void closeVotingIfAllParticipantsVoted(int sessionId, long issueId) {
        Set<ApplicationUser> voters = getUsersWithDefinedVotes(sessionId, issueId);
        Collection<ApplicationUser> allEstimators = participantService.getEstimators(sessionId);
        if(voters.containsAll(allEstimators)){
            closeVotingBySystem(sessionId, issueId);
        }
    }

    /**
     * Filters first and then maps each vote to its user. The ImmutableSet removes duplicates, so a
     * user with several vote rows counts once.
     */
    @VisibleForTesting
    Set<ApplicationUser> getUsersWithDefinedVotes(int sessionId, long issueId) {
        return ImmutableSet.copyOf(Collections2.transform(Collections2.filter(
                        votesManager.getVotes(sessionId, issueId),
                        new Predicate<UserVote>() {
                            @Override
                            public boolean apply(UserVote userVote) {
                                // A value is defined whenever the stored string was non-null,
                                // which includes an empty string. A vote cleared to null does not
                                // count.
                                return userVote.getVote().getValue().isDefined();
                            }
                        }),
                        Transformers.userVoteToUser()
                )
        );
    }

    public void updateParticipant(int sessionId, Participant participant) {
        sessionService.updateParticipant(sessionId, participant);
    }
}
