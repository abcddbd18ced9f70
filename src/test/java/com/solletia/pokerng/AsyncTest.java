/*
 * Exercises asynchronous estimation through the REST API of a running host: sessions that have
 * participants, scrum masters and issues; rounds that collect votes, close and are followed by new
 * ones; the mails these actions queue; and the redirect servlet that those mails link to. The
 * static helpers createAsync, json and vote build on HostTest.rest, and other tests may reuse
 * them. The mail checks read the files that the host's mail queue writes to an outbox directory,
 * and count only the files added during the test.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.mail.queue.MailQueue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Mail;

/** J14-J16: asynchronous sessions and rounds, their e-mails, and the link that opens a session. */
class AsyncTest extends HostTest {

    /**
     * Async endpoints answer 403 without a licence, so each test starts licensed.
     */
    @BeforeEach
    void licensed() {
        license(true);
    }

    /**
     * The host lives for the whole class, so the licence is revoked after every test to give the
     * next test a known state.
     */
    @AfterEach
    void unlicensed() {
        license(false);
    }

    /** Creates an async session on board 1 as alice (scrum master) for bob and carol (no e-mail address), on DEMO-1 and DEMO-2. */
    static int createAsync(boolean invite) throws Exception {
        // The session covers issues 10100 and 10101, given by id. The escaped newline in the
        // message arrives as a real newline, which sessionMails later expects to see as a line
        // break in the mail.
        HttpResponse<String> created = rest("alice", "POST", "/session/async?boardId=1", "{\"name\":\"Async refinement\","
                + "\"participantsUserKeys\":[\"bob\",\"carol\"],\"scrumMastersUserKeys\":[\"alice\"],\"issueIds\":[10100,10101],"
                + "\"sendInvitations\":" + invite + ",\"invitationMessage\":\"Please vote\\nby Friday\"}");
        assertEquals(200, created.statusCode(), created.body());
        // The 200 body carries the new session's id in its sessionId field.
        return json(created).get("sessionId").asInt();
    }

    /**
     * A new ObjectMapper parses each body. Callers read fields with get or at, and a path that is
     * absent gives a missing node whose asText is empty.
     */
    static JsonNode json(HttpResponse<String> response) throws Exception {
        return new ObjectMapper().readTree(response.body());
    }

    static String vote(String user, String path, String voter) throws Exception {
        // Follows a JSON pointer into issueVotes for issue 10100 and the given voter, in the round
        // at path as the given user sees it. The result therefore depends on what that reader may
        // see as well as on the vote itself.
        return json(rest(user, "GET", path, null)).at("/issueVotes/10100/" + voter + "/selectedVote").asText();
    }

