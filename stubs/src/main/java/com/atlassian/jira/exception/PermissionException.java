// Stand-in for the Jira host API (see README).
package com.atlassian.jira.exception;
public class PermissionException extends Exception {
    public PermissionException() {
    }
    public PermissionException(String message) {
        super(message);
    }
}
