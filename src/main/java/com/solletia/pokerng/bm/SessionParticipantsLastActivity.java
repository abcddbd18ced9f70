/*
 * Tracks when each participant of one session was last active, and classifies each activity update
 * as an activation, a heartbeat or no change. Entries live in a Guava cache keyed by user key that
 * expires activeTTL milliseconds after the last write. Any removal other than a replacement,
 * whether from expiry or from explicit removal, queues the session for a broadcast through
 * SessionBroadcastBufferManager. updateParticipantActivityTime calls cleanUp after each write, so
 * expired users are evicted and their broadcast queued without waiting for other cache activity.
 */
package com.solletia.pokerng.bm;

import com.atlassian.jira.user.ApplicationUser;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.solletia.pokerng.predicate.ActiveUserPredicate;
import com.solletia.pokerng.service.SessionBroadcastBufferManager;
import com.solletia.pokerng.transformers.Transformers;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionParticipantsLastActivity {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final Cache<String, DateTime> participantsLastActivity;
    /**
     * Milliseconds; used both as the cache expiry and as the window for the activity checks.
     */
    private final long activeTTL;
    /**
     * Milliseconds; the final stretch of activeTTL in which a repeat update counts as a heartbeat.
     */
    private final long ttlExtraTime;
    private final int sessionId;

    public SessionParticipantsLastActivity(SessionBroadcastBufferManager sessionBroadcastBufferManager, long activeTTL, long ttlExtraTime, int sessionId) {
        this.activeTTL = activeTTL;
        this.ttlExtraTime = ttlExtraTime;
        this.sessionId = sessionId;
        this.participantsLastActivity = createParticipantsLastActivityMap(sessionBroadcastBufferManager, activeTTL);
    }

    private Cache<String, DateTime> createParticipantsLastActivityMap(final SessionBroadcastBufferManager sessionBroadcastBufferManager, long activeTTL) {
        return CacheBuilder.newBuilder()
                            .expireAfterWrite(activeTTL, TimeUnit.MILLISECONDS)
                            .removalListener((RemovalListener<String, DateTime>) notification -> {
                                // A put for a user who already has an entry reports REPLACED, so
                                // it is skipped; expiry and explicit removal do queue a broadcast.
                                if (notification.getCause() != RemovalCause.REPLACED) {
                                    sessionBroadcastBufferManager.addSessionToBeBroadcasted(sessionId);
                                    log.debug("User evicted {}", notification.getKey());
                                }
                            })
                            .build();
    }

    public UpdateActivityResult updateParticipantActivityTime(ApplicationUser user) {
        final DateTime activityTimeNow = new DateTime();

        // Returns the previous time, or null when the user had none, and the write restarts the
        // expiry for this user.
        final DateTime previousActivityTime = participantsLastActivity.asMap().put(user.getKey(), activityTimeNow);
        // Runs pending cache maintenance now, so expired entries are evicted and the removal
        // listener fires right away.
        participantsLastActivity.cleanUp();

        final String msg = "User " + user.getKey() + " heartbeat at " + activityTimeNow + " on board " + sessionId;

        if (previousActivityTime == null) {
            log.debug("New. " + msg);
            return UpdateActivityResult.ACTIVATED;
        }

        // Example with activeTTL 30000 and ttlExtraTime 10000, previous update at 0: an update at
        // 25000 is within 30000 and past 20000, giving HEARTBEAT; one at 5000 gives NO_CHANGE; one
        // at 35000 gives ACTIVATED.
        final boolean oldActiveStatus = previousActivityTime.plus(activeTTL).isAfter(activityTimeNow);
        final boolean oldActiveLongerThanHeartbeat = previousActivityTime.plus(activeTTL - ttlExtraTime).isBefore(activityTimeNow);

        final boolean isHeartbeat = oldActiveStatus && oldActiveLongerThanHeartbeat;

        if (isHeartbeat) {
            log.debug("Heartbeat detected: " + msg);
            return UpdateActivityResult.HEARTBEAT;
        } else if (oldActiveStatus) {
            log.debug("Was already online: " + msg);
            return UpdateActivityResult.NO_CHANGE;
        } else {
            log.debug("Went online: " + msg);
            return UpdateActivityResult.ACTIVATED;
        }
    }

    public boolean removeParticipantActivityTime(ApplicationUser user) {
        // An explicit removal also fires the removal listener, so a broadcast is queued; the
        // method returns true only if the user had an entry.
        final DateTime removed = participantsLastActivity.asMap().remove(user.getKey());
        final boolean wasRemoved = removed != null;
        if (wasRemoved) {
            log.debug("Inactivated user " + user.getKey());
        } else {
            log.debug("User already inactive: " + user.getKey());
        }

        return wasRemoved;
    }

    public Collection<String> getActiveParticipantsKeys() {
        // Keeps the entries that ActiveUserPredicate accepts for activeTTL, maps them to user
        // keys, and copies the result into an immutable list, so it does not change as cache
        // entries later expire.
        final ImmutableList<String> activeUsersKeys = ImmutableList.copyOf(Collections2.transform(Maps.filterValues(participantsLastActivity.asMap(), new ActiveUserPredicate(activeTTL)).entrySet(), Transformers.participantLastActivityEntryToUserKey()));
        log.debug("There were {} active participants at {}", activeUsersKeys.size(), new DateTime());
        return activeUsersKeys;
    }
}
