/*
 * Immutable JSON view of one user's vote on an issue: whether they voted and can see the issue,
 * plus the chosen value and comment.
 */
package com.solletia.pokerng.rest.state;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class VoteResponse {
    public final String userName;
    public final String userKey;
    public final Boolean hasVoted;
    public final Boolean canSeeIssue;
    public final String selectedVote;
    public final String voteComment;
    public final Long issueId;

    /**
     * Fills every field, including userName, from the matching arguments.
     */
    public VoteResponse(String userName, String userKey, Boolean hasVoted, Boolean canSeeIssue, String selectedVote, String voteComment, Long version, Long issueId) {
        this.userName = userName;
        this.userKey = userKey;
        this.hasVoted = hasVoted;
        this.canSeeIssue = canSeeIssue;
        this.selectedVote = selectedVote;
        this.voteComment = voteComment;
        this.issueId = issueId;
    }

    /**
     * Takes issueId first and leaves userName null, so this form serves callers that know only the
     * user key.
     */
    public VoteResponse(Long issueId, String userKey, Boolean hasVoted, Boolean canSeeIssue, String selectedVote, String voteComment) {
        this.userName = null;
        this.userKey = userKey;
        this.hasVoted = hasVoted;
        this.canSeeIssue = canSeeIssue;
        this.selectedVote = selectedVote;
        this.voteComment = voteComment;
        this.issueId = issueId;
    }
}
