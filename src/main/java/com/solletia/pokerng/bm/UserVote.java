/*
 * Immutable pairing of an ApplicationUser with a Vote; it only holds the two references given to
 * the constructor and returns them through getters.
 */
package com.solletia.pokerng.bm;

import com.atlassian.jira.user.ApplicationUser;
import com.solletia.pokerng.bm.vote.Vote;

public class UserVote {

    private final ApplicationUser applicationUser;
    private final Vote vote;

    public UserVote(ApplicationUser applicationUser, Vote vote) {
        this.applicationUser = applicationUser;
        this.vote = vote;
    }

    public ApplicationUser getApplicationUser() {
        return applicationUser;
    }

    public Vote getVote() {
        return vote;
    }
}
