// Stand-in for Jira's mail queue and SMTP server: each mail is written to the outbox folder (see README).
package standin;

import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class Mail implements MailQueue, MailServerManager {
    private final Host host;
    private final AtomicInteger count = new AtomicInteger();

    Mail(Host host) {
        this.host = host;
    }

    public Path outbox() {
        return Paths.get(host.setting("outbox", "target/outbox"));
    }

    /** Writes the mail as to, subject, reply-to, mime type, a blank line, then the body. */
    @Override
    public void addItem(MailQueueItem item) {
        // Only a SingleMailQueueItem is accepted here, since any other item fails this cast,
        // whereas Jira's queue takes any MailQueueItem and sends it later.
        Email email = ((SingleMailQueueItem) item).getEmail();
        String text = "To: " + email.getTo() + "\nSubject: " + email.getSubject() + "\nFrom-Name: " + email.getFromName()
                + "\nReply-To: " + email.getReplyTo() + "\nContent-Type: " + email.getMimeType() + "\n\n" + email.getBody();
        try {
            Files.createDirectories(outbox());
            Files.write(outbox().resolve(System.currentTimeMillis() + "-" + count.incrementAndGet() + ".eml"), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The default SMTP server: its from address is the setting host.smtpFrom, else the seed file's; none when empty. */
    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        String from = host.setting("smtpFrom", host.seed.smtpFrom);
        return from == null || from.isEmpty() ? null : () -> from;
    }
}
