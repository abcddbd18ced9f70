/*
 * Tests whether an activity time falls after a cutoff, which is set once at construction to now
 * minus activeTTL milliseconds.
 */
package com.solletia.pokerng.predicate;

import com.google.common.base.Predicate;

import org.joda.time.DateTime;

public class ActiveUserPredicate implements Predicate<DateTime> {
    private final DateTime time;

    public ActiveUserPredicate(long activeTTL) {
        // The cutoff is fixed here. With activeTTL 60000, only activity in the minute before
        // construction counts, and a time exactly equal to the cutoff does not.
        time = new DateTime().minus(activeTTL);
    }

    @Override
    public boolean apply(DateTime activityTime) {
        return activityTime.isAfter(time);
    }
}
