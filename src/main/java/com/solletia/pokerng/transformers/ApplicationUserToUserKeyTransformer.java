/*
 * Maps a Jira application user to its user key, for Guava collection transforms; Transformers
 * holds the shared instance.
 */
package com.solletia.pokerng.transformers;

import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Function;

public class ApplicationUserToUserKeyTransformer implements Function<ApplicationUser, String> {
    /**
     * Package-private, so code outside this package uses the Transformers instance.
     */
    ApplicationUserToUserKeyTransformer() {
    }

    @Override
    public String apply(ApplicationUser user) {
        return user.getKey();
    }
}
