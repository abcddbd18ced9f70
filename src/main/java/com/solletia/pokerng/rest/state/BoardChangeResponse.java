/*
 * Immutable JSON pair of a user UUID and an issue id, with public final fields fixed at
 * construction.
 */
package com.solletia.pokerng.rest.state;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class BoardChangeResponse {
    public final String userUuid;
    public final Long issueId;

    public BoardChangeResponse(String userUuid, Long issueId) {
        this.userUuid = userUuid;
        this.issueId = issueId;
    }
}
