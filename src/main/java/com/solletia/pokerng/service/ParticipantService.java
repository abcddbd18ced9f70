/*
 * Tracks which session participants are currently connected, keeping one in-memory activity
 * tracker per session id alongside the stored session membership. Heartbeat calls create the
 * tracker on first use and refresh a user's activity time; disconnects remove it. Active keys come
 * from the tracker, then are matched against the stored participant list, and estimators are the
 * active participants who are not observers.
 */
package com.solletia.pokerng.service;

import com.atlassian.jira.user.ApplicationUser;
import com.solletia.pokerng.bm.SessionParticipantsLastActivity;
import com.solletia.pokerng.bm.UpdateActivityResult;
import com.solletia.pokerng.bm.session.Participant;
import com.solletia.pokerng.bm.session.Session;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ParticipantService {
   private static final Logger log = LoggerFactory.getLogger(ParticipantService.class);
   /**
    * 10 seconds of extra time handed to each tracker together with the 70 second TTL.
    */
   private static final long TTL_EXTRA_TIME = 10 * 1000L;
   private static final long TTL_LONGER_THAN_HEARTBEAT_DUE_TO_AE_200 = 70_000L;

   /**
    * Keyed by session id; trackers are created lazily and never removed by this class.
    */
   private final ConcurrentMap<Integer, SessionParticipantsLastActivity> sessionParticipants;
   private final SessionBroadcastBufferManager sessionBroadcastBufferManager;
   private final SessionService sessionService;

   @Autowired
   public ParticipantService(SessionBroadcastBufferManager sessionBroadcastBufferManager, SessionService sessionService) {
      sessionParticipants = new ConcurrentHashMap<>();
      this.sessionBroadcastBufferManager = sessionBroadcastBufferManager;
      this.sessionService = sessionService;
   }

   public boolean addUserToSession(int sessionId, ApplicationUser user) {
      // Changes only the stored membership through SessionService; connection tracking stays
      // separate.
      return sessionService.joinSession(sessionId, user);
   }

   public UpdateActivityResult ensureUserConnected(int sessionId, ApplicationUser user) {
      SessionParticipantsLastActivity sessionParticipantsLastActivity = sessionParticipants.get(sessionId);

      if(sessionParticipantsLastActivity == null) {
         // putIfAbsent followed by a re-read makes concurrent first calls share one tracker; the
         // loser's new instance is discarded.
         sessionParticipants.putIfAbsent(sessionId, new SessionParticipantsLastActivity(sessionBroadcastBufferManager, TTL_LONGER_THAN_HEARTBEAT_DUE_TO_AE_200, TTL_EXTRA_TIME, sessionId));

         sessionParticipantsLastActivity = sessionParticipants.get(sessionId);
      }
      return sessionParticipantsLastActivity.updateParticipantActivityTime(user);
   }

   public boolean disconnectUser(int sessionId, ApplicationUser user) {
      SessionParticipantsLastActivity sessionParticipantsLastActivity = sessionParticipants.get(sessionId);
      // False when the session has no tracker; otherwise the tracker's own result is returned.
      return sessionParticipantsLastActivity != null && sessionParticipantsLastActivity.removeParticipantActivityTime(user);
   }

   public Collection<String> getActiveParticipantKeys(int sessionId) {
      Collection<String> activeUserKeys = Optional.ofNullable(sessionParticipants.get(sessionId))
              .map(SessionParticipantsLastActivity::getActiveParticipantsKeys)
              .orElse(Collections.emptyList());

      // Returning early avoids loading the session when nobody is active.
      if (activeUserKeys.isEmpty()) {
         return Collections.emptyList();
      }

      // The result keeps the stored participant order and drops active keys that belong to no
      // current participant.
      return getAllParticipants(sessionId).stream()
              .map(Participant::getApplicationUser)
              .map(ApplicationUser::getKey)
              .filter(activeUserKeys::contains)
              .collect(Collectors.toList());
   }

   public Collection<Participant> getAllParticipants(int sessionId) {
      // An unknown session id gives an empty collection, not null.
      return Optional.ofNullable(sessionService.getSession(sessionId))
              .map(Session::getParticipants)
              .orElse(Collections.emptyList());
   }

   public Collection<ApplicationUser> getEstimators(int sessionId) {
      Collection<String> activeParticipantKeys = getActiveParticipantKeys(sessionId);

      // Example: A is an active observer, B is active, C is inactive; only B is returned.
      return getAllParticipants(sessionId).stream()
              .filter(p -> !p.isObserver())
              .map(Participant::getApplicationUser)
              .filter(user -> activeParticipantKeys.contains(user.getKey()))
              .collect(Collectors.toList());
   }

}
