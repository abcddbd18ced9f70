/*
 * Looks up a Jira user by user key through the user manager given at construction and returns the
 * result unchanged; the session loader treats a null result as a missing user.
 */
package com.solletia.pokerng.transformers;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.base.Function;

public class UserKeyToApplicationUserTransformer implements Function<String, ApplicationUser> {
    private UserManager userManager;

    public UserKeyToApplicationUserTransformer(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public ApplicationUser apply(String userKey) {
        return userManager.getUserByKey(userKey);
    }
}
