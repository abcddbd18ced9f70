/*
 * Applies session changes made by the current user and then announces them. Each public mutator
 * first delegates to PokerLogicService, CapacityCalculatorManager or ParticipantService, and only
 * afterwards posts an event on the plugin event bus, so a listener that reloads the session sees
 * the new state. Every event carries the session id, the key of the user from
 * JiraAuthenticationContext and a fresh id from the shared uuidProvider. Connect, disconnect and
 * delete post only when the underlying call reports a change, while refreshSessionsFromBuffer
 * posts for each id the broadcast buffer hands over. The @Autowired constructor takes the bus from
 * EventBusProvider, and the other one takes a bus directly.
 */
package com.solletia.pokerng.service.state;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.solletia.pokerng.bm.UpdateActivityResult;
import com.solletia.pokerng.bm.session.Participant;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.rest.CapacityCalculatorResource;
import com.solletia.pokerng.service.CapacityCalculatorManager;
import com.solletia.pokerng.service.ParticipantService;
import com.solletia.pokerng.service.SessionBroadcastBufferManager;
import com.solletia.pokerng.service.eventbus.EventBusProvider;
import com.solletia.pokerng.service.eventbus.PluginEventBus;
import com.solletia.pokerng.service.eventbus.events.BoardChanged;
import com.solletia.pokerng.service.eventbus.events.ParticipantDisconnected;
import com.solletia.pokerng.service.eventbus.events.SessionChanged;
import com.solletia.pokerng.service.eventbus.events.SessionConfigurationChanged;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.beans.factory.annotation.Autowired;

@Component
public class SessionStateService {

    private static final Logger log = LoggerFactory.getLogger(SessionStateService.class);

    private final PokerLogicService pokerLogicService;
    private final SessionBroadcastBufferManager sessionBroadcastBufferManager;
    private final JiraAuthenticationContext context;
    private final ParticipantService participantService;
    private final CapacityCalculatorManager capacityCalculatorManager;
    private final PluginEventBus eventBus;

    /**
     * Package-visible and not final so a test can swap in a provider with predictable ids; every
     * post helper takes its event id from here.
     */
    @VisibleForTesting
    MessageUuidProvider uuidProvider = new MessageUuidProvider();

    /**
     * Test constructor: it receives the event bus itself instead of an EventBusProvider, so a test
     * can pass in a bus it controls.
     */
    @VisibleForTesting
    SessionStateService(final PokerLogicService pokerLogicService,
                        final SessionBroadcastBufferManager sessionBroadcastBufferManager,
                        final JiraAuthenticationContext context,
                        final ParticipantService participantService,
                        final CapacityCalculatorManager capacityCalculatorManager,
                        final PluginEventBus eventBus) {
        this.pokerLogicService = pokerLogicService;
        this.sessionBroadcastBufferManager = sessionBroadcastBufferManager;
        this.context = context;
        this.participantService = participantService;
        this.capacityCalculatorManager = capacityCalculatorManager;
        this.eventBus = eventBus;
    }

    /**
     * The bus is read from the provider once here and kept in a final field for the life of the
     * service.
     */
    @Autowired
    public SessionStateService(
        final PokerLogicService pokerLogicService,
        final SessionBroadcastBufferManager sessionBroadcastBufferManager,
        final JiraAuthenticationContext context,
        final ParticipantService participantService,
        final CapacityCalculatorManager capacityCalculatorManager,
        final EventBusProvider eventBusProvider) {
        this.pokerLogicService = pokerLogicService;
        this.sessionBroadcastBufferManager = sessionBroadcastBufferManager;
        this.context = context;
        this.participantService = participantService;
        this.capacityCalculatorManager = capacityCalculatorManager;
        this.eventBus = eventBusProvider.getEventBus();
    }

    /**
     * The voting state is written before the SessionChanged event is posted, so a receiver that
     * reloads the session sees the new issue and flags.
     */
    public void setState(Integer sessionId, Long currentIssueId, boolean hasVotingStarted, boolean isCallingForEstimate) {
        pokerLogicService.setState(sessionId, currentIssueId, hasVotingStarted, isCallingForEstimate);
        postSessionChanged(sessionId);
    }

    public void setSelectedVoteForCurrentUser(int sessionId, long currentIssueId, String selectedVoteValue, String voteComment) {
        pokerLogicService.setSelectedVoteForCurrentUser(sessionId, currentIssueId, selectedVoteValue, voteComment);
        postSessionChanged(sessionId);
    }

    public void removeSelectedVoteForCurrentUser(int sessionId, long currentIssueId) {
        pokerLogicService.removeSelectedVoteForCurrentUser(sessionId, currentIssueId);
        postSessionChanged(sessionId);
    }

    public void markCannotSeeIssueForCurrentUser(int sessionId, long currentIssueId) {
        pokerLogicService.markCannotSeeIssueForCurrentUser(sessionId, currentIssueId);
        postSessionChanged(sessionId);
    }

    public void setActiveIssue(int sessionId, Issue activeIssue, String userUuid) {
        pokerLogicService.setActiveIssue(sessionId, activeIssue, userUuid);
        postSessionChanged(sessionId);
    }

