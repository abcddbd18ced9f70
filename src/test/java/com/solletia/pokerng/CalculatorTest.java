/*
 * Covers three REST areas on one host: per-session capacity entries and who may edit them, each
 * user's onboarding state, and the triangulation reference issues together with the user's
 * side-panel switch. Sessions come from HostTest.createSession, so alice is the scrum master and
 * bob a participant, and those roles decide between 200 and 403 throughout.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.solletia.pokerng.ao.entity.PropertyEntity;
import org.junit.jupiter.api.Test;
import standin.Host;

/** J21 capacity calculator and onboarding state, J22 triangulation. */
class CalculatorTest extends HostTest {

    @Test
    void scrumMastersEditCapacitiesOthersReadThem() throws Exception {
        int id = createSession("Capacity", "PRIVATE");
        String path = "/calculator/session/" + id;
        // canEdit follows whether the caller is a scrum master of the session.
        assertEquals("{\"canEdit\":true}", rest("alice", "GET", path, null).body());
        assertEquals("{\"canEdit\":false}", rest("bob", "GET", path, null).body());
        // Entries are keyed by sprintId.
        assertEquals(200, rest("alice", "PUT", path + "/capacity", "[{\"sprintId\":5,\"sprintCapacity\":\"20\",\"projectedVelocity\":\"18\"}]").statusCode());
        assertEquals(403, rest("bob", "PUT", path + "/capacity", "[{\"sprintId\":5,\"sprintCapacity\":\"99\"}]").statusCode());
        // This PUT sends only sprintCapacity 22, yet the read below shows 22 alongside the earlier
        // projectedVelocity 18, so a PUT merges into the stored entry rather than replacing it.
        assertEquals(200, rest("alice", "PUT", path + "/capacity", "[{\"sprintId\":5,\"sprintCapacity\":\"22\"}]").statusCode());
        assertEquals("{\"5\":{\"sprintId\":5,\"sprintCapacity\":\"22\",\"projectedVelocity\":\"18\"}}", rest("bob", "GET", path + "/capacity", null).body());

        // A session with no scrum masters at all lets anyone edit: carol, who is not even a
        // participant, gets canEdit true. The id is cut from the creation body with the same regex
        // that createSession uses.
        String noScrumMaster = rest("alice", "POST", "/session/board/1", "{\"name\":\"Open\",\"mode\":\"PRIVATE\",\"participants\":[],\"scrumMasters\":[]}").body();
        assertEquals("{\"canEdit\":true}", rest("carol", "GET", "/calculator/session/" + noScrumMaster.replaceAll("^\\{\"sessionId\":(\\d+),.*$", "$1"), null).body());
    }

    @Test
    void onBoardingStateIsKeptPerUser() throws Exception {
        String path = "/calculator/current-user-on-boarding-state";
        // A user with nothing stored reads as NEW_USER.
        assertEquals("{\"onBoardingState\":\"NEW_USER\"}", rest("bob", "GET", path, null).body());
        assertEquals(204, rest("bob", "PUT", path, "{\"onBoardingState\":\"HAS_PASSED_INTRODUCTION\"}").statusCode());
        assertEquals("{\"onBoardingState\":\"HAS_PASSED_INTRODUCTION\"}", rest("bob", "GET", path, null).body());
        // Having only seen the introduction still counts as new.
        rest("carol", "PUT", path, "{\"onBoardingState\":\"HAS_SEEN_INTRODUCTION\"}");
        assertEquals("{\"onBoardingState\":\"NEW_USER\"}", rest("carol", "GET", path, null).body());
    }

    @Test
    void referenceIssuesAndSidePanelState() throws Exception {
        String path = "/triangulation/referenceIssues/" + createSession("Triangulation", "PRIVATE");
        // There are three reference slots, all null at first.
        assertEquals("[null,null,null]", rest("bob", "GET", path, null).body());
        rest("alice", "PUT", path + "/0", "{\"issueKey\":\"DEMO-1\"}");
        rest("alice", "PUT", path + "/2", "{\"issueKey\":\"DEMO-3\"}");
        // A second PUT on slot 2 replaces DEMO-3 with DEMO-2.
        assertEquals(200, rest("alice", "PUT", path + "/2", "{\"issueKey\":\"DEMO-2\"}").statusCode());
        assertEquals("[\"DEMO-1\",null,\"DEMO-2\"]", rest("bob", "GET", path, null).body());
        // DELETE empties slot 0 without shifting the other slots.
        assertEquals(200, rest("alice", "DELETE", path + "/0", null).statusCode());
        assertEquals("[null,null,\"DEMO-2\"]", rest("bob", "GET", path, null).body());
        // bob may read the slots but not write them; carol, who is outside the session, may not
        // even read them.
        assertEquals(403, rest("bob", "PUT", path + "/1", "{\"issueKey\":\"DEMO-1\"}").statusCode());
        assertEquals(403, rest("carol", "GET", path, null).statusCode());

        // 204 means the switch was stored with no response body.
        assertEquals(204, rest("bob", "PUT", "/triangulation/side-panel-state", "{\"isTriangulationSidePanelEnabled\":false}").statusCode());
        // The name under which AgilePokerDataProvider reads it back for the user.
        assertEquals("false", Host.component(ActiveObjects.class).get(PropertyEntity.class, "user.bob.isTriangulationSidePanelEnabled").getValue());
    }
}