    @Test
    void asyncRounds() throws Exception {
        // Without a licence, even this minimal body is refused with 403.
        license(false);
        assertEquals(403, rest("alice", "POST", "/session/async?boardId=1", "{\"name\":\"x\"}").statusCode());
        license(true);
        // No invitations are sent, so this test queues no mail.
        int id = createAsync(false);
        String rounds = "/session/async/" + id + "/rounds";
        // Both participants vote on the first issue of the open round; 204 means the vote was
        // stored and the response has no body.
        assertEquals(204, rest("bob", "POST", "/session/" + id + "/issue/10100/vote", "{\"selectedVote\":\"5\"}").statusCode());
        assertEquals(204, rest("carol", "POST", "/session/" + id + "/issue/10100/vote", "{\"selectedVote\":\"8\"}").statusCode());

        // Values stay hidden from other participants while the round is open; the voter and scrum masters see them.
        assertEquals("5", vote("bob", rounds + "/latest", "bob"));
        // An empty result means the vote is absent or blank for this reader.
        assertEquals("", vote("bob", rounds + "/latest", "carol"));
        assertEquals("8", vote("alice", rounds + "/latest", "carol"));
        // Adding a round while the latest one is open answers 409; the same body succeeds further
        // down, once the round is closed.
        assertEquals(409, rest("alice", "POST", rounds, "{\"participantsUserKeys\":[\"bob\"],\"scrumMastersUserKeys\":[\"alice\"],\"issueIds\":[]}").statusCode());

        // Closing the round also records 10100 as the issue whose estimate was saved.
        assertEquals(200, rest("alice", "PUT", rounds + "/latest", "{\"closeRound\":true,\"idsOfIssuesWithEstimationSaved\":[10100]}").statusCode());
        // No new round exists yet, so latest still names the closed round; its id is read here so
        // the round can be addressed directly.
        int first = json(rest("bob", "GET", rounds + "/latest", null)).get("id").asInt();
        // Once the round is closed, bob sees carol's 8, which was withheld from him while it was
        // open.
        assertEquals("8", vote("bob", rounds + "/" + first, "carol"));
        // The saved issue comes back as the first element of issuesWithEstimationSaved.
        assertEquals(10100, json(rest("bob", "GET", rounds + "/" + first, null)).at("/issuesWithEstimationSaved/0").asLong());

        // A round with no issues is stored as "" and still reads.
        HttpResponse<String> added = rest("alice", "POST", rounds, "{\"participantsUserKeys\":[\"bob\"],\"scrumMastersUserKeys\":[\"alice\"],\"issueIds\":[]}");
        assertEquals(200, added.statusCode(), added.body());
        JsonNode list = json(rest("bob", "GET", rounds, null));
        // The list holds the closed round first and the new round second.
        assertEquals(2, list.size());
        // The new round is still open, so its endTimestamp is null, and with no issues it holds no
        // votes.
        assertTrue(list.get(1).get("endTimestamp").isNull() && list.get(1).get("issueVotes").size() == 0, list.toString());
    }

    @Test
    void onlyEditorsChangeRounds() throws Exception {
        int id = createAsync(false);
        String rounds = "/session/async/" + id + "/rounds";
        // bob is only a participant, so closing a round and adding one both answer 403.
        assertEquals(403, rest("bob", "PUT", rounds + "/latest", "{\"closeRound\":true}").statusCode());
        assertEquals(403, rest("bob", "POST", rounds, "{\"participantsUserKeys\":[],\"scrumMastersUserKeys\":[],\"issueIds\":[]}").statusCode());
        // A round is read only through its own session.
        int round = json(rest("alice", "GET", rounds + "/latest", null)).get("id").asInt();
        // The round's id is asked for under a second, freshly created session, and that mismatch
        // gives 400.
        assertEquals(400, rest("alice", "GET", "/session/async/" + createAsync(false) + "/rounds/" + round, null).statusCode());
    }

