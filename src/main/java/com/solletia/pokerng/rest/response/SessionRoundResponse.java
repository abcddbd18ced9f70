/*
 * Mutable JSON view of one round, built outside this package only through the Lombok builder.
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
public class SessionRoundResponse {
    /**
     * The fields use boxed types, so any of them may be null.
     */
    public Integer id;
    public Long startTimestamp;
    public Long endTimestamp;
    public List<Long> issuesWithEstimationSaved;
    /**
     * A two-level map with outer Long keys and inner String keys, each leading to a VoteResponse.
     */
    public Map<Long, Map<String, VoteResponse>> issueVotes;
}
