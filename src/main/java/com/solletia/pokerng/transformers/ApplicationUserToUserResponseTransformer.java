/*
 * Builds a UserResponse from a Jira user's name, key and display name, passed in that order;
 * Transformers keeps one shared instance.
 */
package com.solletia.pokerng.transformers;

import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Function;
import com.solletia.pokerng.rest.response.UserResponse;

class ApplicationUserToUserResponseTransformer implements Function<ApplicationUser, UserResponse> {
    @Override
    public UserResponse apply(ApplicationUser user) {
        return new UserResponse(user.getName(), user.getKey(), user.getDisplayName());
    }
}
