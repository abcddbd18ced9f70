// Stand-in for the Jira host API (see README).
package com.atlassian.jira.plugin.issuetabpanel;
import java.util.Date;
public interface IssueAction {
    Date getTimePerformed();
    boolean isDisplayActionAllTab();
}
