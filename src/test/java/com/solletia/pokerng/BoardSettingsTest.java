/*
 * Checks board-level estimation settings over REST: the defaults for an unset board, updates by a
 * board administrator, refusal for other users, and the database health check that gates these
 * calls. SETTINGS serves both as the request and as the expected GET answer, so stored settings
 * must read back with the same fields, in the same order and form. The second test forces the
 * health check's result by writing its private fields, and restores them afterwards so that later
 * tests on the shared host see a healthy database.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solletia.pokerng.health.DatabaseChecks;
import com.solletia.pokerng.health.MysqlEncodingCheck;
import com.solletia.pokerng.util.AgileEstimatesSettings;
import io.atlassian.fugue.Either;
import java.net.http.HttpResponse;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.jupiter.api.Test;

/** J18: board settings behind the database health check (J27 database part). */
class BoardSettingsTest extends HostTest {
    /**
     * It differs from the defaults in every field, so reading it back proves the POST was stored.
     */
    private static final String SETTINGS = "{\"autoShowVotes\":false,\"sizingTechnique\":\"tshirt\",\"voteValues\":"
            + "[{\"value\":\"1\",\"name\":\"S\"},{\"value\":\"?\",\"name\":\"?\"}],\"fieldsIds\":[\"description\",\"summary\"]}";

    @Test
    void boardAdminChangesSettingsOthersAreRefused() throws Exception {
        // Board 1 has no stored settings yet, so it reads as the defaults: custom technique, vote
        // values running from 0 to 101, and description as the only field.
        String defaults = rest("bob", "GET", "/board/1/settings", null).body();
        assertTrue(defaults.startsWith("{\"autoShowVotes\":true,\"sizingTechnique\":\"custom\",\"voteValues\":[{\"value\":\"0\",\"name\":\"0\"}"), defaults);
        assertTrue(defaults.endsWith("{\"value\":\"101\",\"name\":\"101\"}],\"fieldsIds\":[\"description\"]}"), defaults);

        assertEquals(201, rest("alice", "POST", "/board/1/settings", SETTINGS).statusCode());
        assertEquals(SETTINGS, rest("bob", "GET", "/board/1/settings", null).body());

        // bob is not an administrator of board 1, so he gets 403 and the stored settings stay as
        // alice set them.
        assertEquals(403, rest("bob", "POST", "/board/1/settings", SETTINGS.replace("tshirt", "bob")).statusCode());
        // jadmin changes board 2 only; board 1 still reads back alice's settings, so settings are
        // kept per board.
        assertEquals(201, rest("jadmin", "POST", "/board/2/settings", SETTINGS).statusCode());
        assertEquals(SETTINGS, rest("bob", "GET", "/board/1/settings", null).body());
    }

    @Test
    void failedDatabaseCheckAnswers500UnlessDisabled() throws Exception {
        // On the test database the check's right-hand result reports that it found no MySQL.
        assertEquals(Either.right("Not a MySQL"), new MysqlEncodingCheck().checkDb());
        // CI has no MySQL: give the check's outcome as a MySQL with a wrong encoding would.
        DatabaseChecks checks = host.bean(DatabaseChecks.class);
        // The final true forces access to the private fields.
        FieldUtils.writeField(checks, "databaseIsHealthy", false, true);
        FieldUtils.writeField(checks, "errors", "Invalid db connection character encoding discovered!", true);
        try {
            HttpResponse<String> failed = rest("alice", "POST", "/board/1/settings", SETTINGS);
            assertEquals(500, failed.statusCode());
            // The 500 body is an ErrorResponse whose text includes the errors the check recorded.
            assertTrue(failed.body().matches("\\{\"error\":\"Agile poker encountered database issues.*Errors: Invalid db connection.*\"}"), failed.body());
            // With the check disabled, calls pass even while the database is still marked
            // unhealthy.
            host.bean(AgileEstimatesSettings.class).setDbCheckDisabled(true);
            assertEquals(200, rest("alice", "GET", "/board/1/settings", null).statusCode());
        } finally {
            host.bean(AgileEstimatesSettings.class).setDbCheckDisabled(false);
            FieldUtils.writeField(checks, "databaseIsHealthy", true, true);
        }
    }
}
