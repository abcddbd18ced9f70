/*
 * Immutable holder of board settings that Jackson writes out through its public final fields, each
 * set once by the constructor.
 */
package com.solletia.pokerng.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect
public class BoardSettingsResponse {
    public final boolean autoShowVotes;
    public final String sizingTechnique;
    public final List<VoteValueResponse> voteValues;
    public final List<String> fieldsIds;

    /**
     * Parameter order differs from field order, with sizingTechnique passed last.
     */
    public BoardSettingsResponse(boolean autoShowVotes, List<VoteValueResponse> voteValues, List<String> fieldsIds, String sizingTechnique) {
        this.autoShowVotes = autoShowVotes;
        this.voteValues = voteValues;
        this.fieldsIds = fieldsIds;
        this.sizingTechnique = sizingTechnique;
    }
}
