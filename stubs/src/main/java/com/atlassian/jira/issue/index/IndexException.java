// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue.index;
public class IndexException extends Exception {
    public IndexException() {
    }
    public IndexException(String message) {
        super(message);
    }
}
