// Stand-in for the Jira host API (see README).
package com.atlassian.mail;
import com.atlassian.mail.server.MailServerManager;
import standin.Host;
public final class MailFactory {
    private MailFactory() {
    }
    public static MailServerManager getServerManager() {
        return Host.component(MailServerManager.class);
    }
}
