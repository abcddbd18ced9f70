/*
 * Base class for the REST tests. Each subclass gets one host, started before its tests and stopped
 * after them, with a free port, a uniquely named in-memory HSQLDB database and a temporary outbox
 * for mail. The static host field is what call, rest and createSession talk to, so tests that
 * start other hosts reassign it. The licence lives in the host's licensing component and is set
 * through license, and users log in with basic authentication.
 */
package com.solletia.pokerng;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import standin.Licensing;
import standin.Host;

/** Starts the stand-in host with the plug-in on a free port and a fresh in-memory database, and calls it over HTTP. */
public abstract class HostTest {
    protected static Host host;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    protected static Properties settings() throws Exception {
        Properties settings = new Properties();
        // Port 0 lets the host bind any free port, which is read back through host.port().
        settings.setProperty("host.port", "0");
        // A random UUID names the database, so each call gives a fresh, empty one; two hosts share
        // data only when they are built from the same Properties.
        settings.setProperty("host.jdbc.url", "jdbc:hsqldb:mem:" + UUID.randomUUID());
        settings.setProperty("host.outbox", Files.createTempDirectory("outbox").toString());
        return settings;
    }

    @BeforeAll
    static void startHost() throws Exception {
        host = new Host(settings()).start();
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.stop();
    }

    interface Body {
        void run() throws Exception;
    }

    /** Restarts the host with that setting for the body, then again with the defaults. */
    protected static void withSetting(String key, String value, Body body) throws Exception {
        // The class host is stopped first, and the finally block restarts it with fresh settings,
        // so later tests get a new database and outbox instead of whatever the body left behind.
        host.stop();
        Properties settings = settings();
        settings.setProperty(key, value);
        host = new Host(settings).start();
        try {
            body.run();
        } finally {
            host.stop();
            host = new Host(settings()).start();
        }
    }

    /** A valid licence, given by the test's own call: the host never gives one. */
    static PluginLicense validLicense() {
        // Only validity, non-evaluation, server id and entitlement number are given; FeedbackTest
        // expects the last two to appear in the mail.
        return new PluginLicense() {
            public boolean isValid() {
                return true;
            }

            public boolean isEvaluation() {
                return false;
            }

            public String getServerId() {
                return "SERVER-1";
            }

            public Option<String> getSupportEntitlementNumber() {
                return Option.some("SEN-1");
            }
        };
    }

    /** Gives the plug-in a valid licence, or (false) takes it away. */
    protected static void license(boolean valid) {
        ((Licensing) Host.component(PluginLicenseManager.class)).setLicense(valid ? validLicense() : null);
    }

    /** Sends a request as that seeded user (null: anonymous), with an optional JSON body. */
    protected static HttpResponse<String> call(String user, String method, String path, String json) throws Exception {
        // Every request declares a JSON content type, even when it has no body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + host.port() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (user != null) {
            // Each seeded user's password is its own name.
            String pair = user + ":" + user;
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        // The default client follows no redirects, so callers see a 302 itself.
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static HttpResponse<String> rest(String user, String method, String path, String json) throws Exception {
        // All REST resources sit under this prefix.
        return call(user, method, "/rest/jpp/1.0" + path, json);
    }

    /** Creates an interactive session on board 1 as alice (its scrum master), with bob as participant, and gives its id. */
    protected static int createSession(String name, String mode) throws Exception {
        // The name is put into the JSON without escaping, so it must not contain quotes or
        // backslashes.
        HttpResponse<String> created = rest("alice", "POST", "/session/board/1", "{\"name\":\"" + name + "\",\"mode\":\"" + mode + "\","
                + "\"participants\":[{\"ref\":\"bob\",\"isObserver\":false}],\"scrumMasters\":[\"alice\"],\"timers\":[60]}");
        // Throws with the status and body so that a setup failure shows its cause.
        if (created.statusCode() != 200) {
            throw new AssertionError(created.statusCode() + " " + created.body());
        }
        // Takes the digits after sessionId at the start of the body, which must be followed by a
        // comma; for example {"sessionId":42,...} gives 42. If the body doesn't match, parseInt
        // throws.
        return Integer.parseInt(created.body().replaceAll("^\\{\"sessionId\":(\\d+),.*$", "$1"));
    }
}
