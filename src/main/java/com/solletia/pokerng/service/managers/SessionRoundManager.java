/*
 * Manages the estimation rounds of a session and the per-issue state rows inside a round. A round
 * with no end date counts as the current one; otherwise the round with the latest end date is
 * used, and getLastSessionRoundEntityOrCreateOne creates a round when the session has none. A
 * round's issue IDs live in one comma-separated string, which addIssuesToScope merges into,
 * setIssueIds overwrites and getSessionRoundEntitiesWithIssue searches. Issue state rows are
 * looked up by round and issue ID and created with defaults on first access.
 */
package com.solletia.pokerng.service.managers;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.solletia.pokerng.ao.entity.IssueStateEntity;
import com.solletia.pokerng.ao.entity.SessionEntity;
import com.solletia.pokerng.ao.entity.SessionRoundEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionRoundManager {
  private static final Logger log = LoggerFactory.getLogger(SessionRoundManager.class);
  private final ActiveObjects ao;

  @Autowired
  public SessionRoundManager(ActiveObjects ao) {
    this.ao = ao;
  }

  public SessionRoundEntity createSessionRoundEntity(int sessionId) {
    SessionEntity sessionEntity = ao.get(SessionEntity.class, sessionId);
    SessionRoundEntity result = ao.create(SessionRoundEntity.class);

    result.setSessionEntity(sessionEntity);
    // The start date is now and no end date is set, so getLastSessionRoundEntity treats this round
    // as open.
    result.setStartDate(new Date());
    result.save();

    return result;
  }

  /**
   * Checks without locking first and takes the synchronized path only when the session has no
   * round at all.
   */
  public SessionRoundEntity getLastSessionRoundEntityOrCreateOne(int sessionId) {
    final SessionRoundEntity lastRound = getLastSessionRoundEntity(sessionId);
    if (lastRound == null) {
      return safelyCreateSessionRoundEntity(sessionId);
    }
    return lastRound;
  }

  /**
   * Rechecks under this instance's lock, so of two callers that both saw no round, the second gets
   * the round the first created instead of making another.
   */
  private synchronized SessionRoundEntity safelyCreateSessionRoundEntity(int sessionId) {
    final SessionRoundEntity lastRound = getLastSessionRoundEntity(sessionId);
    return lastRound != null ? lastRound : createSessionRoundEntity(sessionId);
  }

  public SessionRoundEntity getLastSessionRoundEntity(int sessionId) {
    final SessionEntity sessionEntity = ao.get(SessionEntity.class, sessionId);
    SessionRoundEntity lastFinishedRound = null;
    // The first round without an end date is returned at once, in the relation's iteration order;
    // otherwise the latest end date wins, e.g. rounds ending at 10:00 and 12:00 give the 12:00
    // one. A session with no rounds yields null.
    for (SessionRoundEntity round : sessionEntity.getSessionRoundEntities()) {
      if (round.getEndDate() == null) {
        return round;
      }
      if (lastFinishedRound == null || round.getEndDate().after(lastFinishedRound.getEndDate())) {
        lastFinishedRound = round;
      }
    }

    return lastFinishedRound;
  }

  public SessionRoundEntity getSessionRoundEntity(int sessionRoundEntityId) {
    return ao.get(SessionRoundEntity.class, sessionRoundEntityId);
  }

  public List<SessionRoundEntity> getSessionRoundEntitiesWithIssue(long issueId) {

    final String issueIdAsString = Long.toString(issueId);

    // The LIKE substring match also picks up other IDs containing the digits, e.g. searching 12
    // matches "112,5" and "120".
    List<SessionRoundEntity> sessionRoundsIncludingFalsePositives = Arrays.asList(ao.find(
        SessionRoundEntity.class, "ISSUE_IDS LIKE '%" + issueIdAsString + "%'"));

    return Lists.newArrayList(Iterables.filter(sessionRoundsIncludingFalsePositives, new Predicate<SessionRoundEntity>() {
      @Override
      public boolean apply(SessionRoundEntity input) {
        // Splitting on commas and comparing whole tokens drops those matches: "112,5" splits into
        // "112" and "5", which does not contain "12".
        return Iterables.contains(Splitter.on(",").split(input.getIssueIds()), issueIdAsString);
      }
    }));
  }

  public List<SessionRoundEntity> getAllSessionRoundEntities(int sessionId) {
    return Lists.newArrayList(ao.get(SessionEntity.class, sessionId).getSessionRoundEntities());
  }

  public void setEstimatedStatus(SessionRoundEntity sessionRoundEntity, List<Long> idsOfEstimatedIssues) {
    setEstimatedStatus(sessionRoundEntity, idsOfEstimatedIssues, true);
  }

  public void clearEstimatedStatus(SessionRoundEntity sessionRoundEntity, List<Long> idsOfNotEstimatedIssues) {
    setEstimatedStatus(sessionRoundEntity, idsOfNotEstimatedIssues, false);
  }

  /**
   * isEstimated true clears the call to estimate and false sets it; issues without a state row in
   * this round get one created first.
   */
  private void setEstimatedStatus(SessionRoundEntity sessionRoundEntity, List<Long> issueIds, boolean isEstimated) {
    for (Long issueId : issueIds) {
      IssueStateEntity issueStateEntity = getIssueStateEntity(sessionRoundEntity, issueId);
      issueStateEntity.setShowCallToEstimate(!isEstimated);
      issueStateEntity.save();
    }
  }

  public void addIssuesToScope(SessionRoundEntity sessionRoundEntity, List<Long> idsOfIssuesToAdd) {
    // A set removes duplicates: adding [3, 5] to existing "5,7" gives {3, 5, 7}, and the joined
    // string follows the HashSet's iteration order, not the input order.
    Collection<Long> resultIds = Sets.newHashSet(idsOfIssuesToAdd);

    String existingIds = sessionRoundEntity.getIssueIds();

    // A null or empty string is skipped so Long.parseLong is never given an empty segment; a
    // non-numeric segment makes it throw NumberFormatException.
    if (existingIds != null && !existingIds.isEmpty()) {
      for (String issueId : existingIds.split(",")) {
        resultIds.add(Long.parseLong(issueId));
      }
    }

    String issuesJoined = Joiner.on(",").join(resultIds);

    sessionRoundEntity.setIssueIds(issuesJoined);
    sessionRoundEntity.save();
  }

  /**
   * Synchronized on this instance so concurrent callers here do not both create a row for the same
   * round and issue; if several rows already match, the first is used after an error log.
   */
  private synchronized IssueStateEntity getIssueStateEntity(SessionRoundEntity sessionRoundEntity, long issueId) {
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
      // Unlike the creation path in StateManager, the sequence number starts at 0 here instead of
      // a sequencer value.
      result.setSequenceNumber(0L);
      result.setIsVotingFinished(false);
      result.setShowCallToEstimate(true);
      result.save();
      return result;
    }
  }

  public void setIssueIds(int sessionId, List<Long> issueIds) {
    SessionRoundEntity sessionRound = getLastSessionRoundEntityOrCreateOne(sessionId);
    // Overwrites the round's whole issue list in the caller's order, unlike addIssuesToScope,
    // which merges.
    sessionRound.setIssueIds(Joiner.on(",").join(issueIds));
    sessionRound.save();
  }
}
