/*
 * Fetches the plug-in's server-rendered pages over HTTP as different users and checks their
 * markup: the login redirect, permission-violation pages, license and user data embedded in the
 * main page, web-resource URLs that carry condition parameters, the settings form with its
 * atl_token, the project sidebar link, estimation-history panels, mobile pages and resource cache
 * headers. Refused pages still answer 200 with a "Permission violation" body, which is why page
 * asserts 200 yet tests contain that text. Tests that call license(true) turn it back off before
 * ending.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/** J17, J20, J23, J24, J26, J27, J30, J34: the plug-in's pages, web resources, panels and static resources. */
class PagesTest extends HostTest {
    private static final String KEY = "com.solletia.jira.plugins.jiraplanningpoker";

    /**
     * Fails the test, showing the body, on any status other than 200, and returns the HTML.
     */
    private static String page(String user, String path) throws Exception {
        HttpResponse<String> page = call(user, "GET", path, null);
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }

    @Test
    void mainPageWithItsResources() throws Exception {
        HttpResponse<String> anonymous = call(null, "GET", "/secure/AgilePokerEnterprise.jspa?rapidView=1", null);
        assertEquals(302, anonymous.statusCode());
        // The whole original URL, port and query included, is URL-encoded into os_destination,
        // e.g. "?" becomes %3F and "=" becomes %3D.
        assertTrue(anonymous.headers().firstValue("Location").get().endsWith("/login.jsp?os_destination=http%3A%2F%2Flocalhost%3A"
                + host.port() + "%2Fsecure%2FAgilePokerEnterprise.jspa%3FrapidView%3D1"));

        license(false);
        String alice = page("alice", "/secure/AgilePokerEnterprise.jspa?rapidView=1");
        // Without a valid license and as a non-sysadmin, alice's page embeds both flags false in
        // the data block keyed by the main-page-resources license entry.
        assertTrue(alice.contains(KEY + ":main-page-resources.license\">{\"isValid\":false,\"isSysAdmin\":false}"), alice);
        assertTrue(alice.contains("{\"userKey\":\"alice\",\"displayName\":\"Alice Scrum\""), alice);
        // Conditional resources appear with their condition as a query parameter set to true; the
        // license and sysadmin ones are left out entirely when their condition fails.
        assertTrue(alice.contains(KEY + ":not-dev-mode-flag.js?csp_IsNotDevModeCondition=true\""), alice);
        assertFalse(alice.contains("csp_LicenseValidCondition") || alice.contains("csp_IsSysAdminCondition"), alice);

        license(true);
        String admin = page("admin", "/secure/AgilePokerEnterprise.jspa");
        assertTrue(admin.contains("{\"isValid\":true,\"isSysAdmin\":true}"), admin);
        // A sysadmin under a valid license gets both flags true and both conditional resources.
        assertTrue(admin.contains("?csp_LicenseValidCondition=true\"") && admin.contains("?csp_IsSysAdminCondition=true\""), admin);
        license(false);
    }

    @Test
    void settingsPageForSystemAdminsOnly() throws Exception {
        assertTrue(page("jadmin", "/secure/AgileEstimatesSettings.jspa").contains("Permission violation"));
        assertTrue(page("carol", "/secure/AgileEstimatesSettings.jspa?updateConfiguration=true&atmosphereTransport=x").contains("Permission violation"));
        // Only admin sees the form: jadmin and carol get the violation page, and the transport
        // starts as long-polling.
        assertTrue(page("admin", "/secure/AgileEstimatesSettings.jspa").contains("name=\"atmosphereTransport\" value=\"long-polling\""));

        String update = "?updateConfiguration=true&dbCheckDisabled=true&atmosphereTransport=websocket";
        // Without an atl_token the update is refused, whether sent as GET or POST.
        assertTrue(page("admin", "/secure/AgileEstimatesSettings.jspa" + update).contains("Permission violation"));
        assertTrue(call("admin", "POST", "/secure/AgileEstimatesSettings.jspa" + update, null).body().contains("Permission violation"));
        // The form's session and its atl_token.
        HttpResponse<String> empty = call("admin", "GET", "/secure/AgileEstimatesSettings.jspa", null);
        // Keeps the JSESSIONID value of the first Set-Cookie, e.g. "JSESSIONID=ABC; Path=/" gives
        // ABC.
        String session = empty.headers().firstValue("Set-Cookie").get().replaceAll("^JSESSIONID=([^;]+);.*$", "$1");
        // (?s) lets . span the page's line breaks so the hidden atl_token value can be captured
        // from anywhere in it.
        String token = empty.body().replaceAll("(?s).*name=\"atl_token\" value=\"([^\"]+)\".*", "$1");
        // Sends the same update with the form's session, as a ;jsessionid path parameter, and its
        // token; only this one is saved.
        HttpResponse<String> saved = call("admin", "POST", "/secure/AgileEstimatesSettings.jspa;jsessionid=" + session + update + "&atl_token=" + token, null);
        assertTrue(saved.body().contains("id=\"configuration-saved\""), saved.body());
        String form = page("admin", "/secure/AgileEstimatesSettings.jspa");
        assertTrue(form.contains("name=\"dbCheckDisabled\" value=\"true\" checked") && form.contains("value=\"websocket\""), form);
        // analyticsEnabled, absent from the update, renders without checked.
        assertTrue(form.contains("name=\"analyticsEnabled\" value=\"true\">"), form);
    }

