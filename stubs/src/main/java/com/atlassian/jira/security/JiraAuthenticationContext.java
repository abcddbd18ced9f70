// Stand-in for the Jira host API (see README).
package com.atlassian.jira.security;
import com.atlassian.jira.user.ApplicationUser;
public interface JiraAuthenticationContext {
    ApplicationUser getUser();
    ApplicationUser getLoggedInUser();
    boolean isLoggedInUser();
}
