/*
 * Pairs a Jira user with an observer flag, both fixed at construction; Session keys its
 * participant map by the user held here.
 */
package com.solletia.pokerng.bm.session;

import com.atlassian.jira.user.ApplicationUser;

public class Participant {

    final private ApplicationUser applicationUser;

    final private boolean isObserver;

    public ApplicationUser getApplicationUser() {
        return applicationUser;
    }

    public boolean isObserver() {
        return isObserver;
    }

    public Participant(ApplicationUser applicationUser, boolean isObserver) {
        this.applicationUser = applicationUser;
        this.isObserver = isObserver;
    }
}