    /**
     * Each response is stored separately, and then one SessionChanged event covers the whole list;
     * an empty list still posts one event.
     */
    public void setCapacities(int sessionId, List<CapacityCalculatorResource.SessionCapacityInfoResponse> capacityInfoResponses) {
        for (final CapacityCalculatorResource.SessionCapacityInfoResponse capacityInfoResponse : capacityInfoResponses) {
            capacityCalculatorManager.setCapacityInfo(sessionId, capacityInfoResponse);
        }
        postSessionChanged(sessionId);
    }

    /**
     * An anonymous caller returns before anything is changed or posted. For a known user, the
     * session membership is added and the participant's activity is updated. An event follows only
     * if new participants were added, or the activity result is ACTIVATED or HEARTBEAT; any other
     * result stays silent.
     */
    public void connectUser(int sessionId) {
        final ApplicationUser currentUser = context.getUser();
        if (currentUser == null) {
            log.debug("Anonymous user wants to join Agile Poker session - rejecting.");
            return;
        }

        final boolean hasNewParticipants = pokerLogicService.addUserToSession(sessionId);
        final UpdateActivityResult updateActivityResult = participantService.ensureUserConnected(sessionId, currentUser);

        if (hasNewParticipants || updateActivityResult == UpdateActivityResult.ACTIVATED || updateActivityResult == UpdateActivityResult.HEARTBEAT) {
            postSessionChanged(sessionId);
        }
    }

    /**
     * This posts ParticipantDisconnected rather than SessionChanged, and only when the logic
     * service reports that the current user was unregistered, so a repeated disconnect that
     * unregisters nobody posts nothing.
     */
    public void disconnectUser(int sessionId) {
        final boolean wasUnregistered = pokerLogicService.disconnectCurrentUser(sessionId);

        if (wasUnregistered) {
            postUserDisconnected(sessionId);
        }
    }

    /**
     * The Guava Function returns null because only its side effect matters: one SessionChanged
     * event for each session id the buffer manager passes in.
     */
    public void refreshSessionsFromBuffer() {

        final Function<Integer, Void> broadcastFunction = new Function<Integer, Void>() {
            @Override
            public Void apply(Integer sessionId) {
                postSessionChanged(sessionId);
                return null;
            }
        };
        sessionBroadcastBufferManager.forEach(broadcastFunction);
    }

    /**
     * The logic service's result is returned unchanged, and a SessionChanged event for the id is
     * posted only after a successful delete.
     */
    public boolean deleteSession(Integer sessionID) {
        boolean succesfullyDeleted = pokerLogicService.deleteSession(sessionID);

        if (succesfullyDeleted) {
            postSessionChanged(sessionID);
        }

        return succesfullyDeleted;
    }

    /**
     * This posts SessionConfigurationChanged instead of SessionChanged, and its timers come from
     * the same Session object that was just saved.
     */
    public void updateSession(Session session) {
        pokerLogicService.updateSession(session);
        postSessionConfigurationChanged(session);
    }

    public void setTimer(int sessionId, Long startedAtTimeStamp) {
        pokerLogicService.setTimer(sessionId,
                startedAtTimeStamp);
        postSessionChanged(sessionId);
    }

    public void updateParticipant(int sessionId, Participant participant) {
        pokerLogicService.updateParticipant(sessionId, participant);
        postSessionChanged(sessionId);
    }

    /**
     * No state is changed here; this only posts a BoardChanged event naming the issue, stamped
     * with the current user's key and a fresh id.
     */
    public void broadcastChangeAndRefreshBoard(int sessionId, long issueId) {
        final ApplicationUser currentUser = context.getUser();
        eventBus.post(BoardChanged.builder()
                .sessionId(sessionId)
                .issueId(issueId)
                .userKey(currentUser.getKey())
                .eventUuid(uuidProvider.nextUuid())
                .build());
    }

    /**
     * The current user is read at posting time, so the event carries the key of whoever triggered
     * the change in this request.
     */
    private void postSessionChanged(int sessionId) {
        final ApplicationUser currentUser = context.getUser();
        eventBus.post(SessionChanged.builder()
                .sessionId(sessionId)
                .eventUuid(uuidProvider.nextUuid())
                .userKey(currentUser.getKey())
                .build());
    }

    private void postUserDisconnected(int sessionId) {
        final ApplicationUser currentUser = context.getUser();
        eventBus.post(ParticipantDisconnected.builder()
                .sessionId(sessionId)
                .eventUuid(uuidProvider.nextUuid())
                .userKey(currentUser.getKey())
                .build());
    }

    private void postSessionConfigurationChanged(Session session) {
        final ApplicationUser currentUser = context.getUser();
        eventBus.post(SessionConfigurationChanged.builder()
                .sessionId(session.getSessionId())
                .userKey(currentUser.getKey())
                .eventUuid(uuidProvider.nextUuid())
                .timers(session.getTimers())
                .build());
    }

    /**
     * Makes a random UUID into 32 hex characters by dropping the four hyphens, e.g.
     * 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
     */
    static class MessageUuidProvider {
        String nextUuid() {
            return UUID.randomUUID().toString().replace("-", "");
        }
    }

}
