// Stand-in for the Jira host API (see README).
package com.atlassian.jira.plugin.issuetabpanel;
import java.util.Date;
import java.util.Map;
public abstract class AbstractIssueAction implements IssueAction {
    private final IssueTabPanelModuleDescriptor descriptor;
    public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }
    @SuppressWarnings("rawtypes")
    protected abstract void populateVelocityParams(Map params);
    @Override
    public abstract Date getTimePerformed();
    @Override
    public boolean isDisplayActionAllTab() {
        return true;
    }
}
