/*
 * Records once when a vote was first cast and returns that date, keeping it in the PropertyStore
 * under a single key.
 */
package com.solletia.pokerng.service;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnalyticsExperimentsService {

    private final PropertyStore propertyStore;
    private static final String FIRST_VOTE_DATE = "first-vote-date";

    @Autowired
    public AnalyticsExperimentsService(PropertyStore propertyStore) {
        this.propertyStore = propertyStore;
    }

    /**
     * Writes only when getDate, called with a null default, finds nothing stored, so later votes
     * leave the first date unchanged.
     */
    public void userVoted() {
        if (null == propertyStore.getDate(FIRST_VOTE_DATE, null )) {
            propertyStore.setDate(FIRST_VOTE_DATE, DateTime.now() );
        }
    }

    public DateTime getFirstVoteDate() {
         return propertyStore.getDate(FIRST_VOTE_DATE, null);
    }

}
