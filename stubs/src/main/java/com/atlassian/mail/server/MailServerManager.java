// Stand-in for the Jira host API (see README).
package com.atlassian.mail.server;
public interface MailServerManager {
    SMTPMailServer getDefaultSMTPMailServer();
}
