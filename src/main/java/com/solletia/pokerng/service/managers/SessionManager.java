/*
 * Persists poker estimation sessions through Active Objects and maps between SessionEntity rows
 * and Session objects. Reads go through a transformer built in the constructor. saveSession
 * overwrites the entity's simple columns and replaces all of its participant and scrum-master
 * rows. Listing sessions can also write: asynchronous sessions that still have a single scrum
 * master are migrated to the scrum-master list, and sessions whose board no longer exists are
 * deleted. joinSession and updateParticipant each load a session with getSession, change it and
 * store it with saveSession.
 */
package com.solletia.pokerng.service.managers;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.solletia.pokerng.ao.entity.IssueStateEntity;
import com.solletia.pokerng.ao.entity.IssueVoteEntity;
import com.solletia.pokerng.ao.entity.ParticipantEntity;
import com.solletia.pokerng.ao.entity.ScrumMasterEntity;
import com.solletia.pokerng.ao.entity.SessionEntity;
import com.solletia.pokerng.ao.entity.SessionRoundEntity;
import com.solletia.pokerng.bm.session.Participant;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.service.GreenHopperUtilsService;
import com.solletia.pokerng.transformers.SessionEntityToSessionTransformer;
import com.solletia.pokerng.transformers.Transformers;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionManager {
  private static final Logger log = LoggerFactory.getLogger(SessionManager.class);
  private final ActiveObjects ao;
  private final GreenHopperUtilsService greenHopperUtilsService;

  private final SessionEntityToSessionTransformer sessionEntityToSessionTransformer;

  @Autowired
  public SessionManager(ActiveObjects ao,
                        UserManager userManager,
                        GreenHopperUtilsService greenHopperUtilsService,
                        SessionRoundManager sessionRoundManager) {
    this.ao = ao;
    this.greenHopperUtilsService = greenHopperUtilsService;
    // The transformer gets the user manager and round manager passed in here; neither is kept as a
    // field of this class.
    this.sessionEntityToSessionTransformer = new SessionEntityToSessionTransformer(userManager, sessionRoundManager);
  }

  public Session createNewSession(String name) {
    // Only NAME is given at creation, so the other columns keep their entity defaults until
    // saveSession writes them; the returned Session carries just the new ID and the name.
    SessionEntity sessionEntity = ao.create(SessionEntity.class, new DBParam("NAME", name));
    return new Session(sessionEntity.getID(), name);
  }

  public Session saveSession(Session session) {
    // Expects the session's ID to refer to an existing row, such as one made by createNewSession.
    SessionEntity sessionEntity = ao.get(SessionEntity.class, session.getSessionId());

    // update simple fields
    sessionEntity.setBoardId(session.getBoardId());
    sessionEntity.setName(session.getName());
    sessionEntity.setMode(session.getMode().toString());
    // A session with no single scrum master is stored with an empty user key rather than null.
    sessionEntity.setScrumMasterUserKey(
      session
        .getScrumMaster()
        .map(Transformers.applicationUserToUserKey())
        .getOrElse(""));
    sessionEntity.setClosed(session.getState() == Session.State.CLOSED);
    // getOrNull stores null in the column when no estimation field is chosen.
    sessionEntity.setEstimationFieldId(session.getEstimationFieldId().getOrNull());
    sessionEntity.setAllowCustomValues(session.getAllowCustomValues());
    sessionEntity.setResultSuggestion(session.getResultSuggestion());
    sessionEntity.setDisplayAverage(session.getDisplayAverage());
    // Timers are stored as one comma-joined string, e.g. [30, 60] becomes "30,60"; a null list is
    // stored as "".
    sessionEntity.setTimers(session.getTimers() == null ? "" : Joiner.on(",").join(session.getTimers()));

    // update participants
    for (ParticipantEntity participantEntity : sessionEntity.getParticipantEntities()) {
      ao.delete(participantEntity);
    }
    for (Participant participant : session.getParticipants()) {
      ParticipantEntity participantEntity = ao.create(ParticipantEntity.class);
      participantEntity.setSessionEntity(sessionEntity);
      participantEntity.setUserKey(participant.getApplicationUser().getKey());
      participantEntity.setObserver(participant.isObserver());
      participantEntity.save();
    }

    // update scrum-masters
    for (ScrumMasterEntity scrumMasterEntity : sessionEntity.getScrumMasterEntities()) {
      ao.delete(scrumMasterEntity);
    }
    // Scrum masters follow the same delete-then-recreate rule, stored by user key.
    for (String scrumMastersUserKey : Lists.transform(session.getScrumMasters(), Transformers.applicationUserToUserKey())) {
      ScrumMasterEntity scrumMasterEntity = ao.create(ScrumMasterEntity.class);
      scrumMasterEntity.setSessionEntity(sessionEntity);
      scrumMasterEntity.setUserKey(scrumMastersUserKey);
      scrumMasterEntity.save();
    }

    // The session row is saved after its child rows; the Session passed in is returned as is.
    sessionEntity.save();
    return session;
  }

  public Session getSession(Integer sessionId) {
    SessionEntity sessionEntity = ao.get(SessionEntity.class, sessionId);
    if (sessionEntity == null) {
      // An unknown ID yields null rather than an exception.
      return null;
    }
    return sessionEntityToSessionTransformer.apply(sessionEntity);
  }

  public int getSessionCount() {
    return ao.count(SessionEntity.class);
  }

  public List<Session> getSessions(long boardId) {
    // Filters by board; the migration and board-existence cleanup in the private overload still
    // apply to each match.
    return getSessions(
      Query.select().where("BOARD_ID = ?", boardId));
  }

  public List<Session> getSessions() {
    // A null query makes the private overload fetch every session.
    return getSessions(null);
  }

  private List<Session> getSessions(Query query) {

    Collection<Session> result = Lists.newArrayList();

    // Chooses between a filtered find and an unfiltered find depending on whether a query was
    // given.
    SessionEntity[] sessionEntities = Optional.ofNullable(query).map(
      q -> ao.find(SessionEntity.class, q)).orElseGet(() -> ao.find(SessionEntity.class));

    for (SessionEntity sessionEntity : sessionEntities) {
      Session session = sessionEntityToSessionTransformer.apply(sessionEntity);
      // Converts an asynchronous session from the single scrum master to the list: the user moves
      // into the list, the single field is cleared and the change is saved, so later listings skip
      // this branch for that session.
      if (Session.Mode.ASYNCHRONOUS == session.getMode() && session.getScrumMaster().isDefined()) {
        // Single scrum-master to All-users scrum-masters converstion
        session.setScrumMasters(Lists.newArrayList(session.getScrumMaster()));
        session.setScrumMaster(Option.<ApplicationUser>none());
        saveSession(session);
      }

      // The board ID is narrowed to int for rapidBoardExists.
      int boardId = (int) session.getBoardId();
      try {
        // When the board is reported missing, the session and all its rows are deleted and it is
        // left out of the result.
        if (!greenHopperUtilsService.rapidBoardExists(boardId)) {
          // My board was deleted
          deleteSession(session.getSessionId());
          continue;
        }
      }
      catch (Exception e) {
        // If the existence check throws, only a warning is logged and the session is still
        // returned.
        log.warn(String.format("Unable to find out if board with id %d still exists", session.getBoardId()), e);
      }

      result.add(session);
    }

    return ImmutableList.copyOf(result);
  }

  public Session deleteSession(Integer sessionId) {
    final SessionEntity sessionEntity = ao.get(SessionEntity.class, sessionId);
    // The Session is read before any rows are removed, so the returned value shows the state just
    // before deletion.
    final Session session = getSession(sessionId);

    // Child rows go first: participants, then scrum masters, then for each round its issue states
    // and votes before the round itself, and the session row last.
    for (ParticipantEntity participantEntity : sessionEntity.getParticipantEntities()) {
      ao.delete(participantEntity);
    }

    for (ScrumMasterEntity scrumMasterEntity : sessionEntity.getScrumMasterEntities()) {
      ao.delete(scrumMasterEntity);
    }

    for (SessionRoundEntity round : sessionEntity.getSessionRoundEntities()) {
      for (IssueStateEntity issueStateEntity : round.getIssueStateEntities()) {
        ao.delete(issueStateEntity);
      }
      for (IssueVoteEntity issueVoteEntity : round.getIssueVoteEntities()) {
        ao.delete(issueVoteEntity);
      }
      ao.delete(round);
    }

    ao.delete(sessionEntity);
    return session;
  }

  /**
   * Returns false if the user already participates. Adds and saves the user if the session is free
   * to join. Otherwise it throws, unless the user is a scrum master (the legacy single one or one in
   * the list), who gets false.
   */
  public boolean joinSession(int sessionId, ApplicationUser user) {
    final Session session = getSession(sessionId);
    if (session.isParticipant(user)) {
      return false;
    }
    else if (session.isFreeToJoin()) {
      // The session is saved whatever addParticipant returns, and that result is passed back to
      // the caller.
      boolean returnValue = session.addParticipant(user);
      saveSession(session);
      return returnValue;
    }
    else if (!user.equals(session.getScrumMaster().getOrNull()) && !session.getScrumMasters().contains(user)) {
      throw new IllegalStateException();
    }
    return false;
  }

  public void updateParticipant(int sessionId, Participant participant) {
    final Session session = getSession(sessionId);
    // Removing before adding replaces any existing entry for the same user, e.g. switching a
    // participant to observer, and the whole session is then saved.
    session.removeParticipant(participant.getApplicationUser());
    session.addParticipant(participant);
    saveSession(session);
  }
}
