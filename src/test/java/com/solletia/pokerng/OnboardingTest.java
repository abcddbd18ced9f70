/*
 * Checks the per-user onboarding endpoints: tour flags kept per user, changelog status saved as
 * property rows, one-time events granted to the first caller only, and the request-for-review
 * prompt, which depends on first-activity age, board, earlier prompts and a never-show-again
 * choice. Rows are read and seeded straight through the host's ActiveObjects, and withSetting sets
 * dark features that lift the once-only rules.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.solletia.pokerng.ao.entity.PropertyEntity;
import java.time.Duration;
import java.time.Instant;
import net.java.ao.DBParam;
import org.junit.jupiter.api.Test;
import standin.Host;

/** J28 tour flags, changelog status and request for review; J29 one-time events. */
class OnboardingTest extends HostTest {
    private static final String SHOW = "{\"showRequestForReview\":true}";
    private static final String HIDE = "{\"showRequestForReview\":false}";

    /**
     * Returns the value of the PropertyEntity row keyed by name, so checks see what was stored,
     * not what the endpoint echoes.
     */
    private static String property(String name) {
        return Host.component(ActiveObjects.class).get(PropertyEntity.class, name).getValue();
    }

    @Test
    void tourFlagsChangelogAndOneTimeEvents() throws Exception {
        // Users with nothing saved get this default; carol still gets it after bob's PUT, so flags
        // are per user.
        assertEquals("{\"shouldShowTour\":true,\"currentStep\":0}", rest("bob", "GET", "/tour-flags/interactive", null).body());
        assertEquals(204, rest("bob", "PUT", "/tour-flags/interactive", "{\"shouldShowTour\":false,\"currentStep\":3}").statusCode());
        assertEquals("{\"shouldShowTour\":false,\"currentStep\":3}", rest("bob", "GET", "/tour-flags/interactive", null).body());
        assertEquals("{\"shouldShowTour\":true,\"currentStep\":0}", rest("carol", "GET", "/tour-flags/interactive", null).body());

        assertEquals(204, rest("bob", "POST", "/changelog/status", "{\"showChangelog\":false,\"lastVersion\":\"2.1.0\",\"lastCheck\":\"2026-12-01T10:00:00.000Z\"}").statusCode());
        // The ISO lastCheck is stored as epoch milliseconds in text, under a key built from the
        // user key.
        assertEquals(String.valueOf(Instant.parse("2026-12-01T10:00:00Z").toEpochMilli()), property("user.bob.ap-changelog-last-check"));
        assertEquals("2.1.0", property("user.bob.ap-changelog-last-version"));

        assertEquals("{\"shouldSendEvent\":true}", rest("bob", "POST", "/event-sent-once-per-jira/first-vote", null).body());
        // Once per instance, not per user: bob took the event, so carol is told not to send it.
        assertEquals("{\"shouldSendEvent\":false}", rest("carol", "POST", "/event-sent-once-per-jira/first-vote", null).body());
    }

    @Test
    void requestForReviewFollowsItsTimeWindows() throws Exception {
        // Bob has no first-user-activity row yet, so no prompt.
        assertEquals(HIDE, rest("bob", "POST", "/request-for-review?boardId=1", null).body());
        // A first activity 21 days back makes both users old enough for the prompt.
        String threeWeeksAgo = String.valueOf(Instant.now().minus(Duration.ofDays(21)).toEpochMilli());
        for (String user : new String[]{"bob", "carol"}) {
            Host.component(ActiveObjects.class).create(PropertyEntity.class, new DBParam("NAME", "user." + user + ".first-user-activity"), new DBParam("VALUE", threeWeeksAgo));
        }
        assertEquals(SHOW, rest("bob", "POST", "/request-for-review?boardId=1", null).body());
        // After bob has been shown the prompt, he is not shown it on board 2, nor is carol on
        // board 1, despite the same activity age.
        assertEquals(HIDE, rest("bob", "POST", "/request-for-review?boardId=2", null).body());
        assertEquals(HIDE, rest("carol", "POST", "/request-for-review?boardId=1", null).body());
        // NEVER_SHOW_AGAIN hides it from carol on board 2 too.
        assertEquals(204, rest("carol", "PUT", "/request-for-review", "{\"userAction\":\"NEVER_SHOW_AGAIN\"}").statusCode());
        assertEquals(HIDE, rest("carol", "POST", "/request-for-review?boardId=2", null).body());
    }

    @Test
    void darkFeaturesOverrideReviewWindowsAndOneTimeEvents() throws Exception {
        // Both flags go in one comma-separated host.darkFeatures value; with them every repeated
        // call shows the prompt and grants the event.
        withSetting("host.darkFeatures", "com.solletia.poker.alwaysShowAskForReview,com.solletia.poker.alwaysSendOneTimeEvents", () -> {
            assertEquals(SHOW, rest("bob", "POST", "/request-for-review?boardId=1", null).body());
            assertEquals(SHOW, rest("bob", "POST", "/request-for-review?boardId=1", null).body());
            assertEquals("{\"shouldSendEvent\":true}", rest("bob", "POST", "/event-sent-once-per-jira/first-vote", null).body());
            assertEquals("{\"shouldSendEvent\":true}", rest("bob", "POST", "/event-sent-once-per-jira/first-vote", null).body());
        });
    }
}
