/*
 * JSON body carrying the id of the issue that a board change concerns. The no-argument constructor
 * lets Jackson instantiate it.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class BoardChangeRequest {
    public Long issueId;

    public BoardChangeRequest(Long issueId) {
        this.issueId = issueId;
    }

    public BoardChangeRequest() {
    }

    public Long getIssueId() {
        return issueId;
    }
}
