/*
 * Checks the board visibility REST API: the sorted, paged board list, hiding a board, bulk changes
 * that skip boards the caller may not edit, hiding all boards, the default for new boards, and the
 * status codes for callers without rights. DEMO is board 1's expected JSON, its visible flag
 * filled in by String.format.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J20: board visibility, one by one, in bulk, for all and for new boards. */
class VisibilityTest extends HostTest {
    private static final String DEMO = "{\"id\":1,\"name\":\"DEMO scrum board\",\"visible\":%s,\"boardAdmins\":[{\"key\":\"alice\",\"type\":\"USER\"}],"
            + "\"savedFilter\":{\"id\":10300,\"name\":\"Filter for DEMO\"}}";

    @Test
    void boardsAreListedHiddenAndShown() throws Exception {
        String all = rest("carol", "GET", "/visibility?sortedBy=name&sortedDesc=true", null).body();
        // Sorting by name descending puts board 2 before board 1; the page defaults to startAt 0
        // and maxResults 25.
        assertTrue(all.matches("\\{\"boards\":\\[\\{\"id\":2,.*\\{\"id\":1,.*],\"startAt\":0,\"maxResults\":25,\"total\":2}"), all);
        // Board 2's filter is hidden from carol.
        assertTrue(all.contains("\"boardAdmins\":[{\"key\":\"bob\",\"type\":\"USER\"}],\"savedFilter\":null}"), all);

        // Changing one board answers with that board's updated JSON.
        assertEquals(String.format(DEMO, false), rest("alice", "POST", "/visibility/1", "{\"visible\":false}").body());
        // The lowercase search demo still finds "DEMO scrum board"; with visible=false it is the
        // only match.
        assertEquals("{\"boards\":[" + String.format(DEMO, false) + "],\"startAt\":0,\"maxResults\":25,\"total\":1}",
                rest("carol", "GET", "/visibility?visible=false&search=demo", null).body());
        assertTrue(rest("carol", "GET", "/visibility/1", null).body().contains("\"visible\":false"));

        // alice may edit board 1 only; board 99 does not exist.
        assertEquals("[" + String.format(DEMO, true) + "]", rest("alice", "POST", "/visibility/bulk", "{\"boardIds\":[1,2,99],\"visible\":true}").body());
        // jadmin hides every board at once; the body is the count of boards changed, 2.
        assertEquals("2", rest("jadmin", "POST", "/visibility", "{\"visible\":false}").body());
        assertTrue(rest("carol", "GET", "/visibility?visible=false", null).body().endsWith("\"total\":2}"));

        // The new-boards default is echoed back and readable by carol.
        assertEquals("{\"visible\":false}", rest("jadmin", "POST", "/visibility/new-boards", "{\"visible\":false}").body());
        assertEquals("{\"visible\":false}", rest("carol", "GET", "/visibility/new-boards", null).body());
    }

    @Test
    void onlyEditorsAndAdminsChangeVisibility() throws Exception {
        // Only the body is checked here, not the status.
        assertTrue(rest(null, "GET", "/visibility", null).body().contains("User is not logged in"));
        // alice may edit board 1 alone: board 2 gives 403, an unknown board 404, and the
        // all-boards and new-boards calls 403.
        assertEquals(403, rest("alice", "POST", "/visibility/2", "{\"visible\":false}").statusCode());
        assertEquals(404, rest("alice", "POST", "/visibility/99", "{\"visible\":false}").statusCode());
        assertEquals(403, rest("alice", "POST", "/visibility", "{\"visible\":false}").statusCode());
        assertEquals(403, rest("alice", "POST", "/visibility/new-boards", "{\"visible\":false}").statusCode());
    }
}
