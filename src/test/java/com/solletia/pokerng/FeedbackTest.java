/*
 * Posts the feedback form over REST and reads the resulting mails from the host's outbox. Without
 * a licence the endpoint answers 403; with one it sends support an HTML mail that carries the
 * escaped message and the licence and host details. The second test restarts the host with no SMTP
 * sender address, and then the request fails with 500 and no mail is written.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Mail;

/** J25: the feedback mail to support, behind the licence. */
class FeedbackTest extends HostTest {
    /**
     * The message holds HTML tags and a newline, so both escaping and the line break get checked.
     */
    private static final String FEEDBACK = "{\"email\":\"bob@example.com\",\"name\":\"Bob\",\"message\":\"Nice <b>tool</b>\\nthanks\"}";

    /**
     * Sorted by file name. Try-with-resources closes the stream, because Files.list keeps a
     * directory handle open.
     */
    private static List<String> mails() throws Exception {
        List<String> mails = new ArrayList<>();
        try (Stream<Path> files = Files.list(Host.component(Mail.class).outbox()).sorted()) {
            // files::iterator lets for-each walk the stream; a stream can be iterated only once.
            for (Path file : (Iterable<Path>) files::iterator) {
                mails.add(Files.readString(file));
            }
        }
        return mails;
    }

    @Test
    void licensedFeedbackIsMailedToSupport() throws Exception {
        assertEquals(403, rest("bob", "POST", "/feedback", FEEDBACK).statusCode());
        license(true);
        assertEquals(200, rest("bob", "POST", "/feedback", FEEDBACK).statusCode());
        // The second mail has an invalid address and no name; the fallbacks are checked below.
        assertEquals(200, rest("bob", "POST", "/feedback", "{\"email\":\"not a mail\",\"message\":\"Hi\"}").statusCode());

        List<String> mails = mails();
        // Only two mails exist, because the refused request sent nothing.
        assertEquals(2, mails.size());
        assertTrue(mails.get(0).startsWith("To: support@vendor.example\nSubject: Agile Poker Enterprise for Jira Server / DC - feedback form\n"
                + "From-Name: Bob\nReply-To: bob@example.com\nContent-Type: text/html\n"), mails.get(0));
        // The message is HTML-escaped first, and its newline then becomes a br tag inside a single
        // paragraph.
        assertTrue(mails.get(0).contains("<p>Nice &lt;b&gt;tool&lt;/b&gt;<br>thanks</p>"), mails.get(0));
        // Server id and entitlement number come from validLicense, followed by the plug-in key,
        // the licence kind and two version numbers, in that order.
        assertTrue(mails.get(0).matches("(?s).*SERVER-1.*SEN-1.*com.solletia.jira.plugins.jiraplanningpoker.*Paid.*1\\.0\\.0.*8\\.20\\.0.*"), mails.get(0));
        // An invalid address falls back to the SMTP server's, a missing name to the user's.
        assertTrue(mails.get(1).contains("From-Name: Bob Builder\nReply-To: jira@example.com\n"), mails.get(1));
    }

    @Test
    void withoutSmtpServerFeedbackFails() throws Exception {
        // The host is restarted with no sender address for this body only.
        withSetting("host.smtpFrom", "", () -> {
            license(true);
            // The licence is valid here, so the 500 comes from sending the mail.
            assertEquals(500, rest("bob", "POST", "/feedback", FEEDBACK).statusCode());
            assertEquals(0, mails().size());
        });
    }
}
