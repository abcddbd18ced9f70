/*
 * An immutable value holding an issue's numeric id, key, summary and a user UUID. It can be made
 * directly through the four-argument constructor or through the fluent builder. The builder passes
 * its fields unchanged to that constructor, so any field never set arrives as 0 for the id or null
 * for the strings.
 */
package com.solletia.pokerng.bm.issue;

public class ActiveIssue {

    private final long issueId;

    private final String summary;

    private final String issueKey;

    private final String userUuid;

    public ActiveIssue(long issueId, String summary, String issueKey, String userUuid) {
        this.issueId = issueId;
        this.summary = summary;
        this.issueKey = issueKey;
        this.userUuid = userUuid;
    }

    public long getIssueId() {
        return issueId;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public String getSummary() {
        return summary;
    }

    public static ActiveIssueBuilder builder() {
        return new ActiveIssueBuilder();
    }

    /**
     * Each setter returns the same builder so calls chain, and build creates a new ActiveIssue
     * each time, so one builder can produce several instances.
     */
    public static class ActiveIssueBuilder {
        private long issueId;

        private String summary;

        private String issueKey;

        private String userUuid;

        ActiveIssueBuilder() {}

        public ActiveIssueBuilder issueId(long issueId) {
            this.issueId = issueId;
            return this;
        }

        public ActiveIssueBuilder summary(String summary) {
            this.summary = summary;
            return this;
        }

        public ActiveIssueBuilder issueKey(String issueKey) {
            this.issueKey = issueKey;
            return this;
        }

        public ActiveIssueBuilder userUuid(String userUuid) {
            this.userUuid = userUuid;
            return this;
        }

        public ActiveIssue build() {
            return new ActiveIssue(issueId, summary, issueKey, userUuid);
        }

        /**
         * Reports the builder's current field values, not those of any ActiveIssue already built
         * from it.
         */
        @Override
        public String toString() {
            return "ActiveIssue.ActiveIssueBuilder(issueId=" + this.issueId + ", summary=" + this.summary + ", issueKey=" + this.issueKey + ", userUuid=" + this.userUuid + ")";
        }
    }
}
