/*
 * Looks up a Jira user by user name through the user manager given at construction and returns the
 * result unchanged, with no null check.
 */
package com.solletia.pokerng.transformers;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.base.Function;

public class UserNameToApplicationUserTransformer implements Function<String, ApplicationUser> {
    private UserManager userManager;

    public UserNameToApplicationUserTransformer(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public ApplicationUser apply(String userName) {
        return userManager.getUserByName(userName);
    }
}
