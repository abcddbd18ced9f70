// Stand-in for the Jira host API (see README).
package com.atlassian.mail.queue;
public interface MailQueue {
    void addItem(MailQueueItem item);
}
