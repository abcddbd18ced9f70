/*
 * Decides whether to show the current user a request to review the add-on on a board, and records
 * the events that feed that decision through PropertyStore. Two feature flags override everything,
 * then a per-user opt-out applies; otherwise four stored timestamps must all be old enough.
 * Callers record first activity, each showing of the request (per user and per board), clicks to
 * rate and opt-outs through the save and disable methods.
 */
package com.solletia.pokerng.service;

import com.atlassian.jira.config.FeatureManager;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RequestForReviewService {
    private final PropertyStore propertyStore;
    private final FeatureManager featureManager;
    public static final String LAST_REQUEST_FOR_REVIEW = "last-request-for-review";
    public static final String LAST_TIME_USER_CLICKED_TO_RATE_ADD_ON = "last-time-user-clicked-to-rate-add-on";
    public static final String NEVER_SHOW_REQUEST_FOR_REVIEW = "never-show-request-for-review";
    public static final String FIRST_USER_ACTIVITY = "first-user-activity";

    @Autowired
    public RequestForReviewService(PropertyStore propertyStore, FeatureManager featureManager) {
        this.propertyStore = propertyStore;
        this.featureManager = featureManager;
    }

    public boolean shouldShowRequestForReviewForCurrentUser(long boardId) {
        if(featureManager.isEnabled("com.solletia.poker.neverShowAskForReview")) {
            return false;
        }
        if(featureManager.isEnabled("com.solletia.poker.alwaysShowAskForReview")) {
            return true;
        }
        if(propertyStore.getBooleanForCurrentUser(NEVER_SHOW_REQUEST_FOR_REVIEW, false)) {
            return false;
        }

        // Missing timestamps default to epoch zero, which lies before every cutoff, so an absent
        // record passes its check.
        DateTime never = new DateTime(0L);

        // A user with no recorded first activity defaults to now, which fails the two-week check.
        // The request therefore waits until saveCurrentUserFirstActivity has stored a date at
        // least two weeks old.
        DateTime firstUserActivity = propertyStore.getDateForCurrentUser(FIRST_USER_ACTIVITY, DateTime.now());
        DateTime lastRequestForReviewForUser = propertyStore.getDateForCurrentUser(LAST_REQUEST_FOR_REVIEW, never);
        DateTime lastRequestForReviewForBoard = propertyStore.getDateForBoard(boardId, LAST_REQUEST_FOR_REVIEW, never);
        DateTime lastTimeUserClickedToRateAddOn = propertyStore.getDateForCurrentUser(LAST_TIME_USER_CLICKED_TO_RATE_ADD_ON, never);

        boolean isLongEnoughAfterFirstUserActivity = firstUserActivity.isBefore(DateTime.now().minusWeeks(2));
        boolean didNotAskUserForReviewRecently = lastRequestForReviewForUser.isBefore(DateTime.now().minusMonths(1));
        boolean didNotAskAnyUserOnBoardForReviewRecently = lastRequestForReviewForBoard.isBefore(DateTime.now().minusDays(6));
        boolean userDidNotClickToRateAddOnRecently=  lastTimeUserClickedToRateAddOn.isBefore(DateTime.now().minusMonths(3));

        // Example: first activity 15 days ago, last request to this user 40 days ago, last request
        // on the board 7 days ago, and no click to rate gives true. Had anyone on the board been
        // asked 5 days ago, the result would be false.
        return isLongEnoughAfterFirstUserActivity
                && didNotAskUserForReviewRecently
                && didNotAskAnyUserOnBoardForReviewRecently
                && userDidNotClickToRateAddOnRecently;
    }

    public void saveCurrentUserFirstActivity() {
        // The null default marks a missing record, so only the first call stores a date and later
        // calls keep it.
        if(propertyStore.getDateForCurrentUser(FIRST_USER_ACTIVITY, null) == null) {
            propertyStore.setDateForCurrentUser(FIRST_USER_ACTIVITY, DateTime.now());
        }
    }

    public void saveRequestForReviewShownForCurrentUserOnBoard(long boardId) {
        // Writes both timestamps, so the six-day board check and the one-month user check both
        // restart from now.
        propertyStore.setDateForBoard(boardId, LAST_REQUEST_FOR_REVIEW, DateTime.now());
        propertyStore.setDateForCurrentUser(LAST_REQUEST_FOR_REVIEW, DateTime.now());
    }

    public void disableRequestsForReviewForCurrentUser() {
        propertyStore.setBooleanForCurrentUser(NEVER_SHOW_REQUEST_FOR_REVIEW, true);
    }

    public void saveCurrentUserClickedToRatePlugin() {
        propertyStore.setDateForCurrentUser(LAST_TIME_USER_CLICKED_TO_RATE_ADD_ON, DateTime.now());
    }
}