    @Test
    void visibilityAndDiagnosticsPagesForJiraAdmins() throws Exception {
        assertTrue(page("jadmin", "/secure/AgileEnterpriseVisibility.jspa").contains("<h1>Board visibility</h1>"));
        assertTrue(page("carol", "/secure/AgileEnterpriseVisibility.jspa").contains("Permission violation"));
        assertTrue(page("carol", "/secure/AgileEnterpriseDiagnostics.jspa").contains("Permission violation"));
        // Diagnostics accepts only GET, and an unknown action gives 404 rather than a violation
        // page.
        assertEquals(405, call("jadmin", "POST", "/secure/AgileEnterpriseDiagnostics.jspa", null).statusCode());
        assertEquals(404, call("jadmin", "GET", "/secure/Unknown.jspa", null).statusCode());
    }

    @Test
    void tomcatIntegrationCheck() throws Exception {
        assertTrue(page("jadmin", "/secure/AgileEnterpriseDiagnostics.jspa").contains("csp_DoTomcatIntegrationCheckCondition=true"));
        assertEquals("{\"isFailed\":false}", rest("jadmin", "GET", "/tomcatIntegrationCheck", null).body());
        String after = page("jadmin", "/secure/AgileEnterpriseDiagnostics.jspa");
        // Once the REST check reports no failure, neither the check resource nor the failure
        // resource is included on the diagnostics page.
        assertFalse(after.contains("csp_DoTomcatIntegrationCheckCondition") || after.contains("csp_TomcatIntegrationFailureCondition"), after);
    }

    @Test
    void projectSidebarItem() throws Exception {
        // The sidebar link carries both projectKey and rapidView, its & escaped as &amp;.
        String link = "href=\"/secure/AgilePokerEnterprise.jspa?projectKey=DEMO&amp;rapidView=1\">Planning poker</a>";
        assertTrue(page("alice", "/projects/DEMO?rapidView=1").contains(link));
        assertFalse(page("alice", "/projects/DEMO").contains("Planning poker"));
        assertFalse(page(null, "/projects/DEMO?rapidView=1").contains("Planning poker"));
        rest("alice", "POST", "/visibility/1", "{\"visible\":false}");
        // The item needs a rapidView parameter, a logged-in user and a visible board; hiding board
        // 1 removes it.
        assertFalse(page("alice", "/projects/DEMO?rapidView=1").contains("Planning poker"));
    }

    @Test
    void estimationHistory() throws Exception {
        // The license is on only while the async session is created and its latest round closed;
        // the panels below render with it off.
        license(true);
        String session = rest("alice", "POST", "/session/async?boardId=1", "{\"name\":\"Async refinement\",\"participantsUserKeys\":[\"bob\"],"
                + "\"scrumMastersUserKeys\":[\"alice\"],\"issueIds\":[10100,10200]}").body();
        // Takes the id from the start of the JSON, e.g. {"sessionId":42,"name":... gives 42.
        String id = session.replaceAll("^\\{\"sessionId\":(\\d+),.*$", "$1");
        assertEquals(200, rest("alice", "PUT", "/session/async/" + id + "/rounds/latest", "{\"closeRound\":true}").statusCode());
        license(false);

        String issue = page("bob", "/browse/DEMO-1");
        assertTrue(issue.contains("<h2>Estimation history</h2>") && issue.contains("Async refinement"), issue);
        assertFalse(page("bob", "/browse/DEMO-2").contains("Estimation history"));
        // DEMO-2 shows no panel, and carol sees none for DEMO-1.
        assertFalse(page("carol", "/browse/DEMO-1").contains("Estimation history"));

        String kanban = page("bob", "/secure/RapidBoard.jspa?rapidView=2&selectedIssue=OPS-1");
        assertTrue(kanban.contains("<div class=\"estimation-history\" data-issue-key=\"OPS-1\">") && kanban.contains("Async refinement"), kanban);
        // Board 2's selected-issue view embeds the history block tagged with the issue key, while
        // board 1's does not even for DEMO-1.
        assertFalse(page("alice", "/secure/RapidBoard.jspa?rapidView=1&selectedIssue=DEMO-1").contains("estimation-history"));
    }

    @Test
    void mobilePages() throws Exception {
        int id = createSession("Mobile planning", "PUBLIC");
        HttpResponse<String> sessions = rest("bob", "GET", "/mobile/sessions", null);
        // The mobile list gives the session id as a JSON string, not a number.
        assertTrue(sessions.body().contains("{\"sessionId\":\"" + id + "\",\"name\":\"Mobile planning\",\"participants\":[\"bob\"]}"), sessions.body());
        assertTrue(page("bob", "/plugins/servlet/jpp-mobile/session?sessionid=" + id).contains("<li style=\"color: red\">&hearts; 0</li>"));
        // A non-numeric sessionid still answers 200, with the session-error element.
        assertTrue(page("bob", "/plugins/servlet/jpp-mobile/session?sessionid=x").contains("id=\"session-error\""));
    }

    @Test
    void staticResourcesAreCached() throws Exception {
        HttpResponse<String> resource = call(null, "GET", "/download/batch/" + KEY + ":main-page-resources/" + KEY + ":main-page-resources.js", null);
        assertEquals(200, resource.statusCode());
        // Served anonymously with a one-year max-age: 365 × 86400 = 31536000 seconds.
        assertEquals("max-age=31536000, public", resource.headers().firstValue("Cache-control").orElse(null));
    }
}
