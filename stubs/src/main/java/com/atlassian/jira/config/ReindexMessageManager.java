// Stand-in for the Jira host API (see README).
package com.atlassian.jira.config;
import com.atlassian.jira.user.ApplicationUser;
public interface ReindexMessageManager {
    void pushMessage(ApplicationUser user, String i18nTask);
}
