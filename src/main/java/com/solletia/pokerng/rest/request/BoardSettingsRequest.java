/*
 * JSON body for board settings: auto-showing votes, sizing technique, allowed vote values and
 * field ids.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect
public class BoardSettingsRequest {
    public boolean autoShowVotes;
    public String sizingTechnique;
    public List<VoteValueRequest> voteValues;
    public List<String> fieldsIds;
}
