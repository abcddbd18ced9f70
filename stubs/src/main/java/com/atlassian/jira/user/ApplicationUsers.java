// Stand-in for the Jira host API (see README).
package com.atlassian.jira.user;
import com.atlassian.crowd.embedded.api.User;
public final class ApplicationUsers {
    private ApplicationUsers() {
    }
    public static ApplicationUser from(User user) {
        if (user == null) {
            return null;
        }
        if (user instanceof ApplicationUser) {
            return (ApplicationUser) user;
        }
        // Jira converts any directory user; here others throw.
        throw new IllegalArgumentException("The directory user is not a host user: " + user);
    }
}
