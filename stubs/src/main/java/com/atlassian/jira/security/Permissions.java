// Stand-in for the Jira host API (see README).
package com.atlassian.jira.security;
public final class Permissions {
    public static final int BROWSE = 10;
    private Permissions() {
    }
}
