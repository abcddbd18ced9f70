// Stand-in for the Jira host API (see README).
package com.atlassian.jira.security;
import com.atlassian.jira.user.ApplicationUser;
public interface GlobalPermissionManager {
    boolean hasPermission(int permissionType, ApplicationUser user);
}
