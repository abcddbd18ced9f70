/*
 * Reads and writes boolean and integer properties of the logged-in user through Jira's
 * UserPropertyManager. Each call looks up the user's property set by key afresh, and a missing
 * property returns the caller's default.
 */
package com.solletia.pokerng.service;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.UserPropertyManager;
import com.opensymphony.module.propertyset.PropertySet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Deprecated
public class CurrentUserPropertyService {

    final UserPropertyManager userPropertyManager;
    final JiraAuthenticationContext jiraAuthenticationContext;

    @Autowired
    public CurrentUserPropertyService(UserPropertyManager userPropertyManager, JiraAuthenticationContext jiraAuthenticationContext) {
        this.userPropertyManager = userPropertyManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }


    /**
     * Needs a logged-in user, because getUser() is dereferenced without a check. The exists() test
     * makes an unset property return defaultValue instead of the property set's own value for a
     * missing key.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        String currentUserKey = jiraAuthenticationContext.getUser().getKey();
        PropertySet userPropertySet = userPropertyManager.getPropertySetForUserKey(currentUserKey);
        return userPropertySet.exists(name) ? userPropertySet.getBoolean(name) : defaultValue;
    }

    public void setBoolean(String name, boolean value) {
        String currentUserKey = jiraAuthenticationContext.getUser().getKey();
        PropertySet userPropertySet = userPropertyManager.getPropertySetForUserKey(currentUserKey);
        userPropertySet.setBoolean(name, value);
    }

    public int getInteger(String name, int defaultValue) {
        String currentUserKey = jiraAuthenticationContext.getUser().getKey();
        PropertySet userPropertySet = userPropertyManager.getPropertySetForUserKey(currentUserKey);
        return userPropertySet.exists(name) ? userPropertySet.getInt(name) : defaultValue;
    }

    public void setInteger(String name, int value) {
        String currentUserKey = jiraAuthenticationContext.getUser().getKey();
        PropertySet userPropertySet = userPropertyManager.getPropertySetForUserKey(currentUserKey);
        userPropertySet.setInt(name, value);
    }
}
