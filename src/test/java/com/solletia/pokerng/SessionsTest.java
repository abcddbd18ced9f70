/*
 * Drives one interactive session through the REST API from creation to deletion, checking each
 * step's response, then checks that anonymous callers get 401 and that a private session refuses a
 * non-editor's reads and changes. Sessions are made on board 1 by createSession; alice does the
 * editing, bob appears as a participant and carol as an outsider.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/** J1-J5: create, list, read, edit, close, reopen and delete an interactive session. */
class SessionsTest extends HostTest {

    @Test
    void sessionLifecycle() throws Exception {
        int id = createSession("Sprint 1 planning", "PUBLIC");

        // bob, a participant, finds the new session in board 1's list.
        HttpResponse<String> list = rest("bob", "GET", "/session/board/1", null);
        assertEquals(200, list.statusCode());
        assertTrue(list.body().contains("\"sessionId\":" + id), list.body());

        HttpResponse<String> read = rest("alice", "GET", "/session/id/" + id, null);
        assertTrue(read.body().contains("\"name\":\"Sprint 1 planning\""), read.body());
        assertTrue(read.body().contains("\"userKey\":\"bob\""), read.body());

        // The edit makes the session private with no participants and alice as the only scrum
        // master.
        HttpResponse<String> edited = rest("alice", "PUT", "/session/id/" + id,
                "{\"name\":\"Sprint 1 refined\",\"mode\":\"PRIVATE\",\"participants\":[],\"scrumMasters\":[\"alice\"]}");
        assertEquals(200, edited.statusCode(), edited.body());
        // The read shows name and mode side by side, in that order.
        assertTrue(rest("alice", "GET", "/session/id/" + id, null).body().contains("\"name\":\"Sprint 1 refined\",\"mode\":\"PRIVATE\""));

        // Close and reopen each answer with the session in its new state.
        assertTrue(rest("alice", "PUT", "/session/id/" + id + "/close", null).body().contains("\"state\":\"CLOSED\""));
        assertTrue(rest("alice", "PUT", "/session/id/" + id + "/reopen", null).body().contains("\"state\":\"OPEN\""));

        // Deletion answers 204 with no body.
        assertEquals(204, rest("alice", "DELETE", "/session/id/" + id, null).statusCode());
        // A missing session is 403 for others, as a hidden one; Jira admins skip that check and get 404.
        assertEquals(403, rest("alice", "GET", "/session/id/" + id, null).statusCode());
        assertEquals(404, rest("jadmin", "GET", "/session/id/" + id, null).statusCode());
    }

    @Test
    void anonymousCallersAreRejected() throws Exception {
        assertEquals(401, rest(null, "GET", "/session/board/1", null).statusCode());
    }

    @Test
    void onlyEditorsMayChangeAPrivateSession() throws Exception {
        int id = createSession("Not for carol", "PRIVATE");
        // carol is neither participant nor scrum master of this private session, so reading,
        // closing and deleting all give 403.
        assertEquals(403, rest("carol", "GET", "/session/id/" + id, null).statusCode());
        assertEquals(403, rest("carol", "PUT", "/session/id/" + id + "/close", null).statusCode());
        assertEquals(403, rest("carol", "DELETE", "/session/id/" + id, null).statusCode());

        // Without withUserKeys scrum masters are user names: david's key is dave.
        String byName = rest("alice", "POST", "/session/board/1", "{\"name\":\"David's\",\"mode\":\"PRIVATE\",\"participants\":[],\"scrumMasters\":[\"david\"]}").body();
        // The id is taken from the leading sessionId of the create response; david may close it as
        // its scrum master.
        assertEquals(200, rest("david", "PUT", "/session/id/" + byName.replaceAll("^\\{\"sessionId\":(\\d+),.*$", "$1") + "/close", null).statusCode());
    }
}
