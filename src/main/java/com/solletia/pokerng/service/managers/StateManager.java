/*
 * Tracks the voting state of each issue in a session's latest round: whether voting is finished,
 * whether the call to estimate is shown, and a sequence number. Each state change stamps a new
 * number from SequencerService. Every public method resolves the row through getIssueStateEntity,
 * which gets or creates the latest round and creates the issue's row on first use.
 */
package com.solletia.pokerng.service.managers;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.solletia.pokerng.ao.entity.IssueStateEntity;
import com.solletia.pokerng.ao.entity.SessionRoundEntity;
import com.solletia.pokerng.bm.state.IssueState;
import com.solletia.pokerng.service.SequencerService;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StateManager {

  private static final Logger log = LoggerFactory.getLogger(StateManager.class);

  private final SessionRoundManager sessionRoundManager;
  private final SequencerService sequencerService;
  private final ActiveObjects ao;

  @Autowired
  public StateManager(SessionRoundManager sessionRoundManager, SequencerService sequencerService, ActiveObjects activeObjects) {
    this.sessionRoundManager = sessionRoundManager;
    this.sequencerService = sequencerService;
    this.ao = activeObjects;
  }

  public IssueState getIssueVotingState(int sessionId, Long issueId) {
    final IssueStateEntity issueStateEntity = getIssueStateEntity(sessionId, issueId);
    // A finished vote maps to CLOSED, anything else to OPEN.
    IssueState.State votingState = issueStateEntity.getIsVotingFinished() ? IssueState.State.CLOSED : IssueState.State.OPEN;
    return new IssueState(votingState,
        issueStateEntity.getShowCallToEstimate(),
        issueStateEntity.getSequenceNumber());
  }

  /**
   * Returns true only when voting actually moved from closed to open; an issue already open is
   * left untouched and gives false.
   */
  public boolean openVoting(int sessionId, Long issueId) {
    final IssueStateEntity issueStateEntity = getIssueStateEntity(sessionId, issueId);

    if (!issueStateEntity.getIsVotingFinished()) {
      return false;
    }

    issueStateEntity.setSequenceNumber(sequencerService.getNext());
    issueStateEntity.setIsVotingFinished(false);
    issueStateEntity.save();

    return true;
  }

  /**
   * Mirrors openVoting: true only on an open-to-closed change, with a new sequence number.
   */
  public boolean closeVoting(int sessionId, Long issueId) {
    final IssueStateEntity issueStateEntity = getIssueStateEntity(sessionId, issueId);

    if (issueStateEntity.getIsVotingFinished()) {
      return false;
    }

    issueStateEntity.setSequenceNumber(sequencerService.getNext());
    issueStateEntity.setIsVotingFinished(true);
    issueStateEntity.save();
    return true;
  }

  /**
   * Only acts while voting is closed; for an open issue the call does nothing.
   */
  public void disableCallToEstimate(int sessionId, Long issueId) {
    final IssueStateEntity issueStateEntity = getIssueStateEntity(sessionId, issueId);
    if (issueStateEntity.getIsVotingFinished()) {
      issueStateEntity.setSequenceNumber(sequencerService.getNext());
      issueStateEntity.setShowCallToEstimate(false);
      issueStateEntity.save();
    }
  }

  /**
   * Resolves the round with getLastSessionRoundEntityOrCreateOne, which prefers a round without an
   * end date, then finds or creates the issue row while holding this instance's lock.
   */
  private synchronized IssueStateEntity getIssueStateEntity(int sessionId, long issueId) {
    final SessionRoundEntity sessionRoundEntity = sessionRoundManager.getLastSessionRoundEntityOrCreateOne(sessionId);
    IssueStateEntity[] issueStates =
      ao.find(IssueStateEntity.class, Query.select().where("SESSION_ROUND_ENTITY_ID = ? AND ISSUE_ID = ?",
        sessionRoundEntity.getID(),
        issueId));

    if (issueStates.length > 1) {
      log.error("There are multiple entries with the same sessionId and issueId");
      return issueStates[0];
    }
    else if (issueStates.length == 1) {
      return issueStates[0];
    }
    else {
      // no state entity found => create a new one using default values
      IssueStateEntity result = ao.create(IssueStateEntity.class);
      result.setSessionRoundEntity(sessionRoundEntity);
      result.setIssueId(issueId);
      // New rows get a fresh sequencer number, start with voting open and show the call to
      // estimate.
      result.setSequenceNumber(sequencerService.getNext());
      result.setIsVotingFinished(false);
      result.setShowCallToEstimate(true);
      result.save();
      return result;
    }
  }
}
