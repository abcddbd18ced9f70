// Stand-in for the Jira host API (see README).
package com.atlassian.jira.user;
import com.atlassian.crowd.embedded.api.User;
public interface ApplicationUser {
    String getKey();
    String getName();
    String getUsername();
    String getDisplayName();
    String getEmailAddress();
    User getDirectoryUser();
}
