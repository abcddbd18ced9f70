/*
 * Immutable JSON snapshot of a session's estimation state: votes, voting state, active issue,
 * participants, board change, timers, capacities and session identity. Lombok generates a builder
 * whose build() calls the constructor below. Lombok also generates the toString that the resource
 * uses for debug logging. The hand-written part of the builder lets a caller fill the three
 * session-identity fields from one Session object.
 */
package com.solletia.pokerng.rest.state;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.rest.CapacityCalculatorResource;

import java.util.Collection;
import java.util.Map;

import lombok.Builder;
import lombok.ToString;

@JsonAutoDetect
@Builder
@ToString
public class QuickSessionStateResponse {
    public final Long issueId;
    public final Collection<VoteResponse> votes;
    public final VotingStateResponse state;
    public final ActiveIssueResponse activeIssue;
    public final Collection<ParticipantResponse> participants;
    public final BoardChangeResponse boardChange;
    public final TimerResponse timer;
    public final Map<Integer, CapacityCalculatorResource.SessionCapacityInfoResponse> capacities;
    public final String sessionName;
    public final Integer sessionId;
    public final Session.Mode sessionMode;
    public final Collection<Integer> timers;

    /**
     * Lombok's build() passes its values in field declaration order, so the parameters must keep
     * exactly that order and those types.
     */
    public QuickSessionStateResponse(Long issueId, Collection<VoteResponse> votes, VotingStateResponse state, ActiveIssueResponse activeIssue, Collection<ParticipantResponse> participants, BoardChangeResponse boardChange, TimerResponse timer, Map<Integer, CapacityCalculatorResource.SessionCapacityInfoResponse> capacities, String sessionName, Integer sessionId, Session.Mode sessionMode, Collection<Integer> timers) {
        this.issueId = issueId;
        this.votes = votes;
        this.state = state;
        this.activeIssue = activeIssue;
        this.participants = participants;
        this.boardChange = boardChange;
        this.timer = timer;
        this.capacities = capacities;
        this.sessionName = sessionName;
        this.sessionId = sessionId;
        this.sessionMode = sessionMode;
        this.timers = timers;
    }

    /**
     * Lombok fills in this class with one setter per field and build(). The session method only
     * writes the builder's own fields, so whichever call sets a field last wins.
     */
    public static class QuickSessionStateResponseBuilder {
        public QuickSessionStateResponseBuilder session(Session session) {
            // A null session leaves sessionId, sessionName and sessionMode all null instead of
            // failing.
            this.sessionId = session != null ? Integer.valueOf(session.getSessionId()) : null;
            this.sessionName = session != null ? session.getName() : null;
            this.sessionMode = session != null ? session.getMode() : null;
            return this;
        }
    }
}
