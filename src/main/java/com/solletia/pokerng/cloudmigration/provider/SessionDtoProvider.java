/*
 * Turns the planning sessions stored for one board into cloud migration DTOs. provide loads the
 * board's sessions and passes each through toSessionDto. That step reads the session's last round
 * once, builds type, access, status, voting, participants, settings and issues, and translates
 * server ids to cloud ids through the shared MappingContext. The finished DTOs then go through
 * filterValidSession, which drops every session whose participant map came out empty and records
 * it on the context as skipped. Filtering has to follow mapping because the predicate reads the
 * built participant map. Settings and issues come from SettingDtoProvider and IssueDtoProvider.
 */
package com.solletia.pokerng.cloudmigration.provider;

import com.solletia.pokerng.ao.entity.SessionRoundEntity;
import com.solletia.pokerng.bm.issue.ActiveIssue;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.cloudmigration.dto.ParticipantDto;
import com.solletia.pokerng.cloudmigration.dto.SessionDto;
import com.solletia.pokerng.cloudmigration.dto.StatusDto;
import com.solletia.pokerng.cloudmigration.dto.VotingDto;
import com.solletia.pokerng.service.managers.ActiveIssueManager;
import com.solletia.pokerng.service.managers.SessionManager;
import com.solletia.pokerng.service.managers.SessionRoundManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionDtoProvider {

    private static final Logger log = LoggerFactory.getLogger(SessionDtoProvider.class);

    private final SessionManager sessionManager;
    private final IssueDtoProvider issueDtoProvider;
    private final ActiveIssueManager activeIssueManager;
    private final SettingDtoProvider settingDtoProvider;
    private final SessionRoundManager sessionRoundManager;

    @Autowired
    public SessionDtoProvider(SessionManager sessionManager,
                              IssueDtoProvider issueDtoProvider,
                              ActiveIssueManager activeIssueManager,
                              SettingDtoProvider settingDtoProvider,
                              SessionRoundManager sessionRoundManager) {
        this.sessionManager = sessionManager;
        this.issueDtoProvider = issueDtoProvider;
        this.activeIssueManager = activeIssueManager;
        this.settingDtoProvider = settingDtoProvider;
        this.sessionRoundManager = sessionRoundManager;
    }

    /**
     * Output keeps the order returned by getSessions. Every session is fully mapped before the
     * filter runs, so skipped sessions still cost all their lookups, and the filter writes skipped
     * sessions to the context as a side effect.
     */
    public List<SessionDto> provide(MappingContext context, long serverBoardId) {
        return sessionManager.getSessions(serverBoardId).stream()
                             .map(toSessionDto(context))
                             .filter(filterValidSession(context))
                             .collect(Collectors.toList());
    }


    /**
     * Returned as a function so the context is captured for the stream. The last round is fetched
     * once and feeds both createdAt and the issues map.
     */
    protected Function<Session, SessionDto> toSessionDto(MappingContext context) {
        return (Session session) -> {
            SessionRoundEntity lastSessionRoundEntity =
                    sessionRoundManager.getLastSessionRoundEntity(session.getSessionId());
            // The type is "async" only for ASYNCHRONOUS and "interactive" for every other mode,
            // including PRIVATE; privacy is carried separately by access. For example, a PRIVATE
            // session gives type "interactive" with access "private".
            return SessionDto.builder()
                             .serverBoardId(session.getBoardId())
                             .serverSessionId(session.getSessionId())
                             .type(session.getMode() == Session.Mode.ASYNCHRONOUS ? "async" : "interactive")
                             .name(session.getName())
                             .access(createAccess(session))
                             .voting(createVoting(context, session))
                             .createdAt(getCreationTime(lastSessionRoundEntity))
                             .status(createStatus(session))
                             .participants(createParticipantMap(context, session))
                             .settings(settingDtoProvider.provide(context, session))
                             .issues(issueDtoProvider.createIssuesMap(context, lastSessionRoundEntity))
                             .build();
        };
    }

    /**
     * Gives the start date of the last round in epoch milliseconds, or null when that round has no
     * start date, so createdAt stays unset.
     */
    private Long getCreationTime(SessionRoundEntity lastSessionRoundEntity) {
        if (lastSessionRoundEntity.getStartDate() != null) {
            return lastSessionRoundEntity.getStartDate().getTime();

        }
        return null;
    }

    /**
     * PRIVATE and ASYNCHRONOUS sessions are "private"; any other mode is "public".
     */
    private String createAccess(Session session) {
        return (session.getMode() == Session.Mode.PRIVATE || session.getMode() == Session.Mode.ASYNCHRONOUS)
                ? "private"
                : "public";
    }

    /**
     * inProgress is true only for State.OPEN; every other state counts as finished.
     */
    protected StatusDto createStatus(Session session) {
        boolean inProgress = session.getState() == Session.State.OPEN;
        return new StatusDto(inProgress, createMode(session));
    }

    /**
     * Combines mode and state into one of four strings; for example, an asynchronous session that
     * is not OPEN yields "async-finished", and a non-async OPEN session yields "interactive".
     */
    private String createMode(Session session) {
        if (session.getMode() == Session.Mode.ASYNCHRONOUS) {
            return session.getState() == Session.State.OPEN ? "async" : "async-finished";
        }
        return session.getState() == Session.State.OPEN ? "interactive" : "interactive-finished";
    }

    /**
     * Yields null in two cases, when the session has no active issue or when its issue id has no
     * ISSUE mapping; otherwise it wraps the mapped cloud issue id. The id becomes a string because
     * mapping lookups take string keys.
     */
    protected VotingDto createVoting(MappingContext context, Session session) {
        String issueId =
                activeIssueManager.getActiveIssue(session.getSessionId())
                                  .map(ActiveIssue::getIssueId)
                                  .map(Object::toString)
                                  .getOrNull();

        if (issueId == null) {
            return null;
        }

        return context.getMapping(MappingContext.Type.ISSUE, issueId)
                      .map(VotingDto::new)
                      .orElse(null);
    }


    protected Map<String, ParticipantDto> createParticipantMap(MappingContext context, Session session) {
        // collecting all users first ( with observer=false ), participants then set their observer flag
        Map<String, Boolean> participantMap = new HashMap<>();
        // The legacy single scrum master and the scrum master list may name the same user; the
        // HashMap keeps one entry per user key.
        session.getScrumMaster().forEach(user -> participantMap.put(user.getKey(), false));
        session.getScrumMasters().forEach(user -> participantMap.put(user.getKey(), false));
        // Participants are put last, so their observer flag overrides the false set for scrum
        // masters. For example, a scrum master who also joins as an observer ends with true.
        session.getParticipants().forEach(participant -> participantMap.put(
                participant.getApplicationUser().getKey(),
                participant.isObserver()));

        // Users without a cloud mapping are left out of the returned map. The result
        // is keyed by cloud user key.
        return context.getMappings(MappingContext.Type.USER_USER_KEY, participantMap.keySet())
                      .entrySet()
                      .stream().filter(e -> e.getValue() != null)
                      .collect(Collectors.toMap(
                              Map.Entry::getValue,
                              entry -> new ParticipantDto(
                                      entry.getValue(),
                                      participantMap.get(entry.getKey())
                              ),
                              (existingValue, newValue) -> newValue // If a user should appear in the map twice it may only be the same mapping/key, so just take the new value
                      ));
    }

    /**
     * A predicate with a side effect: a session whose participant map is empty is added to the
     * context's skipped sessions, logged at debug level and excluded; any other session passes.
     */
    private Predicate<SessionDto> filterValidSession(MappingContext context) {
        return (SessionDto session) -> {
            if (session.getParticipants().isEmpty()) {
                context.addSkippedSessions(session);
                log.debug("Session {} has no migrated participant in the cloud, skipping",
                        session.getServerSessionId());
                return false;
            }
            return true;
        };
    }

}
