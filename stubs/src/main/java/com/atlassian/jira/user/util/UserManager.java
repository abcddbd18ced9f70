// Stand-in for the Jira host API (see README).
package com.atlassian.jira.user.util;
import com.atlassian.jira.user.ApplicationUser;
public interface UserManager {
    ApplicationUser getUserByKey(String key);
    ApplicationUser getUserByName(String name);
}
