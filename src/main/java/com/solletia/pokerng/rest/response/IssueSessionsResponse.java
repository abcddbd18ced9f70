/*
 * Mutable JSON view of an issue's session and round, with vote values, participant keys and votes;
 * outside this package it is built only through the Lombok builder.
 */
package com.solletia.pokerng.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.solletia.pokerng.rest.state.VoteResponse;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@JsonAutoDetect
public class IssueSessionsResponse {
    public long issueId;
    public int sessionId;
    public int roundId;
    public long boardId;
    public String name;
    public List<VoteValueResponse> voteValues;
    public List<String> participantsUserKeys;
    /**
     * Votes map to VoteResponse by a String key.
     */
    public Map<String,VoteResponse> issueVotes;
}