    @Test
    void sessionMails() throws Exception {
        // The host's MailQueue component is the Mail class, which writes each mail as a file in
        // this outbox. The directory is created in case no mail has been written yet.
        Path outbox = ((Mail) Host.component(MailQueue.class)).outbox();
        Files.createDirectories(outbox);
        // Mails left by earlier tests on the same host are counted here so that only this test's
        // mails are read below.
        long before = Files.list(outbox).count();
        // With invitations on, creating the session queues the invitation mail.
        int id = createAsync(true);
        // Replacing the issues with 10102 while sendInvitations is set queues the "changed the
        // issues" mail.
        assertEquals(200, rest("alice", "PUT", "/session/id/" + id + "?withUserKeys=true", "{\"name\":\"Async refinement\",\"mode\":\"ASYNCHRONOUS\","
                + "\"participants\":[{\"ref\":\"bob\"},{\"ref\":\"carol\"}],\"scrumMasters\":[\"alice\"],\"issuesIds\":[10102],\"sendInvitations\":true}").statusCode());
        // Closing with sendCloseNotifications queues the close mail, which links to the results
        // screen.
        assertEquals(200, rest("alice", "PUT", "/session/async/" + id + "/rounds/latest", "{\"closeRound\":true,\"sendCloseNotifications\":true}").statusCode());

        // One mail a participant with an address (carol has none), each from alice.
        List<String> mails = new ArrayList<>();
        // This relies on file names sorting in the order the mails were written, so skipping the
        // earlier count leaves this test's mails in sending order.
        for (Path file : Files.list(outbox).sorted().skip(before).collect(Collectors.toList())) {
            mails.add(Files.readString(file));
        }
        // Three events with one addressee each: invitation, change and close.
        assertEquals(3, mails.size(), mails.toString());
        // The base link carries project key, board and session; each mail appends pokerScreen for
        // the screen it opens.
        String link = host.baseUrl() + "/plugins/servlet/agile-poker/sessions/redirect?projectKey=DEMO&rapidView=1&pokerSessionId=" + id;
        // The headers show the recipient, a subject built from the session name, the acting user's
        // display name with a suffix, and that user's reply-to address.
        assertTrue(mails.get(0).startsWith("To: bob@example.com\nSubject: [Agile Poker] Async refinement\nFrom-Name: Alice Scrum (JIRA)\nReply-To: alice@example.com"), mails.get(0));
        // The invitation repeats the message with its newline turned into a br tag, and links to
        // the vote screen.
        assertTrue(mails.get(0).contains("invites you") && mails.get(0).contains("Please vote<br>by Friday") && mails.get(0).contains(link + "&pokerScreen=vote"), mails.get(0));
        assertTrue(mails.get(1).contains("changed the issues"), mails.get(1));
        assertTrue(mails.get(2).contains("closed the estimation session") && mails.get(2).contains(link + "&pokerScreen=results"), mails.get(2));

        // jadmin has no current project: the link leaves the project key out.
        assertEquals(200, rest("jadmin", "PUT", "/session/id/" + id + "?withUserKeys=true", "{\"name\":\"Async refinement\",\"mode\":\"ASYNCHRONOUS\","
                + "\"participants\":[{\"ref\":\"bob\"}],\"scrumMasters\":[\"alice\"],\"issuesIds\":[10100],\"sendInvitations\":true}").statusCode());
        // Reducing the sorted stream to its last element picks the newest mail.
        String last = Files.readString(Files.list(outbox).sorted().reduce((a, b) -> b).get());
        // With no project key, rapidView follows directly after the question mark.
        assertTrue(last.contains("/sessions/redirect?rapidView=1&pokerSessionId=" + id + "&pokerScreen=vote"), last);
    }

    @Test
    void mailLinkRedirects() throws Exception {
        // Each case follows one 302 from the redirect servlet and compares its Location header.
        String servlet = "/plugins/servlet/agile-poker/sessions/redirect";
        String query = "?projectKey=DEMO&rapidView=1&pokerSessionId=7&pokerScreen=vote";
        String page = "/projects/DEMO?selectedItem=com.solletia.jira.plugins.jiraplanningpoker:pokerng-project-side-panel-link&";
        // An anonymous caller is sent to the login page with the whole servlet URL, URL-encoded,
        // as os_destination.
        assertEquals(host.baseUrl() + "/login.jsp?os_destination=" + URLEncoder.encode(host.baseUrl() + servlet + query, "UTF-8"), location(null, servlet + query));
        // bob is sent to the project side-panel page, with the query (its leading question mark
        // removed) appended after the page's own parameters.
        assertEquals(page + query.substring(1), location("bob", servlet + query));
        // Without a board in the link, the user's most recent board is used; with none, the help page.
        assertEquals(page.replace("DEMO", "OPS") + "pokerSessionId=7&rapidView=2", location("bob", servlet + "?pokerSessionId=7"));
        // For bob the most recent board gives project OPS and board 2, and these are appended
        // after the session id. carol has no recent board, so she is sent to an external help page
        // instead.
        assertEquals("https://docs.example/ap/doc/dc", location("carol", servlet + "?pokerSessionId=7"));
        // With a board but no current project, the main page opens.
        assertEquals("/secure/AgilePokerEnterprise.jspa?rapidView=1&pokerSessionId=7", location("carol", servlet + "?rapidView=1&pokerSessionId=7"));
    }

    private static String location(String user, String path) throws Exception {
        // The shared client follows no redirects by default, so the 302 itself is what comes back.
        HttpResponse<String> response = call(user, "GET", path, null);
        assertEquals(302, response.statusCode(), response.body());
        // If the Location header is missing this gives null, and the equality checks then report
        // the mismatch.
        return response.headers().firstValue("Location").orElse(null);
    }
}
