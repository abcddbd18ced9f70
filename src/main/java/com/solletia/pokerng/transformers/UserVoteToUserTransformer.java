/*
 * Extracts the Jira user behind a user vote; since the constructor is package-private,
 * Transformers holds the shared instance.
 */
package com.solletia.pokerng.transformers;

import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Function;
import com.solletia.pokerng.bm.UserVote;

public class UserVoteToUserTransformer implements Function<UserVote, ApplicationUser> {
    UserVoteToUserTransformer() {
    }

    @Override
    public ApplicationUser apply(UserVote userVote) {
        return userVote.getApplicationUser();
    }
}
