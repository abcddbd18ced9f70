/*
 * Calls the configuration-scheme endpoint that adds an issue type to the context of field
 * customfield_10002 for a project, as an administrator and as other users, and compares the JSON
 * result. A dry run reports what would happen without changing anything, so the real call after it
 * still succeeds, and repeating the real call then reports success false.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Issues;

/** J19: adding an issue type to the estimation field's configuration scheme of a project. */
class ConfigurationSchemeTest extends HostTest {
    /**
     * projectAndType is a project and an issue type joined by a slash; for example "10000/-1"
     * gives project 10000 and type -1.
     */
    private static String post(String user, String projectAndType, boolean dryRun) throws Exception {
        String[] parts = projectAndType.split("/");
        return rest(user, "POST", "/configurationScheme/" + parts[0] + "/customfield_10002/" + parts[1], "{\"isDryRun\":" + dryRun + "}").body();
    }

    @Test
    void jiraAdminAddsIssueTypeToTheFieldContext() throws Exception {
        String result = "{\"schemeName\":\"Default scheme for Story Points\",\"forbidden\":false,\"ambiguous\":false,\"success\":%s,"
                + "\"isGlobalContext\":false,\"projectNames\":[\"Demo project\"]}";
        // The dry run succeeds, the real call succeeds, and the third call finds the type already
        // present and reports false.
        assertEquals(String.format(result, true), post("jadmin", "10000/10002", true));
        assertEquals(String.format(result, true), post("jadmin", "10000/10002", false));
        assertEquals(String.format(result, false), post("jadmin", "10000/10002", false));
        // Adding the type triggers a reindex notice under this message key.
        assertTrue(Host.component(Issues.class).reindexMessages.contains("admin.notifications.task.custom.fields"));
        // "-1": all issue types, a null issue type in the scheme.
        assertEquals(String.format(result, true), post("jadmin", "10000/-1", false));
        assertEquals(String.format(result, false), post("jadmin", "10000/-1", false));
    }

    @Test
    void othersAreForbiddenAndAProjectWithoutSchemeIsAmbiguous() throws Exception {
        // alice is not a Jira administrator, so she is forbidden; project 10001 has no scheme for
        // the field, so it is ambiguous.
        assertTrue(post("alice", "10000/10003", true).contains("\"forbidden\":true,\"ambiguous\":false,\"success\":false"));
        assertTrue(post("jadmin", "10001/10003", true).contains("\"forbidden\":false,\"ambiguous\":true,\"success\":false"));
    }
}
