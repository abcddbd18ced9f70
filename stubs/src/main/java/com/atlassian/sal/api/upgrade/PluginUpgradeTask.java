// Stand-in for the Jira host API (see README).
package com.atlassian.sal.api.upgrade;
import com.atlassian.sal.api.message.Message;
import java.util.Collection;
public interface PluginUpgradeTask {
    int getBuildNumber();
    String getShortDescription();
    Collection<Message> doUpgrade() throws Exception;
    String getPluginKey();
}
