/*
 * An immutable record of one vote tied to an issue id. The value is an Option and may be none. It
 * sits alongside a comment, a version number and the canSeeIssue flag, all fixed at construction.
 */
package com.solletia.pokerng.bm.vote;

import com.atlassian.fugue.Option;

public class Vote {

    private final Option<String> value;

    private final String comment;

    private final long version;

    private final long issueId;

    private final boolean canSeeIssue;

    public Vote(Option<String> value, String comment, long version, long issueId, boolean canSeeIssue) {
        this.value = value;
        this.comment = comment;
        this.version = version;
        this.issueId = issueId;
        this.canSeeIssue = canSeeIssue;
    }

    public Option<String> getValue() {
        return value;
    }

    public String getComment() {
        return comment;
    }

    public long getVersion() {
        return version;
    }

    public long getIssueId() {
        return issueId;
    }

    public boolean getCanSeeIssue() {
        return canSeeIssue;
    }
}
