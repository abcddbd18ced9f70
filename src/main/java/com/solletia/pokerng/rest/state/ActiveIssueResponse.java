/*
 * Immutable JSON payload for the active issue and for the client and user who last changed it.
 * Jackson serializes its public final fields, which are set once through the constructor.
 */
package com.solletia.pokerng.rest.state;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class ActiveIssueResponse {
    /**
     * The id is a boxed Long, so the payload can carry null here.
     */
    public final Long issueId;
    public final String issueKey;
    public final String summary;
    public final String changingClientUuid;
    public final String changingUserName;
    public final String changingUserDisplayName;

    public ActiveIssueResponse(Long issueId, String issueKey, String summary, String changingClientUuid, String changingUserName, String changingUserDisplayName) {
        this.issueId = issueId;
        this.issueKey = issueKey;
        this.summary = summary;
        this.changingClientUuid = changingClientUuid;
        this.changingUserName = changingUserName;
        this.changingUserDisplayName = changingUserDisplayName;
    }
}
