// Stand-in for the Jira host API (see README).
package com.atlassian.jira.plugin.issuetabpanel;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
public abstract class AbstractIssueTabPanel {
    protected IssueTabPanelModuleDescriptor descriptor;
    public abstract boolean showPanel(Issue issue, ApplicationUser user);
    public abstract List<IssueAction> getActions(Issue issue, ApplicationUser user);
    public abstract boolean showPanel(Issue issue, User user);
    public abstract List<IssueAction> getActions(Issue issue, User user);
}
