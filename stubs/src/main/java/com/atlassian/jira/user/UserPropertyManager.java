// Stand-in for the Jira host API (see README).
package com.atlassian.jira.user;
import com.opensymphony.module.propertyset.PropertySet;
public interface UserPropertyManager {
    PropertySet getPropertySetForUserKey(String userKey);
}
