/*
 * Builds sessions and reference issues as alice, runs the migration endpoint as admin, then reads
 * the app-data file named in its response and checks the translated values: cloud user keys, the
 * renamed estimation field, global settings and only the reference issue that still exists.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/** J33: the host's migration assistant runs the plug-in's CloudMigrationHandler, which writes its app data. */
class MigrationTest extends HostTest {

    @Test
    void migrationWritesTheAppData() throws Exception {
        int id = createSession("To the cloud", "PUBLIC");
        assertEquals(200, rest("alice", "POST", "/session/board/1", "{\"name\":\"Async\",\"mode\":\"ASYNCHRONOUS\","
                + "\"participants\":[],\"estimationFieldId\":\"customfield_10002\",\"issuesIds\":[10100]}").statusCode());
        // DEMO-99 was deleted.
        rest("alice", "PUT", "/triangulation/referenceIssues/" + id + "/0", "{\"issueKey\":\"DEMO-99\"}");
        rest("alice", "PUT", "/triangulation/referenceIssues/" + id + "/1", "{\"issueKey\":\"DEMO-1\"}");
        HttpResponse<String> run = call("admin", "POST", "/standin/migration", null);
        assertEquals(200, run.statusCode(), run.body());
        // The greedy regex keeps the last ["..."] group of the body, so {"files":["/tmp/a.json"]}
        // gives /tmp/a.json, and that file is read.
        String appData = new String(Files.readAllBytes(Paths.get(run.body().replaceAll(".*\\[\"([^\"]+)\"].*", "$1"))));
        assertTrue(appData.contains("\"serverSessionId\":" + id), appData);
        assertTrue(appData.contains("\"cloudUserKey\":\"cloud-bob\""), appData);
        assertTrue(appData.contains("\"moderator\":{\"cloudUserKey\":\"cloud-alice\"}"), appData);
        assertTrue(appData.contains("\"estimationFieldId\":\"customfield_30002\""), appData);
        assertTrue(appData.contains("\"globalSettings\""), appData);
        // Slot 1's DEMO-1 is the only key left; slot 0's DEMO-99 is dropped.
        assertTrue(appData.contains("\"referenceIssueKeys\":[\"20100\"]"), appData);

        // Only admin may run it; bob gets 403.
        assertEquals(403, call("bob", "POST", "/standin/migration", null).statusCode());
    }
}
