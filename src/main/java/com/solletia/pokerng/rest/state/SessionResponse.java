/*
 * Immutable, Jackson-serialized snapshot of a session: its board, name, mode, voting options,
 * state, participants, scrum masters, estimation field and timer values. Callers build it through
 * the Lombok builder, which passes its values to the explicit constructor below. Lombok's data
 * annotation adds getters, equality and string output over the final fields.
 */
package com.solletia.pokerng.rest.state;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.solletia.pokerng.rest.response.UserResponse;
import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * Inclusion ALWAYS keeps null fields in the JSON, and field visibility ANY lets Jackson read the
 * fields directly.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
@Builder
@Data
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SessionResponse {
    public final int sessionId;
    public final long boardId;
    public final String name;
    public final String mode;
    public final boolean allowCustomValues;
    public final String resultSuggestion;
    public final boolean displayAverage;
    public final String state;
    public final boolean isEditable;
    public final List<ParticipantResponse> participants;
    public final List<UserResponse> scrumMasters;
    public final UserResponse scrumMaster;
    public final String estimationFieldId;
    public final List<Integer> timers;

    /**
     * Lombok's class-level builder calls this constructor with one argument per field, in
     * declaration order. Adding, removing or reordering a field therefore needs the same change to
     * this parameter list.
     */
    SessionResponse(int sessionId, long boardId, String name, String mode, boolean allowCustomValues, String resultSuggestion,
                    boolean displayAverage, String state, boolean isEditable, List<ParticipantResponse> participants,
                    List<UserResponse> scrumMasters, UserResponse scrumMaster, String estimationFieldId, List<Integer> timers) {
        this.sessionId = sessionId;
        this.boardId = boardId;
        this.name = name;
        this.mode = mode;
        this.allowCustomValues = allowCustomValues;
        this.resultSuggestion = resultSuggestion;
        this.displayAverage = displayAverage;
        this.state = state;
        this.isEditable = isEditable;
        this.participants = participants;
        this.scrumMasters = scrumMasters;
        this.scrumMaster = scrumMaster;
        this.estimationFieldId = estimationFieldId;
        this.timers = timers;
    }
}
