/*
 * Drives interactive sessions end to end. REST calls change the session, GET /pokerState returns
 * its whole state as JSON text, and Channel clients on the Atmosphere long-polling endpoint
 * receive the broadcasts. A Channel first shakes hands with tracking id 0, keeps the id the server
 * answers with, and then leaves one poll suspended, which marks its user online. Assertions look
 * for JSON fragments in the state body, so they depend on the field order of the serialized
 * responses.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.solletia.pokerng.ao.entity.IssueVoteEntity;
import com.solletia.pokerng.service.managers.SessionRoundManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Issues;

/** J6-J13: the push channel and live estimation in an interactive session. */
class LiveTest extends HostTest {
    /**
     * Used only for push requests, which are sent asynchronously and can stay open until their
     * timeout.
     */
    private static final HttpClient PUSH = HttpClient.newHttpClient();

    /** A request on the session's push channel as the atmosphere.js client sends it (transport, tracking id as parameters). */
    static CompletableFuture<HttpResponse<String>> push(String user, int sessionId, String transport, String trackingId) {
        String pair = user + ":" + user;
        // The push servlet reads the transport and tracking id from the query string; the
        // handshake sends tracking id 0 and receives a new id in reply.
        return PUSH.sendAsync(HttpRequest.newBuilder(URI.create("http://localhost:" + host.port() + "/plugins/servlet/jpp-ng/atmosphere/session/"
                        + sessionId + "?X-Atmosphere-tracking-id=" + trackingId + "&X-Atmosphere-Framework=2.3.2-javascript&X-Atmosphere-Transport="
                        + transport + "&X-atmo-protocol=true&Content-Type=application/json"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)))
                .timeout(Duration.ofSeconds(20)).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A client on the session's push channel: it has shaken hands and keeps one long-poll open. */
    static class Channel {
        final String user;
        final int sessionId;
        final String trackingId;
        CompletableFuture<HttpResponse<String>> poll;

        Channel(String user, int sessionId) throws Exception {
            this.user = user;
            this.sessionId = sessionId;
            HttpResponse<String> handshake = push(user, sessionId, "long-polling", "0").get();
            assertEquals(200, handshake.statusCode());
            // The handshake body starts with the tracking id followed by a pipe; for example a
            // body of "abc|..." gives abc.
            trackingId = handshake.body().trim().split("\\|")[0];
            poll = push(user, sessionId, "long-polling", trackingId);
            Thread.sleep(300); // the first poll is suspended, which marks the user online
        }

        /** Reads the broadcasts (polling again, as the client does) until one holds that text; gives it. */
        String received(String text) throws Exception {
            // Up to five bodies are read. The first comes from the poll the constructor left open;
            // later ones come from fresh polls with the same tracking id, since each long poll
            // ends after one answer.
            for (int i = 0; i < 5; i++) {
                String body = (poll != null ? poll : push(user, sessionId, "long-polling", trackingId)).get().body();
                // Cleared so that a consumed poll is never read twice.
                poll = null;
                if (body.contains(text)) {
                    return body;
                }
            }
            throw new AssertionError("no broadcast with " + text);
        }
    }

    static String state(int sessionId) throws Exception {
        HttpResponse<String> state = rest("alice", "GET", "/pokerState/session/" + sessionId, null);
        assertEquals(200, state.statusCode(), state.body());
        // A private Cache-Control keeps shared caches from storing one user's view of the state.
        assertTrue(state.headers().firstValue("Cache-Control").orElse("").contains("private"), state.headers().toString());
        return state.body();
    }

    @Test
    void pushChannelNeedsLicenceAndBroadcastsChanges() throws Exception {
        int id = createSession("Push", "PUBLIC");
        license(false);
        // Without a licence the push channel refuses even the handshake, with 402.
        assertEquals(402, push("bob", id, "long-polling", "0").get().statusCode());
        license(true);
        Channel bob = new Channel("bob", id);
        // bob's suspended poll shows him as online.
        assertTrue(state(id).contains("\"userKey\":\"bob\",\"userName\":\"bob\",\"displayName\":\"Bob Builder\",\"isObserver\":false,\"online\":true"));
        assertEquals(201, rest("alice", "POST", "/session/" + id + "/active", "{\"issueKey\":\"DEMO-1\"}").statusCode());
        bob.received("\"authorUserName\":\"alice\",\"authorDisplayName\":\"Alice Scrum\"");
        // Leaving (the client's close request) marks bob offline.
        assertEquals(200, push("bob", id, "close", bob.trackingId).get().statusCode());
        assertTrue(state(id).contains("\"isObserver\":false,\"online\":false"), state(id));
    }

    @Test
    void scrumMasterJoinsPrivateSessionChannel() throws Exception {
        license(true);
        int id = createSession("Private", "PRIVATE");
        Channel bob = new Channel("bob", id);
        new Channel("alice", id); // a scrum master who is not a participant
        // The broadcast caused by her joining reaches bob, which shows her channel was accepted in
        // a private session.
        bob.received("\"authorUserName\":\"alice\"");
    }

    @Test
    void estimationRoundRevealsWhenAllHaveVoted() throws Exception {
        license(true);
        int id = createSession("Round", "PUBLIC");
        // A new session has no active issue.
        assertTrue(state(id).contains("\"activeIssue\":null"));
        new Channel("alice", id); // both have the session open
        new Channel("bob", id);
        assertEquals(201, rest("alice", "POST", "/session/" + id + "/active", "{\"issueKey\":\"DEMO-1\"}").statusCode());
        // Voting is opened on issue 10100, which is DEMO-1.
        assertEquals(204, rest("alice", "POST", "/votingState/session/" + id + "/issue/10100", "{\"votingOpened\":true}").statusCode());
        assertTrue(state(id).contains("\"issueKey\":\"DEMO-1\",\"summary\":\"Log in with a password\""));
        assertEquals(204, rest("alice", "POST", "/session/" + id + "/issue/10100/vote", "{\"selectedVote\":\"3\"}").statusCode());
        // After one of the two votes, voting stays open and callToEstimate is set.
        assertTrue(state(id).contains("\"state\":{\"votingOpened\":true,\"callToEstimate\":true}"));
        assertEquals(204, rest("bob", "POST", "/session/" + id + "/issue/10100/vote", "{\"selectedVote\":\"5\"}").statusCode());
        String revealed = state(id);
        // bob's vote completes the set, so voting closes on its own and his 5 is revealed.
        assertTrue(revealed.contains("\"state\":{\"votingOpened\":false,\"callToEstimate\":true}"), revealed);
        assertTrue(revealed.contains("\"userKey\":\"bob\",\"hasVoted\":true,\"canSeeIssue\":true,\"selectedVote\":\"5\""), revealed);
        // Clearing callToEstimate takes an explicit call.
        assertEquals(204, rest("alice", "POST", "/votingState/session/" + id + "/issue/10100", "{\"votingOpened\":false,\"callToEstimate\":false}").statusCode());
        assertTrue(state(id).contains("\"state\":{\"votingOpened\":false,\"callToEstimate\":false}"));
    }

    @Test
    void voteCanBeRemovedOrTheIssueMarkedHidden() throws Exception {
        license(true);
        int id = createSession("Votes", "PUBLIC");
        rest("alice", "POST", "/session/" + id + "/active", "{\"issueKey\":\"DEMO-1\"}");
        rest("bob", "POST", "/session/" + id + "/issue/10100/vote", "{\"selectedVote\":\"8\"}");
        assertEquals(204, rest("bob", "DELETE", "/session/" + id + "/issue/10100/vote", null).statusCode());
        // Removing the vote sets hasVoted back to false.
        assertTrue(state(id).contains("\"userKey\":\"bob\",\"hasVoted\":false,\"canSeeIssue\":true"), state(id));
        assertEquals(204, rest("bob", "POST", "/session/" + id + "/issue/10100/vote/cannotSeeIssue", null).statusCode());
        // cannotSeeIssue sets canSeeIssue to false without casting a vote.
        assertTrue(state(id).contains("\"userKey\":\"bob\",\"hasVoted\":false,\"canSeeIssue\":false"), state(id));

        // A vote stored for a user who has since been deleted is left out.
        IssueVoteEntity removed = host.bean(ActiveObjects.class).create(IssueVoteEntity.class);
        // The vote is written straight to the database in the session's latest round, which is
        // created if there is none.
        removed.setSessionRoundEntity(host.bean(SessionRoundManager.class).getLastSessionRoundEntityOrCreateOne(id));
        removed.setIssueId(10100L);
        removed.setUserKey("removed-user");
        removed.setVote("5");
        removed.save();
        assertFalse(state(id).contains("removed-user"));
    }

    @Test
    void voteRefusals() throws Exception {
        int id = createSession("Refusals", "PUBLIC");
        license(false);
        HttpResponse<String> unlicensed = rest("bob", "POST", "/session/" + id + "/issue/10100/vote", "{\"selectedVote\":\"3\"}");
        // The refusal body is the plain text "Invalid license".
        assertEquals(403, unlicensed.statusCode());
        assertEquals("Invalid license", unlicensed.body());
        assertEquals(403, rest("bob", "POST", "/session/" + id + "/issue/10100/vote/cannotSeeIssue", null).statusCode());
        license(true);
        // bob becomes an observer, and an observer may not vote.
        rest("bob", "PUT", "/session/" + id + "/participant/me", "{\"isObserver\":true}");
        assertEquals(403, rest("bob", "POST", "/session/" + id + "/issue/10100/vote", "{\"selectedVote\":\"3\"}").statusCode());
        // Once the session is closed, even the scrum master may neither vote nor remove a vote.
        rest("alice", "PUT", "/session/id/" + id + "/close", null);
        assertEquals(403, rest("alice", "POST", "/session/" + id + "/issue/10100/vote", "{\"selectedVote\":\"3\"}").statusCode());
        assertEquals(403, rest("alice", "DELETE", "/session/" + id + "/issue/10100/vote", null).statusCode());
    }

    @Test
    void activeIssueMustBeBrowsable() throws Exception {
        int id = createSession("Hidden", "PUBLIC");
        // A key that matches no issue, and DEMO-4 given by bob, are both rejected with 400.
        assertEquals(400, rest("alice", "POST", "/session/" + id + "/active", "{\"issueKey\":\"NOPE-1\"}").statusCode());
        assertEquals(400, rest("bob", "POST", "/session/" + id + "/active", "{\"issueKey\":\"DEMO-4\"}").statusCode());
    }

    @Test
    void boardChangeReindexesAndIsPushed() throws Exception {
        license(true);
        int id = createSession("Board", "PUBLIC");
        Channel channel = new Channel("bob", id);
        // The board change for issue 10101 reindexes DEMO-2 and is broadcast with the issue id.
        assertEquals(204, rest("alice", "POST", "/boardchange/" + id, "{\"issueId\":10101}").statusCode());
        channel.received("\"issueId\":10101");
        assertTrue(((Issues) Host.component(IssueIndexManager.class)).reindexed.contains("DEMO-2"));
    }

    @Test
    void observerSwitchIsPushed() throws Exception {
        license(true);
        int id = createSession("Observer", "PUBLIC");
        Channel channel = new Channel("alice", id);
        // The observer switch answers 200 and is broadcast with bob as its author.
        assertEquals(200, rest("bob", "PUT", "/session/" + id + "/participant/me", "{\"isObserver\":true}").statusCode());
        channel.received("\"authorUserName\":\"bob\"");
        assertTrue(state(id).contains("\"userKey\":\"bob\",\"userName\":\"bob\",\"displayName\":\"Bob Builder\",\"isObserver\":true"));
    }

    @Test
    void timerIsSetPushedAndCleared() throws Exception {
        license(true);
        int id = createSession("Timer", "PUBLIC");
        Channel channel = new Channel("bob", id);
        assertEquals(200, rest("alice", "POST", "/session/" + id + "/timer", "{\"stopTime\":1900000000000}").statusCode());
        channel.received("\"authorUserName\":\"alice\"");
        // The stop time comes back unchanged inside the timer object.
        assertTrue(state(id).contains("\"timer\":{\"stopTime\":1900000000000"), state(id));
        rest("alice", "POST", "/session/" + id + "/timer", "{\"stopTime\":null}");
        // A null stopTime clears the timer, but the state still holds a timer object with stopTime
        // null.
        assertTrue(state(id).contains("\"timer\":{\"stopTime\":null"), state(id));
    }
}
