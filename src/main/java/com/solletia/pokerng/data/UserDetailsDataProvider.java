/*
 * Sends the logged-in user's key, display name, email address and Jira admin status to the front
 * end as JSON. When no one is logged in, it sends an empty object.
 */
package com.solletia.pokerng.data;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;
import com.solletia.pokerng.service.AgileEstimatesPermissionService;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDetailsDataProvider extends SafeDataProvider {
    private static final Logger log = LoggerFactory.getLogger(UserDetailsDataProvider.class);
    private final JiraAuthenticationContext context;
    private final AgileEstimatesPermissionService agileEstimatesPermissionService;

    @Override
    ImmutableMap<String, ? extends Serializable> provideData() {
        // ImmutableMap.of rejects null values, so a null key, name or email makes this throw. The
        // base class then logs the error and writes nothing.
        ApplicationUser currentUser = context.getUser();
        if (currentUser != null) {
            return ImmutableMap.<String, Serializable>of(
                    "userKey", currentUser.getKey(),
                    "displayName", currentUser.getDisplayName(),
                    "emailAddress", currentUser.getEmailAddress(),
                    "isJiraAdmin", agileEstimatesPermissionService.isUserJiraAdmin(currentUser)
            );
        }
        // Anonymous requests get an empty map, which is written as {}.
        return ImmutableMap.of();
    }

    public UserDetailsDataProvider(JiraAuthenticationContext context, AgileEstimatesPermissionService agileEstimatesPermissionService) {
        this.context = context;
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
    }
}
